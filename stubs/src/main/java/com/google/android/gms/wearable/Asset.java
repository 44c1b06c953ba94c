/*
 * Stand-in for Google Play services com.google.android.gms.wearable.Asset: written from the app's
 * callers.
 */
package com.google.android.gms.wearable;

/** A binary blob attached to a DataMap (for payloads too large for the map itself). */
public class Asset {

    private final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(assetData.clone());
    }

    public byte[] getData() {
        return mData;
    }
}
