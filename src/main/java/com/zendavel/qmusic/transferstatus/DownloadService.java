/*
 * Keeps a queue of music downloads from servers, runs each one as a DownloadTask, and records
 * every task in a transfer-task database so the queue can be rebuilt. Queued items live in the
 * static mDownloadList, and each is mapped to its task in mFileItemToTaskMap. Running tasks are
 * also held in mActiveTaskMap, and their futures in mActiveFutureTaskMap. A handler thread reloads
 * stored tasks on INIT, then runs manageDownloadQueue on each MANAGE_DOWNLOAD_QUEUE message,
 * starting at most one waiting manual task and one waiting auto task. Each task reports back
 * through update(), which sets the item's status, persists it and asks for another queue pass.
 * Bulk actions are posted to a second status thread and skipped while another one is still
 * running.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.DefineValue;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements Observer because every DownloadTask created in addDownloadItem registers this service
 * as its observer, so task results reach update(). Most state is in static fields, so it is shared
 * by every instance and is not reset by a new onCreate; only DEINIT and the remove methods clear
 * it.
 */
public class DownloadService extends Service implements Observer {

    /**
     * What mHandler does for each message: INIT builds the pools and reloads stored tasks, DEINIT
     * tears them down, and MANAGE_DOWNLOAD_QUEUE runs one queue pass.
     */
    public static final int INIT = 0;
    public static final int DEINIT = 1;
    public static final int MANAGE_DOWNLOAD_QUEUE = 2;
    /**
     * Message codes for mStatusHandler. Each public bulk method posts one of them, and the status
     * thread then calls the matching private action method.
     */
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
    private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
    private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
    private static final int STATUS_STOP_ALL_TASKS = 3;
    private static final int STATUS_PAUSE_ALL_TASKS = 4;
    private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
    private static final int STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
    private static final int STATUS_REMOVE_ALL_TASKS = 7;
    private static final int STATUS_REMOVE_ALL_SERVER_TASKS = 9;
    private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
    private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;
    /**
     * Both pools get this many threads, so each pool runs one task at a time; any further
     * submitted task waits in the pool's own queue.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 1;
    public static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;
    private final static String DATABASE_NAME = "qmusic_db";
    private final static int DATABASE_VERSION = 4;
    /**
     * Name, counter and extension for a duplicate name: base "song", count 2 and extension ".mp3"
     * give "song(2).mp3".
     */
    private static final String RENAME_DUPLICATE_FILE_FORMAT = "%s(%d)%s";
    /**
     * Manual and auto downloads use separate pools, so a running auto download never holds up a
     * manual one, and the reverse.
     */
    private static ThreadPoolExecutor mManualDlThreadPool;
    private static ThreadPoolExecutor mAutoDlThreadPool; // for auto download only
    /**
     * Every queued item, in insertion order. Lookups by indexOf depend on QCL_AudioEntry equality,
     * and the display order is built later by sorting.
     */
    private static CopyOnWriteArrayList<QCL_AudioEntry> mDownloadList = new CopyOnWriteArrayList<>(
            new ArrayList<QCL_AudioEntry>());
    /**
     * Task for every queued item; an item with no entry here is ignored by most counts and views.
     */
    private static ConcurrentHashMap<QCL_AudioEntry, DownloadTask> mFileItemToTaskMap = new ConcurrentHashMap<>();
    /**
     * Items whose tasks have been submitted and have not yet finished, stopped or been removed.
     * manageDownloadQueue counts these per kind to decide whether a new task may start.
     */
    private static ConcurrentHashMap<QCL_AudioEntry, DownloadTask> mActiveTaskMap = new ConcurrentHashMap<>();
    /**
     * Future for each running task, so that stop, pause and remove can cancel it with an
     * interrupt.
     */
    private static ConcurrentHashMap<DownloadTask, Future<TaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<>();
    public static int NF_ID = 2;
    /**
     * Snapshot counts, recomputed only by notificationInfo; the getters return these values rather
     * than counting afresh.
     */
    private static int mTotal = 0;
    private static int mCompleted = 0;
    private static int mFailed = 0;
    private static int mWaiting = 0;
    private static int mIncomplete = 0;
    private static float mTransferRate = 0;
    /**
     * Position in QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS. It
     * moves up after each automatic retry and goes back to 0 whenever an item is added.
     */
    private static int mRetryThresholdIndex = 0;
    private static boolean mIsInitialized = false;
    /**
     * While true, MANAGE_DOWNLOAD_QUEUE passes do nothing. stopCurrentRunningTaskAndThread sets
     * it; INIT, DEINIT and startAllIncompletedNotStopTasksAndThread clear it.
     */
    private static boolean mIsAppPauseThread = false;
    private static HandlerThread mHandlerThread = null;
    private static Handler mHandler = null;
    private static HandlerThread mStatusHandlerThread = null;
    private static Handler mStatusHandler = null;
    private final IBinder mBinder = new DownloadServiceBinder();
    /**
     * Uptime in milliseconds when the current retry window began. It is reset whenever a task
     * starts or failed items are retried.
     */
    private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
    private Context mAppContext = null;

    /**
     * Guard that makes a bulk action return at once if another bulk action has not yet finished.
     */
    private boolean mPreviousActionCompleted = true;

    /**
     * Incomplete items split by download kind, recomputed by notificationInfo alongside
     * mIncomplete.
     */
    private int mIncompleteAutoDlCount = 0;
    private int mIncompleteManualDlCount = 0;

    /**
     * Items chosen by the last queue pass for each kind. They are null when that kind already had
     * an active task or nothing was waiting.
     */
    private QCL_AudioEntry mDownloadingManualDlItem = null;
    private QCL_AudioEntry mDownloadingAutoDlItem = null;

    private List<OnDownloadTransferListener> mOnDownloadTransferListenerList = new CopyOnWriteArrayList<>();

    /**
     * Installed on each started task. It forwards the task's current rate to every registered
     * listener, paired with the current mIncomplete count.
     */
    private DownloadTask.OnDownloadTaskListener mOnDownloadTaskListener = new DownloadTask.OnDownloadTaskListener() {
        @Override
        public void onDownloadTask(float transferRate) {
            if (mOnDownloadTransferListenerList.size() <= 0) {
                return;
            }
            for (OnDownloadTransferListener onDownloadTransferListener : mOnDownloadTransferListenerList) {
                if (onDownloadTransferListener != null) {
                    onDownloadTransferListener.onDownloadTransfer(mIncomplete, transferRate);
                }
            }
        }
    };

    /**
     * Posted with a delay to run a later queue pass while failed items wait for a retry. Each
     * queue pass and onDestroy remove it, so at most one is pending.
     */
    private final Runnable NotifyManageThreadRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                notifyTaskManagerThread();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Clients bind to get DownloadServiceBinder and then call this service's methods directly.
     */
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The application context is used for database managers and notifications, so they do not
        // hold on to the service itself.
        mAppContext = getApplicationContext();

        try {

            // create and set up threads
            mHandlerThread = new HandlerThread("DownloadServiceHandlerThread");
            // The looper must be running before the Handler below can be built on it.
            mHandlerThread.start();


            // All INIT, DEINIT and queue messages run one at a time on this thread, so queue
            // passes never overlap each other or start-up.
            mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {

                public boolean handleMessage(Message msg) {

                    switch (msg.what) {

                        case INIT: {

                            // Kept false while pools and stored tasks load, so any queue message
                            // handled in the meantime does nothing.
                            mIsInitialized = false;


                            try {

                                // The pools are recreated on every INIT, since DEINIT shuts them
                                // down for good.
                                mManualDlThreadPool = (ThreadPoolExecutor) Executors
                                        .newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                                mAutoDlThreadPool = (ThreadPoolExecutor) Executors
                                        .newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                                // This message waits behind the INIT being handled, so it is
                                // processed only after mIsInitialized becomes true below.
                                mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
                                // Stored tasks are re-added through the overload that takes
                                // policies directly. That way no duplicate-file check or rename is
                                // repeated, and nothing is written back to the database. Each call
                                // also sends a queue message.
                                final TransferTaskDatabaseManager dlDBMgr = new TransferTaskDatabaseManager(DownloadService.this, 1);
                                final ArrayList<DownloadTask> dlTaskList = dlDBMgr.queryAllDownloadTask();
                                for (DownloadTask task : dlTaskList) {
                                    addDownloadItem(task.getServer(),
                                            task.getFileItem(),
                                            task.getFileItem().getPath(),
                                            task.getNetworkPolicy(),
                                            task.getOverwritePolicy(),
                                            task.isAutoDownload(),
                                            null);
                                }

                            } catch (Exception e) {

                                DebugLog.log(e);
                            }

                            // Set even if loading threw, so the service still accepts new
                            // downloads with whatever was reloaded.
                            mIsInitialized = true;
                            mIsAppPauseThread = false;
                            notifyTaskManagerThread();

                            break;
                        }

                        case DEINIT: {
                            try {

                                // shutdownNow interrupts the running tasks. The task listeners are
                                // detached before mActiveTaskMap is cleared, because
                                // resetDownloadTaskListener walks that map.
                                mIsInitialized = false;
                                mIsAppPauseThread = false;
                                mManualDlThreadPool.shutdownNow();
                                mAutoDlThreadPool.shutdownNow();
                                mDownloadList.clear();
                                mFileItemToTaskMap.clear();
                                mActiveFutureTaskMap.clear();
                                resetDownloadTaskListener();
                                mActiveTaskMap.clear();

                            } catch (Exception e) {

                                DebugLog.log(e);
                            }

                            break;
                        }

                        case MANAGE_DOWNLOAD_QUEUE: {
                            // Queue passes are ignored during start-up, after DEINIT, and while
                            // stopCurrentRunningTaskAndThread has paused the queue.
                            if (mIsInitialized && !mIsAppPauseThread) {
                                manageDownloadQueue();
                            }
                        }
                        break;
                    }

                    return true;
                }
            });

            // Start-up work runs on the handler thread rather than in onCreate.
            if (mHandler != null && mHandlerThread != null) {

                mHandler.sendEmptyMessage(INIT);
            }

