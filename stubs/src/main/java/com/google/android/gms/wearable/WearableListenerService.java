/*
 * Stand-in for Google Play services com.google.android.gms.wearable.WearableListenerService:
 * written from the app's callers.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service the manifest declares for messages (action {@link #MESSAGE_RECEIVED}, a wear:// path
 * filter): the network starts it with each matching message (SimulatedWearNetwork.sendToPhone),
 * running or not, and the message goes to {@link #onMessageReceived}.
 */
public abstract class WearableListenerService extends Service {

    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.wearable.REQUEST_ID";
    static final String EXTRA_DATA = "com.google.android.gms.wearable.DATA";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGE_RECEIVED.equals(intent.getAction()) && intent.getData() != null) {
            onMessageReceived(SimulatedWearNetwork.messageOf(intent));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
