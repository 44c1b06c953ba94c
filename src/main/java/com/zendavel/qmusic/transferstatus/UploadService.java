/*
 * Keeps a process-wide queue of audio file uploads in an Android service, runs them on a
 * single-thread pool and saves each entry's state through QCL_UploadDatabaseManager. Entries enter
 * through addUploadItem, which pairs each QCL_AudioEntry with an UploadTask that this service
 * observes. A handler thread processes MANAGE_UPLOD_QUEUE messages by calling manageUploadQueue,
 * which submits the oldest waiting entry whenever no task is active. When a task reports its
 * TaskResult to update(), the result becomes a status code, is written to the database, and
 * another scheduling pass is requested. Bulk start, pause, stop and remove actions are posted to a
 * second handler thread and share one guard flag, and notificationInfo recounts the queue after
 * each change and pushes the counts to the notification and registered listeners.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.zendavel.qmusic.common.CommonResource;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.database.QCL_UploadDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implements Observer so that every UploadTask built in addUploadItem can report its finished
 * TaskResult through update(). All queue state is static, so it outlives a single service instance
 * and is picked up by the handlers that each onCreate rebinds to the new instance. Public mutators
 * are synchronized on the instance, and the status-thread actions reach the queue through those
 * same synchronized methods.
 */
public class UploadService extends Service implements Observer
{
    /**
     * Called with the number of entries that are neither done nor skipped and a transfer rate.
     * notificationInfo calls it after every recount, and mOnUploadTaskListener calls it for
     * progress from a running task.
     */
    public interface OnUploadTransferListener
    {
        public void onUploadTransfer(int incompleteTaskCount, float transferRate);
    }

    /**
     * Gives a bound client a reference to the enclosing service instance.
     */
    public class MyBinder extends android.os.Binder
    {
        public UploadService getService()
        {
            return UploadService.this;
        }
    }

    /**
     * The binder type held in mBinder and returned from onBind; a client casts to it and calls
     * getService to reach the running service.
     */
    public class UploadServiceBinder extends Binder
    {
        public UploadService getService()
        {
            return UploadService.this;
        }
    }

    
    /**
     * One worker thread, so tasks submitted to mThreadPool run one after another; any extra
     * submission waits in the executor's queue.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 1;
    /**
     * manageUploadQueue submits only while mActiveTaskMap holds fewer entries than this, so with 1
     * the automatic scheduler keeps at most one upload in flight.
     */
    public static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1; 
    /**
     * Message codes for mHandler, numbered 0, 1 and 2. They share numbers with the STATUS_ codes,
     * but those go to a different handler, so they never clash.
     */
    public static final int INIT = 0;
    public static final int DEINIT = INIT + 1;
    public static final int MANAGE_UPLOD_QUEUE = DEINIT + 1;
    /**
     * Message codes for mStatusHandler, numbered 0 to 11 in order. Each one selects a single
     * action method in the status handler's callback.
     */
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
    private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = STATUS_START_ALL_INCOMPLETED_TASKS + 1;
    private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS + 1;
    private static final int STATUS_STOP_ALL_TASKS = STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS + 1;
    private static final int STATUS_PAUSE_ALL_TASKS = STATUS_STOP_ALL_TASKS + 1;
    private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = STATUS_PAUSE_ALL_TASKS + 1;
    private static final int STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = STATUS_REMOVE_ALL_COMPLETED_TASKS + 1;
    private static final int STATUS_REMOVE_ALL_TASKS = STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY + 1;
    private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = STATUS_REMOVE_ALL_TASKS + 1;
    private static final int STATUS_REMOVE_ALL_SERVER_TASKS = STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS + 1;
    private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = STATUS_REMOVE_ALL_SERVER_TASKS + 1;
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = STATUS_CANCEL_ALL_RUNNING_TASKS + 1; 

    /**
     * Every queued entry in the order it was added. Being copy-on-write, each of the many
     * listIterator loops walks a snapshot, so another thread adding or removing entries during a
     * loop does not throw.
     */
    private static CopyOnWriteArrayList<QCL_AudioEntry> mUploadList = new CopyOnWriteArrayList<QCL_AudioEntry>(new ArrayList<QCL_AudioEntry>());
    /**
     * Maps each queued entry to its UploadTask. Most loops skip entries that have no task here, so
     * an entry counts as part of the queue only while this mapping exists.
     */
    private static ConcurrentHashMap<QCL_AudioEntry, UploadTask> mFileItemToTaskMap = new ConcurrentHashMap<QCL_AudioEntry, UploadTask>();
    /**
     * Entries whose task has been submitted and not yet finished, stopped, paused or removed. Its
     * size is the slot count checked by manageUploadQueue, and update removes an entry when its
     * task ends.
     */
    private static ConcurrentHashMap<QCL_AudioEntry, UploadTask> mActiveTaskMap = new ConcurrentHashMap<QCL_AudioEntry, UploadTask>();
    /**
     * The Future returned by each submit. It is kept so that a task can be cancelled with
     * interruption, always alongside task.cancel().
     */
    private static ConcurrentHashMap<UploadTask, Future<TaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<UploadTask, Future<TaskResult>>();
    /**
     * The counters from mTotal to mWaiting are overwritten by each notificationInfo pass and are
     * not kept up to date in between.
     */
    private static int mTotal = 0;
    private static int mCompleted = 0;
    private static int mFailed = 0;
    private static int mIncomplete = 0;
    private static int mWaiting = 0;
    /**
     * Holds the rate last computed by getUploadTransferRate and is reset to zero on each call.
     */
    private static float mTransferRate = 0;
    /**
     * Position in QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS. It
     * rises by one after each automatic retry until it reaches the last index, and addUploadItem
     * resets it to 0.
     */
    private static int mRetryThresholdIndex = 0;
    /**
     * Set only after INIT has restored the saved tasks. MANAGE_UPLOD_QUEUE messages are ignored
     * while it is false, including after an INIT that threw.
     */
    private static boolean mIsInitialized = false;
    private static boolean mShowNotification = false;
    /**
     * Set by stopCurrentRunningTaskAndThread. While it is true, scheduling passes do nothing;
     * INIT, DEINIT and startAllIncompletedNotStopTasksAndThread clear it.
     */
    private static boolean mIsAppPauseThread = false;
    
    /**
     * Serial thread and handler for INIT, DEINIT and scheduling passes, so queue management never
     * runs on two threads at once.
     */
    private static android.os.HandlerThread mHandlerThread = null;
    private static android.os.Handler mHandler = null;
    
    /**
     * A second serial thread for bulk actions, so a caller that posts one returns at once and the
     * bulk actions run one after another.
     */
    private static android.os.HandlerThread  mStatusHandlerThread = null;
    private static android.os.Handler mStatusHandler = null;
    
    /**
     * Created by INIT and shut down and cleared by DEINIT, so it exists only between those two
     * messages.
     */
    private static ThreadPoolExecutor mThreadPool; 
    private final IBinder mBinder = new UploadServiceBinder();
    /**
     * The database name and version used to open every QCL_UploadDatabaseManager in this service.
     */
    private static final String DATABASE_NAME = "qmusic_db";
    private static final int DATABASE_VERSION = 4;

    /**
     * Uptime in milliseconds when the current auto-retry window began. It is restarted whenever a
     * waiting entry is found or a retry fires.
     */
    private long mAutoRetryStartPeriod = android.os.SystemClock.uptimeMillis();
    public int NF_ID = 2;        
    private PendingIntent mContent = null;
    /**
     * Re-entrancy guard shared by the bulk actions. Each action sets it false on entry and true on
     * exit, and an action that finds it false returns without doing anything, so that request is
     * dropped rather than queued.
     */
    private boolean mPrevoiusActionCompleted = true;
    
    /**
     * Copy-on-write, so upload threads can iterate it while a client adds or removes listeners.
     */
    private List<OnUploadTransferListener> mOnUploadTransferListenerList = new CopyOnWriteArrayList<OnUploadTransferListener>();

