// Stand-in for the Google Maps SDK's LatLng: a latitude and longitude pair.
package com.google.android.gms.maps.model;

/**
 * A point in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * @param latitude degrees
     * @param longitude degrees
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
