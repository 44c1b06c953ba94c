/*
 * Plays a local path or URL through one reused LibVLC MediaPlayer into a video SurfaceView and a
 * subtitle SurfaceView, and sizes those views to the decoded video. attachSurfaceView registers
 * the player event listener, the surface callback and a layout listener on the view's parent.
 * surfaceCreated hands the views to VLC's vout, and onNewVideoLayout plus parent layout changes
 * feed the video geometry and window size into changeSurfaceSize. setMedia resets the per-media
 * state, and the first Playing event for that media adds any pending subtitle file and loads the
 * track lists that the track getters and setters index into. Player events are forwarded to a
 * VlcPlayListener, which is a no-op listener until setListener supplies another.
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.media.util.ViewSizeUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.util.VLCInstance;
import org.videolan.vlc.util.VLCOptions;

public class VlcVideoPlayer {
    /**
     * Passed to VLCOptions and ViewSizeUtil; changeSurfaceSize does nothing while it is null.
     */
    Context mContext = null;
    LibVLC mLibVlc = null;
    private MediaPlayer mVLCMediaPlayer = null;
    private SurfaceView mSurfaceView = null;
    private SurfaceView mSubTittleSurfaceView = null;
    private View surfaceRootView = null;
    /**
     * Set by attachSurfaceView and cleared by detachSurfaceView; play, pause, stop and seek are
     * ignored while it is false, and surfaceCreated attaches the vout only while it is true.
     */
    private boolean mSurfaceAttached = false;
    private boolean mLayoutChangeButNotUpdateSurface = false;
    /**
     * Video geometry last reported by onNewVideoLayout, zeroed by resetPlayInfo; a zero width or
     * height makes changeSurfaceSize fall back to filling the parent.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mVisibleWidth = 0;
    private int mVisibleHeight = 0;
    private int mSarNum = 0;
    private int mSarDen = 0;
    /**
     * Right and bottom of the parent's last layout; both stay 0 until the first layout change, and
     * onNewVideoLayout then uses the root view size instead.
     */
    private int windowWidth = 0;
    private int windowHeight = 0;
    private boolean isSeekAble = false;
    /**
     * Starts false, so pause() is ignored until a PausableChanged event reports true.
     */
    private boolean isPauseAble = false;

    /**
     * Each callback is driven by one MediaPlayer event type in mPlayerEventListener; onSeekChange
     * receives the TimeChanged time and the player's current length.
     */
    public interface VlcPlayListener {
        void onEndReach();
        void onError();
        void onMediaChange();
        void onPause();
        void onPlaying();
        void onSeekChange(long currentTime, long maxTime);
        void onStop();
    }

    /**
     * Per-media state, replaced on every setMedia, so the subtitle path and resume times never
     * carry over to the next media.
     */
    private class MediaInfo {
        public Uri location;

        /**
         * -1 until saveCurrentPlayInfo records the time at which it paused playing media.
         */
        public long resumePlayTime = -1;
        /**
         * Written by surfaceDestroyed and read by surfaceCreated.
         */
        public long surfaceDestroyResumeTime = -1;
        /**
         * Positions in mAudioTracks and mSubTracks, or -1 when the current track id is not in the
         * list, as set by updateSupTitleAndAudioTrack.
         */
        public int audioTrackIdx;
        public int subTrackIdx;
        /**
         * Set by addImportSubTittle; if the media has not played yet, the Playing event adds it as
         * a slave.
         */
        public String subTitleFilePath;
        /**
         * When false, seek() and the resume seek in surfaceCreated are skipped.
         */
        public boolean canSeek = true;
        /**
         * False until the first Playing event for this media, which does the one-time subtitle and
         * track setup; addImportSubTittle uses it to choose between adding the subtitle now or
         * leaving it for that event.
         */
        boolean preparedAfterLoading = false;

        public MediaInfo(Uri location, boolean canSeek) {
            this.location = location;
            this.canSeek = canSeek;
        }
    }

    /**
     * Null until updateSupTitleAndAudioTrack fills them and again after resetPlayInfo; the array
     * positions are the indices used by the public track methods, not VLC track ids.
     */
    MediaPlayer.TrackDescription[] mSubTracks;
    MediaPlayer.TrackDescription[] mAudioTracks;
    MediaInfo currentMedia;


    /**
     * Initialises VLCApplication with the application context, takes the shared LibVLC instance
     * and creates the single MediaPlayer used for every media.
     */
    public VlcVideoPlayer(Context context) {
        mContext = context;
        VLCApplication.initInstance(context.getApplicationContext());
        mLibVlc = VLCInstance.get();
        mVLCMediaPlayer = new MediaPlayer(mLibVlc);
    }

    /**
     * The event listener is set on every call, but the views are taken only when none are
     * attached, so a second call before detachSurfaceView keeps the first views. The view must
     * already have a parent, since the parent receives the layout listener. VLC output is attached
     * later, in surfaceCreated.
     */
    public void attachSurfaceView(SurfaceView v, SurfaceView subTittleView) {
        mVLCMediaPlayer.setEventListener(mPlayerEventListener);
        if ( mSurfaceAttached == false) {

                mSurfaceView = v;
                mSubTittleSurfaceView = subTittleView;

            mSurfaceView.getHolder().setFormat(ImageFormat.YV12);
            mSurfaceView.getHolder().addCallback(mSurfaceCallback);
            surfaceRootView = (View)mSurfaceView.getParent();
            surfaceRootView .addOnLayoutChangeListener(mParentOnLayoutListener);
            mSurfaceAttached = true;
        }
    }

    /**
     * saveCurrentPlayInfo and InternalDetachVlcSurface run while mSurfaceAttached is still true,
     * because InternalDetachVlcSurface checks that flag; clearing it first would leave VLC's views
     * attached.
     */
    public void detachSurfaceView(){
        saveCurrentPlayInfo();
        InternalDetachVlcSurface();
        if (mSurfaceView != null)
            mSurfaceView.getHolder().removeCallback(mSurfaceCallback);

        mSurfaceView = null;
        if ( surfaceRootView != null)
            surfaceRootView.removeOnLayoutChangeListener(mParentOnLayoutListener);
        mSurfaceAttached = false;
        surfaceRootView = null;
    }

    /**
     * Shared by detachSurfaceView and surfaceDestroyed; does nothing when no views were attached.
     */
    private void InternalDetachVlcSurface(){

        if( mSurfaceAttached) {
            IVLCVout vlcVout = mVLCMediaPlayer.getVLCVout();
            vlcVout.removeCallback(mVoutCallback);
            vlcVout.detachViews();
        }
    }

    /**
     * Only playing media is paused and timed; media that is already paused keeps its earlier
     * resumePlayTime.
     */
    private void saveCurrentPlayInfo()
    {
        if ( currentMedia == null)
            return;

        if (mVLCMediaPlayer.isPlaying()) {
            mVLCMediaPlayer.pause();
            currentMedia.resumePlayTime = mVLCMediaPlayer.getTime();
        }
    }

    /**
     * Zeroed geometry makes changeSurfaceSize use match_parent, and null track lists make the
     * track getters return null or -1 until the next first Playing event.
     */
    private void resetPlayInfo(){
        mWidth = 0;
        mHeight = 0;
        mVisibleWidth = 0;
        mVisibleHeight = 0;
        mSarNum = 0;
        mSarDen = 0;
        mAudioTracks = null;
        mSubTracks = null;
    }

    public void setMedia(String path){
        setMedia( path, true);
    }

    public void setMedia(String path, boolean canSeek) {
        logInfo( "setMedia : " + path);
        mVLCMediaPlayer.setMedia(null);
        Uri uri = null;
        if ( path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")) {
            uri = AndroidUtil.LocationToUri(path);
        }else{
            uri = AndroidUtil.PathToUri(path);
        }

        Media media = new Media(mLibVlc, uri);
        VLCOptions.setMediaOptions(media, mContext, 3);
        mVLCMediaPlayer.setMedia(media);
        media.release();

        mVLCMediaPlayer.setEqualizer(VLCOptions.getEqualizerSetFromSettings(mContext));
        // The fresh MediaInfo restarts the first-Playing setup, because preparedAfterLoading
        // begins false.
        currentMedia = new MediaInfo(uri, canSeek);
        resetPlayInfo();
    }

    /**
     * The player keeps its loaded media; only the per-media state and geometry are dropped, so
     * saveCurrentPlayInfo and updateSupTitleAndAudioTrack return early afterwards.
     */
    public void clearMediaInfo(){
        currentMedia = null;
        resetPlayInfo();
    }

    /**
     * True from attachSurfaceView onward, even before surfaceCreated has given VLC a surface.
     */
    public boolean hasOutputSurface() {
        return mSurfaceAttached;
    }

    public void play(){
        if ( mSurfaceAttached == false)
            return;

        mVLCMediaPlayer.play();
    }

    public void pause(){
        if ( mSurfaceAttached == false)
            return;

        if ( isPauseAble)
            mVLCMediaPlayer.pause();
    }

    public void stop(){
        if (mSurfaceAttached == false)
            return;

        mVLCMediaPlayer.stop();
    }

    /**
     * seekTime goes to MediaPlayer.setTime in milliseconds; the call is ignored with no media set
     * or when the media was set with canSeek false.
     */
    public void seek(long seekTime){
        if ( mSurfaceAttached == false)
            return;

        if ( currentMedia!= null && currentMedia.canSeek)
            mVLCMediaPlayer.setTime(seekTime);
    }

    /**
     * Unlike the other controls, this runs without an attached surface and leaves currentMedia and
     * the track lists in place.
     */
    public  void reset(){
        mVLCMediaPlayer.stop();
       mVLCMediaPlayer.setMedia(null);
    }

    /**
     * idx is a position in mAudioTracks; for example, idx 1 selects the id of the second listed
     * track, and out-of-range values are ignored.
     */
    public void setAudioTrack(int idx) {
        if ( mAudioTracks == null)
            return;

        if (idx >= 0 && idx < mAudioTracks.length)
            mVLCMediaPlayer.setAudioTrack(mAudioTracks[idx].id);
    }

    public void setSubTittleTrack(int idx) {
        if ( mSubTracks == null)
            return;

        if (idx >= 0 && idx < mSubTracks.length)
            mVLCMediaPlayer.setSpuTrack(mSubTracks[idx].id);
    }

    /**
     * The path is kept only if the file exists; once the media has played, the subtitle is added
     * at once and the track lists are refreshed so the new subtitle track can be listed.
     */
    public void addImportSubTittle(String name, String path){
        try {
            File file = new File(path);
            if ( file.exists()) {
                currentMedia.subTitleFilePath = file.getPath();

                if ( currentMedia.preparedAfterLoading) {
                    mVLCMediaPlayer.addSlave(0, path, true);
                    updateSupTitleAndAudioTrack();
                }
            }
        }catch (Exception e){
            DebugLog.logE( e.getMessage());
        }
    }

    /**
     * Names come back in the same order as the indices taken by setAudioTrack.
     */
    public String[] getAudioTrackNameList(){
        if ( mAudioTracks == null)
            return null;

        String []names = new String[mAudioTracks.length];
        int i = 0;
        for ( MediaPlayer.TrackDescription trackDesc : mAudioTracks){
            names[i] = trackDesc.name;
            i++;
        }
        return  names;
    }

    /**
     * Maps the player's current audio track id back to its position in mAudioTracks.
     */
    public int getAudioTrackIndex(){
        if ( mAudioTracks == null)
            return -1;

        int trackId = mVLCMediaPlayer.getAudioTrack();
        int i = 0;
        for ( MediaPlayer.TrackDescription trackDesc : mAudioTracks){
            if ( trackDesc.id == trackId)
                return i;
            i++;
        }
        return -1;
    }

    public int getSubTrackIndex(){
        if ( mSubTracks == null)
            return -1;

        int trackId = mVLCMediaPlayer.getSpuTrack();
        int i = 0;
        for ( MediaPlayer.TrackDescription trackDesc : mSubTracks){
            if ( trackDesc.id == trackId)
                return i;
            i++;
        }
        return -1;
    }

    public String[] getSubTittleNameList(){
        if ( mSubTracks == null)
            return null;

        String []names = new String[mSubTracks.length];
        int i = 0;
        for ( MediaPlayer.TrackDescription trackDesc : mSubTracks){
            names[i] = trackDesc.name;
            i++;
        }
        return  names;
    }

    /**
     * Reloads both track lists from the player and stores the current positions in currentMedia;
     * it runs on the first Playing event and after a subtitle import.
     */
    public void updateSupTitleAndAudioTrack(){
        if ( currentMedia == null)
            return;

        logInfo( "updateSupTitleAndAudioTrack : mAudioTracks is null:" + (mAudioTracks == null));
        mAudioTracks = mVLCMediaPlayer.getAudioTracks();
        logInfo( "updateSupTitleAndAudioTrack : mSubTracks is null:" + (mSubTracks == null));
        mSubTracks = mVLCMediaPlayer.getSpuTracks();
        currentMedia.audioTrackIdx = getAudioTrackIndex();
        currentMedia.subTrackIdx = getSubTrackIndex();
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logInfo( "mSurfaceCallback : surfaceCreated");
            // detachViews comes first so that a re-created surface replaces the earlier binding;
            // attachViews registers mNewVideoLayoutListener, which receives the video geometry.
            if ( mSurfaceAttached) {
                IVLCVout vlcVout = mVLCMediaPlayer.getVLCVout();
                if (vlcVout != null) {
                    vlcVout.detachViews();
                    // init VLCVout
                    vlcVout.setVideoView(mSurfaceView);

                    vlcVout.setSubtitlesView(mSubTittleSurfaceView);

                    vlcVout.addCallback(mVoutCallback);
                    vlcVout.attachViews(mNewVideoLayoutListener);
                }
                // A value of 1 or more means surfaceDestroyed recorded a time; the default -1 and
                // 0 are skipped. Video is always re-enabled, and seeking back restores the picture
                // at that time.
                if (currentMedia != null)
                    mVLCMediaPlayer.setVideoTrackEnabled(true);
                if (currentMedia != null && currentMedia.surfaceDestroyResumeTime >= 1 && currentMedia.canSeek) {
                    logInfo( "mSurfaceCallback has resumeTime, try to seek to avoid video artifact");
                    mVLCMediaPlayer.setTime(currentMedia.surfaceDestroyResumeTime);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logInfo( "mSurfaceCallback :" + String.format("format %d: mWidth:%d heigh:%d", format, width, height));
        }

        // The vout is detached before the surface goes away. The time is stored and the video
        // track disabled until surfaceCreated re-enables it and seeks back.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logInfo( "mSurfaceCallback : surfaceDestroyed");
            InternalDetachVlcSurface();
            if (currentMedia != null) {
                currentMedia.surfaceDestroyResumeTime = mVLCMediaPlayer.getTime();
                mVLCMediaPlayer.setVideoTrackEnabled(false);
            }
        }
    };

    /**
     * Only logs surface creation and destruction.
     */
    private IVLCVout.Callback mVoutCallback = new IVLCVout.Callback() {
        @Override
        public void onSurfacesCreated(IVLCVout ivlcVout) {
            logInfo( "IVLCVout.Callback : onSurfacesCreated");
        }

        @Override
        public void onSurfacesDestroyed(IVLCVout ivlcVout) {
            logInfo( "IVLCVout.Callback : onSurfacesDestroyed");
        }
    };

    /**
     * Tells VLC the window size, preferring the parent layout size and otherwise using the root
     * view size, then stores the new geometry and resizes the views.
     */
    IVLCVout.OnNewVideoLayoutListener mNewVideoLayoutListener = new IVLCVout.OnNewVideoLayoutListener() {
        @Override
        public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            logInfo( "IVLCVout.Callback : onNewLayout " + String.format("w:%d h:%d vs:%d vh:%d: sarNUm:%d mSarDen:%d",
                    width,
                    height,
                    visibleWidth,
                    visibleHeight,
                    sarNum,
                    sarDen));

            if (windowWidth != 0 && windowHeight != 0)
                vout.setWindowSize(windowWidth, windowHeight);
            else {
                if ( mSurfaceView != null)
                    vout.setWindowSize( mSurfaceView.getRootView().getWidth(), mSurfaceView.getRootView().getHeight() );
            }

            if (mWidth != width || mHeight != height || mVisibleWidth != visibleWidth || mVisibleHeight != visibleHeight || mSarDen != sarDen || mSarNum != sarNum) {
                mWidth = width;
                mHeight = height;
                mVisibleWidth = visibleWidth;
                mVisibleHeight = visibleHeight;
                mSarNum = sarNum;
                mSarDen = sarDen;
            }

            // Runs even when the geometry is unchanged, so a new window size is still applied.
            changeSurfaceSize();
        }
    };

    /**
     * Forwards player events to mListener and records the seekable and pausable flags.
     */
    private MediaPlayer.EventListener mPlayerEventListener =  new MediaPlayer.EventListener() {
        @Override
        public void onEvent( MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.MediaChanged:
                    logInfo("onEvent : MediaChanged");
                    mListener.onMediaChange();
                    break;
                case MediaPlayer.Event.Opening:
                    logInfo("onEvent : Opening");
                    break;
                case MediaPlayer.Event.Playing:
                    logInfo("onEvent : Playing");
                    // Relies on setMedia having created currentMedia before playback starts.
                    if ( ! currentMedia.preparedAfterLoading) {
                        currentMedia.preparedAfterLoading = true;
                        // add subTitle
                        if (currentMedia.subTitleFilePath != null) {
                            boolean success = mVLCMediaPlayer.addSlave(0, currentMedia.subTitleFilePath, true);
                            logInfo("setSubtittleFile success? : " + success);
                        }
                        updateSupTitleAndAudioTrack();
                    }
                    mListener.onPlaying();
                    break;
                case MediaPlayer.Event.Paused:
                    logInfo("onEvent : Paused");
                    mListener.onPause();
                    break;
                case MediaPlayer.Event.Stopped:
                    logInfo("onEvent : Stopped");
                    mListener.onStop();
                    break;
                case MediaPlayer.Event.EndReached:
                    logInfo("onEvent : EndReached");
                    mListener.onEndReach();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    logInfo("onEvent : EncounteredError");
                    mListener.onError();
                    break;
                case MediaPlayer.Event.TimeChanged:
                    mListener.onSeekChange( event.getTimeChanged(), mVLCMediaPlayer.getLength());
                    break;
                case MediaPlayer.Event.PositionChanged:
                    break;
                case MediaPlayer.Event.Vout:
                    logInfo("onEvent : Vout");
                    break;
                case MediaPlayer.Event.ESAdded:
                    logInfo("onEvent : ESAdded");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    logInfo("onEvent : ESDeleted");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    logInfo("onEvent : SeekableChanged :" + event.getSeekable());
                    isSeekAble = event.getSeekable();
                    break;
                case MediaPlayer.Event.PausableChanged:
                    logInfo("onEvent : PausableChanged :" + event.getPausable());
                    isPauseAble = event.getPausable();
                    break;
            }
        }
    };

    /**
     * right and bottom are used as the window size and equal the width and height when left and
     * top are 0, e.g. right 1920 and bottom 1080 give 1920x1080; only a change triggers a resize.
     */
    View.OnLayoutChangeListener mParentOnLayoutListener = new View.OnLayoutChangeListener(){
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            logInfo( "onEvent : View.OnLayoutChangeListener root" +
                    String.format("left:%d top:%d right:%d bottom:%d  oldLeft:%d oldTop:%d oldRight:%d oldBottom:%d",
                            left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

            if ( windowWidth != right ||  windowHeight != bottom) {
                windowWidth = right;
                windowHeight = bottom;
                changeSurfaceSize();
            }
        }
    };

    /**
     * Does nothing until a video view is attached. It passes the current window size to VLC before
     * choosing the view size.
     */
    private void changeSurfaceSize() {
        if (mContext == null || mSurfaceView == null)
            return;

        if (  windowWidth != 0 && windowHeight != 0){
            mVLCMediaPlayer.getVLCVout().setWindowSize(windowWidth, windowHeight);
        }

        // A zero product means no layout has been reported since the last reset, so the view fills
        // its parent with the default aspect ratio and scale 0.
        if ( mWidth*mHeight == 0){
            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mSurfaceView.setLayoutParams(lp);
            mVLCMediaPlayer.setAspectRatio(null);
            mVLCMediaPlayer.setScale(0);
            return;
        }

        // A non-null result holds width then height; the subtitle view gets the same LayoutParams
        // object, so both views get the same size.
        int[] ret = ViewSizeUtil.getProperViewSize(mContext, 0, windowWidth, windowHeight, mWidth, mHeight, mVisibleWidth, mVisibleHeight, mSarNum, mSarDen);
        if (ret != null) {
            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            lp.width = ret[0];
            lp.height = ret[1];
            mSurfaceView.setLayoutParams(lp);
            mSubTittleSurfaceView.setLayoutParams(lp);
        }
    }

    private void logInfo( String message){
        Log.i("VlcVideoPlayer", message);
    }

    /**
     * No-op listener, so event forwarding never needs a null check.
     */
    private VlcPlayListener dummyListener = new VlcPlayListener() {
        @Override
        public void onEndReach() {

        }

        @Override
        public void onError() {

        }

        @Override
        public void onMediaChange() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onPlaying() {

        }

        @Override
        public void onSeekChange(long currentTime, long maxTime) {

        }

        @Override
        public void onStop() {

        }
    };

    VlcPlayListener mListener = dummyListener;
    /**
     * Passing null restores the no-op listener.
     */
    public void setListener( VlcPlayListener listener){
        mListener = listener!=null?listener:dummyListener;
    }


}
