/*
 * Runs the steps that must succeed before location features start: connect to Google Play
 * Services, hold the fine-location permission, then check the device's location and Bluetooth
 * settings for every registered callback. setAPI starts the connection, and onConnected checks the
 * permission. Once the permission and applicationLoaded are both in place, initLocationRequests
 * runs the first settings check, and later calls run it again. Each step that needs the user is
 * sent to the API as a UI request, and its outcome comes back through permissionResult,
 * playServiceResult or locationResult. Three in-progress counters, each reset by a 60-second
 * runnable on the shared handler, stop a prompt from being raised again while one is pending.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;

class ProximiioLocationPermissions implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "ProximiioLocationPerms";

    /**
     * Implemented by each component that wants location. All callbacks' requests and Bluetooth
     * needs are merged into one settings check, and each is told of success through
     * locationRequestSuccess.
     */
    interface LocationCallback {
        /**
         * Null means the callback adds no location request and, in a partial result, does not need
         * location to be usable.
         */
        @Nullable
        LocationRequest getLocationRequest();
        void locationRequestSuccess(@NonNull GoogleApiClient googleApiClient);
        /**
         * If any callback returns true, the settings check also asks for BLE, but only on API 18
         * and above.
         */
        boolean needsBluetooth();
    }

    /**
     * Delay in milliseconds before reconnecting while Play Services report that they are updating.
     */
    private static final int RETRY_TIME = 30000;
    /**
     * Milliseconds a UI prompt may stay unanswered before its in-progress counter is reset, after
     * which the prompt can be raised again.
     */
    private static final int UI_TIMEOUT = 60000;

    /**
     * Target of every UI request, so it must be set through setAPI before any resolve step runs.
     */
    private ProximiioServiceAPI api;

    /**
     * Each counter is above zero while a prompt or re-check of its kind is pending. A resolve
     * method prompts only when its counter is at or below zero and then sets it to 1; the matching
     * result method or timeout runnable brings it back down.
     */
    private int locationResolveInProgress;
    private int permissionResolveInProgress;
    private int serviceResolveInProgress;
    private GoogleApiClient apiClient;

    private Handler handler;
    private boolean applicationLoaded;
    /**
     * True once the fine-location permission is known to be granted.
     */
    private boolean permissions;
    /**
     * Stays set while a permission prompt is wanted, so requestedProximiio raises it again until a
     * grant clears it.
     */
    private boolean permissionResolve;
    /**
     * Latest unresolved Play Services failures. onConnected clears both, and requestedProximiio
     * re-raises whichever one is still set.
     */
    private ConnectionResult serviceResolve;
    private ConnectionResult errorResolve;
    /**
     * Last settings result that needed the user; locationResult uses it to notify the callbacks
     * whose needs are met when the user declines.
     */
    private LocationSettingsResult locationResolve;
    /**
     * Set once, when the permission and applicationLoaded are both in place; no settings check
     * runs before it.
     */
    private boolean init;

    private Runnable locationResolveCheck;
    private Runnable permissionResolveCheck;
    private Runnable serviceResolveCheck;

    private Context context;
    private ArrayList<LocationCallback> locationCallbacks;
    private ProximiioService service;
    private BroadcastReceiver providerReceiver;

    /**
     * Starts the Play Services connection unless one is open or under way, so a second call does
     * not reconnect.
     */
    void setAPI(ProximiioServiceAPI api) {
        this.api = api;
        if (!apiClient.isConnected() && !apiClient.isConnecting())
            apiClient.connect();
    }

    ProximiioLocationPermissions(Context context, ProximiioService service) {
        this.context = context;
        this.service = service;

        locationCallbacks = new ArrayList<>();

        // Created on the constructing thread's looper, so the timeout and retry runnables run on
        // that thread.
        handler = new Handler();

        locationResolveCheck = new Runnable() {
            @Override
            public void run() {
                locationResolveInProgress = 0;
            }
        };

        permissionResolveCheck = new Runnable() {
            @Override
            public void run() {
                permissionResolveInProgress = 0;
            }
        };

        serviceResolveCheck = new Runnable() {
            @Override
            public void run() {
                serviceResolveInProgress = 0;
            }
        };

        // Re-runs the settings check when a location provider is turned on, so a change the user
        // makes outside the prompt reaches the callbacks.
        providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // The counter is raised before re-checking and lowered in the check callback.
                // While that check is pending, resolveLocation raises no second prompt. Before
                // init no check runs, so the counter is left alone.
                if (init && (isGPSEnabled || isNetworkEnabled)) {
                    locationResolveInProgress++;
                    handleLocationRequests(true);
                }
            }
        };
        context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Connection results come back to onConnected and onConnectionFailed below.
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * A callback added after the permission is granted gets a settings check at once instead of
     * waiting for the next one; before init that check does nothing.
     */
    void addCallback(LocationCallback callback) {
        locationCallbacks.add(callback);
        if (permissions)
            handleLocationRequests();
    }

    void removeCallback(LocationCallback callback) {
        locationCallbacks.remove(callback);
    }

    /**
     * With everything granted and no Play Services problem pending, this re-runs the check;
     * otherwise it re-raises each pending prompt. The counters keep a prompt that is already open
     * from being shown twice.
     */
    void requestedProximiio() {
        if (permissions && !permissionResolve && serviceResolve == null && errorResolve == null)
            handleLocationRequests();
        if (permissionResolve)
            resolvePermissions();
        if (serviceResolve != null)
            resolveServices(serviceResolve);
        if (errorResolve != null)
            resolveError(errorResolve);
    }

    void handleLocationRequests() {
        handleLocationRequests(false);
    }

    /**
     * subtractLocationResolve is true only for calls from the provider receiver, which raised
     * locationResolveInProgress. The counter is lowered only when the asynchronous result arrives.
     */
    private void handleLocationRequests(final boolean subtractLocationResolve) {
        if (init) {
            // setAlwaysShow keeps the settings dialog available when the user must resolve
            // something.
            final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().setAlwaysShow(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                for (LocationCallback callback : locationCallbacks) {
                    if (callback.needsBluetooth()) {
                        builder.setNeedBle(true);
                        break;
                    }
                }
            }
            // Every non-null request is added, so one check covers all callbacks.
            for (LocationCallback callback : locationCallbacks) {
                if (callback.getLocationRequest() != null)
                    builder.addLocationRequest(callback.getLocationRequest());
            }
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            locationResultOK();
                            break;
                        // A RESOLUTION_REQUIRED result both raises the prompt and, being
                        // unsuccessful, goes on to checkPartialLocationing below.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: // user needs to resolve problems
                            resolveLocation(locationSettingsResult);
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:        // settings are unavailable
                            break;
                    }
                    // Callbacks whose own needs are already met are started even when the combined
                    // check fails.
                    if (!status.isSuccess())
                        checkPartialLocationing(locationSettingsResult);
                    if (subtractLocationResolve)
                        locationResolveInProgress--;
                }
            });
        }
    }

    private void locationResultOK() {
        for (LocationCallback callback : locationCallbacks) {
            callback.locationRequestSuccess(apiClient);
        }
    }

    /**
     * A callback is notified when Bluetooth is usable or not needed, and location is usable or not
     * requested. For example, one that needs BLE and has a request is skipped when BLE is usable
     * but location is not. Without settings states, no callback is notified.
     */
    private void checkPartialLocationing(LocationSettingsResult locationSettingsResult) {
        LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
        if (locationSettingsStates != null) {
            for (LocationCallback callback : locationCallbacks) {
                LocationRequest locationRequest = callback.getLocationRequest();
                if ((!callback.needsBluetooth() || locationSettingsStates.isBleUsable()) && (locationRequest == null || locationSettingsStates.isLocationUsable()))
                    callback.locationRequestSuccess(apiClient);
            }
        }
    }

    void applicationLoaded() {
        applicationLoaded = true;
        initLocationRequests();
    }

    /**
     * The init flag lets this run at most once; later checks go through handleLocationRequests
     * directly.
     */
    private void initLocationRequests() {
        if (permissions && applicationLoaded && !init) {
            init = true;
            handleLocationRequests();
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked; without it, the permission prompt is raised instead of
     * the settings check.
     */
    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            resolvePermissions();
        } else {
            permissions = true;
            initLocationRequests();
        }
    }

    /**
     * The map links permission names to grant results from the UI. An empty map counts as a
     * denial, and on denial permissionResolve stays set, so requestedProximiio asks again.
     */
    void permissionResult(HashMap<String, Integer> permissionMap) {
        permissionResolveInProgress--;
        handler.removeCallbacks(permissionResolveCheck);
        if (!permissionMap.isEmpty() && permissionMap.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionResolve = false;
            permissions = true;
            initLocationRequests();
        } else {
            Log.w(TAG, "Permission was denied!");
        }
    }

    /**
     * Example: the first call finds the counter at 0, sets it to 1, schedules the 60-second reset
     * and asks the API for the prompt. A second call within that time only sets permissionResolve.
     * permissionResult then lowers the counter to 0 and cancels the reset.
     */
    void resolvePermissions() {
        if (permissionResolveInProgress <= 0) {
            permissionResolveInProgress = 1;
            handler.postDelayed(permissionResolveCheck, UI_TIMEOUT);
            api.apiUI(ProximiioAPI.API_UI.REQUEST_PERMISSIONS, new Object[]{new String[]{Manifest.permission.ACCESS_FINE_LOCATION}});
        }
        permissionResolve = true;
    }

    /**
     * On success the client reconnects, which leads through onConnected to the permission check;
     * on failure serviceResolve stays set for requestedProximiio.
     */
    void playServiceResult(int resultStatus) {
        serviceResolveInProgress--;
        handler.removeCallbacks(serviceResolveCheck);
        if (resultStatus == Activity.RESULT_OK)
            apiClient.connect();
        else
            Log.e(TAG, "Google Play Services were not resolved!");
    }

    /**
     * Shares serviceResolveInProgress with resolveError, so only one Play Services prompt is shown
     * at a time. This one passes the whole ConnectionResult.
     */
    private void resolveServices(ConnectionResult connectionResult) {
        if (serviceResolveInProgress <= 0) {
            serviceResolveInProgress = 1;
            handler.postDelayed(serviceResolveCheck, UI_TIMEOUT);
            api.apiUI(ProximiioAPI.API_UI.REQUEST_PLAY_SERVICES, connectionResult);
        }
        serviceResolve = connectionResult;
    }

    /**
     * Used for failures that carry no resolution of their own, so only the error code is passed to
     * the UI.
     */
    private void resolveError(ConnectionResult connectionResult) {
        if (serviceResolveInProgress <= 0) {
            serviceResolveInProgress = 1;
            handler.postDelayed(serviceResolveCheck, UI_TIMEOUT);
            api.apiUI(ProximiioAPI.API_UI.REQUEST_PLAY_SERVICES_BY_ERROR, connectionResult.getErrorCode());
        }
        errorResolve = connectionResult;
    }

    /**
     * A declined prompt still starts the callbacks whose needs are met by the stored result. An
     * accepted one triggers no check here; the provider receiver re-checks once a provider turns
     * on.
     */
    void locationResult(int resultStatus) {
        locationResolveInProgress--;
        handler.removeCallbacks(locationResolveCheck);
        if (resultStatus != Activity.RESULT_OK) {
            checkPartialLocationing(locationResolve);
            Log.w(TAG, "Locationing and/or Bluetooth denied!");
        }
    }

    /**
     * Only the first request within the timeout shows the settings prompt, but the result is
     * always stored for locationResult.
     */
    private void resolveLocation(LocationSettingsResult locationSettingsResult) {
        if (locationResolveInProgress <= 0) {
            locationResolveInProgress = 1;
            handler.postDelayed(locationResolveCheck, UI_TIMEOUT);
            Status status = locationSettingsResult.getStatus();
            if (status != null) {
                api.apiUI(ProximiioAPI.API_UI.REQUEST_LOCATION, status);
            }
        }
        locationResolve = locationSettingsResult;
    }

    /**
     * A new connection drops any recorded Play Services problem and moves on to the permission
     * step.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        serviceResolve = null;
        errorResolve = null;
        checkPermissions();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG, "Connection to Google Play Services suspended! (" + i + ")");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Connection to Google Play Services failed with error: " + connectionResult.getErrorMessage() + " (" + connectionResult.getErrorCode() + ")");
        // A null service means destroy has run, so late failures are ignored.
        if (service != null) {
            if (connectionResult.hasResolution()) {
                resolveServices(connectionResult);
            } else {
                // Error codes not listed here are only logged.
                switch (connectionResult.getErrorCode()) {
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    case ConnectionResult.SERVICE_DISABLED:
                        resolveError(connectionResult);
                        break;
                    case ConnectionResult.SERVICE_UPDATING:
                        // retry later while the services are updating
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry is skipped if the object was destroyed while it
                                // waited.
                                if (service != null)
                                    apiClient.connect();
                            }
                        }, RETRY_TIME);
                        break;
                }
            }
        }
    }

    /**
     * Removing all handler messages cancels pending timeouts and the reconnect retry, and clearing
     * service makes any later connection failure do nothing.
     */
    void destroy() {
        context.unregisterReceiver(providerReceiver);
        handler.removeCallbacksAndMessages(null);
        apiClient.disconnect();
        service = null;
    }
}
