/*
 * Stand-in for Google Play services com.google.android.gms.cast.ApplicationMetadata: written from
 * the app's callers.
 */
package com.google.android.gms.cast;

/** The receiver application running on a cast device. */
public final class ApplicationMetadata {

    private final String mName;

    ApplicationMetadata(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
