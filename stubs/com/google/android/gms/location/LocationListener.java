// Stand-in for Google Play services' LocationListener: receives fixes from the fused location API.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes requested through LocationServices.FusedLocationApi.
 */
public interface LocationListener {
    /**
     * @param location a new fix, on the main thread
     */
    void onLocationChanged(Location location);
}
