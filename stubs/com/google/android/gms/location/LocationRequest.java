// Stand-in for Google Play services' LocationRequest: priority and intervals of a location request.
package com.google.android.gms.location;

/**
 * How often and how accurately locations are wanted.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000;
    private long fastestInterval = 600000;

    private LocationRequest() {
    }

    /**
     * @return a request with balanced priority and an interval of one hour
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * @param priority one of the PRIORITY_ constants
     * @return this request
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * @param interval wanted time between fixes, in ms
     * @return this request
     */
    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * @param fastestInterval shortest time between fixes, in ms
     * @return this request
     */
    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    /**
     * @return wanted time between fixes, in ms
     */
    public long getInterval() {
        return interval;
    }
}
