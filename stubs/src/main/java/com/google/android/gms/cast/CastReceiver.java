/*
 * Part of the stand-in for Google Play services cast (no cast devices here): one simulated cast
 * device, written from the app's callers.
 */
package com.google.android.gms.cast;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A simulated cast device: runs one receiver application at a time (any app id), keeps a media
 * session whose clock advances while playing, fetches the media URL it is given to learn whether
 * it can play it and how long it is, buffers a moment as a Chromecast does before it plays, and
 * reports media status on the media namespace the way a receiver does (a JSON MEDIA_STATUS
 * message). Everything runs on the main thread except the fetch.
 */
final class CastReceiver {

    private static final String TAG = "SimulatedCastReceiver";
    private static final int STATUS_INVALID_REQUEST = 2001;
    private static final int STATUS_APPLICATION_NOT_FOUND = 2004;
    /**
     * This fixed status text is reported for any running application, whereas a real receiver
     * application sets its own.
     */
    private static final String APP_STATUS_READY = "Ready To Cast";
    /** How long a load stays BUFFERING at least (a Chromecast needs a moment to start). */
    private static final long BUFFERING_MS = 500;

    final CastDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Cast.MessageReceivedCallback> mChannels = new HashMap<>();
    private GoogleApiClient mClient;
    private Cast.Listener mListener;
    private boolean mVerbose;

    private String mAppId;
    private String mSessionId;
    private double mVolume = 0.5;

    private MediaInfo mMedia;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mPosition;
    private long mPositionTakenAt;
    private int mLoadCount;
    private final Runnable mFinished = this::finishPlayback;

    CastReceiver(CastDevice device) {
        mDevice = device;
    }

    // ---- sender connection

    void attach(GoogleApiClient client, Cast.Listener listener, boolean verbose) {
        mClient = client;
        mListener = listener;
        mVerbose = verbose;
        mChannels.clear();
        log("sender connected");
    }

    void detach(GoogleApiClient client) {
        if (mClient == client) {
            mClient = null;
            mListener = null;
            mChannels.clear();
            log("sender disconnected");
        }
    }

    void setChannel(String namespace, Cast.MessageReceivedCallback callback) {
        if (callback == null) {
            mChannels.remove(namespace);
        } else {
            mChannels.put(namespace, callback);
        }
    }

    // ---- receiver application

    CastPendingResult<Cast.ApplicationConnectionResult> launchApplication(String applicationId) {
        CastPendingResult<Cast.ApplicationConnectionResult> pending = new CastPendingResult<>();
        if (applicationId == null || applicationId.isEmpty()) {
            pending.setResult(new AppResult(new Status(STATUS_APPLICATION_NOT_FOUND), null, null, null, false));
            return pending;
        }
        boolean launched = !applicationId.equals(mAppId);
        if (launched) {
            mAppId = applicationId;
            mSessionId = UUID.randomUUID().toString();
            clearMedia(MediaStatus.IDLE_REASON_NONE);
        }
        log("application " + applicationId + (launched ? " launched" : " joined"));
        pending.setResult(new AppResult(new Status(0), new ApplicationMetadata(mAppId), mSessionId,
                APP_STATUS_READY, launched));
        notifyApplicationStatusChanged();
        return pending;
    }

    CastPendingResult<Status> stopApplication(String sessionId) {
        CastPendingResult<Status> pending = new CastPendingResult<>();
        if (mAppId == null || (sessionId != null && !sessionId.equals(mSessionId))) {
            pending.setResult(new Status(STATUS_INVALID_REQUEST));
            return pending;
        }
        log("application " + mAppId + " stopped");
        clearMedia(MediaStatus.IDLE_REASON_CANCELED);
        mAppId = null;
        mSessionId = null;
        pending.setResult(new Status(0));
        notifyApplicationStatusChanged();
        return pending;
    }

    void requestStatus() {
        notifyApplicationStatusChanged();
    }

    String getApplicationStatus() {
        return mAppId != null ? APP_STATUS_READY : null;
    }

    void setVolume(double volume) {
        mVolume = Math.max(0.0, Math.min(1.0, volume));
        final Cast.Listener listener = mListener;
        if (listener != null) {
            mHandler.post(listener::onVolumeChanged);
        }
    }

    double getVolume() {
        return mVolume;
    }

    private void notifyApplicationStatusChanged() {
        final Cast.Listener listener = mListener;
        if (listener != null) {
            mHandler.post(listener::onApplicationStatusChanged);
        }
    }

    // ---- media session

