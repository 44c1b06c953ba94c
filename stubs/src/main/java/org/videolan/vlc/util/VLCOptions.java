/*
 * Stand-in for the app's bundled VLC app layer, org.videolan.vlc.util.VLCOptions: written from the
 * app's callers.
 */
package org.videolan.vlc.util;

import android.content.Context;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/** Media and player options of the VLC layer. */
public final class VLCOptions {

    /** Media flag: the media has video to show. */
    private static final int MEDIA_VIDEO = 1;
    /** Media flag: decode without hardware acceleration. */
    private static final int MEDIA_NO_HWACCEL = 2;

    private VLCOptions() {
    }

    /** Applies the media flags: hardware decoding unless MEDIA_NO_HWACCEL, no video unless MEDIA_VIDEO. */
    public static void setMediaOptions(Media media, Context context, int flags) {
        media.setHWDecoderEnabled((flags & MEDIA_NO_HWACCEL) == 0, false);
        if ((flags & MEDIA_VIDEO) == 0) {
            media.addOption(":no-video");
        }
    }

    /** The equalizer chosen in the settings; the app has no equalizer setting, so there is none. */
    public static MediaPlayer.Equalizer getEqualizerSetFromSettings(Context context) {
        return null;
    }
}
