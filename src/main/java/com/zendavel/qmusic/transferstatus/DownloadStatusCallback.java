/*
 * Receives a status change for one download entry and a refresh of every download status.
 */
package com.zendavel.qmusic.transferstatus;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public interface DownloadStatusCallback {
    void onAllDownloadStatusUpdated();
    void onDownloadStatusUpdated(DownloadTask downloadTask, TaskResult taskResult, QCL_AudioEntry audioEntry);
}
