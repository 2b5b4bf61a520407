/*
 * Finds a walking route between two coordinates over a graph of nodes, using A* search. getPath
 * snaps each endpoint to the nearest edge on the requested floor and projects it onto that edge.
 * It splices a temporary node into that edge and searches with an open list kept sorted by f. It
 * then follows parent links back to build the route, with the raw start and target coordinates
 * added at each end. Search state (g, f, parent and the spliced links) lives on the shared node
 * objects, so after the search the edges are unspliced and every node is reset. Only the node list
 * is parceled, and neighbour links are rebuilt from IDs on construction and on unparceling.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

@Deprecated
class ProximiioPathfinding implements Parcelable {
    public static final Creator<ProximiioPathfinding> CREATOR = new Creator<ProximiioPathfinding>() {
        @Override
        public ProximiioPathfinding createFromParcel(Parcel in) {
            return new ProximiioPathfinding(in);
        }

        @Override
        public ProximiioPathfinding[] newArray(int size) {
            return new ProximiioPathfinding[size];
        }
    };

    /**
     * The same list is handed out by getNodes, so ProximiioPlace and this object work on one list
     * of nodes.
     */
    private ArrayList<ProximiioPathfindingNode> nodes;

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<ProximiioPathfindingNode> getNodes() {
        return nodes;
    }

    /**
     * Neighbour links are rebuilt in place on the caller's node objects: every node's neighbour
     * list is cleared and relinked from its IDs.
     */
    ProximiioPathfinding(ArrayList<ProximiioPathfindingNode> nodes) {
        ProximiioPathfindingNode.resolveNeighbours(nodes);
        this.nodes = nodes;
    }

    /**
     * Neighbour object links are not written to the parcel, so they are relinked from IDs once the
     * list has been read.
     */
    private ProximiioPathfinding(Parcel in) {
        nodes = in.createTypedArrayList(ProximiioPathfindingNode.CREATOR);
        ProximiioPathfindingNode.resolveNeighbours(nodes);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(nodes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null when there are no nodes, when no edge is found near either endpoint, or when
     * the search runs out of open nodes without reaching the end. A null floor ID places no floor
     * limit on that endpoint.
     */
    @Nullable
    ProximiioPathfindingResult getPath(double fromLat, double fromLon, double toLat, double toLon,
                                       @Nullable String startFloorID, @Nullable String endFloorID) {
        ProximiioPathfindingResult result = null;

        if (!nodes.isEmpty()) {
            ProximiioPathfindingNode[] closestStart = getClosestNodes(fromLat, fromLon, startFloorID);
            ProximiioPathfindingNode[] closestTarget = getClosestNodes(toLat, toLon, endFloorID);
            if (closestStart != null && closestTarget != null) {
                // Both endpoints are nearest to the same directed edge, so no search is run. The
                // result is a straight two-point path whose floor IDs come from the edge's two
                // ends.
                if (closestStart[0] == closestTarget[0] && closestStart[1] == closestTarget[1]) {
                    ArrayList<ProximiioPathfindingNode> currentNodes = new ArrayList<>();
                    currentNodes.add(new ProximiioPathfindingNode(fromLat, fromLon, null, null, closestStart[0].getFloorID()));
                    currentNodes.add(new ProximiioPathfindingNode(toLat, toLon, null, null, closestStart[1].getFloorID()));
                    result = new ProximiioPathfindingResult(currentNodes);
                } else {
                    // The projections of the raw points onto their nearest edges become the
                    // temporary start and end nodes.
                    double[] targetPoint = ProximiioMath.closestPointOnLine(toLat, toLon, closestTarget[0].getLat(), closestTarget[0].getLon(),
                            closestTarget[1].getLat(), closestTarget[1].getLon());
                    double[] startPoint = ProximiioMath.closestPointOnLine(fromLat, fromLon, closestStart[0].getLat(), closestStart[0].getLon(),
                            closestStart[1].getLat(), closestStart[1].getLon());
                    ProximiioPathfindingNode startNode = new ProximiioPathfindingNode(startPoint[0], startPoint[1], null, null, closestStart[0].getFloorID());
                    ProximiioPathfindingNode endNode = new ProximiioPathfindingNode(targetPoint[0], targetPoint[1], null, null, closestTarget[0].getFloorID());
                    // After splicing, an edge A to B with start S on it becomes A to S to B, so
                    // the search can leave S in either direction the edge allowed.
                    setTemporaryRelations(startNode, closestStart[0], closestStart[1]);
                    setTemporaryRelations(endNode, closestTarget[0], closestTarget[1]);

                    // The start has g 0 and no parent, and its f is the straight-line distance to
                    // the end.
                    setNodeValues(startNode, null, 0, endNode);

                    HashSet<ProximiioPathfindingNode> closedSet = new HashSet<>();
                    ArrayList<ProximiioPathfindingNode> openSet = new ArrayList<>();
                    openSet.add(startNode);
                    while (!openSet.isEmpty()) {
                        // The open list is kept sorted by ascending f, so index 0 is always the
                        // node with the lowest f.
                        ProximiioPathfindingNode currentNode = openSet.remove(0);

                        // The end is matched by identity. The parent chain runs from the projected
                        // start to the projected end, and the raw coordinates are added so the
                        // route begins at the caller's position and ends at the target.
                        if (currentNode == endNode) {
                            ArrayList<ProximiioPathfindingNode> currentNodes = getReverseParents(endNode);
                            currentNodes.add(0, new ProximiioPathfindingNode(fromLat, fromLon, null, null, startNode.getFloorID()));
                            currentNodes.add(new ProximiioPathfindingNode(toLat, toLon, null, null, endNode.getFloorID()));
                            result = new ProximiioPathfindingResult(currentNodes);
                            break;
                        }

                        closedSet.add(currentNode);

                        for (ProximiioPathfindingNode neighbour : currentNode.getNeighbours()) {
                            if (closedSet.contains(neighbour)) {
                                continue;
                            }

                            // The distance is in metres, from getDistance, and is cached per pair
                            // of nodes.
                            float tentativeG = currentNode.getG() + currentNode.getDistance(neighbour);

                            // contains uses the node's equals, which compares ID, coordinates,
                            // floor and neighbour IDs rather than identity.
                            if (!openSet.contains(neighbour)) {
                                setNodeValues(neighbour, currentNode, tentativeG, endNode);
                                boolean nodeAdded = false;
                                // The node goes in before the first entry with a strictly larger
                                // f, so nodes with equal f stay in the order they arrived.
                                for (int i = 0; i < openSet.size(); i++) {
                                    ProximiioPathfindingNode node = openSet.get(i);
                                    if (neighbour.getF() < node.getF()) {
                                        openSet.add(i, neighbour);
                                        nodeAdded = true;
                                        break;
                                    }
                                }
                                if (!nodeAdded) {
                                    openSet.add(neighbour);
                                }
                            } else if (tentativeG < neighbour.getG()) {
                                setNodeValues(neighbour, currentNode, tentativeG, endNode);
                                // Its F dropped, so it moves up to keep the list sorted.
                                openSet.remove(neighbour);
                                // The scan passes every entry whose f is equal or lower, so the
                                // moved node lands after nodes with the same f.
                                int i = 0;
                                while (i < openSet.size() && openSet.get(i).getF() <= neighbour.getF()) i++;
                                openSet.add(i, neighbour);
                            }
                        }
                    }

                    // Without this, the base nodes would keep links to this call's temporary
                    // nodes, which would corrupt later searches.
                    undoTemporaryRelations(startNode, closestStart[0], closestStart[1]);
                    undoTemporaryRelations(endNode, closestTarget[0], closestTarget[1]);

                    // The temporary nodes are simply dropped, and only the base nodes need their
                    // g, f and parent cleared.
                    ProximiioPathfindingNode.reset(nodes);
                }
            }
        }

        return result;
    }

    /**
     * f is g plus the straight-line distance to the end. For example, 30 m travelled with 40 m
     * left in a straight line gives an f of 70.
     */
    private void setNodeValues(ProximiioPathfindingNode node, ProximiioPathfindingNode parent, float g, ProximiioPathfindingNode endNode) {
        node.setParent(parent);
        node.setG(g);
        node.setF(g + node.getDistance(endNode));
    }

    /**
     * Follows parent links from the given node back to the start, whose parent is null. Each node
     * is inserted at the front, so the list runs from start to end.
     */
    private ArrayList<ProximiioPathfindingNode> getReverseParents(ProximiioPathfindingNode node) {
        ArrayList<ProximiioPathfindingNode> result = new ArrayList<>();
        ProximiioPathfindingNode currentNode = node;
        while(currentNode != null) {
            result.add(0, currentNode);
            currentNode = currentNode.getParent();
        }
        return result;
    }

    /**
     * Each direction is checked on its own, so a one-way edge is spliced only in the direction it
     * already had.
     */
    private void setTemporaryRelations(ProximiioPathfindingNode temporaryNode, ProximiioPathfindingNode node1, ProximiioPathfindingNode node2) {
        if (node1.containsNeighbour(node2)) {
            node1.addNeighbour(temporaryNode);
            node1.removeNeighbour(node2);
            temporaryNode.addNeighbour(node2);
        }
        if (node2.containsNeighbour(node1)) {
            node2.addNeighbour(temporaryNode);
            node2.removeNeighbour(node1);
            temporaryNode.addNeighbour(node1);
        }
    }

    /**
     * The temporary node has node2 as a neighbour only if node1 linked to node2 before the splice,
     * so each check restores exactly the direction that was removed.
     */
    private void undoTemporaryRelations(ProximiioPathfindingNode temporaryNode, ProximiioPathfindingNode node1, ProximiioPathfindingNode node2) {
        if (temporaryNode.containsNeighbour(node2)) {
            node1.addNeighbour(node2);
            temporaryNode.removeNeighbour(node2);
            node1.removeNeighbour(temporaryNode);
        }

        if (temporaryNode.containsNeighbour(node1)) {
            node2.addNeighbour(node1);
            temporaryNode.removeNeighbour(node1);
            node2.removeNeighbour(temporaryNode);
        }
    }

    /**
     * Scans every directed edge whose two ends are both on the floor (any floor when floorID is
     * null) and keeps the one with the smallest distanceToLine. Because of the strict comparison,
     * the first edge found wins a tie. Returns the pair as from and to, or null if no edge
     * qualifies.
     */
    @Nullable
    private ProximiioPathfindingNode[] getClosestNodes(double lat, double lon, @Nullable String floorID) {
        double shortestDistance = Double.POSITIVE_INFINITY;
        ProximiioPathfindingNode node1 = null;
        ProximiioPathfindingNode node2 = null;
        for (ProximiioPathfindingNode node : nodes) {
            if (floorID != null && !node.getFloorID().equals(floorID))
                continue;

            for (ProximiioPathfindingNode neighbour : node.getNeighbours()) {
                if (floorID != null && !neighbour.getFloorID().equals(floorID))
                    continue;

                double distance = ProximiioMath.distanceToLine(lat, lon,
                        node.getLat(), node.getLon(), neighbour.getLat(), neighbour.getLon());

                if (distance < shortestDistance) {
                    shortestDistance = distance;
                    node1 = node;
                    node2 = neighbour;
                }
            }
        }

        return (node1 != null && node2 != null) ? new ProximiioPathfindingNode[] {node1, node2} : null;
    }
}
