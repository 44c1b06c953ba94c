/*
 * Base thread that gets a data map from a subclass's initDataMap() and puts it through the
 * Wearable DataClient. It blocks until the put finishes and logs the outcome. Subclasses supply
 * the map and, for large payloads, the path through getPath().
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.ExecutionException;

public abstract class DataItemGeneratorThread extends Thread {
    protected Context mAppContext;

    public DataItemGeneratorThread(Context context){
        mAppContext = context;
    }

    public void run() {
        super.run();

        DataClient mDataClient = Wearable.getDataClient(mAppContext);

        PutDataMapRequest dataMap = initDataMap();
        PutDataRequest putRequest = dataMap.asPutDataRequest();

        DebugLog.log("Generating DataItem: " + putRequest);
        // At 100000 bytes or more, the serialized map is sent as a single asset under getPath(),
        // so a subclass that may send large data needs to override getPath.
        if (putRequest.getData().length>= 100000*1){
            DebugLog.log("list size > 1000 DataItem: " + putRequest);
            // Large payloads are wrapped into an asset under the same path
            PutDataMapRequest dataRequest = PutDataMapRequest.create(this.getPath());
            dataRequest.getDataMap().putAsset("watch_asset_key_large_data", Asset.createFromBytes(putRequest.getData()));
            putRequest = dataRequest.asPutDataRequest();
        }
        // setUrgent asks the Wearable layer to deliver the item without its usual batching delay.
        putRequest.setUrgent();
        Task<DataItem> putDataTask = mDataClient.putDataItem(putRequest);

        try {
            // Tasks.await blocks this worker thread until the put completes or fails.
            DebugLog.log("DataItem saved: " + Tasks.await(putDataTask));
        } catch (ExecutionException exception) {
            DebugLog.log("Task failed: " + exception);
        } catch (InterruptedException exception) {
            DebugLog.log("Interrupt occurred: " + exception);
        }
    }

    public String getPath(){
        return "";
    }

    protected abstract PutDataMapRequest initDataMap();
}
