/*
 * Stand-in for Google Play services com.google.android.gms.wearable.Wearable: written from the
 * app's callers.
 */
package com.google.android.gms.wearable;

import android.content.Context;

/** Entry points of the Data Layer API; all clients share the phone's one network. */
public final class Wearable {

    private static final DataClient sDataClient = new DataClient();
    private static final MessageClient sMessageClient = new MessageClient();
    private static final NodeClient sNodeClient = new NodeClient();

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return sDataClient;
    }

    public static MessageClient getMessageClient(Context context) {
        return sMessageClient;
    }

    public static NodeClient getNodeClient(Context context) {
        return sNodeClient;
    }
}
