/*
 * Adapts a VLC player to the IMediaPlayer interface. The constructor builds the LibVLC instance,
 * the VLC player and a one-item media list, and registers this object for player events and
 * video-output callbacks. setDataSource(String) only stores a path. prepare, prepareAsync and
 * start pass that path through readMedia into playIndex, which creates the Media and calls play.
 * VLC events return through onEvent into processPlayerHandlerEvent, which checks the shared
 * mPlayerStatus to decide whether to call onPrepared, and sends end-of-media and errors to the
 * registered listeners.
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.zendavel.media.R;
import com.zendavel.media.util.MediaFormatUtil;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.medialibrary.media.MediaWrapper;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.media.MediaWrapperList;
import org.videolan.vlc.util.VLCInstance;
import org.videolan.vlc.util.VLCOptions;

public class VlcMediaPlayerImpl implements IMediaPlayer, MediaPlayer.EventListener, IVLCVout.Callback{

    /**
     * TAG is used directly as the Log tag and is also concatenated in front of each DebugLog
     * message.
     */
    private static String TAG             = "VlcMediaPlayerImpl - ";
    /** VLC controller **/
    private Context             mContext = null;
    private LibVLC              mLibVLC  = null;
    private MediaPlayer         mVLCMediaPlayer = null;
    /**
     * readMedia reuses this list on every load and clears it first, so it only ever holds the
     * current item at index 0.
     */
    private MediaWrapperList    mVLCMediaList = null;
    private boolean             mIsLooping = false;
    private String              mCurrentPlaybackPath = "";

    /** listener **/
    private OnCompletionListener mOnCompletionListener = null;
    private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private OnErrorListener mOnErrorListener = null;
    private OnInfoListener mOnInfoListener = null;
    private OnPreparedListener mOnPreparedListener = null;
    private OnSeekCompleteListener mOnSeekCompleteListener = null;

    /** player status **/
    private int                 mPlayerStatus = PLAYER_STATUS_NONE;
    private static int PLAYER_STATUS_NONE = 0;
    private static int PLAYER_STATUS_PLAY = 1;
    private static int PLAYER_STATUS_PAUSE = 2;
    private static int PLAYER_STATUS_STOP = 3;
    private static int PLAYER_STATUS_PREPARING = 4;
    private static int PLAYER_STATUS_PREPARED = 5;
    /**
     * Set to true when the LibVLC instance reports hardware acceleration; readMedia reads it for
     * every new media wrapper.
     */
    private boolean             mHardwareAccelerationError = false;
    /**
     * While this is true, the first Playing event calls reload() instead of reaching the
     * onPrepared branch. That event clears the flag, so each instance reloads at most once. Only
     * Marshmallow or later sets it.
     */
    private boolean             mReload4FirstTime = false;

    /**
     * Keeps the application context so the player holds no reference to a shorter-lived context.
     * If VLCInstance.get throws IllegalStateException, mLibVLC stays null and prepare or
     * prepareAsync retry the whole setup later.
     */
    public VlcMediaPlayerImpl(Context context) {
        try {
            if(QCL_AndroidVersion.isMarshMallowOrLater()){
                mReload4FirstTime = true;
            } else {
                mReload4FirstTime = false;
            }
            mContext = context.getApplicationContext();
            VLCApplication.initInstance(context);
            mLibVLC = VLCInstance.get();
            if(mLibVLC.getHareWareAccelerated() == true){
                mHardwareAccelerationError = true;
            }else{
                mHardwareAccelerationError = false;
            }
            mVLCMediaPlayer = new MediaPlayer(mLibVLC);
            mVLCMediaList = new MediaWrapperList();

            mVLCMediaPlayer.setEventListener(this);

            // The video-output callback is registered only when the player exposes a video output.
            if (mVLCMediaPlayer.getVLCVout() != null) {
                mVLCMediaPlayer.getVLCVout().addCallback(this);
            }
        } catch (IllegalStateException e) {
            Log.d(TAG, "LibVLC initialisation failed");
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        //not use
    }

    @Override
    public IMediaPlayer create(Context context, Uri uri) {
        //not use
        return null;
    }

    @Override
    public IMediaPlayer create(Context context, Uri uri, SurfaceHolder holder) {
        //not use
        return null;
    }

    @Override
    public IMediaPlayer create(Context context, int resid) {
        //not use;
        return null;
    }

    /**
     * Converts the millisecond target into VLC's fractional position, first clamping it to the
     * range 0 to length. For example, length 120000 with msec 30000 gives 0.25, and msec 150000
     * clamps to 120000 and gives 1.0. When the length is zero or negative the position stays 0, so
     * the seek goes to the start.
     */
    @Override
    public void seekTo(int msec) {
        DebugLog.log(TAG+"call seekTo()");
        if(mLibVLC!=null){
            long seekValue = 0;
            if(msec > mVLCMediaPlayer.getLength()){
                seekValue = mVLCMediaPlayer.getLength();
            }else if(msec < 0){
                seekValue = 0;
            }else{
                seekValue = msec;
            }
            float position = 0;
            if(mVLCMediaPlayer.getLength() > 0){
                position = (float)seekValue/(float)mVLCMediaPlayer.getLength();
            }
            mVLCMediaPlayer.setPosition(position);
            // For paths ending in .ra the same position is set a second time.
            if(mCurrentPlaybackPath!=null && !mCurrentPlaybackPath.equals("")){
                if(mCurrentPlaybackPath.endsWith(".ra")){
                    mVLCMediaPlayer.setPosition(position);
                }
            }
        }
    }

    /**
     * Uses VLC's time in milliseconds. When that reads 0, it estimates the time from the
     * fractional position instead: for example, position 0.25 of a 120000 ms length gives 30000.
     * Returns 0 when mLibVLC is null.
     */
    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        if(mLibVLC!=null){
            long postion = mVLCMediaPlayer.getTime();
            if(postion == 0){
                postion = (long)(mVLCMediaPlayer.getPosition()*mVLCMediaPlayer.getLength());
            }
            currentPosition = (int) postion;
        }
        return currentPosition;
    }

    @Override
    public String getPlayerType() {
        //not use
        return null;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        //not use
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        //not use
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IllegalArgumentException, IllegalStateException, IOException {
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IllegalArgumentException, IllegalStateException, IOException {
    }

    @Override
    public void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException {
        mCurrentPlaybackPath = path;
    }

    @Override
    public boolean isPlaying() {
        return mLibVLC!=null && mVLCMediaPlayer !=null && mVLCMediaPlayer.isPlaying();
    }

    @Override
    public void start() {
        DebugLog.log(TAG+"call start()");
        // A paused or preparing player resumes in place; after stop, reset or a fresh instance the
        // media is read again from mCurrentPlaybackPath and plays from the start.
        if(mPlayerStatus == PLAYER_STATUS_PAUSE || mPlayerStatus == PLAYER_STATUS_PREPARING){
            mVLCMediaPlayer.play();
        }else{
            readMedia();
        }
        mPlayerStatus = PLAYER_STATUS_PLAY;
    }

    @Override
    public void pause() {
        DebugLog.log(TAG+"call pause()");
        if(mLibVLC!=null){
            mVLCMediaPlayer.pause();
            mPlayerStatus = PLAYER_STATUS_PAUSE;
        }
    }

    /**
     * Setting the status to STOP means the next start() reads the media again from the path
     * instead of resuming.
     */
    @Override
    public void stop() {
        DebugLog.log(TAG+"call stop()");
        if(mLibVLC!=null){
            if(mVLCMediaPlayer!=null){
                mVLCMediaPlayer.stop();
            }
            mPlayerStatus = PLAYER_STATUS_STOP;
        }
    }

    /**
     * This starts playback through readMedia, the same as prepareAsync. The caller learns the
     * player is ready from onPrepared, which fires on the first Playing event while the status is
     * PREPARING. When mLibVLC is null, the instance, player, list and callbacks are rebuilt first.
     * An IllegalStateException during that rebuild resets the status to NONE and is reported to
     * the error listener.
     */
    @Override
    public void prepare() throws IllegalStateException, IOException {
        DebugLog.log(TAG+"call prepare()");
        mPlayerStatus = PLAYER_STATUS_PREPARING;
        if(mLibVLC!=null){
            readMedia();
        }else{
            try {
                mLibVLC = VLCInstance.get();
                mVLCMediaPlayer = new MediaPlayer(mLibVLC);
                mVLCMediaPlayer.setEventListener(this);
                mVLCMediaList = new MediaWrapperList();
                if (mVLCMediaPlayer.getVLCVout() != null) {
                    mVLCMediaPlayer.getVLCVout().addCallback(this);
                }
                readMedia();
            } catch (IllegalStateException e) {
                DebugLog.log(e);
                mPlayerStatus = PLAYER_STATUS_NONE;
                processPlayerHandlerEvent(MediaPlayer.Event.EncounteredError);
            }
        }
    }

    /**
     * Has the same body as prepare. reload() also calls this to restart a load that is already
     * playing.
     */
    @Override
    public void prepareAsync() {
        DebugLog.log(TAG+"call prepareAsync");
        mPlayerStatus = PLAYER_STATUS_PREPARING;
        if(mLibVLC!=null){
            readMedia();
        }else{
            try {
                mLibVLC = VLCInstance.get();
                mVLCMediaPlayer = new MediaPlayer(mLibVLC);
                mVLCMediaPlayer.setEventListener(this);
                mVLCMediaList = new MediaWrapperList();
                if (mVLCMediaPlayer.getVLCVout() != null) {
                    mVLCMediaPlayer.getVLCVout().addCallback(this);
                }
                readMedia();
            } catch (IllegalStateException e) {
                DebugLog.log(e);
                mPlayerStatus = PLAYER_STATUS_NONE;
                processPlayerHandlerEvent(MediaPlayer.Event.EncounteredError);
            }
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        //not use
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        //not use
    }

    @Override
    public void setLooping(boolean looping) {
        mIsLooping = looping;
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    /**
     * Sends the log-only -1 event first, then releases the player, clears the media list and
     * releases LibVLC. mVLCMediaPlayer and mVLCMediaList are set to null, while mLibVLC keeps its
     * reference after being released.
     */
    @Override
    public void release() {
        DebugLog.log(TAG+"call release()");
        processPlayerHandlerEvent(-1);
        if(mLibVLC!=null){
            mPlayerStatus = PLAYER_STATUS_NONE;
            if(mVLCMediaPlayer!=null){
                mVLCMediaPlayer.release();
            }
            mVLCMediaPlayer = null;
            if(mVLCMediaList!=null){
                mVLCMediaList.clear();
            }
            mVLCMediaList = null;
            mLibVLC.release();
        }
    }

    /**
     * Clears the media list, the status and all six listeners, but does not stop the VLC player
     * and keeps mCurrentPlaybackPath. Listeners must therefore be set again before the next
     * prepare if callbacks are wanted.
     */
    @Override
    public void reset() {
        DebugLog.log(TAG+"call reset()");
        if(mLibVLC!=null){
            mVLCMediaList.clear();
            mPlayerStatus = PLAYER_STATUS_NONE;
            mOnBufferingUpdateListener = null;
            mOnErrorListener = null;
            mOnPreparedListener = null;
            mOnCompletionListener = null;
            mOnSeekCompleteListener = null;
            mOnInfoListener = null;
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        //not use
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        //not use
    }

    @Override
    public int getAudioSessionId() {
        //not use
        return 0;
    }

    /**
     * Returns VLC's length truncated to int, or 0 when mLibVLC is null.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        if(mLibVLC!=null){
            duration = (int) mVLCMediaPlayer.getLength();
        }
        return duration;
    }

    @Override
    public int getVideoWidth() {
        //not use
        return 0;
    }

    @Override
    public int getVideoHeight() {
        //not use
        return 0;
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        //not use
    }

    @Override
    public void attachAuxEffect(int effectId) {
        //not use
    }

    /**
     * Vout events are dropped here; every other event type goes on to processPlayerHandlerEvent.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.Vout)
            return;
        processPlayerHandlerEvent(event.type);
    }

    /** for VlcPlayer Event Handler **/
    private void processPlayerHandlerEvent(int msg){
        switch (msg) {
            case MediaPlayer.Event.Playing:
                DebugLog.log(TAG+"MediaPlayerPlaying");
                // On Marshmallow or later, the first Playing event after construction restarts the
                // load through reload() and reports nothing. The Playing event from that second
                // load then reaches the onPrepared branch, because prepareAsync has set the status
                // back to PREPARING.
                if(mReload4FirstTime){
                    mReload4FirstTime = false;
                    reload();
                }else {
                    if(mPlayerStatus == PLAYER_STATUS_PREPARING) {
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(VlcMediaPlayerImpl.this);
                        }

                        // After onPrepared, each track's codec is checked in turn. An unsupported
                        // video codec stops playback and calls onError(0, 0), and the break ends
                        // the track scan there. An unsupported audio codec only shows a short
                        // toast, and playback continues.
                        Media media = mVLCMediaPlayer.getMedia();
                        for (int i = 0; i < media.getTrackCount(); ++i) {
                            Media.Track track = media.getTrack(i);
                            Log.i(TAG, "----- Currennt MediaTrack" +  String.valueOf(i) + "  -----");
                            Log.i(TAG, "Codec: " + track.codec);
                            if(track.codec!=null) {
                                if(!MediaFormatUtil.VerifyVideoFormatSupport(track.codec)){
                                    stop();
                                    if(mOnErrorListener!=null){
                                        mOnErrorListener.onError(VlcMediaPlayerImpl.this, 0, 0);
                                    }
                                    break;
                                }
                            }
                            // This audio check also runs for tracks whose codec is null.
                            if(!MediaFormatUtil.VerifyAudioFormatSupport(track.codec)){
                                Toast.makeText(mContext,mContext.getString(R.string.unsupported_audio_format),Toast.LENGTH_SHORT).show();
                            }
                            Log.i(TAG, "originalCodec: " + track.originalCodec);
                            Log.i(TAG, "id: " + track.id);
                            Log.i(TAG, "level): " + track.level);
                            Log.i(TAG, "bitrate: " + track.bitrate);
                            Log.i(TAG, "language: " + track.language);
                            Log.i(TAG, "description: " + track.description);
                        }
                    }
                }
                break;
            case MediaPlayer.Event.Paused:
                DebugLog.log(TAG+"MediaPlayerPaused");
                break;
            case MediaPlayer.Event.Stopped:
                DebugLog.log(TAG+"MediaPlayerStopped");
                break;
            case MediaPlayer.Event.EndReached:
                DebugLog.log(TAG+"MediaPlayerEndReached");
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(VlcMediaPlayerImpl.this);
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                DebugLog.log(TAG+"MediaPlayerError");
                if(mOnErrorListener!=null){
                    mOnErrorListener.onError(VlcMediaPlayerImpl.this, 0, 0);
                }
                break;
            // A synthetic value sent by release; it is not a VLC event type.
            case -1:
                DebugLog.log(TAG+"MediaPlayerRelease");
                break;
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * Rebuilds the one-item list from mCurrentPlaybackPath and plays index 0 through playIndex.
     * Because playIndex calls play() itself, every load starts playback immediately.
     */
    private void readMedia() {
        Uri vlcUri = mCurrentPlaybackPath.startsWith("http://") || mCurrentPlaybackPath.startsWith("https://") || mCurrentPlaybackPath.startsWith("file://") ?
                AndroidUtil.LocationToUri(mCurrentPlaybackPath) :
                AndroidUtil.PathToUri(mCurrentPlaybackPath);
        // Clearing the list first keeps index 0 pointing at the current path on every reload.
        mVLCMediaList.clear();
        MediaWrapper mediafile = new MediaWrapper(vlcUri);
        if(mHardwareAccelerationError == true){
            // media flag 2 is added when hardware acceleration is reported
            mediafile.addFlags(2);
        }

        mVLCMediaList.add(mediafile);
        playIndex(mContext, mLibVLC, mVLCMediaPlayer, mVLCMediaList,0);
    }

    /**
     * Passes no extra flags, so only the wrapper's own flags reach the media options.
     */
    public static void playIndex(Context context,LibVLC libVLC, MediaPlayer mMediaPlayer, MediaWrapperList mMediaList, int position) {
        playIndex(context,libVLC, mMediaPlayer, mMediaList, position,0);
    }

    public static void playIndex(Context context,LibVLC libVLC, MediaPlayer mMediaPlayer, MediaWrapperList mMediaList, int position, int flags) {
        if (mMediaList.size() == 0) {
            Log.w(TAG, "Warning: empty media list, nothing to play !");
            return;
        }
        if (position < 0 || position >= mMediaList.size()) {
            Log.w(TAG, "Warning: index " + position + " out of bounds");
            position = 0;
        }

        String mrl = mMediaList.getMRL(position);
        if (mrl == null) return;
        MediaWrapper mw = mMediaList.getMedia(position);
        Media media;
        if (mw == null) return;
        if (mw.getUri().toString().startsWith("content://")) {
            FileDescriptor fd = null;
            try {
                fd = context.getContentResolver().openFileDescriptor(mw.getUri(), "r").getFileDescriptor();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fd != null) {
                media = new Media(libVLC, fd);
            } else {
                media = new Media(libVLC, mw.getUri());
            }
        } else {
            media = new Media(libVLC, mw.getUri());
        }
        // The extra flags are OR'd with the wrapper's flags. For example, flags 0 with wrapper
        // flags 2 gives 2.
        VLCOptions.setMediaOptions(media, context, flags | mw.getFlags());
        mMediaPlayer.setMedia(media);
        // The local Media reference is released once setMedia has handed the media to the player.
        media.release();

        // The equalizer from settings and the disabled title overlay are applied before play(), so
        // they take effect for this media.
        mMediaPlayer.setEqualizer(VLCOptions.getEqualizerSetFromSettings(context));

        mMediaPlayer.setVideoTitleDisplay(MediaPlayer.Position.Disable, 0);
        mMediaPlayer.play();
    }

    /**
     * Detaches the event listener while stopping and reloading, so events raised during that time
     * are not handled. It is then reattached so that the new load's Playing event reaches
     * processPlayerHandlerEvent.
     */
    private void reload() {
        Log.i(TAG, "reload");
        if (mVLCMediaPlayer != null) {
            mVLCMediaPlayer.setEventListener(null);
            mVLCMediaPlayer.stop();
            prepareAsync();
            mVLCMediaPlayer.setEventListener(this);
        }
    }
}
