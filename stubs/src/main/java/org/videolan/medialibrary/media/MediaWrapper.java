/*
 * Stand-in for the app's bundled VLC media library, org.videolan.medialibrary.media.MediaWrapper:
 * written from the app's callers.
 */
package org.videolan.medialibrary.media;

import android.net.Uri;

/** A media of a play list: its URI and its media flags (see VLCOptions). */
public class MediaWrapper {

    private final Uri mUri;
    private int mFlags;

    public MediaWrapper(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("uri was null");
        }
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void addFlags(int flags) {
        mFlags |= flags;
    }

    public int getFlags() {
        return mFlags;
    }
}
