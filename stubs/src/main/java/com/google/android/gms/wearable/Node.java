/*
 * Stand-in for Google Play services com.google.android.gms.wearable.Node: written from the app's
 * callers.
 */
package com.google.android.gms.wearable;

/** A device of the wearable network (e.g. a watch). */
public interface Node {
    String getId();
}
