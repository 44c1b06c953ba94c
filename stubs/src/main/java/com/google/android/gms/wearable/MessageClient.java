/*
 * Stand-in for Google Play services com.google.android.gms.wearable.MessageClient: written from
 * the app's callers.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Sends messages to connected nodes and delivers the ones they send to listeners. */
public class MessageClient {

    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    /** Receives messages from other nodes on the main thread. */
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageClient() {
    }

    /** The result is the message's request id; it fails if the node is not connected. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        int requestId = SimulatedWearNetwork.send(nodeId, path, data);
        if (requestId < 0) {
            source.setException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED)));
        } else {
            source.setResult(requestId);
        }
        return source.getTask();
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        SimulatedWearNetwork.addListener(listener);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        source.setResult(SimulatedWearNetwork.removeListener(listener));
        return source.getTask();
    }
}
