/*
 * Stand-in for Google Play services PendingResult (server-backed services that are not served for the support
 * library; see README "Stand-ins"). The result is computed when asked for: on the main thread for a callback, or in the calling thread when awaited.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class PendingResult<R> {

    private final Callable<R> result;

    public PendingResult(Callable<R> result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(get());
            }
        });
    }

    public R await(long time, TimeUnit unit) {
        return get();
    }

    private R get() {
        try {
            return result.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
