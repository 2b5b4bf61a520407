/*
 * Holds an ordered route from getPath and tells whether a position has reached its end.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.support.annotation.Nullable;

import java.util.ArrayList;

@Deprecated
public class ProximiioPathfindingResult {
    private ArrayList<ProximiioPathfindingNode> path;

    public ArrayList<ProximiioPathfindingNode> getPath() {
        return new ArrayList<>(path);
    }

    ProximiioPathfindingResult(ArrayList<ProximiioPathfindingNode> path) {
        this.path = path;
    }

    /**
     * True when the floor matches the last or second-to-last point (or floorID is null) and the
     * position is within withinDistance metres of either point. Routes from getPath hold at least
     * two points, so both indexes exist for them.
     */
    public boolean isFinished(double latitude, double longitude, double withinDistance, @Nullable String floorID) {
        ProximiioPathfindingNode end = path.get(path.size() - 1);
        ProximiioPathfindingNode endNeighbour = path.get(path.size() - 2);
        return (floorID == null || (end.getFloorID().equals(floorID) || endNeighbour.getFloorID().equals(floorID))) &&
                (isNear(latitude, longitude, end.getLat(), end.getLon(), withinDistance) ||
                isNear(latitude, longitude, endNeighbour.getLat(), endNeighbour.getLon(), withinDistance));
    }

    private boolean isNear(double lat1, double lon1, double lat2, double lon2, double withinDistance) {
        float[] distanceArray = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, distanceArray);
        return distanceArray[0] <= withinDistance;
    }
}
