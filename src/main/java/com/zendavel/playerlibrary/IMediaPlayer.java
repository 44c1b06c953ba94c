package com.zendavel.playerlibrary;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The media player contract shared by the Android and the VLC player: the android.media.MediaPlayer
 * set of calls, with listeners that receive this interface, so callers can switch players per
 * track (see QMediaPlayerFactory).
 */
public interface IMediaPlayer {

    /** The data source is ready to play (after prepare/prepareAsync). */
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    /** Playback reached the end of the data source. */
    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    /** Buffering progress of a network stream, in percent. */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    /** A playback error; return true if it was handled. */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /** Information or a warning about playback; return true if it was handled. */
    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /** A seek finished. */
    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    /** The video size is known or changed. */
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    IMediaPlayer create(Context context, Uri uri);

    IMediaPlayer create(Context context, Uri uri, SurfaceHolder holder);

    IMediaPlayer create(Context context, int resid);

    void setDisplay(SurfaceHolder sh);

    void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;

    void setDataSource(FileDescriptor fd, long offset, long length) throws IllegalArgumentException, IllegalStateException, IOException;

    void setDataSource(FileDescriptor fd) throws IllegalArgumentException, IllegalStateException, IOException;

    void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException;

    void prepare() throws IllegalStateException, IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void seekTo(int msec);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    String getPlayerType();

    void setWakeMode(Context context, int mode);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setAudioStreamType(int streamtype);

    void setLooping(boolean looping);

    boolean isLooping();

    void setVolume(float leftVolume, float rightVolume);

    void setAudioSessionId(int sessionId);

    int getAudioSessionId();

    void setAuxEffectSendLevel(float level);

    void attachAuxEffect(int effectId);

    void release();

    void reset();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
}
