/*
 * Plays audio on a cast device through a ChromeCastManager, while the playlist, current track and
 * player status are kept locally for the shared player-controller interface. Each track load goes
 * through refreshCastMediaItem, which builds a CastMediaItem whose URL is routed through the
 * transfer HTTP server, then calls loadMedia and starts the refresh timer. The inner listener
 * receives device callbacks and updates the position and status fields. It posts connection,
 * volume and content-change events to the Handler and moves the queue on when a track ends.
 * mOperationReady lets only one previous/next switch run until a non-playing device state or a
 * reset clears it.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

import org.openintent.filemanager.util.MimeTypeParser;
import org.openintent.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class ChromecastController extends BasePlayerController {

    /**
     * Comes from UILApplication and may be null; playback, volume and seek methods then return
     * early without touching any state.
     */
    private ChromeCastManager mCastManager = null;
    private MusicStationAPI mMusicStationAPI = null;
    // 0: remote streaming content, 1: local file
    private int mContentType = 0;
    /**
     * Receives the HandlerCallbackDefineValue codes as Message.what; while it is null, those
     * device events are dropped.
     */
    private Handler mHandlerCallback = null;

    private Context mContext;

    /**
     * Last position reported by the device through updateSeekbar; stop, reset and a reload after
     * an ended track set it back to 0.
     */
    private int mLastPlayedTime = 0;
    /**
     * Seek target from play(file, seekPos), which getCurrentPosition reports until the first
     * updateSeekbar clears it to -1, so the UI shows the target while the media loads. For
     * example, play(file, 30000) reports 30000 until the device answers.
     */
    private int mPlayThenSeekPos = -1;
    /**
     * Set when a track ends, stops or fails; it makes play() reload the current file from 0
     * instead of resuming.
     */
    private boolean            mEndReached = false;
    private boolean mDisconnectToResetCastManager = false;
    /**
     * Gate for next() and previous(): a switch closes it, and any non-playing device state, an
     * empty queue or resetPlayerStatus opens it again.
     */
    private boolean mOperationReady = true;
    /**
     * One-shot flag: the next play(file, seekPos) loads without autoplay and then clears it.
     */
    private boolean mPauseAfterPlayOnce = false;
    /**
     * Compared case-insensitively with the file extension; onFailed uses the result only to pick
     * which failure toast to show.
     */
    private static final String [] CHROMECAST_AUDIO_SUPPORT_FORMAT= {
              "mp3"
            , "mp4"
            , "aac"
            , "wav"
            , "webm"
    };
    /**
     * Filled from R.xml.mimetypes by getMimeTypes; it stays null if parsing throws.
     */
    private MimeTypes mMimeTypes;

    /**
     * mContext must be assigned before getMimeTypes, because that method reads the XML resource
     * through it.
     */
    public ChromecastController(Context context){
        mContext = context;
        mCastManager = UILApplication.getCastManager(context,false);
        mMusicStationAPI = CommonResource.getMusicStationAPI();

        getMimeTypes();
        init();
    }

    /**
     * Takes the initial volume from the device and registers the listener; without a cast manager
     * no device callbacks ever reach this controller.
     */
    private void init(){
        if (mCastManager != null) {
            this.mVolume = (int) mCastManager.getDeviceVolume();
            // mMediaCastListenerImpl is set by a field initializer, which runs before the
            // constructor body, so it is already non-null here.
            mCastManager.setCastListener(mMediaCastListenerImpl);
        }
    }

    /**
     * Inner listener whose callbacks write the outer controller's fields directly and forward
     * selected events to mHandlerCallback.
     */
    protected class MediaChromecastListener extends MediaCastListenerImpl{

        @Override
        public void onRemoteMediaInvoke() {
            DebugLog.log("onRemoteMediaInvoke: ");
            if(mHandlerCallback != null){
                // Only what is set on the message; the handler decides how to react.
                Message msg = Message.obtain();
                msg.what = HandlerCallbackDefineValue.CHROMECAST_REMOTE_MEDIA_INVOKE;
                mHandlerCallback.sendMessage(msg);
            }

        }
        @Override
        public void onDeviceConnected(CastDevice myCastDevice) {
            DebugLog.log("onDeviceConnected: ");
            mDisconnectToResetCastManager = false;
            if(mHandlerCallback != null){
                Message msg = Message.obtain();
                msg.what = HandlerCallbackDefineValue.CHROMECAST_DEVICE_CONNECTED;
                mHandlerCallback.sendMessage(msg);
            }
        }

        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("onDeviceDisconnected: ");
            // Set here and cleared in onDeviceConnected.
            mDisconnectToResetCastManager = true;
            if(mHandlerCallback != null){
                Message msg = Message.obtain();
                msg.what = HandlerCallbackDefineValue.CHROMECAST_DEVICE_DISCONNECTED;
                mHandlerCallback.sendMessage(msg);
            }
        }

        /**
         * Resets status to 3 first, which also cancels the refresh timer and opens the operation
         * gate. A nonzero operation shows resourceId as an error dialog. Operation 0 shows a toast
         * and moves on to the next track. Every failure ends by notifying the error listener with
         * (-2, 0).
         */
        @Override
        public void onFailed(String resourceId, int statusCode, int operation) {
            DebugLog.log("onFailed: msg = " + resourceId + " statusCode: " + statusCode + " operation: " + operation);

            resetPlayerStatus();
            // Operations 6 and 7 also drop the device connection.
            if(operation == 7 || operation == 6) {
                if(mCastManager!=null)
                    mCastManager.disconnect();
            }

            if(operation != 0){
                QBU_DialogManagerV2.showMessageDialog(mContext, mContext.getResources().getString(R.string.error), resourceId);
            } else {
                if(mCurrentAudioFile != null){
                    if (mMusicStationAPI != null && mContentType == 0) {
                        mMusicStationAPI.getStreamingURL(mCurrentAudioFile);
                    } else {
                        mCurrentAudioFile.getPath();
                    }

                    if(mCurrentAudioFile != null){
                        // An extension outside the list, such as "flac", gets failed_to_load; a
                        // listed one, such as "MP3" (matched case-insensitively), gets
                        // chromecast_on_failed.
                        if (!checkSupportFormat(mCurrentAudioFile.getExtension())){
                            CommonResource.toastMessage(mContext, mContext.getResources().getString(R.string.failed_to_load), Toast.LENGTH_SHORT);
                        }else{
                            CommonResource.toastMessage(mContext, mContext.getResources().getString(R.string.chromecast_on_failed), Toast.LENGTH_SHORT);
                        }
                    }else{
                        CommonResource.toastMessage(mContext, mContext.getResources().getString(R.string.chromecast_on_failed), Toast.LENGTH_SHORT);
                    }
                }
                // Automatic switch; it can pass the gate because resetPlayerStatus reopened it
                // just above.
                next(false);
            }

            if (mAudioPlayerErrorListener != null)
                mAudioPlayerErrorListener.onAudioError(-2, 0);
        }

        @Override
        public void updateSeekbar(int position, int duration) {
            // Real progress replaces the pending seek target, so getCurrentPosition switches to
            // device-reported time from now on.
            mLastPlayedTime = position;
            mPlayThenSeekPos = -1;
        }

        /**
         * Maps device states to local status and notifies the status listener only when the value
         * changes, so periodic refreshes don't repeat notifications.
         */
        @Override
        public void updateMediaStatus(int status) {

            if (status == MediaStatus.PLAYER_STATE_PLAYING) {
                // A playing report at or past the duration while local status is 1 counts as the
                // track's end. For example, with duration 200000 and position 200000, the next
                // track is started, or status 3 is set when none is left.
                if (getDuration() > 0 && getCurrentPosition() >= getDuration() && mAudioPlayerStatus == 1) {
                    if (hasNext()) {
                        onMediaPlayEnd();

                        // If next() loaded a track, refreshCastMediaItem has already set status 4;
                        // 6 overrides it so getCurrentPosition reports 0 until the device plays
                        // again.
                        mAudioPlayerStatus = 6;
                        updatePlayerStatus(mAudioPlayerStatus);
                    } else
                        updatePlayerStatus(3);
                } else {
                    if (mAudioPlayerStatus != 1) {
                        updatePlayerStatus(1);
                    }
                    mAudioPlayerStatus = 1;
                }
            } else if (status == MediaStatus.PLAYER_STATE_PAUSED) {
                if (mAudioPlayerStatus != 2) {
                    updatePlayerStatus(2);
                }
                mAudioPlayerStatus = 2;
            } else if (status == 5) {
                if (mAudioPlayerStatus != 3) {
                    updatePlayerStatus(3);
                }
                mAudioPlayerStatus = 3;
            }

            // Until such a state arrives after a switch, further next()/previous() calls are
            // ignored.
            if (status != MediaStatus.PLAYER_STATE_PLAYING) // Any state other than playing resets mOperationReady
                mOperationReady = true;
        }

        @Override
        public void onMediaPlayEnd() {
            DebugLog.log("onMediaPlayEnd ");
            mEndReached = true;
            next(false);
        }
        @Override
        public void onVolumeChanged(double value) {
            // The fractional part is dropped; getCurrentVolume reads the device instead of this
            // mirror.
            mVolume = (int)value;
            if (mHandlerCallback != null) {
                Message msg = Message.obtain();
                msg.what = HandlerCallbackDefineValue.CHROMECAST_VOLUME_CHANGED;
                mHandlerCallback.sendMessage(msg);
            }
        }
        @Override
        public void onRemoteMediaPlayerMetadataUpdated(int itemID) {
            // Item IDs 1 and 3 stop local playback tracking and tell the handler that the content
            // changed elsewhere; any other ID just restarts the refresh timer.
            if (itemID == 1 || itemID == 3) {
                resetPlayerStatus();
                if (mHandlerCallback != null) {
                    Message msg = Message.obtain();
                    msg.what = HandlerCallbackDefineValue.CHROMECAST_CONTENT_CHANGE_BY_OTHER_DEVICE_OR_APP;
                    mHandlerCallback.sendMessage(msg);
                }
            } else {
                if(mCastManager != null) {
                    mCastManager.startRefreshTimer();
                }
            }

            DebugLog.log("onRemoteMediaPlayerMetadataUpdated: " + itemID);
        }
        @Override
        public void onRemoteMediaPlayerStatusUpdated(int itemID) {
            // Item ID 5 resets the local status to 3.
            if (itemID == 5) {
                resetPlayerStatus();
            }
            DebugLog.log("onRemoteMediaPlayerStatusUpdated: " + itemID);
        }
    }

    private MediaCastListenerImpl mMediaCastListenerImpl = new MediaChromecastListener();
    private AudioErrorListener mAudioPlayerErrorListener = null;
    private AudioPlayerStatusListener mAudioPlayerStatusListener = null;
    /**
     * Local status code, changed through updatePlayerStatus or directly in updateMediaStatus and
     * returned by getPlayerStatus.
     */
    private int mAudioPlayerStatus = 0;

    /**
     * The default of 50 is replaced by the device volume in init() when a cast manager exists.
     */
    private int mVolume = 50;

    /**
     * After an end, stop or failure, this reloads mCurrentAudioFile from position 0 with autoplay;
     * otherwise it sends play only if the device is not already playing.
     */
    @Override
    public void play() {
        DebugLog.log("play()");
        if(mCastManager==null) return;

        if (mEndReached) {
            mLastPlayedTime = 0;
            mPlayThenSeekPos = -1;
            refreshCastMediaItem(mCurrentAudioFile);
            mEndReached = false;
            mCastManager.loadMedia(true, 0);
            mCastManager.startRefreshTimer();
        } else if (mCastManager.getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING) {
            mCastManager.play();
            mCastManager.startRefreshTimer();
        }
    }

    @Override
    public void play(QCL_AudioEntry fileItem) {
        play(fileItem, 0);
    }

    /**
     * A null fileItem does nothing. Both position fields are set to seekPos before loading, so the
     * seek target is visible at once.
     */
    @Override
    public void play(QCL_AudioEntry fileItem, int seekPos) {
        if(mCastManager==null) return;

        if (fileItem != null) {
            DebugLog.log("play() fileItem: " + fileItem.getFileName() + "seekPos: " + seekPos);
            mLastPlayedTime = seekPos;
            mPlayThenSeekPos = seekPos;
            refreshCastMediaItem(fileItem);
            mEndReached = false;

            // Autoplay is off only when the pause-after-play flag is set.
            mCastManager.loadMedia(mPauseAfterPlayOnce != true, seekPos);
            mCastManager.startRefreshTimer();

            if (mPauseAfterPlayOnce) {
                mPauseAfterPlayOnce = false;
            }
        }
    }

    @Override
    public void pause() {
        if(mCastManager==null) return;
        mCastManager.pause();
        // Local status becomes 2 right away instead of waiting for the device's paused callback.
        updatePlayerStatus(2);
    }

    @Override
    public void stop() {
        stopMediaPlayer();
    }

    /**
     * Rapid presses are ignored while a previous switch is still pending. When there is no
     * previous file the gate reopens, and status becomes 3 unless the device is playing.
     */
    @Override
    public void previous() {
        if(mOperationReady == false)
            return;
        mOperationReady = false;
        QCL_AudioEntry fileItem = getPreviousFile();
        if (fileItem != null) {
            DebugLog.log("Previous Audio File: " + fileItem.getFileName());
            play(fileItem);
        } else {
        	mOperationReady = true;

        	if (!isPlaying()) {
                updatePlayerStatus(3);
            }
        }
    }

    @Override
    public void next() {
        next(true);
    }

    /**
     * true comes from the public next(); false comes from end-of-track and failure handling. The
     * value is passed to getNextFile.
     */
    private void next(boolean isManualSwitch) {
        if(mOperationReady == false)
            return;
        mOperationReady = false;
        QCL_AudioEntry fileItem = getNextFile(isManualSwitch);
        if (fileItem != null) {
            DebugLog.log("Next Audio File: " + fileItem.getFileName());
            play(fileItem);
        } else {
            mOperationReady = true;
            if (!isPlaying()) {
                updatePlayerStatus(3);
            }
        }
    }

    @Override
    public void volumeUp() {
    }

    @Override
    public void volumeDown() {
    }

    /**
     * Empties the queue and the manager's media state and sets status 0; mCurrentAudioFile is left
     * unchanged.
     */
    @Override
    public void reset() {
        if (mCastManager == null) {
            return;
        }

        if (mAudioList != null) {
            mAudioList.clear();
        }
        mCastManager.clearMediaState();
        updatePlayerStatus(0);
    }

    @Override
    public void release() {
        if (mCastManager == null) {
            return;
        }
        // The listener is detached only after reset, so no later device callback can touch this
        // instance.
        reset();

        mCastManager.setCastListener(null);
    }

    @Override
    public void setPlayerStatusListener(AudioPlayerStatusListener listener) {
        mAudioPlayerStatusListener = listener;
    }

    @Override
    public void setErrorListener(AudioErrorListener listener) {
        mAudioPlayerErrorListener = listener;
    }

    @Override
    public void setVolume(int volume) {
        if(mCastManager==null) return;
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        if(volume > getMaxVolume()) volume = getMaxVolume();
        else if(volume < 0 ) volume = 0;
        mCastManager.setVolume(volume);
    }

    @Override
    public int getMaxVolume(){
        return 100;
    }

    /**
     * Seeks the device to the end, drops the current file and sets status 3 through
     * resetPlayerStatus.
     */
    @Override
    public void clearPlaylist() {
        if (mAudioList != null)
            mAudioList.clear();
        seekToEnd();
        mCurrentAudioFile = null;
        resetPlayerStatus();
    }

    @Override
    public int seek(int timePos) {
    	if(mCastManager==null) return 0;
    	// The result is always 0; the new position arrives later through updateSeekbar.
    	mCastManager.seek(timePos);
    	return 0;
    }

    @Override
    public boolean canSeek(){
        return true;
    }

    @Override
    public void connectDevice(String deviceId, String deviceName) {
    }

    @Override
    public void disconnectDevice(String deviceId, String deviceId2) {
    }

    @Override
    public int getPlayerStatus() {
        return mAudioPlayerStatus;
    }

    /**
     * Parsed from the entry's play time string; null or empty gives 0, and non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    @Override
    public int getDuration() {
        if (mCurrentAudioFile != null) {
            String audioPlayTime = mCurrentAudioFile.getAudioPlayTime();
            if (audioPlayTime != null && !audioPlayTime.equals(""))
                return Integer.parseInt(audioPlayTime);
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Status 6 is set between one track's end and the next one playing, so position reads 0
        // instead of the old track's time.
        if (mAudioPlayerStatus == 6) {
            return 0;
        }
        // A seekPos of 0 falls through to mLastPlayedTime, which play() has also set to 0.
        if (mPlayThenSeekPos > 0)
            return mPlayThenSeekPos;
        else
            return mLastPlayedTime;
    }

    @Override
    public int getCurrentVolume() {
        if (mCastManager == null) {
            return 0;
        }
        return (int)mCastManager.getDeviceVolume();
    }

    @Override
    public QCL_AudioEntry getCurrentPlaybackFile() {
        // When nothing is current, the first queued entry is returned.
        if (mCurrentAudioFile == null && mAudioList.size() > 0) {
            return mAudioList.get(0);
        }
        return mCurrentAudioFile;
    }

    @Override
    public ArrayList<QCL_AudioEntry> getPlaylist() {
        if (mAudioList == null) {
            mAudioList = new AudioPlayList();
        }
        return mAudioList.getCurrentPlaylist();
    }

    @Override
    public void changeAudioListData(int index, QCL_AudioEntry fileItem) {
        if (mAudioList != null)
            mAudioList.set(index, fileItem);
    }

    /**
     * With addindex 1 the current file is found by identity. With 5 items and current at index 2,
     * items go in at 3. If current is last, MAX_VALUE is clamped by addToPlayList to an append. If
     * current is not found, they go in at 0.
     */
    @Override
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> audioEntryArrayList, int addindex) {
        synchronized (this) {
            // 1: insert after the current file, 0: insert at the start, otherwise append
            if (addindex == 1) {
                int playingIndex = -1;
                if (mAudioList != null) {
                    if (mCurrentAudioFile != null) {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mCurrentAudioFile == mAudioList.get(i)) {
                                playingIndex = i;
                                break;
                            }
                        }
                    }

                    if (playingIndex + 1 < mAudioList.size())
                        addToPlayList(audioEntryArrayList, playingIndex + 1);
                    else
                        addToPlayList(audioEntryArrayList, mAudioList.size() == 0 ? 0 : Integer.MAX_VALUE);

                }
            } else if (addindex == 0) {
                addToPlayList(audioEntryArrayList, 0);
            } else {
                addToPlayList(audioEntryArrayList, Integer.MAX_VALUE);
            }
            // The listener gets change type 65536 after each insertion.
            notifyChange(65536);
        }
    }

    /**
     * Each entry removes the last identical reference in the queue. If the current file is
     * removed, the item now at its index plays: for [A,B,C] with B current, deleting B plays C,
     * and deleting current C plays A because playItem wraps to 0.
     */
    @Override
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> audioEntryArrayList) {
        synchronized (this) {

            int playingIndex = -1;

            if (audioEntryArrayList != null && audioEntryArrayList.size() > 0) {
                for (QCL_AudioEntry fileItem : audioEntryArrayList) {
                    for (int i = mAudioList.size() - 1; i >= 0; i--) {
                        if (fileItem == mAudioList.get(i)) {
                            mAudioList.remove(i);
                            if (fileItem == mCurrentAudioFile) {
                                playingIndex = i;
                            }
                            break;
                        }
                    }
                }
            }
            // If the queue is emptied, clearPlaylist resets state, and playItem then stops the
            // player because the list is empty.
            if (mAudioList.size() == 0) {
                clearPlaylist();
            }

            if (playingIndex > -1)
                playItem(playingIndex);

        }
    }

    /**
     * Replaces the queue, rebuilds the random order around fileItem when mCurrentShuffleStatus is
     * 1, then loads fileItem at seekPos.
     */
    @Override
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> playlist, QCL_AudioEntry fileItem, int seekPos) {
        if (mAudioList != null)
            mAudioList.clear();
        addToPlayList(playlist, 0);

        if (mCurrentShuffleStatus == 1) {
            resetRandomAudioList(fileItem);
        }

        play(fileItem, seekPos);
    }
    @Override
    public boolean isPlaying() {
        if (mCastManager == null)
            return false;

        // Asks the device for its state instead of trusting the local status code.
        if (mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean isPlayerStatusReady() {
        return true;
    }

    @Override
    public boolean isNowPlayinglistReady() {
        return true;
    }
    @Override
    public void initController() {
        // Takes the current MusicStationAPI again, so streaming URLs use whatever instance
        // CommonResource holds now.
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    @Override
    public void setHandlerCallback(Handler handlerCallback) {
        mHandlerCallback = handlerCallback;
    }
    @Override
    public void initStatus() {
    }
    @Override
    public void deinitStatus() {
    }

    public void setContext(Context context) {
    	mContext = context;
    }

    @Override
    public void setPauseAfterPlayOnce(Boolean pause) {
        mPauseAfterPlayOnce = pause;
    }

    private void seekToEnd() {
        if (mCastManager != null) {
            mCastManager.seekToEnd();
        }
    }

    /**
     * Makes fileItem current and sets status 4. It picks a streaming URL for remote entries or the
     * file path for local ones, routes both media and image URLs through the transfer HTTP server,
     * and gives the item and its duration to the manager. loadMedia must follow for playback to
     * start.
     */
    private void refreshCastMediaItem(QCL_AudioEntry fileItem) {
        if (fileItem != null) {
            mCurrentAudioFile = fileItem;
            updatePlayerStatus(4);
            if(!fileItem.isLocalFile()){
                  mContentType = 0;
             }else{
                 mContentType = 1;
             }

            String title = fileItem.getFileName();
            String url;
            // The streaming URL is used only for non-local entries when an API exists; otherwise
            // the raw file path is sent.
            if (mMusicStationAPI != null && mContentType == 0) {
                url = mMusicStationAPI.getStreamingURL(fileItem);
            } else {
                url = fileItem.getFilePath();
            }

            // The type is looked up from the file name's extension in the parsed mimetypes table.
            String mimeType = mMimeTypes.getMimeType(title);
            
            String imageUrl = fileItem.getImagePath();
            if (mMusicStationAPI != null && mContentType == 0) {
                imageUrl = mMusicStationAPI.getImagePathUri(imageUrl, true);
            }

            String audioPlayTime = fileItem.getAudioPlayTime();
            // Null or empty play time gives a duration of 0.
            long duration = Long.parseLong((audioPlayTime == null || audioPlayTime.equals("")) ? "0" : audioPlayTime);
            String serverId = "";
            if(null != mMusicStationAPI){
            	serverId = mMusicStationAPI.getServerId();
            }
            
            CastMediaItem cmi = new CastMediaItem();
            cmi.setTitle(title);
            
            
            // If this returns a different string, the URL was rewritten to the transfer server,
            // which decides the content type below.
            String ChromecastUrl = CommonResource.getChromecastUrlFromTransferHttpServer(mContext, url, serverId);
            cmi.setFileUrl(ChromecastUrl);
            cmi.setMimeaType(mimeType);
            cmi.setImageUrl(CommonResource.getChromecastUrlFromTransferHttpServer(mContext, imageUrl, serverId));

            DebugLog.log("title: " + title);
            DebugLog.log("url: " + url);
            DebugLog.log("mimeType: " + mimeType);
            DebugLog.log("imageUrl: " + imageUrl);
            DebugLog.log("mContentType: " + mContentType);
            
            
            // A URL served through the transfer HTTP server is always sent as remote content
            if(!ChromecastUrl.equals(url)){
               
            	if (mCastManager != null) {
                    mCastManager.setPlayMediaContent(cmi, 0);
                }
                
             }else{
                 if (mCastManager != null) {
                     mCastManager.setPlayMediaContent(cmi, mContentType);
                 }
             }
            
            if (mCastManager != null) {
                mCastManager.setMediaDuration(duration);
            }
        }
    }

    /**
     * Any parse or I/O exception is only logged, leaving mMimeTypes null; the resource parser is
     * closed in every case.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
    	
        try {
        	mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
        	DebugLog.log(e);
        } catch (IOException e) {
        	DebugLog.log(e);
        } catch (Exception e) {
        	DebugLog.log(e);
        } finally {
        	in.close();
        }
    }

    /**
     * Sends stop only when the device is playing, paused or buffering, but always sets local
     * status 3. mEndReached makes the next play() reload from 0.
     */
    private synchronized void stopMediaPlayer() {
        if(mCastManager == null)
            return;
        DebugLog.log("stopMediaPlayer()");

        mEndReached = true;
        mLastPlayedTime = 0;
        if (mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED || mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
            mCastManager.stop();
        }
        updatePlayerStatus(3);
    }

    /**
     * Inserts the items in order at consecutive positions. A negative index becomes 0 and an index
     * past the end becomes the size, so with 5 items MAX_VALUE inserts at 5. Capacity is ensured
     * first because that also creates the list when it is null.
     */
    private void addToPlayList(ArrayList<QCL_AudioEntry> fileItems, int index) {
        int audioItemSz = fileItems.size();
        int listSize;

        if (index < 0) {
            index = 0;
            listSize = 0;
        } else if (mAudioList != null) {
            listSize = mAudioList.size();
        } else {
            listSize = 0;
        }

        ensurePlayListCapacity(listSize + audioItemSz);

        if (index > listSize) {
            index = listSize;
        }

        for (int i = 0; i < audioItemSz; i++) {
            mAudioList.add(index + i, fileItems.get(i));
        }
    }

    /**
     * Creates the queue lazily; capacity grows only when the target exceeds the current size.
     */
    private void ensurePlayListCapacity(int size) {
        if (mAudioList == null)
            mAudioList = new AudioPlayList();
        if (size > mAudioList.size())
            mAudioList.ensureCapacity(size);
    }

    private void notifyChange(int type) {
        if (mAudioPlayerStatusListener != null)
            mAudioPlayerStatusListener.notifyChange(type);
    }

    /**
     * Indexes past the end wrap to 0; a negative index or an empty queue stops the player.
     */
    private void playItem(int index) {
        if (mAudioList.size() > 0) {

            if (index >= 0) {
                if (index >= mAudioList.size())
                    index = 0;
                play(mAudioList.get(index));
            } else {
                stopMediaPlayer();
            }
        } else {
            stopMediaPlayer();
        }
    }

    /**
     * Always notifies, even when the value is unchanged; updateMediaStatus checks for a change
     * before calling.
     */
    private void updatePlayerStatus(int newStatus) {
            mAudioPlayerStatus = newStatus;
            if (mAudioPlayerStatusListener != null) {
                mAudioPlayerStatusListener.onPlayerStatusChanged(newStatus);
            }
    }

    /**
     * Shared by failure, external content change and playlist clearing: it cancels the refresh,
     * marks the track ended, zeroes the position, opens the gate and sets status 3.
     */
    private void resetPlayerStatus() {
        if(mCastManager!=null) {
            mCastManager.cancelRefreshTimer(); // Stop the periodic status refresh from the Chromecast.
        }
        mEndReached = true;
        mLastPlayedTime = 0;
        mOperationReady = true;
        updatePlayerStatus(3);
    }

    /**
     * Linear case-insensitive scan; a null extension matches nothing, because
     * equalsIgnoreCase(null) returns false.
     */
    private boolean checkSupportFormat(final String extension){
        boolean isSupport = false;

        for (int i = 0; i < CHROMECAST_AUDIO_SUPPORT_FORMAT.length; i++) {
            if(CHROMECAST_AUDIO_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
                isSupport = true;
                break;
            }
        }

        return isSupport;

    }

}
