/*
 * Holds one marker for the Google Maps clustering utility: a point with a title, plus nothing for
 * an input, a radius for a circular geofence or a polygon for a polygon geofence. The constructor
 * chosen sets the type, and getSnippet turns that type into the marker's snippet text.
 */
package io.prinedex.proximiiolibrary;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;

/**
 * Prinedex.io point of interest with a Google Maps SDK renderable interface
 */
@Deprecated
class ProximiioMapItem implements ClusterItem {
    /**
     * Set only by the constructors: INPUTS for the point form, GEOFENCES for the radius and
     * polygon forms.
     */
    private ProximiioNetworkObject.ObjectType type;
    private LatLng position;
    private String title;
    private double radius;
    private ArrayList<LatLng> polygon;

    ProximiioNetworkObject.ObjectType getType() {
        return type;
    }

    double getRadius() {
        return radius;
    }

    ArrayList<LatLng> getPolygon() {
        return polygon;
    }

    void setPosition(LatLng position) {
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    void setRadius(double radius) {
        this.radius = radius;
    }

    void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Replaces the points in place. Each inner array is read as latitude at index 0 and longitude
     * at index 1, so {{60.1, 24.9}} becomes one LatLng(60.1, 24.9).
     */
    void setPolygon(double[][] polygon) {
        this.polygon.clear();
        for (double[] latLng : polygon)
            this.polygon.add(new LatLng(latLng[0], latLng[1]));
    }

    @Override
    public String getSnippet() {
        return type == ProximiioNetworkObject.ObjectType.INPUTS ? "Input" : "Geofence";
    }

    /**
     * Instantiate a new item and keep track of it's type
     * @param lat   latitude
     * @param lon   longitude
     * @param title input name
     */
    ProximiioMapItem(double lat, double lon, String title) {
        position = new LatLng(lat, lon);
        this.title = title;
        type = ProximiioNetworkObject.ObjectType.INPUTS;
    }

    ProximiioMapItem(double lat, double lon, double radius, String title) {
        position = new LatLng(lat, lon);
        this.radius = radius;
        this.title = title;
        type = ProximiioNetworkObject.ObjectType.GEOFENCES;
    }

    ProximiioMapItem(double lat, double lon, double[][] polygon, String title) {
        position = new LatLng(lat, lon);
        // The list is created here, sized to the point count, before setPolygon fills it.
        this.polygon = new ArrayList<>(polygon.length);
        setPolygon(polygon);
        this.title = title;
        type = ProximiioNetworkObject.ObjectType.GEOFENCES;
    }
}
