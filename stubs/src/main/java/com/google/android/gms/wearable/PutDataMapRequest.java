/*
 * Stand-in for Google Play services com.google.android.gms.wearable.PutDataMapRequest: written from
 * the app's callers.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/** Builds a {@link PutDataRequest} from a {@link DataMap} stored under a path. */
public class PutDataMapRequest {

    private final Uri mUri;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(Uri uri) {
        mUri = uri;
    }

    public static PutDataMapRequest create(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("An absolute path is required: " + path);
        }
        return new PutDataMapRequest(new Uri.Builder().scheme("wear").path(path).build());
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    public Uri getUri() {
        return mUri;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(mUri, mDataMap.toByteArray());
    }
}
