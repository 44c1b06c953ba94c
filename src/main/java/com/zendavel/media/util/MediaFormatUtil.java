/*
 * Decides whether a codec, identified by its VLC description string, can be played, by checking
 * that string against fixed audio and video codec names.
 */
package com.zendavel.media.util;

import org.videolan.libvlc.ExternalLibVLC;

public class MediaFormatUtil {

    public final static String VLC_CODECT_A52 = "A52 Audio (aka AC3)";
    public final static String VLC_CODECT_EAC3 = "A/52 B Audio (aka E-AC3)";
    public final static String VLC_CODECT_DTS = "DTS Audio";
    public final static String VLC_CODECT_H265 = "HEVC (H.265)";
    public final static String VLC_CODECT_TRUEHD = "TrueHD Audio";


    /**
     * When ExternalLibVLC reports support, every audio codec is accepted. Otherwise the four
     * listed names, compared exactly, are rejected.
     */
    public static boolean VerifyAudioFormatSupport(String codecsName){

        if(ExternalLibVLC.isSupported()){
            return true;
        }

        if(codecsName.equals(VLC_CODECT_A52)||
           codecsName.equals(VLC_CODECT_EAC3)||
           codecsName.equals(VLC_CODECT_DTS)||
           codecsName.equals(VLC_CODECT_TRUEHD)){
            return false;
        }
        return true;
    }


    /**
     * Matches by substring, so any description that contains the H.265 label is rejected.
     */
    public static boolean VerifyVideoFormatSupport(String codecsName ){
        if(codecsName.contains(VLC_CODECT_H265)){
            return false;
        }
        return true;
    }
}
