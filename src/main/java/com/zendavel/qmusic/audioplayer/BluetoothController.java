/*
 * Controls playback on a remote Bluetooth speaker through the MusicStationAPI, keeping a local
 * copy of its playlist, current entry, position in seconds and volume. Public player calls go
 * through operationCommand to an execution_ method. That method updates local state and status on
 * the caller's thread, then sends the remote request on a worker thread kept in one of the
 * mOperation fields, interrupting the previous worker in that field. Two pollers run in the
 * background: a thread reads device status every second and a Timer reads the device playlist
 * every second. Commands pause them, and workers restart them by posting messages 3 and 5 to
 * updatePlaybackStatusHandler. Listeners hear a status code only when it differs from the last
 * one.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothController extends BasePlayerController {
	private static final String TAG                           = "BluetoothController - ";
	private AudioPlayerStatusListener mPlayerStatusListener   = null;
	private AudioErrorListener mPlayerErrorListener       = null;
	
	
	private Context mContext                                    = null;
	private MusicStationAPI mMusicStationAPI                    = null;
	/**
	 * Last device status read by the poller. Position, playing flag, volume, repeat and shuffle
	 * are all read from its string fields, and some writers adjust its position and playing flag
	 * locally between reads.
	 */
	private QCL_BluetoothDeviceInfo mPlaybackStatus       = null;
	private Handler mHandlerCallback                            = null;
	/**
	 * Last code given to updatePlayerStatus, kept so a repeated code is not announced again.
	 */
	private int mPlayerStatus                          = 0;
	/**
	 * Volume from 0 to 100, sent with every play request and replaced when getCurrentVolume or a
	 * pair reads the device's volume.
	 */
	private int mVolume                                         = 50;
	/**
	 * Position in whole seconds, not milliseconds; getCurrentPosition multiplies it by 1000 and
	 * the play requests send it as the start point.
	 */
	private int mLastPlayedTime                                 = 0;	
    /**
     * Start position in milliseconds, passed from play(entry, pos) or changePlaylistAndPlay to
     * operationCommand and reset to -1 after each use.
     */
    private int mPlayThenSeekPos                                = -1;
    /**
     * Worker for play, pause, stop, pair, remove and connect. Starting a new one interrupts the
     * previous one, and changePlaylistAndPlay waits for the one running when it is called.
     */
    private Thread mOperationThread                             = null;
    private Thread mOperationRepeatThread                       = null;
    /**
     * Shared by seek and volume requests; while it is alive getCurrentVolume returns mVolume
     * instead of the polled value.
     */
    private Thread mOperationSeekThread                         = null;
    private Thread mOperationPlaylistChangeThread               = null;
    /**
     * Raised by each changePlaylistAndPlay; a waiting worker compares its own number with it to
     * learn whether a newer request replaced it.
     */
    private volatile int mPlayRequestCount                      = 0;
    private Thread mUpdatePlaybackStatusThread                  = null;
    private Timer mTimer                                        = new Timer();
    private UpdataPlaylistTimerTask mUpdatePlaylistTimerTask    = null;
    /**
     * False while a status read thread is running, so the poller starts at most one read at a time
     * and estimates the position meanwhile.
     */
    private boolean mGetPlaybackStatusFinish                    = true;
    private boolean mStopUpdatePlaybackStatus                   = false;
    private boolean mStopUpdatePlaylist                         = false;
    /**
     * True while a command is in flight. The poller then skips reads, getCurrentPosition returns
     * mLastPlayedTime and checkCurrentPlayingFile leaves the current entry alone.
     */
    private boolean mPauseUpdatePlaybackStatus                  = false;
    private boolean mPauseUpdatePlaylistStatus                  = false;
    /**
     * While true, getRepeatMode and getShuffleMode keep the locally set mode instead of taking the
     * device's mode.
     */
    private boolean mSetRepeatShuffleModeProcessing             = false;
    /**
     * Becomes true after the first playlist poll; the status poller reads nothing until then.
     */
    private boolean mNowPlayingListReady                        = false;
    private boolean mPlayerStatusReady                          = false;
    /**
     * Empty until a device is set or paired, and cleared again after a failed pair or a successful
     * removal.
     */
    private String mAdapterID                                   = "";
    private String mDeviceID                                    = "";

	/**
	 * setDeviceInfo may start a pair or connect worker straight away, so the API reference is
	 * taken from CommonResource first.
	 */
	public BluetoothController(Context context,String adapterID, String deviceID){	
		mContext  = context;
		mMusicStationAPI = CommonResource.getMusicStationAPI();
		setDeviceInfo(adapterID, deviceID);
	}
	
	/**
	 * Picks the device action from the IDs. If both are non-null and equal to the stored ones, it
	 * checks history and reconnects. Otherwise each non-null ID replaces the stored one, an empty
	 * adapter with a device ID starts a pair, and two non-empty IDs check history. Example: ("",
	 * "X") pairs, while ("A", "X") after ("A", "Y") checks history. Two empty IDs reach the
	 * history check only when the stored IDs are empty too; otherwise nothing starts.
	 */
	public void setDeviceInfo(String adapterID, String deviceID){
		if( adapterID != null && mAdapterID.equals(adapterID) && deviceID != null && mDeviceID.equals(deviceID) ){
			execution_device_history_and_connection();
		}else{
			if( adapterID!= null ){
				mAdapterID = adapterID;
			}
			if( deviceID != null ){
				mDeviceID = deviceID;
			}
			if( adapterID != null && deviceID != null ){
				if( adapterID.equals("") && deviceID.equals("") == false ){
					execution_device_pair_connection(adapterID, deviceID);
				}else if( adapterID.equals("") == false && deviceID.equals("")== false ){
					execution_device_history_and_connection();
				}
			}
		}
	}
	
	public String getAdapterID(){
		return mAdapterID;
	}
	
	public String getDeviceID(){
		return mDeviceID;
	}
	
	@Override
	public void play() {
		// A null entry resumes the current entry from mLastPlayedTime.
		operationCommand(0, null);
	}

	@Override
	public void play(QCL_AudioEntry audioFile) {
		operationCommand(0, audioFile);
	}
	
	@Override
	public void play(QCL_AudioEntry audioFile, int pos) {
	     // pos is in milliseconds; execution_play_seek turns it into whole seconds.
	     this.mPlayThenSeekPos = pos;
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

	@Override
	public void previous() {
		// If no entry comes back, operationCommand 0 gets null and the current entry resumes
		// instead of changing.
		QCL_AudioEntry previousAudioFile = getPreviousFile();
		if (previousAudioFile != null) {
			DebugLog.log("Previous Audio File: " + previousAudioFile.getFileName());
		}
		operationCommand(0, previousAudioFile);
	}

	@Override
	public void next() {
		QCL_AudioEntry nextAudioFile = getNextFile(true);
		if (nextAudioFile != null) {
			DebugLog.log("Next Audio File: " + nextAudioFile.getFileName());
		}
		operationCommand(0, nextAudioFile);
	}

	@Override
	public void reset() {
		DebugLog.log("reset()");
		// Clears the local state and announces 0, then stops both pollers; no request goes to the
		// device.
		mPlayerStatus = 0;
		mCurrentLoopStatus = 0;
		mVolume = 50;
    	mNowPlayingListReady = false;
    	mPlayerStatusReady = false;
		mCurrentAudioFile = null;
		mAudioList.clear();
		updatePlayerStatus(mPlayerStatus);
		stopUpdateStatus();
	}
	
	@Override
	public void release() {
		// Stops polling and cancels the Timer, so startUpdatePlaylistStatus has to build a new
		// one.
		stopUpdateStatus();
	}
	
	@Override
	public void setRepeatMode(int repeatMode) {
		// Set before the request so the poller's stale device mode is not read back; the worker
		// clears it after the remote call.
		mSetRepeatShuffleModeProcessing = true;
		super.setRepeatMode(repeatMode);
		operationCommand(3, mCurrentLoopStatus);
	}

	@Override
	public void setShuffleMode(int shuffleMode) {
		mSetRepeatShuffleModeProcessing = true;
		// The shuffle value is stored and sent unchanged; only repeat modes are mapped.
		mCurrentShuffleStatus = shuffleMode;
		operationCommand(13, mCurrentShuffleStatus);
	}
	
	@Override
	public void setPlayerStatusListener(AudioPlayerStatusListener listener) {
		this.mPlayerStatusListener = listener;
	}

	@Override
	public void setErrorListener(AudioErrorListener listener) {
		this.mPlayerErrorListener = listener;
	}
	

	@Override
	public boolean canSeek() {
		return true;
	}
	
	@Override
	public void setPauseAfterPlayOnce(Boolean pause) {
	}

	@Override
	public int getMaxVolume() {
		return 100;
	}

	@Override
	public void setVolume(int volume) {
		// Values outside 0..100 become 0 rather than being clamped, so 150 sets the volume to 0.
		if (volume > 100 || volume < 0) {
			volume = 0;
		}
		// Stored first because the worker sends mVolume, not the argument.
		mVolume = volume;
		operationCommand(6, volume);
	}

	@Override
	public void volumeDown() {
	}

	@Override
	public void volumeUp() {
	}

	@Override
	public void setHandlerCallback(Handler handler) {
		this.mHandlerCallback = handler;
	}
	
	@Override
	public void clearPlaylist() {
		// Clears locally, then sends the empty list; execution_changePlaylist then also stops the
		// device because the list is empty.
		synchronized (this) {
			DebugLog.log("[DmcController] clearPlaylist() mCurrentAudioFile = null");
			mAudioList.clear();
			mCurrentAudioFile=null;
			mLastPlayedTime = 0;
			operationCommand(5, mAudioList.getCurrentPlaylist());
		}
	}
	
	@Override
	public int seek(int msec) {
		// Takes milliseconds and keeps whole seconds: 90500 becomes 90, and zero or a negative
		// value seeks to 0.
		int posSec = 0;
		if (msec > 0) {
			posSec = msec / 1000;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();

		// Stored locally and written into the cached status, so getCurrentPosition reports the new
		// place before the device confirms it.
		mLastPlayedTime = posSec;
		if (mPlaybackStatus != null) {
			mPlaybackStatus.setLastPlayedTime(Integer.toString(mLastPlayedTime));
		}
		operationCommand(4, posSec);
		// Always returns 0; the result shows up later as status 1 or 3.
		return 0;
	}
	
	@Override
	public int getPlayerStatus(){
		return mPlayerStatus;
	}
	
	@Override
	public int getRepeatMode() {
    	// While no repeat or shuffle request is in flight, the device's repeat value is mapped
    	// back: 3 becomes 1, 2 stays 2, and anything else becomes 0.
    	if (mSetRepeatShuffleModeProcessing == false) {
    		if (mPlaybackStatus != null) {				
				if (mPlaybackStatus.getRepeatMode() != null && !mPlaybackStatus.getRepeatMode().equals("")) {
					mCurrentLoopStatus = switchToPlayerRepeatMode(Integer.parseInt(mPlaybackStatus.getRepeatMode()));
				}
			}
		}
		return super.getRepeatMode();
	}
	
	@Override
	public int getShuffleMode() {
    	// The device's shuffle value is taken as is, under the same in-flight rule as repeat.
    	if (mSetRepeatShuffleModeProcessing == false) {
    		if (mPlaybackStatus != null) {				
				if (mPlaybackStatus.getShuffleMode() != null && !mPlaybackStatus.getShuffleMode().equals("")) {					
					mCurrentShuffleStatus = Integer.parseInt(mPlaybackStatus.getShuffleMode());
				}
			}
    	}
		return super.getShuffleMode();
	}
	
	@Override
	public int getDuration() {
		// Play time of the current entry, or of the first entry if none is current. It is in
		// milliseconds, since the poller divides it by 1000. Empty text counts as 0, and an empty
		// list gives 0.
		String audioPlayTime = "0";
		int duration = 0;
		if (mAudioList.size() > 0) {
			if (mCurrentAudioFile != null) {
				audioPlayTime = mCurrentAudioFile.getAudioPlayTime();
				duration = Integer.parseInt(!audioPlayTime.equals("") ? audioPlayTime: "0");
			} else {
				audioPlayTime = mAudioList.get(0).getAudioPlayTime();
				duration =  Integer.parseInt(!audioPlayTime.equals("") ? audioPlayTime: "0");
			}
		}
		return duration;
	}
	
	@Override
	public int getCurrentPosition() {
		// While a command is in flight the cached status may be stale, so the locally set position
		// is used.
		if (mPauseUpdatePlaybackStatus) {
			return mLastPlayedTime * 1000;
		}
	
		int currentPosition = 0;
		try{
			// A playing device's position is trusted and copied into mLastPlayedTime; when the
			// device is not playing, the last known position is kept.
			if (mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes")) {
				DebugLog.log("getCurrentPosition() current time = " + mPlaybackStatus.getLastPlayedTime());
				currentPosition = Integer.parseInt(mPlaybackStatus.getLastPlayedTime().equals("") ? "0": mPlaybackStatus.getLastPlayedTime());
				mLastPlayedTime = currentPosition;
			} else {
				currentPosition = mLastPlayedTime;
			}
			DebugLog.log("getCurrentPosition() currentPosition = " + currentPosition);
		}catch(Exception e){
			DebugLog.log(e);
		}
		// Seconds to milliseconds: 42 becomes 42000.
		return currentPosition * 1000;
	}

	@Override
	public int getCurrentVolume() {
		int volume = 0;
		// While a seek or volume worker is alive the device may still report the old volume, so
		// mVolume wins. With no status at all mVolume is returned, and a status with an empty
		// volume returns 0.
		if(mOperationSeekThread != null && mOperationSeekThread.isAlive() ==false  || mOperationSeekThread == null ){
			if (mPlaybackStatus != null) {	
				if( mPlaybackStatus.getVolume() != null && !mPlaybackStatus.getVolume().equals("") ){
					volume = Integer.parseInt(mPlaybackStatus.getVolume());
					mVolume = volume;
				}	
			}else{
				volume = mVolume;
			}
		}else{
			volume = mVolume;
		}
		return volume;
	}

	@Override
	public QCL_AudioEntry getCurrentPlaybackFile() {
		// With no current entry yet, the first entry is reported as the one playing.
		if (mCurrentAudioFile == null && mAudioList.size() > 0) {
			return mAudioList.get(0);
		}else{
			return mCurrentAudioFile;
		}
	}
	
	@Override
	public ArrayList<QCL_AudioEntry> getPlaylist() {
		if (mAudioList == null) {
			mAudioList = new AudioPlayList();
		}
		return mAudioList.getCurrentPlaylist();
	}

	@Override
	public void changeAudioListData(int pos, QCL_AudioEntry data) {
		if (mAudioList != null) {
			mAudioList.set(pos, data);
		}
	}
	
	@Override
	public void addPlaylistItems(ArrayList<QCL_AudioEntry> Items, int addItemsMode) {
		synchronized (this) {
			ArrayList<QCL_AudioEntry> playlistItems = null;
			if (addItemsMode == 1) {
				// Found by identity (==), not by equal content.
				int currentIndex = -1;
				if (mAudioList != null) {
					if (mCurrentAudioFile != null) {
						for (int i = 0; i < mAudioList.size(); i++) {
							if (mCurrentAudioFile == mAudioList.get(i)) {
								currentIndex = i;
								break;
							}
						}
					}
					// Example with 5 entries: current at 2 inserts at 3, current at 4 appends, and
					// no current entry inserts at 0. An empty list inserts at 0.
					if (currentIndex + 1 < mAudioList.size()) {
						playlistItems = addToPlayList(Items, currentIndex + 1);
					} else {
						playlistItems = addToPlayList(Items, mAudioList.size() == 0 ? 0 : Integer.MAX_VALUE);
					}
				}
				
			} else if (addItemsMode == 0) {
				playlistItems = addToPlayList(Items, 0);
			} else {
				playlistItems = addToPlayList(Items, Integer.MAX_VALUE);
			}
			operationCommand(5, playlistItems);
		}
	}

	@Override
	public void deletePlaylistItems(ArrayList<QCL_AudioEntry> Items) {
		synchronized (this) {
			// Works on a copy; the local list is replaced only when the result is sent through
			// operationCommand 5.
			ArrayList<QCL_AudioEntry> previousPlaylist = new ArrayList<QCL_AudioEntry>();

			previousPlaylist.addAll(mAudioList.getCurrentPlaylist());
			if (Items != null && Items.size() > 0) {
				int currentPlayingIndex = -1;
				for (QCL_AudioEntry iter : Items) {
					// Each item removes at most one match by identity, searching from the end.
					for (int i = previousPlaylist.size() - 1; i >= 0; i--) {
						if (iter == previousPlaylist.get(i)) {
							previousPlaylist.remove(i);
							// After the removal the entry that followed the current one sits at
							// this index, so it becomes the next to play.
							if (iter == mCurrentAudioFile) {
								currentPlayingIndex = i;
							}
							break;
						}
					}
				}
				if (currentPlayingIndex >= 0) {
					QCL_AudioEntry nextPlayFile = null;
					// If the removed current entry was the last one, play wraps to the first; with
					// nothing left the device is stopped. Example: deleting the current entry at
					// index 3 of 4 picks index 0.
					if (currentPlayingIndex < previousPlaylist.size()) {
						nextPlayFile = previousPlaylist.get(currentPlayingIndex);
					} else {
						if (currentPlayingIndex >= previousPlaylist.size()) {
							if (previousPlaylist.size() > 0) {
								nextPlayFile = previousPlaylist.get(0);
							}
						}
					}
					if (nextPlayFile != null) {
						execution_play(nextPlayFile);
					}else{
						execution_stop();
					}
				}
				// The remaining list is sent whenever Items is non-empty, even if nothing matched.
				operationCommand(5, previousPlaylist);
			}
		}
	}
	
	@Override
	public boolean isPlaying() {
		// Based only on the last polled status, so it follows a command only after the next read.
		return (mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes") ) ? true : false;
	}
	
	@Override
	public boolean isNowPlayinglistReady(){
		return mNowPlayingListReady;
	}

	@Override
	public boolean isPlayerStatusReady() {
		return mPlayerStatusReady;
	}
	
	@Override
	public void initStatus() {
		// Message 0 starts both pollers, but only if the handler's looper is the main looper.
		updatePlaybackStatusHandler.sendEmptyMessage(0);
		updatePlayerStatus(21);
	}

	@Override
	public void deinitStatus() {
		// Stopping is queued to the handler, and reset also stops the pollers right away.
		updatePlaybackStatusHandler.sendEmptyMessage(1);
		reset();
	}
	
	@Override
	public void initController() {
		mMusicStationAPI = CommonResource.getMusicStationAPI();
	}
	
	@Override
	public void connectDevice(String adapterID, String deviceID) {
		execution_device_pair_connection(adapterID, deviceID);
	}

	@Override
	public void disconnectDevice(String adapterID, String deviceID) {
		execution_device_remove(adapterID, deviceID);
	}
	
	@Override
	public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> playlistItems, QCL_AudioEntry playFile, int pos) {
		synchronized (this) {
			// Stored before the command because operationCommand 8 reads mPlayThenSeekPos and then
			// resets it.
			mPlayThenSeekPos = pos;
			operationCommand(8, playlistItems, playFile);
		}
	}
	
	/**
	 * Matches the device's source path against the entries' link IDs and makes the match current,
	 * announcing 8 only when the current entry really changes. With no match, a missing current
	 * entry falls back to the first entry. With an empty source path, the first entry becomes
	 * current unless it already is. An empty list clears the current entry.
	 */
	private void checkCurrentPlayingFile(QCL_BluetoothDeviceInfo info){
		synchronized( mAudioList ){
			if (mAudioList != null && mAudioList.size() > 0 ) { 
				// Skipped while a command is in flight, so a stale report does not undo the entry
				// a play has just chosen.
				if( mPauseUpdatePlaybackStatus == false && info != null ){
					String linkID = info.getSourcePath();
					boolean linkIDChanged = true;
					if( linkID != null && linkID.equals("") == false ){
						for (QCL_AudioEntry entry : mAudioList.getCurrentPlaylist()) {
							if( linkID.equals(entry.getLinkID()) ){
								if( mCurrentAudioFile != null ){
									linkIDChanged = mCurrentAudioFile.getLinkID().equals(entry.getLinkID()) == false ? true : false;
								}
								if( linkIDChanged ) {
									mCurrentAudioFile = entry;
									updatePlayerStatus(8);
								}
								break;
							}
						}			
						if (mCurrentAudioFile == null) {
							mCurrentAudioFile = mAudioList.get(0);
							updatePlayerStatus(8);
						}
					}else{
						if( mAudioList != null && (mCurrentAudioFile == null || mCurrentAudioFile.getLinkID().equals(mAudioList.get(0).getLinkID()) == false) ){
							mCurrentAudioFile = mAudioList.get(0);
							updatePlayerStatus(8);
						}
					}
				}
			}else{
				mCurrentAudioFile = null;
        		DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile = null");
			}
		}
	}
	
    /**
     * Compares the device list with the local one, first by size, then by link ID in order; pairs
     * where either link ID is null count as equal. On a change the local list is replaced and
     * listeners hear 65536. The first call also marks the list ready and announces 11, which lets
     * the status poller begin.
     */
    private void checkPlaylist(ArrayList<QCL_AudioEntry> playlist) {
    	synchronized (this) {
    		ArrayList<QCL_AudioEntry> previousPlaylist = mAudioList.getCurrentPlaylist();
			boolean playlistChanged = false;
			if (playlist.size() != previousPlaylist.size()) {
				DebugLog.log("checkPlaylist: playlist.size() = " + playlist.size() + " previousPlaylist.size(): " + previousPlaylist.size());
				playlistChanged = true;
			} else {
				for (int i = 0; i < playlist.size(); i++) {
					QCL_AudioEntry newFile = playlist.get(i);
					QCL_AudioEntry oldFile = previousPlaylist.get(i);

					String newFileLinkID = newFile.getLinkID();
					String oldFileLinkID = oldFile.getLinkID();
					
					if (newFileLinkID != null && oldFileLinkID != null) {
						DebugLog.log("checkPlaylist: newFileLinkID = " + newFileLinkID	+ " oldFileLinkID = " + oldFileLinkID);
						DebugLog.log("checkPlaylist: newFileName = " + newFile.getFileName() + " oldFileName = " + oldFile.getFileName());
						if (newFileLinkID.compareTo(oldFileLinkID) != 0) {
							playlistChanged = true;
							break;
						}
					}
				}
			}
			DebugLog.log("checkPlaylist: playlistChanged = " + playlistChanged + " playlist.size(): " + playlist.size());
			// Locks are taken as this, then mAudioList, the same order as every other path here
			// that holds both.
			synchronized (mAudioList) {
				if (playlistChanged) {
					mAudioList.clear();
					mAudioList.addAll(playlist);
					notifyChange(65536);
				}
				if( mNowPlayingListReady == false ) {
					mNowPlayingListReady = true;
					updatePlayerStatus(11);
				}
			}
    	}
	}
	
	private void notifyChange(int changeReason){
		if (mPlayerStatusListener != null) {
			mPlayerStatusListener.notifyChange(changeReason);
		}
	}
	
	/**
	 * Stores the code and calls the listener only when it changes, so 5 followed by 1 reaches it
	 * twice while a repeated 1 does not. It runs on whatever thread calls it, often a worker.
	 */
	private void updatePlayerStatus(int status) {
		boolean playerStatusChanged = true;
		if( mPlayerStatus == status ){
			playerStatusChanged = false;
		}
		mPlayerStatus = status;
		if (mPlayerStatusListener != null && playerStatusChanged ) {
			mPlayerStatusListener.onPlayerStatusChanged(status);
		}
	}	
	
	private void startUpdateStatus(){
		startUpdatePlaybackStatus();
		startUpdatePlaylistStatus();
	}
	
	private void stopUpdateStatus(){
		stopUpdatePlaybackStatus();
		stopUpdatePlaylistStatus();
	}
	
	/**
	 * The stop flag is cleared first so a new loop does not exit at once; a new thread starts only
	 * if none is alive.
	 */
	private void startUpdatePlaybackStatus() {
		mStopUpdatePlaybackStatus = false;
		if (mUpdatePlaybackStatusThread == null || !mUpdatePlaybackStatusThread.isAlive() ) {
			mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
			mUpdatePlaybackStatusThread.start();
		}
	}

	private void stopUpdatePlaybackStatus() {
		// The flag ends the loop at its next check, and the interrupt cuts its one-second sleep
		// short.
		mStopUpdatePlaybackStatus = true;
		if (mUpdatePlaybackStatusThread != null) {
			mUpdatePlaybackStatusThread.interrupt();
			mUpdatePlaybackStatusThread = null;
		}
	}
	
	/**
	 * The task runs at once and then every 1000 ms, and a second call while a task exists adds
	 * nothing. The Timer is rebuilt because stopping cancels it, and a cancelled Timer refuses new
	 * tasks.
	 */
	private void startUpdatePlaylistStatus() {
		mStopUpdatePlaylist = false;
		if (mTimer == null) {
			mTimer = new Timer();
		}
		try {
			if (mUpdatePlaylistTimerTask == null) {
				mUpdatePlaylistTimerTask = new UpdataPlaylistTimerTask();
				mTimer.scheduleAtFixedRate(mUpdatePlaylistTimerTask, 0, 1000);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
	
	private void stopUpdatePlaylistStatus() {
		mStopUpdatePlaylist = true;
		if (mUpdatePlaylistTimerTask != null) {
			mUpdatePlaylistTimerTask.cancel();
			mUpdatePlaylistTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Polls once a second until stopped. When not paused and the playlist is ready, it starts one
	 * status read at a time on its own thread. While a read is still out, a playing position moves
	 * forward one second per tick so the shown time keeps moving.
	 */
	private Runnable updatePlaybackStatusRunnable = new Runnable() {
		public void run() {
			mGetPlaybackStatusFinish = true;
			Thread getPlaybackStatusThread = null;
			while (!mStopUpdatePlaybackStatus) {
				if (mMusicStationAPI != null) {
					if (!mPauseUpdatePlaybackStatus) {
						if( mNowPlayingListReady ){
			        		if (mGetPlaybackStatusFinish) {					
								mGetPlaybackStatusFinish = false;
								getPlaybackStatusThread = new Thread(
										new Runnable() {
											public void run() {
												try {
													QCL_BluetoothDeviceInfo info = new QCL_BluetoothDeviceInfo();
													int iRet = mMusicStationAPI.getBluetoothDeviceStatus(mAdapterID, mDeviceID, info);
													int currentDuration = 0;
													// A successful read replaces the cached status
													// unless a command began meanwhile; the current
													// entry is then matched to the device's source.
													if (iRet == 0) {
														if (!mPauseUpdatePlaybackStatus) {
															mPlaybackStatus = info;
														}
														checkCurrentPlayingFile(mPlaybackStatus);
														// The first successful read announces 12 and then
														// 22, once only.
														if( mPlayerStatusReady == false ) {
															mPlayerStatusReady = true;
															updatePlayerStatus(12);
															updatePlayerStatus(22);
														}
														if (mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes") ) {
															updatePlayerStatus(1);
														} else {
															// A device that is not playing reports 2 when there
															// are entries and 0 when the list is empty.
															int status = (mAudioList != null && mAudioList.size() > 0)?2:0;
															updatePlayerStatus(status);
														}
														if( mPlaybackStatus != null ){
															DebugLog.log("PlaybackStatus: current time: " + mPlaybackStatus.getLastPlayedTime() + ", playing: "	+ mPlaybackStatus.getPlaying());
														}
													} else {
														DebugLog.log("PlaybackStatus: error");
														// After a failed read, a playing position moves
														// forward one second, capped at the entry's length.
														// Example: 179 s on a 180000 ms entry becomes 180,
														// and 180 stays 180. An entry with no play time caps
														// at 0.
														if (mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes") ) {
															currentDuration = Integer.parseInt(mPlaybackStatus.getLastPlayedTime() == null || mPlaybackStatus.getLastPlayedTime().equals("") ?	"0": mPlaybackStatus.getLastPlayedTime());
															currentDuration++;
															
															int audioPlayTime = 0;
															if (mCurrentAudioFile != null && mCurrentAudioFile.getAudioPlayTime()!= null && !mCurrentAudioFile.getAudioPlayTime().equals("")) {
																audioPlayTime = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) / 1000;
															}
															if (currentDuration > audioPlayTime) {
																currentDuration = audioPlayTime;
															}
															mPlaybackStatus.setLastPlayedTime(Integer.toString(currentDuration));
														}
													}
												}catch(Exception e){
													DebugLog.log(e);
												}
												// Set on every path, including after an exception,
												// so the next tick can start a new read.
												mGetPlaybackStatusFinish = true;
											}
										});
								getPlaybackStatusThread.start();
							} else {
								DebugLog.log("get player status not finish");
								// Same one-second estimate as after a failed read, applied while
								// the previous read is still out.
								int audioPlayTime = 0;
								int currentDuration = 0;
								if (mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes") ) {
									currentDuration = Integer.parseInt(mPlaybackStatus.getLastPlayedTime() == null || mPlaybackStatus.getLastPlayedTime().equals("")	? "0"	: mPlaybackStatus.getLastPlayedTime());
									currentDuration++;
									if (mCurrentAudioFile != null && mCurrentAudioFile.getAudioPlayTime() != null && !mCurrentAudioFile.getAudioPlayTime().equals("")	) {
										audioPlayTime = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) / 1000;
									}
									if (currentDuration > audioPlayTime) {
										currentDuration =	audioPlayTime;
									}
									DebugLog.log("get player status not finish setLastPlayedTime time = " + currentDuration);
									mPlaybackStatus.setLastPlayedTime(Integer.toString(currentDuration));
								}
							}
			        	}else{
			        		DebugLog.log("updatePlaybackStatusRunnable but get now playing list not finish ");
			        	}
					}else {
						DebugLog.log("Pause UpdatePlaybackStatus");
						// While paused, the cached status is marked not playing unless the status
						// is 9, which stops the estimates. Any read still out is interrupted and
						// the next one is allowed.
						if (mPlaybackStatus != null && mPlayerStatus != 9) {
							mPlaybackStatus.setPlaying("No");
						}
						if (getPlaybackStatusThread != null) {
							getPlaybackStatusThread.interrupt();
						}
						mGetPlaybackStatusFinish = true;
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					DebugLog.log(e);
					// An interrupt, as sent by stopUpdatePlaybackStatus, ends the loop.
					mStopUpdatePlaybackStatus = true;
				}
			}
			if (getPlaybackStatusThread != null) {
				getPlaybackStatusThread.interrupt();
			}
			// If the loop ends while paused, the cached status is left as not playing.
			if (mPauseUpdatePlaybackStatus == true && mPlaybackStatus != null) {
				mPlaybackStatus.setPlaying("No");
			}
		}
	};
	
	
	// 0/1: start/stop all updates, 2/3: pause/resume playback status, 4/5: pause/resume playlist status
	private Handler updatePlaybackStatusHandler = new Handler(new Handler.Callback(){
		// The handler is bound to the looper of the thread that built the controller, so every
		// message is ignored unless that is the main looper. Workers post 3 and 5 here to restart
		// polling on that thread after their remote call.
		public boolean handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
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
				}
			}
			return true;
		}
	});

	

	
	/**
	 * Runs on the Timer's thread every second. The device ID is read before the request and
	 * compared after it, so a list fetched for a device that was replaced meanwhile is dropped. A
	 * pause or stop during the request drops the list too.
	 */
	private class UpdataPlaylistTimerTask extends TimerTask {
		@Override
		public void run() {		
			if (!mStopUpdatePlaylist) {
			
				if (mMusicStationAPI != null) {
					try {
						String bluetoothDeviceID = mDeviceID;
						ArrayList<QCL_AudioEntry> audioDataArray = new ArrayList<QCL_AudioEntry>();
				  		int ret = mMusicStationAPI.getBluetoothPlaylist(bluetoothDeviceID, audioDataArray);
				  		boolean deviceChanged = bluetoothDeviceID.equals(mDeviceID) ? false : true;
						if (ret == 0 && !mPauseUpdatePlaylistStatus && !mStopUpdatePlaylist && deviceChanged == false) {
							checkPlaylist(audioDataArray);
						}
					} catch (Exception e) {
						DebugLog.log(e);
					}
				}
			}
		}
	}
	
    private int getRandomIndex() 
    {
    	int currentPlayingIndex = 0;
    	
    	Random rand = new Random();
    	// Returns a uniform index in 0..size-1; an empty list makes nextInt throw.
    	int randomIndex = rand.nextInt( mAudioList.size() );
    	
    	for ( int i = 0; i < mAudioList.size(); i++ )
    	{
    		QCL_AudioEntry data = mAudioList.get( i );
    		if (mCurrentAudioFile == data) {
    			currentPlayingIndex = i;
    			break;
    		}
    	}

    	DebugLog.log("Random index: " + randomIndex);
		return randomIndex;
	}
    
    
	/**
	 * Returns a copy of the local list with newItems inserted in order at index, leaving the local
	 * list untouched. A negative index becomes 0 and an index past the end is clamped, so
	 * Integer.MAX_VALUE appends. Example: list a, b, c with index 1 and items x, y gives a, x, y,
	 * b, c.
	 */
	private ArrayList<QCL_AudioEntry> addToPlayList(ArrayList<QCL_AudioEntry> newItems, int index) {
		ArrayList<QCL_AudioEntry> previousPlaylist = new ArrayList<QCL_AudioEntry>();
		previousPlaylist.addAll(mAudioList.getCurrentPlaylist());
		int size = newItems.size();
		int previousSize = 0;
		if (index < 0) {
			index = 0;
		} else {
			previousSize = previousPlaylist.size();
		}
		int requiredSize = previousSize + size;
		if (requiredSize > previousPlaylist.size()) {
			previousPlaylist.ensureCapacity(requiredSize);
		}
		if (index > previousSize) {
			index = previousSize;
		}
		for (int i = 0; i < size; i++) {
			previousPlaylist.add(index + i, newItems.get(i));
		}
		return previousPlaylist;
	}
	
	private int operationCommand(int operation, Object arg) {
		return operationCommand(operation, arg, null);
	}
	
	
	/**
	 * Sends a numeric command to its execution_ method. Arguments travel as Object and are turned
	 * back into ints through toString, so commands 3, 4, 6 and 13 ignore a null argument.
	 */
	private int operationCommand(int operation, Object arg, Object arg2) {
		String valure = "0";
		switch (operation) {
		case 0:
			mPauseUpdatePlaybackStatus = true;
			execution_play((QCL_AudioEntry) arg);
			break;
		case 1:
			execution_pause();
			break;
		case 2:
			execution_stop();
			break;
		case 4:
			if (arg == null) {
				break;
			}
			valure = arg.toString();
			if (valure == null || valure.equals("")) {
				valure = "0";
			}
			execution_seek(Integer.valueOf(valure));
			break;
		case 5:
			if (arg == null) {
				break;
			}
			execution_changePlaylist((ArrayList<QCL_AudioEntry>)arg);
			break;
		case 3:
			if (arg == null) {
				break;
			}
			valure = arg.toString();
			if (valure == null || valure.equals("")) {
				valure = "0";
			}
			execution_repeat(Integer.valueOf(valure));
			break;
		case 7:
			// The stored position is used once and reset to -1, so a later plain play does not
			// reuse it.
			execution_play_seek((QCL_AudioEntry) arg, mPlayThenSeekPos);
			mPlayThenSeekPos = -1;
			break;
		case 8:
			execution_changePlaylistAndPlay((ArrayList<QCL_AudioEntry>) arg, (QCL_AudioEntry) arg2, mPlayThenSeekPos);
			mPlayThenSeekPos = -1;
			break;
		case 6:
			if (arg == null) {
				break;
			}
			valure = arg.toString();
			if (valure == null || valure.equals("")) {
				// Empty volume text falls back to 50, the same value as the initial volume.
				valure = "50";
			}
			execution_setVolume(Integer.valueOf(valure));
			break;
		case 13:
			if (arg == null) {
				break;
			}
			valure = arg.toString();
			if (valure == null || valure.equals("")) {
				valure = "0";
			}
			execution_shuffle(Integer.valueOf(valure));
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * With an entry, makes it current and starts from 0. With null, resumes the current entry at
	 * mLastPlayedTime, going back to 0 once that reaches the entry's length (180 s against 180000
	 * ms restarts). The worker reports 5, then 1 on success or 3 on failure, and asks the handler
	 * to restart polling a second later.
	 */
	private int execution_play(final QCL_AudioEntry playFile) {
    	
    	// The interrupt only flags the previous worker; a remote request it has already sent may
    	// still complete.
    	if (mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		if (playFile != null) {	
			mLastPlayedTime = 0;
			mCurrentAudioFile = playFile;
			updatePlayerStatus(4);
		} else {			
			int currentPlayTimeInMillis = mLastPlayedTime * 1000;
			if (mCurrentAudioFile != null) {
				if (currentPlayTimeInMillis >= Integer.parseInt(mCurrentAudioFile.getAudioPlayTime().equals("") ? "0" : mCurrentAudioFile.getAudioPlayTime())) {
					mLastPlayedTime = 0;
				}
			}
			updatePlayerStatus(9);
		}

    	mOperationThread = new Thread(new Runnable()
    	{
    		public void run() {    		
    			if(mPlaybackStatus != null ){
    				DebugLog.log( "execution_play: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", player status is playing: " + mPlaybackStatus.getPlaying());
    			}
	            int remoteErrorCode = -1;
	            if (mMusicStationAPI != null) {
		            int loopModeRemote = switchToBluetoothRepeatMode(mCurrentLoopStatus);
			    	
			    	if (playFile != null || mCurrentAudioFile != null) {
						DebugLog.log("execution_play mCurrentMusicRemoteFile: linkID: " + mCurrentAudioFile.getLinkID());
						
						// Uses mCurrentAudioFile, set above on the caller's thread, rather than
						// playFile.
						String audioLinkID = mCurrentAudioFile.getLinkID();
	                    remoteErrorCode = mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, audioLinkID, loopModeRemote, mLastPlayedTime, mVolume, mCurrentShuffleStatus);								
		            }
	            }
	            updatePlayerStatus(5);
	            updatePlayerStatus(remoteErrorCode == 0 ? 1 : 3);
	            updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
    		}
    	});
    	mOperationThread.start();
    	return 0;
	}
	
	/**
	 * Like execution_play, but starts at pos milliseconds cut to whole seconds: 65400 becomes 65
	 * and -1 becomes 0. A null entry keeps the current entry and its position.
	 */
	private int execution_play_seek(final QCL_AudioEntry playFile, final int pos){
		if (mOperationThread != null) {
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
		
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		if (playFile != null) {
			mCurrentAudioFile = playFile;
			mLastPlayedTime = pos / 1000;
			updatePlayerStatus(4);
		} else {
			updatePlayerStatus(9);
		}

    	mOperationThread = new Thread(new Runnable()
    	{
    		public void run() {  
    			if(mPlaybackStatus != null ){
    				DebugLog.log( "execution_play: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", player status is playing: " + mPlaybackStatus.getPlaying());
    			}
	            int remoteErrorCode =-1;
	            if (mMusicStationAPI != null) {
	            	
	            	int loopModeRemote = switchToBluetoothRepeatMode(mCurrentLoopStatus);
			    						    	
			    	if (playFile != null || mCurrentAudioFile != null) {
						DebugLog.log("execution_play file name: " + mCurrentAudioFile.getFileName());
						
						String audioLinkID = mCurrentAudioFile.getLinkID();			
		                remoteErrorCode = mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, audioLinkID, loopModeRemote, mLastPlayedTime, mVolume, mCurrentShuffleStatus);							
		            }
	            }
	            updatePlayerStatus(5);
	            updatePlayerStatus(remoteErrorCode == 0 ? 1 : 3);
	            updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
    		}
    	});
    	mOperationThread.start();
    	
		return 0;
	}
	
	/**
	 * If the device was playing, copies the polled position into mLastPlayedTime so a later
	 * play(null) resumes there. It then sends the same remote stop as execution_stop and restarts
	 * polling without delay.
	 */
	private int execution_pause() {
		if (mOperationThread != null) {
			mOperationThread.interrupt();
			mOperationThread = null;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		updatePlayerStatus(9);

		mOperationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mPlaybackStatus != null) {
					DebugLog.log( "execution_play: currentPosition: " + mPlaybackStatus.getLastPlayedTime() +", player status is playing: " + mPlaybackStatus.getPlaying());
					if (mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes")
							&& mPlaybackStatus.getLastPlayedTime() != null && !mPlaybackStatus.getLastPlayedTime().equals("")) {
						mLastPlayedTime = Integer.parseInt(mPlaybackStatus.getLastPlayedTime());
					}
				}
				if (mMusicStationAPI != null) {
					mMusicStationAPI.setBluetoothStop(mAdapterID, mDeviceID);
				}
				updatePlayerStatus(5);
				updatePlaybackStatusHandler.sendEmptyMessage(3);
			}
		});
		mOperationThread.start();
		return 0;
	}
	
	/**
	 * Same remote stop as pause, but leaves mLastPlayedTime as it is.
	 */
	private int execution_stop() {
		if (mOperationThread != null) {
			mOperationThread.interrupt();
			mOperationThread = null;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		updatePlayerStatus(9);

		mOperationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mMusicStationAPI != null) {
					mMusicStationAPI.setBluetoothStop(mAdapterID, mDeviceID);
				}
				updatePlayerStatus(5);
				updatePlaybackStatusHandler.sendEmptyMessage(3);
			}
		});
		mOperationThread.start();
		return 0;
	}
	
	/**
	 * Shares mOperationRepeatThread with shuffle, so a new repeat or shuffle request interrupts
	 * the other's worker. The processing flag is cleared when the worker finishes, letting the
	 * getters read the device's mode again.
	 */
	private int execution_repeat(final int list_mode) {
    	
		if (mOperationRepeatThread != null) {
			mOperationRepeatThread.interrupt();
			mOperationRepeatThread = null;
  		
		}
		
		mOperationRepeatThread = new Thread(new Runnable(){
			public void run() {
		    	mSetRepeatShuffleModeProcessing = true;
		    	if ( mMusicStationAPI != null ) {
		    		mMusicStationAPI.setBluetoothRepeatMode(mAdapterID, mDeviceID, switchToBluetoothRepeatMode(list_mode)) ;								
				}
		    	mSetRepeatShuffleModeProcessing = false;
		    }
		});
		mOperationRepeatThread.start();
		return 0;
	}
	
	private int execution_shuffle(final int shuffleMode) {
    	
		if (mOperationRepeatThread != null) {
			mOperationRepeatThread.interrupt();
			mOperationRepeatThread = null;
  		
		}
		
		mOperationRepeatThread = new Thread(new Runnable(){
			public void run() {
		    	mSetRepeatShuffleModeProcessing = true;
		    	if ( mMusicStationAPI != null ) {
		    		// Sends the field, not the shuffleMode argument; setShuffleMode stores the
		    		// field before calling.
		    		mMusicStationAPI.setBluetoothShuffleMode(mAdapterID, mDeviceID, mCurrentShuffleStatus) ;								
				}
		    	mSetRepeatShuffleModeProcessing = false;
		    }
		});
		mOperationRepeatThread.start();
		return 0;
	}
	
	/**
	 * A seek is a new play of the current entry at mLastPlayedTime, which seek set beforehand;
	 * nothing is sent when no entry is current.
	 */
	private int execution_seek(final int seekTime) {
    	
		if (mOperationSeekThread != null) {
			mOperationSeekThread.interrupt();
			mOperationSeekThread = null;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		updatePlayerStatus(9);
		
		mOperationSeekThread = new Thread(new Runnable()
		{
    		public void run() {
    	        int remoteCode = -1;
	            if (mMusicStationAPI != null) {
			    	int loopModeRemote = switchToBluetoothRepeatMode(mCurrentLoopStatus);
			    	if (mCurrentAudioFile != null) {
						DebugLog.log("execution_play file name: " + mCurrentAudioFile.getFileName());
						String audioLinkID = mCurrentAudioFile.getLinkID();
						remoteCode = mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, audioLinkID, loopModeRemote, mLastPlayedTime, mVolume, mCurrentShuffleStatus);
            		}
	            }
	            updatePlayerStatus(5);
	            updatePlayerStatus(remoteCode == 0 ? 1 : 3);
	            updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
    		}
    	});
		mOperationSeekThread.start();
		return 0;
	}

	/**
	 * Replaces the local list at once and pauses the playlist poller so the device's old list
	 * cannot overwrite it. The worker sends the list and notifies 65536 on success. If the list is
	 * empty it stops the device and notifies 3. In every case it posts 5 to restart the playlist
	 * poller.
	 */
	private int execution_changePlaylist(final ArrayList<QCL_AudioEntry> playlist) {
		if (mOperationPlaylistChangeThread != null) {
			mOperationPlaylistChangeThread.interrupt();
			mOperationPlaylistChangeThread = null;
		}
		DebugLog.log("execution_changePlaylist");

		/**
		 * Update playlist status pause on.
		 */
		updatePlaylistStatusPauseOn();
		
		synchronized(mAudioList){
			mAudioList.clear();
			mAudioList.addAll(playlist);
		}
		
		mOperationPlaylistChangeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mMusicStationAPI != null) {
					ArrayList<QCL_AudioEntry> audioDataArray = new ArrayList<QCL_AudioEntry>();
					audioDataArray.addAll(playlist);
					int ret = mMusicStationAPI.setBluetoothPlaylist(audioDataArray, mDeviceID);
					if ( ret == 0 ) {
						notifyChange(65536);
					}
					if( audioDataArray.isEmpty() ){
						ret = mMusicStationAPI.setBluetoothStop(mAdapterID, mDeviceID);
						if ( ret == 0 ) {
							notifyChange(3);
						}
					}
				}
				updatePlaybackStatusHandler.sendEmptyMessage(5);
			}
		});
		mOperationPlaylistChangeThread.start();
		return 0;
	}
	
	/**
	 * Replaces the list and the current entry locally. One worker then sends the list and the
	 * play, in that order, and restarts both pollers. pos is in milliseconds, so playback starts
	 * at pos / 1000 seconds.
	 */
	private int execution_changePlaylistAndPlay(final ArrayList<QCL_AudioEntry> playlistItems, final QCL_AudioEntry playFile, final int pos) {
		
		if (mOperationPlaylistChangeThread != null) {
			mOperationPlaylistChangeThread.interrupt();
			mOperationPlaylistChangeThread = null;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		updatePlaylistStatusPauseOn();

		synchronized (mAudioList) {
			mAudioList.clear();
			mAudioList.addAll(playlistItems);
		}
		
		if (playFile != null) {
			mCurrentAudioFile = playFile;
			mLastPlayedTime = pos / 1000;
			updatePlayerStatus(4);
		} else {
			updatePlayerStatus(9);
		}

		// Taken on the caller's thread, so the worker waits for the device operation running when
		// this request arrived, not for one started later.
		final Thread deviceOperation = mOperationThread;
		// Numbered while changePlaylistAndPlay holds the object lock, so two such requests never
		// get the same number.
		final int playRequest = ++mPlayRequestCount;
		mOperationPlaylistChangeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The play waits for the pair or connect under way: a new speaker's adapter ID
				// comes from its pair, and a play sent without it goes nowhere.
				if (deviceOperation != null) {
					try {
						deviceOperation.join();
					} catch (InterruptedException e) {
						// a newer playlist-and-play took over and sends its own playlist and
						// play; after any other command this one goes on as before
						if (playRequest != mPlayRequestCount) {
							return;
						}
					}
				}
				if (mMusicStationAPI != null) {
					ArrayList<QCL_AudioEntry> audioDataArray = new ArrayList<QCL_AudioEntry>();
					audioDataArray.addAll(playlistItems);
					int iRet = mMusicStationAPI.setBluetoothPlaylist(audioDataArray, mDeviceID);
					if (iRet == 0) {
						notifyChange(65536);
					}
				}

				int remoteErrorCode = -1;
				if (mMusicStationAPI != null) {
					int repeatMode = switchToBluetoothRepeatMode(mCurrentLoopStatus);
					
					if (playFile != null || mCurrentAudioFile != null) {
						DebugLog.log("execution_changePlaylistAndPlay file name: " + mCurrentAudioFile.getFileName());
						DebugLog.log("execution_changePlaylistAndPlay  Last Played Time: " + mLastPlayedTime);
						String audioLinkID = mCurrentAudioFile.getLinkID();
						remoteErrorCode = mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, audioLinkID, repeatMode, mLastPlayedTime, mVolume, mCurrentShuffleStatus);
					}
				}
				updatePlayerStatus(5);
				updatePlayerStatus(remoteErrorCode == 0 ? 1 : 3);
				// Playlist polling restarts at once, and status polling a second later.
				updatePlaybackStatusHandler.sendEmptyMessage(5);
				updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
			}
		});
		mOperationPlaylistChangeThread.start();
		return 0;
	}
	
	/**
	 * Shares mOperationSeekThread with seek, so a volume change interrupts a pending seek worker
	 * and a seek interrupts a pending volume worker. mVolume is read when the worker runs, so a
	 * newer setVolume made before then is the one sent.
	 */
	private int execution_setVolume(final int volume) {
    	
		if (mOperationSeekThread != null) {
			mOperationSeekThread.interrupt();
			mOperationSeekThread = null;
  		
		}
		mOperationSeekThread = new Thread(new Runnable() {
			public void run() {
				if (mMusicStationAPI != null) {
					mMusicStationAPI.setBluetoothVolume(mAdapterID, mDeviceID, mVolume);
				}
			}
		});
		mOperationSeekThread.start();
		return 0;
	}
	
	/**
	 * Announces 15, then pairs and connects. If the call succeeds and the reply says Paired "Yes",
	 * it announces 16, takes the adapter ID, device ID and volume from the reply (an empty volume
	 * becomes 0), and sends message 6 to the callback handler.
	 */
	private int execution_device_pair_connection(final String adapterID, final String deviceID){
		
		if (mOperationThread != null) {
			mOperationThread.interrupt();
			mOperationThread = null;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		updatePlayerStatus(15);

		mOperationThread = new Thread(new Runnable() {
			public void run() {
				int iRet = -1;
				if (mMusicStationAPI != null) {
					QCL_BluetoothDeviceInfo info = new QCL_BluetoothDeviceInfo();
					iRet = mMusicStationAPI.bluetoothPairConnectDevice(adapterID, deviceID, info);
					if (iRet == 0 && info.getPaired().equals("Yes")) {
						updatePlayerStatus(16);
						mAdapterID = info.getAdapterId();
						mDeviceID = info.getDeviceID();
						mVolume = info.getVolume() == null || info.getVolume().equals("") ? 0: Integer.valueOf(info.getVolume());
						if (mHandlerCallback != null) {
							Message msg = Message.obtain();
							msg.what = 6;
							mHandlerCallback.sendMessage(msg);
						}
					}else{
						iRet = -1;
					}
				}
				// A failure clears the IDs and announces 17 only if they still equal the ones this
				// request used, so an old failed pair does not wipe a device set since. With a
				// null API, iRet stays -1 and this path runs.
				if (iRet != 0 && mDeviceID.equals(deviceID) && mAdapterID.equals(adapterID)) {
					updatePlayerStatus(17);
					mAdapterID = mDeviceID = "";
				}
				updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
			}
		});
		mOperationThread.start();
		return 0;
	}
	
	/**
	 * On success, clears the IDs, announces 18, clears the playlist through clearPlaylist and
	 * sends message 7 to the callback handler. On failure it announces 20.
	 */
	private int execution_device_remove(final String adapterID, final String deviceID){
		if (mOperationThread != null) {
			mOperationThread.interrupt();
			mOperationThread = null;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		updatePlayerStatus(19);

		mOperationThread = new Thread(new Runnable() {
			public void run() {
				if (mMusicStationAPI != null) {
					int iRet = mMusicStationAPI.bluetoothRemoveDevice(adapterID, deviceID);
					if( iRet == 0 ){
						mAdapterID = mDeviceID = "";
						updatePlayerStatus(18);
						clearPlaylist();
						if( mHandlerCallback != null ){
							Message msg=Message.obtain();
							msg.what =7;
							mHandlerCallback.sendMessage(msg);
						}
					}else{
						updatePlayerStatus(20);
					}
				}
				updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
			}
		});
		mOperationThread.start();
		return 0;
	}
	
	/**
	 * Reads the device history and finds the first entry with the stored adapter ID, matched by
	 * adapter alone. If that entry is paired but not connected, it connects; any other state is
	 * left alone. No status of its own is announced.
	 */
	private int execution_device_history_and_connection(){
		if (mOperationThread != null) {
			mOperationThread.interrupt();
			mOperationThread = null;
		}
		/**
		 * Update player status pause on.
		 */
		updatePlaybackStatusPauseOn();
		
		mOperationThread = new Thread(new Runnable() {
			public void run() {
				if (mMusicStationAPI != null) {
					ArrayList<QCL_BluetoothDeviceInfo> list = new ArrayList<QCL_BluetoothDeviceInfo>();
					int iRet = mMusicStationAPI.getBluetoothDeviceHistory(list);
					if (iRet == 0) {
						if( list.size() > 0 ){
							for( QCL_BluetoothDeviceInfo item : list ){
								if (item != null && item.getAdapterId().equals(mAdapterID) ) {
									if (item.getConnected().equalsIgnoreCase("No") && item.getPaired().equalsIgnoreCase("Yes") ) {
										mMusicStationAPI.setBluetoothConnectDevice(mAdapterID,mDeviceID);
									}
									break;
								}
							}
						}
					}
				}
				updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
			}
		});
		mOperationThread.start();
		return 0;
	}
	

	/**
	 * Every command calls this before its remote request; its worker later posts message 3 to
	 * restart status polling.
	 */
	private void updatePlaybackStatusPauseOn(){
		mPauseUpdatePlaybackStatus = true;
		stopUpdatePlaybackStatus();
	}
	
	private void updatePlaybackStatusPauseOff(){
		mPauseUpdatePlaybackStatus = false;
		startUpdatePlaybackStatus();
	}
	
	private void updatePlaylistStatusPauseOn(){
		mPauseUpdatePlaylistStatus = true;
		stopUpdatePlaylistStatus();
	}
	
	private void updatePlaylistStatusPauseOff(){
		mPauseUpdatePlaylistStatus = false;
		startUpdatePlaylistStatus();
	}
	
	/**
	 * Local repeat 1 maps to device 3, 2 maps to 2, and 0 or any other value maps to 1.
	 */
	private int switchToBluetoothRepeatMode( int repeat_mode ){
		int bluetoothReapeatMode  = 1;
		switch (repeat_mode) {
			case 1:
				bluetoothReapeatMode = 3;
				break;
			case 2:
				bluetoothReapeatMode = 2;
				break;
		}
		return bluetoothReapeatMode;
	}
	
	/**
	 * Reverses switchToBluetoothRepeatMode: device 3 gives 1, 2 gives 2, and 1 or any other value
	 * gives 0.
	 */
	private int switchToPlayerRepeatMode( int bluetoothReapeatMode ){
		int repeat_mode = 0;
		switch (bluetoothReapeatMode) {
			case 2:
				repeat_mode = 2;
				break;
			case 3:
				repeat_mode = 1;
				break;
		}
		return repeat_mode;
	}
}
