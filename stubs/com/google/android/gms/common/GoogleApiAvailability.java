// Stand-in for Google Play services' GoogleApiAvailability: the error dialog for a Play services error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Shows Play services errors to the user.
 */
public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    /**
     * @return the single instance
     */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * A dialog telling the user about the error; the caller shows it. The stand-in starts nothing,
     * so requestCode is not used.
     * @param activity the Activity the dialog belongs to
     * @param errorCode a ConnectionResult error code
     * @param requestCode the request code the resolution would report with
     * @return the dialog
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services error: " + new ConnectionResult(errorCode).getErrorMessage() + " (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
