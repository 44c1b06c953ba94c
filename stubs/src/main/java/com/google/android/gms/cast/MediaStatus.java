/*
 * Stand-in for Google Play services com.google.android.gms.cast.MediaStatus: written from the app's
 * callers; constant values as in the real library.
 */
package com.google.android.gms.cast;

/** The state of the receiver's media session as last reported. */
public final class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int mPlayerState;
    private final int mIdleReason;
    private final long mStreamPosition;
    private final MediaInfo mMediaInfo;

    MediaStatus(int playerState, int idleReason, long streamPosition, MediaInfo mediaInfo) {
        mPlayerState = playerState;
        mIdleReason = idleReason;
        mStreamPosition = streamPosition;
        mMediaInfo = mediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    /** Position in ms when this status was reported. */
    public long getStreamPosition() {
        return mStreamPosition;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }
}
