package com.zendavel.qdk.qtshttp.system;

/**
 * A storage volume of the NAS: its number, label and status (negative when it can't be used).
 */
public class SYSVolumeInfo {
    private final int mVolumeNumber;
    private final String mVolumeLabel;
    private final int mVolumeStatus;

    public SYSVolumeInfo(int volumeNumber, String volumeLabel, int volumeStatus) {
        mVolumeNumber = volumeNumber;
        mVolumeLabel = volumeLabel;
        mVolumeStatus = volumeStatus;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public String getVolumeLabel() {
        return mVolumeLabel;
    }

    public int getVolumeStatus() {
        return mVolumeStatus;
    }
}
