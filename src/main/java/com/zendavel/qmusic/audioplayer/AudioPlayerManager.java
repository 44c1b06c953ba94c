/*
 * Keeps one process-wide manager in front of a bound AudioPlayerService, and most public methods
 * forward to that service once it is bound. While it is not bound, they do nothing or return a
 * neutral value such as 0, "", false, -1, null or an empty list. initialize starts and binds the
 * service; status listeners and a handler callback set before the binding completes are held here
 * and handed over in AudioServiceBinder.onServiceConnected. Methods that take a selection post
 * message 26 to the caller's handler on a null or empty list; otherwise they copy the list and
 * pass it to the service, or, for downloads, run an OperationAsyncTask whose callback can start
 * playback. The manager also owns a sleep timer whose messages pause or restart playback, plus a
 * per-activity mini player registry. deInitialize tears all of this down through release.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.zendavel.qmusic.multizone.OutputDeviceInfo;
import com.zendavel.qmusic.playlist.SavePlaylistFragment;
import com.zendavel.qmusic.setting.SystemConfig;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AudioPlayerManager {

    private static final String TAG = "AudioPlayerManager - ";

    /**
     * Cap used only by the wrap-around fill in generateNowPlayingList; the forward pass from
     * currentIndex is never trimmed to it.
     */
    private static final int DEFAULT_NOW_PLAYING_LIST_SIZE = 50;

    /**
     * Always the application context, reassigned on every initialize; it is the context given to
     * the sleep manager.
     */
    private Context mContext = null;
    /**
     * Replaced only when a non-null server that is not equal to the current one arrives, and each
     * replacement rebuilds mTaskInitInfo.
     */
    private QCL_Server mServer = null;
    /**
     * Set in onServiceConnected and cleared by unbindAudioPlayerService or forceStopAudioService;
     * nearly every method checks it for null before forwarding.
     */
    private AudioPlayerService mAudioPlayerService = null;

    /**
     * Read and written only inside the synchronized static methods initialize, deInitialize and
     * getInstance.
     */
    private static AudioPlayerManager sInstance = null;

    /**
     * A single listener slot, told onServiceConnect after the pending state has been handed to the
     * service.
     */
    private AudioServiceConnectionListener mServiceConnectionListener;

    // ########################## For ServiceBinder
    private AudioServiceToken mAudioServiceToken = null;
    /**
     * Intent used both to start the service and later to stop it; it is set to null once
     * stopService has been called so the service is not stopped twice.
     */
    private Intent mAudioPlayerServiceIntent = null;
    /**
     * Keyed by the ContextWrapper made in bindAudioPlayerService. When the last entry is removed
     * on unbind, the service is also reset and stopped.
     */
    private HashMap<Context, AudioServiceBinder> mConnectionMap = new HashMap<>();
    // ########################## For ServiceBinder

    private OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * Replaced by a new task on each addToDownload call; its results arrive in
     * mOperationTaskCallback.
     */
    private OperationAsyncTask mOperationTask = null;

    /**
     * Per-activity registries filled by setMiniPlayerView; the first registration for an activity
     * stays until removeMiniPlayerView drops it.
     */
    private HashMap<Activity, View> mMiniPlayerViewMap= new HashMap<>();
    private HashMap<Activity, MiniPlayerFragment> mMiniPlayerFragmentMap= new HashMap<>();
    
    /**
     * Status listeners added while the service is unbound. onServiceConnected registers each of
     * them with the service and then clears the set.
     */
    private Set<AudioPlayerStatusListener> mPlayerStatusListener = Collections.synchronizedSet(new HashSet<AudioPlayerStatusListener>());

    private ArrayList<QCL_AudioEntry> mAddToPlaylistItems = new ArrayList<>();

    /**
     * Taken from SleepManagerSingleton and created at most once with mSleepHandlerMessage; set to
     * null by release.
     */
    private SleepManager mSleepManager = null;
    /**
     * Holds a handler only while the service is unbound; onServiceConnected passes it on and
     * clears it.
     */
    private  Handler mHandlerCallback = null;
    /**
     * Plain flag kept here for callers; it is only read and written through isChromecastConnected
     * and setChromecastConnected.
     */
    private boolean mIsChromecastConnected = false;


    /**
     * Only onCompleted acts. When the action result is 0 and the action is GET_DETAIL_LIST or
     * GET_PLAYLIST_DETAIL with a non-null list, that list replaces the queue and playback starts
     * at its first entry. Any other action code, including the ADD_TO_DOWNLOAD started by
     * addToDownload, passes through the switch with no effect.
     */
    private OperationTaskCallback mOperationTaskCallback= new OperationTaskCallback() {
        @Override
        public void onPreparing() {
        }

        @Override
        public void onCompleted(OperationTaskResult result) {
            if (result .getActionResult() == 0 ) {
                QCL_AudioListInfo audioList= result.getAudioListInfo();
                switch (result. getActionCode()) {
                    case GET_DETAIL_LIST:
                    case GET_PLAYLIST_DETAIL:
                        if (audioList != null) {
                            playbackFileList(audioList.getAudioEntryList(), 0);
                        }
                        break;
                }
            }
        }

        @Override
        public void onCancelled() {
        }
    };

    /**
     * Built with the Handler(Callback) constructor and no Looper, so it runs on the looper of the
     * thread that constructs the manager; SleepManager is created with it as its message target.
     */
    private Handler mSleepHandlerMessage = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A message handled off the main looper is consumed without doing anything, so the
            // pause and restart below only happen on the main thread.
            if(Looper.myLooper() != Looper.getMainLooper()) {
                return true;
            }
            switch(msg.what) {
                // sleep timer expired
                case 1:
                    if(mAudioPlayerService != null) mAudioPlayerService.pause();
                    break;
                // sleep timer reset
                case 2:
                    // The timer restarts only while sleep mode is on and not already running.
                    // SLEEP_TIME is in minutes, so a value of 30 gives 30 * 1000 * 60 = 1,800,000
                    // ms.
                    if((SystemConfig.SLEEP_MODE)) {
                        if(!mSleepManager.isRunning()) {
                            mSleepManager.start(SystemConfig.SLEEP_TIME * 1000 * 60);
                        }
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Delegates to audioPlayerManager so that first creation and later re-initialisation run the
     * same setup.
     */
    private AudioPlayerManager(Context context, QCL_Server server) {
        audioPlayerManager(context, server);
    }

    /**
     * The first call creates the instance. Later calls reuse it and rerun the setup, which swaps
     * the server only if it differs and rebinds only while no service token is held.
     */
    public static synchronized AudioPlayerManager initialize(Context context, QCL_Server server) {
        if (sInstance == null) {
            sInstance = new AudioPlayerManager(context, server);
        } else {
            sInstance.audioPlayerManager(context, server);
        }

        return sInstance;
    }

    /**
     * Releases the binding, the service and the sleep manager before dropping the instance, so the
     * next initialize starts fresh.
     */
    public static synchronized void deInitialize() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    /**
     * Returns null before the first initialize and after deInitialize.
     */
    public static synchronized AudioPlayerManager getInstance() {
        return sInstance;
    }

    /**
     * Appends to the current queue through enqueue mode 2. A null or empty selection posts message
     * 26 and shows no toast. The toast dereferences activity whenever doToast is true. The copy
     * means later changes to the caller's list do not alter what was queued. If the service is
     * unbound the selection is only logged as an error and is otherwise dropped.
     */
    public void addToNowPlayingList(final Activity activity, final ArrayList<QCL_AudioEntry> selectedList, Handler handler, boolean doToast) {
        if(selectedList == null || selectedList.size() == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(26);
            }
            return;
        }
        
        if (doToast) {
            CommonResource.toastMessage(activity, activity.getResources().getString(R.string.adding_to_now_playing_list), Toast.LENGTH_SHORT);
        }
        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        list.addAll(selectedList);
        if (mAudioPlayerService != null) {
            mAudioPlayerService.enqueue(list, 2);
        } else {
            DebugLog.logE(TAG + "Audio Player service is null");
        }
    }
    
    public void changePlaylistAndPause(final Activity activity, final ArrayList<QCL_AudioEntry> selectedList, QCL_AudioEntry playNowAudio, int currentIndex, Handler handler, boolean doToast) {
        // The pause-after-one-play flag is set only when the call below will actually reach the
        // service; an empty list is still reported through changePlaylistAndPlay.
        if (mAudioPlayerService != null && selectedList != null && selectedList.size() > 0) {
            mAudioPlayerService.setPauseAfterPlayOnce(true);
        }
        changePlaylistAndPlay(activity, selectedList, playNowAudio, currentIndex, handler, doToast);
    }

    /**
     * Replaces the queue with a copy of the selection and starts playNowAudio. Unlike
     * addToNowPlayingList, the toast is skipped when activity is null. currentIndex is passed
     * through unchanged.
     */
    public void changePlaylistAndPlay(final Activity activity, final ArrayList<QCL_AudioEntry> selectedList, QCL_AudioEntry playNowAudio, int currentIndex, Handler handler, boolean doToast) {
        if(selectedList == null || selectedList.size() == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(26);
            }
            return;
        }

        if (doToast && activity != null) {
            CommonResource.toastMessage(activity, activity.getResources().getString(R.string.adding_to_now_playing_list), Toast.LENGTH_SHORT);
        }
        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        list.addAll(selectedList);
        if (mAudioPlayerService != null) {
            mAudioPlayerService.changePlaylistAndPlay(list, playNowAudio, currentIndex);
        } else {
            DebugLog.logE(TAG + "Audio Player service is null");
        }
    }
    
    /**
     * True from onServiceConnected until an unbind or a forced stop clears the service reference.
     */
    public boolean isServiceAlive() {
        return mAudioPlayerService != null;
    }

    public void addToDownload(final Activity activity, final ArrayList<QCL_AudioEntry> selectedList, Handler handler, boolean doToast) {
        // Convenience overload for a plain selection: not a playlist queue, so no playlist title.
        addToDownload(activity, selectedList, handler, doToast, false, null);
    }

    /**
     * Unlike the playback methods, this works without a bound service; the service is consulted
     * only to detect NAS output mode. The playlist title is given to the task only when
     * isPlaylistQueue is true.
     */
    public void addToDownload(final Activity activity, final ArrayList<QCL_AudioEntry> selectedList, Handler handler, boolean doToast, final boolean isPlaylistQueue, final String playlistName) {
        if(selectedList == null || selectedList.size() == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(26);
            }
            return;
        }
        
        final boolean isRemoteOutputMode = mAudioPlayerService != null && mAudioPlayerService.getOutputMode() == AudioPlayerService.OUTPUTMODE_NAS_AUDIO_OUTPUT;

        boolean hasRadioInSelectedList = false;
        // Radio entries are looked for only in NAS output mode, and the scan stops at the first
        // one; the extra radio toast therefore shows only in that mode and only when doToast is
        // set.
        if(isRemoteOutputMode) {
            for(QCL_AudioEntry item : selectedList) {
                if(item.getFileType().equals("radio")) {
                    hasRadioInSelectedList = true;
                    break;
                }
            }
        }

        if (doToast) {
            CommonResource.toastMessage(activity, activity.getResources().getString(R.string.download_to_download_folder), Toast.LENGTH_SHORT);
            if(hasRadioInSelectedList) {
                CommonResource.toastMessage(activity, activity.getResources().getString(R.string.please_note_radio_streams_cannot_be_downloaded), Toast.LENGTH_SHORT);
            }
        }

        OperationTaskParam taskParam=new OperationTaskParam.Builder()
                .setFileItemList(selectedList)
                .setLocalPlaylistTitle(isPlaylistQueue ? playlistName : null)
                .build();

        // The task runs the ADD_TO_DOWNLOAD action with mTaskInitInfo from the last server change.
        mOperationTask=new OperationAsyncTask(mTaskInitInfo,taskParam,mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.ADD_TO_DOWNLOAD);
    }

    /**
     * The handler is used only for the empty-list report, and doToast is not read; a non-empty
     * selection opens the save-playlist fragment.
     */
    public void addToPlaylist(final Activity activity, final ArrayList<QCL_AudioEntry> selectedList, Handler handler,  boolean doToast) {
        if(selectedList == null || selectedList.size() == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(26);
            }
            return;
        }

        startSavePlayListActivity(activity, selectedList);
    }

    /**
     * Copies the selection and plays it from playFileIndex; the private overload falls back to the
     * first entry when the index is out of range.
     */
    public void playbackFileList(final Activity activity, final ArrayList<QCL_AudioEntry> selectedList, int playFileIndex, Handler handler, boolean doToast) {
        if(selectedList == null || selectedList.size() == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(26);
            }
            return;
        }

        if (doToast) {
            CommonResource.toastMessage(activity, activity.getResources().getString(R.string.playing_now), Toast.LENGTH_SHORT);
        }
        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        list.addAll(selectedList);
        playbackFileList(list, playFileIndex);
    }

    /**
     * Wraps one entry in a single-item list and plays it as index 0, replacing the current queue.
     */
    public void playbackCurrentFile(Activity activity, QCL_AudioEntry selectAudio, Handler handler,boolean doToast) {
        if(selectAudio == null) {
            if (handler != null) {
                handler.sendEmptyMessage(26);
            }
            return;
        }

        if (doToast) {
            CommonResource.toastMessage(activity, activity.getResources().getString(R.string.playing_now), Toast.LENGTH_SHORT);
        }

        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        list.add(selectAudio);
        playbackFileList(list, 0);
    }

    public void playbackFileFromNowPlayingList(final QCL_AudioEntry selectedItem, Handler handler) {
        // A null item is ignored without posting any message.
        if(selectedItem == null) {
            return;
        }
        
        if (mAudioPlayerService != null) {
            mAudioPlayerService.playFile(selectedItem);
        }
    }

    /**
     * A null or empty list posts message 26 and nothing is deleted.
     */
    public void deleteNowPlayingListItems(final ArrayList<QCL_AudioEntry> list, Handler handler) {
        if(list == null || list.size() == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(26);
            }
            return;
        }

        if (mAudioPlayerService != null) {
            mAudioPlayerService.deletePlaylistItems(list);
        }
    }

    public void switchOutputMode(int newMode, OutputDeviceInfo selectedDeviceInfo) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.switchOutputMode(newMode, selectedDeviceInfo);
        }
    }

    public int getOutputMode() {
        if (mAudioPlayerService != null) {
            return mAudioPlayerService.getOutputMode();
        }
        // 0 is returned as the output mode while unbound.
        return 0;
    }

    public void stop() {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.stop();
        }
    }

    public void stop(int nStopStatus) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.stop(nStopStatus);
        }
    }
    
    public void setShuffleMode(int mode) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.setShuffleMode(mode);
        }
    }
    
    public void setRepeatMode(int repeatMode) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.setRepeatMode(repeatMode);
        }
    }
    
    /**
     * When bound, the listener is registered at once; otherwise it waits in mPlayerStatusListener
     * until onServiceConnected registers it.
     */
    public void setOnPlayerStatusChangeListener(AudioPlayerStatusListener listener ) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.setOnPlayerStatusChangeListener(listener);
        }else {
            mPlayerStatusListener.add(listener);
        }
    }

    public void removePlayerStatusChangeListener(AudioPlayerStatusListener listener) {
        // Removing from the pending set as well means a listener removed before binding is never
        // registered later.
        mPlayerStatusListener.remove(listener);
        if(mAudioPlayerService != null) {
            mAudioPlayerService.removePlayerStatusChangeListener(listener);
        }
    }

    /**
     * Unlike status listeners, an error listener set while unbound is not kept for later.
     */
    public void setOnAudioErrorListener(AudioErrorListener errorListener) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.setOnAudioErrorListener(errorListener);
        }
    }

    public void removeAudioErrorListener(AudioErrorListener onAudioErrorListener) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.removeAudioErrorListener(onAudioErrorListener);
        }
    }

    /**
     * A single slot: a new listener replaces the previous one.
     */
    public void setAudioServiceConnectionListener(AudioServiceConnectionListener connectionListener) {
        mServiceConnectionListener = connectionListener;
    }

    public void removeAudioServiceConnectionListener() {
        mServiceConnectionListener = null;
    }
    
    public void seek(int position) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.seek(position);
        }
    }
    
    public void previous() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.playPrevious();
        }
    }
    
    public void next() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.playNext();
        }
    }
    
    public void play() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.play();
        }
    }
    
    public void play(QCL_AudioEntry audioEntry, int position) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.play(audioEntry, position);
        }
    }

    public boolean isPlaying() {
        if(mAudioPlayerService != null) {
            return mAudioPlayerService.isPlaying();
        }
        return false;
    }

    public void pause() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.pause();
        }
    }

    public boolean hasNext() {
        if(mAudioPlayerService != null) {
            return mAudioPlayerService.hasNext();
        }
        return false;
    }

    public boolean hasPrevious() {
        if(mAudioPlayerService != null) {
            return mAudioPlayerService.hasPrevious();
        }
        return false;
    }

    public boolean isPlayingLocally() {
        if(mAudioPlayerService != null) {
            return mAudioPlayerService.isPlayingLocally();
        }
        return false;
    }

    public void pauseLocally() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.pauseLocally();
        }
    }

    /**
     * This and the getters below catch any exception from the service, log it and return the same
     * neutral value used when the service is unbound.
     */
    public int getShuffleMode() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getShuffleMode();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }
    
    public int getRepeatMode() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getRepeatMode();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }

    public int getDuration() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getDuration();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }

    public int getCurrentPosition() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getCurrentPosition();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }

    public int getPlayerStatus() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getCurrentPlayerStatus();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }

    public String getAlbumName() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getAlbumName();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    public String getArtistName() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getArtistName();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }
    
    public String getTitleName() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getTitleName();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }
    
    public String getFileName() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getFileName();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }
    
    public boolean isFavorite() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.isFavorite();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    public int getCurrentAudioIndex() {
        try {
            if (mAudioPlayerService != null) {
                return mAudioPlayerService.getCurrentAudioIndex();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // -1 rather than 0 when unbound or on failure, so 0 can still mean the first queue entry.
        return -1;
    }

    public void clearNowPlayingList() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.clearPlaylist();
        }
    }

    public void clearNowPlayingList(int reserve) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.clearPlaylist(reserve);
        }
    }

    public String getImagePath() {
        try {
            if (mAudioPlayerService != null) {
                return mAudioPlayerService.getImagePath();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    public QCL_AudioEntry getCurrentPlaybackFile() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getCurrentFile();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    public void setVolume(int currentVolume) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.setVolume(currentVolume);
        }
    }
    
    public int getCurrentVolume() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getCurrentVolume();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }
    
    public int getMaxVolume() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getMaxVolume();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }

    public ArrayList<QCL_AudioEntry> getNowPlayingList() {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getQueue();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // A fresh empty list on failure or while unbound; otherwise whatever the service's
        // getQueue returns.
        return new ArrayList<>();
    }

    public void reset() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.reset();
        }
    }

    public void reset(int status) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.reset(status);
        }
    }

    public void resetAll() {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.resetAll();
        }
    }

    public boolean isNowPlayinglistReady() {
        if(mAudioPlayerService != null) {
            return mAudioPlayerService.isNowPlayinglistReady();
        }
        return false;
    }

    public boolean isPlayerStatusReady() {
        if(mAudioPlayerService != null) {
            return mAudioPlayerService.isPlayerStatusReady();
        }
        return false;
    }

    /**
     * Only the first view and fragment given for an activity are kept; later calls for the same
     * activity change nothing until removeMiniPlayerView.
     */
    public void setMiniPlayerView(Activity activity, View v, MiniPlayerFragment fragment) {
        if(!mMiniPlayerViewMap.containsKey(activity)) {
            mMiniPlayerViewMap.put(activity, v);
        }

        if(!mMiniPlayerFragmentMap.containsKey(activity)) {
            mMiniPlayerFragmentMap.put(activity, fragment);
        }
    }

    public void setMiniPlayerVisibility(Activity activity, int visibility) {
        MiniPlayerFragment fragment = mMiniPlayerFragmentMap.get(activity);
        if(fragment != null) {
            // Any value other than VISIBLE, such as INVISIBLE or GONE, hides the mini player. An
            // activity with no registered fragment is ignored.
            if(visibility == View.VISIBLE) {
                fragment.showMiniPlayer();
            } else {
                fragment.hideMiniPlayer();
            }
        }
    }
    
    /**
     * Drops both entries so the activity can register a new view and fragment.
     */
    public void removeMiniPlayerView(Activity activity) {
        mMiniPlayerViewMap.remove(activity);
        mMiniPlayerFragmentMap.remove(activity);
    }
    
    /**
     * Converts entries to QCL_AudioEntry, wrapping QCL_FileItem and casting anything else,
     * starting at currentIndex and then filling from the head of the list. With 80 items and
     * currentIndex 70, the forward pass adds items 70–79 (10), then the fill adds items 0–39 (40),
     * giving 50. With 10 items and currentIndex 3, it adds 3–9 and then 0–2, a rotation of all 10.
     * With 100 items and currentIndex 0, it returns all 100.
     */
    public ArrayList<QCL_AudioEntry> generateNowPlayingList(ArrayList<Object> data, int currentIndex) {
        ArrayList<QCL_AudioEntry> result = new ArrayList<>();

        // A null or empty list, or an index past the end, returns an empty list. A negative index
        // passes this check but fails on the first get; that exception is caught below, so the
        // result is empty as well.
        if(data != null && data.size() > 0 && currentIndex <= data.size() - 1) {

            int maxListSize = DEFAULT_NOW_PLAYING_LIST_SIZE;

            try {
                for(int i = currentIndex; i < data.size(); i++) {
                    if (data.get(i) instanceof  QCL_FileItem) {
                        QCL_FileItem fileItem = (QCL_FileItem)data.get(i);
                        result.add(new QCL_AudioEntry(fileItem));
                    } else {
                        result.add((QCL_AudioEntry)data.get(i));
                    }
                }

                // wrap around to the start of the list until the list is full
                if(result.size() < maxListSize) {
                    // Skipped when the forward pass already consumed the whole list, that is, when
                    // currentIndex is 0.
                    if((data.size() - result.size()) > 0) {

                        int bottomIndex = 0;
                        int remainNumberCount = 0;
                        // In both branches remainNumberCount is never more than currentIndex, so
                        // the fill stops before reaching entries already added and nothing is
                        // duplicated. With 10 items and index 3 it is 10 - 7 = 3; with 80 items
                        // and index 70 it is 50 - 10 = 40.
                        if(data.size() >= maxListSize) {
                            remainNumberCount = maxListSize - result.size();
                        } else {
                            remainNumberCount = data.size() - result.size();
                        }

                        for(int i = bottomIndex; i < remainNumberCount; i++) {
                            if (data.get(i) instanceof  QCL_FileItem) {
                                QCL_FileItem fileItem = (QCL_FileItem)data.get(i);
                                result.add(new QCL_AudioEntry(fileItem));
                            } else {
                                result.add((QCL_AudioEntry)data.get(i));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed cast or index ends the build, and the entries added so far are
                // returned.
                DebugLog.log(e);
            }
        }

        return result;
    }

    public boolean isSSLMode() {
        if (mServer != null) {
            // SSL state comes from the server given at the last server change; it is false before
            // any server is set.
            return mServer.isSSL();
        }
        return false;
    }

    public QCL_Server getServerInfo() {
        return mServer;
    }

    /**
     * Only the service's context changes; mContext here is untouched.
     */
    public void setContext(Context context) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.setContext(context);
        }
    }

    public boolean canEnableChromecastFunction() {
        if(mAudioPlayerService != null) {
            return mAudioPlayerService.canEnableChromecastFunction();
        }
        return false;
    }
    
    /**
     * While unbound, only the latest handler is kept for onServiceConnected to pass on.
     */
    public void setHandlerCallback(Handler handler) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.setHandlerCallback(handler);
        } else {
            mHandlerCallback = handler;
        }
    }

    /**
     * Moves playback between output modes 0 and 4 without losing its place. It snapshots the
     * playing flag, current index, a copy of the queue and the position, then resets, switches
     * mode, resets again and re-enqueues the copy with mode 2 before resuming. The queue copy is
     * taken before the resets, so the re-enqueued entries are the ones that were queued when the
     * call began.
     */
    public void localStreamingPlaybackAndChromecastSwitch(boolean remoteMode) {
        if (mAudioPlayerService == null)
            return;

        if (mAudioPlayerService.getQueue() != null && mAudioPlayerService.getQueue().size()>0) {

            boolean isPlaying = mAudioPlayerService.isPlaying();

            int curIndex = mAudioPlayerService.getCurrentAudioIndex();

            // check index whether to be larger or smaller than size
            if(curIndex < 0 || curIndex >= mAudioPlayerService.getQueue().size()){
                // Falls back to the first entry so that newQueue.get below always has a valid
                // index.
                curIndex = 0;
            }

            ArrayList<QCL_AudioEntry> newQueue = new ArrayList<>();
            newQueue.addAll(mAudioPlayerService.getQueue());

            int curPosition = mAudioPlayerService.getCurrentPosition();

            // check current position whether to be larger or smaller than Duration
            if(curPosition < 0 || curPosition > mAudioPlayerService.getDuration()){
                // A position outside 0..duration restarts the track; for example, 250000 with a
                // duration of 200000 becomes 0.
                curPosition = 0;
            }

            mAudioPlayerService.reset();

            int mode;
            if(remoteMode){
                mode = 4;
            }else{
                mode = 0;
            }
            mAudioPlayerService.switchOutputMode(mode, null);

            mAudioPlayerService.reset();
            mAudioPlayerService.enqueue(newQueue, 2);

            QCL_AudioEntry audioEntry = newQueue.get(curIndex);

            if(remoteMode){
                // Remote mode carries the previous playing state through the pause-after-one-play
                // flag before play; local mode passes it to replayVlc directly.
                mAudioPlayerService.setPauseAfterPlayOnce(!isPlaying);
                mAudioPlayerService.play(audioEntry, curPosition);
            }else{
                mAudioPlayerService.replayVlc(isPlaying, audioEntry, curPosition);
            }

        } else {
            // An empty queue has nothing to resume, so only the output mode is switched.
            int mode;
            if(remoteMode){
                mode = 4;
            }else{
                mode = 0;
            }
            mAudioPlayerService.switchOutputMode(mode, null);
        }
    }

    /**
     * Starts the timer for SLEEP_TIME minutes converted to milliseconds; nothing happens after
     * release has cleared the sleep manager.
     */
    public void setSleepModeStart() {
        if (mSleepManager != null) {
            mSleepManager.start(SystemConfig.SLEEP_TIME * 1000 * 60);
        }
    }

    public void setSleepModeStop() {
        if (mSleepManager != null) {
            mSleepManager.stop();
        }
    }

    public void initController() {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.initController();
        }
    }

    public boolean canSeek() {
        // Defaults to true while unbound, unlike the other boolean queries here, which default to
        // false.
        boolean canSeek = true;
        if (mAudioPlayerService != null) {
            canSeek = mAudioPlayerService.canSeek();
        }
        return canSeek;
    }

    public void connectDevice(int outputMode, OutputDeviceInfo selectedDeviceInfo) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.connectDevice(outputMode, selectedDeviceInfo);
        }
    }

    public void disconnectDevice(int newOutputMode, OutputDeviceInfo selectedDeviceInfo) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.disconnectDevice(newOutputMode, selectedDeviceInfo);
        }
    }

    /**
     * Unbinds the token's binder, clears every remaining binding and stops the service. It needs a
     * token and returns early with a log when there is none. The service reference and token are
     * cleared even when no intent or wrapped context is held.
     */
    public void forceStopAudioService() {
        if (mAudioServiceToken == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        try {
            if (mAudioPlayerServiceIntent != null) {
                if (mAudioServiceToken.wrappedContext != null) {
                    if (mConnectionMap != null && mConnectionMap.size() > 0) {
                        AudioServiceBinder binder = mConnectionMap.remove(mAudioServiceToken.wrappedContext);
                        if (binder != null) {
                            mAudioServiceToken.wrappedContext.unbindService(binder);
                        }
                        // Every other binding entry is dropped as well, leaving no connection
                        // recorded after a forced stop.
                        mConnectionMap.clear();
                    }

                    mAudioServiceToken.wrappedContext.stopService(mAudioPlayerServiceIntent);
                    mAudioPlayerServiceIntent = null;
                }
            }
            DebugLog.log("mAudioPlayerService is release");
            mAudioPlayerService = null;
            mAudioServiceToken = null;
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * The playing state, current file and position are read when the runnable runs, not when it is
     * created.
     */
    public Runnable createReplayVlcRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (mAudioPlayerService == null)
                    return;

                AudioPlayerManager.this.replayVlc(isPlaying(), getCurrentPlaybackFile(), getCurrentPosition());
            }
        };
    }

    public void replayVlc(boolean isPlaying, QCL_AudioEntry audioEntry, int curPosition) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.replayVlc(isPlaying, audioEntry, curPosition);
        }
    }

    public boolean isChromecastConnected() {
        return mIsChromecastConnected;
    }

    public void setChromecastConnected(boolean isChromecastConnected) {
        mIsChromecastConnected = isChromecastConnected;
    }

    public void saveNowPlayingList(boolean isIncludeDefaultPlaylistSaving) {
        if(mAudioPlayerService != null) {
            mAudioPlayerService.doSaveNowPlayingList(isIncludeDefaultPlaylistSaving);
        }
    }

    /**
     * Shared by the public playback entry points and the task callback. An index that is negative
     * or past the end plays the first entry, and an empty list clears the queue instead. Nothing
     * happens while unbound.
     */
    private void playbackFileList(ArrayList<QCL_AudioEntry> selectedList, int playFileIndex) {
        if(mAudioPlayerService != null) {
            if(selectedList.size() > 0) {
                QCL_AudioEntry currentPlayAudio = null;
                if(playFileIndex > -1 && playFileIndex < selectedList.size()) {
                    currentPlayAudio = selectedList.get(playFileIndex);
                } else {
                    currentPlayAudio = selectedList.get(0);
                }
                // The chosen entry is passed separately, so the index argument here is always 0
                // whatever playFileIndex was.
                mAudioPlayerService.changePlaylistAndPlay(selectedList, currentPlayAudio, 0);
            } else {
                mAudioPlayerService.clearPlaylist();
            }
        }
    }
    
    /**
     * Setup shared by the constructor and repeat calls to initialize. The server-dependent state
     * is rebuilt only on a real server change.
     */
    private void audioPlayerManager(Context context, QCL_Server server) {
        mContext = context.getApplicationContext();
        if (server != null && (mServer == null || !mServer.equals(server))) {
            mServer = server;
            // The task info is built with the caller's context as given, not with mContext.
            mTaskInitInfo = new OperationTaskInitInfo(context, mServer);
            initController();
            if(mAudioPlayerService != null) {
                // The media session is pointed at the new server only when the service is already
                // bound.
                MediaSessionHelper.getInstance().setUIActivity(AudioPlayerActivity.class, mAudioPlayerService, mServer);
            }
        }

        // Binds only while no token is held; a failed bind leaves the token null, so the next
        // initialize tries again.
        if(mAudioServiceToken == null) {
            mAudioServiceToken = bindAudioPlayerService(context, null);
        }

        mSleepManager = SleepManagerSingleton.getSleepManager();
        // The sleep manager is created only if the singleton has not been created yet.
        if(!mSleepManager.isCreated()) {
            mSleepManager.create(mContext, mSleepHandlerMessage);
        }
    }

    /**
     * The order matters. Unbinding first removes this binding, and if none remain it resets and
     * stops the service and clears the token. The later forceStopAudioService then only logs the
     * null token. If the unbind found no matching binding, the token survives and
     * forceStopAudioService performs the stop.
     */
    private void release() {
        unbindAudioPlayerService(mAudioServiceToken);
        forceStopAudioService();
        if(mSleepManager != null) {
            mSleepManager.destroy();
            mSleepManager = null;
        }
    }

    /**
     * Starts the service before binding with flags 0, which is not BIND_AUTO_CREATE. The binding
     * therefore relies on the started service and does not keep it alive; the service runs until
     * stopService. Each call creates a new ContextWrapper, which becomes both the map key and the
     * token's context.
     */
    private AudioServiceToken bindAudioPlayerService(Context context, ServiceConnection callback) {

        Context realActivity = context.getApplicationContext();

        // Falls back to the given context if it reports no application context.
        if (realActivity == null) {
            realActivity = context;
        }

        ContextWrapper contextWrapper = new ContextWrapper(realActivity);
        try {
            mAudioPlayerServiceIntent = new Intent(contextWrapper, AudioPlayerService.class);
            contextWrapper.startService(mAudioPlayerServiceIntent);
            AudioServiceBinder binder = new AudioServiceBinder(callback);
            if(contextWrapper.bindService((new Intent()).setClass(contextWrapper, AudioPlayerService.class),binder, 0)) {
                mConnectionMap.put(contextWrapper, binder);
                DebugLog.log(TAG + "bindToAudioPlayerService startService");
                return new AudioServiceToken(contextWrapper);
            } else {
                return null;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }

    private void unbindAudioPlayerService(AudioServiceToken token) {
        // A null token is logged and ignored.
        if (token == null) {
            DebugLog.logE(TAG + "Trying to unbind with null token");
            return;
        }
        ContextWrapper contextWrapper = token.wrappedContext;
        try {
            AudioServiceBinder binder = null;
            binder = mConnectionMap.remove(contextWrapper);
            if(binder != null) {
                contextWrapper.unbindService(binder);
            } else {
                DebugLog.logE(TAG + "Trying to unbind for unknown Context");
                return;
            }

            // Only when the last binding has gone is playback fully reset and the service stopped;
            // then the service, intent and token references are all cleared.
            if (mConnectionMap.isEmpty()) {
                if(mAudioPlayerServiceIntent != null) {
                    mAudioPlayerService.resetAll();
                    contextWrapper.stopService(mAudioPlayerServiceIntent);
                    DebugLog.log(TAG + "unbindFromAudioPlayerService stopService");
                }
                mAudioPlayerServiceIntent = null;
                mAudioPlayerService = null;
                mAudioServiceToken = null;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public String getPlayUrl(QCL_AudioEntry audio) {
        try {
            if(mAudioPlayerService != null) {
                return mAudioPlayerService.getPlayUrl(audio);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * Returns true when the key was consumed. Keys are handled only in OUTPUTMODE_STREAMING; in
     * any other mode, or while unbound, it returns false so the caller can handle them.
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        boolean focusEvent = false;
        if (mAudioPlayerService == null)
            return focusEvent;

        // only handled while playing on the local output
        if(mAudioPlayerService.getOutputMode() != AudioPlayerService.OUTPUTMODE_STREAMING)
            return focusEvent;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioPlayerService.volumeUp();
                focusEvent = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioPlayerService.volumeDown();
                focusEvent = true;
                break;
            // Fast forward and rewind skip tracks here rather than seeking within one.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                mAudioPlayerService.playNext();
                focusEvent = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                mAudioPlayerService.playPrevious();
                focusEvent = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                mAudioPlayerService.stop();
                focusEvent = true;
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Status 1 pauses and any other status plays. This applies to every key in this
                // group, including KEYCODE_MEDIA_PLAY and KEYCODE_MEDIA_PAUSE.
                if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
                    mAudioPlayerService.pause();
                } else {
                    mAudioPlayerService.play();
                }
                focusEvent = true;
                break;
        }

        return focusEvent;
    }

    public void volumeUp() {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.volumeUp();
        }
    }

    public void volumeDown() {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.volumeDown();
        }
    }

    /**
     * Builds a SavePlaylistFragment with the current server under the "server" argument and the
     * entries to save. It is shown only when the activity is a QBU_Toolbar; otherwise nothing is
     * displayed. Failures are logged.
     */
    private void startSavePlayListActivity(Activity activity, ArrayList<QCL_AudioEntry> saveList) {
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("server",mServer);

            SavePlaylistFragment savePlaylistFragment = new SavePlaylistFragment();
            savePlaylistFragment.setInfo(saveList);
            savePlaylistFragment.setArguments(bundle);

            if (activity instanceof QBU_Toolbar) {
                ((QBU_Toolbar)activity).addFragmentToMainContainer(savePlaylistFragment, true);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
    
    /**
     * Same test as isServiceAlive.
     */
    public boolean hasAudioService() {
        return (mAudioPlayerService != null)? true : false;
    }

    /**
     * Identifies one binding by the ContextWrapper it was made with; that wrapper is the key into
     * mConnectionMap.
     */
    private class AudioServiceToken {
        ContextWrapper wrappedContext;
        AudioServiceToken(ContextWrapper context) {
            wrappedContext = context;
        }
    }

    /**
     * ServiceConnection that records the service and hands over pending state, then forwards each
     * event to an optional callback. bindAudioPlayerService passes a null callback when called
     * from audioPlayerManager.
     */
    private class AudioServiceBinder implements ServiceConnection {
        ServiceConnection callback;
        AudioServiceBinder(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to AudioPlayerService.ServiceBinder to reach the service object
            // directly.
            mAudioPlayerService = ((AudioPlayerService.ServiceBinder)service).getService();
            // Pending status listeners are registered in set order and then cleared, so they are
            // handed over only once.
            if(mPlayerStatusListener.size() > 0) {
                for(AudioPlayerStatusListener onPlayerStatusChangeListener: mPlayerStatusListener) {
                    mAudioPlayerService.setOnPlayerStatusChangeListener(onPlayerStatusChangeListener);
                }
                mPlayerStatusListener.clear();
            }

            if (mHandlerCallback != null) {
                mAudioPlayerService.setHandlerCallback(mHandlerCallback);
                mHandlerCallback = null;
            }
            
            // The connection listener is told only after the pending listeners and handler are in
            // place on the service.
            if (mServiceConnectionListener != null) {
                mServiceConnectionListener.onServiceConnect();
            }
            if (callback != null) {
                callback.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (callback != null) {
                callback.onServiceDisconnected(name);
            }

            // Runs the full release, which unbinds, stops the service and destroys the sleep
            // manager. sInstance itself stays set, so getInstance still returns this manager
            // afterwards.
            release();
        }
        
    }

    /**
     * Implemented by callers of setAudioServiceConnectionListener; onServiceConnect is called from
     * AudioServiceBinder once the service is bound.
     */
    public interface AudioServiceConnectionListener {
        public void onServiceConnect();

        public void onServiceDisconnect();
    }

    public interface MiniPlayerViewCallback {
        public void showMiniPlayerView();
        public void hideMiniPlayerView();
    }
}
