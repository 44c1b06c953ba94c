/*
 * Stand-in for Google Play services com.google.android.gms.cast.RemoteMediaPlayer: written from the
 * app's callers; constant values as in the real library.
 */
package com.google.android.gms.cast;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Controls the receiver's media session over the media namespace. Commands go to the device the
 * client is connected to; the status comes back as MEDIA_STATUS messages, which the app routes here
 * by registering this object as that namespace's message callback.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    public static final int STATUS_SUCCEEDED = 0;
    public static final int STATUS_FAILED = 2100;
    public static final int STATUS_CANCELED = 2101;
    public static final int STATUS_TIMED_OUT = 2102;
    public static final int STATUS_REPLACED = 2103;

    /** A new media status arrived. */
    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    /** The media item changed. */
    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    /** Result of a media command. */
    public interface MediaChannelResult extends Result {
    }

    private OnStatusUpdatedListener mStatusListener;
    private OnMetadataUpdatedListener mMetadataListener;
    private MediaStatus mStatus;
    private long mStatusReceivedAt;

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mStatus;
    }

    public MediaInfo getMediaInfo() {
        return mStatus != null ? mStatus.getMediaInfo() : null;
    }

    /** Duration in ms of the current media (0 without media, -1 if the receiver doesn't know it). */
    public long getStreamDuration() {
        MediaInfo media = getMediaInfo();
        return media != null ? media.getStreamDuration() : 0;
    }

    /** The last reported position plus the time since, while playing. */
    public long getApproximateStreamPosition() {
        if (mStatus == null || mStatus.getMediaInfo() == null) {
            return 0;
        }
        long position = mStatus.getStreamPosition();
        if (mStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - mStatusReceivedAt;
        }
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return Cast.receiverFor(client).requestMediaStatus();
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo media, boolean autoplay, long playPosition) {
        return Cast.receiverFor(client).load(media, autoplay, playPosition);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return Cast.receiverFor(client).play();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return Cast.receiverFor(client).pause();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return Cast.receiverFor(client).stop();
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        return Cast.receiverFor(client).seek(position, resumeState);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                return;
            }
            JSONObject status = json.getJSONArray("status").getJSONObject(0);
            MediaInfo media = status.has("media") ? parseMedia(status.getJSONObject("media")) : null;
            String oldContentId = getMediaInfo() != null ? getMediaInfo().getContentId() : null;
            mStatus = new MediaStatus(status.getInt("playerState"), status.getInt("idleReason"),
                    status.getLong("currentTime"), media);
            mStatusReceivedAt = SystemClock.uptimeMillis();
            String newContentId = media != null ? media.getContentId() : null;
            if (mMetadataListener != null && (newContentId == null ? oldContentId != null : !newContentId.equals(oldContentId))) {
                mMetadataListener.onMetadataUpdated();
            }
            if (mStatusListener != null) {
                mStatusListener.onStatusUpdated();
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad media status message: " + message, e);
        }
    }

    /**
     * Reads media JSON in which string fields sit under a "strings" object and each artwork entry
     * is a plain URL string. The Cast media protocol differs: it puts fields such as the title
     * directly in the metadata object and sends images as objects with a "url" field.
     */
    private static MediaInfo parseMedia(JSONObject media) throws JSONException {
        MediaMetadata metadata = null;
        if (media.has("metadata")) {
            JSONObject json = media.getJSONObject("metadata");
            metadata = new MediaMetadata(json.getInt("metadataType"));
            JSONObject strings = json.getJSONObject("strings");
            for (Iterator<String> keys = strings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                metadata.putString(key, strings.getString(key));
            }
            JSONArray images = json.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                metadata.addImage(new WebImage(Uri.parse(images.getString(i))));
            }
        }
        return new MediaInfo(media.getString("contentId"), media.optString("contentType", null),
                media.getInt("streamType"), metadata, media.getLong("duration"));
    }
}
