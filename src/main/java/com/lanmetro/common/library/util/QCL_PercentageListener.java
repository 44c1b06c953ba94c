package com.lanmetro.common.library.util;

/**
 * Progress of a file transfer: percent done, average speed and bytes transferred so far.
 */
public interface QCL_PercentageListener {

    void notifyProgress(int percentage);

    void notifyAverageSpeed(float averageSpeedInBytesPerSecond);

    void notifyInfo(long transferedFileLengthInBytes);
}
