/*
 * Stand-in for Google Play services com.google.android.gms.cast.MediaInfo: written from the app's
 * callers; constant values as in the real library.
 */
package com.google.android.gms.cast;

/** A media item for a cast receiver: its URL (content id), MIME type, stream type and metadata. */
public final class MediaInfo {

    public static final int STREAM_TYPE_INVALID = -1;
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    public static final long UNKNOWN_DURATION = -1L;

    private final String mContentId;
    private final String mContentType;
    private final int mStreamType;
    private final MediaMetadata mMetadata;
    private final long mStreamDuration;

    MediaInfo(String contentId, String contentType, int streamType, MediaMetadata metadata, long streamDuration) {
        mContentId = contentId;
        mContentType = contentType;
        mStreamType = streamType;
        mMetadata = metadata;
        mStreamDuration = streamDuration;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    /** Duration in ms, or {@link #UNKNOWN_DURATION}. */
    public long getStreamDuration() {
        return mStreamDuration;
    }

    /** Builds a MediaInfo for a content id (the media URL). */
    public static class Builder {
        private final String mContentId;
        private String mContentType;
        private int mStreamType = STREAM_TYPE_NONE;
        private MediaMetadata mMetadata;

        public Builder(String contentId) {
            if (contentId == null) {
                throw new IllegalArgumentException("Content ID cannot be null");
            }
            mContentId = contentId;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(mContentId, mContentType, mStreamType, mMetadata, UNKNOWN_DURATION);
        }
    }
}
