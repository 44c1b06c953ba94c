/*
 * Thread that sends one message, with the given path and string payload, to every Wearable node
 * that is currently connected.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class SendMessageThread extends Thread {
    private String mPath;
    private String mMessage;
    private Context mContext;

    public SendMessageThread(Context context, String path, String message) {
        mContext = context;
        mPath = path;
        mMessage = message;
    }

    public void run() {
        // get the list of nodes and for each node send a message
        final Task<List<Node>> nodeListTask = Wearable.getNodeClient(mContext).getConnectedNodes();
        try{
            // Blocks until the node list is known. If that fails or is interrupted, nothing is
            // sent and no error is reported.
            List<Node> nodes =  Tasks.await(nodeListTask);
            for (Node node : nodes) {
                // Each send is not awaited. mMessage must be non-null.
                Wearable.getMessageClient(mContext).sendMessage(node.getId(), mPath, mMessage.getBytes());
            }
        }catch (ExecutionException e){
        }catch (InterruptedException e){
        }
    }

}
