// Stand-in for the IndoorAtlas SDK's IALocation: a position, or only a region to seed the SDK with.
package com.indooratlas.android.sdk;

import android.support.annotation.Nullable;

/**
 * A position in degrees with an accuracy in metres, or a region only (from).
 */
public final class IALocation {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    @Nullable
    final IARegion region;

    /**
     * A fix, as the positioning cloud would report it (for tests and tries).
     * @param latitude degrees
     * @param longitude degrees
     * @param accuracy metres
     */
    public IALocation(double latitude, double longitude, float accuracy) {
        this(latitude, longitude, accuracy, null);
    }

    private IALocation(double latitude, double longitude, float accuracy, @Nullable IARegion region) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.region = region;
    }

    /**
     * @param region where the device is
     * @return a location that carries only the region (no coordinates)
     */
    public static IALocation from(IARegion region) {
        return new IALocation(Double.NaN, Double.NaN, Float.NaN, region);
    }

    /**
     * @return degrees
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @return degrees
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @return metres
     */
    public float getAccuracy() {
        return accuracy;
    }
}
