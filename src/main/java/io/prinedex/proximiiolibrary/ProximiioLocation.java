package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Native positioning: fused location updates, each handed to the service as a NATIVE fix. The
 * request is static so the service's temporary callback can keep it registered while this object
 * is torn down.
 */
class ProximiioLocation {
    /**
     * Milliseconds.
     */
    private static final long INTERVAL = 5000;
    private static final long FASTEST_INTERVAL = 1000;

    @Nullable
    private static LocationRequest locationRequest;

    @Nullable
    private ProximiioService service;
    private ProximiioLocationPermissions permissions;
    @Nullable
    private GoogleApiClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener listener;
    // A separate callback, since the permissions' instance getLocationRequest() and the static one
    // the service calls cannot share one class.
    private final ProximiioLocationPermissions.LocationCallback callback;

    ProximiioLocation(ProximiioService service, ProximiioLocationPermissions permissions) {
        this.service = service;
        this.permissions = permissions;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ProximiioLocation.this.service != null)
                            ProximiioLocation.this.service.positionUpdate(location.getLatitude(), location.getLongitude(), location.getAccuracy(), ProximiioGeofence.EventType.NATIVE);
                    }
                });
            }
        };
        callback = new ProximiioLocationPermissions.LocationCallback() {
            @Nullable
            @Override
            public LocationRequest getLocationRequest() {
                return locationRequest;
            }

            @Override
            public void locationRequestSuccess(@NonNull GoogleApiClient googleApiClient) {
                client = googleApiClient;
                requestUpdates();
            }

            @Override
            public boolean needsBluetooth() {
                return false;
            }
        };
        refreshLocationRequest(service);
        // With the permission already granted this runs the settings check at once.
        permissions.addCallback(callback);
    }

    private void requestUpdates() {
        // A listener already registered is registered anew with the current request.
        if (client != null && client.isConnected() && locationRequest != null && service != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, listener);
        }
    }

    /**
     * Stops the updates and leaves the permission checks.
     */
    void destroy() {
        permissions.removeCallback(callback);
        if (client != null && client.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
        handler.removeCallbacksAndMessages(null);
        service = null;
    }

    /**
     * Builds the request from the service's current application: high accuracy for native
     * positioning, balanced power when only remote mode needs a rough fix.
     */
    static void refreshLocationRequest(ProximiioService service) {
        ProximiioApplication application = service.getCurrentApplication();
        LocationRequest request = LocationRequest.create();
        request.setPriority(application == null || application.isNativePositioning() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setInterval(INTERVAL);
        request.setFastestInterval(FASTEST_INTERVAL);
        locationRequest = request;
    }

    @Nullable
    static LocationRequest getLocationRequest() {
        return locationRequest;
    }

    /**
     * Rebuilds the request after an application change, requests updates again for the location
     * given, and has the permissions check the settings again.
     */
    static void appRefresh(ProximiioService service, @Nullable ProximiioLocation location, ProximiioLocationPermissions permissions) {
        refreshLocationRequest(service);
        if (location != null) location.requestUpdates();
        permissions.handleLocationRequests();
    }
}
