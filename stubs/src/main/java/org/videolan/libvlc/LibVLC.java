/*
 * Stand-in for VLC's org.videolan.libvlc.LibVLC (a media engine whose natives can't load here):
 * written from the app's callers. It never loads any native library.
 */
package org.videolan.libvlc;

import android.content.Context;

/** One instance of the (stand-in) media engine; players and media are created against it. */
public class LibVLC {

    final Context mAppContext;
    private boolean mReleased;

    public LibVLC(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Whether hardware decoding failed, so media should be opened without it. This engine decodes
     * nothing in hardware, so it never fails there.
     */
    public boolean getHareWareAccelerated() {
        return false;
    }

    public synchronized void release() {
        mReleased = true;
    }

    public synchronized boolean isReleased() {
        return mReleased;
    }
}
