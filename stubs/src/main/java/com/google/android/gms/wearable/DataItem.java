/*
 * Stand-in for Google Play services com.google.android.gms.wearable.DataItem: written from the
 * app's callers.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/** A stored data item of the Data Layer: its wear:// URI and serialized DataMap. */
public interface DataItem {
    Uri getUri();

    byte[] getData();
}
