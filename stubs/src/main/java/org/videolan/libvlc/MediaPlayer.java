/*
 * Stand-in for VLC's org.videolan.libvlc.MediaPlayer (a media engine whose natives can't load
 * here): written from the app's callers; event type values as in libVLC 3.x.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A player that holds the playback state of one media: play() opens the media on a worker thread
 * (checking that it can be read and learning its duration), then the clock runs while playing and
 * the end of the media is reached after its duration. No audio or video is decoded. Events are
 * delivered on the Looper of the thread that created the player (the main Looper if it has none),
 * to the listener set at delivery time.
 */
public class MediaPlayer {

    /** A player event; type is one of the constants. */
    public static class Event {
        public static final int MediaChanged = 256;
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int SeekableChanged = 269;
        public static final int PausableChanged = 270;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;

        public final int type;
        private final long mArg;
        private final boolean mFlag;

        Event(int type, long arg, boolean flag) {
            this.type = type;
            mArg = arg;
            mFlag = flag;
        }

        /** For TimeChanged: the time in ms. */
        public long getTimeChanged() {
            return mArg;
        }

        /** For SeekableChanged. */
        public boolean getSeekable() {
            return mFlag;
        }

        /** For PausableChanged. */
        public boolean getPausable() {
            return mFlag;
        }
    }

    /** Receives player events. */
    public interface EventListener {
        void onEvent(Event event);
    }

    /** On-video title positions. */
    public static class Position {
        public static final int Disable = -1;
    }

    /** An audio or subtitle track a player can select. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Audio equalizer settings. */
    public static class Equalizer {
        private Equalizer() {
        }
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_ENDED = 5;
    private static final int STATE_ERROR = 6;
    private static final long TIME_EVENT_INTERVAL_MS = 500;

    private final Handler mHandler;
    private final VideoOutput mVout = new VideoOutput();
    private final List<TrackDescription> mSpuTracks = new ArrayList<>();
    private EventListener mListener;
    private Media mMedia;
    private int mState = STATE_IDLE;
    private long mLength;
    private long mTime;
    private long mTimeTakenAt;
    private int mOpenCount;
    private int mSpuTrack = -1;
    private Equalizer mEqualizer;
    private String mAspectRatio;
    private float mScale;
    private boolean mVideoTrackEnabled = true;
    private boolean mReleased;

