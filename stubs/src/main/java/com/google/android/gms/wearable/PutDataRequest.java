/*
 * Stand-in for Google Play services com.google.android.gms.wearable.PutDataRequest: written from
 * the app's callers.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/** A data item to store: its wear:// URI and serialized data. */
public class PutDataRequest {

    private final Uri mUri;
    private final byte[] mData;
    private boolean mUrgent;

    PutDataRequest(Uri uri, byte[] data) {
        mUri = uri;
        mData = data;
    }

    public Uri getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData;
    }

    /** Sync right away instead of batched. */
    public PutDataRequest setUrgent() {
        mUrgent = true;
        return this;
    }

    @Override
    public String toString() {
        return "PutDataRequest[uri=" + mUri + ", dataSz=" + mData.length + (mUrgent ? ", urgent" : "") + "]";
    }
}
