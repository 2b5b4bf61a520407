// Stand-in for Google Play services' GoogleApiClient: a connection that always succeeds, reported on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * Connects to the (always present) Play services and tells its callbacks on the main thread.
 */
public final class GoogleApiClient {

    /**
     * Told when the connection is up or suspended.
     */
    public interface ConnectionCallbacks {
        /**
         * The connection is up.
         * @param bundle always null here
         */
        void onConnected(@Nullable Bundle bundle);

        /**
         * The connection was suspended.
         * @param cause the reason
         */
        void onConnectionSuspended(int cause);
    }

    /**
     * Told when a connection attempt fails.
     */
    public interface OnConnectionFailedListener {
        /**
         * @param result why it failed
         */
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    /**
     * Builds a client for a Context.
     */
    public static final class Builder {
        private final Context context;
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        /**
         * @param context the Context the client works in
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Every API is available here, so the API is not kept.
         * @param api LocationServices.API or ActivityRecognition.API
         * @return this builder
         */
        public Builder addApi(Object api) {
            return this;
        }

        /**
         * @param callbacks told on connection
         * @return this builder
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The services are always present here, so a connection never fails and the listener is
         * not kept.
         * @param listener told on a failed connection
         * @return this builder
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * @return a new, unconnected client
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final ArrayList<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    /**
     * Starts connecting; onConnected follows on the main thread. Does
     * nothing while connected or connecting.
     */
    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks))
                    callbacks.onConnected(null);
            }
        });
    }

    /**
     * Drops the connection, and a connection attempt still pending.
     */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connected = false;
        connecting = false;
    }

    /**
     * @return true once onConnected was reported, until disconnect
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return true between connect and its report
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * @return the Context given to the Builder
     */
    public Context getContext() {
        return context;
    }
}
