/*
 * Callbacks that report when a processing task starts, completes, fails with a reason, or is
 * cancelled.
 */
package com.zendavel.qmusic.common;

public interface ItemProcessListenerInterface {
    void onProcessingStarted();
    void onProcessingComplete();
    void onProcessingFailed(FailedReason reason);
    void onProcessingCancelled();
}
