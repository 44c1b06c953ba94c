/*
 * Stand-in for Google Play services com.google.android.gms.wearable.MessageEvent: written from the
 * app's callers.
 */
package com.google.android.gms.wearable;

/** A message received from another node. */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    int getRequestId();

    String getSourceNodeId();
}
