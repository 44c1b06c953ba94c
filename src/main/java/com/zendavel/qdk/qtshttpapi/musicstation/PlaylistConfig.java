package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * The settings of a playlist sent on create and save: its name, whether it is shared with the
 * other users ("1"/"0") and who may edit it ("0" anyone, "1" only its creator and admins).
 */
public class PlaylistConfig {
    private String mPlaylistName = "";
    private String mShare = "0";
    private String mEditBy = "1";

    public String getPlaylistName() {
        return mPlaylistName;
    }

    public void setPlaylistName(String playlistName) {
        mPlaylistName = playlistName == null ? "" : playlistName;
    }

    public String getShare() {
        return mShare;
    }

    public void setShare(String share) {
        mShare = share == null ? "0" : share;
    }

    public String getEditBy() {
        return mEditBy;
    }

    public void setEditBy(String editBy) {
        mEditBy = editBy == null ? "1" : editBy;
    }
}
