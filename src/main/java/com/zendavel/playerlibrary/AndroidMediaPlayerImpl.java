/*
 * Adapts the platform MediaPlayer to the IMediaPlayer contract so callers can swap player
 * implementations without touching platform types. The public no-argument constructor makes a
 * wrapper that owns a fresh platform player, while the create methods act as factories: each
 * returns a new wrapper around a player the platform built, leaving the instance they were called
 * on untouched. Each wrapper keeps one platform player for its whole life, so the platform's state
 * rules (data source before prepare, nothing after release) hold unchanged through it.
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * IMediaPlayer over the platform's android.media.MediaPlayer: every call goes to the wrapped
 * player, and its listeners are re-dispatched with this object as the player.
 */
public class AndroidMediaPlayerImpl implements IMediaPlayer {

    /**
     * Returned by getPlayerType so callers can tell this implementation apart from the other
     * IMediaPlayer implementations.
     */
    private static final String PLAYER_TYPE = "AndroidMediaPlayer";

    /**
     * Final, so a wrapper never switches players; once release() has run, this wrapper is spent
     * and a new one must be made.
     */
    private final MediaPlayer mMediaPlayer;

    public AndroidMediaPlayerImpl() {
        this(new MediaPlayer());
    }

    /**
     * Private so that only wrap can adopt an existing platform player; outside code gets either
     * the no-argument constructor or the create factories.
     */
    private AndroidMediaPlayerImpl(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    /** Null when the platform can't create a player for the URI. */
    private static IMediaPlayer wrap(MediaPlayer mediaPlayer) {
        return mediaPlayer != null ? new AndroidMediaPlayerImpl(mediaPlayer) : null;
    }

    @Override
    public IMediaPlayer create(Context context, Uri uri) {
        // The caller's own mMediaPlayer plays no part here; the result is a separate wrapper
        // around the platform-built player, or null when the platform returns null.
        return wrap(MediaPlayer.create(context, uri));
    }

    @Override
    public IMediaPlayer create(Context context, Uri uri, SurfaceHolder holder) {
        return wrap(MediaPlayer.create(context, uri, holder));
    }

    /**
     * resid is a raw resource id; failure yields null, as with the URI forms.
     */
    @Override
    public IMediaPlayer create(Context context, int resid) {
        return wrap(MediaPlayer.create(context, resid));
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mMediaPlayer.setDisplay(sh);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        mMediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IllegalArgumentException, IllegalStateException, IOException {
        mMediaPlayer.setDataSource(fd, offset, length);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IllegalArgumentException, IllegalStateException, IOException {
        mMediaPlayer.setDataSource(fd);
    }

    @Override
    public void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException {
        mMediaPlayer.setDataSource(path);
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
        mMediaPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        mMediaPlayer.prepareAsync();
    }

    /**
     * Playback calls forward without checks, so an IllegalStateException the platform throws in
     * the wrong state reaches the caller unchanged.
     */
    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void stop() {
        mMediaPlayer.stop();
    }

    @Override
    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public String getPlayerType() {
        return PLAYER_TYPE;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mMediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * The platform deprecates this call; the suppression keeps it available because the interface
     * still declares it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setAudioStreamType(int streamtype) {
        mMediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mMediaPlayer.isLooping();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        mMediaPlayer.setAudioSessionId(sessionId);
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        mMediaPlayer.setAuxEffectSendLevel(level);
    }

    @Override
    public void attachAuxEffect(int effectId) {
        mMediaPlayer.attachAuxEffect(effectId);
    }

    /**
     * After release the wrapped player cannot be used again, whereas reset returns it to the idle
     * state so a new data source can be set.
     */
    @Override
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public void reset() {
        mMediaPlayer.reset();
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // A null listener clears the platform listener instead of installing a lambda that would
        // fail on a null target; the lambda ignores mp and passes this, so listeners can compare
        // the player they receive with the wrapper they hold.
        mMediaPlayer.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mMediaPlayer.setOnBufferingUpdateListener(listener == null ? null
                : (mp, percent) -> listener.onBufferingUpdate(this, percent));
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        // The listener's boolean goes back to the platform, which also calls the completion
        // listener when onError returns false.
        mMediaPlayer.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener(listener == null ? null : (mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mMediaPlayer.setOnSeekCompleteListener(listener == null ? null : mp -> listener.onSeekComplete(this));
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        // Width and height come straight from the platform and can be 0 while no video size is
        // known.
        mMediaPlayer.setOnVideoSizeChangedListener(listener == null ? null
                : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
    }
}
