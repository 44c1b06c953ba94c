/*
 * Data-item thread that publishes an audio list to the watch under a path chosen by the caller.
 * For a normal list it writes the entry count plus parallel string arrays; with an error code it
 * writes no list. The result-code key is written in both cases, so the watch can tell an error
 * result apart from a list.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.zendavel.qmusic.common.WatchDefineValue;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class SendListToWatchThread extends DataItemGeneratorThread {

    private String path;
    private ArrayList<QCL_AudioEntry> audioList;
    /**
     * Defaults to Error_None; the four-argument constructor overrides it after delegating to the
     * three-argument one.
     */
    private int errorCode;

    public SendListToWatchThread(Context context, String path, ArrayList<QCL_AudioEntry> audioEntries){
        super(context);
        this.path = path;
        errorCode = WatchDefineValue.Error_None;
        this.audioList = audioEntries;
    }

    public SendListToWatchThread(Context context, String path, int errorCode, ArrayList<QCL_AudioEntry> audioEntries) {
        this(context, path, audioEntries);
        this.errorCode = errorCode;
    }

    @Override
    public String getPath() {
        // Overriding getPath lets the base class send an oversized payload as an asset under this
        // same path.
        return this.path;
    }

    @Override
    protected PutDataMapRequest initDataMap() {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(path);
        DataMap dataMap = putDataMapReq.getDataMap();
        // audioList must be non-null on this branch, which is the only place it is read.
        if(errorCode == WatchDefineValue.Error_None) {
            ArrayList<String> audioIdList = new ArrayList<>(audioList.size());
            ArrayList<String> titleList = new ArrayList<>(audioList.size());
            ArrayList<String> artistList = new ArrayList<>(audioList.size());
            ArrayList<String> albumList = new ArrayList<>(audioList.size());
            ArrayList<String> durationList = new ArrayList<>();
            ArrayList<String> typeList = new ArrayList<>(audioList.size());
            // Each array gets one element per entry in list order, so index i in every array
            // describes the same song.
            for (QCL_AudioEntry entry : audioList) {
                audioIdList.add(entry.getLinkID());
                albumList.add(entry.getAlbum());
                durationList.add(entry.getAudioPlayTime());
                typeList.add(entry.getType());

                String artist = entry.getArtist();
                artistList.add(artist);
                String title = entry.getTitle();
                // A null or empty title falls back to the entry's file name.
                if (title == null || title.isEmpty())
                    title = entry.getFileName();
                titleList.add(title);
            }

            dataMap.putInt("watch_key_size", audioList.size());
            dataMap.putStringArrayList("watch_key_link_id", audioIdList);
            dataMap.putStringArrayList("watch_key_title", titleList);
            dataMap.putStringArrayList("watch_key_list_artist", artistList);
            dataMap.putStringArrayList("watch_key_album", albumList);
            dataMap.putStringArrayList("watch_key_duration", durationList);
            dataMap.putStringArrayList("watch_key_audio_type", typeList);
        }
        // Written on success as well, where it carries Error_None.
        dataMap.putInt("watch_key_request_result_code", errorCode);
        return putDataMapReq;
    }
}
