package com.lanmetro.common.library.datastruct.multizone;

/**
 * A Bluetooth speaker the NAS knows: its adapter, pairing / connection state and, while the NAS
 * plays to it, the playback state (playing flag, source, position, volume, repeat and shuffle).
 * Values are kept as the NAS reports them (text); the device id is the base device id.
 */
public class QCL_BluetoothDeviceInfo extends QCL_BaseMultizoneInfo {
    private String mAdapterId = "";
    private String mPaired = "";
    private String mConnected = "";
    private String mPlaying = "";
    private String mSourcePath = "";
    private String mLastPlayedTime = "";
    private String mVolume = "";
    private String mRepeatMode = "";
    private String mShuffleMode = "";

    /** Takes over every value of the other device. */
    public void setBluetoothDeviceInfo(QCL_BluetoothDeviceInfo other) {
        if (other == null) {
            return;
        }
        setBaseDeviceID(other.getBaseDeviceID());
        setBaseDeviceName(other.getBaseDeviceName());
        setBaseDeviceType(other.getBaseDeviceType());
        mAdapterId = other.mAdapterId;
        mPaired = other.mPaired;
        mConnected = other.mConnected;
        mPlaying = other.mPlaying;
        mSourcePath = other.mSourcePath;
        mLastPlayedTime = other.mLastPlayedTime;
        mVolume = other.mVolume;
        mRepeatMode = other.mRepeatMode;
        mShuffleMode = other.mShuffleMode;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getDeviceID() { return getBaseDeviceID(); }
    public void setDeviceID(String id) { setBaseDeviceID(id); }

    public String getAdapterId() { return mAdapterId; }
    public void setAdapterId(String adapterId) { mAdapterId = nonNull(adapterId); }

    public String getPaired() { return mPaired; }
    public void setPaired(String paired) { mPaired = nonNull(paired); }

    public String getConnected() { return mConnected; }
    public void setConnected(String connected) { mConnected = nonNull(connected); }

    public String getPlaying() { return mPlaying; }
    public void setPlaying(String playing) { mPlaying = nonNull(playing); }

    public String getSourcePath() { return mSourcePath; }
    public void setSourcePath(String sourcePath) { mSourcePath = nonNull(sourcePath); }

    public String getLastPlayedTime() { return mLastPlayedTime; }
    public void setLastPlayedTime(String lastPlayedTime) { mLastPlayedTime = nonNull(lastPlayedTime); }

    public String getVolume() { return mVolume; }
    public void setVolume(String volume) { mVolume = nonNull(volume); }

    public String getRepeatMode() { return mRepeatMode; }
    public void setRepeatMode(String repeatMode) { mRepeatMode = nonNull(repeatMode); }

    public String getShuffleMode() { return mShuffleMode; }
    public void setShuffleMode(String shuffleMode) { mShuffleMode = nonNull(shuffleMode); }
}
