// Stand-in for Google Play services' PendingResult: a result handed to its callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * A result that reaches its callback on the main thread.
 * @param <R> the type of the result
 */
public final class PendingResult<R> {
    private final R result;

    /**
     * @param result the result handed to the callback
     */
    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Posts the result to the callback on the main thread.
     * @param callback receives the result
     */
    public void setResultCallback(@NonNull final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
