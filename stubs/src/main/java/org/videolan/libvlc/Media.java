/*
 * Stand-in for VLC's org.videolan.libvlc.Media (a media engine whose natives can't load here):
 * written from the app's callers.
 */
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A media to play, given by URI or file descriptor, with its options. This engine does not demux,
 * so a media lists no elementary-stream tracks; opening it checks that it can be read and asks
 * the platform's metadata retriever for its duration.
 */
public class Media {

    /** An elementary stream of a media. */
    public abstract static class Track {
        public final int type;
        public final String codec;
        public final String originalCodec;
        public final int id;
        public final int profile;
        public final int level;
        public final int bitrate;
        public final String language;
        public final String description;

        protected Track(int type, String codec, String originalCodec, int id, int profile, int level,
                        int bitrate, String language, String description) {
            this.type = type;
            this.codec = codec;
            this.originalCodec = originalCodec;
            this.id = id;
            this.profile = profile;
            this.level = level;
            this.bitrate = bitrate;
            this.language = language;
            this.description = description;
        }
    }

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final FileDescriptor mFd;
    private final List<Track> mTracks = new ArrayList<>();
    private final List<String> mOptions = new ArrayList<>();
    private boolean mHWDecoderEnabled = true;
    private boolean mReleased;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
        mFd = null;
    }

    public Media(LibVLC libVLC, FileDescriptor fd) {
        mLibVLC = libVLC;
        mUri = null;
        mFd = fd;
    }

    public Uri getUri() {
        return mUri;
    }

    public synchronized void addOption(String option) {
        mOptions.add(option);
    }

    public synchronized void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
    }

    public synchronized int getTrackCount() {
        return mTracks.size();
    }

    public synchronized Track getTrack(int idx) {
        return idx >= 0 && idx < mTracks.size() ? mTracks.get(idx) : null;
    }

    /** The caller's reference is dropped; a player that holds this media keeps using it. */
    public synchronized void release() {
        mReleased = true;
    }

    @Override
    public String toString() {
        return "Media{" + (mUri != null ? mUri : "fd") + ", options=" + mOptions + ", hw=" + mHWDecoderEnabled
                + (mReleased ? ", released" : "") + "}";
    }

    /**
     * Opens the media on the calling (worker) thread: throws if it can't be read, else returns its
     * duration in ms (0 when unknown).
     */
    long open() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (mFd != null) {
                if (!mFd.valid()) {
                    throw new IOException("invalid file descriptor");
                }
                retriever.setDataSource(mFd);
            } else {
                String scheme = mUri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(mUri.toString()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    try {
                        if (connection.getResponseCode() >= 400) {
                            throw new IOException("HTTP " + connection.getResponseCode() + " for " + mUri);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    retriever.setDataSource(mUri.toString(), new HashMap<String, String>());
                } else if ("content".equals(scheme)) {
                    try (InputStream in = mLibVLC.mAppContext.getContentResolver().openInputStream(mUri)) {
                        if (in == null) {
                            throw new FileNotFoundException(mUri.toString());
                        }
                    }
                    retriever.setDataSource(mLibVLC.mAppContext, mUri);
                } else {
                    // as VLC reads a file location: what follows "file://", percent-decoded (the app
                    // passes downloaded songs as "file://%2F...%2Fsong.wav")
                    String location = mUri.toString();
                    File file = new File(location.startsWith("file://") ? Uri.decode(location.substring(7)) : mUri.getPath());
                    if (!file.canRead()) {
                        throw new FileNotFoundException(file.getPath());
                    }
                    retriever.setDataSource(file.getPath());
                }
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (RuntimeException e) {
            // The metadata retriever can't read this media: its duration stays unknown.
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
        }
    }
}
