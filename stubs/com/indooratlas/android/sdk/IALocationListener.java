// Stand-in for the IndoorAtlas SDK's IALocationListener: receives positions and status changes.
package com.indooratlas.android.sdk;

import android.os.Bundle;

/**
 * Receives what an IALocationManager reports.
 */
public interface IALocationListener {
    /**
     * @param location a new position, on the main thread
     */
    void onLocationChanged(IALocation location);

    /**
     * @param provider the provider's name
     * @param status the status code
     * @param extras details of the status
     */
    void onStatusChanged(String provider, int status, Bundle extras);
}
