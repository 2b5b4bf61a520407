package io.prinedex.proximiiolibrary;

import android.location.Location;

/**
 * Geometry on lat/lon for short distances (a building), on a plane scaled by the cosine of the
 * latitude.
 */
final class ProximiioMath {
    private ProximiioMath() {
    }

    /**
     * The point of the segment from (lat1, lon1) to (lat2, lon2) closest to (lat, lon), as {lat,
     * lon}. Beyond either end, that end.
     */
    static double[] closestPointOnLine(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
        double scale = Math.cos(Math.toRadians(lat));
        double dx = (lon2 - lon1) * scale;
        double dy = lat2 - lat1;
        double lengthSquared = dx * dx + dy * dy;
        if (lengthSquared == 0) return new double[] {lat1, lon1};
        double t = ((lon - lon1) * scale * dx + (lat - lat1) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return new double[] {lat1 + t * (lat2 - lat1), lon1 + t * (lon2 - lon1)};
    }

    /**
     * Metres from (lat, lon) to the closest point of the segment.
     */
    static double distanceToLine(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
        double[] point = closestPointOnLine(lat, lon, lat1, lon1, lat2, lon2);
        float[] distance = new float[1];
        Location.distanceBetween(lat, lon, point[0], point[1], distance);
        return distance[0];
    }
}
