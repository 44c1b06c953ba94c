/*
 * Drives playback on a remote device through mMusicStationAPI instead of playing audio locally,
 * and keeps a local copy of the remote playlist and playback position. Public commands go through
 * operationCommand to the execution_* methods. Each of these starts a worker thread for the remote
 * call, pausing the status poller first and resuming it afterwards through
 * updatePlaybackStatusHandler. Two pollers keep local state in step with the server. A thread
 * running updatePlaybackStatusRunnable fetches the playback status every second into
 * mPlaybackStatus, and a Timer task fetches the playlist every second into mAudioList via
 * checkPlaylist. initStatus must run, with the handler's looper being the main one, before either
 * poller starts; deinitStatus or reset stops them. Listeners get numeric status codes from
 * updatePlayerStatus only when the code changes.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicRemoteController extends BasePlayerController {
    /**
     * Prefix for log lines written by this controller.
     */
    private final static String TAG      = "MusicRemoteController - ";
    private AudioPlayerStatusListener   mPlayerStatusListener = null;
    private AudioErrorListener          mPlayerErrorListener = null;
    private Handler             mHandlerCallback = null;
    /**
     * Last code passed to updatePlayerStatus; it is compared against each new code so listeners
     * are notified only on a change.
     */
    private int                 mPlayerStatus = 0;
    /**
     * Local volume on a 0–100 scale, sent with every play request; getCurrentVolume overwrites it
     * with the server's volume when no volume or seek thread is running.
     */
    private int                 mVolume = 50;
    /**
     * Playback position in seconds; the public API works in milliseconds, so seek divides by 1000
     * and getCurrentPosition multiplies by 1000.
     */
    private int                 mLastPlayedTime = 0;
    /**
     * Start position in milliseconds for operations 7 and 8; -1 when unset, and it is reset to -1
     * right after each use.
     */
    private int                 mPlayThenSeekPos = -1;
    
    
    private MusicStationAPI     mMusicStationAPI = null;
    /**
     * Latest status returned by the poller, shared by the poller thread, worker threads and
     * getters; it is set to null when sound is disabled or after an automatic advance at track
     * end.
     */
    private QCL_MusicRemotePlaybackStatus mPlaybackStatus = null;
    /**
     * Play, pause and stop share this reference, so a new command of those kinds interrupts the
     * previous thread before replacing it.
     */
    private Thread              mOperationThread = null;
    private Thread              mOperationRepeatThread = null;
    /**
     * Used both by execution_seek and execution_setVolume, so a volume change and a seek replace
     * each other's reference; getCurrentVolume checks whether this thread is still alive.
     */
    private Thread              mOperationSeekThread = null;
    private Thread              mOperationPlaylistChangeThread = null;
    private Thread              mUpdatePlaybackStatusThread = null;
    /**
     * A cancelled Timer cannot schedule new tasks, so stopUpdatePlaylistStatus nulls this field
     * and startUpdatePlaylistStatus creates a new one.
     */
    private Timer               mTimer = new Timer();
    private UpdataPlaylistTimerTask mUpdatePlaylistTimerTask = null;
    
    /**
     * True when no status fetch is in flight; it keeps the poller to at most one fetch thread that
     * it started and has not yet seen finish.
     */
    private boolean             mGetPlaybackStatusFinish = true;
    /**
     * Ends the status polling loop; it is also set when the loop's sleep is interrupted.
     */
    private boolean             mStopUpdatePlaybackStatus = false;
    private boolean             mStopUpdatePlaylist = false;
    /**
     * While true the poller loop keeps running but skips fetching; commands set it before a remote
     * call and message 3 clears it afterwards.
     */
    private boolean             mPauseUpdatePlaybackStatus = false;
    /**
     * While true, playlists fetched by the timer task are discarded rather than merged into
     * mAudioList.
     */
    private boolean             mPauseUpdatePlaylistStatus = false;
    /**
     * While true, getRepeatMode keeps the local loop status instead of copying the server's repeat
     * mode, which may not reflect the change yet.
     */
    private boolean             mSetRepeatShuffleModeProcessing = false;
    /**
     * Set once checkPlaylist has processed the first remote playlist; the status poller does
     * nothing until then.
     */
    private boolean             mNowPlayingListReady = false;
    /**
     * Set on the first successful status fetch, which reports codes 12 and 22 once; initStatus and
     * reset clear it.
     */
    private boolean             mPlayerStatusReady = false;
    
    /**
     * Device identifier passed with every remote call except the playlist upload, which takes only
     * the list.
     */
    private String              mDeviceID = "";
    private String              mDeviceType = "";
    
    /**
     * The context argument is not kept; the API object comes from CommonResource, and
     * initController fetches it again.
     */
    public MusicRemoteController(Context context){
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }
    
    /**
     * Carries poller start and stop requests to the handler's looper: 0 starts both pollers, 1
     * stops both, 2 and 3 pause and resume status polling, and 4 and 5 pause and resume playlist
     * polling. Worker threads post here instead of touching the pollers directly.
     */
    private Handler updatePlaybackStatusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages are acted on only when handled on the main looper; otherwise they are
            // consumed and ignored.
            if(Looper.myLooper() == Looper.getMainLooper()){
                switch(msg.what){
                case 0:
                    startUpdateStatus();
                    break;
                case 1:
                    stopUpdateStatus();
                    break;
                case 2:
                    mPauseUpdatePlaybackStatus = true;
                    stopUpdatePlaybackStatus();
                    break;
                case 3:
                    mPauseUpdatePlaybackStatus = false;
                    startUpdatePlaybackStatus();
                    break;
                case 4:
                    mPauseUpdatePlaylistStatus = true;
                    stopUpdatePlaylistStatus();
                    break;
                case 5:
                    mPauseUpdatePlaylistStatus = false;
                    startUpdatePlaylistStatus();
                    break;
                default:
                    break;
                }
            }
            return true;
        }
    });
    
    /**
     * Status polling loop: once a second it starts a fetch thread if none is in flight, or
     * advances the cached position by a second if one is still running. It also detects track end
     * to pick a shuffled next track.
     */
    private Runnable updatePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            Thread getPlaybackStatusThread = null;
            // Clearing the in-flight flag at start lets the first tick fetch, even if a previous
            // loop left it set.
            mGetPlaybackStatusFinish = true;
            
            while(mStopUpdatePlaybackStatus == false){
                if(mMusicStationAPI != null){
                    if(mPauseUpdatePlaybackStatus == false){
                        // Status is not fetched until the playlist is loaded, because
                        // checkCurrentPlayingFile matches the reported source against mAudioList.
                        if(mNowPlayingListReady){
                            if(mGetPlaybackStatusFinish){
                                // The flag is claimed on this thread before the fetch thread
                                // starts, so the next tick cannot launch a second fetch.
                                mGetPlaybackStatusFinish = false;
                                getPlaybackStatusThread = new Thread(new Runnable(){
                                    @Override
                                    public void run() {
                                        QCL_MusicRemotePlaybackStatus tempPlaybackStatus = new QCL_MusicRemotePlaybackStatus();
                                        mMusicStationAPI.getMusicRemotePlaybackStatus(tempPlaybackStatus, mDeviceID);
                                        // An empty error code is the only case treated as a
                                        // successful fetch.
                                        if(tempPlaybackStatus.getErrorCode().equals("")){
                                            boolean canPlay = true;
                                            // When sound is disabled on the device, error -4 goes
                                            // to the error listener, message 1 stops both pollers,
                                            // and the cached status is dropped. This happens only
                                            // if an error listener is set.
                                            if(mPlayerErrorListener!=null && !tempPlaybackStatus.isSoundEnabled()){
                                                mPlayerErrorListener.onAudioError(-4, 0);
                                                updatePlaybackStatusHandler.sendEmptyMessage(1);
                                                canPlay = false;
                                                mPlaybackStatus = null;
                                            }
                                            if(canPlay){
                                                // A command may have paused updating while this
                                                // fetch ran; the fresh result is then not stored, so
                                                // it cannot overwrite the state the command just
                                                // set.
                                                if(mPauseUpdatePlaybackStatus == false){
                                                    mPlaybackStatus = tempPlaybackStatus;
                                                }
                                                checkCurrentPlayingFile(mPlaybackStatus);
                                                
                                                // The ready codes are reported only on the first
                                                // successful fetch after init or reset.
                                                if(mPlayerStatusReady == false){
                                                    mPlayerStatusReady = true;
                                                    updatePlayerStatus(12);
                                                    updatePlayerStatus(22);
                                                }
                                                
                                                // Code 1 is reported when the server says it is
                                                // playing, 2 when it is not playing but the local
                                                // list has entries, and 0 otherwise.
                                                if(mPlaybackStatus != null && mPlaybackStatus.isPlaying()){
                                                    updatePlayerStatus(1);
                                                }
                                                else if(mAudioList!=null && mAudioList.size()>0){
                                                    updatePlayerStatus(2);
                                                } else {
                                                    updatePlayerStatus(0);
                                                }
                                            }
                                            if(mPlaybackStatus != null){
                                                DebugLog.log("PlaybackStatus: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", isPlaying: " + mPlaybackStatus.isPlaying());
                                            }
                                        } else {
                                            DebugLog.log("PlaybackStatus: error code: " + tempPlaybackStatus.getErrorCode());
                                            // On a failed fetch the position still advances one
                                            // second, capped at the total time; for example, 99 of
                                            // 100 becomes 100, and 100 of 100 stays at 100.
                                            if(mPlaybackStatus != null && mPlaybackStatus.isPlaying()){
                                                int currentLastPlayedTime = mPlaybackStatus.getLastPlayedTime() + 1;
                                                if(currentLastPlayedTime > mPlaybackStatus.getTotalTime()){
                                                    currentLastPlayedTime = mPlaybackStatus.getTotalTime();
                                                }
                                                
                                                mPlaybackStatus.setLastPlayedTime(currentLastPlayedTime);
                                            }
                                        }
                                        // The flag is released on both success and error paths so
                                        // the next tick can fetch again.
                                        mGetPlaybackStatusFinish = true;
                                    }
                                });
                                getPlaybackStatusThread.start();
                            } else {
                                DebugLog.log("[MusicRemoteController] get player status not finish");
                                // Same one-second extrapolation as on a failed fetch, so the
                                // reported position keeps moving while a slow request is
                                // outstanding.
                                if(mPlaybackStatus != null && mPlaybackStatus.isPlaying()){
                                    int currentLastPlayedTime = mPlaybackStatus.getLastPlayedTime() + 1;
                                    DebugLog.log("[MusicRemoteController] get player status not finish currentLastPlayedTime = "+currentLastPlayedTime+" mPlaybackStatus.getLastPlayedTime() "+mPlaybackStatus.getLastPlayedTime());
                                    if(currentLastPlayedTime > mPlaybackStatus.getTotalTime()){
                                        currentLastPlayedTime = mPlaybackStatus.getTotalTime();
                                    }
                                    DebugLog.log("[MusicRemoteController] get player status not finish setLastPlayedTime = "+currentLastPlayedTime);
                                    mPlaybackStatus.setLastPlayedTime(currentLastPlayedTime);
                                }
                            }
                            
                            // End of track means a known nonzero total equal to the position. The
                            // one-second extrapolation caps at the total, so it can reach this
                            // state; for example, 199 of 200 becomes 200 on the next tick.
                            if(mPlaybackStatus != null && mPlaybackStatus.getTotalTime() != 0 && mPlaybackStatus.getLastPlayedTime() == mPlaybackStatus.getTotalTime() && mAudioList.size() > 0){
                                // Updating pauses before the next track is chosen so that an
                                // in-flight fetch result is not stored over it.
                                mPauseUpdatePlaybackStatus = true;
                                QCL_AudioEntry nextFile = null;
                                // A random next track is chosen only when shuffle is 1 and loop
                                // status is not 1; in every other case nothing is played here and
                                // updating resumes.
                                if(mCurrentLoopStatus != 1 && mCurrentShuffleStatus == 1){
                                    nextFile = mAudioList.get(getRandomIndex());
                                }
                                if(nextFile != null){
                                    DebugLog.log("Next Audio File: " + nextFile.getFileName());
                                    operationCommand(0, nextFile);
                                    
                                    // Dropping the status prevents the stale end position from
                                    // triggering another advance on the next tick.
                                    mPlaybackStatus = null;
                                } else {
                                    mPauseUpdatePlaybackStatus = false;
                                }
                            }
                        } else {
                            DebugLog.log("[MusicRemoteController] updatePlaybackStatusRunnable but get now playing list not finish ");
                        }
                    } else {
                        // While paused, the cached status is marked not playing unless the last
                        // code is 9, which pause, stop, seek and play-without-file report before
                        // their remote call.
                        if(mPlaybackStatus!=null && mPlayerStatus != 9){
                            mPlaybackStatus.setPlaying(false);
                        }
                        
                        // Interrupts the in-flight fetch and releases the flag so a fetch can
                        // start as soon as updating resumes.
                        if(getPlaybackStatusThread != null){
                            getPlaybackStatusThread.interrupt();
                        }
                        mGetPlaybackStatusFinish = true;
                    }
                }
                
                // The one-second tick; stopUpdatePlaybackStatus interrupts this sleep, and the
                // catch sets the stop flag so the loop exits at once.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                    mStopUpdatePlaybackStatus = true;
                }
            }
            if(getPlaybackStatusThread != null){
                getPlaybackStatusThread.interrupt();
            }
            // If the loop ends while paused, the cached status is left marked not playing.
            if(mPauseUpdatePlaybackStatus && mPlaybackStatus != null){
                mPlaybackStatus.setPlaying(false);
            }
            
        }
    };
    
    
    
    /**
     * Sets mCurrentAudioFile to the list entry whose link ID equals the status source path, and
     * reports code 8 when the playing track changes. It falls back to the first entry when nothing
     * has been selected yet.
     */
    private void checkCurrentPlayingFile(QCL_MusicRemotePlaybackStatus playbackStatus){
        synchronized (this) {
            // An empty or missing list always clears the current file, even while updating is
            // paused.
            if (mAudioList == null || mAudioList.size() == 0) {
                DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile: null");
                mCurrentAudioFile = null;
            } else if (mPauseUpdatePlaybackStatus == false) {
                if (playbackStatus != null) {
                    boolean needNotify = false;
                    String currentSource = playbackStatus.getSourcePath();
                    if (mCurrentAudioFile != null) {
                        String mCurrentAudioID = mCurrentAudioFile.getLinkID();
                        if (mCurrentAudioID.compareTo(currentSource) != 0) {
                            needNotify = true;
                        }
                    } else if (mCurrentAudioFile == null && currentSource != null && !currentSource.equals("")) {
                        needNotify = true;
                    }
                    // The loop does not stop at the first match, so with duplicate link IDs the
                    // last matching entry becomes current. With no match, the previous current
                    // file is kept.
                    for (int x = 0; x < mAudioList.size(); x++) {
                        String linkID = mAudioList.get(x).getLinkID();
                        if (linkID != null && currentSource != null && linkID.compareTo(currentSource) == 0) {
                            mCurrentAudioFile = mAudioList.get(x);
                            DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile: linkID: " + mCurrentAudioFile.getLinkID());
                            DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile: file path: " + mCurrentAudioFile.getFilePath());
                        }
                    }
                    // With no current file and no match, the first entry is used and a change is
                    // always reported.
                    if (mCurrentAudioFile == null) {
                        mCurrentAudioFile = mAudioList.get(0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        updatePlayerStatus(8);
                    }
                    DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile != null " + mCurrentAudioFile);
                }
            }
        }
    }
    
    /**
     * Replaces the local list with the fetched one only when it differs, then reports readiness
     * the first time. Two lists differ if their sizes differ or if the link IDs at some index
     * differ; for example, [a,b] and [a,c] differ at index 1. A null link ID on either side counts
     * as equal.
     */
    private void checkPlaylist(ArrayList<QCL_AudioEntry> playlist) {
        synchronized (this) {
            ArrayList<QCL_AudioEntry> currentAudioList = mAudioList.getCurrentPlaylist();

            boolean playlistChanged = false;
            if (playlist.size() != currentAudioList.size()) {
                playlistChanged = true;
            } else {
                for (int x = 0; x < playlist.size(); x++) {
                    QCL_AudioEntry tempEntry1 = playlist.get(x);
                    QCL_AudioEntry tempEntry2 = currentAudioList.get(x);
                    String linkID1 = tempEntry1.getLinkID();
                    String linkID2 = tempEntry2.getLinkID();
                    if(linkID1!=null && linkID2 !=null && linkID1.compareTo(linkID2) != 0){
                        playlistChanged = true;
                        break;
                    }
                }
            }
            DebugLog.log("checkPlaylist: playlistChanged = " + playlistChanged + " playlist.size(): " + playlist.size());
            if (playlistChanged) {
                mAudioList.clear();
                mAudioList.addAll(playlist);
                // Code 65536 tells the listener that the playlist contents changed.
                notifyChange(65536);
            }
            // Readiness is reported on the first fetched playlist whether or not it differed from
            // the local one.
            if (mNowPlayingListReady == false) {
                mNowPlayingListReady = true;
                updatePlayerStatus(11);
            }
        }
    }
    
    /**
     * Starts both pollers; it runs from handler message 0.
     */
    private void startUpdateStatus(){
        startUpdatePlaybackStatus();
        startUpdatePlaylistStatus();
    }
    
    private void stopUpdateStatus(){
        stopUpdatePlaybackStatus();
        stopUpdatePlaylistStatus();
    }
    
    /**
     * The stop flag is cleared before the alive check so that a new thread, or one still running,
     * keeps looping; a live thread is reused rather than duplicated.
     */
    private void startUpdatePlaybackStatus(){
        mStopUpdatePlaybackStatus = false;
        if(mUpdatePlaybackStatusThread == null || !mUpdatePlaybackStatusThread.isAlive()){
            mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
            mUpdatePlaybackStatusThread.start();
        }
        
    }
    
    /**
     * Sets the stop flag and interrupts the sleeping loop so it exits within one tick, then drops
     * the reference so the next start creates a new thread.
     */
    private void stopUpdatePlaybackStatus(){
        mStopUpdatePlaybackStatus = true;
        if(mUpdatePlaybackStatusThread != null){
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread = null;
        }
    }
    
    /**
     * Schedules the playlist task immediately and then every 1000 ms. A task is scheduled only
     * when none exists, so repeated starts do not stack tasks; scheduling errors are logged, not
     * thrown.
     */
    private void startUpdatePlaylistStatus(){
        mStopUpdatePlaylist = false;
        if(mTimer == null){
            mTimer = new Timer();
        }
        try {
            if(mUpdatePlaylistTimerTask == null){
                mUpdatePlaylistTimerTask = new UpdataPlaylistTimerTask();
                mTimer.scheduleAtFixedRate(mUpdatePlaylistTimerTask, 0, 1000);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
    
    /**
     * Both the task and the timer are cancelled and nulled, so the next start builds a fresh timer
     * and task.
     */
    private void stopUpdatePlaylistStatus(){
        mStopUpdatePlaylist = true;
        if(mUpdatePlaylistTimerTask != null){
            mUpdatePlaylistTimerTask.cancel();
            mUpdatePlaylistTimerTask = null;
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    /**
     * Returns an index in [0, size) of mAudioList; Random.nextInt rejects a size of 0, and the
     * only caller checks that the list is not empty first.
     */
    private int getRandomIndex(){
        Random randomNumberGenerator      = new Random();
        int randomIndex = randomNumberGenerator.nextInt(mAudioList.size());
        
        for(int x = 0; x < mAudioList.size(); x++){
            if(mCurrentAudioFile == mAudioList.get(x)){
                break;
            }
        }
        
        DebugLog.log("Random index: " + randomIndex);
        return randomIndex;
    }
    
    private int operationCommand(int operation, Object obj){
        return operationCommand(operation, obj, null);
    }
    
    /**
     * Dispatches command codes to the execution_* methods: 0 play, 1 pause, 2 stop, 3 repeat, 4
     * seek, 5 playlist change, 6 volume, 7 play-then-seek and 8 playlist-change-and-play. It
     * always returns 0 because the work happens on worker threads.
     */
    private int operationCommand(int operation, Object obj1, Object obj2){
        String parameter   = "";
        switch(operation){
        case 0:
            // Pausing here as well makes a play started from the poller's track-end branch stop
            // status updates before execution_play runs.
            mPauseUpdatePlaybackStatus = true;
            execution_play((QCL_AudioEntry)obj1);
            break;
        case 1:
            execution_pause();
            break;
        case 2:
            execution_stop();
            break;
        case 3:
            if(obj1 != null){
                // The argument is read through toString; an empty string becomes 0, and
                // non-numeric text would make Integer.valueOf throw NumberFormatException.
                parameter = (obj1.toString()==null || obj1.toString().equals(""))?"0":obj1.toString();
                execution_repeat(Integer.valueOf(parameter).intValue());
            }
            break;
        case 4:
            if(obj1 != null){
                parameter = (obj1.toString()==null || obj1.toString().equals(""))?"0":obj1.toString();
                execution_seek(Integer.valueOf(parameter).intValue());
            }
            break;
        case 5:
            if(obj1 != null){
                execution_changePlaylist((ArrayList<QCL_AudioEntry>)obj1);
            }
            break;
        case 6:
            if(obj1 != null){
                // An empty volume string falls back to 50, the same default as mVolume.
                parameter = (obj1.toString()==null || obj1.toString().equals(""))?"50":obj1.toString();
                execution_setVolume(Integer.valueOf(parameter).intValue());
            }
            break;
        case 7:
            // The stored position is consumed and reset, so a later plain play is not affected by
            // an old seek target.
            execution_play_seek((QCL_AudioEntry)obj1, mPlayThenSeekPos);
            mPlayThenSeekPos = -1;
            break;
        case 8:
            execution_changePlaylistAndPlay((ArrayList<QCL_AudioEntry>)obj1, (QCL_AudioEntry)obj2, mPlayThenSeekPos);
            mPlayThenSeekPos = -1;
            break;
        default:
            break;
        }
        return 0;
    }
    
    /**
     * With a file, plays it from the start and reports code 4. Without one, resumes the current
     * file at mLastPlayedTime and reports 9. The remote call runs on a worker that reports 5, then
     * 1 on success or 3 otherwise, and resumes status polling one second later.
     */
    private int execution_play(final QCL_AudioEntry playFile){
        if(mOperationThread != null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // Status updating is paused before any local state changes, so the poller cannot overwrite
        // the new current file or position.
        updatePlaybackStatusPauseOn();
        if (playFile != null) {
            mCurrentAudioFile = playFile;
            mLastPlayedTime = 0;
            updatePlayerStatus(4);
        } else {
            // Restart from the beginning when the last position is already at the end
            if (mCurrentAudioFile != null) {
                int playingTime = mLastPlayedTime;
                // An empty play time parses as 0. The position in seconds is scaled by 1000 before
                // the comparison: at 30 s, 30000 ≥ 0, so playback restarts at 0.
                int totalTime = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime().equals("") ? "0" : mCurrentAudioFile.getAudioPlayTime());
                if (playingTime * 1000 >= totalTime) {
                    mLastPlayedTime = 0;
                }
            }
            updatePlayerStatus(9);
        }
        mOperationThread = new Thread(new Runnable(){
            @Override
            public void run() {
                if(mPlaybackStatus != null){
                    DebugLog.log("PAUSE_ON PlaybackStatus: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", isPlaying: " + mPlaybackStatus.isPlaying());
                }
                int command = -1;
                if(playFile != null){
                    mLastPlayedTime = 0;
                }
                DebugLog.log("execution_play volume: " + mVolume);
                if(mMusicStationAPI != null){
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();
                    
                    playbackStatus.setPlaying(true);
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mVolume);
                    playbackStatus.setLastPlayedTime(mLastPlayedTime);
                    playbackStatus.setSoundEnabled(true);
                    playbackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
                    playbackStatus.setLastPausedTime(0);
                    // With neither a requested nor a current file, no request is sent; command
                    // stays -1, so code 3 is reported.
                    if(playFile != null || mCurrentAudioFile != null){
                        if (playFile != null) {
                            DebugLog.log("execution_play mCurrentAudioFile: linkID: " + mCurrentAudioFile.getLinkID());
                            if (playFile.getLinkID() != null) {
                                playbackStatus.setSourcePath(playFile.getLinkID());
                            }
                            if (playFile.getFilePath() != null) {
                                playbackStatus.setFilePath(playFile.getFilePath());
                            }
                            // A null or empty play time sends a total of 0; any other non-numeric
                            // value makes parseInt throw on the worker thread.
                            playbackStatus.setTotalTime(playFile.getAudioPlayTime() == null || playFile.getAudioPlayTime().equals("") ? 0 : Integer.parseInt(playFile.getAudioPlayTime()));
                            updatePlayerStatus(8);
                        } else {
                            if (mCurrentAudioFile.getLinkID() != null) {
                                playbackStatus.setSourcePath(mCurrentAudioFile.getLinkID());
                            }
                            if (mCurrentAudioFile.getFilePath() != null) {
                                playbackStatus.setFilePath(mCurrentAudioFile.getFilePath());
                            }
                            playbackStatus.setTotalTime(mCurrentAudioFile.getAudioPlayTime() == null || mCurrentAudioFile.getAudioPlayTime().equals("") ? 0 : Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()));
                        }
                        command = mMusicStationAPI.musicRemotePlay(playbackStatus, mDeviceID);
                    }
                }
                updatePlayerStatus(5);
                if(command == 0){
                    updatePlayerStatus(1);
                } else{
                    updatePlayerStatus(3);
                }
                
                if(mPlaybackStatus != null){
                    DebugLog.log("PAUSE_OFF PlaybackStatus: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", isPlaying: " + mPlaybackStatus.isPlaying());
                }
                // The delayed message 3 resumes status polling on the handler's looper one second
                // after the play request returns.
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            }
        });
        mOperationThread.start();
        
        return 0;
    }
    
    /**
     * Works like execution_play, except that a new file starts at the given millisecond position
     * converted to seconds. For example, 90500 gives 90, and an unset -1 gives 0 by integer
     * division. There is no restart-at-end check here.
     */
    private int execution_play_seek(final QCL_AudioEntry playFile, int playThenSeekPos) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        updatePlaybackStatusPauseOn();
        if (playFile != null) {
            mCurrentAudioFile = playFile;
            mLastPlayedTime = playThenSeekPos / 1000;
            updatePlayerStatus(4);
        } else {
            updatePlayerStatus(9);
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPlaybackStatus != null) {
                    DebugLog.log("PAUSE_ON PlaybackStatus: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", isPlaying: " + mPlaybackStatus.isPlaying());
                }
                int command = -1;
                DebugLog.log("execution_play volume: " + mVolume);
                if (mMusicStationAPI != null) {
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();

                    playbackStatus.setPlaying(true);
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mVolume);
                    playbackStatus.setLastPlayedTime(mLastPlayedTime);
                    playbackStatus.setSoundEnabled(true);
                    playbackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
                    playbackStatus.setLastPausedTime(0);
                    if (playFile != null || mCurrentAudioFile != null) {
                        if (playFile != null) {
                            DebugLog.log("execution_play mCurrentAudioFile: linkID: " + mCurrentAudioFile.getLinkID());
                            if (playFile.getLinkID() != null) {
                                playbackStatus.setSourcePath(playFile.getLinkID());
                            }
                            if (playFile.getFilePath() != null) {
                                playbackStatus.setFilePath(playFile.getFilePath());
                            }
                            playbackStatus.setTotalTime(playFile.getAudioPlayTime() == null || playFile.getAudioPlayTime().equals("") ? 0 : Integer.parseInt(playFile.getAudioPlayTime()));
                            updatePlayerStatus(8);
                        } else {
                            if (mCurrentAudioFile.getLinkID() != null) {
                                playbackStatus.setSourcePath(mCurrentAudioFile.getLinkID());
                            }
                            if (mCurrentAudioFile.getFilePath() != null) {
                                playbackStatus.setFilePath(mCurrentAudioFile.getFilePath());
                            }
                            playbackStatus.setTotalTime(mCurrentAudioFile.getAudioPlayTime() == null || mCurrentAudioFile.getAudioPlayTime().equals("") ? 0 : Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()));
                        }
                        command = mMusicStationAPI.musicRemotePlay(playbackStatus, mDeviceID);
                    }
                }
                updatePlayerStatus(5);
                if (command == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }

                if (mPlaybackStatus != null) {
                    DebugLog.log("PAUSE_OFF PlaybackStatus: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", isPlaying: " + mPlaybackStatus.isPlaying());
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            }
        });
        mOperationThread.start();

        return 0;
    }
    
    /**
     * Sends the same remote stop request as execution_stop. mLastPlayedTime is kept, so a later
     * play() without a file resumes from that position.
     */
    private int execution_pause(){
        if(mOperationThread != null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);
        mOperationThread = new Thread(new Runnable(){
            @Override
            public void run() {
                if(mMusicStationAPI != null){
                    mMusicStationAPI.musicRemoteStop(mDeviceID);
                }
                updatePlayerStatus(5);
                // Polling resumes immediately here, unlike after play, which waits one second.
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationThread.start();
        
        return 0;
    }
    
    private int execution_stop(){
        if(mOperationThread != null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);
        mOperationThread = new Thread(new Runnable(){
            @Override
            public void run() {
                if(mMusicStationAPI != null){
                    mMusicStationAPI.musicRemoteStop(mDeviceID);
                }
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationThread.start();
        return 0;
    }
    
    /**
     * Runs on its own thread so it never interrupts playback commands. The flag stays set until
     * the server call returns, which keeps getRepeatMode from reading the old mode meanwhile.
     */
    private int execution_repeat(final int repeatMode){
        if(mOperationRepeatThread != null){
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }
        mOperationRepeatThread = new Thread(new Runnable(){
            @Override
            public void run() {
                mSetRepeatShuffleModeProcessing = true;
                if(mMusicStationAPI != null){
                    mMusicStationAPI.setMusicRemoteRepeatMode(switchToMusicRemoteRepeatMode(repeatMode), mDeviceID);
                }
                mSetRepeatShuffleModeProcessing = false;
            }
        });
        mOperationRepeatThread.start();
        return 0;
    }
    
    /**
     * Re-sends a play request at newPosition, in seconds, copying playing state, volume, sound and
     * repeat mode from the cached status. Without a cached status nothing is sent, but code 5 is
     * still reported and polling still resumes.
     */
    private int execution_seek(final int newPosition){
        if(mOperationSeekThread != null){
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);
        mOperationSeekThread = new Thread(new Runnable(){
            @Override
            public void run() {
                if(mMusicStationAPI != null && mPlaybackStatus != null){
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();
                    
                    playbackStatus.setPlaying(mPlaybackStatus.isPlaying());
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mPlaybackStatus.getVolume());
                    playbackStatus.setLastPlayedTime(newPosition);
                    playbackStatus.setSoundEnabled(mPlaybackStatus.isSoundEnabled());
                    playbackStatus.setRepeatMode(mPlaybackStatus.getRepeatMode());
                    playbackStatus.setLastPausedTime(0);
                    if(mCurrentAudioFile != null){
                        if (mCurrentAudioFile.getLinkID() != null) {
                            playbackStatus.setSourcePath(mCurrentAudioFile.getLinkID());
                        }
                        if (mCurrentAudioFile.getFilePath() != null) {
                            playbackStatus.setFilePath(mCurrentAudioFile.getFilePath());
                        }
                        playbackStatus.setTotalTime(mCurrentAudioFile.getAudioPlayTime() == null || mCurrentAudioFile.getAudioPlayTime().equals("") ? 0 : Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()));
                    } else {
                        playbackStatus.setSourcePath(mPlaybackStatus.getSourcePath());
                        playbackStatus.setFilePath(mPlaybackStatus.getFilePath());
                        playbackStatus.setTotalTime(mPlaybackStatus.getTotalTime());
                    }
                    mMusicStationAPI.musicRemotePlay(playbackStatus, mDeviceID);
                }
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationSeekThread.start();
        
        return 0;
    }
    
    /**
     * Playlist polling is paused before the local list is replaced, so the timer cannot overwrite
     * the new list with the server's old one before the upload finishes. Polling resumes through
     * message 5 whether or not the upload succeeds.
     */
    private int execution_changePlaylist(final ArrayList<QCL_AudioEntry> playlist){
        if(mOperationPlaylistChangeThread != null){
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }
        updatePlaylistStatusPauseOn();
        synchronized (mAudioList) {
            mAudioList.clear();
            mAudioList.addAll(playlist);
        }
        mOperationPlaylistChangeThread = new Thread(new Runnable(){
            @Override
            public void run() {
                if (mMusicStationAPI != null) {
                    ArrayList<QCL_AudioEntry> uploadPlaylist = new ArrayList<QCL_AudioEntry>();
                    // A separate copy is uploaded so later changes to the caller's list do not
                    // affect the request.
                    uploadPlaylist.addAll(playlist);
                    int errorCode = mMusicStationAPI.setMusicRemotePlaylist(uploadPlaylist);
                    if (errorCode == 0) {
                        notifyChange(65536);
                    }
                }
                updatePlaybackStatusHandler.sendEmptyMessage(5);
            }
        });
        mOperationPlaylistChangeThread.start();
        return 0;
    }

    /**
     * Replaces the playlist and starts playback in one worker thread, so the play request is sent
     * only after the playlist upload has returned. Both pollers are paused first; playlist polling
     * resumes at once, and status polling one second later.
     */
    private int execution_changePlaylistAndPlay(final ArrayList<QCL_AudioEntry> playlistWithNewSong, final QCL_AudioEntry playFile, int playThenSeekPos) {
        if (mOperationPlaylistChangeThread != null) {
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlaylistStatusPauseOn();
        synchronized (mAudioList) {
            mAudioList.clear();
            mAudioList.addAll(playlistWithNewSong);
        }
        if (playFile != null) {
            mCurrentAudioFile = playFile;
            mLastPlayedTime = playThenSeekPos / 1000;
            updatePlayerStatus(4);
        } else {
            updatePlayerStatus(9);
        }
        mOperationPlaylistChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMusicStationAPI != null) {
                    ArrayList<QCL_AudioEntry> uploadPlaylist = new ArrayList<QCL_AudioEntry>();
                    uploadPlaylist.addAll(playlistWithNewSong);
                    int errorCode = mMusicStationAPI.setMusicRemotePlaylist(uploadPlaylist);
                    if (errorCode == 0) {
                        notifyChange(65536);
                    }
                }
                
                int command = -1;
                DebugLog.log("execution_changePlaylistAndPlay volume: " + mVolume);
                if (mMusicStationAPI != null) {
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();

                    playbackStatus.setPlaying(true);
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mVolume);
                    playbackStatus.setLastPlayedTime(mLastPlayedTime);
                    playbackStatus.setSoundEnabled(true);
                    playbackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
                    playbackStatus.setLastPausedTime(0);
                    if (playFile != null || mCurrentAudioFile != null) {
                        if (playFile != null) {
                            // The current file is set again on the worker thread, undoing any
                            // change the poller or another command made meanwhile.
                            mCurrentAudioFile = playFile;
                            DebugLog.log("execution_changePlaylistAndPlay mCurrentAudioFile: linkID: " + mCurrentAudioFile.getLinkID());
                            if (playFile.getLinkID() != null) {
                                playbackStatus.setSourcePath(playFile.getLinkID());
                            }
                            if (playFile.getFilePath() != null) {
                                playbackStatus.setFilePath(playFile.getFilePath());
                            }
                            playbackStatus.setTotalTime(playFile.getAudioPlayTime() == null || playFile.getAudioPlayTime().equals("") ? 0 : Integer.parseInt(playFile.getAudioPlayTime()));
                            updatePlayerStatus(8);
                        } else {
                            if (mCurrentAudioFile.getLinkID() != null) {
                                playbackStatus.setSourcePath(mCurrentAudioFile.getLinkID());
                            }
                            if (mCurrentAudioFile.getFilePath() != null) {
                                playbackStatus.setFilePath(mCurrentAudioFile.getFilePath());
                            }
                            playbackStatus.setTotalTime(mCurrentAudioFile.getAudioPlayTime() == null || mCurrentAudioFile.getAudioPlayTime().equals("") ? 0 : Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()));
                        }
                        command = mMusicStationAPI.musicRemotePlay(playbackStatus, mDeviceID);
                    }
                }
                updatePlayerStatus(5);
                if (command == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessage(5);
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);

            }
        });
        mOperationPlaylistChangeThread.start();
        return 0;
    }
    
    /**
     * Shares the seek thread reference, so getCurrentVolume keeps returning the locally set value
     * until this request finishes.
     */
    private int execution_setVolume(final int volume){
        if(mOperationSeekThread != null){
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }
        mOperationSeekThread = new Thread(new Runnable(){
            @Override
            public void run() {
                if(mMusicStationAPI != null){
                    mMusicStationAPI.setMusicRemoteVolume(volume, mDeviceID);
                }
            }
        });
        mOperationSeekThread.start();
        return 0;
    }
    
    /**
     * Forwards change codes such as 65536 to the status listener, if one is set.
     */
    private void notifyChange(int operation){
        if(mPlayerStatusListener != null){
            mPlayerStatusListener.notifyChange(operation);
        }
    }
    
    /**
     * Returns the entry after currentIndex, wrapping to the first one; for example, with 3 entries
     * index 2 gives entry 0, and index -1 gives entry 0. Null is returned for an empty list or an
     * index below -1.
     */
    private QCL_AudioEntry playNextItem(int currentIndex){
        QCL_AudioEntry nextItem = null;
        currentIndex++;
        if (mAudioList.size() > 0 && currentIndex >= 0) {
            if (currentIndex < mAudioList.size()) {
                nextItem = mAudioList.get(currentIndex);
            } else {
                nextItem = mAudioList.get(0);
            }
        }
        return nextItem;
    }
    
    /**
     * Runs from the caller's thread, worker threads and the poller alike, and always stores the
     * new code, but calls the listener only when the code differs from the previous one.
     */
    private void updatePlayerStatus(int newPlayerStatus){
        boolean statusChanged = false;
        if(mPlayerStatus != newPlayerStatus){
            statusChanged = true;
        }
        mPlayerStatus = newPlayerStatus;
        if(mPlayerStatusListener != null && statusChanged == true){
            mPlayerStatusListener.onPlayerStatusChanged(newPlayerStatus);
        }
    }
    
    /**
     * Clears the readiness flags so the status poller waits for a fresh playlist. Message 0 starts
     * both pollers on the handler's looper, code 21 is reported, and the callback handler receives
     * message 6.
     */
    @Override
    public void initStatus(){
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        mCurrentAudioFile = null;
        updatePlaybackStatusHandler.sendEmptyMessage(0);
        updatePlayerStatus(21);
        if(mHandlerCallback != null){
            Message msg = Message.obtain();
            msg.what = 6;
            mHandlerCallback.sendMessage(msg);
        }
    }
    
    @Override
    public void deinitStatus(){
        // The stop message is queued, but reset also stops both pollers directly on the calling
        // thread; the callback handler then receives message 7.
        updatePlaybackStatusHandler.sendEmptyMessage(1);
        reset();
        if(mHandlerCallback != null){
            Message msg = Message.obtain();
            msg.what = 7;
            mHandlerCallback.sendMessage(msg);
        }
    }
    
    @Override
    public void play(){
        operationCommand(0, null);
    }
    
    @Override
    public void play(QCL_AudioEntry playFile){
        operationCommand(0, playFile);
    }

    /**
     * Stores the millisecond start position for operation 7, which consumes it.
     */
    @Override
    public void play(QCL_AudioEntry playFile, int playThenSeekPos) {
        this.mPlayThenSeekPos = playThenSeekPos;
        operationCommand(7, playFile);
    }
    
    @Override
    public void pause(){
        operationCommand(1, null);
    }
    
    @Override
    public void stop(){
        operationCommand(2, null);
    }
    
    @Override
    public void previous(){
        // A null previous file falls through to resuming the current file.
        QCL_AudioEntry previousFile = getPreviousFile();
        if(previousFile != null){
            DebugLog.log("Previous Audio File: "+previousFile.getFileName());
        }
        operationCommand(0, previousFile);
    }
    
    @Override
    public void next(){
        // A null next file likewise resumes the current file instead of stopping.
        QCL_AudioEntry nextFile = getNextFile(true);
        if(nextFile != null){
            DebugLog.log("Next Audio File: "+nextFile.getFileName());
        }
        operationCommand(0, nextFile);
    }

    /**
     * Left empty; volume changes go through setVolume.
     */
    @Override
    public void volumeUp() {
    }

    @Override
    public void volumeDown() {
    }

    @Override
    public void setPauseAfterPlayOnce(Boolean state) {
    }

    /**
     * Stops both pollers and restores defaults. mPlayerStatus is set to 0 before
     * updatePlayerStatus(0), so that call does not notify the listener.
     */
    @Override
    public void reset(){
        stopUpdateStatus();
        mPlayerStatus = 0;
        mCurrentLoopStatus = 0;
        mVolume = 50;
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        mCurrentAudioFile = null;
        mAudioList.clear();
        updatePlayerStatus(0);
    }
    
    @Override
    public void release(){
        stopUpdateStatus();
    }
    
    @Override
    public void setRepeatMode(int repeatMode) {
        // The flag is raised before the base class updates mCurrentLoopStatus, so getRepeatMode
        // does not copy back the server's old mode in the meantime.
        mSetRepeatShuffleModeProcessing = true;
        super.setRepeatMode(repeatMode);
        operationCommand(3, mCurrentLoopStatus);
    }
    
    @Override
    public void setPlayerStatusListener(AudioPlayerStatusListener listener){
        mPlayerStatusListener = listener;
    }
    
    @Override
    public void setErrorListener(AudioErrorListener listener){
        mPlayerErrorListener = listener;
    }

    @Override
    public void connectDevice(String deviceID, String deviceType) {
    }
    
    @Override
    public void disconnectDevice(String deviceID, String deviceType) {
        
    }
    
    @Override
    public void clearPlaylist() {
        // Locking on this keeps other list edits out while the list is cleared and the empty list
        // is passed to operation 5.
        synchronized (this) {
            mAudioList.clear();
            mCurrentAudioFile = null;
            mLastPlayedTime = 0;
            // The now-empty local list is sent as the new playlist.
            operationCommand(5, mAudioList.getCurrentPlaylist());
        }
    }
    
    /**
     * Converts milliseconds to whole seconds, with zero or negative input giving 0; for example,
     * 65432 gives 65. Local and cached positions are set before the request, so getCurrentPosition
     * shows the target immediately.
     */
    @Override
    public int seek(int position){
        int newSeekPosition = 0;
        if(position > 0){
            newSeekPosition = position / 1000;
        }
        updatePlaybackStatusPauseOn();
        mLastPlayedTime = newSeekPosition;
        if(mPlaybackStatus != null){
            mPlaybackStatus.setLastPlayedTime(newSeekPosition);
        }
        operationCommand(4, newSeekPosition);
        return 0;
    }
    
    @Override
    public int getPlayerStatus(){
        return mPlayerStatus;
    }

    @Override
    public int getRepeatMode() {
        // The server's repeat mode is copied into the local loop status unless a repeat change is
        // still being sent.
        if (mSetRepeatShuffleModeProcessing == false && mPlaybackStatus != null) {
            mCurrentLoopStatus = switchToPlayerRepeatMode(mPlaybackStatus.getRepeatMode());
        }
        return super.getRepeatMode();
    }

    @Override
    public int getShuffleMode() {
        return mCurrentShuffleStatus;
    }

    /**
     * Returns the server's total time scaled by 1000. It is 0 when no status is cached or the
     * local list is empty.
     */
    @Override
    public int getDuration() {
        int totalTime = 0;
        if (mPlaybackStatus != null && mAudioList.size() > 0) {
            totalTime = mPlaybackStatus.getTotalTime();
            DebugLog.log("getDuration(): " + totalTime);
        }
        return totalTime * 1000;
    }

    /**
     * While status updating is paused, returns the local position; otherwise takes the server's
     * position when it reports playing and stores it locally. For example, 42 s gives 42000.
     */
    @Override
    public int getCurrentPosition() {
        int currentTime = mLastPlayedTime;
        if (mPauseUpdatePlaybackStatus) {
            return mLastPlayedTime * 1000;
        }
        if (mPlaybackStatus != null && mPlaybackStatus.isPlaying()) {
            currentTime = mPlaybackStatus.getLastPlayedTime();
            mLastPlayedTime = currentTime;
        }
        return currentTime * 1000;
    }

    /**
     * Falls back to the first list entry when nothing is current, without storing it as current.
     */
    @Override
    public QCL_AudioEntry getCurrentPlaybackFile() {
        QCL_AudioEntry audioEntry = mCurrentAudioFile;
        if (mCurrentAudioFile == null && mAudioList.size() > 0) {
            audioEntry = mAudioList.get(0);
        }
        if(audioEntry != null){
            DebugLog.log("mCurrentAudioFile: linkID: " + audioEntry.getLinkID());
        }
        return audioEntry;
    }

    /**
     * Timer task that fetches the remote playlist once a second. The result is merged only if the
     * fetch returned 0 and updating is not paused; the pause is checked after the fetch, so a list
     * fetched during a local change is dropped.
     */
    private class UpdataPlaylistTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mStopUpdatePlaylist == false && mMusicStationAPI != null) {
                ArrayList<QCL_AudioEntry> playlist = new ArrayList<QCL_AudioEntry>();
                int getPlaylistReuslt = mMusicStationAPI.getMusicRemotePlaylist(playlist, mDeviceID);
                if (getPlaylistReuslt == 0 && mPauseUpdatePlaylistStatus == false) {
                    checkPlaylist(playlist);
                }
            }
        }

    }
    
    @Override
    public boolean isPlaying(){
        boolean isPlaying = false;
        // Reports false when no status has been fetched yet.
        if(mPlaybackStatus != null){
            isPlaying = mPlaybackStatus.isPlaying();
        }
        return isPlaying;
    }

    @Override
    public ArrayList<QCL_AudioEntry> getPlaylist() {
        // The list is created on demand, so this getter does not return null.
        if (mAudioList == null) {
            mAudioList = new AudioPlayList();
        }
        return mAudioList.getCurrentPlaylist();
    }

    @Override
    public void changeAudioListData(int index, QCL_AudioEntry song) {
        if (mAudioList != null) {
            mAudioList.set(index, song);
        }
    }

    /**
     * Builds a new list with the songs inserted and uploads it through operation 5. Type 1 inserts
     * after the current entry, type 0 at the front, and any other type at the end. For example,
     * with [a,b,c] and b current, x goes to index 2, giving [a,b,x,c].
     */
    @Override
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> songs, int type) {
        synchronized (this) {
            ArrayList<QCL_AudioEntry> newAudioList = null;
            if (type == 1) {
                // Insert right after the currently playing entry
                int currentIndex = -1;
                if (mAudioList != null) {
                    if (mCurrentAudioFile != null) {
                        for (int x = 0; x < mAudioList.size(); x++) {
                            // The current entry is matched by reference, not by link ID; if it is
                            // not found the index stays -1 and becomes 0, so the songs go to the
                            // front.
                            if (mCurrentAudioFile == mAudioList.get(x)) {
                                currentIndex = x;
                                break;
                            }
                        }
                    }
                    currentIndex++;
                    if (currentIndex < mAudioList.size()) {
                        newAudioList = addToPlayList(songs, currentIndex);
                    } else if(mAudioList.size() == 0) {
                        newAudioList = addToPlayList(songs, 0);
                    } else {
                        // When the current entry is last, the index equals the size and the songs
                        // are appended.
                        newAudioList = addToPlayList(songs, Integer.MAX_VALUE);
                    }
                }
            } else if (type == 0) {
                newAudioList = addToPlayList(songs, 0);
            } else {
                newAudioList = addToPlayList(songs, Integer.MAX_VALUE);
            }
            // If mAudioList is null no list is built, and operation 5 ignores the null argument.
            operationCommand(5, newAudioList);
        }
    }

    /**
     * Returns a copy of the current playlist with songs inserted in order starting at
     * insertPosition. The position is clamped to [0, size], so a negative value inserts at the
     * front and Integer.MAX_VALUE appends; for example, with 4 entries MAX_VALUE becomes 4.
     */
    private ArrayList<QCL_AudioEntry> addToPlayList(ArrayList<QCL_AudioEntry> songs, int insertPosition) {
        ArrayList<QCL_AudioEntry> newAudioList = new ArrayList<QCL_AudioEntry>();
        newAudioList.addAll(mAudioList.getCurrentPlaylist());
        int itemSize = songs.size();

        int startPosition = 0;

        if (insertPosition < 0) {
            insertPosition = 0;
        } else {
            startPosition = newAudioList.size();
        }
        if (startPosition + itemSize > newAudioList.size()) {
            // Only pre-sizes the copy; the clamping below keeps every insert index within [0,
            // size].
            newAudioList.ensureCapacity(startPosition + itemSize);
        }

        if (insertPosition > startPosition) {
            insertPosition = startPosition;
        }

        for (int j = 0; j < itemSize; j++) {
            newAudioList.add(insertPosition + j, songs.get(j));
        }
        
        return newAudioList;
    }

    /**
     * Removes the given songs by reference, scanning each time from the end and removing only the
     * first match found. If the current entry was removed, plays the entry now at its index or
     * wraps to the first, and stops when the list is empty. The result is uploaded through
     * operation 5.
     */
    @Override
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> songs) {
        synchronized (this) {
            ArrayList<QCL_AudioEntry> newAudioList = new ArrayList<QCL_AudioEntry>();
            newAudioList.addAll(mAudioList.getCurrentPlaylist());
            if (songs == null || songs.size() <= 0) {
                // A null or empty request changes nothing and uploads nothing.
                return;
            }
            int currentIndex = -1;
            for (QCL_AudioEntry song : songs) {
                for (int x = newAudioList.size() - 1; x >= 0; x--) {
                    if (song == newAudioList.get(x)) {
                        newAudioList.remove(x);
                        if (song == mCurrentAudioFile) {
                            currentIndex = x;
                        }
                        break;
                    }
                }
            }
            // For example, deleting b from [a,b,c] while b plays records index 1, so c starts
            // next.
            if (currentIndex >= 0) {
                QCL_AudioEntry nextSong = null;
                if (currentIndex < newAudioList.size()) {
                    nextSong = newAudioList.get(currentIndex);
                } else if (currentIndex >= newAudioList.size() && newAudioList.size() > 0) {
                    nextSong = newAudioList.get(0);
                }

                if (nextSong != null) {
                    execution_play(nextSong);
                } else {

                    execution_stop();
                }
            }
            operationCommand(5, newAudioList);
        }
    }
    @Override
    public int getMaxVolume() {
        // Upper bound of the 0–100 scale that setVolume enforces.
        return 100;
    }

    @Override
    public void setVolume(int position) {
        // Out-of-range values are set to 0, not to the nearest bound; for example, 120 becomes 0.
        if (position > 100 || position < 0) {
            position = 0;
        }
        DebugLog.log("setVolume: " + position);
        this.mVolume = position;
        operationCommand(6, position);
    }
    
    @Override
    public int getCurrentVolume() {
        int currentVolume = mVolume;
        // The server's volume is trusted only when no volume or seek thread is running, so a value
        // just set locally is not replaced by a stale server reading.
        if ((mOperationSeekThread != null && !mOperationSeekThread.isAlive()) || mOperationSeekThread == null) {
            if (mPlaybackStatus != null) {
                currentVolume = mPlaybackStatus.getVolume();
                mVolume = currentVolume;
            }
        }
        DebugLog.log("getCurrentVolume: " + currentVolume);
        return currentVolume;
    }
    
    @Override
    public boolean canSeek(){
        // Always true; seeking is carried out by execution_seek sending a new play request at the
        // target position.
        return true;
    }
    
    @Override
    public boolean isNowPlayinglistReady(){
        // True once checkPlaylist has handled a playlist since the last init or reset.
        return mNowPlayingListReady;
    }
    
    @Override
    public boolean isPlayerStatusReady(){
        return mPlayerStatusReady;
    }
    
    @Override
    public void setHandlerCallback(Handler handler){
        // This handler receives message 6 from initStatus and message 7 from deinitStatus.
        mHandlerCallback = handler;
    }
    
    @Override
    public void initController() {
        // Re-reads the shared API object, replacing the one taken in the constructor.
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }
    
    @Override
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> newPlaylist, QCL_AudioEntry playFile, int playThenSeekPos) {
        // Stores the millisecond start position for operation 8 and dispatches it while holding
        // the same lock used by the other playlist edits.
        synchronized (this) {
            this.mPlayThenSeekPos = playThenSeekPos;
            operationCommand(8, newPlaylist, playFile);
        }
    }
    
    public void setDeviceInfo(String deviceID, String deviceType){
        // The device ID is read by each later remote call, so it should be set before initStatus
        // starts polling.
        mDeviceID = deviceID;
        mDeviceType = deviceType;
    }
    
    /**
     * Pauses status updating and stops the poller thread; play, seek and the other commands call
     * this before a remote request.
     */
    private void updatePlaybackStatusPauseOn(){
        mPauseUpdatePlaybackStatus = true;
        stopUpdatePlaybackStatus();
    }

    private void updatePlaybackStatusPauseOff(){
        mPauseUpdatePlaybackStatus = false;
        startUpdatePlaybackStatus();
    }
    
    /**
     * Pauses playlist merging and cancels the timer; execution_changePlaylist and
     * execution_changePlaylistAndPlay call this before replacing the list.
     */
    private void updatePlaylistStatusPauseOn(){
        mPauseUpdatePlaylistStatus = true;
        stopUpdatePlaylistStatus();
    }
    
    private void updatePlaylistStatusPauseOff(){
        mPauseUpdatePlaylistStatus = false;
        startUpdatePlaylistStatus();
    }
    
    // Maps the player repeat mode to the Music Station remote repeat mode
    private int switchToMusicRemoteRepeatMode(int mode){
        // Player mode 1 becomes 3, mode 2 stays 2, and any other value, including 0, becomes 1.
        int convertedMode = 1;
        switch(mode){
        case 1:
            convertedMode = 3;
            break;
        case 2:
            convertedMode = 2;
            break;
        default:
            break;
        }
        return convertedMode;
    }
    
    // Maps the Music Station remote repeat mode back to the player repeat mode
    private int switchToPlayerRepeatMode(int mode){
        // Inverse of the mapping above: 3 becomes 1, 2 stays 2, and any other value becomes 0, so
        // 0, 1 and 2 each survive a round trip.
        int convertedMode = 0;
        switch(mode){
        case 2:
            convertedMode = 2;
            break;
        case 3:
            convertedMode = 1;
            break;
        default:
            break;
        }
        return convertedMode;
    }
}