    /**
     * Formats the current local time as zero-padded fields from year down to second. Because of
     * this layout, comparing two such strings character by character orders them by time, which is
     * what both comparators depend on.
     */
    private String getDateTimeNow()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt = new Date();
        return sdf.format(dt);
    }

    /**
     * Orders entries by insert time string, ignoring case, with a missing time treated as an empty
     * string, which sorts first. If either entry is null, both strings stay empty and the pair
     * compares as equal.
     */
    private class InsertTimeComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            String insertTime1 = "";
            String insertTime2 = "";
            QCL_AudioEntry fileItem1 = (QCL_AudioEntry) obj1;
            QCL_AudioEntry fileItem2 = (QCL_AudioEntry) obj2;

            if (fileItem1 != null && fileItem2 != null)
            {
                insertTime1 = fileItem1.getInsertTime();
                if (insertTime1 == null)
                    insertTime1 = "";

                insertTime2 = fileItem2.getInsertTime();
                if (insertTime2 == null)
                    insertTime2 = "";
            }
            return insertTime1.toLowerCase().compareTo(insertTime2.toLowerCase());
        }
    }

    /**
     * Same scheme as InsertTimeComparator, but applied to complete time, which update stamps on
     * done and skipped entries.
     */
    private class CompleteTimeComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            String completeTime1 = "";
            String completeTime2 = "";
            QCL_AudioEntry fileItem1 = (QCL_AudioEntry) obj1;
            QCL_AudioEntry fileItem2 = (QCL_AudioEntry) obj2;

            if (fileItem1 != null && fileItem2 != null)
            {
                completeTime1 = fileItem1.getCompleteTime();
                if (completeTime1 == null)
                    completeTime1 = "";

                completeTime2 = fileItem2.getCompleteTime();
                if (completeTime2 == null)
                    completeTime2 = "";
            }
            return completeTime1.toLowerCase().compareTo(completeTime2.toLowerCase());
        }
    }

    /**
     * Controls whether notificationInfo refreshes the system notification. INIT sets it true and
     * DEINIT sets it false.
     */
    public void setShowNotification(boolean showNotification)
    {
        mShowNotification = showNotification;
    }

    /**
     * Requests one scheduling pass on mHandler's thread, and is called after almost every queue
     * change. mHandler is created in onCreate, so this must not be called before then.
     */
    public void notifyTaskManagerThread()
    {
        mHandler.sendEmptyMessage(MANAGE_UPLOD_QUEUE);
    }
    /**
     * Reflects the counts from the last notificationInfo pass. Failed, stopped and paused entries
     * therefore count as work as well.
     */
    public synchronized boolean isWorking()
    {
        return (mIncomplete > 0);
    }

    /**
     * Builds the display list from entries that have a task. Done and skipped entries form a
     * finished group sorted by complete time, and all others form a pending group sorted by insert
     * time; each non-empty group is preceded by a blank header entry. For example, A waiting, B
     * done and C failed give: header 1, A and C by insert time, header 2, B. An empty queue
     * returns an empty list.
     */
    public ArrayList<QCL_AudioEntry> getUploadList()
    {
        ArrayList<QCL_AudioEntry> list = new ArrayList<QCL_AudioEntry>();
        if(mUploadList != null && mUploadList.size() > 0)
        {
            ArrayList<QCL_AudioEntry> completeTimeSortArrayList = new ArrayList<QCL_AudioEntry>();
            ArrayList<QCL_AudioEntry> insertTimeSortArrayList = new ArrayList<QCL_AudioEntry>();
            UploadTask task = null;
            QCL_AudioEntry fileItem = null;
            for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
            {
                fileItem = iterator.next();
                task = mFileItemToTaskMap.get(fileItem);
                if (task != null)
                {
                    // status 2: done, 6: skipped
                    if (fileItem.getTransferStatus() == 2)
                    {
                        // Also fixes the displayed byte counts: a done entry reports its full
                        // length as transferred and a skipped entry reports zero.
                        task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
                        completeTimeSortArrayList.add(fileItem);
                    }
                    else if (fileItem.getTransferStatus() == 6)
                    {
                        task.setTransferedFileLengthInBytes(0);
                        completeTimeSortArrayList.add(fileItem);
                    }
                    else
                        insertTimeSortArrayList.add(fileItem);
                }
            }
            Collections.sort(insertTimeSortArrayList, new InsertTimeComparator());
            Collections.sort(completeTimeSortArrayList, new CompleteTimeComparator());

            // Header entries: list type 1 for pending, 2 for finished
            if (insertTimeSortArrayList.size() > 0)
            {
                fileItem = new QCL_AudioEntry();
                fileItem.setListType(1);
                list.add(fileItem);
            }
            list.addAll(insertTimeSortArrayList);

            if (completeTimeSortArrayList.size() > 0)
            {
                fileItem = new QCL_AudioEntry();
                fileItem.setListType(2);
                list.add(fileItem);
            }
            list.addAll(completeTimeSortArrayList);
        }
        return list;
    }

    /**
     * Compares unique IDs rather than server objects, because each task holds its own QCL_Server
     * built in addUploadItem. Returns false for a null server or an empty queue.
     */
    public synchronized boolean hasTasks(QCL_Server server)
    {
        if (server != null && mUploadList.size() > 0)
        {
            for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
            {
                QCL_AudioEntry fileItem = iterator.next();
                
                UploadTask task = mFileItemToTaskMap.get(fileItem);
                if (task != null)
                {
                    QCL_Server obj = task.getServer();
                    if (obj != null)
                    {
                        if (obj.getUniqueID().equals(server.getUniqueID()))
                            return true;                    
                    }
                }
            }
        }
        return false;
    }

    /**
     * One scheduling pass, normally run on mHandler's thread. When no task is active it either
     * submits the earliest waiting entry or, if none is waiting, runs the auto-retry backoff.
     */
    public synchronized void manageUploadQueue()
    {
        if (mUploadList.size() > 0)
        {
            QCL_AudioEntry fileItem = null;
            boolean isStartTask = true;
            DebugLog.log("mActiveTaskMap.size(): "+mActiveTaskMap.size());
            if (mActiveTaskMap.size() < DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT)
            {
                fileItem = getFirstWaitingItem();
                // Drops any pending delayed re-check, so at most one is scheduled at a time.
                if(mHandler != null)
                    mHandler.removeCallbacks(NotifyManageThreadRunnable);
                // No waiting entry. If the network is up and some entry is not yet done, stopped
                // or skipped, failed entries are reset to waiting once the current window exceeds
                // the interval at mRetryThresholdIndex; the index then moves on and a re-check is
                // posted. For example, at index 0 with interval T0, a pass after more than T0
                // seconds resets the failures, restarts the window and posts the next check after
                // T1. If every entry is finished, no re-check is posted and the queue stays idle
                // until something calls notifyTaskManagerThread.
                if (fileItem == null)
                {
                    isStartTask = false;
                    float autoRetryTimeSpan = (float)(android.os.SystemClock.uptimeMillis() - mAutoRetryStartPeriod) / 1000.0f;
                    if (CommonResource.checkNetworkAvailable(this, null) && !areAllItemsUploaded())
                    {
                        if (autoRetryTimeSpan > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex])
                        {
                            resetAllFailedTaskToWaiting();
                            mAutoRetryStartPeriod = android.os.SystemClock.uptimeMillis();
                            if (mRetryThresholdIndex < QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length-1)
                                mRetryThresholdIndex++;
                        }
                        if(mHandler != null)
                            mHandler.postDelayed(NotifyManageThreadRunnable, QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]*1000);
                    }
                }
                else
                    mAutoRetryStartPeriod = android.os.SystemClock.uptimeMillis();

                if (isStartTask)
                {
                    // Recording the task in mActiveTaskMap makes later passes see the slot as
                    // taken until update, stopItem, pauseItem or a remove removes it again.
                    final UploadTask task = mFileItemToTaskMap.get(fileItem);
                    if (task != null)
                    {
                        Future<TaskResult> taskFuture = mThreadPool.submit(task);
                        mActiveFutureTaskMap.put(task, taskFuture);
                        mActiveTaskMap.put(fileItem, task);
                        task.setOnUploadTaskListener(mOnUploadTaskListener);
                    }
                }
            }
        }
    }

    /**
     * Returns the earliest-inserted entry that has a task and status 0, or null. Collections.sort
     * is stable, so entries with equal insert times keep their list order.
     */
    private QCL_AudioEntry getFirstWaitingItem()
    {
        QCL_AudioEntry fileItem = null;
        if (mUploadList != null && mUploadList.size() > 0)
        {
            UploadTask task = null;
            ArrayList<QCL_AudioEntry> sortArrayList = new ArrayList<QCL_AudioEntry>();
            for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
            {
                fileItem = iterator.next();
                task = mFileItemToTaskMap.get(fileItem);
                // status 0: waiting to be scheduled
                if (task != null && fileItem.getTransferStatus() == 0)
                    sortArrayList.add(fileItem);
            }
            Collections.sort(sortArrayList, new InsertTimeComparator());
            if (sortArrayList.size() > 0)
                return sortArrayList.get(0);
        }
        return null;
    }

    /**
     * Treats done (2), stopped (5) and skipped (6) as finished, so stopped entries do not keep the
     * retry loop alive. Entries without a task are ignored, and an empty queue counts as all
     * uploaded.
     */
    private boolean areAllItemsUploaded()
    {
        QCL_AudioEntry fileItem = null;
        if (mUploadList != null && mUploadList.size() > 0)
        {
            for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
            {
                fileItem = iterator.next();
                if (mFileItemToTaskMap.get(fileItem) == null)
                    continue;
                if (fileItem.getTransferStatus() != 2 && fileItem.getTransferStatus() != 5 && fileItem.getTransferStatus() != 6)
                {
                    DebugLog.log("fileItem.getTransferStatus(): " + fileItem.getTransferStatus());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Changes only the in-memory status. The next scheduling pass then picks these entries up like
     * any other waiting entry.
     */
    private void resetAllFailedTaskToWaiting()
    {
        for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
        {
            QCL_AudioEntry fileItem = iterator.next();
            // status 3: failed, 9: authentication failed, 12: certificate failed
            if (fileItem.getTransferStatus() == 3 || fileItem.getTransferStatus() == 9 || fileItem.getTransferStatus() == 12)
            {
                // Nothing is written to the database here. The saved row keeps the failure code
                // until the task ends again and update rewrites it.
                fileItem.setTransferStatus(0);
            }
        }
    }

    /**
     * Reads wifi_only and upload_rule from qmusic_preferences. wifi_only true gives network policy
     * 1 (otherwise 0), and upload_rule 1 gives OVERWRITE_RULE_SKIP_EXISTING (any other value gives
     * OVERWRITE_RULE_OVERWRITE). The entry is stamped with the current time before it is queued,
     * so it sorts after all earlier waiting entries. The database row is written only when
     * writeInfoIntoDb is true.
     */
    public synchronized void addUploadItem(QCL_Server serverInfo, QCL_AudioEntry fileItem, String targetPath, boolean writeInfoIntoDb)
    {
        DebugLog.log("server.getUniqueID(): "+serverInfo.getUniqueID());
        int networkPolicy = 0;
        boolean wifiOnly = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
        int uploadRule = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
        int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

        if (wifiOnly)
            networkPolicy = 1;

        if (uploadRule == 1)
            overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
        else
            overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

        fileItem.setInsertTime(getDateTimeNow());
        addUploadItem(serverInfo, fileItem, targetPath, networkPolicy, overwritePolicy);
        if (writeInfoIntoDb)
            writeFileInfoIntoDB(serverInfo, fileItem, false, networkPolicy, overwritePolicy);
    }

    /**
     * Core enqueue step, also used by INIT for restored tasks, which therefore keep their stored
     * insert time and are not written back. The task gets its own QCL_Server object built from
     * serverInfo, and this service is registered as its observer. Resetting mRetryThresholdIndex
     * to 0 makes the backoff start again from the shortest interval. If the server or entry is
     * null, nothing is queued, but the recount and the scheduling pass still run.
     */
    public synchronized void addUploadItem(QCL_Server serverInfo, QCL_AudioEntry fileItem, String targetPath, int networkPolicy, int overwritePolicy)
    {
        if (serverInfo != null && fileItem != null)
        {
            DebugLog.log("++++++++");
            DebugLog.log("server.getUniqueID(): "+serverInfo.getUniqueID());
            fileItem.setTargetPath(targetPath);
            UploadTask task = new UploadTask();
            task.setFileItem(fileItem);
            task.setServer(new QCL_Server(serverInfo));
            task.setLocalFileName(fileItem.getPath());
            task.setRemoteFolderPath(targetPath);
            task.setContext(this);
            task.setNetworkPolicy(networkPolicy);
            task.setOverwritePolicy(overwritePolicy);
            task.addObserver(this);
            mFileItemToTaskMap.put(fileItem, task);
            // The list and the map are updated separately. An entry added twice takes a second
            // list slot, and its map value is replaced by the newer task.
            mUploadList.add(fileItem);
            mRetryThresholdIndex = 0;
            DebugLog.log("--------");
        }
        notificationInfo();
        notifyTaskManagerThread();
    }

    /**
     * Takes the entry off the list first, then drops its task mapping and deletes its database
     * row, and finally cancels the task if it is active. An entry that is not queued only triggers
     * a recount.
     */
    public synchronized void removeItem(QCL_AudioEntry fileItem)
    {
        int position = mUploadList.indexOf(fileItem);
        DebugLog.log("position: "+position);
        if (position >= 0 && position < mUploadList.size())
        {
            mUploadList.remove(position);

            if (fileItem != null)
            {
                DebugLog.log("mFileItemToTaskMap.remove(fileItem): "+fileItem.getName());
                UploadTask removeTask = mFileItemToTaskMap.remove(fileItem);
                if(removeTask != null)
                {
                    DebugLog.log("deleteFileInfoFromDB - removeTask.getServer().getUniqueID(): "+removeTask.getServer().getUniqueID());
                    deleteFileInfoFromDB(removeTask.getServer(), fileItem, false);
                }
                
                DebugLog.log("fileItem: "+fileItem.getName());
                UploadTask task = mActiveTaskMap.remove(fileItem);
                if(task != null)
                {
                    // The progress listener is detached before cancelling, so the cancelled task
                    // stops sending rates to clients. task.cancel() is paired with
                    // future.cancel(true), which interrupts the worker thread.
                    task.setOnUploadTaskListener(null);
                    Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
                    if(taskFuture != null)
                    {
                        task.cancel();
                        taskFuture.cancel(true);
                    }
                }
                else
                    DebugLog.log("Current removed task is not running!");
            }
            else
            {
                DebugLog.log("fileItem pointer = null");
            }
        }
        notificationInfo();
    }

    /**
     * Collects matching entries first and removes them afterwards through removeItem. Each removal
     * deletes its own row and cancels its task if active.
     */
    private synchronized void removeAllServerItems(QCL_Server server)
    {
        ArrayList<QCL_AudioEntry> removeList = new ArrayList<QCL_AudioEntry>();

        for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
        {
            QCL_AudioEntry fileItem = iterator.next();

            UploadTask task = mFileItemToTaskMap.get(fileItem);
            if (task != null)
            {
                QCL_Server obj = task.getServer();
                if (obj.getUniqueID().equals(server.getUniqueID()))
                {
                    removeList.add(fileItem);
                }
            }
        }

        for (QCL_AudioEntry removeTempFileitem : removeList)
        {
            removeItem(removeTempFileitem);
        }
        notificationInfo();
    }

    /**
     * Cancels every active future, then clears all four collections. Database rows are left alone:
     * actionRemoveAllTasks deletes them separately, while DEINIT keeps them so the next INIT can
     * restore the queue.
     */
    private synchronized void removeAllItems()
    {
        synchronized(mActiveTaskMap)
        {
           Iterator<Map.Entry<QCL_AudioEntry, UploadTask>> iter = mActiveTaskMap.entrySet().iterator(); 
           while(iter.hasNext())
           {
               Map.Entry<QCL_AudioEntry, UploadTask> entry = (Map.Entry<QCL_AudioEntry, UploadTask>)iter.next();
               UploadTask value = entry.getValue();
               
               Future<TaskResult> f = mActiveFutureTaskMap.remove(value); 
               if(f != null)
               {
                   value.cancel();
                   f.cancel(true);
               }
           }                
        }
        resetUploadTaskListener();
        mActiveTaskMap.clear();
        mActiveFutureTaskMap.clear();
        mUploadList.clear();
        mFileItemToTaskMap.clear();
        notificationInfo();
    }

    /**
     * Plain lookup; returns null for an entry that is not queued.
     */
    public UploadTask getTask(QCL_AudioEntry fileItem)
    {
        UploadTask task = null;
        if (mFileItemToTaskMap != null)
        {
            task = mFileItemToTaskMap.get(fileItem);
        }
        return task;
    }

    /**
     * Manual start. It calls task.retry(), then submits directly without checking mActiveTaskMap,
     * so it does not wait for the one-slot limit in manageUploadQueue. With the single-thread
     * pool, a second submitted task waits in the executor queue until the running one ends.
     */
    public synchronized void startItem(QCL_AudioEntry fileItem)
    {
        int position = mUploadList.indexOf(fileItem);
        if (position >= 0 && position < mUploadList.size())
        {
            if (fileItem != null)
            {
                UploadTask task = mFileItemToTaskMap.get(fileItem);
                if (task != null)
                {
                    task.retry();
                    Future<TaskResult> taskFuture = mThreadPool.submit(task);
                    mActiveFutureTaskMap.put(task, taskFuture);
                    mActiveTaskMap.put(fileItem, task);
                    task.setOnUploadTaskListener(mOnUploadTaskListener);
                }
            }
        }
        notificationInfo();
        notifyTaskManagerThread();
    }
    /**
     * Same dispatch pattern as the other bulk entry points: post to the status thread once
     * onCreate has created it, otherwise run inline on the caller's thread.
     */
    public synchronized void updateAllIncompletedTaskOverwritePolicy()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
        else
            changeAllIncompletedTaskPolicy();
    }
    /**
     * Applies the current upload_rule to every entry that is not done or skipped, and saves each
     * row with the new policy.
     */
    private void changeAllIncompletedTaskPolicy()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("changeAllIncompletedTaskPolicy()");
            mPrevoiusActionCompleted = false;
            UploadTask task = null;
            QCL_AudioEntry fileItem = null;
            int uploadRule = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);

            int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

            if (uploadRule == 1)
                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
            else
                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

            if (mUploadList != null && mUploadList.size() > 0)
            {
                for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();

                    if (fileItem.getTransferStatus() != 2 && fileItem.getTransferStatus() != 6)
                    {
                        task = mFileItemToTaskMap.get(fileItem);
                        if (task != null)
                        {
                            task.setOverwritePolicy(overwritePolicy);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }
                }
            }
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    public synchronized void startAllIncompletedTasks()
    {

        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
        else
            actionStartAllIncompletedTasks();
    }
    
    /**
     * Every entry other than done (2), skipped (6) or status 1 goes back to waiting (0), including
     * stopped and paused ones. Its byte count and speed are cleared and its row is saved before a
     * scheduling pass is requested.
     */
    private void actionStartAllIncompletedTasks()
    {
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllIncompletedTasks()");
            mPrevoiusActionCompleted = false;
            UploadTask task = null;
            ListIterator<QCL_AudioEntry> iterator = null;

            QCL_AudioEntry fileItem = null;
            if (mUploadList != null && mUploadList.size() > 0)
            {
                int uploadRule = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

                if (uploadRule == 1)
                    overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                else
                    overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

                for (iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();
                    if (fileItem.getTransferStatus() != 2 && fileItem.getTransferStatus() != 6 && fileItem.getTransferStatus() != 1)
                    {
                        fileItem.setTransferStatus(0);

                        task = mFileItemToTaskMap.get(fileItem);
                        if (task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }
                }
            }

            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    /**
     * Dispatches the force-3G restart the same way as the other bulk actions.
     */
    public synchronized void startAllIncompletedTasksForce3G()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
        else
            actionStartAllIncompletedTasksForce3G();
    }
    
    /**
     * Same reset as actionStartAllIncompletedTasks, but it also marks each task with
     * setForce3GTransfer(true), which actionPauseAllTasks checks to exempt the task from pausing.
     * Rows are not rewritten here.
     */
    private void actionStartAllIncompletedTasksForce3G()
    {
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllIncompletedTasks()");
            mPrevoiusActionCompleted = false;
            UploadTask task = null;
            ListIterator<QCL_AudioEntry> iterator = null;

            QCL_AudioEntry fileItem = null;
            if (mUploadList != null && mUploadList.size() > 0)
            {
                for (iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();
                    if (fileItem.getTransferStatus() != 2 && fileItem.getTransferStatus() != 6 && fileItem.getTransferStatus() != 1)
                    {
                        fileItem.setTransferStatus(0);

                        task = mFileItemToTaskMap.get(fileItem);
                        if (task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0);
                            task.setForce3GTransfer(true);
                        }
                    }
                }
            }

            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    public synchronized void startAllOverwriteSkippedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
        else
            actionStartAllOverwriteSkippedTasks();
    }

    /**
     * Re-queues only skipped (6) entries and switches them to OVERWRITE_RULE_OVERWRITE, both on
     * the task and in the saved row.
     */
    private void actionStartAllOverwriteSkippedTasks()
    {
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllOverwriteSkippedTasks()");
            mPrevoiusActionCompleted = false;
            UploadTask task = null;
            ListIterator<QCL_AudioEntry> iterator = null;

            QCL_AudioEntry fileItem = null;
            if (mUploadList != null && mUploadList.size() > 0)
            {
                for (iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();

                    if (fileItem.getTransferStatus() == 6)
                    {
                        fileItem.setTransferStatus(0);
                        
                        task = mFileItemToTaskMap.get(fileItem);
                        if (task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0);
                            task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                        }
                    }
                }
            }
            
            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public synchronized void startAllIncompletedWifiPausedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
        else
            actionStartAllIncompletedWifiPausedTasks();
    }

    /**
     * Resets failed (3, 9, 12) and paused (7) entries to waiting. wifi_only is re-read for each
     * entry, so the current preference becomes the task's network policy.
     */
    private void actionStartAllIncompletedWifiPausedTasks()
    {
        DebugLog.log("actionStartAllIncompletedWifiPausedTasks(), mPrevoiusActionCompleted: "+mPrevoiusActionCompleted);
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
            mPrevoiusActionCompleted = false;
            UploadTask task = null;
            ListIterator<QCL_AudioEntry> iterator = null;
            QCL_AudioEntry fileItem = null;
            int networkPolicy = 0;

            if (mUploadList != null && mUploadList.size() > 0)
            {
                for (iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();
                    boolean wifiOnly = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
                    networkPolicy = 0;
                    if (wifiOnly)
                        networkPolicy = 1;

                    // status 7: paused waiting for Wi-Fi
                    if (fileItem.getTransferStatus() == 3 
                            || fileItem.getTransferStatus() == 7 
                            || fileItem.getTransferStatus() == 9
                            || fileItem.getTransferStatus() == 12){
                        
                        fileItem.setTransferStatus(0);
                        task = mFileItemToTaskMap.get(fileItem);
                        if (task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0);
                            task.setNetworkPolicy(networkPolicy);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }                        
                    else if (fileItem.getTransferStatus() == 1)
                    {
                        stopItem(fileItem);
                        startItem(fileItem);
                    }
                }
            }

            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public synchronized void stopAllTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
        else
            actionStopAllTasks();
    }

    /**
     * Stops every entry that is not done or skipped. Status 5 counts as finished in
     * areAllItemsUploaded and is ignored by resetAllFailedTaskToWaiting, so automatic retry does
     * not bring these entries back.
     */
    private void actionStopAllTasks()
    {

        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStopAllTasks()");
            mPrevoiusActionCompleted = false;
            ListIterator<QCL_AudioEntry> iterator = null;
            QCL_AudioEntry fileItem = null;
            if (mUploadList != null && mUploadList.size() > 0)
            {
                for (iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();
                    if (fileItem.getTransferStatus() != 2 && fileItem.getTransferStatus() != 6)
                    {
                        stopItem(fileItem);
                    }
                }
            }
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    public synchronized void pauseAllTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
        else
            actionPauseAllTasks();
    }

    /**
     * Pauses entries that are not done, skipped or already paused, but only when QBW_NetworkUtil
     * reports a connection whose type is not 2 and the task is not marked force-3G. pauseItem
     * itself leaves stopped entries alone.
     */
    private void actionPauseAllTasks()
    {
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionPauseAllTasks()");
            mPrevoiusActionCompleted = false;
            ListIterator<QCL_AudioEntry> iterator = null;
            QCL_AudioEntry fileItem = null;
            if (mUploadList != null && mUploadList.size() > 0)
            {
                for (iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();
                    if (fileItem.getTransferStatus() != 2 && fileItem.getTransferStatus() != 6 && fileItem.getTransferStatus() != 7)
                    {
                        UploadTask pauseTask = mFileItemToTaskMap.get(fileItem);
                        if((pauseTask == null || !pauseTask.isForce3GTransfer()) && (QBW_NetworkUtil.isAvailable() && (QBW_NetworkUtil.getConnectiveType() != 2)))
                            pauseItem(fileItem);
                    }
                }
            }
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    public synchronized void removeAllCompletedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
        else
            actionRemoveAllCompletedTasks();
    }

    /**
     * Walks the list by index from the end, so removing position i does not shift entries that are
     * still to be visited.
     */
    private void actionRemoveAllCompletedTasks()
    {
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionRemoveAllCompletedTasks()");
            mPrevoiusActionCompleted = false;
            QCL_AudioEntry fileItem = null;
            int listSize = mUploadList.size();
            for (int i = listSize - 1; i >= 0; i--)
            {
                fileItem = mUploadList.get(i);
                if (fileItem != null && (fileItem.getTransferStatus() == 2 || fileItem.getTransferStatus() == 6))
                {
                    UploadTask task = mActiveTaskMap.remove(fileItem);
                    if(task != null)
                    {
                        task.setOnUploadTaskListener(null);
                        Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
                        if(taskFuture != null)
                        {
                            task.cancel();
                            taskFuture.cancel(true);
                            
                            mFileItemToTaskMap.remove(fileItem);
                            DebugLog.log("mFileItemToTaskMap.remove(fileItem): "+fileItem.getName());
                        }
                    }
                    
                    // In the cancel branch the mapping has already been removed, so this returns
                    // null; falling back to the active task keeps the row deletion happening. An
                    // entry found in neither map stays in the list.
                    UploadTask removeTask = mFileItemToTaskMap.remove(fileItem);
                    if (removeTask == null)
                        removeTask = task;
                    if (removeTask != null)
                    {
                        mUploadList.remove(i);
                        deleteFileInfoFromDB(removeTask.getServer(), fileItem, false);
                    }
                }
            }
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * The server travels in msg.obj, and the handler drops the request if it is null.
     */
    public synchronized void removeAllServerTasks(QCL_Server server)
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            Message msg = Message.obtain();
            msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
            msg.obj = server;
            mStatusHandler.sendMessage(msg);            
        }
        else
            actionRemoveAllServerTasks(server);
    }

    /**
     * Removes matching in-memory entries, each deleting its own row, then deletes every row with
     * that server ID, which also catches rows whose entries are not in memory.
     */
    private void actionRemoveAllServerTasks(QCL_Server server)
    {
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionRemoveAllServerTasks()");
            mPrevoiusActionCompleted = false;
            removeAllServerItems(server);
            deleteByServerIdFromDB(server);
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * Dispatches the cancel-all-running request the same way as the other bulk actions.
     */
    public synchronized void cancelAllRunningTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            Message msg = Message.obtain();
            msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
            mStatusHandler.sendMessage(msg);
        }
        else
            actionCancelAllRunningTasks();
    }

    /**
     * Runs on the caller's thread instead of being posted. It cancels the active tasks of the
     * given server that are in status 1 and sets mIsAppPauseThread, so scheduling passes do
     * nothing until startAllIncompletedNotStopTasksAndThread runs. Statuses and maps are left as
     * they are. Returns true if at least one task was cancelled, and false without doing anything
     * if another bulk action holds the guard.
     */
    public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server server)
    {
        boolean isStopped = false;
        if(mPrevoiusActionCompleted)
        {
            mPrevoiusActionCompleted = false;

            QCL_AudioEntry fileItem = null;
            UploadTask task = null;
            Future<TaskResult> taskFuture = null;
    
            ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<QCL_AudioEntry>();
            // Keys are copied out first, so the cancel loop below works on a fixed snapshot.
            synchronized(mActiveTaskMap)
            {
                Iterator<Map.Entry<QCL_AudioEntry, UploadTask>> iter = mActiveTaskMap.entrySet().iterator(); 
                while(iter.hasNext())
                {
                    Map.Entry<QCL_AudioEntry, UploadTask> entry = (Map.Entry<QCL_AudioEntry, UploadTask>)iter.next();
                    if(entry != null && entry.getKey() != null)
                        fileItemList.add(entry.getKey());
                }                
            }
            
            for (QCL_AudioEntry temp : fileItemList)
            {
                fileItem = temp;
                task = mActiveTaskMap.get(fileItem);
                if(task != null && task.getServer().getUniqueID().equals(server.getUniqueID()) && fileItem.getTransferStatus() == 1)
                {
                    taskFuture = mActiveFutureTaskMap.get(task);
                    if (taskFuture != null)
                    {                        
                        task.cancel();
                        taskFuture.cancel(true);
                        
                        mIsAppPauseThread = true;
                        isStopped = true;
                    }
                }
                else
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
            }
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }

        return isStopped;
    }
    
    /**
     * Cancels every active task and removes it from both active maps. Unlike stopItem, it does not
     * change the entry's status; it saves the row as it stands and then asks for a scheduling
     * pass.
     */
    private void actionCancelAllRunningTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionCancelAllRunningTasks()");
            mPrevoiusActionCompleted = false;

            QCL_AudioEntry fileItem = null;
            UploadTask task = null;
            Future<TaskResult> taskFuture = null;
    
            ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<QCL_AudioEntry>();
            synchronized(mActiveTaskMap)
            {
                Iterator<Map.Entry<QCL_AudioEntry, UploadTask>> iter = mActiveTaskMap.entrySet().iterator(); 
                while(iter.hasNext())
                {
                    Map.Entry<QCL_AudioEntry, UploadTask> entry = (Map.Entry<QCL_AudioEntry, UploadTask>)iter.next();
                    if(entry != null && entry.getKey() != null)
                        fileItemList.add(entry.getKey());
                }                
            }
            
            for (QCL_AudioEntry temp : fileItemList)
            {
                fileItem = temp;
                task = mActiveTaskMap.remove(fileItem);
                if(task != null)
                {
                    task.setOnUploadTaskListener(null);
                    taskFuture = mActiveFutureTaskMap.remove(task);
                    if (taskFuture != null)
                    {                        
                        task.cancel();
                        taskFuture.cancel(true);
                    }
                    writeFileInfoIntoDB(task.getServer(),fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
                }
                else
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
            }
                
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    public synchronized void removeAllTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
        else
            actionRemoveAllTasks();
    }

    /**
     * Clears memory through removeAllItems, then deletes every saved row, so nothing is restored
     * on the next INIT.
     */
    private void actionRemoveAllTasks()
    {
        if (mPrevoiusActionCompleted)
        {
            DebugLog.log("actionRemoveAllTasks()");
            mPrevoiusActionCompleted = false;
            removeAllItems();
            deleteAllFileInfoFromDB();
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * Marks the entry stopped (5) even when it is not running, and cancels its task if active. The
     * second write uses the mapped task, so the status is also saved for entries that were not
     * active.
     */
    public synchronized void stopItem(QCL_AudioEntry fileItem)
    {
        int position = mUploadList.indexOf(fileItem);
        if (position >= 0 && position < mUploadList.size())
        {
            if (fileItem != null)
            {
                // status 5: stopped by user
                fileItem.setTransferStatus(5);
                DebugLog.log("fileItem: "+fileItem.getName());
                UploadTask task = mActiveTaskMap.remove(fileItem);
                if(task != null)
                {
                    task.setOnUploadTaskListener(null);
                    
                    Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
                    if(taskFuture != null)
                    {
                        task.cancel();
                        taskFuture.cancel(true);
                    }
                    writeFileInfoIntoDB(task.getServer(),fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
                }
                else
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                    
                UploadTask insertTask = mFileItemToTaskMap.get(fileItem);
                if (insertTask != null)
                    writeFileInfoIntoDB(insertTask.getServer(), fileItem, false, insertTask.getNetworkPolicy(), insertTask.getOverwritePolicy());
                
            }
            else
            {
                DebugLog.log("fileItem pointer = null");
            }
        }
    }

    /**
     * Counterpart of stopCurrentRunningTaskAndThread, run inline. It clears mIsAppPauseThread and
     * re-queues every entry except done (2), skipped (6) and stopped (5), so entries stopped by
     * the user stay stopped. Entries cancelled while in status 1 are included and become waiting
     * (0).
     */
    public synchronized void startAllIncompletedNotStopTasksAndThread()
    {
        if(mPrevoiusActionCompleted)
        {
            mIsAppPauseThread = false;
            mPrevoiusActionCompleted = false;
            QCL_AudioEntry fileItem = null;
            UploadTask task = null;
            ListIterator<QCL_AudioEntry> iterator = null;
            
            if (mUploadList != null && mUploadList.size() > 0)
            {
                int uploadRule = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

                if (uploadRule == 1)
                    overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                else
                    overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

                for (iterator = mUploadList.listIterator(); iterator.hasNext();)
                {
                    fileItem = iterator.next();
                    if (fileItem.getTransferStatus() != 2 && fileItem.getTransferStatus() != 6 
                            && fileItem.getTransferStatus() != 5)
                    {
                        fileItem.setTransferStatus(0);

                        task = mFileItemToTaskMap.get(fileItem);
                        if (task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }
                }
            }

            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }    
    
    /**
     * Marks the entry paused (7) and cancels its task if active. A stopped (5) entry is left
     * unchanged, so pausing never overrides a stop.
     */
    public synchronized void pauseItem(QCL_AudioEntry fileItem)
    {
        int position = mUploadList.indexOf(fileItem);
        if (position >= 0 && position < mUploadList.size())
        {
            if (fileItem != null && fileItem.getTransferStatus() != 5)
            {
                fileItem.setTransferStatus(7);
                DebugLog.log("fileItem: "+fileItem.getName());
                UploadTask task = mActiveTaskMap.remove(fileItem);
                if(task != null)
                {
                    task.setOnUploadTaskListener(null);
                    
                    Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
                    if(taskFuture != null)
                    {
                        task.cancel();
                        taskFuture.cancel(true);
                    }
                    writeFileInfoIntoDB(task.getServer(),fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
                }
                else
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                    
                UploadTask insertTask = mFileItemToTaskMap.get(fileItem);
                if (insertTask != null)
                    writeFileInfoIntoDB(insertTask.getServer(), fileItem, false, insertTask.getNetworkPolicy(), insertTask.getOverwritePolicy());
                
            }
            else
            {
                DebugLog.log("fileItem pointer = null");
            }
        }
    }

    /**
     * Returns null when the entry is not queued and an empty string when it is queued without a
     * task; getServerName follows the same scheme.
     */
    public synchronized String getServerHost(QCL_AudioEntry fileItem)
    {
        String str = null;
        if (mUploadList != null)
        {
            int position = mUploadList.indexOf(fileItem);
            if (position >= 0 && position < mUploadList.size() && fileItem != null)
            {
                UploadTask task = mFileItemToTaskMap.get(fileItem);                
                if (task != null)
                    str = task.getServerHost();
                else
                    str = "";
            }
        }
        return str;
    }

    public synchronized String getServerName(QCL_AudioEntry fileItem)
    {
        String str = null;
        if (mUploadList != null)
        {
            int position = mUploadList.indexOf(fileItem);
            if (position >= 0 && position < mUploadList.size() && fileItem != null)
            {
                UploadTask task = mFileItemToTaskMap.get(fileItem);                
                if (task != null)
                    str = task.getServerName();
                else
                    str = "";
            }
        }
        return str;
    }

    /**
     * Returns -1 for an entry that is not queued and 0 for one without a task. getAverageSpeed
     * uses the same -1 and 0 scheme.
     */
    public synchronized int getProgress(QCL_AudioEntry fileItem)
    {
        int progress = -1;
        if (mUploadList != null)
        {
            int position = mUploadList.indexOf(fileItem);
            if (position >= 0 && position < mUploadList.size() && fileItem != null)
            {
                UploadTask task = mFileItemToTaskMap.get(fileItem);
                if (task != null)
                    progress = task.getProgress();
                else
                    progress = 0;
            }
        }
        return progress;
    }

    public synchronized float getAverageSpeed(QCL_AudioEntry fileItem)
    {
        float speed = -1;
        if (mUploadList != null)
        {
            int position = mUploadList.indexOf(fileItem);
            if (position >= 0 && position < mUploadList.size() && fileItem != null)
            {
                UploadTask task = mFileItemToTaskMap.get(fileItem);
                if (task != null)
                    speed = task.getAverageSpeed();
                else
                    speed = 0;
            }
        }
        return speed;
    }

    /**
     * Returns 0 both for an entry that is not queued and for one without a task, so the two cases
     * cannot be told apart; getTotalFileLengthInBytes behaves the same way.
     */
    public synchronized long getTransferedFileLengthInBytes(QCL_AudioEntry fileItem)
    {
        long transferFileLength = 0;
        if (mUploadList != null)
        {
            int position = mUploadList.indexOf(fileItem);
            if (position >= 0 && position < mUploadList.size() && fileItem != null)
            {
                UploadTask task = mFileItemToTaskMap.get(fileItem);
                if (task != null)
                    transferFileLength = task.getTransferedFileLengthInBytes();
            }
        }
        return transferFileLength;

    }

    public synchronized long getTotalFileLengthInBytes(QCL_AudioEntry fileItem)
    {
        long totalFileLength = 0;
        if (mUploadList != null)
        {
            int position = mUploadList.indexOf(fileItem);
            if (position >= 0 && position < mUploadList.size() && fileItem != null)
            {
                UploadTask task = mFileItemToTaskMap.get(fileItem);
                if (task != null)
                    totalFileLength = task.getTotalFileLengthBytes();
                else
                    totalFileLength = 0;
            }
        }
        return totalFileLength;

    }

    /**
     * Reads the entry directly without checking the queue, and returns whatever the entry holds,
     * including null.
     */
    public String getInsertTime(QCL_AudioEntry fileItem)
    {
        String insertTime = "";
        if (fileItem != null)
        {
            insertTime = fileItem.getInsertTime();
        }
        return insertTime;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
     }

    @Override
    public void onCreate()
    {
        DebugLog.log("onCreate() called");
        super.onCreate();
                
        try
        {
            // The handler threads are static and created once per process; later onCreate calls
            // reuse them with handlers bound to the new instance. INIT, however, is sent on every onCreate.
            if (mHandlerThread == null)
            {
                mHandlerThread = new android.os.HandlerThread("UploadServiceHandlerThread");
                mHandlerThread.start();
            }
            {
                // A new Handler is made on each creation so that its callback reaches this
                // instance. The old handler's pending messages stay on the shared looper.
                mHandler = new android.os.Handler(mHandlerThread.getLooper(), new android.os.Handler.Callback()
                {
                    public boolean handleMessage(android.os.Message msg)
                    {
                        DebugLog.log("msg.what: "+msg.what);
                        switch (msg.what)
                        {
                            case UploadService.INIT:
                            {
                                try
                                {
                                    // Cleared first so that scheduling passes stay off while the
                                    // restore runs.
                                    mIsInitialized = false;                                    
                                    mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                                    // mHandler's thread handles one message at a time, so this
                                    // pass runs only after INIT returns, when mIsInitialized is
                                    // already true.
                                    mHandler.sendEmptyMessage(MANAGE_UPLOD_QUEUE);
                                    // Restores saved tasks. Each addUploadItem call queues another
                                    // pass, and none of them runs until this message finishes.
                                    TransferTaskDatabaseManager db = new TransferTaskDatabaseManager(UploadService.this, 2);
                                    List<UploadTask> taskList = db.queryAllUploadTask();
                                    UploadTask todoTask = null;
                                    for (int i=0; i<taskList.size(); i++)
                                    {
                                        todoTask = taskList.get(i);
                                        addUploadItem(todoTask.getServer(), todoTask.getFileItem(), todoTask.getFileItem().getTargetPath(), todoTask.getNetworkPolicy(), todoTask.getOverwritePolicy());
                                    }

                                    mShowNotification = true;
                                    mIsInitialized = true;
                                    mIsAppPauseThread = false;
                                    notifyTaskManagerThread();
                                    
                                }
                                catch (Exception e)
                                {
                                    DebugLog.log(e);
                                }
                                break;
                            }
                            // Cancels and clears everything in memory, and shutdownNow interrupts
                            // running uploads. Saved rows are kept for the next INIT.
                            case UploadService.DEINIT:
                            {
                                mShowNotification = false;
                                mIsInitialized = false;
                                mIsAppPauseThread = false;
                                removeAllItems();
                                mThreadPool.shutdownNow();
                                mThreadPool = null;

                                mUploadList.clear();
                                mFileItemToTaskMap.clear();
                                mActiveFutureTaskMap.clear();
                                resetUploadTaskListener();
                                mActiveTaskMap.clear();
                                break;
                            }
                            case UploadService.MANAGE_UPLOD_QUEUE:
                            {
                                // Passes are skipped before initialization and while a server's
                                // tasks have been halted by stopCurrentRunningTaskAndThread.
                                if (mIsInitialized && !mIsAppPauseThread)
                                {
                                    manageUploadQueue();
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
            }
            if(mHandler != null && mHandlerThread != null)
                mHandler.sendEmptyMessage(UploadService.INIT);
            if(mStatusHandlerThread == null)
            {
                mStatusHandlerThread = new android.os.HandlerThread("UploadServiceStatusHandlerThread");
                mStatusHandlerThread.start();
            }
            {
                // Each case hands one message code to its action method. Because the thread is
                // serial, bulk actions do not overlap when they arrive through here.
                mStatusHandler = new android.os.Handler(mStatusHandlerThread.getLooper(), new android.os.Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(android.os.Message msg)
                    {
                        DebugLog.log("Status Handler: "+msg.what);
                        switch(msg.what)
                        {                                
                            case STATUS_START_ALL_INCOMPLETED_TASKS:
                                    actionStartAllIncompletedTasks();
                                break;
                                
                            case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:
                                actionStartAllOverwriteSkippedTasks();
                                break;
                                
                            case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
                                actionStartAllIncompletedWifiPausedTasks();
                                break;
                                
                            case STATUS_STOP_ALL_TASKS:
                                actionStopAllTasks();
                                break;
                                
                            case STATUS_PAUSE_ALL_TASKS:
                                actionPauseAllTasks();
                                break;
                                
                            case STATUS_REMOVE_ALL_COMPLETED_TASKS:
                                actionRemoveAllCompletedTasks();
                                break;

                            case STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
                                changeAllIncompletedTaskPolicy();
                                break;
                                
                            case STATUS_REMOVE_ALL_TASKS:
                                actionRemoveAllTasks();
                                break;
                                
                            case STATUS_REMOVE_ALL_SERVER_TASKS:
                            {
                                QCL_Server serverInfo = (QCL_Server)msg.obj;
                                if(serverInfo != null)
                                    actionRemoveAllServerTasks(serverInfo);
                            }
                                break;
                                
                            case STATUS_CANCEL_ALL_RUNNING_TASKS:
                                actionCancelAllRunningTasks();
                                break;
                            case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
                                actionStartAllIncompletedTasksForce3G();
                                break;
                        }                    
                        return true;
                    }
                });
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Removes the pending delayed re-check first, so it cannot fire a pass between DEINIT and the
     * next INIT. The handler threads are not stopped, so a later onCreate reuses them.
     */
    @Override
    public void onDestroy()
    {
        DebugLog.log("onDestroy() called");
        if(mHandler != null)
            mHandler.removeCallbacks(NotifyManageThreadRunnable);
        if(mHandler != null && mHandlerThread != null)
            mHandler.sendEmptyMessage(UploadService.DEINIT);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent)
    {
        DebugLog.log("onRebind() called");
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        DebugLog.log("onStart() called");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        DebugLog.log("onStartCommand() called");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        DebugLog.log("onUnbind() called");
        return super.onUnbind(intent);
    }

    /**
     * Logs any exception from the recount or from listener callbacks, so it does not escape from
     * update.
     */
    private void showNotification()
    {
        try
        {
            notificationInfo();
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Recounts the queue. Done and skipped count as completed; statuses 3, 9 and 12 count as
     * failed; status 0 counts as waiting; anything else counts only toward total and incomplete.
     * For example, 2 done, 1 skipped, 1 failed and 1 waiting give total 5, completed 3, failed 1,
     * waiting 1 and incomplete 2. Listeners run on whichever thread called this.
     */
    private void notificationInfo()
    {
        if (mUploadList != null)
        {
            int total = mUploadList.size();
            int completed = 0;
            int failed = 0;
            int waiting = 0;
            
            QCL_AudioEntry fileItem = null;

            for (ListIterator<QCL_AudioEntry> iterator = mUploadList.listIterator(); iterator.hasNext();)
            {
                fileItem = iterator.next();
                if (fileItem.getTransferStatus() == 2 || fileItem.getTransferStatus() == 6)
                    completed++;
                else if (fileItem.getTransferStatus() == 9 || fileItem.getTransferStatus() == 3 || fileItem.getTransferStatus() == 12 )
                    failed++;
                else
                {
                    if(fileItem.getTransferStatus() == 0)
                        waiting++;
                }
            }
            
            mTotal = total;
            mCompleted = completed;
            mFailed = failed;
            mWaiting = waiting;
            mIncomplete = total - completed;
            
            TransferStatusUtil.setUploadInfo(Integer.toString(total), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete));
            if (mShowNotification)
                TransferStatusUtil.updateNotification(this, false);
            if(mOnUploadTransferListenerList.size() > 0)
            {
                for(OnUploadTransferListener listener : mOnUploadTransferListenerList)
                {
                    if(listener != null)
                        listener.onUploadTransfer(mIncomplete, getUploadTransferRate());
                }
            }
        }
    }

    /**
     * Insert-or-update keyed by server unique ID and file name: a count of 0 inserts, anything
     * else updates. complete_time is included only when isCompleted is true. A null server is
     * logged and nothing is written, and a new manager is opened and closed on every call.
     */
    private synchronized void writeFileInfoIntoDB(QCL_Server serverInfo, QCL_AudioEntry fileItem, boolean isCompleted, int networkPolicy, int overwritePolicy)
    {
        if(serverInfo == null)
        {
            DebugLog.logE("QCL_Server is null");
            return;
        }
        DebugLog.log("serverInfo.getUniqueID(): "+serverInfo.getUniqueID()+", file.getTargetPath(): "+fileItem.getTargetPath()+", file.getName(): "+fileItem.getName());
        ContentValues values = new ContentValues();
        values.put("server_id", serverInfo.getUniqueID());
        values.put("server_name", serverInfo.getName());
        values.put("server_host", serverInfo.getHost());
        values.put("server_local_ip", serverInfo.getLocalIPstring());
        values.put("server_mycloudnas_name", serverInfo.getMycloudnas());
        values.put("server_ddns", serverInfo.getDdnsListString());
        values.put("server_external_ip", serverInfo.getExternalIP());
        values.put("server_port", serverInfo.getPort());
        values.put("ssl_login", serverInfo.getSSL());
        values.put("user_name", serverInfo.getUsername());
        values.put("password", serverInfo.getPassword());
        values.put("file_size", fileItem.getSize());
        values.put("source_file_name", fileItem.getName());
        values.put("destination_file_name", fileItem.getName());
        values.put("from_path", fileItem.getPath());
        values.put("to_path", fileItem.getTargetPath());
        values.put("task_status", Integer.toString(fileItem.getTransferStatus()));
        values.put("task_action", "Upload");
        values.put("content_type", "File");
        values.put("insert_time", fileItem.getInsertTime());
        values.put("modify_time", fileItem.getTime());
        values.put("network_policy", Integer.valueOf(networkPolicy).toString());
        values.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
        values.put("link_id", fileItem.getLinkID());
        if (isCompleted)
        {
            values.put("complete_time", fileItem.getCompleteTime());
        }
        QCL_UploadDatabaseManager manager = new QCL_UploadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
        int count = manager.getCount(serverInfo.getUniqueID(), fileItem.getName());
        if (count == 0)
        {
            manager.insert(values);
        }
        else
        {
            manager.update(values, serverInfo.getUniqueID(), fileItem.getName(), isCompleted);
        }
        manager.close();
    }

    /**
     * Deletes every saved row for the server's unique ID, whether or not those entries are still
     * in memory.
     */
    private synchronized void deleteByServerIdFromDB(QCL_Server serverInfo)
    {
        QCL_UploadDatabaseManager manager = new QCL_UploadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
        manager.delete(serverInfo.getUniqueID());
        manager.close();
    }
    
    /**
     * Deletes the row matching server ID, target path and file name, or clears the table when
     * deleteAll is true. A null server deletes nothing.
     */
    private synchronized void deleteFileInfoFromDB(QCL_Server serverInfo, QCL_AudioEntry fileItem, boolean deleteAll)
    {
        if(serverInfo == null)
            return;
        
        DebugLog.log("serverInfo.getUniqueID(): "+serverInfo.getUniqueID()+", file.getTargetPath(): "+fileItem.getTargetPath()+", file.getName(): "+fileItem.getName());
        QCL_UploadDatabaseManager manager = new QCL_UploadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);

        if (!deleteAll)
            manager.delete(serverInfo.getUniqueID(), fileItem.getTargetPath(), fileItem.getName());
        else
            manager.deleteAll();
        manager.close();
    }

    /**
     * Clears every saved row in the upload table, whichever server it belongs to.
     */
    private synchronized void deleteAllFileInfoFromDB()
    {
        QCL_UploadDatabaseManager manager = new QCL_UploadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
        manager.deleteAll();
        manager.close();
    }

    // Synchronized like manageUploadQueue, so a task that ends at once is not handled before it
    // is recorded as active (as in DownloadService.update).
    @Override
    public synchronized void update(Observable arg0, Object arg1)
    {
        try
        {
            final UploadTask task = (UploadTask) arg0;
            final TaskResult taskResult = (TaskResult) arg1;
            boolean isCompleted = false;
            if (task != null && taskResult != null)
            {
                // Update the status of the finished upload entry
                int index = mUploadList.indexOf(taskResult.mFileItem);
                // Looks up the result's entry in the list. An entry removed while its task was
                // running gives -1, so nothing is updated except the notification.
                if (index != -1 && index < mUploadList.size())
                {
                    QCL_AudioEntry item = mUploadList.get(index);
                    if (item != null)
                    {
                        DebugLog.log("item.getName(): "+item.getName());
                        // A cancelled task keeps the status set by whoever cancelled it, such as 5
                        // from stopItem or 7 from pauseItem. Otherwise the result code decides:
                        // SUCCESS gives 2, FAILED_WIFI_ONLY 7, AUTHENTICATION_FAILED 9,
                        // FAILED_SSLCERTIFICATE 12, SKIPPED 6, and any other code 3.
                        if (!task.isCancelled())
                        {
                            if (taskResult.getError() == TaskResult.ReturnCode.SUCCESS)
                            {
                                isCompleted = true;
                                item.setTransferStatus(2);
                            }
                            else if (taskResult.getError() == TaskResult.ReturnCode.FAILED_WIFI_ONLY)
                                item.setTransferStatus(7);
                            else if (taskResult.getError() == TaskResult.ReturnCode.AUTHENTICATION_FAILED)
                                item.setTransferStatus(9);
                            else if (taskResult.getError() == TaskResult.ReturnCode.FAILED_SSLCERTIFICATE)
                                item.setTransferStatus(12);
                            else if (taskResult.getError() == TaskResult.ReturnCode.SKIPPED)
                            {
                                isCompleted = true;
                                item.setTransferStatus(6);                            
                            }
                            else
                            {
                                DebugLog.log("item.setTransferStatus QCL_FileListDefineValue.DONE_FAILED");
                                item.setTransferStatus(3);
                            }
                        }
	                    // The task is removed from both active maps whether it finished or was
	                    // cancelled, which frees the slot for the next pass.
	                    mActiveFutureTaskMap.remove(task);
	                    UploadTask runningTask = mActiveTaskMap.remove(item);
	                    if(runningTask != null)
	                        runningTask.setOnUploadTaskListener(null);
                        
                        // Done and skipped entries get a complete time, which
                        // CompleteTimeComparator sorts on and writeFileInfoIntoDB saves only in
                        // this case.
                        if(isCompleted)
                            item.setCompleteTime(getDateTimeNow());
                        writeFileInfoIntoDB(task.getServer(), item, isCompleted, task.getNetworkPolicy(), task.getOverwritePolicy());
                    }
                    else
                    {
                        DebugLog.log("mUploadList.get(index) is null! index: "+index);
                    }
                }
                else
                {
                    DebugLog.log("mUploadList.get(index) out of bound! index: "+index);
                }
                showNotification();
            }
            else
            {
                DebugLog.log("taskFuture.get() is null!");
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        finally
        {
            // Runs even if handling threw, so the queue always moves on to the next entry.
            notifyTaskManagerThread();
        }
    }
    /**
     * isSet false removes the listener; isSet true adds it only if absent, so repeated
     * registration never causes duplicate callbacks.
     */
    public void setOnUploadTransferListener(OnUploadTransferListener listener, boolean isSet)
    {
        if(!isSet)
            mOnUploadTransferListenerList.remove(listener);
        else if(!mOnUploadTransferListenerList.contains(listener))
            mOnUploadTransferListenerList.add(listener);
    }
    /**
     * Returns the average speed of the first active task found with a positive speed, or 0 when
     * there is none.
     */
    private float getUploadTransferRate()
    {
        UploadTask task = null;
        mTransferRate = 0;
        
        if(mActiveTaskMap.size() > 0)
        {
            Iterator<Map.Entry<QCL_AudioEntry, UploadTask>> iter = mActiveTaskMap.entrySet().iterator(); 
            while(iter.hasNext())
            {
                Map.Entry<QCL_AudioEntry, UploadTask> entry = (Map.Entry<QCL_AudioEntry, UploadTask>)iter.next();
                task = entry.getValue();
                if(task != null && task.getAverageSpeed() > 0)
                {
                    mTransferRate = task.getAverageSpeed();
                    break;
                }
            }                
        }

        return mTransferRate;
    }
    /**
     * Detaches the progress listener from every active task, so no further rates reach clients
     * after a clear.
     */
    private void resetUploadTaskListener()
    {
        if(mActiveTaskMap.size() > 0)
        {
            Iterator<Map.Entry<QCL_AudioEntry, UploadTask>> iter = mActiveTaskMap.entrySet().iterator(); 
            while(iter.hasNext())
            {
                Map.Entry<QCL_AudioEntry, UploadTask> entry = (Map.Entry<QCL_AudioEntry, UploadTask>)iter.next();
                UploadTask uploadTask = entry.getValue();
                if(uploadTask != null)
                    uploadTask.setOnUploadTaskListener(null);
            }
        }
    }
    
    /**
     * Posted with a delay by manageUploadQueue to re-check the queue. manageUploadQueue and
     * onDestroy remove it.
     */
    private final Runnable NotifyManageThreadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                notifyTaskManagerThread();
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }            
        }
    };
    
    /**
     * Forwards each running task's rate to the listeners, together with the mIncomplete value from
     * the last recount. It is attached on submit and detached when the task stops, pauses, is
     * removed or finishes.
     */
    private UploadTask.OnUploadTaskListener mOnUploadTaskListener = new UploadTask.OnUploadTaskListener()
    {
        
        @Override
        public void onUploadTask(float transferRate)
        {
            if(mOnUploadTransferListenerList.size() <= 0)
                return;

            for(OnUploadTransferListener listener : mOnUploadTransferListenerList)
            {
                if(listener != null)
                    listener.onUploadTransfer(mIncomplete, transferRate);
            }
        }
    };
}
