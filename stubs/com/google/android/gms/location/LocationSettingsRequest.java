// Stand-in for Google Play services' LocationSettingsRequest: the location requests and Bluetooth need to check settings for.
package com.google.android.gms.location;

import java.util.ArrayList;

/**
 * What the settings must allow: the location requests, and whether BLE is needed.
 */
public final class LocationSettingsRequest {
    final ArrayList<LocationRequest> requests;
    final boolean needBle;

    private LocationSettingsRequest(Builder builder) {
        requests = new ArrayList<>(builder.requests);
        needBle = builder.needBle;
    }

    /**
     * Builds a LocationSettingsRequest.
     */
    public static final class Builder {
        private final ArrayList<LocationRequest> requests = new ArrayList<>();
        private boolean needBle;

        /**
         * An empty request.
         */
        public Builder() {
        }

        /**
         * Accepted for the callers; the stand-in always offers its resolution.
         * @param show whether the resolution is always shown
         * @return this builder
         */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        /**
         * @param needBle whether Bluetooth must be on
         * @return this builder
         */
        public Builder setNeedBle(boolean needBle) {
            this.needBle = needBle;
            return this;
        }

        /**
         * @param request a request that needs location
         * @return this builder
         */
        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /**
         * @return the request
         */
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(this);
        }
    }
}
