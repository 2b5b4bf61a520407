// Stand-in for Google Play services' LocationServices: the settings check and fused location API, answered by the framework.
package com.google.android.gms.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

/**
 * Entry points of the location APIs.
 */
public final class LocationServices {
    /**
     * Token for GoogleApiClient.Builder.addApi.
     */
    public static final Object API = new Object();

    /**
     * Checks the device's settings against a LocationSettingsRequest.
     */
    public static final SettingsApi SettingsApi = new SettingsApi();

    /**
     * Location updates from the framework's LocationManager.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /**
     * The type of LocationServices.SettingsApi.
     */
    public static final class SettingsApi {
        private SettingsApi() {
        }

        /**
         * Reads the device's state now: location is usable when the GPS or network provider is
         * enabled, BLE when the device has Bluetooth and it is on. SUCCESS when every need of the
         * request is met; else RESOLUTION_REQUIRED with the Intent of the location source settings
         * (location unmet) or of the Bluetooth enable request.
         * @param client a client whose Context is used
         * @param request the needs to check
         * @return the result, handed to its callback on the main thread
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean locationUsable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean bleUsable = adapter != null && adapter.isEnabled();

            Status status;
            if (!request.requests.isEmpty() && !locationUsable)
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            else if (request.needBle && !bleUsable)
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            else
                status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
            return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates(locationUsable, bleUsable)));
        }
    }

    /**
     * The type of LocationServices.FusedLocationApi.
     */
    public static final class FusedLocationProviderApi {
        // The framework listener registered for each listener of the callers.
        private final HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private FusedLocationProviderApi() {
        }

        /**
         * Requests updates from the GPS provider and, if enabled, the network provider, at the
         * request's interval, on the main looper; each Location goes to the listener. A listener
         * already registered is registered anew with this request.
         * @param client a client whose Context is used
         * @param request the interval is used
         * @param listener receives each fix
         * @return a SUCCESS status
         */
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener frameworkListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, frameworkListener, Looper.getMainLooper());
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0, frameworkListener, Looper.getMainLooper());
            listeners.put(listener, frameworkListener);
            return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
        }

        /**
         * Stops the updates going to the listener.
         * @param client a client whose Context is used
         * @param listener the listener given to requestLocationUpdates
         * @return a SUCCESS status
         */
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener frameworkListener = listeners.remove(listener);
            if (frameworkListener != null) {
                LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(frameworkListener);
            }
            return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
        }
    }
}
