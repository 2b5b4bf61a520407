// Stand-in for Google Play services' ActivityRecognition: only the API token given to GoogleApiClient.Builder.addApi.
package com.google.android.gms.location;

/**
 * The activity recognition API.
 */
public final class ActivityRecognition {
    /**
     * Token for GoogleApiClient.Builder.addApi.
     */
    public static final Object API = new Object();

    private ActivityRecognition() {
    }
}