            // The status handler is static, created here when absent and released in onDestroy.
            // mHandler is recreated on every onCreate.
            if (mStatusHandlerThread == null && mStatusHandler == null) {
                // Bulk actions get their own thread, so a long stop or remove-all does not hold up
                // queue passes on mHandler.
                mStatusHandlerThread = new HandlerThread("DownloadServiceStatusHandlerThread");
                mStatusHandlerThread.start();
                mStatusHandler = new Handler(mStatusHandlerThread.getLooper(),
                        new Handler.Callback() {

                            public boolean handleMessage(Message msg) {
                                DebugLog.log("Status Handler: " + msg.what);
                                switch (msg.what) {
                                    case STATUS_START_ALL_INCOMPLETED_TASKS: {
                                        actionStartAllIncompleteTasks();
                                        break;
                                    }
                                    case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS: {
                                        actionStartAllIncompletedWifiPausedTasks();
                                        break;
                                    }
                                    case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G: {
                                        actionStartAllIncompletedTasksForce3G();
                                        break;
                                    }
                                    case STATUS_PAUSE_ALL_TASKS: {
                                        actionPauseAllTasks();
                                        break;
                                    }
                                    case STATUS_STOP_ALL_TASKS: {
                                        actionStopAllTasks();
                                        break;
                                    }
                                    case STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY: {
                                        changeAllIncompletedTaskPolicy();
                                        break;
                                    }
                                    case STATUS_REMOVE_ALL_COMPLETED_TASKS: {
                                        actionRemoveAllCompletedTasks();
                                        break;
                                    }
                                    case STATUS_REMOVE_ALL_TASKS: {
                                        actionRemoveAllTasks();
                                        break;
                                    }
                                    case STATUS_REMOVE_ALL_SERVER_TASKS:
                                        // The server travels in msg.obj, as set by
                                        // removeAllServerTasks; a null server is dropped here.
                                        QCL_Server server = (QCL_Server) msg.obj;
                                        if (server != null) {
                                            actionRemoveAllServerTasks(server);
                                        }
                                        break;
                                }
                                return true;
                            }
                        }
                );
            }

        } catch (Exception e1) {

            DebugLog.log(e1);
        }
    }

    @Override
    public void onDestroy() {

        if (mHandler != null) {
            // Drops any pending delayed retry pass, so it cannot be queued after DEINIT.
            mHandler.removeCallbacks(NotifyManageThreadRunnable);
        }

        // have to release thread pool instance because we don't want to leave
        // threads active
        if (mHandler != null && mHandlerThread != null) {
            // DEINIT is queued before quitSafely, so it is still handled, while delayed messages
            // not yet due are dropped.
            mHandler.sendEmptyMessage(DEINIT);
            mHandlerThread.quitSafely();
        }

        if (mStatusHandlerThread != null) {
            // Both fields are nulled, so the public bulk methods fall back to running their action
            // inline after the service is destroyed.
            mStatusHandlerThread.quitSafely();
            mStatusHandlerThread = null;
            mStatusHandler = null;
        }

        super.onDestroy();
    }

    /**
     * A task's result, on its pool thread. Synchronized like manageDownloadQueue: a task that ends
     * at once (out of space, already complete on a busy phone) is not handled before startTask has
     * recorded it as active, which would leave it active and hold up the queue.
     */
    public synchronized void update(Observable observable, Object object) {

        try {
            // The observable is the finished DownloadTask, and the argument is its TaskResult,
            // which names the item it finished.
            DownloadTask task = (DownloadTask) observable;
            TaskResult taskFuture = (TaskResult) object;
            if (task != null && taskFuture != null) {
                // The item is found by equality in mDownloadList. If it has been removed
                // meanwhile, nothing is updated, but the queue is still nudged in finally.
                int index = mDownloadList.indexOf(taskFuture.mFileItem);
                boolean showNotification = false;
                if (index != -1 && index < mDownloadList.size()) {
                    QCL_AudioEntry item = mDownloadList.get(index);
                    if (item != null) {
                        DebugLog.log("item.getName(): " + item.getDestFileName());
                        boolean bUpdateDB = false;
                        boolean succeed = false;
                        // A cancelled task keeps whatever status stop, pause or remove already
                        // gave the item, but is still taken out of the active maps below.
                        if (!task.isCancelled()) {
                            if (taskFuture.getError() == TaskResult.ReturnCode.SUCCESS) {
                                // On success the status becomes 2, and the song is written to the
                                // downloaded-audio database under the server's MAC0.
                                item.setTransferStatus(2);
                                new DownloadedAudioDatabaseManager(mAppContext)
                                        .writeAudioInfo(task.getServer().getMAC0(), item);
                                bUpdateDB = true;
                                succeed = true;
                                showNotification = true;
                            } else if (taskFuture.getError() == TaskResult.ReturnCode.SKIPPED) {
                                // A skipped result counts as success for the completion count and
                                // the completion time.
                                bUpdateDB = true;
                                succeed = true;
                                showNotification = true;
                                item.setTransferStatus(6);
                            } else if (taskFuture.getError() == TaskResult.ReturnCode.FAILED_WIFI_ONLY) {
                                item.setTransferStatus(7);
                            } else if (taskFuture.getError() == TaskResult.ReturnCode.AUTHENTICATION_FAILED) {
                                item.setTransferStatus(9);
                            } else if (taskFuture.getError() == TaskResult.ReturnCode.FAILED_SSLCERTIFICATE) {
                                item.setTransferStatus(12);
                            } else if (taskFuture.getError() == TaskResult.ReturnCode.INSUFFICIENT_SPACE) {
                                item.setTransferStatus(13);
                                // Out of space and a missing folder also raise a failure
                                // notification; the other error codes only set the item's status.
                                TransferStatusUtil.showDownloadFailNotification(mAppContext, R.string.str_out_of_space);
                            } else if (taskFuture.getError() == TaskResult.ReturnCode.PATH_NOT_EXIST) {
                                item.setTransferStatus(17);
                                TransferStatusUtil.showDownloadFailNotification(mAppContext, R.string.folder_does_not_exist);
                            } else {
                                DebugLog.log("item.getTransferStatus() = QCL_FileListDefineValue.DONE_FAILED");
                                item.setTransferStatus(3);
                            }
                        }

                        // Listeners of DownloadStatusManager hear about every result, cancelled
                        // ones included.
                        DownloadStatusManager.getInstance().onDownloadStatusUpdated(task, taskFuture, item);

                        // Freeing the active slot lets the queue pass in finally start the next
                        // waiting item of this kind.
                        mActiveFutureTaskMap.remove(task);
                        DownloadTask taskItem = mActiveTaskMap.remove(item);
                        if (taskItem != null) {
                            taskItem.setOnDownloadTaskListener(null);
                        }

                        // Completion time uses the same fixed format as insert time, so
                        // CompleteTimeComparator can order the values as strings.
                        if (succeed) {
                            item.setCompleteTime(getDateTimeNow());
                        }

                        // bUpdateDB is true only for success or skip, so complete_time is written
                        // to the database only in those cases.
                        writeFileInfoIntoDB(task.getServer(), item, bUpdateDB, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());

                    } else {
                        DebugLog.log("mDownloadList.get(index) is null! index: " + index);
                    }
                } else {
                    DebugLog.log("mDownloadList.get(index) out of bound! index: " + index);
                }

                if (showNotification) {
                    // Raised once per success or skip, before the counts and notification are
                    // refreshed.
                    DownloadManager.increaseDownloadDisplayCompleteCount();
                }

                showNotification(showNotification);

            } else {
                DebugLog.log("taskFuture.get() is null!");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            // Runs even after an exception, so one bad result cannot stop the queue.
            notifyTaskManagerThread();
        }
    }

    public boolean isInitialized() {

        return mIsInitialized;
    }

    /**
     * Builds the list shown to users: an auto group, a manual group and a completed group, each
     * headed by a separator entry. For example, one auto item, no manual items and two completed
     * items give [separator 5, auto, separator 2, completed, completed]. Items without a task are
     * left out.
     */
    public ArrayList<QCL_AudioEntry> getDownloadList() {

        ArrayList<QCL_AudioEntry> list = new ArrayList<>();

        if (mDownloadList != null && mDownloadList.size() > 0) {

            ArrayList<QCL_AudioEntry> arrayListCompletedFiles = new ArrayList<>();
            ArrayList<QCL_AudioEntry> arrayListManualFiles = new ArrayList<>();
            ArrayList<QCL_AudioEntry> arrayListAutoFiles = new ArrayList<>();

            for (QCL_AudioEntry fileItem : mDownloadList) {

                DownloadTask task = mFileItemToTaskMap.get(fileItem);
                if (task == null) {
                    continue;
                }
                // Completed items report their full length as transferred, so they show finished
                // progress. Skipped items report 0 bytes.
                if (fileItem.getTransferStatus() == 2) {
                    task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
                    fileItem.setListType(3);
                    arrayListCompletedFiles.add(fileItem);
                    continue;
                } else if (fileItem.getTransferStatus() == 6) {
                    task.setTransferedFileLengthInBytes(0);
                    fileItem.setListType(3);
                    arrayListCompletedFiles.add(fileItem);
                    continue;
                }

                if (task.isAutoDownload()) {
                    fileItem.setListType(4);
                    arrayListAutoFiles.add(fileItem);
                } else {
                    fileItem.setListType(0);
                    arrayListManualFiles.add(fileItem);
                }
            }
            // The auto and manual groups are sorted newest insert time first; the completed group
            // is sorted oldest completion first.
            Collections.sort(arrayListAutoFiles, new LastInsertTimeComparator());
            Collections.sort(arrayListManualFiles, new LastInsertTimeComparator());
            Collections.sort(arrayListCompletedFiles, new CompleteTimeComparator());

            // Separators are blank entries marked only by list type, and each is added only when
            // its group has items.
            if (arrayListAutoFiles.size() > 0) {
                QCL_AudioEntry separator_bar = new QCL_AudioEntry();
                separator_bar.setListType(5);
                list.add(separator_bar);
            }
            list.addAll(arrayListAutoFiles);

            if (arrayListManualFiles.size() > 0) {
                QCL_AudioEntry separator_bar = new QCL_AudioEntry();
                separator_bar.setListType(1);
                list.add(separator_bar);
            }
            list.addAll(arrayListManualFiles);

            if (arrayListCompletedFiles.size() > 0) {
                QCL_AudioEntry separator_bar = new QCL_AudioEntry();
                separator_bar.setListType(2);
                list.add(separator_bar);
            }
            list.addAll(arrayListCompletedFiles);

        }

        return list;
    }

    /**
     * Returns the status of the newest queued entry with the same link ID on the same server, or
     * -1 if there is none. With entries inserted at 10:00:00 and 10:05:00, the 10:05:00 entry
     * wins. Because the test is <=, equal times go to the entry later in the list.
     */
    public synchronized int getItemTransferStatus(QCL_Server activeServer, QCL_AudioEntry fileItem) {
        int retID = -1;
        QCL_AudioEntry fileItemTmp = null;
        if (activeServer == null ||
                fileItem == null ||
                mDownloadList.size() <= 0) {
            return retID;
        }
        for (QCL_AudioEntry qclFile : mDownloadList) {
            if (!(fileItem.getLinkID().equals(qclFile.getLinkID()))) {
                continue;
            }
            DownloadTask task = mFileItemToTaskMap.get(qclFile);
            if (task != null && task.getServer() != null &&
                    task.getServer().getUniqueID().equals(activeServer.getUniqueID())) {
                if (fileItemTmp == null) {
                    fileItemTmp = qclFile;
                } else {
                    if (fileItemTmp.getInsertTime().toLowerCase().compareTo(qclFile.getInsertTime().toLowerCase()) <= 0) {
                        fileItemTmp = qclFile;
                    }
                }
            }
        }

        if (fileItemTmp != null) {
            retID = fileItemTmp.getTransferStatus();
        }

        return retID;
    }

    /**
     * Reports the speed of the first active task found with a positive average speed, not a sum.
     * When a manual and an auto task both run, only one of their speeds is reported.
     */
    private float getDownloadTransferRate() {
        mTransferRate = 0;

        if (mActiveTaskMap.size() <= 0) {
            return mTransferRate;
        }
        Iterator<Map.Entry<QCL_AudioEntry, DownloadTask>> iterator = mActiveTaskMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<QCL_AudioEntry, DownloadTask> entry = iterator.next();
            DownloadTask task = entry.getValue();
            if (task != null && task.getAverageSpeed() > 0) {
                mTransferRate = task.getAverageSpeed();
                break;
            }
        }
        return mTransferRate;
    }

    public SummaryInfo getDownloadStatusInfo() {
        String speedString = "";
        mTransferRate = 0;

        if (mActiveTaskMap.size() > 0) {
            Iterator<Map.Entry<QCL_AudioEntry, DownloadTask>> iterator = mActiveTaskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<QCL_AudioEntry, DownloadTask> entry = iterator.next();
                DownloadTask task = entry.getValue();
                if (task != null && task.getAverageSpeed() > 0) {
                    mTransferRate = task.getAverageSpeed();
                    break;
                }
            }
        }
        // The rate is truncated to whole bytes, and "/s" is added to the library's size string.
        speedString = QCL_FileSizeConvert.convertToStringRepresentation(this, (long) mTransferRate) + "/s";
        // Counts come from the last notificationInfo snapshot, not from a fresh count.
        SummaryInfo info = new SummaryInfo(Integer.toString(mTotal),
                Integer.toString(mCompleted),
                Integer.toString(mFailed),
                Integer.toString(mIncomplete),
                speedString);

        return info;
    }

    public QCL_AudioEntry getCrtDownloadingManualDlItem() {

        return mDownloadingManualDlItem;
    }

    public QCL_AudioEntry getCrtDownloadingAutoDlItem() {

        return mDownloadingAutoDlItem;
    }

    public DownloadTask getTask(QCL_AudioEntry item) {

        if (mFileItemToTaskMap != null) {
            return mFileItemToTaskMap.get(item);
        } else {
            return null;
        }
    }

    // Returns the waiting item of the given download type with the latest insert time.
    private QCL_AudioEntry getFirstWaitingItem(boolean isAutoDownload) {

        QCL_AudioEntry item = null;

        if (mDownloadList != null && mDownloadList.size() > 0) {

            ArrayList<QCL_AudioEntry> arrayListFiles = new ArrayList<>();

            for (QCL_AudioEntry fileItem : mDownloadList) {

                DownloadTask task = mFileItemToTaskMap.get(fileItem);
                if (task != null && task.isAutoDownload() == isAutoDownload && fileItem.getTransferStatus() == 0) {
                    // only waiting items may trigger the transferring of a task
                    task.setTransferedFileLengthInBytes(task.getTransferedFileLengthInBytes());
                    arrayListFiles.add(fileItem);
                }
            }
            // Newest first, so a queue holding items inserted at 10:00:00 and 10:05:00 starts the
            // 10:05:00 one. Later additions therefore run before earlier ones.
            Collections.sort(arrayListFiles, new LastInsertTimeComparator());
            if (arrayListFiles.size() > 0) {
                item = arrayListFiles.get(0);
            }
        }
        return item;
    }

    public String getServerName(QCL_AudioEntry item) {

        String serverName = null;

        if (mDownloadList != null) {

            int index = mDownloadList.indexOf(item);
            if (index >= 0 && index < mDownloadList.size() && item != null) {

                DownloadTask task = mFileItemToTaskMap.get(item);
                if (task != null) {

                    serverName = task.getServerName();
                }
            }
        }

        return serverName;
    }

    /**
     * Returns -1 when the item is not queued, and 0 when it is queued but has no task.
     */
    public int getProgress(QCL_AudioEntry item) {

        int progress = -1;

        if (mDownloadList != null) {

            int index = mDownloadList.indexOf(item);
            if (index >= 0 && index < mDownloadList.size() && item != null) {

                DownloadTask task = mFileItemToTaskMap.get(item);
                if (task != null) {

                    progress = task.getProgress();
                } else {
                    progress = 0;
                }
            }
        }

        return progress;
    }

    /**
     * Same sentinels as getProgress: -1 when not queued, 0 when there is no task.
     */
    public float getAverageSpeed(QCL_AudioEntry item) {

        float averageSpeed = -1;

        if (mDownloadList != null) {

            int index = mDownloadList.indexOf(item);
            if (index >= 0 && index < mDownloadList.size() && item != null) {

                DownloadTask task = mFileItemToTaskMap.get(item);
                if (task != null) {

                    averageSpeed = task.getAverageSpeed();
                } else {
                    averageSpeed = 0;
                }
            }
        }

        return averageSpeed;
    }

    /**
     * A zero-padded, fixed-width format, so comparing these strings as text gives the same order
     * as comparing the times they stand for.
     */
    private String getDateTimeNow() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }

    /**
     * Returns 0 both for an unknown item and for one that has not started.
     */
    public long getTransferedFileLengthInBytes(QCL_AudioEntry item) {

        long transferedFileLengthInBytes = 0;

        if (mDownloadList != null) {

            int index = mDownloadList.indexOf(item);
            if (index >= 0 && index < mDownloadList.size() && item != null) {

                DownloadTask task = mFileItemToTaskMap.get(item);
                if (task != null) {

                    transferedFileLengthInBytes = task.getTransferedFileLengthInBytes();
                }
            }
        }

        return transferedFileLengthInBytes;
    }

    public long getTotalFileLengthInBytes(QCL_AudioEntry item) {

        long totalFileLengthInBytes = 0;

        if (mDownloadList != null) {

            int index = mDownloadList.indexOf(item);
            if (index >= 0 && index < mDownloadList.size() && item != null) {

                DownloadTask task = mFileItemToTaskMap.get(item);
                if (task != null) {

                    totalFileLengthInBytes = task.getTotalFileLengthBytes();

                }
            }
        }

        return totalFileLengthInBytes;
    }

    public String getInsertTime(QCL_AudioEntry item) {

        String itemInsertTime = "";

        if (item != null) {

            itemInsertTime = item.getInsertTime();
        }

        return itemInsertTime;
    }

    /**
     * These getters return the counts stored by the last notificationInfo call.
     */
    public int getFileTotalCount() {

        return mTotal;
    }

    public int getFileCompletedCount() {

        return mCompleted;
    }

    public int getFileFailedCount() {

        return mFailed;
    }

    public int getFileWaitingCount() {

        return mWaiting;
    }

    public int getFileIncompleteCount() {

        return mIncomplete;
    }

    public int getFileIncompleteAutoDownloadCount() {

        return mIncompleteAutoDlCount;
    }

    public int getFileIncompleteManualDownloadCount() {

        return mIncompleteManualDlCount;
    }

    /**
     * Adding is skipped for a listener already present, so a repeated register does not cause
     * double callbacks.
     */
    public void setOnDownloadTransferListener(OnDownloadTransferListener listener, boolean register) {

        if (!register) {

            mOnDownloadTransferListenerList.remove(listener);

        } else {

            if (!mOnDownloadTransferListenerList.contains(listener)) {

                mOnDownloadTransferListenerList.add(listener);
            }
        }

    }

    /**
     * Needs onCreate to have built mHandler. The pass itself runs later on the handler thread.
     */
    public void notifyTaskManagerThread() {

        mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
    }

    /**
     * True while any queued item is neither completed (2) nor skipped (6), by the last count.
     */
    public synchronized boolean isWorking() {

        return mIncomplete > 0;
    }

    /**
     * True if any queued item with a task belongs to a server with the same unique ID.
     */
    public synchronized boolean hasTasks(QCL_Server activeServer) {
        if (activeServer == null ||
                mDownloadList.size() <= 0) {
            return false;
        }
        for (QCL_AudioEntry qclFile : mDownloadList) {
            DownloadTask task = mFileItemToTaskMap.get(qclFile);
            if (task == null) {
                continue;
            }
            QCL_Server server = task.getServer();
            if (server != null && server.getUniqueID().equals(activeServer.getUniqueID())) {
                return true;
            }
        }
        return false;
    }

    /*
     * Starts the first waiting manual and auto download when no task of that kind is active.
     * If nothing is waiting while the network is available, failed tasks are periodically
     * reset to waiting with growing retry intervals.
     */
    public synchronized void manageDownloadQueue() {
        // When the list is empty, the current-item fields are just cleared and no retry is
        // scheduled.
        if (mDownloadList.size() > 0) {
            DebugLog.log(
                    "mManualDlThreadPool.getActiveCount(): " + mManualDlThreadPool.getActiveCount() + "\n" +
                            "mManualDlThreadPool.getQueue().size(): " + mManualDlThreadPool.getQueue().size() + "\n" +
                            "mAutoDlThreadPool.getActiveCount(): " + mAutoDlThreadPool.getActiveCount() + "\n" +
                            "mAutoDlThreadPool.getQueue().size(): " + mAutoDlThreadPool.getQueue().size() + "\n" +
                            "mActiveFutureTaskMap.size(): " + mActiveFutureTaskMap.size() + "\n" +
                            "mActiveTaskMap.size(): " + mActiveTaskMap.size()
            );
            List<Map.Entry<QCL_AudioEntry, DownloadTask>> manualDownloadList = new ArrayList<>();
            List<Map.Entry<QCL_AudioEntry, DownloadTask>> autoDownloadList = new ArrayList<>();
            boolean bHasManualDlCandidates = false;
            boolean bHasAutoDlCandidates = false;

            // Active tasks are counted by kind; a kind may start a new task only if it has none
            // active.
            for (Map.Entry<QCL_AudioEntry, DownloadTask> entry : mActiveTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                if (task.isAutoDownload()) {
                    autoDownloadList.add(entry);
                } else {
                    manualDownloadList.add(entry);
                }
            }
            if (manualDownloadList.size() < 1) {
                bHasManualDlCandidates = true;
            }
            if (autoDownloadList.size() < 1) {
                bHasAutoDlCandidates = true;
            }

            if (bHasAutoDlCandidates || bHasManualDlCandidates) {

                QCL_AudioEntry manualDownloadFileItem = null;
                QCL_AudioEntry autoDownloadFileItem = null;

                if (bHasManualDlCandidates) {
                    manualDownloadFileItem = getFirstWaitingItem(false);
                    // The current-item field is set even when nothing is waiting, in which case it
                    // becomes null.
                    mDownloadingManualDlItem = manualDownloadFileItem;
                } else {
                    mDownloadingManualDlItem = null;
                }
                if (bHasAutoDlCandidates) {
                    autoDownloadFileItem = getFirstWaitingItem(true);
                    mDownloadingAutoDlItem = autoDownloadFileItem;
                } else {
                    mDownloadingAutoDlItem = null;
                }
                if (mHandler != null) {
                    // Any pending delayed pass is dropped before deciding afresh, so at most one
                    // is ever pending.
                    mHandler.removeCallbacks(NotifyManageThreadRunnable);
                }

                if (manualDownloadFileItem != null || autoDownloadFileItem != null) {
                    // Starting a task opens a new retry window, so the retry delay counts from the
                    // last start.
                    mAutoRetryStartPeriod = SystemClock.uptimeMillis();

                    if (manualDownloadFileItem != null) {

                        startTask(manualDownloadFileItem);
                    }

                    if (autoDownloadFileItem != null) {

                        startTask(autoDownloadFileItem);
                    }
                } else {
                    // Retry path: nothing is waiting, the network is up and some item is
                    // unfinished. Once the window has lasted longer than the threshold at the
                    // current index, items that failed with status 3, 9 or 12 go back to waiting.
                    // The index then moves up, stopping at the last threshold, so waits grow:
                    // first threshold[0], then threshold[1], and so on.
                    float duration = (SystemClock.uptimeMillis() - mAutoRetryStartPeriod) / 1000.0f; // in seconds
                    if (CommonResource.checkNetworkAvailable(this, null) && !areAllItemsDownloaded()) {
                        if ((duration > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex])) {
                            resetAllFailedTaskToWaiting();
                            mAutoRetryStartPeriod = SystemClock.uptimeMillis();
                            if (mRetryThresholdIndex < QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1) {
                                mRetryThresholdIndex++;
                            }
                        }
                        if (mHandler != null) {
                            // The threshold is in seconds, hence the factor of 1000. The check
                            // repeats while the network is up and unfinished items remain.
                            mHandler.postDelayed(NotifyManageThreadRunnable, 1000 * QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]);
                        }
                    }
                }
            }

        } else {
            mDownloadingManualDlItem = null;
            mDownloadingAutoDlItem = null;
        }
    }

    /**
     * Entry point for new downloads. It stamps the item as waiting, reads the network policy from
     * preferences, and uses the rename-existing overwrite rule. It then either claims a free
     * destination file name or marks the item skipped. Finally it may persist the task and queues
     * it through the other overload. The item object is changed in place.
     */
    public synchronized void addDownloadItem(QCL_Server server, QCL_AudioEntry item, String destinationPath,
                                             boolean saveToDB, boolean bAutoDownload, String listTitle) {
        SharedPreferences sharedPref = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        // The preference wifi_only gives network policy 1 when set and 0 otherwise.
        int networkPolicy = sharedPref.getBoolean("wifi_only", false) ? 1 : 0;
        int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_RENAME_EXISTING;
        item.setInsertTime(getDateTimeNow());
        item.setTransferStatus(0);
        item.setDestFileName(item.getFileName());
        boolean bSimilarTask = false;
        DownloadedAudioDatabaseManager downloadedDB = new DownloadedAudioDatabaseManager(mAppContext);

        DownloadedFile downloadedFile = downloadedDB.getDownloadedFile(
                mAppContext,
                item.getDownloadDestPath(),
                server, item);

        // An active task with the same song ID and link ID counts as the same download already
        // running.
        Iterator<Map.Entry<QCL_AudioEntry, DownloadTask>> iterator = mActiveTaskMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<QCL_AudioEntry, DownloadTask> entry = iterator.next();
            DownloadTask task = entry.getValue();
            if (task.getFileItem().getSongID().equals(item.getSongID()) && task.getFileItem().getLinkID().equals(item.getLinkID())) {
                bSimilarTask = true;
                break;
            }
        }

        // Fresh download: no downloaded file exists and no matching task is active.
        if ((downloadedFile == null ||
                !downloadedFile.exists()) &&
                !bSimilarTask) {
            int renameCount = 0;
            boolean isDuplicated = false;
            // Each round rebuilds the name from the unchanged dest name. If "a.mp3" exists on disk
            // or in the database, round two tries "a(1).mp3", then "a(2).mp3", until a name is
            // free both on disk and in the database.
            do {
                String newFileName = item.getDestFileName();

                if (renameCount != 0) {
                    int indexOfDot = newFileName.lastIndexOf('.');
                    if (indexOfDot == -1) {
                        // A name with no dot gets the counter at the end: "track" becomes
                        // "track(1)".
                        newFileName = String.format(RENAME_DUPLICATE_FILE_FORMAT, newFileName, renameCount, "");
                    } else {
                        String baseName = newFileName.substring(0, indexOfDot);
                        String ext = newFileName.substring(indexOfDot, newFileName.length());

                        newFileName = String.format(RENAME_DUPLICATE_FILE_FORMAT, baseName, renameCount, ext);
                    }
                }

                String destFilePath = item.getDownloadDestPath();
                DownloadedFile tmpFile = new DownloadedFile(mAppContext, destFilePath + newFileName);
                if (tmpFile.exists() || downloadedDB.getFileCountByFileName("", newFileName) > 0) {
                    renameCount++;
                    isDuplicated = true;
                } else {
                    isDuplicated = false;
                }

                if (!isDuplicated) {
                    // Any stale database row under the chosen name is deleted before a new row is
                    // created. The playlist link then uses the song row just created.
                    downloadedDB.deleteSongByFileName(destFilePath, newFileName);
                    item.setFileName(newFileName);
                    item.setDestFileName(newFileName);
                    downloadedDB.createAudioInfoBeforeDownload(item);
                    if (listTitle != null) {
                        downloadedDB.createPlaylistItems(destFilePath, listTitle, downloadedDB.getSongByFileName("", newFileName));
                    }
                    break;
                }
            } while (isDuplicated);
        } else {
            // Already downloaded or already running. An auto download is dropped without being
            // queued. A manual one is still queued, marked skipped (6), and linked into the
            // playlist if a title is given.
            if (bAutoDownload) {
                return;
            }
            item.setTransferStatus(6);
            if (listTitle != null) {
                int songId;
                if (bSimilarTask) {
                    // A running duplicate has no downloaded file yet, so its song ID is looked up
                    // by song ID and link ID instead.
                    songId = downloadedDB.getItemId(item.getSongID(), item.getLinkID());
                } else {
                    songId = downloadedFile.getId();
                }
                downloadedDB.writePlaylistItem(item.getDownloadDestPath(), listTitle, songId);
            }
        }

        // Persisting happens before queuing; status 6 always inserts a new row in
        // writeFileInfoIntoDB.
        if (saveToDB) {
            writeFileInfoIntoDB(server, item, false, networkPolicy, overwritePolicy, bAutoDownload);
        }
        addDownloadItem(server, item, destinationPath, networkPolicy, overwritePolicy, bAutoDownload, listTitle);
    }

    /**
     * Queues a download task for the item with the given policies, as UploadService.addUploadItem
     * does for uploads. A null server or item adds nothing; the queue is nudged either way.
     */
    public synchronized void addDownloadItem(QCL_Server server, QCL_AudioEntry item, String destinationPath,
                                             int networkPolicy, int overwritePolicy, boolean bAutoDownload, String listTitle) {
        // Null server or item adds nothing, but the counts and the queue are still refreshed.
        if (server != null && item != null) {
            DownloadTask task = new DownloadTask();
            task.setFileItem(item);
            // The task gets its own QCL_Server instance built from the given one.
            task.setServer(new QCL_Server(server));
            task.setContext(this);
            task.setNetworkPolicy(networkPolicy);
            task.setOverwritePolicy(overwritePolicy);
            task.setAutoDownload(bAutoDownload);
            task.localPlaylistTitle = listTitle;
            // Registering as observer is what routes this task's result into update().
            task.addObserver(this);
            // The map is keyed by the item object. Other methods find a task by passing the same
            // or an equal item.
            mFileItemToTaskMap.put(item, task);
            mDownloadList.add(item);
            // A new item restarts the retry backoff from the shortest interval.
            mRetryThresholdIndex = 0;
        }
        notificationInfo(false);
        notifyTaskManagerThread();
    }

    public synchronized void startItem(QCL_AudioEntry item) {

        // Only items still in the queue are started. startTask does not check whether a task of
        // this kind is already active, so with one-thread pools a second task waits in the pool
        // while already counted as active.
        int index = mDownloadList.indexOf(item);
        if (index >= 0 && index < mDownloadList.size()) {

            startTask(item);
        }
        notificationInfo(false);
        notifyTaskManagerThread();
    }

    /**
     * Bulk actions are posted to the status thread when it exists, and run inline on the caller's
     * thread after onDestroy.
     */
    public synchronized void startAllIncompleteTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
        } else {
            actionStartAllIncompleteTasks();
        }
    }

    /**
     * Runs inline and also lifts the pause set by stopCurrentRunningTaskAndThread. It skips
     * completed (2), skipped (6) and stopped (5) items. Every other item, running ones included,
     * goes back to waiting with its progress and speed cleared, and is persisted.
     */
    public synchronized void startAllIncompletedNotStopTasksAndThread() {
        if (!mPreviousActionCompleted) {
            return;
        }
        mIsAppPauseThread = false;
        mPreviousActionCompleted = false;

        if (mDownloadList != null &&
                mDownloadList.size() > 0) {
            for (QCL_AudioEntry itemTmp : mDownloadList) {
                if (itemTmp.getTransferStatus() == 2 ||
                        itemTmp.getTransferStatus() == 6 ||
                        itemTmp.getTransferStatus() == 5) {
                    continue;
                }
                itemTmp.setTransferStatus(0);
                DownloadTask task = mFileItemToTaskMap.get(itemTmp);
                if (task == null) {
                    continue;
                }
                task.setTransferedFileLengthInBytes(0);
                task.setAverageSpeed(0);
                writeFileInfoIntoDB(task.getServer(), itemTmp, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
            }
        }
        notificationInfo(false);
        notifyTaskManagerThread();

        mPreviousActionCompleted = true;
    }

    public synchronized void startAllIncompletedTasksForce3G() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
        } else {
            actionStartAllIncompletedTasksForce3G();
        }
    }

    public synchronized void startAllIncompletedWifiPausedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
        } else {
            actionStartAllIncompletedWifiPausedTasks();
        }
    }

    public synchronized void pauseAllTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
        } else {
            actionPauseAllTasks();
        }
    }

    /**
     * Marks one queued item as paused by the Wi-Fi rule (7), cancels its running task if there is
     * one, and persists the status. Stopped items (5) are left as they are.
     */
    public synchronized void pauseItemWithWifiOnly(QCL_AudioEntry item) {
        int index = mDownloadList.indexOf(item);
        if (!(index >= 0 && index < mDownloadList.size()) || item == null) {
            return;
        }
        if (item.getTransferStatus() == 5) {
            return;
        }
        DebugLog.log("fileItem: " + item.getDestFileName());
        item.setTransferStatus(7);
        DownloadTask taskPause = mActiveTaskMap.remove(item);
        if (taskPause != null) {
            taskPause.setOnDownloadTaskListener(null);
            Future<TaskResult> future = mActiveFutureTaskMap.remove(taskPause);
            if (future != null) {
                // The task's own cancel flag is set, then the future is cancelled with an
                // interrupt.
                taskPause.cancel();

                future.cancel(true);
            }
            writeFileInfoIntoDB(taskPause.getServer(), item, false, taskPause.getNetworkPolicy(), taskPause.getOverwritePolicy(), taskPause.isAutoDownload());
        } else {
            DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
        }
        DownloadTask task = mFileItemToTaskMap.get(item);
        if (task != null) {
            writeFileInfoIntoDB(task.getServer(), item, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
        }
    }

    /**
     * Stops every item that is running (4) or waiting (0), one by one through stopItem.
     */
    public synchronized void stopAllDownloadingWaitingItems() {

        for (QCL_AudioEntry item : mDownloadList) {
            if (item.getTransferStatus() == 4 ||
                    item.getTransferStatus() == 0) {
                stopItem(item);
            }
        }
    }

    public synchronized void stopAutoDownloadItems() {

        // Running items are gathered first, and then only auto-download ones among them are
        // stopped.
        ArrayList<QCL_AudioEntry> arrayList = new ArrayList<>();

        for (QCL_AudioEntry item : mDownloadList) {
            if (item.getTransferStatus() == 4) {
                arrayList.add(item);
            }
        }

        for (QCL_AudioEntry item : arrayList) {
            if (mFileItemToTaskMap.containsKey(item)) {
                DownloadTask task = mFileItemToTaskMap.get(item);
                if (task.isAutoDownload()) {
                    stopItem(item);
                }
            }
        }
    }

    /**
     * Marks the item stopped (5), cancels its running task, resets its progress to 0, persists it,
     * and reports it as CANCELED. Unlike removeItem, the item stays in the queue.
     */
    public synchronized void stopItem(QCL_AudioEntry item) {
        int index = mDownloadList.indexOf(item);
        if (!(index >= 0 && index < mDownloadList.size()) || item == null) {
            return;
        }
        DebugLog.log("fileItem: " + item.getDestFileName());
        item.setTransferStatus(5);
        DownloadTask taskStop = mActiveTaskMap.remove(item);
        if (taskStop != null) {
            taskStop.setOnDownloadTaskListener(null);
            Future<TaskResult> future = mActiveFutureTaskMap.remove(taskStop);
            if (future != null) {
                taskStop.cancel();

                future.cancel(true);
            }
            writeFileInfoIntoDB(taskStop.getServer(), item, false, taskStop.getNetworkPolicy(), taskStop.getOverwritePolicy(), taskStop.isAutoDownload());
        } else {
            DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
        }
        DownloadTask task = mFileItemToTaskMap.get(item);
        if (task != null) {
            task.setProgress(0);
            writeFileInfoIntoDB(task.getServer(), item, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());

            TaskResult fObj = new TaskResult();
            fObj.setError(TaskResult.ReturnCode.CANCELED);
            DownloadStatusManager.getInstance().onDownloadStatusUpdated(task, fObj, item);
        }
    }

    public synchronized void stopAllTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
        } else {
            actionStopAllTasks();
        }
    }

    /**
     * Cancels running (4) tasks of the given server and pauses the queue until a later start call.
     * Returns true if any future was cancelled. The cancelled entries stay in the active maps
     * here. activeServer must not be null when tasks are active. A call made during another
     * guarded action returns false.
     */
    public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server activeServer) {
        boolean result = false;
        if (!mPreviousActionCompleted) {
            return result;
        }
        mPreviousActionCompleted = false;

        ArrayList<QCL_AudioEntry> arrayList = new ArrayList<>();
        // The keys are copied first, so the loop below is not walking the map it reads from.
        if (mActiveTaskMap.size() > 0) {
            for (Map.Entry<QCL_AudioEntry, DownloadTask> entry : mActiveTaskMap.entrySet()) {
                if (entry != null && entry.getKey() != null) {
                    arrayList.add(entry.getKey());
                }
            }
        }

        for (QCL_AudioEntry item : arrayList) {
            DownloadTask task = mActiveTaskMap.get(item);
            if (task != null &&
                    task.getServer().getUniqueID().equals(activeServer.getUniqueID()) &&
                    item.getTransferStatus() == 4) {
                Future<TaskResult> future = mActiveFutureTaskMap.get(task);
                if (future != null) {
                    task.cancel();

                    future.cancel(true);
                    mIsAppPauseThread = true;
                    result = true;
                }
            } else {
                DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                continue;
            }
        }
        notifyTaskManagerThread();
        mPreviousActionCompleted = true;

        return result;
    }

    /**
     * Removes the item from the queue and the task map, deletes its transfer row by link ID, and
     * deletes downloaded-audio rows and playlist entries sharing its file name. It then cancels
     * its running task, marks it 11 and reports CANCELED. A call for an item not in the queue only
     * refreshes the counts.
     */
    public synchronized void removeItem(QCL_AudioEntry item) {

        int index = mDownloadList.indexOf(item);
        if (!(index >= 0 && index < mDownloadList.size()) || item == null) {
            notificationInfo(false);
            return;
        }

        mDownloadList.remove(index);
        DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + item.getDestFileName());
        DownloadTask task = mFileItemToTaskMap.remove(item);
        if (task != null) {
            deleteByLinkIdFromDB(task.getServer(), item, task.isAutoDownload());
            final DownloadedAudioDatabaseManager downloadedDB = new DownloadedAudioDatabaseManager(mAppContext);
            // Rows are matched by file name alone; the path argument is the empty string.
            ArrayList<QCL_AudioEntry> audioItems = downloadedDB.getSongByFileName("", item.getFileName());
            downloadedDB.removePlaylistItemsByIds(audioItems);
            downloadedDB.deleteSongByIds(audioItems);
        }
        DownloadTask taskRemove = mActiveTaskMap.remove(item);
        if (taskRemove != null) {
            taskRemove.setOnDownloadTaskListener(null);
            Future<TaskResult> future = mActiveFutureTaskMap.remove(taskRemove);
            if (future != null) {
                taskRemove.cancel();

                future.cancel(true);
            }
        } else {
            DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
        }
        item.setTransferStatus(11);
        TaskResult fObj = new TaskResult();
        fObj.setError(TaskResult.ReturnCode.CANCELED);
        DownloadStatusManager.getInstance().onDownloadStatusUpdated(task, fObj, item);
        notificationInfo(false);
    }

    /**
     * Marks a queued manual item skipped (6) in memory and in the transfer database, by its stored
     * item ID. The item stays in the queue and counts as completed.
     */
    public synchronized void skipManualDownload(QCL_AudioEntry item) {
        int index = mDownloadList.indexOf(item);
        if (!(index >= 0 && index < mDownloadList.size()) || item == null) {
            notificationInfo(false);
            return;
        }
        DownloadTask task = mFileItemToTaskMap.get(item);
        TransferTaskDatabaseManager transferTaskDBMgr = new TransferTaskDatabaseManager(this, 1);
        transferTaskDBMgr.updateTaskStatusById(item.getItemId(), 6);
        item.setTransferStatus(6);
        TaskResult fObj = new TaskResult();
        fObj.setError(TaskResult.ReturnCode.CANCELED);
        DownloadStatusManager.getInstance().onDownloadStatusUpdated(task, fObj, item);
        notificationInfo(false);
    }

    /**
     * Removes auto downloads that are running or waiting and were inserted less than sec seconds
     * ago. With sec = 60, an item inserted 30 seconds ago is removed and one inserted 90 seconds
     * ago is kept.
     */
    public void removeAutoDownloadingItemsWithinSec(int sec) {
        if (mDownloadList != null && mDownloadList.size() > 0) {

            ArrayList<QCL_AudioEntry> arrayList = new ArrayList<>();
            DownloadTask task;
            for (QCL_AudioEntry item : mDownloadList) {
                task = mFileItemToTaskMap.get(item);
                int status = item.getTransferStatus();
                if (task != null && task.isAutoDownload() &&
                        (
                                status == 4 ||
                                        status == 0
                        )
                        ) {
                    arrayList.add(item);
                }
            }
            long diff;
            long diffSec;
            Date startDate = new Date();
            Date endDate;

            for (QCL_AudioEntry item : arrayList) {
                // convertStringToDate returns null when the insert time does not parse.
                endDate = convertStringToDate(item.getInsertTime());
                diff = startDate.getTime() - endDate.getTime();
                diffSec = TimeUnit.MILLISECONDS.toSeconds(diff);
                if (diffSec < sec) {
                    removeItem(item);
                }
            }
        }
    }

    /**
     * Removes every queued item of the given kind whose link ID matches, collecting them first so
     * removal does not disturb the loop.
     */
    public synchronized void removeSameLinkIdItem(String linkId, boolean isAutoDownload) {
        ArrayList<QCL_AudioEntry> arrayList = new ArrayList<>();
        DownloadTask task;
        for (QCL_AudioEntry item : mDownloadList) {
            task = mFileItemToTaskMap.get(item);
            if (task != null && task.isAutoDownload() == isAutoDownload &&
                    item.getLinkID().equals(linkId)) {
                arrayList.add(item);
            }
        }

        for (QCL_AudioEntry item : arrayList) {
            removeItem(item);
        }

        notificationInfo(false);
    }

    public synchronized void removeAllCompletedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
        } else {
            actionRemoveAllCompletedTasks();
        }
    }

    /**
     * The server rides in the message, and the status thread removes its items and then its
     * database rows.
     */
    public synchronized void removeAllServerTasks(QCL_Server server) {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            Message msg = Message.obtain();
            msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
            msg.obj = server;
            mStatusHandler.sendMessage(msg);
        } else {
            actionRemoveAllServerTasks(server);
        }
    }

    public synchronized void removeAllTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
        } else {
            actionRemoveAllTasks();
        }
    }

    private synchronized void removeAllServerItems(QCL_Server activeServer) {
        // An EventBus event carrying the server is posted before anything is removed.
        sendMessageEvent(2, activeServer);
        ArrayList<QCL_AudioEntry> arrayList = new ArrayList<>();

        DownloadTask task;
        for (QCL_AudioEntry item : mDownloadList) {
            task = mFileItemToTaskMap.get(item);
            if (task != null &&
                    task.getServer().getUniqueID().equals(activeServer.getUniqueID())) { // remove all tasks that belong to the server being selected.
                arrayList.add(item);
            }
        }

        for (QCL_AudioEntry item : arrayList) {
            removeItem(item);
        }

        notificationInfo(false);
    }

    private synchronized void removeAllItems() {
        // Posts the same event as the per-server removal, with no server.
        sendMessageEvent(2, null);
        // Every active task is cancelled before the maps and the list are cleared.
        // mFileItemToTaskMap is cleared as well.
        for (Map.Entry<QCL_AudioEntry, DownloadTask> tmpEntry : mActiveTaskMap.entrySet()) {
            DownloadTask task = tmpEntry.getValue();
            Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
            if (future != null) {
                task.cancel();
                future.cancel(true);
            }
        }
        // Listeners are told once for all items, rather than once per item as removeItem does, and
        // no database rows are touched here.
        DownloadStatusManager.getInstance().onAllDownloadStatusUpdated();
        resetDownloadTaskListener();
        mActiveTaskMap.clear();
        mActiveFutureTaskMap.clear();
        mDownloadList.clear();
        mFileItemToTaskMap.clear();
        notificationInfo(false);
    }

    /**
     * Moves every unfinished item to destPath and cancels its running task. Transferred length and
     * speed are cleared, and the item is persisted. With bRestart, items become waiting, and the
     * first item that was running is restarted at once. Without bRestart, a running item becomes
     * stopped and nothing is restarted.
     */
    public synchronized void changeAllIncompletedTaskDownloadPath(String destPath, boolean bRestart) {

        ArrayList<QCL_AudioEntry> arrayList = new ArrayList<>();

        if (mDownloadList != null && mDownloadList.size() > 0) {
            for (QCL_AudioEntry item : mDownloadList) {
                if (item.getTransferStatus() == 2 ||
                        item.getTransferStatus() == 6) {
                    continue;
                }
                item.getDownloadDestPath().split("/");

                // Running items are recorded before their status is changed below, so the restart
                // can find them.
                if (item.getTransferStatus() == 4) {
                    arrayList.add(item);
                }

                // Without bRestart, statuses are kept, except that a cancelled active item becomes
                // stopped (5).
                if (bRestart) {
                    item.setTransferStatus(0);
                } else if (item.getTransferStatus() == 4) {
                    item.setTransferStatus(5);
                }
                DownloadTask task = mActiveTaskMap.remove(item);
                mActiveTaskMap.putAll(mActiveTaskMap);
                // cancel old task
                if (task != null) {
                    task.setOnDownloadTaskListener(null);
                    Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                    if (future != null) {
                        task.cancel();
                        future.cancel(true);
                    }
                } else {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }
                // update transfer info
                task = mFileItemToTaskMap.get(item);
                // The path changes for every unfinished item, whether or not it has a task.
                item.setDownloadDestPath(destPath);

                if (task != null) {
                    task.setTransferedFileLengthInBytes(0); // clear old transfered file length.
                    task.setAverageSpeed(0);
                    writeFileInfoIntoDB(task.getServer(), item, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                }
            }
        }

        // restart the task that was running before, if any
        if (bRestart) {
            if (arrayList.size() > 0) {
                // startItem also refreshes the counts and nudges the queue, so the else branch
                // does those two steps itself.
                startItem(arrayList.get(0));
            } else {
                notificationInfo(false);
                notifyTaskManagerThread();
            }
        }
    }

    /**
     * Status-thread version. It skips completed (2), skipped (6) and running (4) items, so running
     * tasks keep going. Failed, paused and stopped items go back to waiting with cleared progress
     * and are persisted.
     */
    private void actionStartAllIncompleteTasks() {
        if (!mPreviousActionCompleted) {
            return;
        }
        mPreviousActionCompleted = false;

        if (mDownloadList != null &&
                mDownloadList.size() > 0) {
            for (QCL_AudioEntry itemTmp : mDownloadList) {
                if (itemTmp.getTransferStatus() == 2 ||
                        itemTmp.getTransferStatus() == 6 ||
                        itemTmp.getTransferStatus() == 4) {
                    continue;
                }
                itemTmp.setTransferStatus(0);
                DownloadTask task = mFileItemToTaskMap.get(itemTmp);
                if (task == null) {
                    continue;
                }
                task.setTransferedFileLengthInBytes(0);
                task.setAverageSpeed(0);
                writeFileInfoIntoDB(task.getServer(), itemTmp, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
            }
        }
        notificationInfo(false);
        notifyTaskManagerThread();

        mPreviousActionCompleted = true;
    }

    /**
     * Same reset as actionStartAllIncompleteTasks, but it also flags each task to transfer over
     * mobile data and writes nothing to the database. The flag later spares the task from
     * actionPauseAllTasks.
     */
    private void actionStartAllIncompletedTasksForce3G() {
        if (!mPreviousActionCompleted) {
            return;
        }
        mPreviousActionCompleted = false;

        if (mDownloadList != null &&
                mDownloadList.size() > 0) {
            for (QCL_AudioEntry itemTmp : mDownloadList) {
                if (itemTmp.getTransferStatus() == 2 ||
                        itemTmp.getTransferStatus() == 6 ||
                        itemTmp.getTransferStatus() == 4) {
                    continue;
                }
                itemTmp.setTransferStatus(0);
                DownloadTask task = mFileItemToTaskMap.get(itemTmp);
                if (task == null) {
                    continue;
                }
                task.setTransferedFileLengthInBytes(0);
                task.setAverageSpeed(0);
                task.setForce3GTransfer(true);
            }
        }
        notificationInfo(false);
        notifyTaskManagerThread();

        mPreviousActionCompleted = true;
    }

    /**
     * Puts items paused by the Wi-Fi rule (7) or failed (3, 9, 12) back to waiting. Each gets the
     * network policy from the current wifi_only preference, and the item is persisted. Items
     * failed for space (13) or a missing folder (17) are not restarted.
     */
    private void actionStartAllIncompletedWifiPausedTasks() {
        if (!mPreviousActionCompleted) {
            return;
        }
        mPreviousActionCompleted = false;

        if (mDownloadList != null &&
                mDownloadList.size() > 0) {
            for (QCL_AudioEntry itemTmp : mDownloadList) {
                int networkPolicy;
                SharedPreferences sharedPref = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                if (sharedPref.getBoolean("wifi_only", false)) {
                    networkPolicy = 1;
                } else {
                    networkPolicy = 0;
                }
                if (itemTmp.getTransferStatus() == 7 ||
                        itemTmp.getTransferStatus() == 3 ||
                        itemTmp.getTransferStatus() == 9 ||
                        itemTmp.getTransferStatus() == 12) {
                    itemTmp.setTransferStatus(0);
                    DownloadTask task = mFileItemToTaskMap.get(itemTmp);
                    if (task == null) {
                        continue;
                    }
                    task.setTransferedFileLengthInBytes(0);
                    task.setAverageSpeed(0);
                    task.setNetworkPolicy(networkPolicy);
                    writeFileInfoIntoDB(task.getServer(), itemTmp, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                }
            }
        }
        notificationInfo(false);
        notifyTaskManagerThread();

        mPreviousActionCompleted = true;
    }

    /**
     * Stops every item that is neither completed nor skipped, through stopItem, so waiting items
     * are stopped too.
     */
    private void actionStopAllTasks() {
        if (!mPreviousActionCompleted) {
            return;
        }
        DebugLog.log("actionStopAllTasks()");
        mPreviousActionCompleted = false;
        if (mDownloadList != null &&
                mDownloadList.size() > 0) {
            for (QCL_AudioEntry itemTmp : mDownloadList) {
                if (itemTmp.getTransferStatus() == 2 ||
                        itemTmp.getTransferStatus() == 6) {
                    continue;
                }
                stopItem(itemTmp);
            }
        }

        notificationInfo(false);
        mPreviousActionCompleted = true;
    }

    /**
     * When the network is available and its connection type is not 2, every unfinished item whose
     * task is not forced onto mobile data is paused through pauseItemWithWifiOnly. Otherwise no
     * item changes, but listeners are still told of a full update.
     */
    private void actionPauseAllTasks() {
        if (!mPreviousActionCompleted) {
            return;
        }
        mPreviousActionCompleted = false;

        if (mDownloadList != null &&
                mDownloadList.size() > 0) {
            boolean isWiFiAvailable = QBW_NetworkUtil.isAvailable() && (QBW_NetworkUtil.getConnectiveType() != 2);

            for (QCL_AudioEntry itemTmp : mDownloadList) {
                if (itemTmp.getTransferStatus() == 2 ||
                        itemTmp.getTransferStatus() == 6) {
                    continue;
                }
                DownloadTask task = mFileItemToTaskMap.get(itemTmp);
                if (!task.isForce3GTransfer() && isWiFiAvailable) {
                    pauseItemWithWifiOnly(itemTmp);
                }
            }
        }

        DownloadStatusManager.getInstance().onAllDownloadStatusUpdated();
        notificationInfo(false);
        mPreviousActionCompleted = true;
    }

    /**
     * Removes completed (2) and skipped (6) items, together with their database rows.
     */
    private void actionRemoveAllCompletedTasks() {
        if (!mPreviousActionCompleted) {
            return;
        }
        mPreviousActionCompleted = false;
        QCL_AudioEntry item;

        // Walks from the end, so removing index i does not shift items not yet visited. With
        // [done, waiting, done], index 2 goes first, then index 0.
        for (int i = mDownloadList.size() - 1; i >= 0; i--) {
            item = mDownloadList.get(i);
            if (item == null ||
                    (item.getTransferStatus() != 2 &&
                            item.getTransferStatus() != 6)) {
                continue;
            }
            DownloadTask task = mActiveTaskMap.remove(item);
            if (task != null) {
                task.setOnDownloadTaskListener(null);
                Future<TaskResult> future = mActiveFutureTaskMap.remove(task);

                if (future != null) {
                    task.cancel();
                    future.cancel(true);
                }
            }

            // Items present in mFileItemToTaskMap are removed from the list and the database.
            task = mFileItemToTaskMap.remove(item);
            if (task != null) {
                mDownloadList.remove(i);
                deleteByLinkIdFromDB(task.getServer(), item, task.isAutoDownload());
            }
        }

        notificationInfo(false);
        mPreviousActionCompleted = true;
    }

    private void actionRemoveAllServerTasks(QCL_Server server) {
        if (!mPreviousActionCompleted) {
            return;
        }
        mPreviousActionCompleted = false;
        // Queue entries are removed first, then every download row stored for that server.
        removeAllServerItems(server);
        deleteByServerIdFromDB(server);
        mPreviousActionCompleted = true;
    }

    private void actionRemoveAllTasks() {
        if (!mPreviousActionCompleted) {
            return;
        }
        DebugLog.log("actionRemoveAllTasks()");
        mPreviousActionCompleted = false;

        // Items are removed first, then every download row in the transfer database is deleted.
        removeAllItems();
        deleteAllFileInfoFromDB();

        mPreviousActionCompleted = true;
    }

    /**
     * Parses the insert-time format; returns null if parsing fails.
     */
    private Date convertStringToDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateTmp = null;
        try {
            dateTmp = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTmp;
    }

    private void sendMessageEvent(int eventType, QCL_Server server) {
        QCL_MessageEvent event = new QCL_MessageEvent();
        event.message = new Message();
        event.message.what = eventType;
        event.message.obj = server;
        EventBus.getDefault().post(event);
    }

    /**
     * True for an empty queue. Otherwise an item counts as finished when it is completed (2),
     * stopped (5) or skipped (6); items without a task are ignored. Used to stop retry passes once
     * nothing is left.
     */
    private boolean areAllItemsDownloaded() {
        if (mDownloadList == null || mDownloadList.size() <= 0) {
            return true;
        }
        for (QCL_AudioEntry item : mDownloadList) {
            DownloadTask task = mFileItemToTaskMap.get(item);
            if (task != null &&
                    item.getTransferStatus() != 2 &&
                    item.getTransferStatus() != 5 &&
                    item.getTransferStatus() != 6) {
                DebugLog.log("fileItem.getTransferStatus(): " + item.getTransferStatus());
                return false;
            }
        }
        return true;
    }

    /**
     * Only statuses 3, 9 and 12 are retried, and only in memory; the database keeps the failed
     * status until the task is persisted again.
     */
    private void resetAllFailedTaskToWaiting() {
        for (QCL_AudioEntry item : mDownloadList) {
            if (item.getTransferStatus() == 3 ||
                    item.getTransferStatus() == 9 ||
                    item.getTransferStatus() == 12) {
                item.setTransferStatus(0);
            }
        }
    }

    /**
     * Newest first: "2020-01-02 ..." sorts before "2020-01-01 ...". A null insert time is treated
     * as "" and sorts last.
     */
    private class LastInsertTimeComparator implements Comparator<Object> {

        public int compare(Object o1, Object o2) {

            String o1_InsertTime = "";
            String o2_InsertTime = "";

            QCL_AudioEntry fileItem1 = (QCL_AudioEntry) o1;
            QCL_AudioEntry fileItem2 = (QCL_AudioEntry) o2;

            if (fileItem1 != null && fileItem2 != null) {

                o1_InsertTime = fileItem1.getInsertTime();
                if (o1_InsertTime == null) {

                    o1_InsertTime = "";
                }

                o2_InsertTime = fileItem2.getInsertTime();

                if (o2_InsertTime == null) {

                    o2_InsertTime = "";

                }
            }

            return o2_InsertTime.toLowerCase()
                    .compareTo(
                            o1_InsertTime.toLowerCase());
        }
    }

    /**
     * Oldest first, the reverse of LastInsertTimeComparator. A null completion time is treated as
     * "" and sorts first.
     */
    private class CompleteTimeComparator implements Comparator<Object> {

        public int compare(Object o1, Object o2) {

            String o1_InsertTime = "";
            String o2_InsertTime = "";

            QCL_AudioEntry fileItem1 = (QCL_AudioEntry) o1;
            QCL_AudioEntry fileItem2 = (QCL_AudioEntry) o2;

            if (fileItem1 != null && fileItem2 != null) {

                o1_InsertTime = fileItem1.getCompleteTime();
                if (o1_InsertTime == null) {

                    o1_InsertTime = "";
                }

                o2_InsertTime = fileItem2.getCompleteTime();

                if (o2_InsertTime == null) {

                    o2_InsertTime = "";

                }
            }

            return o1_InsertTime.toLowerCase()
                    .compareTo(
                            o2_InsertTime.toLowerCase());
        }
    }

    /**
     * Starts one queued item. An item already running under another task, or whose file is already
     * downloaded, is dropped (auto) or marked skipped (manual), and a new pass is requested.
     * Otherwise the task is reset, marked running (4) and reported. It is then submitted to the
     * pool for its kind, recorded as active, and given the rate listener. Callers are synchronized
     * methods.
     */
    private void startTask(QCL_AudioEntry item) {
        if (item != null) {
            DownloadTask task = mFileItemToTaskMap.get(item);
            boolean bSimilarTask = false;
            boolean bSkipTask = false;
            Iterator<Map.Entry<QCL_AudioEntry, DownloadTask>> iterator = mActiveTaskMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<QCL_AudioEntry, DownloadTask> entry = iterator.next();
                DownloadTask tmpTask = entry.getValue();
                // The tmpTask != task test keeps the item's own active task from counting as a
                // duplicate.
                if ((tmpTask.getFileItem().getSongID().equals(item.getSongID())) && (tmpTask.getFileItem().getLinkID().equals(item.getLinkID())) && (tmpTask != task)) {
                    bSimilarTask = true;
                    break;
                }
            }
            if (bSimilarTask) {
                if (task.isAutoDownload()) {
                    removeItem(item);
                } else {
                    skipManualDownload(item);
                }
                bSkipTask = true;
            } else {
                final DownloadedAudioDatabaseManager downloadedDB = new DownloadedAudioDatabaseManager(mAppContext);
                DownloadedFile downloadedFile = downloadedDB.getDownloadedFile(
                        mAppContext,
                        item.getDownloadDestPath(),
                        task.getServer(), item);
                if (downloadedFile != null && downloadedFile.exists()) {
                    if (task.isAutoDownload()) {
                        removeItem(item);
                    } else {
                        skipManualDownload(item);
                    }
                    bSkipTask = true;
                    if (task.localPlaylistTitle != null && !task.localPlaylistTitle.isEmpty()) {
                        // A skipped item that belongs to a playlist is still linked to the
                        // existing downloaded song.
                        downloadedDB.writePlaylistItem(item.getDownloadDestPath(), task.localPlaylistTitle, downloadedFile.getId());
                    }
                }
            }
            if (bSkipTask) {
                // The skipped item has left the waiting state, so another pass can pick the next
                // one.
                mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
                return;
            }

            if (task != null) {

                // retry() is called on the task before every submit, including its first.
                task.retry();
                item.setTransferStatus(4);
                TaskResult result = new TaskResult();
                DownloadStatusManager.getInstance().onDownloadStatusUpdated(task, result, item);
                Future<TaskResult> future;
                if (task.isAutoDownload()) {
                    future = mAutoDlThreadPool.submit(task);
                } else {
                    future = mManualDlThreadPool.submit(task);
                }
                mActiveFutureTaskMap.put(task, future);
                mActiveTaskMap.put(item, task);
                task.setOnDownloadTaskListener(mOnDownloadTaskListener);
            }
        }
    }

    /**
     * Sets the rename-existing overwrite rule on every unfinished task and persists each one.
     */
    private void changeAllIncompletedTaskPolicy() {
        if (!mPreviousActionCompleted) {
            return;
        }
        mPreviousActionCompleted = false;

        int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_RENAME_EXISTING;

        if (mDownloadList != null &&
                mDownloadList.size() > 0) {

            for (QCL_AudioEntry itemTmp : mDownloadList) {

                if (itemTmp.getTransferStatus() == 2 ||
                        itemTmp.getTransferStatus() == 6) {

                    continue;
                }

                DownloadTask task = mFileItemToTaskMap.get(itemTmp);

                if (task == null) {
                    continue;
                }

                task.setOverwritePolicy(overwritePolicy);
                writeFileInfoIntoDB(task.getServer(), itemTmp, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
            }
        }
        notificationInfo(false);

        mPreviousActionCompleted = true;
    }

    /**
     * Keeps a notification failure from escaping update(), whose finally block must still nudge
     * the queue.
     */
    private void showNotification(boolean notify) {
        try {
            notificationInfo(notify);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Recounts the queue and stores the totals in the static counters. With statuses 2, 6, 3, 0
     * and 4, it gives total 5, completed 2, failed 1, waiting 1 and incomplete 3; the running item
     * counts only as incomplete. The notification is updated only when initialized and notify is
     * true; otherwise only the download info is. Listeners then get the new incomplete count and
     * rate.
     */
    private void notificationInfo(boolean notify) {
        int total = 0;
        int completed = 0;
        int failed = 0;
        int waiting = 0;
        int incomplete = 0;
        int incompleteAutoDl = 0;
        int incompleteManualDl = 0;

        total = mDownloadList.size();

        for (int i = 0; i < total; i++) {
            int status = mDownloadList.get(i).getTransferStatus();

            if (status == 2 ||
                    status == 6) {
                completed++;
            } else {
                if (status == 3 ||
                        status == 9 ||
                        status == 12) {
                    failed++;
                } else if (status == 0) {
                    waiting++;
                }
            }

            if (status != 2 && status != 6) {

                DownloadTask task = mFileItemToTaskMap.get(mDownloadList.get(i));

                if (task != null) {

                    if (task.isAutoDownload()) {

                        incompleteAutoDl++;

                    } else {

                        incompleteManualDl++;
                    }
                }
            }
        }

        incomplete = total - completed;

        mTotal = total;
        mCompleted = completed;
        mFailed = failed;
        mWaiting = waiting;
        mIncomplete = incomplete;

        mIncompleteAutoDlCount = incompleteAutoDl;
        mIncompleteManualDlCount = incompleteManualDl;

        if (mIsInitialized && notify) {
            TransferStatusUtil.updateNotification(mAppContext, false);
        } else {
            TransferStatusUtil.updateDownloadInfo(mAppContext);
        }

        if (mOnDownloadTransferListenerList.size() > 0) {
            for (OnDownloadTransferListener onDownloadTransferListener : mOnDownloadTransferListenerList) {
                if (onDownloadTransferListener != null) {
                    onDownloadTransferListener.onDownloadTransfer(mIncomplete, getDownloadTransferRate());
                }
            }
        }
    }

    /**
     * Builds one transfer-task row from the server and item. A skipped item (6) always gets a new
     * row. Otherwise a row is inserted when none exists for this server, link ID and task type,
     * and updated when one does. An insert stores the new row ID on the item, which
     * skipManualDownload later uses.
     */
    private synchronized void writeFileInfoIntoDB(QCL_Server server,
                                                  QCL_AudioEntry fileItem,
                                                  boolean bUpdateDB,
                                                  int networkRule,
                                                  int overwriteRule,
                                                  boolean bAutoDownload) {
        if (server == null) {
            DebugLog.logE("QCL_Server is null");
            return;
        }

        ContentValues serverValues = new ContentValues();

        serverValues.put("server_id", server.getUniqueID());
        serverValues.put("server_name", server.getName());
        serverValues.put("server_host", server.getHost());
        serverValues.put("server_local_ip", server.getLocalIPstring());
        serverValues.put("server_mycloudnas_name", server.getMycloudnas());
        serverValues.put("server_ddns", server.getDdnsListString());
        serverValues.put("server_external_ip", server.getExternalIP());
        serverValues.put("server_port", server.getPort());
        serverValues.put("ssl_login", server.getSSL());
        serverValues.put("user_name", server.getUsername());
        serverValues.put("password", server.getPassword());
        serverValues.put("file_size", fileItem.getSize());
        serverValues.put("source_file_name", fileItem.getName());
        // An empty destination name falls back to the source name.
        serverValues.put("destination_file_name", (fileItem.getDestFileName().isEmpty() ? fileItem.getName() : fileItem.getDestFileName()));
        serverValues.put("from_path", fileItem.getTargetPath());
        serverValues.put("to_path", fileItem.getDownloadDestPath());
        serverValues.put("task_status", Integer.toString(fileItem.getTransferStatus()));
        serverValues.put("task_action", "Download");
        serverValues.put("content_type", fileItem.getType());
        serverValues.put("insert_time", fileItem.getInsertTime());
        serverValues.put("modify_time", fileItem.getTime());
        serverValues.put("network_policy", Integer.valueOf(networkRule).toString());
        serverValues.put("overwrite_policy", Integer.valueOf(overwriteRule).toString());
        serverValues.put("link_id", fileItem.getLinkID());
        serverValues.put("file_id", fileItem.getSongID());

        if (bUpdateDB) {
            serverValues.put("complete_time", fileItem.getCompleteTime());
        }
        // Task type is part of the row's lookup key, so a manual and an auto download of the same
        // link get separate rows.
        String taskType = bAutoDownload ? DefineValue.TASK_TYPE_AUTO : DefineValue.TASK_TYPE_MANUAL;
        serverValues.put("type", taskType);
        TransferTaskDatabaseManager transferTaskDBMgr = new TransferTaskDatabaseManager(this, 1);
        if (fileItem.getTransferStatus() == 6) {
            fileItem.setItemId(transferTaskDBMgr.insertDownloadItem(serverValues));
        } else if (transferTaskDBMgr.getDownloadCountByLinkId(server.getUniqueID(), fileItem.getLinkID(), taskType) == 0) {
            fileItem.setItemId(transferTaskDBMgr.insertDownloadItem(serverValues));
        } else {
            transferTaskDBMgr.updateDownloadItemByLinkId(serverValues, server.getUniqueID(), fileItem.getLinkID(), taskType, bUpdateDB);
        }
    }

    /**
     * Removes every download row stored under the server's unique ID.
     */
    private synchronized void deleteByServerIdFromDB(QCL_Server server) {
        TransferTaskDatabaseManager transferTaskDBMgr = new TransferTaskDatabaseManager(this, 1);
        transferTaskDBMgr.deleteDownloadItemByServerId(server.getUniqueID());
    }

    /**
     * Removes the rows for this server, link ID and task type.
     */
    private synchronized void deleteByLinkIdFromDB(QCL_Server server, QCL_AudioEntry item, boolean autoDownload) {
        String taskType = autoDownload ? DefineValue.TASK_TYPE_AUTO : DefineValue.TASK_TYPE_MANUAL;
        TransferTaskDatabaseManager transferTaskDBMgr = new TransferTaskDatabaseManager(this, 1);
        transferTaskDBMgr.deleteDownloadItemByLinkId(server.getUniqueID(), item.getLinkID(), taskType);
    }

    private synchronized void deleteAllFileInfoFromDB() {
        TransferTaskDatabaseManager transferTaskDBMgr = new TransferTaskDatabaseManager(this, 1);
        transferTaskDBMgr.deleteAllDownloadItem();
    }

    /**
     * Detaches the rate listener from every active task. It must run before mActiveTaskMap is
     * cleared, since it walks that map.
     */
    private void resetDownloadTaskListener() {
        if (mActiveTaskMap.size() > 0) {
            for (Map.Entry<QCL_AudioEntry, DownloadTask> tmpEntry : mActiveTaskMap.entrySet()) {
                DownloadTask task = tmpEntry.getValue();
                if (task != null) {
                    task.setOnDownloadTaskListener(null);
                }
            }
        }
    }

    /**
     * The first argument receives the incomplete-item count, not the total; the second receives a
     * speed.
     */
    public interface OnDownloadTransferListener {
        void onDownloadTransfer(int total, float avespeed);
    }

    public class DownloadServiceBinder extends Binder {

        /**
         * Gives bound clients the running service instance.
         */
        public DownloadService getService() {

            return DownloadService.this;
        }

    }
}
