/*
 * Part of the stand-in for Google Play services wearable: there is no watch here, so this
 * stand-in-only class (no such class in the real library) holds the phone's Data Layer and the
 * simulated watches connected to it.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's side of the wearable network: stored data items, message listeners, connected
 * nodes (simulated watches) and the messages sent to each. A watch "sends" to the phone with
 * {@link #sendToPhone}: the app's running listeners hear it on the main thread and, as Play
 * services do, a {@link WearableListenerService} the manifest declares for the message's
 * action and wear:// path is started with it. No node is connected until one is.
 */
public final class SimulatedWearNetwork {

    static final String LOCAL_NODE_ID = "phone";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, String> sNodes = new LinkedHashMap<>();
    private static final Map<String, List<MessageEvent>> sSentMessages = new LinkedHashMap<>();
    private static final Map<String, DataItem> sDataItems = new LinkedHashMap<>();
    private static final List<MessageClient.OnMessageReceivedListener> sListeners = new CopyOnWriteArrayList<>();
    private static int sRequestId;

    private SimulatedWearNetwork() {
    }

    static synchronized void reset() {
        sNodes.clear();
        sSentMessages.clear();
        sDataItems.clear();
        sListeners.clear();
    }

    /** Connects a watch to the phone the app (context) runs on. */
    public static void connectNode(Context context, String nodeId, String displayName) {
        Wearable.forApplication(context);
        synchronized (SimulatedWearNetwork.class) {
            sNodes.put(nodeId, displayName);
        }
    }

    public static synchronized void disconnectNode(String nodeId) {
        sNodes.remove(nodeId);
    }

    /** Delivers a message from a connected watch to the phone's app; returns its request id. */
    public static int sendToPhone(Context context, String sourceNodeId, String path, byte[] data) {
        Wearable.forApplication(context);
        final MessageEvent event;
        synchronized (SimulatedWearNetwork.class) {
            if (!sNodes.containsKey(sourceNodeId)) {
                throw new IllegalStateException("Node " + sourceNodeId + " is not connected");
            }
            event = new Message(++sRequestId, sourceNodeId, path, data);
        }
        sMainHandler.post(() -> {
            for (MessageClient.OnMessageReceivedListener listener : sListeners) {
                listener.onMessageReceived(event);
            }
        });
        Intent intent = new Intent(WearableListenerService.MESSAGE_RECEIVED, Uri.parse("wear://" + sourceNodeId + path))
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                    .putExtra(WearableListenerService.EXTRA_REQUEST_ID, event.getRequestId())
                    .putExtra(WearableListenerService.EXTRA_DATA, data));
        }
        return event.getRequestId();
    }

    /** The message a listener service was started with (see sendToPhone). */
    static MessageEvent messageOf(Intent intent) {
        Uri uri = intent.getData();
        return new Message(intent.getIntExtra(WearableListenerService.EXTRA_REQUEST_ID, 0), uri.getAuthority(), uri.getPath(),
                intent.getByteArrayExtra(WearableListenerService.EXTRA_DATA));
    }

    /** Messages the phone sent to a node, oldest first. */
    public static synchronized List<MessageEvent> messagesSentTo(String nodeId) {
        List<MessageEvent> messages = sSentMessages.get(nodeId);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    /** The stored data items (each put replaces the one at its path). */
    public static synchronized List<DataItem> dataItems() {
        return new ArrayList<>(sDataItems.values());
    }

    /** The stored data item at a path, or null. */
    public static synchronized DataItem getDataItem(String path) {
        return sDataItems.get(path);
    }

    static synchronized List<Node> connectedNodes() {
        List<Node> nodes = new ArrayList<>();
        for (final String id : sNodes.keySet()) {
            nodes.add(() -> id);
        }
        return nodes;
    }

    /** Returns the request id, or -1 when the node is not connected. */
    static synchronized int send(String nodeId, String path, byte[] data) {
        if (!sNodes.containsKey(nodeId)) {
            return -1;
        }
        Message message = new Message(++sRequestId, LOCAL_NODE_ID, path, data);
        List<MessageEvent> messages = sSentMessages.get(nodeId);
        if (messages == null) {
            messages = new ArrayList<>();
            sSentMessages.put(nodeId, messages);
        }
        messages.add(message);
        return message.getRequestId();
    }

    static synchronized DataItem put(PutDataRequest request) {
        final Uri uri = new Uri.Builder().scheme("wear").authority(LOCAL_NODE_ID).path(request.getUri().getPath()).build();
        final byte[] data = request.getData().clone();
        DataItem item = new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String toString() {
                return "DataItem{uri=" + uri + ", dataSz=" + data.length + "}";
            }
        };
        sDataItems.put(uri.getPath(), item);
        return item;
    }

    static synchronized int delete(Uri uri) {
        return sDataItems.remove(uri.getPath()) != null ? 1 : 0;
    }

    static void addListener(MessageClient.OnMessageReceivedListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    static boolean removeListener(MessageClient.OnMessageReceivedListener listener) {
        return sListeners.remove(listener);
    }

    /** One message. */
    private static final class Message implements MessageEvent {
        private final int mRequestId;
        private final String mSourceNodeId;
        private final String mPath;
        private final byte[] mData;

        Message(int requestId, String sourceNodeId, String path, byte[] data) {
            mRequestId = requestId;
            mSourceNodeId = sourceNodeId;
            mPath = path;
            mData = data == null ? null : data.clone();
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public int getRequestId() {
            return mRequestId;
        }

        @Override
        public String getSourceNodeId() {
            return mSourceNodeId;
        }
    }
}
