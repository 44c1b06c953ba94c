/*
 * Stand-in for the app's bundled VLC app layer, org.videolan.vlc.media.MediaWrapperList: written
 * from the app's callers.
 */
package org.videolan.vlc.media;

import org.videolan.medialibrary.media.MediaWrapper;

import java.util.ArrayList;
import java.util.List;

/** An ordered play list of media. */
public class MediaWrapperList {

    private final List<MediaWrapper> mList = new ArrayList<>();

    public synchronized void add(MediaWrapper media) {
        mList.add(media);
    }

    public synchronized void clear() {
        mList.clear();
    }

    public synchronized int size() {
        return mList.size();
    }

    /** The media's location, or null for a position outside the list. */
    public synchronized String getMRL(int position) {
        MediaWrapper media = getMedia(position);
        return media != null ? media.getUri().toString() : null;
    }

    /** The media, or null for a position outside the list. */
    public synchronized MediaWrapper getMedia(int position) {
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }
}
