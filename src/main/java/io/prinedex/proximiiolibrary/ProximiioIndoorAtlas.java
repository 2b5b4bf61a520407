package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.indooratlas.android.sdk.IALocation;
import com.indooratlas.android.sdk.IALocationListener;
import com.indooratlas.android.sdk.IALocationManager;
import com.indooratlas.android.sdk.IALocationRequest;
import com.indooratlas.android.sdk.IARegion;

/**
 * This class handles the Prinedex.io IndoorAtlas service
 */
class ProximiioIndoorAtlas {
    /**
     * CUTOFF_TIME, MAX_JUMP, MIN_TIME and ENABLE_FILTER are not read anywhere in this class.
     */
    private static final String TAG = "ProximiioIndoorAtlas";

    private static final float CUTOFF_TIME = 1.f;
    private static final float MAX_JUMP = 2.f;
    private static final float MIN_TIME = .25f;
    private static final boolean ENABLE_FILTER = false;

    private String apiKey;
    private String apiSecret;
    @Nullable
    private String floorPlanID;
    private Double lastLon;
    private Double lastLat;
    private long lastTimestamp;
    private boolean foreground;

    @Nullable
    private ProximiioService service;
    private IALocationListener listener;
    private IALocationManager indoorAtlas;

    String getApiKey() {
        return apiKey;
    }

    String getApiSecret() {
        return apiSecret;
    }

    /**
     * Create a new IndoorAtlas listener and listen to position changes
     * @param context Android context
     * @param apiKey IndoorAtlas API key
     * @param apiSecret IndoorAtlas API secret
     * @param service Service that receives the IndoorAtlas position updates
     * @param foreground whether or not the application is in the foreground, if in background change positioning update rates
     */
    ProximiioIndoorAtlas(Context context, String apiKey, String apiSecret, @NonNull final ProximiioService service, boolean foreground) {
        // The key and secret reach the SDK only through these extras, so the bundle must be filled
        // before IALocationManager.create is called.
        Bundle extras = new Bundle();
        extras.putString("com.indooratlas.android.sdk.intent.extras.apiKey", apiKey);
        extras.putString("com.indooratlas.android.sdk.intent.extras.apiSecret", apiSecret);
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.service = service;
        this.foreground = foreground;
        indoorAtlas = IALocationManager.create(context, extras);
        // The listener must be assigned before start() runs, because start() registers this exact
        // instance.
        listener = new IALocationListener() {
            @Override
            public void onLocationChanged(IALocation iaLocation) {
                // destroy() clears service, so a location delivered after destroy is dropped
                // rather than forwarded.
                if (ProximiioIndoorAtlas.this.service != null) {
                    ProximiioIndoorAtlas.this.service.positionUpdate(iaLocation.getLatitude(), iaLocation.getLongitude(), iaLocation.getAccuracy(), ProximiioGeofence.EventType.INDOORATLAS);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle bundle) {
                switch (status) {
                    case 0:
                    case 1:
                    case 2:
                    case 10:
                        // ignore
                        break;
                    case 11:
                        switch (bundle.getInt("quality")) {
                            default:
                                // ignore
                                break;
                        }
                        break;
                    default:
                        // unknown status
                        Log.w(TAG, "Unknown status: " + status);
                }
            }
        };
        start();
    }

    /**
     * Priority is read from foreground on every call, so setForeground only needs to re-run this
     * to switch rates.
     */
    private void start() {
        IALocationRequest request = IALocationRequest.create();
        // higher priority while in the foreground
        request.setPriority(foreground ? 2 : 1);
        indoorAtlas.requestLocationUpdates(request, listener);
    }

    /**
     * Destroy this IndoorAtlas object
     */
    void destroy() {
        // After this, indoorAtlas is null, so setFloorPlanID and setForeground must not be called
        // on a destroyed instance.
        indoorAtlas.destroy();
        indoorAtlas = null;
        service = null;
    }

    /**
     * Set the FloorPlan ID for IndoorAtlas to look for
     * @param floorPlanID FloorPlan ID in IndoorAtlas
     */
    void setFloorPlanID(@NonNull String floorPlanID) {
        // The last position is cleared on every call, even when the ID has not changed.
        lastLat = null;
        lastLon = null;
        // The SDK is re-seeded only on a real change. On the first call floorPlanID is null, so
        // equals fails and the region is always set.
        if (!floorPlanID.equals(this.floorPlanID)) {
            this.floorPlanID = floorPlanID;
            indoorAtlas.setLocation(IALocation.from(IARegion.floorPlan(floorPlanID)));
        }
    }

    /**
     * Whether or not the application is in the foreground
     * @param foreground If true, position updates are faster, if false positioning updates happen less often
     */
    void setForeground(boolean foreground) {
        this.foreground = foreground;
        // The old request is removed before start() registers again, so the listener is
        // re-registered with the new priority rather than added a second time.
        indoorAtlas.removeLocationUpdates(listener);
        start();
    }
}
