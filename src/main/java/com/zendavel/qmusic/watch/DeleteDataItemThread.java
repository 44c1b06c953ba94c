/*
 * Thread that deletes the Wearable data items for the given paths. When no path is given, it
 * deletes all three known paths: playing list, playback status and playlist collection. Only those
 * three exact strings are acted on, and the switch skips any other value.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

public class DeleteDataItemThread extends Thread {

    private Context ctx;
    private String paths[];

    public DeleteDataItemThread(Context context, String... path) {
        this.ctx = context;
        this.paths = path;
    }

    @Override
    public void run() {
        // Calling the varargs constructor with no arguments gives an empty array, which selects
        // the default set.
        if(paths == null || paths.length == 0){
            this.paths = new String[]{"/music_playing_list_path", "/music_playback_status", "/music_play_list_collection_path"};
        }

        for(String s : paths) {
            switch (s) {
                case "/music_playback_status": {
                    PutDataMapRequest dataRequest = PutDataMapRequest.create("/music_playback_status");
                    // The delete is issued without waiting on the returned task, so a failure is
                    // not seen here.
                    Wearable.getDataClient(ctx).deleteDataItems(dataRequest.getUri());
                }
                break;
                case "/music_playing_list_path": {
                    PutDataMapRequest dataRequest = PutDataMapRequest.create("/music_playing_list_path");
                    Wearable.getDataClient(ctx).deleteDataItems(dataRequest.getUri());
                }
                break;
                case "/music_play_list_collection_path": {
                    PutDataMapRequest dataRequest = PutDataMapRequest.create("/music_play_list_collection_path");
                    Wearable.getDataClient(ctx).deleteDataItems(dataRequest.getUri());
                }
                break;
            }
        }

    }
}
