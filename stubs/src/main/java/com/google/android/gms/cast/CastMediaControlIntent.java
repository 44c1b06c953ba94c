/*
 * Stand-in for Google Play services com.google.android.gms.cast.CastMediaControlIntent: written
 * from the app's callers; the category format is the real one.
 */
package com.google.android.gms.cast;

/** MediaRouter control categories that select cast devices able to run a receiver app. */
public final class CastMediaControlIntent {

    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId + "///ALLOW_IPV6";
    }
}
