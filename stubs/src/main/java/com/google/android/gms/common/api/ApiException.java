/*
 * Stand-in for Google Play services com.google.android.gms.common.api.ApiException: written from
 * the app's callers.
 */
package com.google.android.gms.common.api;

/** A failed API call, as the exception of a failed Task. */
public class ApiException extends Exception {

    private final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status);
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
