/*
 * Stand-in for Google Play services com.google.android.gms.wearable.Wearable: written from the
 * app's callers.
 */
package com.google.android.gms.wearable;

import android.content.Context;

/**
 * Entry points of the Data Layer API; all clients share the phone's one network (a new
 * application, another run of the app in this process, starts with an empty one).
 */
public final class Wearable {

    private static final DataClient sDataClient = new DataClient();
    private static final MessageClient sMessageClient = new MessageClient();
    private static final NodeClient sNodeClient = new NodeClient();
    private static Context sApplication;

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        forApplication(context);
        return sDataClient;
    }

    public static MessageClient getMessageClient(Context context) {
        forApplication(context);
        return sMessageClient;
    }

    public static NodeClient getNodeClient(Context context) {
        forApplication(context);
        return sNodeClient;
    }

    static synchronized void forApplication(Context context) {
        if (context != null && context.getApplicationContext() != sApplication) {
            sApplication = context.getApplicationContext();
            SimulatedWearNetwork.reset();
        }
    }
}
