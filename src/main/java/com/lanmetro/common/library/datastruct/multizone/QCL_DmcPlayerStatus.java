package com.lanmetro.common.library.datastruct.multizone;

/**
 * Playback state of a DMC player on the NAS (the NAS driving a renderer): app type, player
 * state, current and total time ("hh:mm:ss"), track position and count, play mode and volume,
 * as text the way the NAS reports them.
 */
public class QCL_DmcPlayerStatus {
    private String mAppType = "";
    private String mPlayerState = "";
    private String mCurrTime = "";
    private String mTotalTime = "";
    private String mCurrTrack = "";
    private String mTotalTracks = "";
    private String mPlayMode = "";
    private String mVolume = "";

    /** Takes over every value of the other status. */
    public void setDmcPlayerStatus(QCL_DmcPlayerStatus other) {
        if (other == null) {
            return;
        }
        mAppType = other.mAppType;
        mPlayerState = other.mPlayerState;
        mCurrTime = other.mCurrTime;
        mTotalTime = other.mTotalTime;
        mCurrTrack = other.mCurrTrack;
        mTotalTracks = other.mTotalTracks;
        mPlayMode = other.mPlayMode;
        mVolume = other.mVolume;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getAppType() { return mAppType; }
    public void setAppType(String appType) { mAppType = nonNull(appType); }

    public String getPlayerState() { return mPlayerState; }
    public void setPlayerState(String playerState) { mPlayerState = nonNull(playerState); }

    public String getCurrTime() { return mCurrTime; }
    public void setCurrTime(String currTime) { mCurrTime = nonNull(currTime); }

    public String getTotalTime() { return mTotalTime; }
    public void setTotalTime(String totalTime) { mTotalTime = nonNull(totalTime); }

    public String getCurrTrack() { return mCurrTrack; }
    public void setCurrTrack(String currTrack) { mCurrTrack = nonNull(currTrack); }

    public String getTotalTracks() { return mTotalTracks; }
    public void setTotalTracks(String totalTracks) { mTotalTracks = nonNull(totalTracks); }

    public String getPlayMode() { return mPlayMode; }
    public void setPlayMode(String playMode) { mPlayMode = nonNull(playMode); }

    public String getVolume() { return mVolume; }
    public void setVolume(String volume) { mVolume = nonNull(volume); }
}
