/*
 * Stand-in for the app's bundled VLC app layer, org.videolan.vlc.VLCApplication: written from the
 * app's callers (here it is not the Application, only the holder of its context).
 */
package org.videolan.vlc;

import android.content.Context;

/** Holds the application context the VLC layer (VLCInstance) works with. */
public final class VLCApplication {

    private static Context sAppContext;

    private VLCApplication() {
    }

    public static synchronized void initInstance(Context context) {
        if (context != null) {
            sAppContext = context.getApplicationContext();
        }
    }

    public static synchronized Context getAppContext() {
        return sAppContext;
    }
}