    /** Fetches the media URL on a worker thread, then plays (or pauses) it from position. */
    CastPendingResult<RemoteMediaPlayer.MediaChannelResult> load(final MediaInfo media, final boolean autoplay, final long position) {
        final CastPendingResult<RemoteMediaPlayer.MediaChannelResult> pending = new CastPendingResult<>();
        if (mAppId == null) {
            pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_FAILED));
            return pending;
        }
        final int loadId = ++mLoadCount;
        mHandler.removeCallbacks(mFinished);
        mMedia = media;
        mPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
        mIdleReason = MediaStatus.IDLE_REASON_NONE;
        setPosition(position);
        sendStatus();
        log("load " + media.getContentId());
        final long loadedAt = SystemClock.uptimeMillis();
        // The simulated device plays nothing: this thread only checks that the URL answers and
        // reads a duration, and playback is just a clock that currentPosition advances while the
        // state is PLAYING.
        new Thread(() -> {
            final long duration = fetch(media.getContentId());
            mHandler.postAtTime(() -> {
                if (loadId != mLoadCount) {
                    pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_REPLACED));
                    return;
                }
                if (duration == Long.MIN_VALUE) {
                    log("can't play " + media.getContentId());
                    clearMedia(MediaStatus.IDLE_REASON_ERROR);
                    sendStatus();
                    pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_FAILED));
                    return;
                }
                mMedia = new MediaInfo(media.getContentId(), media.getContentType(), media.getStreamType(),
                        media.getMetadata(), duration);
                mPlayerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                setPosition(position);
                scheduleEnd();
                sendStatus();
                pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_SUCCEEDED));
            }, loadedAt + BUFFERING_MS);
        }, "SimulatedCastLoad").start();
        return pending;
    }

    CastPendingResult<RemoteMediaPlayer.MediaChannelResult> play() {
        return changeState(MediaStatus.PLAYER_STATE_PLAYING, -1);
    }

    CastPendingResult<RemoteMediaPlayer.MediaChannelResult> pause() {
        return changeState(MediaStatus.PLAYER_STATE_PAUSED, -1);
    }

    CastPendingResult<RemoteMediaPlayer.MediaChannelResult> seek(long position, int resumeState) {
        int state = resumeState == RemoteMediaPlayer.RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                : resumeState == RemoteMediaPlayer.RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED : 0;
        return changeState(state, Math.max(0, position));
    }

    CastPendingResult<RemoteMediaPlayer.MediaChannelResult> stop() {
        CastPendingResult<RemoteMediaPlayer.MediaChannelResult> pending = new CastPendingResult<>();
        if (mMedia == null) {
            pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_FAILED));
            return pending;
        }
        clearMedia(MediaStatus.IDLE_REASON_CANCELED);
        sendStatus();
        pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_SUCCEEDED));
        return pending;
    }

    CastPendingResult<RemoteMediaPlayer.MediaChannelResult> requestMediaStatus() {
        CastPendingResult<RemoteMediaPlayer.MediaChannelResult> pending = new CastPendingResult<>();
        sendStatus();
        pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_SUCCEEDED));
        return pending;
    }

    /** state 0 keeps the current play/pause state; position -1 keeps the position. */
    private CastPendingResult<RemoteMediaPlayer.MediaChannelResult> changeState(int state, long position) {
        CastPendingResult<RemoteMediaPlayer.MediaChannelResult> pending = new CastPendingResult<>();
        boolean active = mPlayerState == MediaStatus.PLAYER_STATE_PLAYING || mPlayerState == MediaStatus.PLAYER_STATE_PAUSED;
        if (mMedia == null || !active) {
            pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_FAILED));
            return pending;
        }
        setPosition(position >= 0 ? position : currentPosition());
        if (state != 0) {
            mPlayerState = state;
        }
        scheduleEnd();
        if (mMedia.getStreamDuration() > 0 && currentPosition() >= mMedia.getStreamDuration()) {
            finishPlayback();
        } else {
            sendStatus();
        }
        pending.setResult(new ChannelResult(RemoteMediaPlayer.STATUS_SUCCEEDED));
        return pending;
    }

    private void finishPlayback() {
        mHandler.removeCallbacks(mFinished);
        if (mMedia == null) {
            return;
        }
        setPosition(Math.max(0, mMedia.getStreamDuration()));
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mIdleReason = MediaStatus.IDLE_REASON_FINISHED;
        log("finished " + mMedia.getContentId());
        sendStatus();
    }

    private void clearMedia(int idleReason) {
        mHandler.removeCallbacks(mFinished);
        mLoadCount++;
        mMedia = null;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mIdleReason = idleReason;
        setPosition(0);
    }

    private void setPosition(long position) {
        mPosition = position;
        mPositionTakenAt = SystemClock.uptimeMillis();
    }

    private long currentPosition() {
        long position = mPosition;
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - mPositionTakenAt;
        }
        if (mMedia != null && mMedia.getStreamDuration() > 0) {
            position = Math.min(position, mMedia.getStreamDuration());
        }
        return position;
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mFinished);
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING && mMedia != null && mMedia.getStreamDuration() > 0) {
            mHandler.postDelayed(mFinished, Math.max(0, mMedia.getStreamDuration() - currentPosition()));
        }
    }

    /** Sends MEDIA_STATUS on the media namespace if the sender listens there. */
    private void sendStatus() {
        final Cast.MessageReceivedCallback callback = mChannels.get(RemoteMediaPlayer.NAMESPACE);
        if (callback == null) {
            return;
        }
        final String message = statusMessage();
        mHandler.post(() -> callback.onMessageReceived(mDevice, RemoteMediaPlayer.NAMESPACE, message));
    }

    private String statusMessage() {
        try {
            // A real receiver sends player state and idle reason as names such as PLAYING, but
            // this message carries the MediaStatus int constants, and mediaSessionId is the load
            // counter, so it changes on every load or clear.
            JSONObject status = new JSONObject()
                    .put("mediaSessionId", mLoadCount)
                    .put("playerState", mPlayerState)
                    .put("idleReason", mIdleReason)
                    .put("currentTime", currentPosition())
                    .put("volume", mVolume);
            if (mMedia != null) {
                JSONObject media = new JSONObject()
                        .put("contentId", mMedia.getContentId())
                        .put("contentType", mMedia.getContentType())
                        .put("streamType", mMedia.getStreamType())
                        .put("duration", mMedia.getStreamDuration());
                MediaMetadata metadata = mMedia.getMetadata();
                if (metadata != null) {
                    JSONObject strings = new JSONObject();
                    for (Map.Entry<String, String> entry : metadata.mStrings.entrySet()) {
                        strings.put(entry.getKey(), entry.getValue());
                    }
                    JSONArray images = new JSONArray();
                    for (WebImage image : metadata.getImages()) {
                        images.put(String.valueOf(image.getUrl()));
                    }
                    media.put("metadata", new JSONObject().put("metadataType", metadata.getMediaType())
                            .put("strings", strings).put("images", images));
                }
                status.put("media", media);
            }
            return new JSONObject().put("type", "MEDIA_STATUS").put("status", new JSONArray().put(status)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the media the way a receiver does: Long.MIN_VALUE if it can't be fetched, else its
     * duration in ms (or {@link MediaInfo#UNKNOWN_DURATION}).
     */
    private long fetch(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return Long.MIN_VALUE;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Only reachability is checked: any response below 400 counts as playable, whatever
            // the content, where a real receiver fails to load media it cannot decode.
            if (connection.getResponseCode() >= 400) {
                return Long.MIN_VALUE;
            }
        } catch (Exception e) {
            Log.w(TAG, "fetch " + url + ": " + e);
            return Long.MIN_VALUE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // When no duration can be read, the media still loads with UNKNOWN_DURATION rather
            // than failing.
            return duration != null ? Long.parseLong(duration) : MediaInfo.UNKNOWN_DURATION;
        } catch (Exception e) {
            return MediaInfo.UNKNOWN_DURATION;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }

    private void log(String message) {
        if (mVerbose) {
            Log.d(TAG, mDevice.getFriendlyName() + ": " + message);
        }
    }

    /** Result of launchApplication. */
    private static final class AppResult implements Cast.ApplicationConnectionResult {
        private final Status mStatus;
        private final ApplicationMetadata mMetadata;
        private final String mSessionId;
        private final String mApplicationStatus;
        private final boolean mWasLaunched;

        AppResult(Status status, ApplicationMetadata metadata, String sessionId, String applicationStatus, boolean wasLaunched) {
            mStatus = status;
            mMetadata = metadata;
            mSessionId = sessionId;
            mApplicationStatus = applicationStatus;
            mWasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return mMetadata;
        }

        @Override
        public String getApplicationStatus() {
            return mApplicationStatus;
        }

        @Override
        public String getSessionId() {
            return mSessionId;
        }

        @Override
        public boolean getWasLaunched() {
            return mWasLaunched;
        }
    }

    /** Result of a media command. */
    private static final class ChannelResult implements RemoteMediaPlayer.MediaChannelResult {
        private final Status mStatus;

        ChannelResult(int statusCode) {
            mStatus = new Status(statusCode);
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }
}
