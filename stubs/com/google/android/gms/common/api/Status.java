// Stand-in for Google Play services' Status: a status code and the Intent that resolves it, if any.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.support.annotation.Nullable;

/**
 * The outcome of a call: a status code (0 is success) and, where the user can fix it, the Intent of
 * the settings screen that does.
 */
public final class Status {
    private final int statusCode;
    @Nullable
    private final Intent resolution;

    /**
     * @param statusCode the code; 0 is success
     * @param resolution started by startResolutionForResult, or null
     */
    public Status(int statusCode, @Nullable Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /**
     * @return the status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return true when the status code is 0
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    /**
     * Starts the resolution, whose result reaches activity.onActivityResult with requestCode.
     * Does nothing without a resolution. Declares the exception of the published signature.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null)
            activity.startActivityForResult(resolution, requestCode);
    }
}
