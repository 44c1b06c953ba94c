/*
 * A process-wide singleton that starts and binds the Android DownloadService, then forwards
 * download-queue commands and count queries to it. initialize creates or refreshes the instance.
 * Binding goes through bindToDownloadService, which starts the service, binds it with a
 * DownloadServiceBinder and records that binder in a map keyed by its ContextWrapper;
 * keepDownloadServiceToken then keeps the returned token. mDownloadService is set only when the
 * connection callback arrives, so every forwarding method checks it for null and falls back to an
 * empty list, "0", null, -1 or doing nothing. Unbinding removes the map entry and stops the
 * service once no bindings remain, and deInitialize releases everything and clears the singleton.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zendavel.qmusic.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {
    /**
     * Read and written only inside the static synchronized methods initialize, deInitialize and
     * getInstance.
     */
    private static DownloadManager sInstance = null;
    /**
     * The last non-null server passed to initialize; it is replaced only when the new one differs
     * by equals.
     */
    private QCL_Server mServer = null;
    /**
     * Context from the most recent start or bind call; addDownloadItem uses it to resolve the
     * download destination path.
     */
    private Context mContext = null;
    /**
     * Token of the binding currently kept; its wrapped context is the key of that binding in
     * mDownloadServiceConnectionMap.
     */
    private DownloadServiceToken mDownloadServiceToken = null;
    /**
     * Set in onServiceConnected and cleared on disconnect, on force stop, or when the last binding
     * is released.
     */
    private DownloadService mDownloadService = null;
    /**
     * The intent given to startService, kept so stopService can stop the same started service; it
     * is nulled after stopping.
     */
    private Intent mCurrentDownloadServiceIntent = null;
    /**
     * One binder per ContextWrapper; each bind creates a new wrapper, so each binding gets its own
     * entry, and an empty map is what triggers stopping the service.
     */
    private HashMap<Context, DownloadServiceBinder> mDownloadServiceConnectionMap = new HashMap<>();
    /**
     * Copy-on-write so notifyDownloadInfo can iterate while listeners register or unregister.
     */
    private List<OnDownloadListener> mOnDownloadListenerList = new CopyOnWriteArrayList<>();
    /**
     * Static, so it survives deInitialize; only the reset and increase methods below change it.
     */
    private static int mDownloadDisplayCompleteCount = 0;

    private DownloadManager(Context context, QCL_Server server, ServiceConnection connection) {
        downloadManager(context,server,connection);
    }
    
    public static synchronized DownloadManager initialize(Context context, QCL_Server server) {
        return initialize(context, server, null);
    }

    /**
     * The first call constructs the instance; later calls reuse it and let downloadManager update
     * the server and rebind only if needed, so the same object is always returned.
     */
    public static synchronized DownloadManager initialize(Context context, QCL_Server server, ServiceConnection connection) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context, server, connection);
        } else {
            sInstance.downloadManager(context, server, connection);
        }
        return sInstance;
    }
    
    /**
     * Nulling the instance makes the next initialize build a fresh manager with new bindings.
     */
    public static synchronized void deInitialize() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }
    
    /**
     * Null before initialize and after deInitialize.
     */
    public static synchronized DownloadManager getInstance() {
        return sInstance;
    }
    
    public DownloadService getDownloadService() {
        return mDownloadService;
    }
    
    /**
     * Alive means connected and the service reports itself initialized, whereas isServiceWorking
     * asks the service whether it is busy.
     */
    public boolean isServiceAlive() {
        return (mDownloadService != null && mDownloadService.isInitialized());
    }

    public synchronized boolean isServiceWorking() {
        return mDownloadService != null ? mDownloadService.isWorking() : false;
    }

    public void startDownloadService(Context context) {
        startDownloadService(context, null);
    }

    /**
     * The binding uses the application context, but mContext ends up as the caller's context
     * because it is assigned after the bind, which sets it as well.
     */
    public void startDownloadService(Context context, ServiceConnection connection) {
        keepDownloadServiceToken(bindToDownloadService(context.getApplicationContext(), connection));
        mContext = context;
    }

    /**
     * Releases only the kept binding; the service itself is stopped only when no other binding
     * remains in the map.
     */
    public void stopDownloadService() {
        unbindFromDownloadService(mDownloadServiceToken);
    }

    /**
     * Unbinds the kept binding, clears every other map entry and stops the service even if other
     * bindings were recorded; an exception is logged, and if it is thrown before the references
     * are nulled, they stay set.
     */
    public void forceStopDownloadService() {
        if (mDownloadServiceToken == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }

        try {
            // With no pending intent or no wrapped context, the service calls are skipped but the
            // references below are still cleared.
            if(mCurrentDownloadServiceIntent != null && mDownloadServiceToken.mWrappedContext != null) {
                if(mDownloadServiceConnectionMap != null && mDownloadServiceConnectionMap.size() > 0) {
                    DownloadServiceBinder binder = mDownloadServiceConnectionMap.remove(mDownloadServiceToken.mWrappedContext);
                    if (binder != null) {
                        mDownloadServiceToken.mWrappedContext.unbindService(binder);
                    }
                    mDownloadServiceConnectionMap.clear();
                }
                mDownloadServiceToken.mWrappedContext.stopService(mCurrentDownloadServiceIntent);
                mCurrentDownloadServiceIntent = null;
            }
            DebugLog.log("sDownloadService = null");
            mDownloadService = null;
            mDownloadServiceToken = null;
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * The counts are read only when someone listens, and each is 0 while disconnected; for
     * example, 10 total, 6 completed, 1 failed and 3 incomplete reach every listener as
     * onDownload(10, 6, 1, 3).
     */
    public void notifyDownloadInfo() {
        if (mOnDownloadListenerList.size() > 0) {
            int totalCount = 0;
            if (mDownloadService != null) {
                totalCount = mDownloadService.getFileTotalCount();
            }
            int completedCount = 0;
            if (mDownloadService != null) {
                completedCount = mDownloadService.getFileCompletedCount();
            }

            int failedCount = 0;
            if (mDownloadService != null) {
                failedCount = mDownloadService.getFileFailedCount();
            }

            int incompletedCount = 0;
            if (mDownloadService != null) {
                incompletedCount = mDownloadService.getFileIncompleteCount();
            }

            for (OnDownloadListener crtOnDownloadListener : mOnDownloadListenerList) {
                if (crtOnDownloadListener != null) {
                    crtOnDownloadListener.onDownload(totalCount, completedCount, failedCount, incompletedCount);
                }
            }
        }
    }

    /**
     * Returns a new empty list while disconnected, so callers can iterate without a null check.
     */
    public ArrayList<QCL_AudioEntry> getDownloadList() {
        if (mDownloadService != null) {
            return mDownloadService.getDownloadList();
        } else {
            return new ArrayList<QCL_AudioEntry>();
        }
    }

    /**
     * The count getters return strings, and each yields "0" while no service is connected.
     */
    public String getDownloadTotalCount() {
        return mDownloadService != null ? Integer.toString(mDownloadService.getFileTotalCount()) : "0";
    }

    public String getDownloadCompletedCount() {
        return mDownloadService != null ? Integer.toString(mDownloadService.getFileCompletedCount()) : "0";
    }

    public String getDownloadFailedCount() {
        return mDownloadService != null ? Integer.toString(mDownloadService.getFileFailedCount()) : "0";
    }

    public String getManualDownloadIncompleteCount() {
        return mDownloadService != null ? Integer.toString(mDownloadService.getFileIncompleteManualDownloadCount()) : "0";
    }

    public String getAutoDownloadIncompleteCount() {
        return mDownloadService != null ? Integer.toString(mDownloadService.getFileIncompleteAutoDownloadCount()) : "0";
    }

    public String getDownloadIncompleteCount() {
        return mDownloadService != null ? Integer.toString(mDownloadService.getFileIncompleteCount()) : "0";
    }

    public static int getDownloadDisplayCompleteCount() {
        return mDownloadDisplayCompleteCount;
    }

    public static void resetDownloadDisplayCompleteCount() {
        mDownloadDisplayCompleteCount = 0;
    }

    public static void increaseDownloadDisplayCompleteCount() {
        mDownloadDisplayCompleteCount++;
    }

    /**
     * With isReg true the listener is added once, since duplicates are rejected by contains; with
     * false it is removed, and removing an absent listener does nothing.
     */
    public void setOnDownloadListener(OnDownloadListener listener, boolean isReg) {
        if (isReg == false)
            mOnDownloadListenerList.remove(listener);
        else {
            if (mOnDownloadListenerList.contains(listener) == false)
                mOnDownloadListenerList.add(listener);
        }
    }

    /**
     * Passed straight to the service; while disconnected the registration is dropped, not queued
     * for later.
     */
    public void setOnDownloadTransferListener(DownloadService.OnDownloadTransferListener listener, boolean isReg) {
        if (mDownloadService != null) {
            mDownloadService.setOnDownloadTransferListener(listener, isReg);
        }
    }

    /**
     * Copies the entry so the caller's item keeps its own destination, sets the destination from
     * mContext and passes the original file path as the source; nothing is queued while
     * disconnected.
     */
    public void addDownloadItem(QCL_Server server, QCL_AudioEntry item, boolean isAutoDownload, String userName) {
        if (mDownloadService != null) {
            QCL_AudioEntry newAudioEntry = new QCL_AudioEntry(item);
            newAudioEntry.setDownloadDestPath(CommonResource.getDownloadPath(mContext));
            mDownloadService.addDownloadItem(server, newAudioEntry, item.getFilePath() , true, isAutoDownload, userName);
        }
    }
    
    public synchronized void removeAllTasks() {
        if (mDownloadService != null) {
            mDownloadService.removeAllTasks();
        }
    }

    public synchronized void removeAllCompletedTasks() {
        if (mDownloadService != null) {
            mDownloadService.removeAllCompletedTasks();
        }
    }

    public void removeDownloadItem(QCL_AudioEntry item) {
        if (mDownloadService != null) {
            mDownloadService.removeItem(item);
        }
    }

    public void removeSameLinkIdItem(String linkId, boolean isAutoDownload) {
        if (mDownloadService != null) {
            mDownloadService.removeSameLinkIdItem(linkId, isAutoDownload);
        }
    }

    public void removeAutoDownloadingItemsWithinSec(int duration) {
        if (mDownloadService != null) {
            mDownloadService.removeAutoDownloadingItemsWithinSec(duration);
        }
    }

    public synchronized void stopAllTasks() {
        if (mDownloadService != null) {
            mDownloadService.stopAllTasks();
        }
    }

    public void stopAllDownloadingWaitingItems() {
        if (mDownloadService != null) {
            mDownloadService.stopAllDownloadingWaitingItems();
        }
    }

    public void stopAutioDownloadItems() {
        if (mDownloadService != null) {
            mDownloadService.stopAutoDownloadItems();
        }
    }

    public void startAllIncompleteTasks() {
        if (mDownloadService != null) {
            mDownloadService.startAllIncompleteTasks();
        }
    }

    public synchronized void startAllIncompletedTasksForce3G() {
        if (mDownloadService != null) {
            mDownloadService.startAllIncompletedTasksForce3G();
        }
    }

    public QCL_AudioEntry getCrtDownloadingManualDlItem() {
        QCL_AudioEntry returnItem = null;
        if (mDownloadService != null) {
            returnItem = mDownloadService.getCrtDownloadingManualDlItem();
        }
        return returnItem;
    }

    public QCL_AudioEntry getCrtDownloadingAutoDlItem() {
        QCL_AudioEntry returnItem = null;
        if (mDownloadService != null) {
            returnItem = mDownloadService.getCrtDownloadingAutoDlItem();
        }
        return returnItem;
    }

    /**
     * -1 means no connected service, not a status reported by the service.
     */
    public int getItemTransferStatus(QCL_Server server, QCL_AudioEntry item) {
        if (mDownloadService != null) {
            return mDownloadService.getItemTransferStatus(server, item);
        }
        return -1;
    }

    /**
     * A null server keeps the previous one, and needReset only decides whether mServer is
     * replaced; rebinding is decided separately below.
     */
    private void downloadManager(Context context, QCL_Server server, ServiceConnection connection) {
        boolean needReset = false;
        if(server != null) {
            if(mServer == null) {
                needReset = true;
            } else if(!mServer.equals(server)) {
                needReset = true;
            }
            if(needReset) {
                mServer = server;
            }
        }

        // Rebind only when there is no bound, initialized service yet
        if(mDownloadServiceToken == null ||
                mDownloadService == null ||
                mDownloadService.isInitialized() == false) {
            keepDownloadServiceToken(bindToDownloadService(context, connection));
        }
    }

    /**
     * Unbinding first removes the kept entry; if that was the last one, the token is already null
     * and forceStopDownloadService only logs, otherwise it clears the remaining entries and stops
     * the service.
     */
    private void release() {
        unbindFromDownloadService(mDownloadServiceToken);
        forceStopDownloadService();
    }
    
    /**
     * Keeps a new binding's token. The earlier binding is released once the service has
     * connected; one still connecting is left to deliver its callback.
     */
    private void keepDownloadServiceToken(DownloadServiceToken token) {
        // A null token means the bind failed, so the previous token and binding are kept.
        if (token != null) {
            if (mDownloadServiceToken != null && mDownloadService != null) {
                unbindFromDownloadService(mDownloadServiceToken);
            }
            mDownloadServiceToken = token;
        }
    }

    private DownloadServiceToken bindToDownloadService(Context context) {
        return bindToDownloadService(context, null);
    }

    /**
     * Falls back to the given context when it has no application context, and wraps it in a new
     * ContextWrapper so each binding has a distinct map key.
     */
    private DownloadServiceToken bindToDownloadService(Context context, ServiceConnection connection) {
        Context realActivity = context.getApplicationContext();
        if (realActivity == null) {
            realActivity = context;
        }
        mContext = context;

        try {
            ContextWrapper contextWrapper = new ContextWrapper(realActivity);
            mCurrentDownloadServiceIntent = new Intent(contextWrapper, DownloadService.class);
            // The service is started before binding because the bind below passes flags 0, without
            // BIND_AUTO_CREATE, so binding alone would not create the service.
            contextWrapper.startService(mCurrentDownloadServiceIntent);
            DownloadServiceBinder binder = new DownloadServiceBinder(connection);
            // On a false result or an exception, null is returned, but
            // mCurrentDownloadServiceIntent still holds the intent of the started service.
            if (contextWrapper.bindService((new Intent()).setClass(contextWrapper, DownloadService.class), binder, 0)) {
                mDownloadServiceConnectionMap.put(contextWrapper, binder);
                return new DownloadServiceToken(contextWrapper);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        
        DebugLog.logE("Failed to bind to service");
        return null;
    }
    
    /**
     * Unbinding a token whose context is no longer in the map only logs, so releasing the same
     * token twice does not call unbindService again.
     */
    private void unbindFromDownloadService(DownloadServiceToken token) {
        if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        
        ContextWrapper contextWrapper = token.mWrappedContext;
        DownloadServiceBinder binder = mDownloadServiceConnectionMap.remove(contextWrapper);
        if (binder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        }
        
        contextWrapper.unbindService(binder);
        // While other bindings remain, the service, the token and the intent are left as they are.
        if (mDownloadServiceConnectionMap.isEmpty()) {
            if(mCurrentDownloadServiceIntent != null) {
                contextWrapper.stopService(mCurrentDownloadServiceIntent);
                mCurrentDownloadServiceIntent = null;
                DebugLog.log("unbindFromDownloadService stopService");
            }
            mDownloadService = null;
            mDownloadServiceToken = null;
        }
    }    
    
    /**
     * Captures the service from the local binder and relays both connection events to the optional
     * caller callback.
     */
    private class DownloadServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;
        
        DownloadServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service returns its own DownloadService.DownloadServiceBinder,
            // which holds for this in-process service.
            mDownloadService = ((DownloadService.DownloadServiceBinder)service).getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The callback runs before mDownloadService is cleared, so during
            // onServiceDisconnected getDownloadService still returns the old service.
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            mDownloadService = null;
        }
        
    }  
    
    /**
     * Identifies one binding by the ContextWrapper used as its key in
     * mDownloadServiceConnectionMap.
     */
    private class DownloadServiceToken {
        ContextWrapper mWrappedContext;
        
        DownloadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }
}
