package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * The id the Music Station gave a playlist it just created.
 */
public class PlaylistResultInfo {
    private final String mPlaylistID;

    public PlaylistResultInfo(String playlistID) {
        mPlaylistID = playlistID;
    }

    public String getPlaylistID() {
        return mPlaylistID;
    }
}
