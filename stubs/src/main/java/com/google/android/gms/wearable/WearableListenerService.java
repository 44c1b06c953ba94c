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
 * A service that hears Data Layer messages while it runs: it listens on the message client from
 * onCreate to onDestroy and passes each message to {@link #onMessageReceived}.
 */
public abstract class WearableListenerService extends Service {

    private final MessageClient.OnMessageReceivedListener mListener = this::onMessageReceived;

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.getMessageClient(this).addListener(mListener);
    }

    @Override
    public void onDestroy() {
        Wearable.getMessageClient(this).removeListener(mListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
