/*
 * Declares what a music player implementation offers: playback control, queue editing, volume,
 * seeking, repeat and shuffle modes, device connection and listener registration. It also defines
 * integer codes for player states and modes. Callers read the current state through
 * getPlayerStatus and compare it with the PLAYER_STATUS_ values. The interface carries no
 * behavior, so ordering rules such as when initController or initStatus must run belong to each
 * implementation.
 */
package com.zendavel.qmusic.audioplayer;

import android.os.Handler;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public interface MusicPlayerInterface {
    // status of the player
    int PLAYER_STATUS_NONE = 0;
    /**
     * Status codes run without gaps from NONE at 0 to DEVICE_CONNECT_FAILED at 23, so each code
     * names exactly one state.
     */
    int PLAYER_STATUS_PLAYING = 1;
    int PLAYER_STATUS_PAUSED = 2;
    int PLAYER_STATUS_STOP = 3;
    int PLAYER_STATUS_PREPARING = 4;
    int PLAYER_STATUS_PREPARED = 5;
    int PLAYER_STATUS_NEXT_AUDIO = 6;
    int PLAYER_STATUS_PREVIOUS_AUDIO = 7;
    int PLAYER_STATUS_FILE_CHANGE = 8;
    int PLAYER_STATUS_OPERATION_PROCESSING = 9;
    int PLAYER_STATUS_PREPARING_SSL_CACHE_FILE = 10;
    int PLAYER_STATUS_NOW_PLAYING_LIST_READY = 11;
    int PLAYER_STATUS_PLAYER_STATUS_READY = 12;
    int PLAYER_STATUS_PROGRESS_CHANGED = 13;
    int PLAYER_STATUS_HIDE_MINI_PLAYER = 14;
    int PLAYER_STATUS_DEVICE_PAIRING = 15;
    int PLAYER_STATUS_DEVICE_PAIRED = 16;
    int PLAYER_STATUS_DEVICE_PAIR_FAILED = 17;
    int PLAYER_STATUS_DEVICE_UNPAIRED = 18;
    int PLAYER_STATUS_DEVICE_UNPAIRING = 19;
    int PLAYER_STATUS_DEVICE_UNPAIR_FAILED = 20;
    int PLAYER_STATUS_DEVICE_CONNECTING = 21;
    int PLAYER_STATUS_DEVICE_CONNECTED = 22;
    int PLAYER_STATUS_DEVICE_CONNECT_FAILED = 23;
    /**
     * 0x10000 is 65536, far above the highest status code of 23, so this notification value cannot
     * be mistaken for a player status.
     */
    int NOTIFY_QUEUE_CHANGED = 0x10000;

    void initController();
    void deinitStatus();
    int getPlayerStatus();

    void play();
    void play(QCL_AudioEntry audio);
    void play(QCL_AudioEntry audio, int position);

    // control play status
    void pause();
    void stop();
    void reset();
    void next();
    void previous();
    void release();

    // track info
    QCL_AudioEntry getCurrentPlaybackFile();
    int getCurrentPosition();
    int getDuration();

    ArrayList<QCL_AudioEntry> getPlaylist();

    // queue
    void changeAudioListData(int position, QCL_AudioEntry audio);
    void addPlaylistItems(ArrayList<QCL_AudioEntry> audiolist, int position);
    void deletePlaylistItems(ArrayList<QCL_AudioEntry> audiolist);
    /**
     * Takes the new list, the entry to play and an int position in one call, so a caller does not
     * replace the list and start playback as separate steps.
     */
    void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> audiolist, QCL_AudioEntry audio, int position);
    void initStatus();
    void setErrorListener(AudioErrorListener listener);
    int getCurrentVolume();
    boolean canSeek();
    int getMaxVolume();
    void setVolume(int volumeValue);
    void volumeUp();
    void volumeDown();
    void clearPlaylist();

    /**
     * Unlike the other setters, seek returns an int, and canSeek lets a caller check before
     * seeking.
     */
    int seek(int time);
    boolean hasNext();
    boolean hasPrevious();

    int getRepeatMode();
    void setRepeatMode(int repeatMode);
    int getShuffleMode();
    void setShuffleMode(int shuffleMode);
    void setHandlerCallback(Handler callback);
    void connectDevice(String type, String deviceID);
    void disconnectDevice(String type, String deviceID);
    void setPlayerStatusListener(AudioPlayerStatusListener playerStatusListener);
    boolean isNowPlayinglistReady();
    boolean isPlayerStatusReady();
    boolean isPlaying();
    void setPauseAfterPlayOnce(Boolean mPauseAfterPlayOnce);


    /**
     * The LOOP_, SHUFFLE_ and ENQUEUE_POSITION_ groups each start at 0, so their values overlap
     * and mean something only next to the parameter that takes them.
     */
    int LOOP_NONE = 0;
    int LOOP_SINGLE = 1;
    int LOOP_ALL = 2;
    int SHUFFLE_OFF = 0;
    int SHUFFLE_ON = 1;

    int ENQUEUE_POSITION_FIRST = 0;
    int ENQUEUE_POSITION_CURRENT_NEXT = 1;
    int ENQUEUE_POSITION_LAST = 2;
}
