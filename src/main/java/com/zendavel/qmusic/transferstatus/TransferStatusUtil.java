/*
 * Coordinates the app's transfer status reporting: it binds the upload service, relays upload
 * counts to registered listeners, and builds the ongoing download summary notification plus a
 * separate failure notification. updateNotification reads counts from the download manager and
 * then posts, cancels or waits. It also starts a ten-minute main-thread timer whose callback calls
 * updateNotification again with the timer flag set, which forces the summary to be shown. The
 * timer, its context and its running flag are static state kept in step by startNotificationTimer,
 * stopNotificationTimer and the timer callback. Helpers for image loading, file names and per-row
 * download icons share the lazily created managers.
 */
package com.zendavel.qmusic.transferstatus;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.LocalUriThumbnailDecoder;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.lanmetro.base.ui.widget.notification.QBU_RemoteView_TransferStatus;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransferStatusUtil {
    /**
     * Intent used to start the upload service; replaced on each bind.
     */
    private static Intent mCurrentUploadServiceIntent;
    /**
     * Set only when the binding connects and cleared on disconnect, so it stays null from the bind
     * call until the system reports the connection.
     */
    private static UploadService sUploadService;
    private static DownloadedAudioDatabaseManager mDLedAudioDbManager;
    private static DownloadManager mDownloadManager;

    /**
     * Binders keyed by the wrapper context created for each bind; every call makes a new wrapper,
     * so each successful bind adds an entry.
     */
    private static HashMap<Context, UploadServiceBinder> sUploadServiceConnectionMap = new HashMap<>();
    private static UploadServiceToken mUploadServiceToken;

    /**
     * Copy-on-write, so setUploadInfo iterates a snapshot: a listener that adds or removes itself
     * during onUpload causes no ConcurrentModificationException.
     */
    private static List<OnUploadListener> mOnUploadListenerList = new CopyOnWriteArrayList<>();
    /**
     * Counts are kept as the strings passed to setUploadInfo, and start as "0".
     */
    private static String mUploadTotalCount = "0";
    private static String mUploadCompletedCount = "0";

    /**
     * Delay in milliseconds: 10 * 60 * 1000 = 600000, ten minutes between timer-driven refreshes.
     */
    private static int mNotificationTime= 10 * 60 * 1000;
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread whatever thread
     * started the timer.
     */
    private static Handler handlerCheckNotification = new Handler(Looper.getMainLooper());
    /**
     * Context the timer callback passes to updateNotification; after stopNotificationTimer it is
     * null and the callback's update does nothing.
     */
    private static Context notificationContext = null;

    /**
     * True while a refresh callback is pending; updateNotification starts a new timer only when
     * this is false.
     */
    private static boolean timerWirking = false;
    private static String NOTIFICATION_CHANNEL_NAME = "TransferStatus channel";
    /**
     * Clears the flag before the forced refresh so updateNotification, finding no timer running,
     * schedules the next one; the refresh therefore repeats every ten minutes until
     * updateNotification reaches a stop condition.
     */
    private static Runnable updateTransferStatusRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("run() >>>>>>>> 10 min coming");
            timerWirking = false;
            updateNotification(notificationContext, true);
        }
    };

    /**
     * Null until the binding made by startUploadService has connected, and again after a
     * disconnect.
     */
    public static UploadService getUploadService(){
        return sUploadService;
    }

    /**
     * The application context is used so the binding is not tied to an activity; a failed bind
     * leaves the token null.
     */
    public static void startUploadService(Context context){
        mUploadServiceToken = bindToUploadService(context.getApplicationContext());
    }

    /**
     * The strings are stored even with no listeners; they are parsed only when a listener is
     * registered, with null read as 0, and a non-numeric value throws NumberFormatException to the
     * caller. Example: ("10", "4", null, "6") notifies each listener with 10, 4, 0, 6.
     */
    public static void setUploadInfo(String totalCount, String completedCount, String failedStr, String pendingStr){
        mUploadTotalCount = totalCount;
        mUploadCompletedCount = completedCount;
        if(mOnUploadListenerList.size() > 0){
            int total = totalCount == null? 0:Integer.valueOf(totalCount);
            int completed = completedCount == null? 0:Integer.valueOf(completedCount);
            int failed = failedStr == null? 0: Integer.valueOf(failedStr);
            int pending = pendingStr == null? 0: Integer.valueOf(pendingStr);
            for(OnUploadListener listener: mOnUploadListenerList){
                if(listener != null){
                    listener.onUpload(total, completed, failed, pending);
                }
            }
        }
    }

    public static String getUploadTotalCount(){
        return mUploadTotalCount;
    }

    public static String getUploadCompletedCount(){
        return mUploadCompletedCount;
    }

    /**
     * Adding checks equality first, so registering the same listener twice notifies it once;
     * removing an unregistered listener does nothing.
     */
    public static void setOnUploadListener(OnUploadListener listener, boolean isAdd){
        if(isAdd){
            if(!mOnUploadListenerList.contains(listener)){
                mOnUploadListenerList.add(listener);
            }
        }else{
            mOnUploadListenerList.remove(listener);
        }
    }

    /**
     * Does nothing with a null context, and returns without scheduling when the
     * show_transfer_status_notification preference (default true) is off. Otherwise the pending
     * callback is removed before posting, so repeated calls keep a single refresh queued.
     */
    public static void startNotificationTimer(Context context){
        notificationContext = context;
        if(context != null) {
            SharedPreferences preferences = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
            boolean enable = preferences.getBoolean("show_transfer_status_notification", true);

            if(!enable){
                timerWirking = false;
                return;
            }
            stopNotificationTimer();
            // stopNotificationTimer() clears the context the timer callback needs
            notificationContext = context;
            if (handlerCheckNotification != null) {
                DebugLog.log("run() postDelayed >>>>>>>>");
                timerWirking = true;
                handlerCheckNotification.postDelayed(updateTransferStatusRunnable, mNotificationTime);
            }
        }
    }

    /**
     * Removes the pending refresh and clears the context; with nothing queued it only resets the
     * flag and context.
     */
    public static void stopNotificationTimer(){
        if (handlerCheckNotification != null) {
            handlerCheckNotification.removeCallbacks(updateTransferStatusRunnable);
            timerWirking = false;
        }
        notificationContext = null;
    }

    /**
     * Creates the download manager on first use, then asks it to refresh its download info.
     */
    public static void updateDownloadInfo(Context context){
        if(context != null) {
            if(mDownloadManager == null){
                mDownloadManager = DownloadManager.initialize(context, null);
            }
            mDownloadManager.notifyDownloadInfo();
        }
    }

    /**
     * Refreshes download info, reads total, incomplete, failed and completed counts plus the
     * display-complete count, then cancels, waits or posts. Any exception, such as a non-numeric
     * count string or an absent download service, is logged and swallowed, leaving the
     * notification as it was.
     */
    public static void updateNotification(Context context, boolean isTimerNotifcation) {
        if(context != null) {
            try {
                Notification notify;
                if(mDownloadManager == null){
                    mDownloadManager = DownloadManager.initialize(context, null);
                }
                mDownloadManager.notifyDownloadInfo();

                String downloadTotalString;
                int iAllUpload, iIncompleteUpload, iFailUpload, iCompleteUpload;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // On Android 8.0 and later a notification needs a channel; the channel id matches
                // the builder's id, and creating an existing channel again keeps it, so doing it
                // on every update is harmless.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    initChannel(notificationManager, context);
                    notify = new Notification.Builder(context, context.getPackageName() + "transfer_summary_id").build();
                }else{
                    notify = new Notification();
                }

                Intent transferStatusIntent = new Intent(context, TransferStatusActivity.class);
                transferStatusIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, transferStatusIntent, 0);
                // The id is derived from a fixed string, so each update replaces the same
                // notification instead of adding another.
                int notifyIndex = generateNotificationID(context.getPackageName() + "transfer_summary_id");

                downloadTotalString = mDownloadManager.getDownloadTotalCount();
                iAllUpload = Integer.parseInt(downloadTotalString);
                iIncompleteUpload = mDownloadManager.getDownloadService().getFileIncompleteCount();
                iFailUpload = Integer.parseInt(mDownloadManager.getDownloadFailedCount());

                iCompleteUpload = Integer.parseInt(mDownloadManager.getDownloadCompletedCount());

                // Static count that is reset further down once a summary has been posted or
                // cancelled, so it counts completions since then.
                int iDownloadDisplayCompleteCount = DownloadManager.getDownloadDisplayCompleteCount();


                DebugLog.log("downloadTotalString:" + downloadTotalString
                        + "\niIncompleteDownload:"+ iIncompleteUpload
                        + "\niFailDownload:" + iFailUpload
                        + "\niAllDownload:"+ iCompleteUpload
                        + "\niDownloadDisplayCompleteCount:" + iDownloadDisplayCompleteCount
                );


                // With no downloads at all, the summary is removed and the timer stopped.
                if(iAllUpload > 0){
                    String summaryString = QBU_RemoteView_TransferStatus.getTransferStatusMessageString(context, iDownloadDisplayCompleteCount, 0, 0);

                    // The summary text is built from the display-complete count only, with the
                    // other two counts passed as 0; an empty string stops the timer and leaves any
                    // posted notification untouched.
                    if(summaryString.isEmpty()){
                        DebugLog.log("updateNotification summaryString.isEmpty() > stop timer");
                        stopNotificationTimer();
                        return;
                    }else{
                        // Starting the timer here keeps refreshes going while transfers are
                        // active, even when this call decides not to post.
                        if (!timerWirking) {
                            DebugLog.log("updateNotification timerWirking == false > start timer ***");
                            startNotificationTimer(context);
                        }
                        // Posted when the timer fired, or when every download has ended and some
                        // completed since the last summary. Example: total 5, completed 3, failed
                        // 2, display count 2 gives 5 == 3 + 2 and 2 > 0, so it posts; with
                        // completed 2 instead it returns early and the display count is kept.
                        if(isTimerNotifcation == true || (iAllUpload == (iCompleteUpload+iFailUpload) && iDownloadDisplayCompleteCount > 0)) {
                            DebugLog.log("show in action bar -------!!!!!!!!!");
                            RemoteViews remoteView = QBU_RemoteView_TransferStatus.createRemoteView(context, summaryString, R.drawable.ic_notification_qmusic);
                            remoteView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Title, context.getString(R.string.str_download_status));

                            remoteView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Message, summaryString);
                            SharedPreferences preferences = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                            boolean enable = preferences.getBoolean("show_transfer_status_notification", true);

                            // The preference is read again so that, if it was turned off, the
                            // existing summary is cancelled instead of refreshed.
                            if(enable) {
                                notify.contentView = remoteView;
                                notify.contentIntent = pendingIntent;
                                notify.icon = R.drawable.ic_launcher_qmusic;
                                // The ongoing flag keeps the user from swiping the summary away.
                                notify.flags = Notification.FLAG_ONGOING_EVENT;
                                notificationManager.notify(notifyIndex, notify);
                            }else{
                                notificationManager.cancel(notifyIndex);
                            }
                        }else{
                            return;
                        }
                    }
                }else{
                    notificationManager.cancel(notifyIndex);
                    stopNotificationTimer();
                    return;
                }

                // Reached only after a post or a preference cancel, so the next summary counts
                // only later completions.
                DownloadManager.resetDownloadDisplayCompleteCount();
                // Once completed plus failed equals the total, nothing is left to refresh and the
                // timer stops; otherwise the timer started above keeps running.
                if(iAllUpload == (iCompleteUpload+iFailUpload)){
                    DebugLog.log("updateNotification iAllDownload == d && iAllUpload == u && iAllAutoUpload == au > stop timer");
                    stopNotificationTimer();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * string_failed_message is a string resource id whose text goes in parentheses after the
     * failed label, with colons in that label replaced by spaces. It uses an id built from a
     * different suffix than the summary, obeys the same preference, and exceptions are only
     * printed.
     */
    public static void showDownloadFailNotification(Context context, int string_failed_message){
        try {
            Notification notify;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                initChannel(notificationManager, context);
                notify = new Notification.Builder(context, context.getPackageName() + "transfer_summary_id").build();
            }else{
                notify = new Notification();
            }

            Intent transferStatusIntent = new Intent(context, TransferStatusActivity.class);
            transferStatusIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, transferStatusIntent, 0);
            int notifyIndex = generateNotificationID(context.getPackageName() + "quata_limit_id");

            String summaryString = context.getString(R.string.str_failed).replace(":", " ")+"("+context.getString(string_failed_message)+")";

            RemoteViews remoteView = QBU_RemoteView_TransferStatus.createRemoteView(context, summaryString, R.drawable.ic_notification_qmusic);
            remoteView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Title, context.getString(R.string.str_download_status));

            SharedPreferences preferences = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
            boolean enable = preferences.getBoolean("show_transfer_status_notification", true);

            if(enable) {
                notify.contentView = remoteView;
                notify.contentIntent = pendingIntent;
                notify.icon = R.drawable.ic_launcher_qmusic;
                notify.flags = Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(notifyIndex, notify);
            }else{
                notificationManager.cancel(notifyIndex);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Initializes the global image loader on first use and returns the same singleton afterwards.
     * LIFO processing loads the most recently requested image first, memory keeps one size per
     * image, and disk cache file names are MD5 hashes of the image keys.
     */
    public static ImageLoader getImageLoaderInstance(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .imageDecoder(new LocalUriThumbnailDecoder(false, context.getApplicationContext()))
                    .build();
            ImageLoader.getInstance().init(config);
        }
        return imageLoader;
    }

    /**
     * True when either the download or the upload service has tasks for the server; a service that
     * is not available counts as having none.
     */
    public static boolean hasTransferTasks(QCL_Server server){
        if(DownloadManager.getInstance().getDownloadService() != null && DownloadManager.getInstance().getDownloadService().hasTasks(server)){
            return true;
        }
        if(sUploadService != null && sUploadService.hasTasks(server)){
            return true;
        }
        return false;
    }

    /**
     * Uses the same id as the builders in this class, so notifications they post go to this
     * channel, at default importance.
     */
    private static void initChannel(NotificationManager notificationManager, Context context){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager != null && context != null) {
                NotificationChannel channel = new NotificationChannel(context.getPackageName() + "transfer_summary_id", NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private static UploadServiceToken bindToUploadService(Context context) {
        return bindToUploadService(context, null);
    }

    /**
     * Starts the service before binding because the bind passes no flags and so does not create
     * the service itself. An exception or a false from bindService logs an error and returns null;
     * the token only wraps the context used.
     */
    private static UploadServiceToken bindToUploadService(Context context, ServiceConnection callback) {
        // The application context is preferred; the given context is the fallback when it is null.
        Context realActivity = context.getApplicationContext();
        if (realActivity == null) {
            realActivity = context;
        }
        try {
            ContextWrapper cw = new ContextWrapper(realActivity);
            mCurrentUploadServiceIntent = new Intent(cw, UploadService.class);
            cw.startService(mCurrentUploadServiceIntent);
            UploadServiceBinder uploadServiceBinder = new UploadServiceBinder(callback);
            if(cw.bindService(new Intent().setClass(cw, UploadService.class), uploadServiceBinder, 0)){
                sUploadServiceConnectionMap.put(cw, uploadServiceBinder);
                return new UploadServiceToken(cw);
            }
        }catch(Exception e){
            DebugLog.log(e);
        }

        DebugLog.logE("Failed to bind to service");
        return null;
    }

    /**
     * Publishes the service instance to the static field on connect and clears it on disconnect,
     * forwarding both events to the optional callback: the callback sees a connection after the
     * field is set and a disconnect before it is cleared.
     */
    private static class UploadServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        UploadServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sUploadService = ((UploadService.UploadServiceBinder) service).getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sUploadService = null;
        }
    }

    public static class UploadServiceToken {
        ContextWrapper mWrappedContext;

        UploadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Sums the char codes, so the same string always gives the same id. Example: "ab" gives 97 +
     * 98 = 195.
     */
    private static int generateNotificationID(String packageName){
        int iReturn = 0;
        char[] w = packageName.toCharArray();
        for(char in : w){
            iReturn += in;
        }
        return iReturn;
    }

    /**
     * Returns the part after the last slash: "music/a.mp3" gives "a.mp3", "dir/" gives "", a path
     * with no slash gives "", and null gives null.
     */
    public static String getFileName(String filePath){
        String fileName = null;
        if(filePath == null)
            return fileName;
        int targetPos = filePath.lastIndexOf("/");

        if(targetPos >= 0){
            fileName = filePath.substring(targetPos+1);
        }else{
            fileName = "";
        }
        return fileName;
    }

    /**
     * Sets the row's leading icon for an entry; does nothing for a null view or entry, or when
     * isAutoDownload is false. The managers are created lazily from the view's context.
     */
    public static void updateTextViewDownloadStatus(boolean isAutoDownload, String sessionID, TextView textView, QCL_AudioEntry entry){
        if(textView == null || entry == null)
            return;
        if(isAutoDownload) {
            if (mDLedAudioDbManager == null) {
                mDLedAudioDbManager = new DownloadedAudioDatabaseManager(textView.getContext());
            }

            if (mDownloadManager == null) {
                mDownloadManager = DownloadManager.getInstance();
            }

            MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();
            Resources resources = textView.getContext().getResources();
            Drawable statusIcon = null;
            DebugLog.log("SongID:"+ entry.getSongID() +", TransferStatus:"+ entry.getTransferStatus());
            // raw transfer status codes
            switch (entry.getTransferStatus()) {
                // Codes 3, 7, 9, 12 and 13 give the failed mark and 4 the downloading mark; 0, 5
                // and 11 defer to the download manager's live status below.
                case 3:
                case 7:
                case 9:
                case 12:
                case 13:
                    statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_failed);
                    break;
                case 4:
                    statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_downloading);
                    break;
                default:
                    if (entry.getTransferStatus() == 0 ||
                            entry.getTransferStatus() == 5 ||
                            entry.getTransferStatus() == 11) {

                        // A failed live status, which here also includes 17, is written back into
                        // the entry as well as shown.
                        if(mDownloadManager != null){
                            if(musicStationAPI != null && musicStationAPI.getServer() != null) {
                                int status = mDownloadManager.getItemTransferStatus(musicStationAPI.getServer(), entry);
                                if(status == 3
                                        || status == 7
                                        || status == 9
                                        || status == 17
                                        || status == 12
                                        || status == 13){
                                    entry.setTransferStatus(status);
                                    statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_failed);
                                }
                            }

                            // Being the current auto or manual download item, matched by link id,
                            // wins over a failed status found just above.
                            QCL_AudioEntry autoDlItem = mDownloadManager.getCrtDownloadingAutoDlItem();
                            QCL_AudioEntry manualDlItem = mDownloadManager.getCrtDownloadingManualDlItem();
                            if (autoDlItem != null && autoDlItem.getLinkID().equals(entry.getLinkID())) {
                                statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_downloading);
                            } else if (manualDlItem != null && manualDlItem.getLinkID().equals(entry.getLinkID())) {
                                statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_downloading);
                            }
                        }
                    }
            }


            // A downloaded state overrides every earlier choice: a local file, or at least one
            // database record for this session, server MAC0 and song id. Without the song id, API,
            // server or database manager, the earlier icon stays.
            if (entry.isLocalFile()) {
                statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_download);
            } else
            if (entry.getSongID() == null || entry.getSongID().isEmpty() || musicStationAPI == null || musicStationAPI.getServer() == null || mDLedAudioDbManager == null) {

            } else {
                boolean exist = mDLedAudioDbManager.getFileCountBySongId(sessionID, musicStationAPI.getServer().getMAC0(), entry.getSongID()) > 0;
                if (exist) {
                    statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_download);
                }
            }

            // Without write access to external storage, any icon chosen becomes the failed mark;
            // an entry with no icon stays blank.
            if(statusIcon != null){
                if(ActivityCompat.checkSelfPermission(textView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                    statusIcon = resources.getDrawable(R.drawable.ic_icon_mark_failed);
                }
            }

            // A null icon clears any drawable set by an earlier call; the padding is in pixels.
            textView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);
            textView.setCompoundDrawablePadding(10);
        }
    }
}
