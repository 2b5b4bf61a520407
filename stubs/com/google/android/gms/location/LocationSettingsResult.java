// Stand-in for Google Play services' LocationSettingsResult: the answer of a location settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * The answer of LocationServices.SettingsApi.checkLocationSettings.
 */
public final class LocationSettingsResult {
    private final Status status;
    private final LocationSettingsStates states;

    LocationSettingsResult(Status status, LocationSettingsStates states) {
        this.status = status;
        this.states = states;
    }

    /**
     * @return a LocationSettingsStatusCodes code, with the resolution when one is needed
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return which parts are usable
     */
    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
