/*
 * Callback for a list-fetch task started on behalf of the watch. On success it either forwards a
 * playlist collection to the watch as a data item, or plays the fetched songs and acknowledges the
 * watch's request by its id. An empty result sends an error data item for a playlist request, or a
 * message for other requests. onPreparing and onCancelled do nothing.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.WatchDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class GetListTaskForWatchCallback implements OperationTaskCallback {

    private Context mAppContext;
    /**
     * Sent back on "/phone_get_msg_with_request_id" so that the watch can match the reply to its
     * request.
     */
    private int requestId;

    public GetListTaskForWatchCallback(Context context, int reqId){
        mAppContext = context;
        requestId = reqId;
    }

    @Override
    public void onPreparing() {

    }

    @Override
    public void onCompleted(OperationTaskResult result)
    {


        // A result of 0 is handled as success and -1 as failure; any other value does nothing.
        if(result.getActionResult() == 0) {
            ArrayList<QCL_AudioEntry> audioEntryList = result.getAudioListInfo().getAudioEntryList();
            boolean isGetPlayList = result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_PLAYLIST;
            if(audioEntryList != null && audioEntryList.size() > 0) {
                if (isGetPlayList){
                    new SendListToWatchThread(mAppContext, "/music_play_list_collection_path", audioEntryList).start();

                }else{
                    AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
                    if (audioPlayerManager != null) {
                        // Replaces the current playlist with the fetched entries and starts from
                        // the first one at index 0.
                        audioPlayerManager.changePlaylistAndPlay(null, audioEntryList, audioEntryList.get(0), 0, null, false);
                    }
                    new SendMessageThread(mAppContext,"/phone_get_msg_with_request_id",Integer.toString(requestId)).start();
                }
            }else{
                // audioEntryList may be null here. That is allowed, because SendListToWatchThread
                // reads the list only when its error code is Error_None.
                if(isGetPlayList)
                    new SendListToWatchThread(mAppContext, "/music_play_list_collection_path", WatchDefineValue.Error_NoContent, audioEntryList).start();
                else
                    new SendMessageThread(mAppContext,"/show_message", "watch_play_empty_playlist").start();
            }

        }else if(result.getActionResult() == -1){
            mAppContext.getString(R.string.str_get_random_song_failed);
        }
    }

    @Override
    public void onCancelled() {

    }
}
