// Stand-in for Google Play services' ResultCallback: receives the result of a PendingResult.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

/**
 * Receives the result of a PendingResult.
 * @param <R> the type of the result
 */
public interface ResultCallback<R> {
    /**
     * @param result the result, on the main thread
     */
    void onResult(@NonNull R result);
}
