/*
 * Stand-in for Google Play services com.google.android.gms.common.api.ResultCallback: written from
 * the app's callers.
 */
package com.google.android.gms.common.api;

/** Receives a {@link PendingResult} on the main thread. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
