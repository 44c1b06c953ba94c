/*
 * Stand-in for Google Play services com.google.android.gms.common.images.WebImage: written from
 * the app's callers.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

/** An image on the web, given by its URL (cast metadata artwork). */
public final class WebImage {

    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
