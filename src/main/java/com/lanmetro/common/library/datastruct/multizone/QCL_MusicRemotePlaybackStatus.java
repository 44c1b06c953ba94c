/*
 * Holds one snapshot of the NAS's own player as plain fields that callers fill through the setters
 * and read back. Every text setter turns null into "", so the string getters never return null,
 * while the numeric and flag fields are stored exactly as given.
 */
package com.lanmetro.common.library.datastruct.multizone;

/**
 * Playback state of the NAS's own audio output ("music remote"): the requested action, playing
 * flag, source folder and file, position and length (seconds), pause position, volume, repeat
 * mode, whether the sound device is present, the next file, and the error code of the last
 * request.
 */
public class QCL_MusicRemotePlaybackStatus {
    private String mAction = "";
    private boolean mPlaying = false;
    private String mSourcePath = "";
    private String mFilePath = "";
    /**
     * Whole seconds, 0 until set; no range is checked, so a negative value or one past mTotalTime
     * is kept as given.
     */
    private int mLastPlayedTime = 0;
    private int mLastPausedTime = 0;
    private int mTotalTime = 0;
    /**
     * No bounds are enforced here; any int the caller passes is stored.
     */
    private int mVolume = 0;
    /**
     * An int code, 0 until set; this class gives the values no meaning of its own.
     */
    private int mRepeatMode = 0;
    private boolean mSoundEnabled = false;
    private String mNextMusic = "";
    private String mErrorCode = "";

    /**
     * Every String setter goes through this, so setErrorCode(null), for example, leaves mErrorCode
     * as "" rather than null.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getAction() { return mAction; }
    public void setAction(String action) { mAction = nonNull(action); }

    public boolean isPlaying() { return mPlaying; }
    public void setPlaying(boolean playing) { mPlaying = playing; }

    public String getSourcePath() { return mSourcePath; }
    public void setSourcePath(String sourcePath) { mSourcePath = nonNull(sourcePath); }

    public String getFilePath() { return mFilePath; }
    public void setFilePath(String filePath) { mFilePath = nonNull(filePath); }

    public int getLastPlayedTime() { return mLastPlayedTime; }
    public void setLastPlayedTime(int seconds) { mLastPlayedTime = seconds; }

    public int getLastPausedTime() { return mLastPausedTime; }
    /**
     * Kept apart from mLastPlayedTime; setting either one never changes the other.
     */
    public void setLastPausedTime(int seconds) { mLastPausedTime = seconds; }

    public int getTotalTime() { return mTotalTime; }
    public void setTotalTime(int seconds) { mTotalTime = seconds; }

    public int getVolume() { return mVolume; }
    public void setVolume(int volume) { mVolume = volume; }

    public int getRepeatMode() { return mRepeatMode; }
    public void setRepeatMode(int repeatMode) { mRepeatMode = repeatMode; }

    public boolean isSoundEnabled() { return mSoundEnabled; }
    public void setSoundEnabled(boolean soundEnabled) { mSoundEnabled = soundEnabled; }

    public String getNextMusic() { return mNextMusic; }
    public void setNextMusic(String nextMusic) { mNextMusic = nonNull(nextMusic); }

    public String getErrorCode() { return mErrorCode; }
    public void setErrorCode(String errorCode) { mErrorCode = nonNull(errorCode); }
}
