/*
 * Stand-in for Google Play services com.google.android.gms.common.GooglePlayServicesUtil: written
 * from the app's callers.
 */
package com.google.android.gms.common;

import android.content.Context;

/** Play services availability: the stand-in services are part of the app, so they are always there. */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