    private final Runnable mTimeTicker = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_PLAYING) {
                long time = getTime();
                emit(Event.TimeChanged, time, false);
                // Unlike libVLC, whose PositionChanged event carries the new position as a
                // fraction, this stub's event carries no position and Event has no getter for one;
                // only getPosition gives the value.
                emit(Event.PositionChanged, 0, false);
                mHandler.postDelayed(this, TIME_EVENT_INTERVAL_MS);
            }
        }
    };

    private final Runnable mEnd = this::reachEnd;

    public MediaPlayer(LibVLC libVLC) {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public synchronized void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    /** Replaces the media; playback of the previous one ends without a Stopped event. */
    public synchronized void setMedia(Media media) {
        haltClock();
        mOpenCount++;
        mMedia = media;
        mState = STATE_IDLE;
        mLength = 0;
        setTimeInternal(0);
        mSpuTracks.clear();
        mSpuTrack = -1;
        emit(Event.MediaChanged, 0, false);
    }

    public synchronized Media getMedia() {
        return mMedia;
    }

    public synchronized void play() {
        if (mReleased || mMedia == null || mState == STATE_PLAYING || mState == STATE_OPENING) {
            return;
        }
        if (mState == STATE_PAUSED) {
            startClock();
            return;
        }
        mState = STATE_OPENING;
        setTimeInternal(0);
        emit(Event.Opening, 0, false);
        final int openId = ++mOpenCount;
        final Media media = mMedia;
        new Thread(() -> {
            long length;
            try {
                length = media.open();
            } catch (IOException e) {
                length = -1;
            }
            final long result = length;
            mHandler.post(() -> opened(openId, result));
        }, "VLC-open").start();
    }

    private synchronized void opened(int openId, long length) {
        if (openId != mOpenCount || mState != STATE_OPENING) {
            return;
        }
        if (length < 0) {
            mState = STATE_ERROR;
            emit(Event.EncounteredError, 0, false);
            return;
        }
        mLength = length;
        emit(Event.LengthChanged, length, false);
        emit(Event.SeekableChanged, 0, true);
        emit(Event.PausableChanged, 0, true);
        startClock();
    }

    public synchronized void pause() {
        if (mState == STATE_PLAYING) {
            setTimeInternal(getTime());
            haltClock();
            mState = STATE_PAUSED;
            emit(Event.Paused, 0, false);
        }
    }

    public synchronized void stop() {
        if (mState == STATE_IDLE || mState == STATE_STOPPED) {
            return;
        }
        haltClock();
        mOpenCount++;
        mState = STATE_STOPPED;
        setTimeInternal(0);
        emit(Event.Stopped, 0, false);
    }

    public synchronized void release() {
        haltClock();
        mOpenCount++;
        mReleased = true;
        mListener = null;
        mMedia = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public synchronized boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    /** Current time in ms. */
    public synchronized long getTime() {
        // Time is not read from decoded media as in libVLC: it is the stored time plus the uptime
        // elapsed while playing, capped at the length when that is known.
        long time = mTime;
        if (mState == STATE_PLAYING) {
            time += SystemClock.uptimeMillis() - mTimeTakenAt;
        }
        return mLength > 0 ? Math.min(time, mLength) : time;
    }

    public synchronized long setTime(long time) {
        if (mMedia == null) {
            return -1;
        }
        time = Math.max(0, mLength > 0 ? Math.min(time, mLength) : time);
        setTimeInternal(time);
        emit(Event.TimeChanged, time, false);
        if (mState == STATE_PLAYING) {
            scheduleEnd();
        }
        return time;
    }

    /** Length in ms, 0 when unknown. */
    public synchronized long getLength() {
        return mLength;
    }

    public synchronized float getPosition() {
        return mLength > 0 ? (float) getTime() / mLength : 0f;
    }

    /** Seeks to a fraction of the length; without a known length there is nothing to seek in. */
    public synchronized void setPosition(float pos) {
        if (mLength > 0) {
            setTime((long) (pos * mLength));
        }
    }

    /**
     * Unlike libVLC, no equalizer is applied here; the value is only kept for toString, and true
     * is always returned.
     */
    public synchronized boolean setEqualizer(Equalizer equalizer) {
        mEqualizer = equalizer;
        return true;
    }

    /** The media title shown over the video; there is no video output to show it on. */
    public void setVideoTitleDisplay(int position, int timeout) {
    }

    /**
     * Always null in this stub, whereas libVLC lists the media's audio tracks; with getAudioTrack
     * fixed at -1 and setAudioTrack accepting only -1, no audio track can be chosen.
     */
    public synchronized TrackDescription[] getAudioTracks() {
        return null;
    }

    public synchronized int getAudioTrack() {
        return -1;
    }

    public synchronized boolean setAudioTrack(int index) {
        return index == -1;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        if (mSpuTracks.isEmpty()) {
            return null;
        }
        List<TrackDescription> tracks = new ArrayList<>();
        tracks.add(new TrackDescription(-1, "Disable"));
        tracks.addAll(mSpuTracks);
        return tracks.toArray(new TrackDescription[0]);
    }

    public synchronized int getSpuTrack() {
        return mSpuTrack;
    }

    public synchronized boolean setSpuTrack(int index) {
        for (TrackDescription track : mSpuTracks) {
            if (track.id == index) {
                mSpuTrack = index;
                return true;
            }
        }
        if (index == -1) {
            mSpuTrack = -1;
            return true;
        }
        return false;
    }

    /** Adds a subtitle file (type 0) as a track, selected if asked. */
    public synchronized boolean addSlave(int type, String path, boolean select) {
        // Only subtitle slaves (type 0) from a readable local path are taken, whereas libVLC also
        // accepts audio slaves; track ids here are just list positions counted from 1.
        File file = new File(path);
        if (mMedia == null || type != 0 || !file.canRead()) {
            return false;
        }
        TrackDescription track = new TrackDescription(mSpuTracks.size() + 1, file.getName());
        mSpuTracks.add(track);
        emit(Event.ESAdded, 0, false);
        if (select) {
            mSpuTrack = track.id;
            emit(Event.ESSelected, 0, false);
        }
        return true;
    }

    /**
     * Unlike libVLC, where this setting and the aspect ratio and scale setters change the video
     * output, this stub only stores the values for toString.
     */
    public synchronized void setVideoTrackEnabled(boolean enabled) {
        mVideoTrackEnabled = enabled;
    }

    public synchronized void setAspectRatio(String aspect) {
        mAspectRatio = aspect;
    }

    public synchronized void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public synchronized String toString() {
        return "MediaPlayer{state=" + mState + ", media=" + mMedia + ", time=" + getTime() + "/" + mLength
                + ", equalizer=" + (mEqualizer != null) + ", aspect=" + mAspectRatio + ", scale=" + mScale
                + ", video=" + mVideoTrackEnabled + "}";
    }

    private void setTimeInternal(long time) {
        mTime = time;
        mTimeTakenAt = SystemClock.uptimeMillis();
    }

    private void startClock() {
        mTimeTakenAt = SystemClock.uptimeMillis();
        mState = STATE_PLAYING;
        emit(Event.Playing, 0, false);
        mHandler.removeCallbacks(mTimeTicker);
        mHandler.postDelayed(mTimeTicker, TIME_EVENT_INTERVAL_MS);
        scheduleEnd();
    }

    private void haltClock() {
        mHandler.removeCallbacks(mTimeTicker);
        mHandler.removeCallbacks(mEnd);
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (mLength > 0) {
            mHandler.postDelayed(mEnd, Math.max(0, mLength - getTime()));
        }
    }

    private synchronized void reachEnd() {
        if (mState != STATE_PLAYING) {
            return;
        }
        setTimeInternal(mLength);
        haltClock();
        mState = STATE_ENDED;
        emit(Event.TimeChanged, mLength, false);
        emit(Event.EndReached, 0, false);
    }

    private void emit(int type, long arg, boolean flag) {
        final Event event = new Event(type, arg, flag);
        mHandler.post(() -> {
            EventListener listener;
            synchronized (MediaPlayer.this) {
                listener = mReleased ? null : mListener;
            }
            if (listener != null) {
                listener.onEvent(event);
            }
        });
    }

    /** The player's video output: holds the views and tells callbacks when they are attached. */
    private final class VideoOutput implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private SurfaceView mVideoView;
        private SurfaceView mSubtitlesView;
        private boolean mAttached;
        private int mWindowWidth;
        private int mWindowHeight;

        @Override
        public synchronized void setVideoView(SurfaceView videoSurfaceView) {
            mVideoView = videoSurfaceView;
        }

        @Override
        public synchronized void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            mSubtitlesView = subtitlesSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            synchronized (this) {
                if (mVideoView == null) {
                    throw new IllegalStateException("setVideoView must be called before attachViews");
                }
                if (mAttached) {
                    return;
                }
                mAttached = true;
            }
            for (final Callback callback : callbacks()) {
                mHandler.post(() -> callback.onSurfacesCreated(this));
            }
        }

        @Override
        public void detachViews() {
            synchronized (this) {
                if (!mAttached) {
                    return;
                }
                mAttached = false;
            }
            for (final Callback callback : callbacks()) {
                mHandler.post(() -> callback.onSurfacesDestroyed(this));
            }
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public synchronized void setWindowSize(int width, int height) {
            mWindowWidth = width;
            mWindowHeight = height;
        }

        private synchronized List<Callback> callbacks() {
            return new ArrayList<>(mCallbacks);
        }

        @Override
        public synchronized String toString() {
            return "IVLCVout{attached=" + mAttached + ", subtitles=" + (mSubtitlesView != null)
                    + ", window=" + mWindowWidth + "x" + mWindowHeight + "}";
        }
    }
}
