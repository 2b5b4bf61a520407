// Stand-in for the IndoorAtlas SDK's IALocationManager: keeps what it is given; positions come only through deliver().
package com.indooratlas.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * Keeps the request, listener and region it is given. No positioning cloud is reached: positions
 * are delivered by deliver(IALocation).
 */
public final class IALocationManager {
    // Every manager created and not yet destroyed.
    private static final ArrayList<IALocationManager> managers = new ArrayList<>();

    @Nullable
    private IALocationRequest request;
    @Nullable
    private IALocationListener listener;
    @Nullable
    private IARegion region;

    private IALocationManager() {
    }

    /**
     * @param context any Context
     * @param extras the API key and secret
     * @return a new manager
     */
    public static IALocationManager create(Context context, Bundle extras) {
        IALocationManager manager = new IALocationManager();
        managers.add(manager);
        return manager;
    }

    /**
     * Hands the location, on the main thread, to the listener of every manager that is not
     * destroyed and has one registered at that time (for tests and tries).
     * @param location the position to report
     */
    public static void deliver(final IALocation location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IALocationManager manager : new ArrayList<>(managers)) {
                    IALocationListener listener = manager.listener;
                    if (listener != null)
                        listener.onLocationChanged(location);
                }
            }
        });
    }

    /**
     * Keeps the request and the listener; the listener replaces one registered before.
     * @param request how updates are wanted
     * @param listener receives the updates
     */
    public void requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        this.request = request;
        this.listener = listener;
    }

    /**
     * Drops the listener if it is the registered one.
     * @param listener the listener given to requestLocationUpdates
     */
    public void removeLocationUpdates(IALocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
            request = null;
        }
    }

    /**
     * Keeps the region of the location, if it has one.
     * @param location typically IALocation.from(region)
     */
    public void setLocation(IALocation location) {
        if (location.region != null)
            region = location.region;
    }

    /**
     * Drops the listener; the manager gets no more deliveries.
     */
    public void destroy() {
        listener = null;
        request = null;
        managers.remove(this);
    }
}
