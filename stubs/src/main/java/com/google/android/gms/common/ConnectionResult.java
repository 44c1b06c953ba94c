/*
 * Stand-in for Google Play services com.google.android.gms.common.ConnectionResult (no Play
 * services here): written from the app's callers; constant values as in the real library.
 */
package com.google.android.gms.common;

/** Outcome of a GoogleApiClient connection attempt. */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int NETWORK_ERROR = 7;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
