/*
 * Drives playback on a remote renderer through MusicStationAPI, keeping a local copy of its
 * playlist and status in step with the device. Most player calls become a numbered command in
 * operationCommand, whose execution_ method updates local state at once and then sends the remote
 * request on a worker thread. Two pollers keep the copy current: a thread that fetches the
 * playback status once a second, and a Timer task that fetches the device playlist and replaces
 * mAudioList when its link IDs differ. Before a request the status poller is paused and stopped.
 * Afterwards the worker posts a message to updatePlaybackStatusHandler, whose main-looper callback
 * restarts it.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DmcController extends BasePlayerController {
	/**
	 * Receives onPlayerStatusChanged from updatePlayerStatus and event codes from notifyChange;
	 * while null, both are dropped.
	 */
	private AudioPlayerStatusListener mPlayerStatusListener = null;
    private AudioErrorListener mPlayerErrorListener = null;
	private Context mContext = null;
	/**
	 * Fetched in the constructor and again by initController; the remote calls below are skipped
	 * while it is null.
	 */
	private MusicStationAPI mMusicStationAPI = null;
	/**
	 * Latest snapshot from the status poller, replaced only when a poll succeeds while polling is
	 * not paused. While its state is PLAY and no fresh poll arrives, its current time is advanced
	 * one second per tick locally, and seek writes it directly.
	 */
	private QCL_DmcPlayerStatus mPlaybackStatus = null;
	/**
	 * Receives message what 6 from initStatus and what 7 from deinitStatus.
	 */
	private Handler mHandlerCallback = null;

	/**
	 * Last value given to updatePlayerStatus, compared there so that repeated values send no
	 * callback.
	 */
	private int mPlayerStatus = 0;
    /**
     * 1-based track index last reported by the device. Starting at -1 makes the first poll count
     * as a track change, because a resolved index is always at least 1.
     */
    private int mCurrTrack = -1;
    /**
     * Requested volume; setVolume keeps it in 0..100, reset restores 50, and getCurrentVolume
     * refreshes it from the device.
     */
    private int mVolume = 50;
	/**
	 * Playback position in whole seconds. It is what getCurrentPosition reports while status
	 * polling is paused, and the play workers seek to it.
	 */
	private int mLastPlayedTime = 0;
	/**
	 * Milliseconds to seek to after the next command 7 or 8; -1 means none, and operationCommand
	 * resets it to -1 right after using it.
	 */
	private int mPlayThenSeekPos = -1;
	/**
	 * Consecutive failed status polls while the snapshot is not in PLAY; a successful poll sets it
	 * back to 0.
	 */
	private int mFailedCount = 0;

    /**
     * Worker for play, pause, stop, previous, next and jump; each such command interrupts the
     * running worker and drops its reference before starting its own.
     */
    private Thread mOperationThread = null;
	/**
	 * Worker for play-mode requests, replaced in the same way by each new one.
	 */
	private Thread mOperationRepeatThread = null;
	/**
	 * Worker shared by seek and volume requests, so starting either interrupts the other's worker;
	 * getCurrentVolume checks whether it is alive.
	 */
	private Thread mOperationSeekThread = null;
    /**
     * Worker for playlist uploads; a new upload interrupts it, which can end its wait loop early.
     */
    private Thread mOperationPlaylistChangeThread = null;
	/**
	 * Runs updatePlaybackStatusRunnable. stopUpdatePlaybackStatus sets it to null so the next
	 * start builds a new Thread, since a finished Thread cannot be started again.
	 */
	private Thread mUpdatePlaybackStatusThread = null;
    private Thread mUpdatePlaylistThread = null;
    /**
     * Drives the playlist poller; stopUpdatePlaylistStatus cancels and nulls it, and
     * startUpdatePlaylistStatus builds a new one.
     */
    private Timer mTimer = new Timer();
    /**
     * Non-null exactly while a playlist task is scheduled on mTimer.
     */
    private UpdataPlaylistTimerTask mUpdatePlaylistTimerTask = null;

	/**
	 * True when no status fetch is in flight; the poll loop starts a fetch only when it is true,
	 * and the fetch thread sets it back when done.
	 */
	private boolean mGetPlaybackStatusFinish = true;
	/**
	 * Ends the status loop at its next check; set by stopUpdatePlaybackStatus or by an interrupt
	 * during the loop's sleep.
	 */
	private boolean mStopUpdatePlaybackStatus = false;
	private boolean mStopUpdatePlaylist = false;
	/**
	 * While true, the status loop skips fetching and marks the snapshot STOP, and
	 * getCurrentPosition reports mLastPlayedTime instead of device time.
	 */
	private boolean mPauseUpdatePlaybackStatus = false;
	/**
	 * While true, a fetched playlist is dropped instead of applied.
	 */
	private boolean mPauseUpdatePlaylistStatus = false;
	/**
	 * True while a play-mode request is pending; setRepeatMode and setShuffleMode set it before
	 * their worker starts, and the worker clears it when the request returns.
	 */
	private boolean mSetRepeatShuffleModeProcessing = false;
	/**
	 * Set by the first successful checkPlaylist; the status loop fetches nothing until then.
	 */
	private boolean mNowPlayingListReady = false;
	/**
	 * Set by the first successful status poll, which is also the only poll that reports statuses
	 * 12 and 22.
	 */
	private boolean mPlayerStatusReady = false;
	/**
	 * Renderer addressed by every remote call; setDeviceInfo can change it while the pollers run.
	 */
	private String mRenderID = "";
	private String mDeviceType = "";

	/**
	 * Built with the looper of the thread that constructs the controller. Workers post here so
	 * that the pollers are restarted from that looper rather than from a worker thread.
	 */
	private Handler updatePlaybackStatusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// The callback acts only when it runs on the main looper. If the controller was built
        	// on another looper thread, every message is ignored.
        	if(Looper.myLooper() == Looper.getMainLooper()) {
	        	// Codes: 0 starts both pollers, 1 stops both, 2 and 4 pause and stop the status or
	        	// playlist poller, and 3 and 5 clear the pause and restart them.
	        	switch(msg.what) {
	        	case 0 :
	        		startUpdateStatus();
	        		break;
	        	case 1 :
	        		stopUpdateStatus();
	        		break;
	        	case 2 :
	        		mPauseUpdatePlaybackStatus = true;
	        		stopUpdatePlaybackStatus();
	        		break;
	        	case 3 :
	        		mPauseUpdatePlaybackStatus = false;
	        		startUpdatePlaybackStatus();
	        		break;
	        	case 4 :
	        		mPauseUpdatePlaylistStatus = true;
	        		stopUpdatePlaylistStatus();
	        		break;
	        	case 5 :
	        		mPauseUpdatePlaylistStatus = false;
	        		startUpdatePlaylistStatus();
	        		break;
	        	}
        	}
        	
            return true;
        }
	});
	
	/**
	 * Status loop that ticks once a second until mStopUpdatePlaybackStatus is set. On each tick
	 * that is not paused and has a ready playlist, it launches a one-shot fetch thread, or
	 * advances the snapshot locally if the previous fetch is still running. While paused, it
	 * forces the snapshot to STOP and abandons any fetch.
	 */
	private Runnable updatePlaybackStatusRunnable = new Runnable() {
		@Override
		public void run() {
			Thread updatePlaybackStatusThread = null;
			// Starts with no fetch in flight, so the first tick may fetch at once.
			mGetPlaybackStatusFinish = true;
			while(!mStopUpdatePlaybackStatus) {
				if(mMusicStationAPI != null) {
					if(!mPauseUpdatePlaybackStatus) {
						if(mNowPlayingListReady) {
							if(mGetPlaybackStatusFinish) {
			    	    		mGetPlaybackStatusFinish = false;
			    	    		updatePlaybackStatusThread = new Thread(new Runnable() { 
			    	                public void run() { 
			    	                	try {
			    	    	    			QCL_DmcPlayerStatus playerStatus = new QCL_DmcPlayerStatus();
				    	                	// A result of 0 means the device answered; anything
				    	                	// else takes the failure branch below.
				    	                	if(mMusicStationAPI.getDmcPlaybackStatus(mRenderID, playerStatus) == 0) {
				    	                		mFailedCount = 0;
				    	                		// A command that paused polling during the request
				    	                		// has already set optimistic local state, so this
				    	                		// older result is not allowed to replace the
				    	                		// snapshot.
				    	                		if(!mPauseUpdatePlaybackStatus) {
				    	    						mPlaybackStatus = playerStatus;
				    	                		}
				    	    					// Runs with whichever snapshot is current, which is
				    	    					// the older one when the new result was discarded
				    	    					// above.
				    	    					checkCurrentPlayingFile(mPlaybackStatus);
				    	                		if(!mPlayerStatusReady) {
				    	                			mPlayerStatusReady = true;
				    	                			updatePlayerStatus(12);
				    	                			updatePlayerStatus(22);
				    	                		}
				    	                		// Reports 1 when the device is playing for this app,
				    	                		// 2 when it is not but the local playlist has
				    	                		// entries, and 0 when the playlist is empty.
				    	                		if(mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY") && mPlaybackStatus.getAppType().equalsIgnoreCase("MusicStation")) {
					    	    					updatePlayerStatus(1);
				    	                		}
				    	                		else if(mAudioList != null && mAudioList.size() > 0) {
				    	                			if(mPlaybackStatus.getPlayerState().equalsIgnoreCase("STOP")) {
				    	                				// A stopped player at zero or an empty time resets
				    	                				// the saved position, so getCurrentPosition reports
				    	                				// 0 rather than a stale value.
				    	                				if(mPlaybackStatus.getCurrTime().equals("00:00:00") || mPlaybackStatus.getCurrTime().equals("")) {
				    	                					mLastPlayedTime = 0;
				    	                				}
				    	                			}
				    	                			updatePlayerStatus(2);
				    	                		}
				    	                		else {
				    	                			updatePlayerStatus(0);
				    	                		}
				    	                		if(mPlaybackStatus != null) {
				    	                			DebugLog.log("PlaybackStatus: current time: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
				    	                		}
				    	                	}
				    	                	else {
				    	                		DebugLog.log("PlaybackStatus: error");
				    	                		// On failure during PLAY the clock moves on by one
				    	                		// second, clamped to the total. For example,
				    	                		// "0:2:59" of "0:3:0" gives 179 + 1 = 180, which
				    	                		// stays 180, so the display keeps moving without a
				    	                		// device reply.
				    	                		if(mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY")) {
				    	                			int currentLastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime()) + 1;
				    	                			int totalTime = parseTimeToSec(mPlaybackStatus.getTotalTime());
				    	                			if(currentLastPlayedTime > totalTime) {
				    	                				currentLastPlayedTime = totalTime;
				    	                			}
						                			mPlaybackStatus.setCurrTime(parseSecToTime(currentLastPlayedTime));
				    	                		}
				    	                		else {
				    	                			// The count is checked before it is incremented, so
				    	                			// 17 consecutive failures outside PLAY report 23 and
				    	                			// then 0 and stop polling.
				    	                			if(mFailedCount > 15) {
				    	                				updatePlayerStatus(23);
				    	                				updatePlayerStatus(0);
				    	                				stopUpdatePlaybackStatus();
				    	                			}
				    	                			mFailedCount++;
				    	                		}
				    	                	}
			    	                	}
			    	                	catch(Exception e) {
			    	                		DebugLog.log(e);
			    	                	}
		    	                		// Placed after the try so an exception still frees the
		    	                		// next tick to fetch.
		    	                		mGetPlaybackStatusFinish = true;
			    	                } 
			    	            });
			    	    		updatePlaybackStatusThread.start();
							}
			    	    	else {
			    	    		DebugLog.log("get player status not finish");
				    	        // Same one-second local advance as on a failed poll, used when a
				    	        // fetch is slower than the tick.
				    	        if(mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY")) {
				    	        	int currentLastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime()) + 1;
	    	                		DebugLog.log("get player status not finish currentLastPlayedTime = "+ currentLastPlayedTime +
	    	                				" mPlaybackStatus.getCurrTime() " + mPlaybackStatus.getCurrTime());
				    	    		int totalTime = parseTimeToSec(mPlaybackStatus.getTotalTime());
				    	    		if(currentLastPlayedTime > totalTime) {
		    	                		currentLastPlayedTime = totalTime;
		    	                	}
	    	                		DebugLog.log("get player status not finish setCurrTime parseSecToTime = " + parseSecToTime(currentLastPlayedTime));
				    	    		mPlaybackStatus.setCurrTime(parseSecToTime(currentLastPlayedTime));
				    	        }
			    	    	}
				    	}
				    	else {
				    		DebugLog.log("updatePlaybackStatusRunnable but get now playing list not finish ");
				    	}
			    	}
		    	    else {
		    	    	DebugLog.log("Pause UpdatePlaybackStatus");
		    	    	// Status 9 is exempt from being forced to STOP.
		    	    	if(mPlaybackStatus != null && mPlayerStatus != 9) {
		    				mPlaybackStatus.setPlayerState("STOP");
		    	    	}
		    	        if(updatePlaybackStatusThread != null) {
		    	        	updatePlaybackStatusThread.interrupt();
		    	        }
		    	        // Clears the in-flight mark after the interrupt so a fetch starts at the
		    	        // first tick after polling resumes.
		    	        mGetPlaybackStatusFinish = true;
		    	    }
				}
				// Paces the loop. stopUpdatePlaybackStatus interrupts this sleep, and the catch
				// ends the loop.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					DebugLog.log(e);
					mStopUpdatePlaybackStatus = true;
				}
			}
			// On exit any fetch still running is interrupted, and a loop that ended while paused
			// leaves the snapshot as STOP.
			if(updatePlaybackStatusThread != null) {
				updatePlaybackStatusThread.interrupt();
			}
			if(mPauseUpdatePlaybackStatus) {
				if(mPlaybackStatus != null) {
    				mPlaybackStatus.setPlayerState("STOP");
				}
			}
		}
	};
	
    /**
     * Only stores the target and fetches the API; polling begins with initStatus.
     */
    public DmcController(Context context, String renderID, String deviceType) {
        mContext = context;
        mRenderID = renderID;
        mDeviceType = deviceType;
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        DebugLog.log("construct DmcController");
    }

    /**
     * Switches the target renderer. A playlist fetched for the previous ID is dropped by the timer
     * task's ID check.
     */
    public void setDeviceInfo(String renderID, String deviceType) {
    	mRenderID = renderID;
        mDeviceType = deviceType;
    }

    public String getRenderID() {
    	return mRenderID;
    }

    public String getDeviceType() {
    	return mDeviceType;
    }

    /**
     * Converts "H:M:S" to seconds, for example "01:02:03" gives 3600 + 120 + 3 = 3723. Any other
     * shape returns 0, as do null and non-numeric parts, through the caught exception.
     */
    private int parseTimeToSec(String time) {
    	int sec = 0;
    	try {
    		if(time.contains(":")) {
    			String[] hms = time.split(":");
    			if(hms.length == 3) {
    				int hour = Integer.parseInt(hms[0]);
    				int min = Integer.parseInt(hms[1]);
    				int second = Integer.parseInt(hms[2]);
    				DebugLog.log("parseTimeToSec time = " + time + " hour = " + hour + " min = " + min + " sec = " + second);
    				sec = hour * 60 * 60 + min * 60 + second;
    			}
    		}
    	}
    	catch(Exception e) {
    		DebugLog.log(e);
    	}
		return sec;
    }
    
    /**
     * Inverse of parseTimeToSec without zero padding, for example 3723 gives "1:2:3", which
     * parseTimeToSec reads back as 3723.
     */
    private String parseSecToTime(int sec) {
    	int min = sec / 60;
    	int hour = min / 60;
    	String hms = hour + ":" + min % 60 + ":" + sec % 60;
		DebugLog.log("parseSecToTime time = " + sec + " hms = " + hms);
    	return hms;
    }
    
    /**
     * Maps the device's 1-based track index to mCurrentAudioFile and reports 8 when it changes. An
     * index that is missing, empty or not positive counts as 1, and one past the list end falls
     * back to the first entry. For example, "3" in a five-entry list selects get(2). It does
     * nothing while status polling is paused, and an empty list clears the current file.
     */
    private void checkCurrentPlayingFile(QCL_DmcPlayerStatus playerStatus) {
    	synchronized(mAudioList) {
	    	if(mAudioList != null && mAudioList.size() > 0) {
	    		if(!mPauseUpdatePlaybackStatus) {
		            if(playerStatus != null) {
			    		if(playerStatus.getAppType().equalsIgnoreCase("MusicStation")) {
				    		int currTrack = 1;
						    boolean bPlayIndexChanged = false;
				    		if(playerStatus.getCurrTrack() != null && !playerStatus.getCurrTrack().equals("")) {
				    			currTrack = Integer.parseInt(playerStatus.getCurrTrack());
				    			if(currTrack <= 0) {
				    				currTrack = 1;
				    			}
				    		}

						    if(currTrack != mCurrTrack) {
							    bPlayIndexChanged = true;
						    }
							
				    		// mCurrTrack is the 1-based play index reported by the device,
				    		// mCurrentAudioFile is the matching entry of the play list
				    		if(currTrack > mAudioList.size()) {
								mCurrentAudioFile = mAudioList.get(0);
				    		}
				    		else {
				    			if(currTrack > 0) {
					    			mCurrentAudioFile = mAudioList.get(currTrack - 1);
				    			}
				    			else {
					    			mCurrentAudioFile = mAudioList.get(0);
				    			}
				    		}
				    		DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile != null, file name = " + mCurrentAudioFile.getFileName());
				    		mCurrTrack = currTrack;
				    		// notify only when the play track changes
				    		if(bPlayIndexChanged) {
				    			updatePlayerStatus(8);
				    		}
				    		DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile != null " + mCurrentAudioFile);
				    	}
				    	else {
				    		// For another app type the first entry stands in; 8 is reported only
				    		// when its link ID differs from the current one.
				    		if(mCurrentAudioFile == null || !mCurrentAudioFile.getLinkID().equals(mAudioList.get(0).getLinkID())) {
								mCurrentAudioFile = mAudioList.get(0);
						    	updatePlayerStatus(8);
				    		}
				    	}
		            }
	    		}
	    	}
	    	else {
				mCurrentAudioFile = null;
	    		DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile = null");
	    	}
		}
	}

	/**
	 * Runs on the timer thread and compares the fetched playlist with the local one position by
	 * position by link ID. A pair where either ID is null counts as equal, and a size difference
	 * counts as a change. It locks this and then mAudioList, the same order that clearPlaylist,
	 * addPlaylistItems and deletePlaylistItems take through operationCommand.
	 */
	private void checkPlaylist(ArrayList<QCL_AudioEntry> playlist) {
		synchronized (this) {
        	boolean playlistChanged = false;
        	ArrayList<QCL_AudioEntry> previousPlaylist = mAudioList.getCurrentPlaylist();
        	if(playlist.size() == previousPlaylist.size()) {
                for(int i = 0; i < playlist.size(); ++i) {
                	QCL_AudioEntry audioInfo = playlist.get(i);
                	QCL_AudioEntry previousAudioInfo = previousPlaylist.get(i);
                	String currentLinkID = audioInfo.getLinkID();
                	String previousLinkID = previousAudioInfo.getLinkID();
                	int cmpRet = 0;
                	String currentFilename = "";
                	String previouseFilename = "";
                	if(currentLinkID != null && previousLinkID != null) {
                		currentFilename = audioInfo.getFileName();
                    	previouseFilename = previousAudioInfo.getFileName();
                    	cmpRet = currentLinkID.compareTo(previousLinkID);
                	}
                	if(cmpRet != 0) {
	                    playlistChanged = true;
	                    break;
	                }
                }
			}
        	else {
                playlistChanged = true;
        		DebugLog.log("checkPlaylist: playlist.size() = " + playlist.size() + " previousPlaylist.size(): " + previousPlaylist.size());
        	}
    		DebugLog.log("checkPlaylist: playlistChanged = " + playlistChanged + " playlist.size(): " + playlist.size());
	    	// Checked under the list lock so a stop requested during the fetch keeps the old list.
	    	synchronized(mAudioList) {
	    		if(!mStopUpdatePlaylist) {
			        if(playlistChanged) {
			        	mAudioList.clear();
			        	mAudioList.addAll(playlist);
				    	// The new list goes to the listener as event 65536, and the current file
				    	// is then resolved again against it.
				    	notifyChange(65536);
				    	checkCurrentPlayingFile(mPlaybackStatus);
			        }
			        // The first applied result, changed or not, reports 11 and lets the status
			        // loop begin fetching.
			        if(!mNowPlayingListReady) {
			        	mNowPlayingListReady = true;
		    	    	updatePlayerStatus(11);
			        }
	    		}
			}
		}
	}
	
	/**
	 * Passes event codes to the listener on the caller's thread; 65536 follows every replacement
	 * of the playlist contents.
	 */
	private void notifyChange(int event) {
		if(mPlayerStatusListener != null) {
			mPlayerStatusListener.notifyChange(event);
		}
	}
	
	/**
	 * Always stores the status but calls the listener only on a change, so 4 followed by 4 gives
	 * one callback. It runs on worker and poller threads, so the listener does not run on the main
	 * thread.
	 */
	private void updatePlayerStatus(int status) {
    	boolean statusHasChange = false;
    	if(mPlayerStatus != status) {
    		statusHasChange = true;
    	}
        mPlayerStatus = status;
        if(mPlayerStatusListener != null && statusHasChange) {
        	mPlayerStatusListener.onPlayerStatusChanged(mPlayerStatus);
        } 
    }
    /**
     * Used by message 0; both pollers start together.
     */
    private void startUpdateStatus() {
    	startUpdatePlaybackStatus();
    	startUpdatePlaylistStatus();
    }
    
    /**
     * Used by message 1, reset and release.
     */
    private void stopUpdateStatus() {
    	stopUpdatePlaybackStatus();
    	stopUpdatePlaylistStatus();
    }
    
    /**
     * Clears the stop flag before the thread starts so its loop runs. A reference left by an
     * earlier start is reused, and an alive thread is not started twice.
     */
    private void startUpdatePlaybackStatus() {
    	mStopUpdatePlaybackStatus = false;
    	if(mUpdatePlaybackStatusThread == null) {
    		mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
	    }
	    if(!mUpdatePlaybackStatusThread.isAlive()) {
	    	mUpdatePlaybackStatusThread.start();
	    }
    }
    
    /**
     * Sets the flag and interrupts the thread so the loop wakes from its sleep and ends.
     */
    private void stopUpdatePlaybackStatus() {
    	mStopUpdatePlaybackStatus = true;
    	if(mUpdatePlaybackStatusThread != null) {
    		mUpdatePlaybackStatusThread.interrupt();
    		mUpdatePlaybackStatusThread = null;
    	}
    }
    
    /**
     * A cancelled Timer cannot schedule again, so one is created when missing. The task is
     * scheduled only if none exists, first running at once and then every 1000 ms. Scheduling
     * errors are logged.
     */
    private void startUpdatePlaylistStatus() {
    	mStopUpdatePlaylist = false;
    	if(mTimer == null) {
    		mTimer = new Timer();
    	}	
    	try {
        	if(mUpdatePlaylistTimerTask == null) {
        		mUpdatePlaylistTimerTask = new UpdataPlaylistTimerTask();
            	mTimer.scheduleAtFixedRate(mUpdatePlaylistTimerTask, 0, 1000);
        	}
    	}
    	catch(Exception e) {
    		DebugLog.log(e);
    	}
    }
    
    /**
     * Cancels the task and the timer and drops both, so the next start builds fresh ones.
     */
    private void stopUpdatePlaylistStatus() {
    	mStopUpdatePlaylist = true;
    	if(mUpdatePlaylistTimerTask != null) {
    		mUpdatePlaylistTimerTask.cancel();
    		mUpdatePlaylistTimerTask = null;
    	}
    	if(mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}
    }
    
    /**
     * Fetches the device playlist on each timer tick and passes it to checkPlaylist.
     */
    private class UpdataPlaylistTimerTask extends TimerTask {	
		@Override
		public void run() {
			if(!mStopUpdatePlaylist) {
				if(mMusicStationAPI != null) {
					// The ID is captured before the fetch and compared after it, so a playlist
					// that arrives after setDeviceInfo switched renderers is dropped.
					String getPlaylistRenderID = mRenderID;
					ArrayList<QCL_AudioEntry> playlist = new ArrayList<QCL_AudioEntry>();
					if(mMusicStationAPI.getDmcPlaylist(getPlaylistRenderID, mDeviceType, playlist) == 0) {
						if(!mPauseUpdatePlaylistStatus && !mStopUpdatePlaylist && getPlaylistRenderID.equals(mRenderID)) {
					    	checkPlaylist(playlist);
						}
					}
				}
			}
		}
    }
    
    /**
     * Returns a new list holding the current playlist with audioFiles inserted, without touching
     * mAudioList. A negative position inserts at the head, and any other position is clamped to
     * the current size, so Integer.MAX_VALUE appends. For example, size 4, position 2 and three
     * files put them at 2, 3 and 4 and move the old items 2 and 3 to 5 and 6.
     */
    private ArrayList<QCL_AudioEntry> addToPlayList(ArrayList<QCL_AudioEntry> audioFiles, int postion) {
    	ArrayList<QCL_AudioEntry> renewPlaylist = new ArrayList<QCL_AudioEntry>();
    	renewPlaylist.addAll(mAudioList.getCurrentPlaylist());
    	int addSize = audioFiles.size();
    	int firstInsertPosition = postion;
    	int firstInsertLocatedPosition = 0;
    	if(postion < 0) {
    		//insert to head
    		firstInsertPosition = 0;
    		firstInsertLocatedPosition = 0;
    	}
    	else {
    		//insert no later than the end of the list
    		firstInsertLocatedPosition = renewPlaylist.size();
    	}
    	
    	int totalSize = firstInsertLocatedPosition + addSize;
    	if(totalSize > renewPlaylist.size()) {
    		renewPlaylist.ensureCapacity(totalSize);
    	}

    	if(firstInsertPosition > firstInsertLocatedPosition) {
    		firstInsertPosition = firstInsertLocatedPosition;
    	}

    	int insertPosition;
        for (int addIdx = 0; addIdx < addSize; addIdx++) {
        	insertPosition = firstInsertPosition+addIdx;
        	renewPlaylist.add(insertPosition, audioFiles.get(addIdx));
        }
    	return renewPlaylist;
    }
    
    /**
     * Shorthand for commands that take a single argument.
     */
    private int operationCommand(int command, Object arg1) {
    	return operationCommand(command, arg1, null);
    }
    
    /**
     * Dispatches a command code to its execution_ method and returns that method's result, or 0.
     * Commands 4, 5, 6 and 12 do nothing when arg1 is null.
     */
    private int operationCommand(int command, Object arg1, Object arg2) {
    	int ret = 0;
    	switch(command) {
    	case 0 :
    		QCL_AudioEntry audioFile = (QCL_AudioEntry)arg1;
    		ret = execution_play(audioFile);
    		break;
    	case 1 :
    		execution_pause();
    		break;
    	case 2 :
    		execution_stop();
    		break;
    	case 3 :
    		// Commands 3 and 13 ignore arg1 and send the combined loop and shuffle mode from
    		// getPlayMode.
    		QtsMusicStationDefineValue.PlayMode playMode = getPlayMode();
	    	execution_repeat_shuffle_mode(playMode);
    		break;
    	case 4 :
    		if(arg1 == null) {
    			break;
    		}
    		String seekTimeString = arg1.toString();
    		// Empty text seeks to 0 seconds.
    		if(seekTimeString == null || seekTimeString.equals("")) {
    			seekTimeString = "0";
    		}
    		execution_seek(Integer.valueOf(seekTimeString));
    		break;
    	case 5 :
    		if(arg1 == null) {
    			break;
    		}
    		ret = execution_changePlaylist((ArrayList<QCL_AudioEntry>)arg1);   
        	break;
    	case 6 :
    		if(arg1 == null) {
    			break;
    		}
    		String volumeString = arg1.toString();
    		// Empty text sets volume 50.
    		if(volumeString == null || volumeString.equals("")) {
    			volumeString = "50";
    		}
    		ret = execution_setVolume(Integer.valueOf(volumeString));
        	break;
    	case 7 :
    		audioFile = (QCL_AudioEntry)arg1;
    		ret = execution_play_seek(audioFile, mPlayThenSeekPos);
    		// The pending seek is used once and then cleared, so a later plain play does not seek
    		// again.
    		mPlayThenSeekPos = -1;
    		break;
    	case 8 :
    		ArrayList<QCL_AudioEntry> playerPlaylist = (ArrayList<QCL_AudioEntry>)arg1;
    		QCL_AudioEntry nextAudioEntry = (QCL_AudioEntry)arg2;
    		ret = execution_changePlaylistAndPlay(playerPlaylist, nextAudioEntry, mPlayThenSeekPos);
    		mPlayThenSeekPos = -1;
    		break;
    	case 9 :
    		audioFile = (QCL_AudioEntry)arg1;
    		// Pauses status polling before the call, as execution_play_now_playing also does.
    		mPauseUpdatePlaybackStatus = true;
    		execution_play_now_playing(audioFile);
    		break;
    	case 10:
    		execution_previous();
    		break;
    	case 11:
    		execution_next();
    		break;
    	case 12:
    		if(arg1 == null) {
    			break;
    		}
    		execution_jump(Integer.valueOf(arg1.toString()));
    		break;
    	case 13:
    		QtsMusicStationDefineValue.PlayMode mode = getPlayMode();
    		execution_repeat_shuffle_mode(mode);
        	break;
    	}
    	return ret;
    }
    
    /**
     * With a file, makes it current, resets the position and reports 4 at once; without one,
     * resumes the current file and reports 9. The worker jumps the device to the file's index in
     * mAudioList, or sends a plain play request to resume. It then reports 5, followed by 1 on a 0
     * result or 3 otherwise, and resumes status polling one second later.
     */
    private int execution_play(QCL_AudioEntry audioFile) {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	// Polling is stopped first so that a poll cannot overwrite the optimistic status set
    	// below.
    	updatePlaybackStatusPauseOn();
    	if(audioFile != null) {
    		mCurrentAudioFile = audioFile;
    		mLastPlayedTime = 0;
    		updatePlayerStatus(4);
    	}
    	else {
    		if(mCurrentAudioFile != null) {
	    		// The play time is compared in milliseconds against the position in seconds. For
	    		// example, a position of 200 s against "180000" gives 200000 >= 180000, so
	    		// playback restarts at 0.
	    		int audioPlayTime = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime().equals("") ? "0" : mCurrentAudioFile.getAudioPlayTime());
				if(mLastPlayedTime*1000 >= audioPlayTime) {// already completed
					mLastPlayedTime = 0;
				}
    		}
    		updatePlayerStatus(9);
    	}
        
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mPlaybackStatus != null) {
            		DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
            	}
            	DebugLog.log("execution_play: volume: " + mVolume);
            	int ret = -1;
            	if(mMusicStationAPI != null && (audioFile != null || mCurrentAudioFile != null)) {
                	DebugLog.log("execution_play linkID: " + mCurrentAudioFile.getLinkID());
                	String linkID = mCurrentAudioFile.getLinkID();
                	if(audioFile != null) {
                		int index = 0;
                		if(mAudioList != null && mAudioList.size() > 0) {
                    		// indexOf matches with equals; an empty list sends index 0.
                    		index = mAudioList.indexOf(audioFile);
                		}
                		ret = mMusicStationAPI.dmcJump(mRenderID, index);
                	}
                	else {
	                	if(isAlsaDeviceType(mDeviceType)) {
	                		ret = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mVolume);
	                	}
	                	else {
		                	ret = mMusicStationAPI.dmcPlay(mRenderID);
	                	}
                	}
            	}
            	updatePlayerStatus(5);
                if(ret == 0) {
                	updatePlayerStatus(1);
                }
                else {
                	updatePlayerStatus(3);
                }
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            } 
        });
        mOperationThread.start();
        return 0;
    }
    
    /**
     * Same local steps as execution_play, but the worker always sends a play-now-playing request
     * with the current link ID, the play mode and the volume. It then seeks to mLastPlayedTime
     * when that is positive.
     */
    private int execution_play_now_playing(QCL_AudioEntry audioFile) {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	if(audioFile != null) {
    		mCurrentAudioFile = audioFile;
    		mLastPlayedTime = 0;
    		updatePlayerStatus(4);
    	}
    	else {
    		if(mCurrentAudioFile != null) {
	    		int audioPlayTime = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime().equals("") ? "0" : mCurrentAudioFile.getAudioPlayTime());
				if(mLastPlayedTime*1000 >= audioPlayTime) {// already completed
					mLastPlayedTime = 0;
				}
    		}
    		updatePlayerStatus(9);
    	}
        
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mPlaybackStatus != null) {
            		DebugLog.log("execution_play_now_playing: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
            	}
            	DebugLog.log("execution_play_now_playing: volume: " + mVolume);
            	int ret = -1;
            	if(mMusicStationAPI != null && (audioFile != null || mCurrentAudioFile != null)) {
                	DebugLog.log("execution_play_now_playing linkID: " + mCurrentAudioFile.getLinkID());
                	String linkID = mCurrentAudioFile.getLinkID();
                	ret = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mVolume);
                	if(mLastPlayedTime > 0) {
                		mMusicStationAPI.dmcSeek(mRenderID, mLastPlayedTime);
                	}
            	}
            	updatePlayerStatus(5);
                if(ret == 0) {
                	updatePlayerStatus(1);
                }
                else {
                	updatePlayerStatus(3);
                }
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            } 
        });
        mOperationThread.start();
        return 0;
    }
    /**
     * Like execution_play_now_playing, except the position comes from the argument. The argument
     * is converted to whole seconds, for example 95500 gives 95, and -1 gives 0, which skips the
     * seek.
     */
    private int execution_play_seek(QCL_AudioEntry audioFile, int seekInMillisec) {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	if(audioFile != null) {
    		mCurrentAudioFile = audioFile;
    		mLastPlayedTime = seekInMillisec/1000;
    		updatePlayerStatus(4);
    	}
    	else {
    		updatePlayerStatus(9);
    	}
    	
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mPlaybackStatus != null) {
            		DebugLog.log("execution_play_seek: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
            	}
            	DebugLog.log("execution_play_seek: volume: " + mVolume);
            	int ret = -1;
            	if(mMusicStationAPI != null && (audioFile != null || mCurrentAudioFile != null)) {
                	DebugLog.log("execution_play_seek linkID: " + mCurrentAudioFile.getLinkID());
                	String linkID = mCurrentAudioFile.getLinkID();
                	ret = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mVolume);
                	if(mLastPlayedTime > 0) {
                		mMusicStationAPI.dmcSeek(mRenderID, mLastPlayedTime);
                	}
            	}
            	updatePlayerStatus(5);
                if(ret == 0) {
                	updatePlayerStatus(1);
                }
                else {
                	updatePlayerStatus(3);
                }
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            } 
        });
        mOperationThread.start();
    	return 0;
    }
    
    /**
     * Reports 9 at once. The worker sends pause and reports 5, then restarts status polling
     * without delay; the request result is not checked.
     */
    private int execution_pause() {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	updatePlayerStatus(9);
    	
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mMusicStationAPI != null) {
	            	if(isAlsaDeviceType(mDeviceType)) {
	            		mMusicStationAPI.dmcStop(mRenderID);
	            	}
	            	else {
	            		mMusicStationAPI.dmcPause(mRenderID);
	            	}
            	}
            	updatePlayerStatus(5);
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            } 
        });
        mOperationThread.start();
    	return 0;
    }
    
    /**
     * Same flow as execution_pause, but the worker sends a stop request.
     */
    private int execution_stop() {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	updatePlayerStatus(9);
    	
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mMusicStationAPI != null) {
	            	mMusicStationAPI.dmcStop(mRenderID);
            	}
            	updatePlayerStatus(5);
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            } 
        });
        mOperationThread.start();
    	return 0;
    }
    /**
     * Reports 4 at once, and the worker asks the device for its previous track, reports 5 and
     * restarts polling. The request result is not checked, unlike in execution_play.
     */
    private int execution_previous() {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	updatePlayerStatus(4);
        
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mMusicStationAPI != null) {
            		mMusicStationAPI.dmcPrevious(mRenderID);
            	}
            	updatePlayerStatus(5);
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            } 
        });
        mOperationThread.start();
    	return 0;
    }
    
    /**
     * Same flow as execution_previous, but the worker asks for the next track.
     */
    private int execution_next() {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	updatePlayerStatus(4);
        
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mMusicStationAPI != null) {
            		mMusicStationAPI.dmcNext(mRenderID);
            	}
            	updatePlayerStatus(5);
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            } 
        });
        mOperationThread.start();
    	return 0;
    }
    /**
     * Same flow as execution_previous, but the worker moves the device to the given index.
     */
    private int execution_jump(int playIndex) {
    	if(mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	updatePlayerStatus(4);
        
        mOperationThread = new Thread(new Runnable() { 
            public void run() {
            	if(mMusicStationAPI != null) {
            		mMusicStationAPI.dmcJump(mRenderID, playIndex);
            	}
            	updatePlayerStatus(5);
                // update the playback status after component request
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            } 
        });
        mOperationThread.start();
    	return 0;
    }
    private int execution_repeat(int repeatMode) {
    	if(mOperationRepeatThread != null) {
    		mOperationRepeatThread.interrupt();
    		mOperationRepeatThread = null;
    	}
    	
        mOperationRepeatThread = new Thread(new Runnable() { 
            public void run() {
            	mSetRepeatShuffleModeProcessing = true;
            	if(mMusicStationAPI != null) {
            		mMusicStationAPI.dmcRepeatMode(mRenderID, switchToDmcRepeatMode(repeatMode));
            	}
            	mSetRepeatShuffleModeProcessing = false;
            }
        });
        mOperationRepeatThread.start();
    	return 0;
    }
    
    /**
     * Sends the combined play mode on its own worker, so it does not interrupt a play worker. The
     * processing flag is true while the request runs.
     */
    private int execution_repeat_shuffle_mode(final QtsMusicStationDefineValue.PlayMode playMode) {
    	if(mOperationRepeatThread != null) {
    		mOperationRepeatThread.interrupt();
    		mOperationRepeatThread = null;
    	}
    	
        mOperationRepeatThread = new Thread(new Runnable() { 
            public void run() {
            	mSetRepeatShuffleModeProcessing = true;
            	
            	if(mMusicStationAPI != null) {
            		mMusicStationAPI.dmcPlayMode(mRenderID, playMode);
            	}
            	
            	mSetRepeatShuffleModeProcessing = false;
            }
        });
        mOperationRepeatThread.start();
    	return 0;
    }
    
    /**
     * Runs on the seek worker, so a seek leaves a running play worker alone. It reports 9 and then
     * 5, and resumes polling after one second so the device can apply the new position first.
     */
    private int execution_seek(int seekInSec) {
    	if(mOperationSeekThread != null) {
    		mOperationSeekThread.interrupt();
    		mOperationSeekThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	updatePlayerStatus(9);
    	
        mOperationSeekThread = new Thread(new Runnable() { 
            public void run() {
            	if(mMusicStationAPI != null) {
            		mMusicStationAPI.dmcSeek(mRenderID, seekInSec);
            	}
            	updatePlayerStatus(5);
                // update the playback status after component request
            	updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            } 
        });
        mOperationSeekThread.start();
    	return 0;
    }
    
    /**
     * Pauses the playlist poller, replaces the local list at once, and uploads a copy on the
     * worker. An empty list stops the device before the upload. A successful upload sends event
     * 65536.
     */
    private int execution_changePlaylist(final ArrayList<QCL_AudioEntry> playlist) {
    	if(mOperationPlaylistChangeThread != null) {
    		mOperationPlaylistChangeThread.interrupt();
    		mOperationPlaylistChangeThread = null;
    	}
    	DebugLog.log("execution_changePlaylist");
    	updatePlaylistStatusPauseOn();
    	synchronized (mAudioList) {
        	mAudioList.clear();
        	mAudioList.addAll(playlist);
		}
    	mOperationPlaylistChangeThread = new Thread(new Runnable() {
			public void run() {
		    	if(mMusicStationAPI != null) {
		    		ArrayList<QCL_AudioEntry> changePlaylist = new ArrayList<QCL_AudioEntry>();
		    		changePlaylist.addAll(playlist);
		    		if(changePlaylist.isEmpty()) {
		    			mMusicStationAPI.dmcStop(mRenderID);
		    		}
					if(mMusicStationAPI.setDmcPlaylist(mRenderID, changePlaylist) == 0) {
						notifyChange(65536);
					}
				}
		    	// Only a non-empty list resumes the playlist poller, after one second. After an
		    	// empty list both pollers stay stopped.
		    	if(playlist != null && !playlist.isEmpty()) {
		    		updatePlaybackStatusHandler.sendEmptyMessageDelayed(5, 1000);
		    	}
		    	else {
		    		// empty playlist: keep the playback status paused
		    		updatePlaybackStatusHandler.sendEmptyMessage(2);
		    	}
			}
		});
    	mOperationPlaylistChangeThread.start();
    	return 0;
    }

    /**
     * Replaces both the local and the device playlist and then plays one entry. Both pollers are
     * paused first, and the local current file and position are set at once. The position is given
     * in milliseconds, so 61500 gives 61 s.
     */
    private int execution_changePlaylistAndPlay(final ArrayList<QCL_AudioEntry> playerPlaylist, final QCL_AudioEntry playFile, int playThenSeekPos) {
    	
    	if(mOperationPlaylistChangeThread != null) {
    		mOperationPlaylistChangeThread.interrupt();
    		mOperationPlaylistChangeThread = null;
    	}
    	updatePlaybackStatusPauseOn();
    	updatePlaylistStatusPauseOn();
    	
    	synchronized (mAudioList) {
            mAudioList.clear();
            mAudioList.addAll(playerPlaylist);
		}
        // A shuffle status of 1 has the base class rebuild its random order around the file to
        // play.
        if(mCurrentShuffleStatus == 1)
        	resetRandomAudioList(playFile);
		
    	if(playFile != null) {
    		mCurrentAudioFile = playFile;
    		mLastPlayedTime = playThenSeekPos/1000;
    		updatePlayerStatus(4);
    	}
    	else {
    		updatePlayerStatus(9);
    	}
    	
        mOperationPlaylistChangeThread = new Thread(new Runnable() { 
            public void run() {
            	ArrayList<QCL_AudioEntry> updatePlaylist = new ArrayList<QCL_AudioEntry>();
            	updatePlaylist.addAll(playerPlaylist);
            	QCL_AudioEntry playyFile = null;
            	// With no file given, the current file is played, unless the new list is empty.
            	if(playFile == null) {
            		if(updatePlaylist.size() > 0) {
	            		playyFile = mCurrentAudioFile;
            		}
            	}
            	else
            		playyFile = playFile;
            	
            	int ret = -1;
            	boolean setPlaylistSuccess = false;
            	if(mMusicStationAPI != null) {
	        		mMusicStationAPI.dmcStop(mRenderID);
	            	ret = mMusicStationAPI.setDmcPlaylist(mRenderID, updatePlaylist);
            		// A result of -1 gets exactly one retry, both here and for the play request
            		// below.
            		if(ret == -1) {
            			ret = mMusicStationAPI.setDmcPlaylist(mRenderID, updatePlaylist);
            		}
	        		if(ret == 0) {
	        			setPlaylistSuccess = true;
		    	    	notifyChange(65536);
			        	if(updatePlaylist.size() > 0) {
			        		// wait until the device reports the new playlist
			        		try {
			        			QCL_DmcPlayerStatus requestPlaybackStatus = new QCL_DmcPlayerStatus();
				        		int tryCount = 0;
				        		// Polls until the device reports this app with a track total equal
				        		// to the uploaded size. After 10 mismatching checks it proceeds
				        		// anyway; for example, an upload of 12 while the device still
				        		// reports "11" is checked again. An interrupt from a newer upload
				        		// ends the wait.
				        		while(!Thread.currentThread().isInterrupted()) {
				        			if((mMusicStationAPI.getDmcPlaybackStatus(mRenderID, requestPlaybackStatus) != 0) 
				        					|| (!requestPlaybackStatus.getAppType().equalsIgnoreCase("MusicStation"))
				        					|| (requestPlaybackStatus.getTotalTracks() == null || requestPlaybackStatus.getTotalTracks().equals("") || Integer.parseInt(requestPlaybackStatus.getTotalTracks()) != updatePlaylist.size())) {
				        				tryCount++;
				            			if(tryCount >= 10) {
				            				break;
				            			}
				        			}
				        			else {
				        				break;
				        			}
				        		}
			        		} catch (Exception e) {
			        			DebugLog.log(e);
			        		}
			        	}
			        	else {
			        		mCurrentAudioFile = null;
			        	}
	        		}
            	}
        		
            	DebugLog.log("execution_changePlaylistAndPlay: volume: " + mVolume);
            	// Play is skipped if the upload failed, the list is empty or the worker was
            	// interrupted.
            	if(mMusicStationAPI != null && setPlaylistSuccess && updatePlaylist.size() > 0 && playyFile != null && !Thread.currentThread().isInterrupted()) {
                	DebugLog.log("execution_changePlaylistAndPlay linkID: " + playyFile.getLinkID());
                	String linkID = playyFile.getLinkID();
                	ret = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mVolume);
                	if(ret == -1) {
                		ret = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mVolume);
                	}
                	// The seek follows only a successful play request with a positive position.
                	if(ret == 0 && playThenSeekPos > 0) {
                		mMusicStationAPI.dmcSeek(mRenderID, playThenSeekPos/1000);
                	}
            	}
            	// Both pollers resume one second later whatever the outcome.
            	updatePlaybackStatusHandler.sendEmptyMessageDelayed(5, 1000);
				updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);// resume to get playback status.
				
            	updatePlayerStatus(5);
		        if(ret == 0) {
		        	updatePlayerStatus(1);
		        }
		        else {
		        	updatePlayerStatus(3);
		        }
            }
        });
        mOperationPlaylistChangeThread.start();
    	return 0;
    }

    /**
     * Shares the seek worker's slot, so getCurrentVolume reports mVolume while this request is
     * alive.
     */
    private int execution_setVolume(final int volume) {
    	if(mOperationSeekThread != null) {
    		mOperationSeekThread.interrupt();
    		mOperationSeekThread = null;
    	}
    	
        mOperationSeekThread = new Thread(new Runnable() { 
            public void run() {
            	if(mMusicStationAPI != null) {
            		mMusicStationAPI.dmcVolume(mRenderID, volume);
            	}
            }
        });
        mOperationSeekThread.start();
    	return 0;
    }
    
    
    /**
     * Combines shuffle status (0 or other) with loop status (2, 1 or other) into one of six modes.
     * For example, shuffle 1 with loop 2 gives SHUFFLE_REPEAT, and shuffle 0 with loop 0 gives
     * NORMAL.
     */
    private QtsMusicStationDefineValue.PlayMode getPlayMode() {
    	QtsMusicStationDefineValue.PlayMode playMode = QtsMusicStationDefineValue.PlayMode.NORMAL;
    	if(mCurrentShuffleStatus == 0) {
	    	switch(mCurrentLoopStatus) {
	    	case 2:
	    		playMode = QtsMusicStationDefineValue.PlayMode.REPEAT;
		    	break;
	    	case 1:
	    		playMode = QtsMusicStationDefineValue.PlayMode.REPEAT_ONE;
		    	break;
	    	default :
	    		playMode = QtsMusicStationDefineValue.PlayMode.NORMAL;
	    	}
    	} else {
	    	switch(mCurrentLoopStatus) {
	    	case 2:
	    		playMode = QtsMusicStationDefineValue.PlayMode.SHUFFLE_REPEAT;
		    	break;
	    	case 1:
	    		playMode = QtsMusicStationDefineValue.PlayMode.SHUFFLE_REPEAT_ONE;
		    	break;
	    	default:
	    		playMode = QtsMusicStationDefineValue.PlayMode.SHUFFLE;
	    	}
    	}
    	return playMode;
    }
	
	/**
	 * Queues message 0 so both pollers start from the main looper, reports 21, and sends what 6 to
	 * the callback handler.
	 */
	@Override
	public void initStatus() {
        updatePlaybackStatusHandler.sendEmptyMessage(0);
        updatePlayerStatus(21);
        if(mHandlerCallback != null) {
            Message setLockScreenButtonMessage = Message.obtain();
            setLockScreenButtonMessage.what = 6;
    		mHandlerCallback.sendMessage(setLockScreenButtonMessage);
        }
	}
	
	/**
	 * Queues message 1, clears local state and stops the pollers directly, interrupts any playlist
	 * upload, and sends what 7 to the callback handler.
	 */
	@Override
	public void deinitStatus() {
		updatePlaybackStatusHandler.sendEmptyMessage(1);
		reset();// clear all base class data
		if(mOperationPlaylistChangeThread != null) {
    		mOperationPlaylistChangeThread.interrupt();
    		mOperationPlaylistChangeThread = null;
    	}
		stopUpdateStatus();
        if(mHandlerCallback != null) {
            Message setLockScreenButtonMessage = Message.obtain();
            setLockScreenButtonMessage.what = 7;
    		mHandlerCallback.sendMessage(setLockScreenButtonMessage);
        }
	}
	
	/**
	 * No file means resume the current one.
	 */
	@Override
	public void play() {
		operationCommand(0, null);
	}
	@Override
	public void play(QCL_AudioEntry audioFile) {
		operationCommand(0, audioFile);
	}
	/**
	 * The seek position in milliseconds is stored for command 7, which reads and clears it.
	 */
	@Override
	public void play(QCL_AudioEntry audioFile, int seekInMillisec) {
		mPlayThenSeekPos = seekInMillisec;
		operationCommand(7, audioFile);
	}
	
	@Override
	public void pause() {
		operationCommand(1, null);
	}
	
	@Override
	public void stop() {
		operationCommand(2, null);
	}
	
	/**
	 * Takes the previous entry from the base class and resets the position. In shuffle mode it
	 * moves the device to that entry's index in mAudioList; otherwise it asks the device for its
	 * previous track, and the entry itself is not sent. With no previous entry and nothing
	 * playing, it reports 3.
	 */
	@Override
	public void previous() {
		QCL_AudioEntry previousAudioFile = getPreviousFile();
		if(previousAudioFile != null) {
			DebugLog.log("Previous Audio File: " + previousAudioFile.getFileName());
			mCurrentAudioFile = previousAudioFile;
			mLastPlayedTime = 0;
			if(mCurrentShuffleStatus == 1) {
				int trackOrder = mAudioList.indexOf(previousAudioFile);
				operationCommand(12, trackOrder);
			}
			else {
				operationCommand(10, previousAudioFile);
			}
		}
		else if(isPlaying() != true){
			//play error, there is no audio file in this player controller
			updatePlayerStatus(3);
		}
	}

	@Override
	public void next() {
		next(true);
	}
	
	/**
	 * Clears only local state, including the base class playlist; the device playlist is left as
	 * it is.
	 */
	@Override
	public void reset() {
		DebugLog.log("[DmcController] reset()");
		// mPlayerStatus is set to 0 first, so the updatePlayerStatus(0) below finds no change and
		// sends no callback.
		mPlayerStatus = 0;
		mCurrentLoopStatus = 0;
	    mCurrTrack = -1;
	    mVolume = 50;
		mNowPlayingListReady = false;
		mPlayerStatusReady = false;
		mCurrentAudioFile = null;
		mCurrentShuffleStatus = 0;
		// only clear playlist in base class.
		mAudioList.clear();
		updatePlayerStatus(0);
		stopUpdateStatus();
	}

	/**
	 * Stops both pollers; local state is kept.
	 */
	@Override
	public void release() {
		stopUpdateStatus();
    }
	
	/**
	 * The processing flag is set before the worker starts. Command 3 then sends getPlayMode's
	 * combination of loop and shuffle status.
	 */
	@Override
	public void setRepeatMode(int repeatMode) {
		mSetRepeatShuffleModeProcessing = true;
		super.setRepeatMode(repeatMode);
		operationCommand(3, mCurrentLoopStatus);
	}

	/**
	 * Stores the shuffle status directly, then command 13 sends the combined mode.
	 */
	@Override
	public void setShuffleMode(int shuffleMode) {
		mSetRepeatShuffleModeProcessing = true;
		mCurrentShuffleStatus = shuffleMode;
		operationCommand(13, mCurrentShuffleStatus);
	}
	
	@Override
	public void setPlayerStatusListener(AudioPlayerStatusListener listener) {
		mPlayerStatusListener = listener;
	}
	
	@Override
	public void setErrorListener(AudioErrorListener listener) {
		mPlayerErrorListener = listener;
	}
	
	/**
	 * Out-of-range values become 0 rather than the nearest limit, so 120 sets 0. The value is
	 * stored before the request so getCurrentVolume reports it while the request runs.
	 */
	@Override
	public void setVolume(int volume) {
		if(volume > 100 || volume < 0) {
			volume = 0;
		}
		DebugLog.log("setVolume: " + volume);
		mVolume = volume;
		operationCommand(6, mVolume);
	}
	
	/**
	 * Clears local state and uploads an empty list through command 5, which stops the device
	 * first.
	 */
	@Override
	public void clearPlaylist() {
		synchronized (this) {
	    	DebugLog.log("clearPlaylist()");
			mAudioList.clear();
			mCurrentAudioFile = null;
			mLastPlayedTime = 0;
			operationCommand(5, new ArrayList<QCL_AudioEntry>());
		}
	}
	
	/**
	 * Converts to whole seconds, and zero or negative input gives 0, so 2500 gives 2. Polling is
	 * paused and the new position is written locally before the request, so the progress display
	 * moves at once.
	 */
	@Override
	public int seek(int seekInMillisec) {
		int seekInSec = 0;
		if(seekInMillisec > 0) {
			seekInSec = seekInMillisec/1000;
		}
		updatePlaybackStatusPauseOn();
		mLastPlayedTime = seekInSec;
		if(mPlaybackStatus != null){
			mPlaybackStatus.setCurrTime(parseSecToTime(seekInSec));
		}
		operationCommand(4, mLastPlayedTime);
		return 0;
	}

	@Override
	public int getPlayerStatus() {
		return mPlayerStatus;
	}

	/**
	 * Total time from the snapshot in milliseconds, for example "0:3:0" gives 180000; an empty
	 * playlist gives 0.
	 */
	@Override
	public int getDuration() {
		int totalTime = 0;
		if(mPlaybackStatus != null && mAudioList.size() > 0) {
			totalTime = parseTimeToSec(mPlaybackStatus.getTotalTime());
		}
		return (totalTime * 1000);
	}

	/**
	 * Returns milliseconds. Device time is read and cached only while the snapshot is in PLAY or
	 * PAUSE; otherwise the cached seconds are used, for example 42 gives 42000.
	 */
	@Override
	public int getCurrentPosition() {
		int currentPosition = 0;
		if(mPauseUpdatePlaybackStatus) {// use mLastPlayedTime for seek by progress bar when change track
			currentPosition = mLastPlayedTime;
		}
		else {
			if(mPlaybackStatus != null && (mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY") || mPlaybackStatus.getPlayerState().equalsIgnoreCase("PAUSE"))){
				DebugLog.log("getCurrentPosition() mPlaybackStatus.getCurrTime() = " + mPlaybackStatus.getCurrTime());
				currentPosition = parseTimeToSec(mPlaybackStatus.getCurrTime());
				mLastPlayedTime = currentPosition;
			}
			else {
				currentPosition = mLastPlayedTime;
			}
			DebugLog.log("getCurrentPosition() currentPosition = " + currentPosition);		
		}

		return (currentPosition * 1000);
	}

	@Override
	public int getCurrentVolume() {
		int volume = 0;
		// while a volume request is running, report the requested value
		if(mOperationSeekThread != null && mOperationSeekThread.isAlive()) {
			volume = mVolume;
		}
		else if(mPlaybackStatus != null) {
			if(mPlaybackStatus.getVolume() != null && !mPlaybackStatus.getVolume().equals("")) { 
				volume = Integer.parseInt(mPlaybackStatus.getVolume());
				mVolume = volume;
			}
		}
		else {
			volume = mVolume;
		}
		DebugLog.log("getCurrentVolume: "+volume + " mVolume: " + mVolume);
		return volume;
	}

	/**
	 * Falls back to the first playlist entry, and returns null when there is neither a current
	 * file nor an entry.
	 */
	@Override
	public QCL_AudioEntry getCurrentPlaybackFile() {
		QCL_AudioEntry audioFile = mCurrentAudioFile;
		if(audioFile == null) {
			if(mAudioList.size() > 0) {
				audioFile = mAudioList.get(0);
			}
		}
		if(audioFile != null) {
			DebugLog.log("getCurrentPlaybackFile: linkID: " + audioFile.getLinkID());
		}
		return audioFile;
	}
	
	@Override
	public boolean canSeek() {
		return true;
	}
	/**
	 * Creates an empty list when none exists, so callers never get null from here.
	 */
	@Override
	public ArrayList<QCL_AudioEntry> getPlaylist() {
		if(mAudioList == null) {
			mAudioList = new AudioPlayList();
		}
		return mAudioList.getCurrentPlaylist();
	}
	
	/**
	 * Changes the local entry only; nothing is sent to the device.
	 */
	@Override
	public void changeAudioListData(int index, QCL_AudioEntry audioData) {
		if(mAudioList != null) {
			mAudioList.set(index, audioData);
		}
	}
	
	/**
	 * Action 1 inserts after the current entry, found by reference. If the current entry is not
	 * found, insertion is at the head; if it is last, the items are appended. Action 0 inserts at
	 * the head, and any other code appends. For example, [A, B, C] with current B and action 1
	 * gives [A, B, new..., C]. The result is uploaded through command 5, and a null result does
	 * nothing.
	 */
	@Override
	public void addPlaylistItems(ArrayList<QCL_AudioEntry> audioFiles, int actionCode) {
		synchronized(this) {
			ArrayList<QCL_AudioEntry> newPlaylist = null;
	    	if(actionCode == 1) {
	    		int currentIndex = -1;
	    		if(mAudioList != null) {
	    			if(mCurrentAudioFile != null) {
			    		for(int i = 0; i < mAudioList.size(); ++i) {
			    			if(mCurrentAudioFile == mAudioList.get(i)) {
			    				currentIndex = i;
			    				break;
			    			}
			    		}
	    			}
	    			if(currentIndex + 1 < mAudioList.size()) {
	        			newPlaylist = addToPlayList(audioFiles, currentIndex+1);
	    			}
	    			else if(mAudioList.size() == 0) {
	    				newPlaylist = addToPlayList(audioFiles, 0);
	    			}
	    			else {
	        			newPlaylist = addToPlayList(audioFiles, Integer.MAX_VALUE);
	    			}
	    		}
	    	}
	    	else if(actionCode == 0) {
    			newPlaylist = addToPlayList(audioFiles, 0);
	    	}
	    	else {
    			newPlaylist = addToPlayList(audioFiles, Integer.MAX_VALUE); 
	    	}
	
	    	operationCommand(5, newPlaylist);	    
		}
	}

	/**
	 * Removes each given entry by reference, matching the last occurrence from the end. If the
	 * current entry was removed, the entry that moved into its slot is played, or the first entry
	 * if it was last, and an empty result clears the playlist. Otherwise the current entry is
	 * played again one second past its position: 42 s becomes 43000 ms and then a seek to 43 after
	 * the upload.
	 */
	@Override
	public void deletePlaylistItems(ArrayList<QCL_AudioEntry> audioFiles) {
    	synchronized (this) {
	    	ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList<QCL_AudioEntry>();
	    	newPlaylist.addAll(mAudioList.getCurrentPlaylist());		
	    	if(audioFiles != null && audioFiles.size() > 0) {
	        	int nextAudioIndex = -1;
	    		for(QCL_AudioEntry deleteAudioFile : audioFiles) {
	    			for (int i = newPlaylist.size() - 1; i >= 0; i--) {
	    				QCL_AudioEntry audioFileInList = newPlaylist.get(i);
	    				if(deleteAudioFile == audioFileInList) {        				
	    					newPlaylist.remove(i);    
	        				if(deleteAudioFile == mCurrentAudioFile) {
	        					nextAudioIndex = i;
	        				}
	        				break;
	    				}
	    			}
	    		}
	
	        	if(nextAudioIndex >= 0) {
	        		QCL_AudioEntry nextAudioFile = null;
	        		if(nextAudioIndex < newPlaylist.size()) {
	        			nextAudioFile = newPlaylist.get(nextAudioIndex);
	        		}
	        		else if(nextAudioIndex >= newPlaylist.size() && newPlaylist.size() > 0) {
	        			nextAudioFile = newPlaylist.get(0);
	        		}
	        		if(nextAudioFile != null) {
	        			operationCommand(8, newPlaylist, nextAudioFile);
	        		}
	        		else {
	        			clearPlaylist();
	        		}
	        	}
	        	else if(newPlaylist.size() == 0) {
	        		mCurrentAudioFile = null;
	        		mLastPlayedTime = 0;
	        		mPlayThenSeekPos = -1;
	        		clearPlaylist();
	        	}
	        	else {
	        		// remember current playback position, one second ahead
	        		mPlayThenSeekPos = (mLastPlayedTime+1)*1000;
	        		operationCommand(8, newPlaylist, mCurrentAudioFile);
	        	}
	        }
    	}
	}
	
	/**
	 * Reads only the last snapshot, so it can lag the device by up to one poll.
	 */
	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;
		if(mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY")) {
			isPlaying = true;
		}
		return isPlaying;
	}
	
	@Override
	public boolean isNowPlayinglistReady() {
		return mNowPlayingListReady;
	}

	@Override
	public boolean isPlayerStatusReady() {
		return mPlayerStatusReady;
	}
	
	@Override
	public void setHandlerCallback(Handler handler) {
		mHandlerCallback = handler;
	}

	/**
	 * Fetches the API again from CommonResource.
	 */
	@Override
	public void initController() {
		mMusicStationAPI = CommonResource.getMusicStationAPI();
	}
	
	/**
	 * playThenSeekPos is in milliseconds and is stored for command 8, which clears it after use.
	 */
	@Override
	public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> playerPlaylist,
			QCL_AudioEntry playFile,
			int playThenSeekPos) {
		synchronized (this) {
			mPlayThenSeekPos = playThenSeekPos;
			operationCommand(8, playerPlaylist, playFile);
		}
	}
	
	private boolean isAlsaDeviceType(String deviceType) {
		return false;
	}

	/**
	 * The flag is set before the stop so the exiting loop marks the snapshot STOP.
	 */
	private void updatePlaybackStatusPauseOn() {
		mPauseUpdatePlaybackStatus = true;
		stopUpdatePlaybackStatus();
	}

	private void updatePlaybackStatusPauseOff() {
		mPauseUpdatePlaybackStatus = false;
		startUpdatePlaybackStatus();
	}
	
	/**
	 * Sets the pause flag before cancelling, so a fetch already in flight is dropped when it
	 * returns.
	 */
	private void updatePlaylistStatusPauseOn() {
		mPauseUpdatePlaylistStatus = true;
		stopUpdatePlaylistStatus();
	}

	private void updatePlaylistStatusPauseOff() {
		mPauseUpdatePlaylistStatus = false;
		startUpdatePlaylistStatus();
	}

    private int switchToDmcRepeatMode(int currentLoopStatus) {
    	int repeatMode = 1;
    	switch(currentLoopStatus) {
    	case 2:
    		repeatMode = 2;
    		break;
    	case 1:
    		repeatMode = 3;
    		break;
    	default:
    		repeatMode = 1;
    		break;
    	}
    	return repeatMode;
    }

	private void switchPlayModeToRepeatShuffleMode() {
		if(!mSetRepeatShuffleModeProcessing) {
			if(mPlaybackStatus != null && mPlaybackStatus.getPlayMode() != null && !mPlaybackStatus.getPlayMode().equals("")) {
				String playMode = mPlaybackStatus.getPlayMode();
				if(playMode.equalsIgnoreCase("NORMAL")) {
					mCurrentLoopStatus = 0;
					mCurrentShuffleStatus = 0;
				}
				else if(playMode.equalsIgnoreCase("SHUFFLE")) {
					mCurrentLoopStatus = 0;
					mCurrentShuffleStatus = 1;
				}
				else if(playMode.equalsIgnoreCase("REPEAT")) {
					mCurrentLoopStatus = 2;
					mCurrentShuffleStatus = 0;
				}
				else if(playMode.equalsIgnoreCase("REPEAT_ONE")) {
					mCurrentLoopStatus = 1;
					mCurrentShuffleStatus = 0;
				}
				else if(playMode.equalsIgnoreCase("SHUFFLE_REPEAT")) {
					mCurrentLoopStatus = 2;
					mCurrentShuffleStatus = 1;
				}
				else if(playMode.equalsIgnoreCase("SHUFFLE_REPEAT_ONE")) {
					mCurrentLoopStatus = 1;
					mCurrentShuffleStatus = 1;
				}
			}
		}
	}
	
	/**
	 * Takes the next entry from the base class and plays it through command 0, which moves the
	 * device to the entry's index. With no next entry and nothing playing, it reports 3.
	 */
	private void next(boolean tryLoop) {
		QCL_AudioEntry nextAudioFile = getNextFile(tryLoop);
		if(nextAudioFile != null) {
			DebugLog.log("Next Audio File: " + nextAudioFile.getFileName());
				play(nextAudioFile);
			}
	    else if(isPlaying() != true){
			//play error, there is no audio file in this player controller
			updatePlayerStatus(3);
	    }
	}
	@Override
	public void connectDevice(String renderID, String deviceType) {
	}
	@Override
	public void disconnectDevice(String renderID, String deviceType) {
	}
	@Override
	public int getMaxVolume() {
		// Matches the 0..100 range that setVolume accepts.
		return 100;
	}
	@Override
	public void setPauseAfterPlayOnce(Boolean pause) {
	}
	@Override
	public void volumeDown() {
	}
	@Override
	public void volumeUp() {
	}
}
