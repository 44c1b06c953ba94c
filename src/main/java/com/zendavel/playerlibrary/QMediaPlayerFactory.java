/*
 * Creates a media player implementation from an integer type code, maps an existing player back to
 * its code, and answers whether a file extension can be played. Format checks compare the
 * extension, ignoring case, against fixed arrays: one per player type, plus three for the
 * app-level direct, transcode and combined modes. For the Android player, aac and flac also
 * require Honeycomb MR1 or later and mkv requires ICS or later, as reported by QCL_AndroidVersion.
 */
package com.zendavel.playerlibrary;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_AndroidVersion;

public class QMediaPlayerFactory {
    /**
     * Compared with == by the methods below. Because they are not final, these codes cannot be
     * used as switch case labels.
     */
    public static int MEDIAPLAYER_TYPE_NONE = 0;
    public static int MEDIAPLAYER_TYPE_ANDROID = 1;
    public static int MEDIAPLAYER_TYPE_VLC = 2;

    /**
     * Extensions are written without a leading dot.
     */
    private final static String[] ANDROID_MEDIAPLAYER_SUPPORT_FORMAT = new String[]{"mp3", "mp4", "m4a", "aac", "3gp", "flac", "xmf", "mxmf", "rtttl", "rtx", "imy", "ogg", "mkv", "wav", "ota", "mid"};
    private final static String[] VLC_SUPPORT_FORMAT = new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "ac3", "wma", "mp3", "wav", "ape", "m4a", "m4r", "m4b", "wv", "ra", "dts", "mka"};

    /**
     * Selectors for checkAPPSupportFormat; any other value makes it return false.
     */
    public static int SUPPORT_FORMAT_TYPE_ALL = 0;
    public static int SUPPORT_FORMAT_TYPE_DIRECT = 1;
    public static int SUPPORT_FORMAT_TYPE_TRANSCODE = 2;
    private final static String[] APP_DIRECT_PLAYBACK_SUPPORT_FORMAT = new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "ac3", "wma", "mp3", "wav", "ape", "m4r", "m4b", "wv", "ra", "dts"};
    private final static String[] APP_REALTIME_TRANSCODE_SUPPORT_FORMAT =new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "ac3", "wma", "mp3", "wav", "ape", "m4r", "m4b", "wv", "ra", "dts", "mka"};
    private final static String[] APP_SUPPORT_FORMAT_ALL =new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "wma", "mp3", "wav", "ape", "m4r", "m4b", "wv", "ra", "mka"};

    /**
     * Any unrecognized type, NONE included, yields an Android player. Only the VLC player receives
     * the context.
     */
    public static IMediaPlayer getMediaPlayer(Context context, int mediaPlayerType) {
        if (mediaPlayerType == MEDIAPLAYER_TYPE_ANDROID) {
            return new AndroidMediaPlayerImpl();
        } else if (mediaPlayerType == MEDIAPLAYER_TYPE_VLC) {
            return new VlcMediaPlayerImpl(context);
        }
        return new AndroidMediaPlayerImpl();
    }

    /**
     * Returns NONE for null or for any other IMediaPlayer implementation.
     */
    public static int getPlayerType(IMediaPlayer mediaPlayer) {
        if (mediaPlayer instanceof AndroidMediaPlayerImpl) {
            return MEDIAPLAYER_TYPE_ANDROID;
        } else if (mediaPlayer instanceof VlcMediaPlayerImpl) {
            return MEDIAPLAYER_TYPE_VLC;
        }
        return MEDIAPLAYER_TYPE_NONE;
    }

    /**
     * For ANDROID or VLC, only that player's list is checked. For any other type, the VLC list is
     * tried first and the Android list, with its version limits, is the fallback; for example, mkv
     * under NONE is missing from the VLC list and passes only on ICS or later. A null format never
     * matches, so it yields false.
     */
    public static boolean checkSupportFormat(int mediaPlayerType, String mediaFormat) {
        if (mediaPlayerType == MEDIAPLAYER_TYPE_ANDROID) {
            boolean mFormat = false;
            for (int formatIndex = 0; formatIndex < ANDROID_MEDIAPLAYER_SUPPORT_FORMAT.length; formatIndex++) {
                if (ANDROID_MEDIAPLAYER_SUPPORT_FORMAT[formatIndex].equalsIgnoreCase(mediaFormat)) {
                    mFormat = true;
                    // A match can still be vetoed by the platform version, and the loop stops at
                    // the first match either way.
                    if (mediaFormat.equalsIgnoreCase("aac") || mediaFormat.equalsIgnoreCase("flac")) {
                        if (!QCL_AndroidVersion.isHoneycombMr1OrLater()) {
                            mFormat = false;
                        }
                    } else if (mediaFormat.equalsIgnoreCase("mkv")) {
                        if (!QCL_AndroidVersion.isICSOrLater()) {
                            mFormat = false;
                        }
                    }
                    break;
                }
            }
            return mFormat;
        } else if (mediaPlayerType == MEDIAPLAYER_TYPE_VLC) {
            // Plain membership test with no version conditions.
            for (int formatIndex = 0; formatIndex < VLC_SUPPORT_FORMAT.length; formatIndex++) {
                if (VLC_SUPPORT_FORMAT[formatIndex].equalsIgnoreCase(mediaFormat)) {
                    return true;
                }
            }
            return false;
        }

        // Fallback used for NONE and any unknown type.
        boolean mFormat = false;
        for (int formatIndex = 0; formatIndex < VLC_SUPPORT_FORMAT.length; formatIndex++) {
            if (VLC_SUPPORT_FORMAT[formatIndex].equalsIgnoreCase(mediaFormat)) {
                mFormat = true;
                break;
            }
        }

        if (!mFormat) {
            for (int formatIndex = 0; formatIndex < ANDROID_MEDIAPLAYER_SUPPORT_FORMAT.length; formatIndex++) {
                if (ANDROID_MEDIAPLAYER_SUPPORT_FORMAT[formatIndex].equalsIgnoreCase(mediaFormat)) {
                    mFormat = true;
                    if (mediaFormat.equalsIgnoreCase("aac") || mediaFormat.equalsIgnoreCase("flac")) {
                        if (!QCL_AndroidVersion.isHoneycombMr1OrLater()) {
                            mFormat = false;
                        }
                    } else if (mediaFormat.equalsIgnoreCase("mkv")) {
                        if (!QCL_AndroidVersion.isICSOrLater()) {
                            mFormat = false;
                        }
                    }
                    break;
                }
            }
        }
        return mFormat;
    }


    /**
     * Each type searches only its own list. For instance, ac3 and dts pass DIRECT and TRANSCODE
     * but not ALL, while mka passes TRANSCODE and ALL but not DIRECT.
     */
    public static boolean checkAPPSupportFormat(int mediaSupportFormatType, String mediaFormat) {
        if(mediaSupportFormatType == SUPPORT_FORMAT_TYPE_ALL){
            for (int formatIndex = 0; formatIndex < APP_SUPPORT_FORMAT_ALL.length; formatIndex++) {
                if (APP_SUPPORT_FORMAT_ALL[formatIndex].equalsIgnoreCase(mediaFormat)) {
                    return true;
                }
            }
        }else if(mediaSupportFormatType == SUPPORT_FORMAT_TYPE_DIRECT){
            for (int formatIndex = 0; formatIndex < APP_DIRECT_PLAYBACK_SUPPORT_FORMAT.length; formatIndex++) {
                if (APP_DIRECT_PLAYBACK_SUPPORT_FORMAT[formatIndex].equalsIgnoreCase(mediaFormat)){
                    return true;
                }
            }
        }else if(mediaSupportFormatType == SUPPORT_FORMAT_TYPE_TRANSCODE){
            for (int formatIndex = 0; formatIndex < APP_REALTIME_TRANSCODE_SUPPORT_FORMAT.length; formatIndex++) {
                if (APP_REALTIME_TRANSCODE_SUPPORT_FORMAT[formatIndex].equalsIgnoreCase(mediaFormat)){
                    return true;
                }
            }
        }

        return false;
    }
}
