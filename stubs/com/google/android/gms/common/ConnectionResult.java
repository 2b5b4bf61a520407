// Stand-in for Google Play services' ConnectionResult: the outcome of a failed GoogleApiClient connection.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.support.annotation.Nullable;

/**
 * Why a connection to Play services failed, and the PendingIntent that resolves it, if any.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_UPDATING = 18;

    private final int errorCode;
    @Nullable
    private final PendingIntent resolution;

    /**
     * A result without a resolution.
     * @param errorCode one of the constants above
     */
    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    /**
     * @param errorCode one of the constants above
     * @param resolution started by startResolutionForResult, or null
     */
    public ConnectionResult(int errorCode, @Nullable PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /**
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the name of the error code
     */
    public String getErrorMessage() {
        switch (errorCode) {
            case SUCCESS:
                return "SUCCESS";
            case SERVICE_MISSING:
                return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            case SERVICE_UPDATING:
                return "SERVICE_UPDATING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    /**
     * @return true when a resolution PendingIntent was given
     */
    public boolean hasResolution() {
        return resolution != null;
    }

    /**
     * Starts the resolution, whose result reaches activity.onActivityResult with requestCode.
     * Does nothing without a resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null)
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
