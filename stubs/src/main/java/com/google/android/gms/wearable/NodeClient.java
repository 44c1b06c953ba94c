/*
 * Stand-in for Google Play services com.google.android.gms.wearable.NodeClient: written from the
 * app's callers.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

/** Lists the nodes connected to the phone. */
public class NodeClient {

    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        TaskCompletionSource<List<Node>> source = new TaskCompletionSource<>();
        source.setResult(SimulatedWearNetwork.connectedNodes());
        return source.getTask();
    }
}
