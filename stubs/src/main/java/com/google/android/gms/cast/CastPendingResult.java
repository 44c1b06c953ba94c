/*
 * Part of the stand-in for Google Play services cast (no Play services here): written from the
 * app's callers.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

/** A pending result the simulated receiver completes; the callback is posted to the main thread. */
final class CastPendingResult<R extends Result> extends PendingResult<R> {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private R mResult;
    private ResultCallback<? super R> mCallback;

    @Override
    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        mCallback = callback;
        deliverIfReady();
    }

    synchronized void setResult(R result) {
        mResult = result;
        deliverIfReady();
    }

    private void deliverIfReady() {
        if (mResult != null && mCallback != null) {
            final R result = mResult;
            final ResultCallback<? super R> callback = mCallback;
            mCallback = null;
            sMainHandler.post(() -> callback.onResult(result));
        }
    }
}
