/*
 * A graph vertex holding coordinates, an ID, a floor, the IDs of its neighbours and the A* fields
 * g, f and parent that a search writes into it. Neighbour object links are not parceled:
 * resolveNeighbours rebuilds them from IDs across a whole list, and reset clears the search
 * fields. Distances to other nodes are computed on demand with Location.distanceBetween and cached
 * per pair.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@Deprecated
public class ProximiioPathfindingNode implements Parcelable {
    public static final Creator<ProximiioPathfindingNode> CREATOR = new Creator<ProximiioPathfindingNode>() {
        @Override
        public ProximiioPathfindingNode createFromParcel(Parcel in) {
            return new ProximiioPathfindingNode(in);
        }

        @Override
        public ProximiioPathfindingNode[] newArray(int size) {
            return new ProximiioPathfindingNode[size];
        }
    };

    private double lat;
    private double lon;
    private String id;
    private String[] neighbourIDs;
    private ArrayList<ProximiioPathfindingNode> neighbours;
    /**
     * Cache of straight-line distances in metres, keyed by the other node.
     */
    private HashMap<ProximiioPathfindingNode, Float> distances;
    private String floorID;
    /**
     * Cost in metres from the search start to this node.
     */
    private float g;
    /**
     * g plus the straight-line distance from this node to the search target.
     */
    private float f;
    private ProximiioPathfindingNode parent;
    
    /**
     * Reads fields in the order writeToParcel writes them. The neighbour list and distance cache
     * start empty until resolveNeighbours runs.
     */
    private ProximiioPathfindingNode(Parcel in) {
        id = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        neighbourIDs = in.createStringArray();
        neighbours = new ArrayList<>(neighbourIDs.length);
        g = in.readFloat();
        f = in.readFloat();
        // The parent is written as a nested parcelable, so reading creates a separate copy of it
        // with its own parent chain.
        parent = in.readParcelable(ProximiioPathfindingNode.class.getClassLoader());
        floorID = in.readString();
        distances = new HashMap<>();
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeStringArray(neighbourIDs);
        out.writeFloat(g);
        out.writeFloat(f);
        out.writeParcelable(parent, flags);
        out.writeString(floorID);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    void addNeighbour(ProximiioPathfindingNode node) {
        neighbours.add(node);
    }
    
    void removeNeighbour(ProximiioPathfindingNode node) {
        neighbours.remove(node);
    }
    
    boolean containsNeighbour(ProximiioPathfindingNode node) {
        return neighbours.contains(node);
    }

    public double getLat() {
        return lat;
    }
    public double getLon() {
        return lon;
    }
    float getG() {
        return g;
    }
    float getF() {
        return f;
    }
    ProximiioPathfindingNode getParent() {
        return parent;
    }

    public String getID() {
        return id;
    }

    void setG(float g) {
        this.g = g;
    }
    void setF(float f) {
        this.f = f;
    }
    void setParent(ProximiioPathfindingNode parent) {
        this.parent = parent;
    }
    
    /**
     * Returns a snapshot, so a caller's loop is not affected when addNeighbour or removeNeighbour
     * changes the list.
     */
    public ArrayList<ProximiioPathfindingNode> getNeighbours() {
        return new ArrayList<>(neighbours);
    }

    public String[] getNeighbourIDs() {
        return Arrays.copyOf(neighbourIDs, neighbourIDs.length);
    }

    public String getFloorID() {
        return floorID;
    }
    public ProximiioPathfindingNode(double lat, double lon, String id, String[] neighbourIDs, String floorID) {
        distances = new HashMap<>();
        neighbours = new ArrayList<>();
        this.lat = lat;
        this.lon = lon;
        this.id = id;
        this.neighbourIDs = neighbourIDs;
        this.floorID = floorID;
    }
    
    /**
     * Looks in this node's cache first, then in the other node's cache, and computes only if both
     * miss. The value is stored on this side. For example, A.getDistance(B) computes and stores
     * the value in A, and a later B.getDistance(A) finds it in A's cache and stores it in B.
     */
    public float getDistance(ProximiioPathfindingNode other) {
        if (other == this)
            return 0;

        Float distance = distances.get(other);
        if (distance == null) {
            distance = other.distances.get(this);
            if (distance == null) {
                float[] result = new float[1];
                Location.distanceBetween(lat, lon, other.lat, other.lon, result);
                distance = result[0];
            }
            distances.put(other, distance);
        }
        return distance;
    }

    /**
     * Clears every list, then for each ordered pair i, j with i not equal to j, links j into i
     * when j's ID appears in i's neighbourIDs. Links are directed, a repeated ID links only once
     * because of the break, and IDs that match no node are ignored.
     */
    static void resolveNeighbours(ArrayList<ProximiioPathfindingNode> nodes) {
        for (ProximiioPathfindingNode node : nodes)
            node.neighbours.clear();

        for (int i = 0; i < nodes.size(); i++) {
            ProximiioPathfindingNode node = nodes.get(i);
            for (int j = 0; j < nodes.size(); j++) {
                if (i == j)
                    continue;

                ProximiioPathfindingNode neighbour = nodes.get(j);
                for (String neighbourID : node.neighbourIDs) {
                    if (neighbourID.equals(neighbour.id)) {
                        node.neighbours.add(neighbour);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears only the search fields. Neighbour links and cached distances stay as they are.
     */
    static void reset(ArrayList<ProximiioPathfindingNode> nodes) {
        for (ProximiioPathfindingNode node : nodes) {
            node.g = 0;
            node.f = 0;
            node.parent = null;
        }
    }

    /**
     * Equality covers the ID (null-safe), exact coordinates, floor and neighbour IDs, but not the
     * search fields or neighbour links. ArrayList contains and remove rely on it for open lists
     * and neighbour lists.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            if (obj instanceof ProximiioPathfindingNode) {
                ProximiioPathfindingNode other = (ProximiioPathfindingNode) obj;
                return (other.getID() == null ? id == null : other.getID().equals(id)) &&
                        other.getLat() == lat && other.getLon() == lon && other.getFloorID().equals(floorID) &&
                        Arrays.deepEquals(other.getNeighbourIDs(), neighbourIDs);
            } else {
                return false;
            }
        }
    }
}
