/*
 * A lazily created singleton that relays download status events to each registered callback in the
 * order they registered. Callbacks are added at most once and removed by equality, and each event
 * method loops over the list calling the matching method.
 */
package com.zendavel.qmusic.transferstatus;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.List;

public class DownloadStatusManager {
    private static DownloadStatusManager sInstance = null ;
    private List<Callback> mCallbackList = new ArrayList<>();

    public static DownloadStatusManager getInstance() {
        if(sInstance == null) {
            sInstance = new DownloadStatusManager();
        }
        return sInstance;
    }

    /**
     * Recreates the list if it is null; a callback already present is not added twice.
     */
    public void addCallback(Callback callback) {
        if(mCallbackList == null) {
            mCallbackList = new ArrayList<>();
        }
        if(!mCallbackList.contains(callback)) {
            mCallbackList.add(callback);
        }
    }

    /**
     * Removing a callback that was never added does nothing.
     */
    public void removeCallback(Callback callback) {
        if(mCallbackList != null) {
            mCallbackList.remove(callback);
        }
    }

    public void onDownloadStatusUpdated(DownloadTask downloadTask, TaskResult taskResult, QCL_AudioEntry audioEntry) {
        for (Callback callback : mCallbackList) {
            callback.onDownloadStatusUpdated(downloadTask, taskResult, audioEntry);
        }
    }

    public void onAllDownloadStatusUpdated() {
        for (Callback callback : mCallbackList) {
            callback.onAllDownloadStatusUpdated();
        }
    }
    
    public interface Callback {
        void onDownloadStatusUpdated(DownloadTask downloadTask, TaskResult taskResult, QCL_AudioEntry audioEntry);
        void onAllDownloadStatusUpdated();
    }
}
