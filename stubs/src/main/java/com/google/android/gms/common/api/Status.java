/*
 * Stand-in for Google Play services com.google.android.gms.common.api.Status: written from the
 * app's callers; codes as in CommonStatusCodes (0 success, 7 network error, 13 error, 15 timeout).
 */
package com.google.android.gms.common.api;

/** Status code of an API call; 0 or less means success. */
public final class Status implements Result {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
