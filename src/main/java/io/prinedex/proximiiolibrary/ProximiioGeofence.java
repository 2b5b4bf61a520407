package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * <p>This class holds a geofence: a circle around a point, or a polygon</p>
 */
public class ProximiioGeofence extends ProximiioNetworkObject {
    /**
     * Required by Parcelable.
     */
    public static final Creator<ProximiioGeofence> CREATOR = new Creator<ProximiioGeofence>() {
        @Override
        public ProximiioGeofence createFromParcel(Parcel source) {
            return new ProximiioGeofence(source);
        }

        @Override
        public ProximiioGeofence[] newArray(int size) {
            return new ProximiioGeofence[size];
        }
    };

    private double lat;
    private double lon;
    private double radius;
    @Nullable
    private double[][] polygon;
    private boolean entered;
    private long enterTime;

    /**
     * Read order mirrors writeToParcel: superclass fields, lat, lon, radius, the polygon (point
     * count, -1 for none, then lat and lon of each point), entered flag and entry time.
     */
    private ProximiioGeofence(Parcel in) {
        super(in);
        lat = in.readDouble();
        lon = in.readDouble();
        radius = in.readDouble();
        int points = in.readInt();
        if (points >= 0) {
            polygon = new double[points][];
            for (int i = 0; i < points; i++)
                polygon[i] = new double[] {in.readDouble(), in.readDouble()};
        }
        entered = in.readInt() != 0;
        enterTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(radius);
        if (polygon != null) {
            dest.writeInt(polygon.length);
            for (double[] point : polygon) {
                dest.writeDouble(point[0]);
                dest.writeDouble(point[1]);
            }
        } else {
            dest.writeInt(-1);
        }
        dest.writeInt(entered ? 1 : 0);
        dest.writeLong(enterTime);
    }

    /**
     * Get the latitude of the centre
     * @return According to Prinedex.io database
     */
    public double getLat() {
        return lat;
    }

    /**
     * Get the longitude of the centre
     * @return According to Prinedex.io database
     */
    public double getLon() {
        return lon;
    }

    /**
     * Get the radius of a circle geofence
     * @return Metres
     */
    public double getRadius() {
        return radius;
    }

    /**
     * Get the points of a polygon geofence
     * @return {lat, lon} pairs; null for a circle
     */
    @Nullable
    public double[][] getPolygon() {
        return polygon;
    }

    /**
     * Is the current position inside this geofence
     * @return true between ENTER and EXIT
     */
    public boolean isEntered() {
        return entered;
    }

    long getEnterTime() {
        return enterTime;
    }

    /**
     * Instantiate a new geofence
     * @param name         Name
     * @param departmentID Department ID
     * @param id           ID
     * @param lat          Latitude of the centre
     * @param lon          Longitude of the centre
     * @param radius       Radius in metres
     * @param polygon      {lat, lon} points of a polygon; null for a circle
     */
    ProximiioGeofence(String name, @Nullable String departmentID, String id, double lat, double lon,
                      double radius, @Nullable double[][] polygon) {
        super(id, departmentID, ObjectType.GEOFENCES, name);
        init(lat, lon, radius, polygon);
    }

    /**
     * Shape fields are copied only from another geofence. The entered state is kept. The
     * superclass update always runs, and its result is returned.
     */
    @Override
    boolean update(ProximiioNetworkObject obj) {
        if (obj instanceof ProximiioGeofence) {
            ProximiioGeofence geofence = (ProximiioGeofence) obj;
            init(geofence.lat, geofence.lon, geofence.radius, geofence.polygon);
        }
        return super.update(obj);
    }

    private void init(double lat, double lon, double radius, @Nullable double[][] polygon) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.polygon = polygon;
    }

    /**
     * The floor is two parents up: geofence, department, floor.
     */
    boolean atFloor(@Nullable ProximiioFloor floor) {
        return getParents(2)[1] == floor;
    }

    /**
     * ENTER for a point inside while not entered, EXIT for a point outside while entered, INSIDE
     * or OUTSIDE otherwise. With an accuracy, the point counts as inside when the circle of that
     * many metres around it overlaps the geofence.
     */
    EnterState checkEntered(double lat, double lon, @Nullable Double accuracy) {
        boolean inside = polygon != null ? insidePolygon(lat, lon, accuracy) : insideCircle(lat, lon, accuracy);
        if (inside) return entered ? EnterState.INSIDE : EnterState.ENTER;
        else return entered ? EnterState.EXIT : EnterState.OUTSIDE;
    }

    private boolean insideCircle(double lat, double lon, @Nullable Double accuracy) {
        float[] distance = new float[1];
        Location.distanceBetween(lat, lon, this.lat, this.lon, distance);
        return distance[0] <= radius + (accuracy != null ? accuracy : 0);
    }

    /**
     * Ray casting on lat/lon: a ray from the point crosses the edges an odd number of times when
     * it is inside. Failing that, with an accuracy, the nearest edge must lie within it.
     */
    private boolean insidePolygon(double lat, double lon, @Nullable Double accuracy) {
        double[][] points = polygon;
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            double latI = points[i][0], lonI = points[i][1], latJ = points[j][0], lonJ = points[j][1];
            if ((latI > lat) != (latJ > lat) && lon < (lonJ - lonI) * (lat - latI) / (latJ - latI) + lonI)
                inside = !inside;
        }
        if (!inside && accuracy != null) {
            for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
                if (ProximiioMath.distanceToLine(lat, lon, points[j][0], points[j][1], points[i][0], points[i][1]) <= accuracy)
                    return true;
            }
        }
        return inside;
    }

    /**
     * Stamps the entry time (0 when leaving) and stores the state through the database, so that
     * it survives a restart.
     */
    void setEntered(boolean entered, @Nullable ProximiioDatabase database) {
        setEntered(entered, entered ? System.currentTimeMillis() : 0);
        if (database != null) database.setGeofenceEntered(this);
    }

    /**
     * Restores a stored state; writes nothing.
     */
    void setEntered(boolean entered, long enterTime) {
        this.entered = entered;
        this.enterTime = enterTime;
    }

    /**
     * Result of checking a position against a geofence
     */
    public enum EnterState {
        /**
         * The position entered the geofence
         */
        ENTER,
        /**
         * The position left the geofence
         */
        EXIT,
        /**
         * Still inside; no action
         */
        INSIDE,
        /**
         * Still outside; no action
         */
        OUTSIDE
    }

    /**
     * Geofence events
     */
    public enum Event {
        /**
         * Entered a geofence
         */
        ENTER,
        /**
         * Left a geofence
         */
        EXIT
    }

    /**
     * The source of the position that caused an event
     */
    public enum EventType {
        /**
         * Native (GPS, network) positioning
         */
        NATIVE,
        /**
         * The nearest beacon
         */
        BEACON,
        /**
         * Trilateration between beacons
         */
        TRILATERATED,
        /**
         * A custom input position given by the app
         */
        CUSTOM,
        /**
         * IndoorAtlas positioning
         */
        INDOORATLAS,
        /**
         * The geofence was deleted while entered
         */
        DELETED,
        /**
         * The service stopped while the geofence was entered
         */
        DISCONNECT
    }
}
