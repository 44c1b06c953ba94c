/*
 * Stand-in for the app's bundled VLC app layer, org.videolan.vlc.util.VLCInstance: written from the
 * app's callers.
 */
package org.videolan.vlc.util;

import android.content.Context;

import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.VLCApplication;

/** The shared LibVLC of the app, created on first use (and again after it was released). */
public final class VLCInstance {

    private static LibVLC sLibVLC;

    private VLCInstance() {
    }

    /** Throws IllegalStateException when VLCApplication.initInstance has not given a context. */
    public static synchronized LibVLC get() throws IllegalStateException {
        if (sLibVLC == null || sLibVLC.isReleased()) {
            Context context = VLCApplication.getAppContext();
            if (context == null) {
                throw new IllegalStateException("LibVLC initialisation failed: VLCApplication has no context");
            }
            sLibVLC = new LibVLC(context);
        }
        return sLibVLC;
    }
}
