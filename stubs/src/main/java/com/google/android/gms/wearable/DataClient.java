/*
 * Stand-in for Google Play services com.google.android.gms.wearable.DataClient: written from the
 * app's callers.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Stores and deletes the phone's data items (completed at once: the store is local). */
public class DataClient {

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        TaskCompletionSource<DataItem> source = new TaskCompletionSource<>();
        source.setResult(SimulatedWearNetwork.put(request));
        return source.getTask();
    }

    /** Deletes the items at the URI's path; the result is how many were deleted. */
    public Task<Integer> deleteDataItems(Uri uri) {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        source.setResult(SimulatedWearNetwork.delete(uri));
        return source.getTask();
    }
}
