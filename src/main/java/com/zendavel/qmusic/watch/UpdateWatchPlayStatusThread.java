/*
 * Data-item thread that publishes the player's current state to the watch under
 * "/music_playback_status". The state covers play state, track index, track details, next/previous
 * availability, volume range and position. The constructor captures every value, and initDataMap
 * turns them into a single map when the thread runs.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public class UpdateWatchPlayStatusThread extends DataItemGeneratorThread{

    private QCL_AudioEntry crtAudio = null;
    /**
     * These defaults are only initial values; the constructor assigns every field from the caller.
     */
    private long currentPosition = -1;
    private int crtAudioIndex = -1;
    private int crtState = -1;
    private boolean hasNext = true;
    private boolean hasPrevious = true;
    private int volume= 0;
    private int maxVolume = 0;
    private int minVolume = 0;

    public UpdateWatchPlayStatusThread(Context context, int playState, int crtIndex, boolean hasNext, boolean hasPre, int volume, int volMin, int volMax, long currentPosition, QCL_AudioEntry crtAudio){
        super(context);
        this.crtState = playState;
        this.crtAudioIndex = crtIndex;
        this.hasNext = hasNext;
        this.hasPrevious = hasPre;
        this.volume = volume;
        this.minVolume = volMin;
        this.maxVolume = volMax;
        this.crtAudio = crtAudio;
        this.currentPosition = currentPosition;
    }

    @Override
    protected PutDataMapRequest initDataMap() {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/music_playback_status");
        DataMap dataMap = putDataMapReq.getDataMap();
        dataMap.putInt("watch_key_current_play_status", crtState);

        // Both helpers receive crtAudio even when it is null, but their results are written only
        // when the entry is non-null.
        String title  =  StringUtil.getAudioTitle(crtAudio);
        String cover = CommonResource.generateCoverUrl(mAppContext, crtAudio, false);
        // An index of -1 means the key is left out rather than sent as -1.
        if(crtAudioIndex != -1)
            dataMap.putInt("watch_key_current_audio_index", crtAudioIndex);

        if(crtAudio != null) {
            dataMap.putString("watch_key_title", title);
            dataMap.putString("watch_key_current_audio_image_url", cover);
            dataMap.putString("watch_key_artist", crtAudio.getArtist());
            dataMap.putString("watch_key_duration", crtAudio.getAudioPlayTime());
            dataMap.putString("watch_key_duration", crtAudio.getAudioPlayTime());
        }
        // The navigation, volume and position keys are written whether or not there is a current
        // track.
        dataMap.putBoolean("watch_has_next_audio", hasNext);
        dataMap.putBoolean("watch_has_previous_audio", hasPrevious);

        dataMap.putInt("watch_key_volume_min", minVolume);
        dataMap.putInt("watch_key_volume_max", maxVolume);
        dataMap.putInt("watch_key_volume_current", volume);
        dataMap.putLong("watch_key_current_position", currentPosition);
        return putDataMapReq;
    }
}
