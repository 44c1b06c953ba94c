/*
 * Plays a queue of audio entries through one of two players. For each track it picks a downloaded
 * copy, a local file, a direct server URL or a server-side transcoded stream. Public calls such as
 * play, next, seek and the playlist edits change shared fields. playback then posts playRunnable
 * on mAudioPlayerHandler after a short delay, which starts an AudioMediaPlayerThread that chooses
 * the source and calls prepareAsync. Player callbacks post runnables back to that handler, which
 * report status codes to the listener, start playback, apply a pending seek or skip ahead on
 * error. The flags mIsRtt and mIsMS500, set while preparing, decide how seeking and duration work.
 */
package com.zendavel.qmusic.audioplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zendavel.playerlibrary.IMediaPlayer;
import com.zendavel.playerlibrary.QMediaPlayerFactory;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.DownloadedFile;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Extends BasePlayerController, which supplies mAudioList, mCurrentAudioFile, the loop and shuffle
 * status fields and the next and previous lookups used here. Playback state is shared between the
 * handler thread, one AudioMediaPlayerThread per track and short-lived seek threads, and only some
 * methods are synchronized.
 */
public class AudioPlayerController extends BasePlayerController{

    /**
     * The player chosen from mPlayerList for the current track. It is null until the first track
     * is prepared and is set back to null by releaseMediaPlayer, which makes the next play build
     * both players again.
     */
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Holds both players, filled Android first and VLC second. A player is picked with its type
     * constant minus one as the index. The list is only rebuilt while mMediaPlayer is null, so
     * after release it still holds the released players until the next play clears it.
     */
    private ArrayList<IMediaPlayer> mPlayerList = new ArrayList<IMediaPlayer>();

    /**
     * The worker preparing the current track. playRunnable replaces it on each run, and
     * interruptAudioPlayerThread interrupts it, which also turns off the automatic skip on error.
     */
    private AudioMediaPlayerThread mCurrentAudioMediaPlayerThread = null;

    private AudioPlayerStatusListener mAudioPlayerStatusListener = null;
    private AudioErrorListener mAudioPlayerErrorListener = null;
    /**
     * Created by the no-argument Handler constructor during construction, so every runnable posted
     * here runs on the constructing thread's Looper, which must exist when the controller is
     * built.
     */
    private final Handler mAudioPlayerHandler = new Handler();

    /**
     * The last code passed to updatePlayerStatus. Other methods read it: stopMediaPlayer skips
     * stop() when it is 3 or 0, playback resumes instead of restarting when it is 2, and
     * getDuration and getCurrentPosition ask the player only when it is 1 or 2.
     */
    private int mAudioPlayerStatus = 0;
    /**
     * Millisecond position to seek to once playback has started, or -1 for none. startPlayRunnable
     * consumes it and resets it to -1 before seeking.
     */
    private int mPlayThenSeekPos = -1;
    // When we support real time transcode feature, we play Music station time offset.
    private int mSeekOffsetSec = 0;
    private Context mContext = null;
    private AudioManager mAudioManager = null;
    private MusicStationAPI mMusicStationAPI = null;

    /**
     * Gate for errorHandlingRunnable. Each AudioMediaPlayerThread.play sets it true, while
     * interrupt() and the end-of-list branch of exceptionHandle clear it, so late errors from a
     * torn-down player do not skip tracks.
     */
    private boolean mPlayNextAfterException = true;
    private boolean mNowPlayingListReady = true;
    /**
     * initStatus clears it. The next getPlaylist call sets it back and sends status 12 to the
     * listener exactly once.
     */
    private boolean mPlayerStatusReady = true;
    /**
     * True only when the current data source is a transcoded stream URL. It switches getDuration
     * to the entry's stored play time and, together with mIsMS500, decides canSeek and how seek
     * works.
     */
    private boolean mIsRtt = false;
    /**
     * Set in play() from compareNASFWversion of "5.0.0" against the session's app version, and
     * cleared for local sources. When both this and mIsRtt are true, seeking restarts the stream
     * with an offset instead of calling seekTo.
     */
    private boolean mIsMS500 = false;

    /**
     * Asks startPlayRunnable to pause right after the next start. The flag is kept when a
     * stream-offset seek is pending on the transcoded path, so the restarted stream, whose
     * mPlayThenSeekPos is then -1, is the one that gets paused.
     */
    private boolean mPauseAfterPlayOnce = false;
    private DownloadedAudioDatabaseManager mDownloadAudioManager = null;

    /**
     * Must run on a thread with a Looper, because both handler fields are built during this
     * construction. It caches the AudioManager for the volume methods and the current
     * MusicStationAPI, which play() and initController refresh later.
     */
    public AudioPlayerController(Context context) {
        mContext = context;
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        mDownloadAudioManager = new DownloadedAudioDatabaseManager(mContext);
    }

    /**
     * Codes sent to mHandler. Only MESSAGE_UNSUPPORT_FORMAT changes playback. The decoder and
     * transcode codes only produce a debug toast and a log line naming the choice made in play().
     */
    private static final int MESSAGE_UNSUPPORT_FORMAT = 0;
    private static final int MESSAGE_DECODER_ANDROIDSDK = 1;
    private static final int MESSAGE_DECODER_VLCLIB = 2;
    private static final int MESSAGE_DECODER_OTHER_APP = 3;

    private static final int MESSAGE_TRANSCODE_TO_MP3 = 11;
    private static final int MESSAGE_TRANSCODE_TO_WAV = 12;
    private static final int MESSAGE_TRANSCODE_TO_FLV = 13;

