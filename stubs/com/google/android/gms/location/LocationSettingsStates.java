// Stand-in for Google Play services' LocationSettingsStates: whether location and BLE are usable.
package com.google.android.gms.location;

/**
 * Whether location and Bluetooth Low Energy are usable on the device.
 */
public final class LocationSettingsStates {
    private final boolean locationUsable;
    private final boolean bleUsable;

    LocationSettingsStates(boolean locationUsable, boolean bleUsable) {
        this.locationUsable = locationUsable;
        this.bleUsable = bleUsable;
    }

    /**
     * @return true when the GPS or the network provider is enabled
     */
    public boolean isLocationUsable() {
        return locationUsable;
    }

    /**
     * @return true when the device has Bluetooth and it is on
     */
    public boolean isBleUsable() {
        return bleUsable;
    }
}
