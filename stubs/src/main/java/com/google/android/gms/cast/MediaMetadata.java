/*
 * Stand-in for Google Play services com.google.android.gms.cast.MediaMetadata: written from the
 * app's callers; key and type values as in the real library.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Descriptive data of a cast media item: a media type, string fields and artwork. */
public class MediaMetadata {

    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final int MEDIA_TYPE_PHOTO = 4;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mMediaType;
    final Map<String, String> mStrings = new LinkedHashMap<>();
    private final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void putString(String key, String value) {
        mStrings.put(key, value);
    }

    public String getString(String key) {
        return mStrings.get(key);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    public List<WebImage> getImages() {
        return mImages;
    }
}
