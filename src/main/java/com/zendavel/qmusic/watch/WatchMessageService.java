/*
 * Wearable listener service that reacts to messages from the watch. The only path it handles
 * starts AudioPlayerService when that service is not already running. The lifecycle overrides only
 * log and then defer to the base class.
 */
package com.zendavel.qmusic.watch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;

public class WatchMessageService extends WearableListenerService {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("WatchMessageService", " onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("WatchMessageService", " onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("WatchMessageService", " onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        // Messages on any other path are ignored.
        switch (event.getPath()){
            case "/wake_up_qmusic_audio_play_service":
                Log.i("WatchMessageService", " onMessage :"+event.getPath());

                // startService is issued only when no running AudioPlayerService is found.
                if (!checkAudioService()){
                    Log.i("WatchMessageService", " try start audioPlayService");
                    startService(new Intent(this, AudioPlayerService.class));
                }
                break;
        }
    }


    /**
     * Returns true when the class name of any running service reported by ActivityManager matches
     * AudioPlayerService; Integer.MAX_VALUE lifts the result-count limit.
     */
    boolean checkAudioService(){

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
