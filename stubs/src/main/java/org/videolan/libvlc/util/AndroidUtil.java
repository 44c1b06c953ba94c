/*
 * Stand-in for VLC's org.videolan.libvlc.util.AndroidUtil: written from the app's callers.
 */
package org.videolan.libvlc.util;

import android.net.Uri;

import java.io.File;

/** Turns locations and file paths into the URIs media are opened from. */
public final class AndroidUtil {

    private AndroidUtil() {
    }

    /** A location with a scheme (http://..., file://...), parsed as it is. */
    public static Uri LocationToUri(String location) {
        Uri uri = Uri.parse(location);
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("location has no scheme");
        }
        return uri;
    }

    /** A local path as an encoded file:// URI. */
    public static Uri PathToUri(String path) {
        return Uri.fromFile(new File(path));
    }
}
