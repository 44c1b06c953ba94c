/*
 * Stand-in for Google Play services com.google.android.gms.common.api.PendingResult: written from
 * the app's callers.
 */
package com.google.android.gms.common.api;

/** A result that arrives later; the callback runs on the main thread once it is there. */
public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