    /**
     * Also a no-argument Handler, so it is bound to the constructing thread. Messages are sent
     * from the worker thread and handled here. The label chosen by the switch is shown through
     * DebugToast and logged, but only when it is not empty.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are handled only when this handler runs on the main thread. Otherwise every
            // message, including the unsupported-format skip, is dropped.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                String strToastMsg = "";
                switch (msg.what) {
                    case MESSAGE_UNSUPPORT_FORMAT:
                        // Kept empty so the debug toast below is skipped. The user sees the
                        // regular toast with the localized message instead.
                        strToastMsg = "";
                        if (mContext != null) {
                            CommonResource.toastMessage(mContext, mContext.getString(R.string.currently_not_support_this_music_format), Toast.LENGTH_SHORT);
                            DebugLog.log(mContext.getString(R.string.currently_not_support_this_music_format));
                        }
                        // Moves on one second after the toast so an unsupported entry in the
                        // middle of a queue does not halt playback. nextRunnable calls next(true),
                        // which stops when no next entry exists.
                        mAudioPlayerHandler.postDelayed(nextRunnable, 1000);
                        break;
                    case MESSAGE_DECODER_ANDROIDSDK:
                        strToastMsg = "Decoder android sdk";
                        break;
                    case MESSAGE_DECODER_VLCLIB:
                        strToastMsg = "Decoder vlc lib";
                        break;
                    case MESSAGE_DECODER_OTHER_APP:
                        strToastMsg = "Decoder other APP";
                        break;
                    case MESSAGE_TRANSCODE_TO_MP3:
                        strToastMsg = "Transcode to MP3";
                        break;
                    case MESSAGE_TRANSCODE_TO_WAV:
                        strToastMsg = "Transcode to WAV";
                        break;
                    case MESSAGE_TRANSCODE_TO_FLV:
                        strToastMsg = "Transcode to FLV";
                        break;
                }
                if (mContext != null && !strToastMsg.isEmpty()) {
                    DebugToast.show(mContext, strToastMsg, Toast.LENGTH_SHORT);
                    DebugLog.log(strToastMsg);
                }
            }
        }
    };

    /**
     * The only place besides direct listener calls that changes mAudioPlayerStatus. The listener
     * runs on the caller's thread, which is the handler thread for posted runnables but can be
     * another thread when reached through stop or release paths.
     */
    private void updatePlayerStatus(int status) {
        mAudioPlayerStatus = status;
        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.onPlayerStatusChanged(status);
        }
    }

    /**
     * Runs when the current track cannot play. It finds the current entry by identity. If it is
     * not the last entry, it advances with next(true). Otherwise it stops, clears the current
     * entry and the skip flag, reports error -2 and sets status 0. Example: with three entries and
     * the failing one at index 2, 2 < 2 is false, so playback ends.
     */
    private void exceptionHandle() {
        DebugLog.log("exceptionHandle()");
        int index = 0;

        // Uses == rather than equals, so an equal but separate entry object is not found and index
        // stays 0. That leads to an advance whenever the list has more than one entry.
        for (int i = 0; i < mAudioList.size(); i++) {
            if (mCurrentAudioFile == mAudioList.get(i)) {
                index = i;
                break;
            }
        }
        if (index < mAudioList.size() - 1) {
            next(true);
        } else {
            stopMediaPlayer();
            mCurrentAudioFile = null;
            mPlayNextAfterException = false;
            if (mAudioPlayerErrorListener != null) {
                mAudioPlayerErrorListener.onAudioError(-2, 0);
            }
            updatePlayerStatus(0);
        }
    }

    /**
     * Returning false leaves every info event to the player's default handling.
     */
    private IMediaPlayer.OnInfoListener audioInfoEvent = new IMediaPlayer.OnInfoListener() {
        public boolean onInfo(IMediaPlayer mediaPlayer, int what, int extra) {
            return false;
        }
    };

    /**
     * Logs the error codes and defers the decision to errorHandlingRunnable on the handler thread.
     * Returning true reports the error as handled by this listener.
     */
    private IMediaPlayer.OnErrorListener audioErrorEvent = new IMediaPlayer.OnErrorListener() {
        public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
            DebugLog.logE("onError" + Integer.toString(what) + " " + Integer.toString(extra));

            mAudioPlayerHandler.post(errorHandlingRunnable);
            return true;
        }
    };

    /**
     * Posts the status 5 update before startPlayRunnable, so the listener sees 5 and then 1 once
     * preparation finishes.
     */
    private IMediaPlayer.OnPreparedListener audioPreparedEvent = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mediaPlayer) {
            mAudioPlayerHandler.post(activateRunnable);
            mAudioPlayerHandler.post(startPlayRunnable);
            DebugLog.log("audioPreparedEvent ");
        }
    };

    /**
     * Passes false as the second argument, so getNextFile is asked not to keep the current song.
     * If no next entry comes back, the first argument makes next stop the player.
     */
    private IMediaPlayer.OnCompletionListener audioPlayCompletedEvent = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer mediaPlayer) {
            DebugLog.log("audioPlayCompletedEvent");
            next(true, false);
        }
    };

    /**
     * Only logs progress below 100 percent and has no effect on playback.
     */
    private IMediaPlayer.OnBufferingUpdateListener audioBufferingUpdateEvent = new IMediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(IMediaPlayer mediaPlayer, int percent) {
            if (percent != 100) {
                DebugLog.log("Buffering "+percent+"%");
            }
        }
    };

    /**
     * Does nothing once mPlayNextAfterException is false. This covers errors arriving after the
     * worker was interrupted or after the end of the list was reached.
     */
    Runnable errorHandlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayNextAfterException == true) {
                exceptionHandle();
            }
        }
    };

    /**
     * Posted from AudioMediaPlayerThread.play before the player is chosen, while playback itself
     * sets status 4 directly.
     */
    Runnable deactivateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerStatus(4);
        }
    };

    /**
     * Posted by the prepared listener right before startPlayRunnable.
     */
    Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerStatus(5);
        }
    };

    /**
     * Runs after preparation. It sets status 1, starts the player if it is not running, and on a
     * start failure falls back to exceptionHandle. It then applies the pause-once request and any
     * pending seek. With no player it only reports status 0.
     */
    Runnable startPlayRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerStatus(1);

            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying() == false) {
                    try {
                        DebugLog.log("mediaplayer: start");
                        mMediaPlayer.start();
                    } catch (Exception ex) {
                        DebugLog.logE("mediaplayer: start() error");
                        DebugLog.log(ex);
                        exceptionHandle();
                    }
                }
                // True only for a transcoded stream whose server passed the 5.0.0 check. On that
                // path a seek has to re-request the stream instead of seeking the player.
                boolean rttOnMs500 = (mIsRtt && mIsMS500);

                if (mPauseAfterPlayOnce == true && !(rttOnMs500 && mPlayThenSeekPos != -1)) {
                    mPauseAfterPlayOnce = false;
                    pause();
                }

                if (mPlayThenSeekPos != -1) {
                    final boolean isRtt = rttOnMs500;
                    // The seek runs on its own thread because the retry loop can sleep up to 20 ×
                    // 50 ms = 1 s, which would otherwise block the handler thread.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // Clamps the target to between 0 and the duration. For example,
                                // 500000 with a 240000 duration becomes 240000, and -5 becomes 0.
                                // When getDuration returns 0, every target becomes 0.
                                int pos = Math.min(Math.max(mPlayThenSeekPos, 0), getDuration());
                                // Cleared before seeking so the start of a restarted stream does
                                // not seek a second time.
                                mPlayThenSeekPos = -1;
                                // Restarts the current entry with an offset in whole seconds. For
                                // example, 95500 ms becomes playback(95), which the URL code turns
                                // into ss=95.
                                if (isRtt) {
                                    playback(pos/1000);
                                } else {
                                    // Seeks again until the position reaches the target, for at
                                    // most 20 tries 50 ms apart. It stops early when seek returns
                                    // -1, which happens when canSeek is false.
                                    int retry = 20;
                                    while (getCurrentPosition() < pos && retry > 0) {
                                        if (seek(pos) == -1) {
                                            break;
                                        }
                                        sleep(50);
                                        retry--;
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Sends status 12 straight to the listener without storing it, so
                            // getPlayerStatus keeps its previous value.
                            if (mAudioPlayerStatusListener != null) {
                                mAudioPlayerStatusListener.onPlayerStatusChanged(12);
                            }
                        }
                    }.start();
                }
            } else {
                updatePlayerStatus(0);
                DebugLog.log("Media player: null and do nothing");
            }
        }
    };

    /**
     * Posted by play() when the server is unreachable. It pauses a running player, sets status 2
     * and reports error -1 to the error listener.
     */
    Runnable noNetworkHandlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
            updatePlayerStatus(2);
            if (mAudioPlayerErrorListener != null) {
                mAudioPlayerErrorListener.onAudioError(-1, 0);
            }
        }
    };

    /**
     * Runs 300 ms after playback(). It clears pending callbacks left by the previous worker and
     * starts a worker for the current entry, or for the first list entry when none is set. With no
     * current entry and an empty list, nothing starts.
     */
    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentAudioMediaPlayerThread != null) {
                // Removes status, error and start runnables still queued for the previous track,
                // so they cannot act on the player the new worker is about to set up.
                removeAllCallbacks();
                mCurrentAudioMediaPlayerThread = null;
            }

            if (mCurrentAudioFile != null) {
                mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(mCurrentAudioFile);
            } else {
                if (mAudioList != null && mAudioList.size() > 0) {
                    mCurrentAudioFile = mAudioList.get(0);
                    mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(mCurrentAudioFile);
                }
            }

            if(mCurrentAudioMediaPlayerThread!= null) {
                mCurrentAudioMediaPlayerThread.start();
            }
        }
    };

    /**
     * Used by the unsupported-format message to move to the next entry.
     */
    Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            next(true);
        }
    };

    /**
     * Stops the player before resetting it, then interrupts the worker. The worker's interrupt
     * clears mPlayNextAfterException and closes any open file stream.
     */
    private final void interruptAudioPlayerThread() {
        if (mMediaPlayer != null) {
            stopMediaPlayer();
            mMediaPlayer.reset();
        }

        if (mCurrentAudioMediaPlayerThread != null) {
            mCurrentAudioMediaPlayerThread.interrupt();
        }
    }

    /**
     * Registered each time a track starts playing. For updates about the current entry from an
     * auto-download task whose transfer status is not 4, 11 or 5, it queues the following entry
     * for automatic download. The following entry wraps around under loop status 2, is taken only
     * when it exists under loop status 0, and is never taken under other loop values.
     */
    private DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {
        @Override
        public void onAllDownloadStatusUpdated() {

        }

        @Override
        public void onDownloadStatusUpdated(DownloadTask task, TaskResult result, QCL_AudioEntry entry) {

             // Updates are matched to the current entry by link ID, so updates for any other entry
             // are ignored.
             if (mCurrentAudioFile == null || !(mCurrentAudioFile.getLinkID().equals(entry.getLinkID()))) {
                return;
            }

             if (task != null && task.isAutoDownload()) {
                 int currentPlayingIndex = mAudioList.indexOf(mCurrentAudioFile);

                 if (entry.getTransferStatus() != 4 && entry.getTransferStatus() != 11 && entry.getTransferStatus() != 5) {
                     int fileToDownloadIndex = -1;
                     // Example with five entries and the current one at index 4: loop status 2
                     // gives (4 + 1) % 5 = 0, while loop status 0 gives no entry. With a single
                     // entry, loop status 2 yields index 0, which equals the current index and is
                     // skipped below.
                     if (mCurrentLoopStatus == 2) {
                         fileToDownloadIndex = (currentPlayingIndex + 1) % mAudioList.size();
                     } else if (mCurrentLoopStatus == 0) {
                         if ((currentPlayingIndex + 1) < mAudioList.size()) {
                             fileToDownloadIndex = currentPlayingIndex + 1;
                         }
                     }

                     if (fileToDownloadIndex != -1 && fileToDownloadIndex != currentPlayingIndex) {
                         QCL_AudioEntry fileToDownload = mAudioList.get(fileToDownloadIndex);
                         String downloadFolder = FileListManagerUtil.getDownloadPath(mContext);
                         FileListManagerUtil.ensureDownloadFolderExist(mContext);
                         DownloadedFile downloadedFile = null;
                         // Looks up an existing download first so a file already on the device is
                         // not queued again.
                         if (mDownloadAudioManager != null && mMusicStationAPI != null && mMusicStationAPI.getServer() != null && fileToDownload != null && !fileToDownload.getSongID().isEmpty()) {
                             downloadedFile = mDownloadAudioManager.getDownloadedFile(mContext, downloadFolder, mMusicStationAPI.getServer(), fileToDownload);
                         }

                         // Queues only when auto download is on, no local copy exists, and the
                         // entry is a remote http path. The transfer status is set to 0 before the
                         // entry is handed to the auto-download task.
                         if (SystemConfig.AUTO_DOWNLOAD && downloadedFile == null && !fileToDownload.isLocalFile() && fileToDownload.getPath().contains("http")) {
                             ArrayList<QCL_AudioEntry> listToDownload = new ArrayList<>();
                             fileToDownload.setTransferStatus(0);
                             listToDownload.add(fileToDownload);
                             OperationTaskInitInfo operationInfo = new OperationTaskInitInfo(mContext, mMusicStationAPI.getServer());
                             OperationTaskParam param = new OperationTaskParam.Builder()
                                     .setFileItemList(listToDownload)
                                     .build();
                             new OperationAsyncTask(operationInfo, param, null).execute(OperationTaskDefineValue.ActionCode.ADD_TO_AUTO_DOWNLOAD);
                         }
                     }
                 }
            }

        }
    };

    /**
     * One worker per track. run() raises the thread to audio priority and does all source
     * selection and player setup in play(). The fs field holds the stream whose descriptor is
     * given to the Android player.
     */
    public class AudioMediaPlayerThread extends Thread {

        private QCL_AudioEntry currentAudioFile = null;
        /**
         * Opened only when the Android player is given a file descriptor. closeFS closes it when
         * the worker is interrupted or when setup throws.
         */
        FileInputStream fs = null;


        public AudioMediaPlayerThread(QCL_AudioEntry audioFile) {
            this.currentAudioFile = audioFile;
        }

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            play();
        }

        // Not an override on the JVM: Java 17's Thread has no destroy(), Android's only throws.
        public void destroy() {
            releaseMediaPlayer();
        }

        /**
         * Clears mPlayNextAfterException before closing the stream and interrupting, so errors
         * raised by the stopped player are not turned into a skip to the next track.
         */
        public void interrupt() {
            mPlayNextAfterException = false;
            DebugLog.log("AudioMediaPlayerThread interrupt()");
            closeFS();
            super.interrupt();
        }

        private void closeFS() {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Unlike the outer method of the same name, this one also returns null while write-storage
         * permission is denied, so without it every remote entry is streamed.
         */
        private QCL_File getDownloadedFile(QCL_AudioEntry file){
            QCL_File downloadFile = null;
            if(mDownloadAudioManager != null && mMusicStationAPI != null && mMusicStationAPI.getServer() != null && file != null && !file.getSongID().isEmpty()) {
                if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED){
                    return null;
                }
                String downloadFolder = FileListManagerUtil.getDownloadPath(mContext);
                downloadFile = mDownloadAudioManager.getDownloadedFile(mContext, downloadFolder, mMusicStationAPI.getServer(), file);
            }
            return downloadFile;
        }

        /**
         * Source priority is a downloaded copy, then a remote http path (box-device local path, or
         * the server play URL, possibly transcoded), then the entry's own path through getFileURL.
         * After choosing, it picks a player, sets the data source and listeners, starts
         * prepareAsync, and then handles auto-download.
         */
        private void play() {
            if (currentAudioFile != null) {
                if (!currentAudioFile.equals("")) {

                    CommonResource.checkHeadsetControlOnOff();

                    DebugLog.log("play() " + currentAudioFile.getFileName());

                    // Arms the automatic skip for this track. It was cleared when the previous
                    // worker was interrupted.
                    mPlayNextAfterException = true;
                    String audioPath = currentAudioFile.getPath();
                    String newPlayUrl = "";
                    String accessToken = "";
                    // The API object is fetched again on every play because the session and server
                    // it holds can change between tracks.
                    mMusicStationAPI = CommonResource.getMusicStationAPI();

                    if (mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
                        mIsMS500 = CommonResource.compareNASFWversion("5.0.0", mMusicStationAPI.getSession().getNASAppVersion()) >= 0;
                        // The server ID is used as the access token when https URLs are passed
                        // through getUrlFromTransferHttpServer below.
                        accessToken = mMusicStationAPI.getServerId();
                    }

                    // Registering here lets mDownloadStatusCallback queue the following entry once
                    // this track's download status changes.
                    DownloadStatusManager.getInstance().addCallback(mDownloadStatusCallback);
                    boolean isLocalFile = currentAudioFile.isLocalFile();

                    String playUrl = "";
                    // A downloaded copy wins. offlineFile is then non-null, so the setup below
                    // takes the local branch and opens the encoded path as a file.
                    QCL_File offlineFile = getDownloadedFile(currentAudioFile);
                    if (offlineFile != null) {
                        playUrl = Uri.encode(offlineFile.getPath());
                    }
                    else if (isLocalFile == false && audioPath.contains("http")) {

                        playUrl = "";
                        QCL_Server server = null;
                        if (mMusicStationAPI != null) {
                            server = mMusicStationAPI.getServer();
                        }

                        String filePath = currentAudioFile.getFilePath();
                        String realPath = currentAudioFile.getRealPath();
                        DebugLog.log("realPath = " + realPath);
                        // On a box device whose server is flagged as remote by auto, the entry is
                        // treated as local. For example, a filePath of "Music/a.flac" becomes
                        // "/Music/a.flac" appended to getTASLocalPath().
                        if (server != null && QCL_BoxServerUtil.isTASDevice()) {
                            if(server.isTVRemoteByAuto()) {
                                isLocalFile = true;
                                if (realPath != null && !realPath.equals("")) {
                                    playUrl = QCL_BoxServerUtil.getTasLocalRealTransferPath(server, realPath, false);
                                } else if (filePath != null && !filePath.equals("")) {
                                    if (filePath.startsWith("/") == false) {
                                        filePath = "/" + filePath;
                                    }
                                    playUrl = QCL_BoxServerUtil.getTASLocalPath()+filePath;
                                }
                            } else {
                                playUrl = mMusicStationAPI.getPlayURL(currentAudioFile);
                            }
                        } else {
                            // Without network it resets the player and posts the no-network
                            // runnable, then returns before any player is chosen. No preparation
                            // runs and no auto-download is queued.
                            if (CommonResource.checkNetworkAvailable(mContext, server) == false) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.reset();
                                }
                                mAudioPlayerHandler.post(noNetworkHandlingRunnable);
                                return;
                            }
                            playUrl = mMusicStationAPI.getPlayURL(currentAudioFile);
                        }
                    } else {
                        playUrl = getFileURL(currentAudioFile);
                    }

                    try {
                        // Reports status 4 before the player changes, matching what playback()
                        // sets.
                        mAudioPlayerHandler.post(deactivateRunnable);
                        // The first play creates both players. Later plays reuse the current one
                        // after a reset.
                        if (mMediaPlayer == null) {
                            mPlayerList.clear();
                            mPlayerList.add(QMediaPlayerFactory.getMediaPlayer(mContext, QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID));
                            mPlayerList.add(QMediaPlayerFactory.getMediaPlayer(mContext, QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC));
                        } else {
                            mMediaPlayer.reset();
                        }

                        String fileExtension = currentAudioFile.getExtension();
                        // VLC is used whenever it lists the extension as supported, and the
                        // Android player otherwise. The transcode branches below can override this
                        // choice.
                        if (QMediaPlayerFactory.checkSupportFormat(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC, fileExtension)) {
                            mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC - 1);
                            mHandler.sendEmptyMessage(MESSAGE_DECODER_VLCLIB);
                        }else {
                            mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID - 1);
                            mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                        }

                        // Finds the following entry by identity. It is only read on the
                        // non-transcoded remote path, where a following entry on a non-box device
                        // means the URL is streamed directly instead of looking for a downloaded
                        // copy.
                        QCL_AudioEntry nextAudioFile = null;
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (currentAudioFile == mAudioList.get(i)) {
                                if ((i + 1) < mAudioList.size()) {
                                    nextAudioFile = mAudioList.get(i + 1);
                                }
                                break;
                            }
                        }
                        String setPlayUrl = "";
                        // A remote entry with no downloaded copy. The other branch covers local
                        // sources, including downloaded copies found earlier.
                        if (isLocalFile == false && offlineFile == null) {
                            if (isSupportRTT(currentAudioFile)) {
                                // A URL in the "&mode=dl" form has that parameter replaced by a
                                // transcode parameter. Other URLs have the parameter appended, as
                                // in the branch below.
                                boolean isPlayByAudioDLOrigin = playUrl.contains("&mode=dl");
                                if (isPlayByAudioDLOrigin) {
                                    // When both compareNASFWversion checks against "4.1.2" and
                                    // "4.2.0" pass, MP3 is forced and the Android player is used,
                                    // whatever the configured format.
                                    if (mMusicStationAPI != null && (CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion()) >= 0 && CommonResource.compareNASFWversion("4.2.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0)) {
                                        mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                        playUrl = playUrl.replace("&mode=dl", "&tt=mp3");

                                        mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID - 1);
                                        mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                                    } else {
                                        // REALTIME_TRANSCODE_FORMAT 0 turns "...&mode=dl" into
                                        // "...&tt=mp3", and 1 into "...&tt=wav". Value 2 removes
                                        // the parameter and switches to VLC. Any other value
                                        // leaves playUrl as it was.
                                        if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                                            mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                            playUrl = playUrl.replace("&mode=dl", "&tt=mp3");
                                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                                            mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_WAV);
                                            playUrl = playUrl.replace("&mode=dl", "&tt=wav");
                                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                                            mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_FLV);
                                            playUrl = playUrl.replace("&mode=dl", "");

                                            mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC - 1);
                                            mHandler.sendEmptyMessage(MESSAGE_DECODER_VLCLIB);
                                        }
                                    }
                                } else {

                                    if (mMusicStationAPI != null && (CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion()) >= 0 && CommonResource.compareNASFWversion("4.2.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0)) {
                                        mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                        playUrl = playUrl.replace("&mode=dl", "&tt=mp3");

                                        mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID - 1);
                                        mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                                    } else {
                                        // Same format choice as above, but here the tt parameter
                                        // is appended, since the URL has no "&mode=dl" to replace.
                                        if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                                            mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                            playUrl += "&tt=mp3";
                                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                                            mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_WAV);
                                            playUrl += "&tt=wav";
                                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                                            mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_FLV);
                                            playUrl += "";

                                            mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC - 1);
                                            mHandler.sendEmptyMessage(MESSAGE_DECODER_VLCLIB);

                                        }
                                    }
                                }
                                // A downloaded copy with data found at this point wins over the
                                // transcoded stream. It also clears mIsRtt so seeking and duration
                                // use the local player.
                                QCL_File currentOfflineFile = getDownloadedFile(currentAudioFile);
                                if (currentOfflineFile != null && currentOfflineFile.length() > 0) {
                                    if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID) {
                                        // The Android player reads the downloaded copy through the
                                        // descriptor of fs, which stays open in the field until
                                        // closeFS runs.
                                        fs = new FileInputStream(currentOfflineFile);
                                        mMediaPlayer.setDataSource(fs.getFD());
                                    } else {
                                        String setPlayUrlByFile = "file://" + currentOfflineFile;
                                        mMediaPlayer.setDataSource(setPlayUrlByFile);
                                    }
                                    mIsRtt = false;
                                } else {
                                    // Adds the start offset in seconds, so an offset of 95 turns
                                    // "...&tt=mp3" into "...&tt=mp3&ss=95".
                                    playUrl += "&ss=" + mSeekOffsetSec;

                                    // Below Android Q with a server that fails the 5.0.0 check, or
                                    // with no API, the URL is used as is. Otherwise https URLs go
                                    // through getUrlFromTransferHttpServer with the access token,
                                    // and http URLs stay unchanged. The same choice repeats in the
                                    // two branches below.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (mMusicStationAPI == null || CommonResource.compareNASFWversion("5.0.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0)) {
                                        setPlayUrl = playUrl;
                                    } else {
                                        if (playUrl.startsWith("https:")) {
                                            newPlayUrl = CommonResource.getUrlFromTransferHttpServer(mContext, playUrl, accessToken);

                                        } else {
                                            newPlayUrl = playUrl;
                                        }
                                        setPlayUrl = newPlayUrl;
                                    }

                                    mMediaPlayer.setDataSource(setPlayUrl);
                                    // Marks the source as a transcoded stream. getDuration then
                                    // reads the entry's play time and seek follows canSeek.
                                    mIsRtt = true;
                                }
                                DebugLog.log("AudioMediaPlayerThread newPlayUrl: " + setPlayUrl);

                            } else {
                                // Not transcoded: when a following entry exists and this is not a
                                // box device, the server URL is streamed directly. Otherwise a
                                // downloaded copy is tried first.
                                if (nextAudioFile != null && !QCL_BoxServerUtil.isTASDevice()) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (mMusicStationAPI == null || CommonResource.compareNASFWversion("5.0.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0)) {
                                        setPlayUrl = playUrl;
                                    } else {
                                        if (playUrl.startsWith("https:")) {
                                            newPlayUrl = CommonResource.getUrlFromTransferHttpServer(mContext, playUrl, accessToken);
                                        } else {
                                            newPlayUrl = playUrl;
                                        }
                                        setPlayUrl = newPlayUrl;
                                    }
                                    mMediaPlayer.setDataSource(setPlayUrl);
                                } else {
                                    QCL_File currentOfflineFile = getDownloadedFile(currentAudioFile);
                                    // This branch accepts any existing downloaded file, whereas
                                    // the transcoded branch above also requires a non-zero length.
                                    if (currentOfflineFile != null && currentOfflineFile.exists()) {
                                        if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID) {
                                            fs = new FileInputStream(currentOfflineFile);
                                            mMediaPlayer.setDataSource(fs.getFD());
                                        } else {
                                            String setPlayUrlByFile = "file://" + currentOfflineFile.getPath();
                                            mMediaPlayer.setDataSource(setPlayUrlByFile);
                                        }
                                    }
                                    else{
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (mMusicStationAPI == null || CommonResource.compareNASFWversion("5.0.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0)) {
                                            setPlayUrl = playUrl;
                                        } else {
                                            if (playUrl.startsWith("https:")) {
                                                newPlayUrl = CommonResource.getUrlFromTransferHttpServer(mContext, playUrl, accessToken);
                                            } else {
                                                newPlayUrl = playUrl;
                                            }
                                            setPlayUrl = newPlayUrl;
                                        }
                                        mMediaPlayer.setDataSource(setPlayUrl);
                                    }
                                }
                                DebugLog.log("AudioMediaPlayerThread MEDIAPLAYER_TYPE:" + QMediaPlayerFactory.getPlayerType(mMediaPlayer));
                                DebugLog.log("AudioMediaPlayerThread newPlayUrl: " + setPlayUrl);

                                // Every non-transcoded remote source is handled as a seekable
                                // player stream.
                                mIsRtt = false;
                            }
                            DebugLog.log("AudioMediaPlayerThread playUrl: " + playUrl);
                        } else {
                            if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID) {
                                QCL_File file = new QCL_File(mContext, playUrl);
                                fs = new FileInputStream(file);
                                mMediaPlayer.setDataSource(fs.getFD());
                            } else {
                                playUrl = "file://" + playUrl;
                                mMediaPlayer.setDataSource(playUrl);
                            }
                            // For local sources the start offset becomes a seek after start. For
                            // example, 95 becomes 95000 ms and the offset is cleared, so
                            // getCurrentPosition does not add it a second time.
                            if (mSeekOffsetSec > 0) {
                                mPlayThenSeekPos = mSeekOffsetSec * 1000;
                                mSeekOffsetSec = 0;
                            }
                            mIsRtt = false;
                            // Clearing both flags makes canSeek true, so seek uses seekTo on the
                            // player.
                            mIsMS500 = false;
                        }

                        // Listeners are attached before prepareAsync so the prepared and error
                        // callbacks of this preparation are received. Looping is on only for loop
                        // status 1.
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setOnCompletionListener(audioPlayCompletedEvent);
                        mMediaPlayer.setOnPreparedListener(audioPreparedEvent);
                        mMediaPlayer.setOnInfoListener(audioInfoEvent);
                        mMediaPlayer.setOnErrorListener(audioErrorEvent);
                        mMediaPlayer.setOnBufferingUpdateListener(audioBufferingUpdateEvent);
                        mMediaPlayer.prepareAsync();
                        DebugLog.log("AudioMediaPlayerThread prepareAsync: ");
                        mMediaPlayer.setLooping( mCurrentLoopStatus == 1 ? true : false);

                    } catch (Exception ex) {
                        DebugLog.log(ex);
                        DebugLog.logE("AudioMediaPlayerThread Exception play audio");
                        // Any failure during setup takes the same path as a player error, which
                        // skips to the next entry while the skip flag is set, and closes an opened
                        // file stream.
                        mAudioPlayerHandler.post(errorHandlingRunnable);
                        closeFS();
                    }

                    // A streamed remote track is queued for automatic download. When a downloaded
                    // copy is playing instead, a successful auto-download update is simulated, so
                    // the callback can queue the following entry.
                    if (SystemConfig.AUTO_DOWNLOAD && offlineFile == null && !isLocalFile && audioPath.contains("http")) {
                        ArrayList<QCL_AudioEntry> list = new ArrayList<QCL_AudioEntry>();
                        list.add(currentAudioFile);
                        OperationTaskInitInfo operationInfo = new OperationTaskInitInfo(mContext, mMusicStationAPI.getServer());
                        OperationTaskParam param = new OperationTaskParam.Builder()
                                .setFileItemList(list)
                                .build();
                        new OperationAsyncTask(operationInfo, param, null).execute(OperationTaskDefineValue.ActionCode.ADD_TO_AUTO_DOWNLOAD);
                    } else if (SystemConfig.AUTO_DOWNLOAD && offlineFile != null) {
                        DownloadTask task = new DownloadTask();
                        task.setAutoDownload(true);
                        TaskResult result = new TaskResult();
                        result.setError(TaskResult.ReturnCode.SUCCESS);
                        mDownloadStatusCallback.onDownloadStatusUpdated(task, result, currentAudioFile);
                    }
                }
            }
        }

        /**
         * If the path already ends with the extension, with or without a leading dot, it is
         * returned unchanged. Otherwise "/" and the file name are appended and the result goes
         * through Uri.encode, which also percent-encodes the slashes. A null entry yields
         * Uri.encode("").
         */
        private String getFileURL(QCL_AudioEntry audioEntry) {
            String fileName = "";
            String url = "";
            if(audioEntry != null) {
                String fileFormat = audioEntry.getExtension();
                if(fileFormat.contains(".")) {
                    if (audioEntry.getPath().endsWith(fileFormat)) {
                        return audioEntry.getPath();
                    }
                } else {
                    if (audioEntry.getPath().endsWith("." + fileFormat)) {
                        return audioEntry.getPath();
                    }
                }
                url = audioEntry.getPath();
                String pathEnd = "";
                if(!url.endsWith("/")) {
                    pathEnd = "/";
                }
                fileName = audioEntry.getFileName();
                url += pathEnd + fileName;
            }
            return Uri.encode(url);
        }
    }

    /**
     * Starts the player only when it is not already running, but reports status 1 either way.
     * Without a player it does nothing and the status stays as it was.
     */
    private synchronized void playMediaPlayer() {
        DebugLog.log("playMediaPlayer called !");
        if(mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying() == false) {
                mMediaPlayer.start();
            }
            updatePlayerStatus(1);
        }
    }

    /**
     * Reports status 2 even when the player was already paused. Without a player the status is
     * left unchanged.
     */
    private synchronized void pauseMediaPlayer() {
        if(mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying() == true) {
                mMediaPlayer.pause();
            }
            updatePlayerStatus(2);
        }
    }

    /**
     * Stops and releases every player in mPlayerList, not only the current one. It then sets
     * mMediaPlayer to null and status 0. Nothing happens while mMediaPlayer is already null.
     */
    private synchronized void releaseMediaPlayer() {
        IMediaPlayer mediaplayer = null;
        if (mMediaPlayer != null) {
            if(mPlayerList.size() > 0) {
                for (int i = 0; i < mPlayerList.size(); i++) {
                    mediaplayer = mPlayerList.get(i);
                    if(mediaplayer.isPlaying() == true) {
                        mediaplayer.stop();
                    }
                    mediaplayer.release();
                }

            }
            mMediaPlayer = null;
            updatePlayerStatus(0);
        }
    }

    /**
     * Pauses first, then calls stop() unless the status is already 3 or 0. IllegalStateException
     * from the player is logged. Status 3 is reported even when there is no player.
     */
    private synchronized void stopMediaPlayer() {
        if(mMediaPlayer != null) {

            try {
                if(mMediaPlayer.isPlaying() == true) {
                    mMediaPlayer.pause();
                }
                if (mAudioPlayerStatus != 3 &&
                        mAudioPlayerStatus != 0) {
                    mMediaPlayer.stop();
                }
            }catch (IllegalStateException ise){
                DebugLog.log(ise);
            }
        }
        updatePlayerStatus(3);
    }

    /**
     * Resumes the prepared player only when a worker exists and the status is 2. Otherwise it
     * restarts the current entry from the beginning, and it does nothing when there is no current
     * entry.
     */
    private void playback() {
        if (mCurrentAudioMediaPlayerThread != null &&
                mAudioPlayerStatus == 2) {
            playMediaPlayer();
        } else if (mCurrentAudioFile != null) {
            playback(mCurrentAudioFile);
        }
    }

    /**
     * The argument is passed as seekOffset in seconds, so playback(95) re-requests the current
     * entry starting 95 seconds in.
     */
    private void playback(int index) {
        if(mCurrentAudioFile != null) {
            playback(mCurrentAudioFile, -1, index);
        }
    }

    private void playback(QCL_AudioEntry audioEntry) {
        playback(audioEntry, -1, 0);
    }

    private void playback(QCL_AudioEntry audioEntry, int seekTo) {
       playback(audioEntry, seekTo, 0);
    }

    /**
     * Tears down the running worker, makes the entry current, checks format support and stores the
     * seek target and offset. It then posts playRunnable 300 ms later. Because any pending
     * playRunnable is removed first, several calls within 300 ms start only the last entry.
     */
    private void playback(QCL_AudioEntry audioEntry, int seekTo, int seekOffset) {
        if (audioEntry == null) {
            return;
        }

        try {
            DebugLog.log("playback called !");
            // If there is a working player running, set it interrupted.
            if (mCurrentAudioMediaPlayerThread != null) {
                interruptAudioPlayerThread();
            }
            mCurrentAudioFile = audioEntry;
            mAudioPlayerHandler.removeCallbacks(playRunnable);
            updatePlayerStatus(4);

            int totalFormatType = QMediaPlayerFactory.SUPPORT_FORMAT_TYPE_ALL;
            int transcodeFRormatType = QMediaPlayerFactory.SUPPORT_FORMAT_TYPE_TRANSCODE;

            String fileExtension = "";
            if (mCurrentAudioFile != null) {
                fileExtension = mCurrentAudioFile.getExtension();
            }

            // An entry passes only if the app supports its extension at all and, when it would be
            // transcoded, the transcode format list also accepts it. A rejected entry sets status
            // 3, and the message handler then skips ahead.
            if (QMediaPlayerFactory.checkAPPSupportFormat(totalFormatType, fileExtension) == false) {
                mHandler.sendEmptyMessage(MESSAGE_UNSUPPORT_FORMAT);
                updatePlayerStatus(3);
                return;
            }else if (isSupportRTT(audioEntry) && QMediaPlayerFactory.checkAPPSupportFormat(transcodeFRormatType, fileExtension) == false) {
                mHandler.sendEmptyMessage(MESSAGE_UNSUPPORT_FORMAT);
                updatePlayerStatus(3);
                return;
            }

            mPlayThenSeekPos = seekTo;
            mSeekOffsetSec = seekOffset;
            // The 300 ms delay runs on mAudioPlayerHandler, so the worker is always started from
            // that handler's thread.
            mAudioPlayerHandler.postDelayed(playRunnable, 300);
        }catch (Exception ex){
            DebugLog.log(ex);
        }
    }

    /**
     * Removes the six status and playback runnables. nextRunnable is not among them.
     */
    private void removeAllCallbacks() {
        if(mAudioPlayerHandler != null) {
            mAudioPlayerHandler.removeCallbacks(playRunnable);
            mAudioPlayerHandler.removeCallbacks(errorHandlingRunnable);
            mAudioPlayerHandler.removeCallbacks(deactivateRunnable);
            mAudioPlayerHandler.removeCallbacks(activateRunnable);
            mAudioPlayerHandler.removeCallbacks(startPlayRunnable);
            mAudioPlayerHandler.removeCallbacks(noNetworkHandlingRunnable);
        }

    }

    /**
     * With no previous entry, status 3 is reported only when a player exists and is not playing.
     */
    public void previous() {
        QCL_AudioEntry previousAudioEntry = getPreviousFile();
        if (previousAudioEntry != null) {
            DebugLog.log("Previous Audio File: " + previousAudioEntry.getFileName());
            play(previousAudioEntry);
        }else{
            if(mMediaPlayer != null && mMediaPlayer.isPlaying() == false ) {
                updatePlayerStatus(3);
            }
        }
    }
    /**
     * The first flag chooses between stopping and only reporting status 3 when no next entry
     * exists. The second is passed to getNextFile. With shuffle status 1, loop status 2 and the
     * second flag false, it asks once more with the same arguments before calling stopMediaPlayer.
     */
    private void next(boolean needUpdateStopStatus, boolean needKeepCurrentSongAtPlayALL) {
        QCL_AudioEntry nextAudioEntry = getNextFile(needKeepCurrentSongAtPlayALL);
        if (nextAudioEntry != null) {
            DebugLog.log("Next Audio File: " + nextAudioEntry.getFileName());
            play(nextAudioEntry);
        } else if (needUpdateStopStatus) {
            if(!needKeepCurrentSongAtPlayALL && ((mCurrentShuffleStatus == 1) && (mCurrentLoopStatus == 2))) {
                next(needUpdateStopStatus, needKeepCurrentSongAtPlayALL);
            }
            stopMediaPlayer();
        }
        else {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying() == false ) {
                updatePlayerStatus(3);
            }
        }
    }

    /**
     * Keeps the current song as the starting point for getNextFile. This is used by the error and
     * unsupported-format paths.
     */
    private void next(boolean needUpdateStopStatus) {
        next(needUpdateStopStatus, true);
    }

    /**
     * A user skip never stops the player at the end of the list. It only reports status 3 when the
     * player is idle.
     */
    public void next() {
        next(false);
    }

    /**
     * Empties the list and clears the current entry, then stops and resets the player and
     * interrupts the worker.
     */
    public void clearPlaylist() {
        if (mAudioList != null) {
            mAudioList.clear();
            mCurrentAudioFile = null;
        }
        interruptAudioPlayerThread();
    }

    public void release() {
        reset();
    }

    /**
     * Stops the player before clearing the list, then reports status 0 last, overriding the 3 set
     * by stopMediaPlayer.
     */
    public void reset() {
        stopMediaPlayer();
        mCurrentAudioFile = null;
        clearPlaylist();
        updatePlayerStatus(0);
    }

    public void play() {
        playback();
    }

    public void play(QCL_AudioEntry audioEntry) {
        playback(audioEntry);
    }

    /**
     * The second argument becomes the seek position in milliseconds, applied once playback has
     * started.
     */
    public void play(QCL_AudioEntry audioEntry, int index) {
        playback(audioEntry, index);
    }

    public void pause() {
        pauseMediaPlayer();
    }

    public void stop() {
        stopMediaPlayer();
    }

    /**
     * Applies loop status 1 to the current player right away, so a repeat change affects the track
     * already playing.
     */
    public void setRepeatMode(int repeatMode) {
        super.setRepeatMode(repeatMode);
        if(mMediaPlayer != null) {
            mMediaPlayer.setLooping( mCurrentLoopStatus == 1 ? true : false);
        }
    }

    public void setHandlerCallback(Handler handler) {

    }

    public void setPlayerStatusListener(AudioPlayerStatusListener statusListener) {
        mAudioPlayerStatusListener = statusListener;
    }

    public void setErrorListener(AudioErrorListener errorListener) {
        mAudioPlayerErrorListener = errorListener;
    }

    public int getPlayerStatus() {
        return mAudioPlayerStatus;
    }

    /**
     * Lazily makes the first list entry current when none is set. This changes shared state, but
     * no playback starts.
     */
    public QCL_AudioEntry getCurrentPlaybackFile() {
        if(mCurrentAudioFile == null && mAudioList.size() > 0) {
            mCurrentAudioFile = mAudioList.get(0);
        }
        return mCurrentAudioFile;
    }

    /**
     * Returns -1 when seeking is not allowed. On the transcoded 5.0.0 path it restarts the stream
     * at whole seconds and returns 0. Otherwise it clamps the target to between 0 and the duration
     * and returns it, so 300000 with a 240000 duration seeks to 240000. Without a player it
     * returns 0.
     */
    public int seek(int what) {

        if (!canSeek()) {
            return -1;
        }

        if (mIsRtt && mIsMS500) {
            playback(what/1000);
        } else if (mMediaPlayer != null) {

            if(what < 0) {
                what = 0;
            }

            if(what > getDuration()) {
                what = getDuration();
            }

            mMediaPlayer.seekTo(what);

            return what;
        }
        return 0;
    }

    private void notifyChange(int event) {
        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.notifyChange(event);
        }
    }

    /**
     * Creates the list when it does not exist yet, so callers can insert right after this call.
     */
    private void ensurePlayListCapacity(int size) {
        if (mAudioList == null) {
            mAudioList = new AudioPlayList();
        }

        if (size > mAudioList.size()) {
            mAudioList.ensureCapacity(size);
        }
    }

    /**
     * A negative position becomes 0. Any other position is capped at the current size, so
     * Integer.MAX_VALUE on a list of 4 inserts at 4, which appends.
     */
    private void addToPlayList(ArrayList<QCL_AudioEntry> list, int position) {
        int addlistsize = list.size();
        int size = 0;
        if (position < 0) {
            position = 0;
        }
        else if (mAudioList != null){
            size = mAudioList.size();
        }

        ensurePlayListCapacity(size + addlistsize);

        if (position > size) {
            position = size;
        }

        mAudioList.addAll(position, list);
    }

    /**
     * Position 1 inserts right after the current entry. The list is appended to when the current
     * entry is last, and inserting at 0 happens when the current entry is not found, since -1 + 1
     * = 0. Position 0 inserts at the front and any other value appends. If no entry was current,
     * the first entry becomes current with status 3.
     */
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> list, int position) {
        synchronized (this) {
            if (position == 1) {
                int index = -1;
                if (mAudioList != null) {
                    if (mCurrentAudioFile != null) {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mCurrentAudioFile == mAudioList.get(i)) {
                                index = i;
                                break;
                            }
                        }
                    }

                    if ((index + 1) < mAudioList.size()) {
                        addToPlayList(list, index + 1);
                    } else {
                        addToPlayList(list, (mAudioList.size() == 0) ? 0 : Integer.MAX_VALUE);
                    }
                }
            }else if (position == 0) {
                addToPlayList(list, 0);
            } else {
                addToPlayList(list, Integer.MAX_VALUE);
            }
            notifyChange(65536);

            if (mCurrentAudioFile == null) {// if there is no current play file
                mCurrentAudioFile = mAudioList.get(0);
                updatePlayerStatus(3);
            }
        }
    }

    /**
     * An index past the end wraps to the first entry. A negative index or an empty list stops the
     * player instead.
     */
    private void playItem(int index) {
        if (mAudioList.size() > 0) {
            if (index >= 0) {
                if (index >= mAudioList.size()) {
                    index = 0;
                }

                playback(mAudioList.get(index));
            } else {
                stopMediaPlayer();
            }
        } else {
            stopMediaPlayer();
        }
    }

    /**
     * Same lookup as the worker's method but without the storage permission check. It returns null
     * when the API, its server, the entry or its song ID is missing.
     */
    private QCL_File getDownloadedFile(QCL_AudioEntry file) {
        if (mDownloadAudioManager != null && mMusicStationAPI != null && mMusicStationAPI.getServer() != null && file != null && !file.getSongID().isEmpty()) {
            String downloadFolder = FileListManagerUtil.getDownloadPath(mContext);
            return mDownloadAudioManager.getDownloadedFile(mContext, downloadFolder, mMusicStationAPI.getServer(), file);
        }
        return null;
    }

    /**
     * For each entry an identity match removes one item and ends the scan, while a path match
     * removes every item with that non-empty path. Removing the current entry plays whatever now
     * sits at its index. For example, deleting the current b from [a, b, c] plays c, and deleting
     * the current c plays a because index 2 wraps.
     */
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> list) {
        synchronized (this) {
            int index = -1;
            if (list != null && list.size() > 0) {
                for (QCL_AudioEntry entry : list) {
                    // Match the same item first, otherwise remove items with the same file path.
                    String filePath = entry.getFilePath();
                    for (int i = mAudioList.size() - 1; i >= 0; i--) {
                        if (entry == mAudioList.get(i)){
                            if(entry == mCurrentAudioFile) {
                                index = i;
                            }
                            mAudioList.remove(i);
                            break;
                        } else if(!filePath.isEmpty() && filePath.equals(mAudioList.get(i).getFilePath())) {
                            mAudioList.remove(i);
                            if(!filePath.isEmpty() && mCurrentAudioFile != null && filePath.equals(mCurrentAudioFile.getFilePath())) {
                                index = i;
                            }
                        }
                    }
                }
            }

            // An emptied list also clears the current entry and stops the player through
            // clearPlaylist.
            if (mAudioList.size() == 0) {
                clearPlaylist();
            }

            if (index > -1) {
                playItem(index);
            }
        }
    }

    /**
     * Sends status 12 once after initStatus. It creates the list if needed and returns its
     * getCurrentPlaylist view.
     */
    public ArrayList<QCL_AudioEntry> getPlaylist() {
        if (mPlayerStatusReady == false) {
            mPlayerStatusReady = true;

            if (mAudioPlayerStatusListener != null) {
                mAudioPlayerStatusListener.onPlayerStatusChanged(12);
            }
        }

        if (mAudioList == null) {
            mAudioList = new AudioPlayList();
        }

        return mAudioList.getCurrentPlaylist();
    }

    /**
     * For a transcoded stream the duration is the entry's stored play time, with an empty value
     * read as 0. Otherwise the stored time is used when it is non-zero, and the player's own
     * duration is asked only while it plays or the status is 1 or 2. Parse errors in that branch
     * are logged and yield the value set so far.
     */
    public int getDuration() {
        if (mIsRtt) {
            int playTime = 0;

            String time = "0";
            if (mCurrentAudioFile != null) {
                time = mCurrentAudioFile.getAudioPlayTime();
            }
            if (time != null) {
                playTime = Integer.parseInt(time.equals("") ? "0" : time);
            }
            return playTime;
        }
        else {

            int duration = 0;
            try {

                String time;
                if (mCurrentAudioFile != null) {
                    time = mCurrentAudioFile.getAudioPlayTime();
                } else {
                    time = "0";
                }

                if (time != null) {
                    time = time.equals("") ? "0" : time;
                    int playTime = Integer.parseInt(time);
                    duration = playTime;
                }
                if (time == null || time.equals("0")) {
                    if (mMediaPlayer != null && ((mMediaPlayer.isPlaying() == true) ||
                            (mAudioPlayerStatus == 2) ||
                            (mAudioPlayerStatus == 1))) {

                        duration = mMediaPlayer.getDuration();
                    }

                }
            }catch (Exception ex){
                DebugLog.log(ex);
            }

            return duration;
        }
    }

    /**
     * Adds the stream's start offset to the player position, so with an offset of 95 s, a player
     * position of 5000 ms gives 100000 ms. It returns 0 when the player is idle or throws.
     */
    public int getCurrentPosition() {
        try {
            if (mMediaPlayer != null &&
                    ((mMediaPlayer.isPlaying() == true) ||
                            (mAudioPlayerStatus == 2) ||
                            (mAudioPlayerStatus == 1))) {

                return  mMediaPlayer.getCurrentPosition() + mSeekOffsetSec * 1000;
            }
        }catch (Exception ex){
            DebugLog.log(ex);
        }
        return 0;
    }

    public void changeAudioListData(int position, QCL_AudioEntry audioEntry) {
        if (mAudioList != null) {
            mAudioList.set(position, audioEntry);
        }
    }

    /**
     * Clamps to the stream range. With a maximum of 15, a request of 20 sets 15 and -3 sets 0.
     * Flag 0 changes the volume without showing any UI.
     */
    public void setVolume(int volume) {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume > maxVolume){
            volume = maxVolume;
        }
        else if (volume < 0){
            volume = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
    }

    public int getMaxVolume() {
         return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * False only for a transcoded stream whose server failed the 5.0.0 check. There neither seekTo
     * nor an offset restart is used.
     */
    public boolean canSeek() {
       return !mIsRtt || mIsMS500;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public boolean isNowPlayinglistReady() {
        return mNowPlayingListReady;
    }

    public boolean isPlayerStatusReady() {
        return mPlayerStatusReady;
    }

    /**
     * Paired with getPlaylist, which sets the flag back and sends a one-time status 12.
     */
    public void initStatus() {
        mPlayerStatusReady = false;
    }

    public void deinitStatus() {

    }

    /**
     * Refreshes the cached API so checks made outside play(), such as isSupportRTT, see the
     * current session.
     */
    public void initController() {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    /**
     * Replaces the whole list and notifies listeners. Under shuffle status 1 it rebuilds the
     * random order around the chosen entry. playTimeSecond is passed as seekTo, which
     * startPlayRunnable compares with getCurrentPosition in milliseconds.
     */
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> list, QCL_AudioEntry chosenFile, int playTimeSecond) {
        synchronized (this) {
            if (mAudioList == null) {
                mAudioList = new AudioPlayList();
            }
            mAudioList.clear();
            mAudioList.addAll(list);
            notifyChange(65536);
            if (mCurrentShuffleStatus == 1) {
                resetRandomAudioList(chosenFile);
            }
            playback(chosenFile, playTimeSecond);
        }
    }

    /**
     * Raises the volume by one step, capped at the maximum. ADJUST_SAME with FLAG_SHOW_UI then
     * shows the system volume panel without changing the level again.
     */
    public void volumeUp() {
        if (mAudioManager == null) {
            return;
        }
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = ((currentVolume + 1) > maxVolume) ? maxVolume : currentVolume + 1;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Lowers the volume by one step, never below 0, and then shows the system volume panel the
     * same way as volumeUp.
     */
    public void volumeDown() {
        if (mAudioManager == null) {
            return;
        }
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = ((currentVolume - 1) < 0) ? 0 : currentVolume - 1;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * The Boolean argument is unboxed, so passing null throws NullPointerException.
     */
    public void setPauseAfterPlayOnce(Boolean isPause) {
        mPauseAfterPlayOnce = isPause;
    }

    /**
     * If the track was playing, it is paused now and the restart plays normally. If it was not
     * playing, the pause-once flag is set so the restarted track pauses right after starting. In
     * both cases play restarts the entry at seekTo milliseconds.
     */
    public void replayVlc(boolean isPlaying, QCL_AudioEntry audioEntry, int seekTo) {
        DebugLog.log("replayVlc() called !");
        DebugLog.log("isPlaying :" + isPlaying);
        if(isPlaying) {
            pause();
        } else {
            mPauseAfterPlayOnce = true;
        }
        play(audioEntry, seekTo);
    }

    /**
     * Returns false for a null or local entry and for mp3, wav and flv files. Otherwise it needs
     * TURN_ON_RTT, app support for the transcode type picked from the format (3, 5 or 4) and the
     * firmware check against "4.1.2". Inside the 4.1.2 to 4.2.0 window it also requires platform
     * info 2.
     */
    public boolean isSupportRTT(QCL_AudioEntry audioEntry) {
        if(audioEntry == null) {
            return false;
        }
        if(audioEntry.isLocalFile()) {
            //MS: It is a local file
            return false;
        }
        boolean turnOnRTT = SystemConfig.TURN_ON_RTT;

        int transcodeType = 4;
        if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
            transcodeType = 3;
        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
            transcodeType = 5;
        }
        boolean checkSupport = CommonResource.checkAPPVersionSupport(transcodeType, mMusicStationAPI) == 1;

        boolean isSupportFWVersion = mMusicStationAPI != null && CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion()) >= 0;

        // Between 4.1.2 and 4.2.0 real time transcode is only allowed on platform 2.
        boolean isRTTAllowed = isSupportFWVersion;
        if (isSupportFWVersion && CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion()) >= 0
                && CommonResource.compareNASFWversion("4.2.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0
                && mMusicStationAPI != null && mMusicStationAPI.getPlatformInfo() != 2) {
            isRTTAllowed = false;
        }

        String fileExtension = audioEntry.getExtension();
        if(fileExtension != null && (fileExtension.equalsIgnoreCase("mp3") || fileExtension.equalsIgnoreCase("wav") || fileExtension.equalsIgnoreCase("flv"))) {
            return false;
        }

        if (turnOnRTT && checkSupport && isSupportFWVersion && isRTTAllowed) {
            return true;
        }

        return false;
    }

    /**
     * Both device hooks are empty, so connecting or disconnecting a device leaves local playback
     * unchanged.
     */
    @Override
    public void connectDevice(String strFriendlyName,  String strRemoteUdn) {

    }

    @Override
    public void disconnectDevice(String strFriendlyName,  String strRemoteUdn) {

    }

}
