/*
 * Callback that receives an audio error code with an extra value and returns a boolean.
 */
package com.zendavel.qmusic.audioplayer;

public interface AudioErrorListener {
    boolean onAudioError(int what,int extra);
}
