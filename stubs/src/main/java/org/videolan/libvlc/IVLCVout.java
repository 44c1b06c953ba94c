/*
 * Stand-in for VLC's org.videolan.libvlc.IVLCVout (libVLC 3.x): written from the app's callers.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

/** The video output of a player: the views it draws into and who hears about their surfaces. */
public interface IVLCVout {

    /** Surfaces of the attached views became ready / went away. */
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    /** The video size changed. */
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
