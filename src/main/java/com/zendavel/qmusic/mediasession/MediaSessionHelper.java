/*
 * Keeps one MediaSessionCompat behind a lazily created singleton, so outside controllers can drive
 * the app's player and see what it is playing. Commands from the session callback either become
 * synthetic media-button intents for a MediaButtonIntentReceiver or call AudioPlayerManager
 * directly. The update methods push metadata, cover art, queue and playback state, built by the
 * make* helpers, back to the session. initializeSession must run first: before it and after
 * release, the methods that touch the session return without effect. A voice search runs
 * PlayFromSearchTask, which gets a server session in the background and then starts a search;
 * mOperationTaskCallback receives the results and plays them as the new playlist.
 */
package com.zendavel.qmusic.mediasession;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.MediaButtonIntentReceiver;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionHelper {

    ////////////////////////////////////MediaSession control////////////////////////////////////////

    private static float defaultPlayBackSpeed = 1.0f;
    /**
     * Transport actions advertised by makePlayState; controllers generally offer only the actions
     * listed here. Error and default states carry no actions at all.
     */
    private static Long availableAction = PlaybackStateCompat.ACTION_STOP |
            PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_FAST_FORWARD |
            PlaybackStateCompat.ACTION_PLAY_PAUSE |
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    /**
     * Custom action ids shared by makeCustomActionState, which publishes the buttons, and
     * onCustomAction, which handles them, so the two sets of strings must stay identical.
     */
    private static final String EXTRA_ACTION_REPLAY = "extra_action_replay";
    private static final String EXTRA_ACTION_SHUFFLE = "extra_action_shuffle";
    private static final String EXTRA_ACTION_REPEAT = "extra_action_repeat";
    private static final int PendingItentUniqeRequestCode_MediaButton = 123456789;
    /**
     * A fixed request code makes each setUIActivity call reuse and update the same PendingIntent
     * instead of creating another one.
     */
    private static final int PendingItentUniqeRequestCode_SessionActivity = 5566978;
    private static final String TAG = "MediaSessionHelper -";

    /**
     * Null until initializeSession succeeds and again after releaseSessionResource; most methods
     * test it and quietly do nothing while it is null.
     */
    MediaSessionCompat mMediaSession = null;
    /**
     * Single sink for hardware buttons and transport commands, so both reach the player through
     * the same code path.
     */
    private MediaButtonIntentReceiver mReceiver = null;

    /**
     * Last entry whose metadata was published, as set by callers; makeMetaDataBuilder and
     * updateMetadataImage compare against it to skip repeated work.
     */
    private QCL_AudioEntry mLastPlayedAudioEntry = null;
    /**
     * List that onPlayFromMediaId indexes into; it holds the caller's reference, so later changes
     * to that list are visible here.
     */
    private ArrayList<QCL_AudioEntry> mLastShowingList = null;

    static MediaSessionHelper mInstance;

    /**
     * Creates the helper on first use; after release() clears mInstance, the next call returns a
     * fresh helper with no session.
     */
    public static MediaSessionHelper getInstance() {

        if (mInstance == null) {
            mInstance = new MediaSessionHelper();
        }

        return mInstance;
    }

    /**
     * Any previous session is released first, so calling this again replaces the session instead
     * of leaking it. An exception is logged and not rethrown, so callers should check
     * getMediaSession before relying on it.
     */
    public void initializeSession (final Context context, Class resClass) {

        try {

            if (mMediaSession != null){
                releaseSessionResource();
            }

            mReceiver = new MediaButtonIntentReceiver();
            ComponentName ClassObj = null;
            // With no resClass the session gets no media-button component, which matters only on
            // platforms that deliver buttons through that receiver.
            if (resClass != null) {
                ClassObj = new ComponentName(context.getPackageName(), resClass.getName());
            }else{
                DebugLog.log("You must provide your on mediaButtonBroadCastReciever to Support devices before android 5.0");
            }

            mMediaSession = new MediaSessionCompat(context, TAG + context.getPackageName(), ClassObj, null);

            // Without these flags the session would receive neither hardware buttons nor
            // transport-control calls.
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mMediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                    String intentAction = mediaButtonEvent.getAction();

                    // Only media-button intents are rerouted; anything else keeps the library's
                    // default handling.
                    if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                    // Returning true marks the button as consumed; false lets the system treat it
                    // as unhandled when no receiver exists.
                    if(mReceiver != null) {
                        Log.i("MediaSession Info", "getMediaBtnEvent!");
                        mReceiver.onReceive(context, mediaButtonEvent);
                        return true;
                    }

                    return false;

                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);

                    // The player may not exist yet when a controller starts playback, for example
                    // from a cold start, so it is initialized here on demand.
                    AudioPlayerManager audioPlayMng = AudioPlayerManager.getInstance();
                    if (audioPlayMng == null) {
                        audioPlayMng = AudioPlayerManager.initialize(context, null);
                    }

                    if (audioPlayMng == null) {
                        return;
                    }
                    // mediaId is read as an index into the last shown list. With five entries, "2"
                    // plays entry 2, "7" plays nothing, and a non-numeric id such as "abc" falls
                    // back to entry 0.
                    if (mLastShowingList != null && mLastShowingList.size() > 0){
                        QCL_AudioEntry crtAudioEntry = mLastShowingList.get(0);
                        try {
                            int target = Integer.parseInt(mediaId);
                            if (target > -1 && target < mLastShowingList.size()) {
                                crtAudioEntry = mLastShowingList.get(target);
                            } else {
                                return;
                            }
                        }catch(NumberFormatException e){
                            DebugLog.log("mediaId is not index");
                        }
                        audioPlayMng.changePlaylistAndPlay(null, mLastShowingList, crtAudioEntry, 0, null, false);
                    }

                }

                @Override
                public void onSkipToQueueItem(long id) {

                    // The queue id is the list index assigned in updateQueue, so it maps straight
                    // back into the now-playing list. An id at or beyond the list size plays the
                    // first entry.
                    AudioPlayerManager audioPlayMng = AudioPlayerManager.getInstance();
                    if (audioPlayMng != null) {
                        ArrayList<QCL_AudioEntry> audioPlayinglist = audioPlayMng.getNowPlayingList();
                        if (audioPlayinglist != null && audioPlayinglist.size() > 0) {
                            QCL_AudioEntry currentAudioEntry = audioPlayinglist.get(0);
                            if (id < audioPlayinglist.size()) {
                                currentAudioEntry = audioPlayinglist.get((int) id);
                            }
                            audioPlayMng.changePlaylistAndPlay(null, audioPlayinglist, currentAudioEntry, 0, null, false);
                        }
                    }

                    DebugLog.log("MediaSessionCallback: onSkipToQueueItem, queueId=" + id);
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {

                    super.onPlayFromSearch(query, extras);

                    // The media focus extra tells whether the user asked for an album, an artist
                    // or a song; PlayFromSearchTask uses it to choose the search field.
                    String mediaType = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
                    DebugLog.log("Voice search keyword:" + query + ", media type:" + mediaType);

                    // Network login and search cannot run on the callback thread, so they go to an
                    // AsyncTask.
                    new PlayFromSearchTask(context, query, mediaType).execute();

                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    // Transport commands are turned into key presses so the receiver handles them
                    // exactly like hardware buttons.
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }

                @Override
                public void onStop() {
                    super.onStop();
                    sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_STOP);
                }

                @Override
                public void onCustomAction(String action, Bundle extras) {

                    super.onCustomAction(action, extras);

                    AudioPlayerManager audioPlayMng = AudioPlayerManager.getInstance();
                    if (audioPlayMng == null) {
                        return;
                    }

                    switch (action) {
                        case EXTRA_ACTION_REPEAT: {
                            // cycles through the three repeat modes
                            int currentRepeat = audioPlayMng.getRepeatMode();
                            // Advances through the modes that makeCustomActionState draws: 0 off,
                            // 1 repeat one, 2 repeat all; for example 2 becomes (2+1)%3 = 0, so it
                            // wraps back to off.
                            currentRepeat = (currentRepeat + 1) % 3;
                            audioPlayMng.setRepeatMode(currentRepeat);
                        }
                        break;
                        case EXTRA_ACTION_REPLAY:
                            // Replay restarts the current track by seeking to the start rather
                            // than going back a track.
                            audioPlayMng.seek(0);
                            break;
                        case EXTRA_ACTION_SHUFFLE: {
                            // toggles shuffle on and off
                            int currentShuffle = audioPlayMng.getShuffleMode();
                            // With two modes, 1 becomes (1+1)%2 = 0 and 0 becomes 1.
                            currentShuffle = (currentShuffle + 1) % 2;
                            audioPlayMng.setShuffleMode(currentShuffle);
                        }
                        break;
                        default:
                            break;
                    }

                }

                // Sends a key-down and then a key-up for the same key, the way a physical press
                // arrives. Nothing is sent when no receiver exists.
                private void sendMediaButtonEvent (int key) {

                    if (mReceiver != null) {
                        Intent mediaButtonEvent = null;
                        KeyEvent keyEvent = null;

                        keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
                        mediaButtonEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonEvent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                        mReceiver.onReceive(context, mediaButtonEvent);

                        keyEvent = new KeyEvent(KeyEvent.ACTION_UP, key);
                        mediaButtonEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonEvent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                        mReceiver.onReceive(context, mediaButtonEvent);

                    }

                }

            });

            DebugLog.log("initializeSession success!");

        } catch(Exception e) {
            DebugLog.log("Create MediaSession Fail, some of the parameters are null or illeagal");
        }

    }

    /**
     * Null before initializeSession and after release.
     */
    public MediaSessionCompat getMediaSession () {
        return mMediaSession;
    }

    /**
     * Must be called before a controller plays by media id, because onPlayFromMediaId reads only
     * this list.
     */
    public void setLastShowingList (ArrayList<QCL_AudioEntry> inputList){
        mLastShowingList = inputList;
    }

    public void setLastAudioEntry (QCL_AudioEntry inputAudioEntry) {
        mLastPlayedAudioEntry = inputAudioEntry;
    }

    /**
     * Opening the session's activity starts destinationClass, carrying the server as an extra when
     * one is given. Without a session the call does nothing.
     */
    public void setUIActivity (Class destinationClass, Context context, QCL_Server server) {

        if (mMediaSession == null) {
            return;
        }

        Intent intent = new Intent(context, destinationClass);
        if (server != null) {
            intent.putExtra("server", server);
        }
        PendingIntent pi = PendingIntent.getActivity(context, PendingItentUniqeRequestCode_SessionActivity, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mMediaSession.setSessionActivity(pi);

    }

    public void updateMetaData (ArrayList<MediaMetadataCompat> mediaMetadata) {

        if(mMediaSession == null){
            return;
        }

        if (!mMediaSession.isActive()) {
            mMediaSession.setActive(true);
        }

    }

    /**
     * Activates the session before the first metadata so controllers treat it as the current media
     * session.
     */
    public void updateMetaData (MediaMetadataCompat mediaMetadata) {

        if(mMediaSession == null){
            return;
        }

        if (!mMediaSession.isActive()) {
            mMediaSession.setActive(true);
        }

        mMediaSession.setMetadata(mediaMetadata);
    }

    /**
     * Activates the session if needed, like updateMetaData; a null state is still passed to the
     * session, but only a non-null one is logged.
     */
    public void updatePlayerState (PlaybackStateCompat priPlayerState) {

        if(mMediaSession == null){
            return;
        }

        if (!mMediaSession.isActive()) {
            mMediaSession.setActive(true);
        }

        mMediaSession.setPlaybackState(priPlayerState);

        if (priPlayerState != null) {
            DebugLog.log("updatePlayerState -- playSate:" + priPlayerState.getState());
        }

    }

    /**
     * Adds cover art to crtBuilder and publishes it: synchronously for local files, and through
     * MetadataImageLoadingListener for remote covers. It returns early when the cover URL equals
     * the last played entry's, since that art is already shown. targetEntry must not be null
     * because its URL is dereferenced.
     */
    public void updateMetadataImage (Context context, QCL_AudioEntry targetEntry, MediaMetadataCompat.Builder crtBuilder) {

        if(crtBuilder == null){
            return;
        }

        String crtCoverUrl = CommonResource.generateCoverUrl(context, targetEntry, true);

        if (crtCoverUrl.equals(CommonResource.generateCoverUrl(context, mLastPlayedAudioEntry, true))) {
            return;
        }

        if (targetEntry.isLocalFile()){
            // A stored thumbnail in the download database is tried first; the audio file's
            // embedded picture is read only when none is stored.
            DownloadedAudioDatabaseManager dbManager = new DownloadedAudioDatabaseManager(context);
            MediaMetadataRetriever mediaMgr = new MediaMetadataRetriever();
            Bitmap thumbImage = dbManager.getImageBitmap(targetEntry);

            if(thumbImage == null){
                try {
                    // The file location is built as path plus "/" plus name; any read or decode
                    // error is logged, and the default artwork is used instead.
                    mediaMgr.setDataSource(targetEntry.getPath() + "/" + targetEntry.getName());
                    byte[] pictureData = mediaMgr.getEmbeddedPicture();
                    if (pictureData != null) {
                        thumbImage = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                    }
                }catch(Exception e){
                    DebugLog.log(e.toString());
                }
            }

            // The retriever is released whether or not it was used, and a failure here is only
            // logged.
            try {
                mediaMgr.release();
            }catch(Exception e){
                DebugLog.log(e.toString());
            }

            if (thumbImage != null){
                crtBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, thumbImage);
            }else{
                crtBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_bg));
            }

            updateMetaData(crtBuilder.build());
        }else {    // remote cloud audio file

            // An empty URL means no cover exists, so the bundled background is published at once
            // instead of starting a load.
            if (crtCoverUrl.isEmpty()) {    // NO cover image
                crtBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_bg));
                updateMetaData(crtBuilder.build());
                return;
            }

            // The load is asynchronous; the metadata without art is not published here, only by
            // the listener once the load succeeds or fails.
            DisplayImageOptions options = CommonResource.getDisplayImageOption(targetEntry, 6, true);
            CommonResource.getImageLoaderInstance(context).loadImage(crtCoverUrl,
                    CommonResource.getCahceFileNameImageThumbSha256(targetEntry, true), options,
                    new MetadataImageLoadingListener(crtBuilder));
        }

    }

    /**
     * Receives the results of the voice-search task. A non-zero action result or an empty list
     * changes nothing; otherwise the results replace the playlist, and playback starts from the
     * first hit.
     */
    protected OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {

        }
        @Override
        public void onCompleted(OperationTaskResult result) {

            if(result.getActionResult() != 0){
                return;
            }

            if (result.getAudioListInfo() != null){
                ArrayList<QCL_AudioEntry> audioEntryList = result.getAudioListInfo().getAudioEntryList();
                if (audioEntryList != null && (!audioEntryList.isEmpty())) {
                    AudioPlayerManager audioPlayMng = AudioPlayerManager.getInstance();
                    audioPlayMng.changePlaylistAndPlay(null, audioEntryList, audioEntryList.get(0), 0, null, false);
                }
            }

        }
        @Override
        public void onCancelled() {

        }

    };

    /**
     * Finishes the remote branch of updateMetadataImage by adding the downloaded bitmap, or the
     * default one, to the builder it captured and publishing it.
     */
    private class MetadataImageLoadingListener implements ImageLoadingListener {
        MediaMetadataCompat.Builder crtBuilder = null;
        public MetadataImageLoadingListener(MediaMetadataCompat.Builder builder) {
            crtBuilder = builder;
        }

        @Override
        public void  onLoadingStarted(String  imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            // Loading the default drawable needs the view's context for resources, so with no view
            // nothing is published on failure.
            if(crtBuilder == null || view == null){
                return;
            }

            Bitmap defaultImageBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.android_auto_bg);
            crtBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, defaultImageBitmap);
            // Goes through getInstance, so if the helper was released meanwhile, the fresh
            // instance has no session and the update is dropped.
            MediaSessionHelper.getInstance().updateMetaData(crtBuilder.build());

        }
        @Override
        public void onLoadingComplete(String  imageUri, View view, Bitmap loadedImage) {

            if(crtBuilder == null){
                return;
            }

            crtBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, loadedImage);
            MediaSessionHelper.getInstance().updateMetaData(crtBuilder.build());
        }

        @Override
        public void onLoadingCancelled(String  imageUri, View view) {
        }
    }

    /**
     * Rebuilds the whole queue from nowPlayingList, with each queue id equal to the item's index,
     * the same number that onSkipToQueueItem and makePlayState's activePosition use. A null list
     * leaves the current queue unchanged.
     */
    public void updateQueue (Context context, ArrayList<QCL_AudioEntry> nowPlayingList){

        if(mMediaSession == null){
            return;
        }

        if (nowPlayingList != null){

            List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();

            for (int index = 0; index < nowPlayingList.size(); index++) {

                QCL_AudioEntry crtAudio = nowPlayingList.get(index);


                int queueId = index;
                String title = crtAudio.getTitle();
                // Entries without a title fall back to their file name, as in makeMetaDataBuilder.
                if(crtAudio.getTitle().isEmpty()){
                    title = crtAudio.getName();
                }

                MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder().setMediaId(crtAudio.getSongID())
                        .setTitle(title)
                        .setSubtitle(crtAudio.getArtist()).build();

                queueItems.add(new MediaSessionCompat.QueueItem(desc, queueId));
            }

            mMediaSession.setQueue(queueItems);
            mMediaSession.setQueueTitle(context.getString(R.string.str_now_playing));
        }

    }

    /**
     * Reads the state back through the session's controller; null when there is no session or no
     * state has been set.
     */
    public PlaybackStateCompat getPlaybackState(){
        PlaybackStateCompat state = null;

        if(mMediaSession != null){
            state = mMediaSession.getController().getPlaybackState();
        }

        return state;
    }

    /**
     * Also clears the singleton, so a later getInstance starts from scratch and initializeSession
     * must run again.
     */
    public void release () {
        releaseSessionResource();
        mInstance = null;

    }

    private void releaseSessionResource () {

        if (mMediaSession != null) {
            DebugLog.log("releaseSessionResource!!");
            // The session is deactivated before it is released and nulled, so controllers stop
            // treating it as current and later updates become no-ops.
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }

    }

    /**
     * Returns an empty builder for a null entry, which also forgets the last played entry. It
     * returns null when given the same object as mLastPlayedAudioEntry, which signals that nothing
     * needs rebuilding, so callers must handle null. The match is by reference, so an equal but
     * distinct entry is rebuilt.
     */
    public MediaMetadataCompat.Builder makeMetaDataBuilder(QCL_AudioEntry audioInfo){

        if(audioInfo == null){
            mLastPlayedAudioEntry = null;
            return new MediaMetadataCompat.Builder();
        }

        if(audioInfo == mLastPlayedAudioEntry){
            return null;
        }

        long duration = 0;
        String title = audioInfo.getTitle();

        if(title.isEmpty()){
            title = audioInfo.getName();
        }

        try {
            // The play time is preferred and the duration is the fallback. For example, a play
            // time of "245" gives 245, while an empty play time with a duration of "3:05" fails to
            // parse and gives 0.
            if(audioInfo.getAudioPlayTime() != null && (!audioInfo.getAudioPlayTime().isEmpty())){
                duration = Long.parseLong(audioInfo.getAudioPlayTime());
            }else {
                duration = Long.parseLong(audioInfo.getDuration());
            }
        }catch (Exception e){
            duration = 0;
        }

        MediaMetadataCompat.Builder builder =  new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audioInfo.getSongID())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audioInfo.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, audioInfo.getArtist())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 0)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);

        return builder;
    }

    /**
     * The timestamp is taken from elapsedRealtime so controllers can advance the shown position
     * from playTime at defaultPlayBackSpeed. activePosition is the queue index from updateQueue.
     */
    public PlaybackStateCompat makePlayState(int playState, long playTime, int activePosition){
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(availableAction);
        builder.setState(playState, playTime, defaultPlayBackSpeed, SystemClock.elapsedRealtime());
        builder.setActiveQueueItemId(activePosition);
        return builder.build();
    }

    /**
     * Error state at position 0 and speed 0 with no actions, so controllers show the message and
     * offer no transport buttons.
     */
    public PlaybackStateCompat makePlayStateWithError(String errorMsg){
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setState(PlaybackStateCompat.STATE_ERROR, 0, 0.0f);
        builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMsg);
        return builder.build();
    }

    /**
     * Neutral state with no actions, at position 0 and speed 0.
     */
    public PlaybackStateCompat makePlayStateWithDefault(){
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0.0f);
        return builder.build();
    }

    /**
     * Copies a playback state and adds replay, shuffle and repeat buttons whose icons show the
     * given modes. A null state falls back to the session's current state, and if that is also
     * null the method returns null.
     */
    public PlaybackStateCompat makeCustomActionState(
            Context crtCon,
            PlaybackStateCompat PlaybackState,
            int shuffleMode,
            int repeatMode
    ){

        PlaybackStateCompat inputState = PlaybackState;
        PlaybackStateCompat returnPlaybackState = null;

        if(inputState == null){
            inputState = mMediaSession.getController().getPlaybackState();
        }

        if(inputState == null){
            return null;
        }

        boolean isDarkTheme = false;
        // Night mode selects the white icon variants, and the dark variants are used otherwise.
        if (crtCon!=null && (crtCon.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            isDarkTheme = true;
        }

        inputState.getCustomActions().clear();

        int replayIcon = isDarkTheme?R.drawable.ic_action_replay_w:R.drawable.ic_action_replay_b;
        // Without a context the labels fall back to fixed English text.
        String replayCustomActionName = crtCon==null?"Replay":crtCon.getResources().getString(R.string.str_replay);

        String shuffleCustomActionName = crtCon==null?"Shuffle":crtCon.getResources().getString(R.string.str_shuffle);
        String repeatCustomActionName = crtCon==null?"Repeat":crtCon.getResources().getString(R.string.str_repeat);

        // -1 marks a mode with no icon; such a mode gets no button. For example, shuffle 1 in
        // night mode gets ic_action_shuffle_w, while shuffle 5 gets no shuffle button.
        int shuffleRes = -1;
        int repeatRes = -1;

        switch(shuffleMode){
            case 0:    // shuffle disabled
                shuffleRes = R.drawable.ic_action_shuffle_disable;
                break;
            case 1:    // shuffle enabled
                shuffleRes = R.drawable.ic_action_shuffle_b;

                if(isDarkTheme){
                    shuffleRes = R.drawable.ic_action_shuffle_w;
                }
                break;
            }

        switch (repeatMode){
            case 2:    // repeat all
                repeatRes = R.drawable.ic_actionrepeat_b;

                if(isDarkTheme){
                    repeatRes = R.drawable.ic_actionrepeat_w;
                }

                break;
            case 0:    // repeat disabled
                repeatRes = R.drawable.ic_actionrepeat_disable;
                break;

            case 1:    // repeat one
                repeatRes = R.drawable.ic_repeat_one_b;

                if(isDarkTheme){
                    repeatRes = R.drawable.ic_repeat_one_w;
                }

                break;
        }

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder(inputState);
        // Replay is always offered, whatever the modes are.
        builder.addCustomAction(EXTRA_ACTION_REPLAY, replayCustomActionName, replayIcon);

        if(shuffleRes != -1) {
            builder.addCustomAction(EXTRA_ACTION_SHUFFLE, shuffleCustomActionName, shuffleRes);
        }
        if(repeatRes != -1) {
            builder.addCustomAction(EXTRA_ACTION_REPEAT, repeatCustomActionName, repeatRes);
        }
        returnPlaybackState = builder.build();

        return returnPlaybackState;
    }

    /**
     * Gets a logged-in server session off the main thread for a voice query, then in onPostExecute
     * starts a search whose results go to mOperationTaskCallback.
     */
    private class PlayFromSearchTask extends AsyncTask<Void, Void, QCL_Session> {

        /**
         * Filled in by acquireSession; its error code must be 0 for the login to count.
         */
        QBW_CommandResultController ctx = new QBW_CommandResultController();
        Context context = null;
        String query = "";
        String mediaFocus = "";
        MusicStationAPI musicStationAPI = null;

        public PlayFromSearchTask(Context context, String query, String mediaType){
            this.context = context;
            this.query = query;
            // A missing focus becomes empty, so the contains checks in onPostExecute are never
            // made on null and simply match nothing.
            this.mediaFocus = mediaType == null ? "" : mediaType;
        }

        @Override
        protected QCL_Session doInBackground(Void... parms) {

            // Without a stored server no search can run, and null makes onPostExecute do nothing.
            QCL_Server qclServer = CommonResource.getFirstServer(context);

            if (qclServer == null) {
                return null;
            }

            musicStationAPI = CommonResource.getMusicStationAPI();

            try{

                // An existing API session that has a server is reused, skipping a new login.
                if (musicStationAPI != null && musicStationAPI.getSession() != null && musicStationAPI.getSession().getServer() != null) {
                    return  musicStationAPI.getSession();
                }

                musicStationAPI = new MusicStationAPI(context, qclServer);

                // Connection lists are cleared before a fresh login so it starts from an empty
                // list of connection attempts.
                qclServer.cleanAlreadyConnectList();
                qclServer.cleanConnectList();

                QBW_SessionManager smgr = QBW_SessionManager.getSingletonObject();
                // The session manager is initialized only once, with this API as its
                // authentication provider.
                if (!smgr.isInited())
                    smgr.init(new QBW_SessionManagerConfiguration.Builder(context).setAuthenticationAPI(musicStationAPI).setSupportRedirect(true).build());

                QCL_Session qclSession = smgr.acquireSession(qclServer,  ctx);
                // Login counts only with a session, a non-empty sid and error code 0. The session,
                // the updated server record, the auth info and the API are then stored for the
                // rest of the app.
                if (qclSession != null && (!qclSession.getSid().isEmpty()) && ctx.getErrorCode() == 0) {//login succeed.
                    CommonResource.setSessionInfo(new QCL_Session(qclSession));

                    QBW_ServerController serverController = new QBW_ServerController(context);
                    serverController.updateServer(qclSession.getServer().getUniqueID(), qclSession.getServer());

                    AuthLoginResultInfo resultInfo = (AuthLoginResultInfo) qclSession.getExtraInfo("AuthLoginResultInfo");
                    musicStationAPI.updateAuthLoginResultInfo(resultInfo);
                    CommonResource.setServerInfo(qclSession.getServer());
                    CommonResource.setMusicStationAPI(musicStationAPI);
                } else {
                    return null;
                }

                return qclSession;

            }catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(QCL_Session s) {
            super.onPostExecute(s);

            // A null session means the login failed or no server exists, so no search is started.
            if(s == null){
                return;
            }

            try {
                if (musicStationAPI != null && s != null && s.getServer() != null) {

                    QCL_Server server = s.getServer();
                    // The result decides between the advanced smart-filter search and the plain
                    // keyword search.
                    boolean isSupportAdvancedSearch = CommonResource.checkAPPVersionSupport(12, musicStationAPI) == 1;
                    OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST;

                    OperationTaskParam.Builder paramBuilder = new OperationTaskParam.Builder();
                    // Only the first page of up to 100 results is requested, and playback starts
                    // from its first item.
                    paramBuilder.setCurrentPage(1).setPageSize(100);

                    OperationTaskInitInfo initInfo = new OperationTaskInitInfo(context, server);

                    if (isSupportAdvancedSearch) {
                        actionCode = OperationTaskDefineValue.ActionCode.ADVANCED_SEARCH_FILE_LIST;
                        paramBuilder.setSortingDirection(QtsMusicStationDefineValue.SortingDirection.ASC);
                        SmartPlaylistConfig config = new SmartPlaylistConfig();

                        // The focus is matched by substring, with album checked before artist and
                        // audio. When none matches, the advanced search sends an empty filter
                        // config and the plain search sends no query type.
                        if(mediaFocus.contains("album")){
                            config.setAlbumFilter(query);
                            paramBuilder.setSortingType(QtsMusicStationDefineValue.MusicSortingType.TRACK);
                        }else if(mediaFocus.contains("artist")){
                            config.setArtistFilter(query);
                            paramBuilder.setSortingType(QtsMusicStationDefineValue.MusicSortingType.ALBUM);
                        }else if(mediaFocus.contains("audio")){
                            config.setTitleFilter(query);
                            paramBuilder.setSortingType(QtsMusicStationDefineValue.MusicSortingType.TITLE);
                        }

                        paramBuilder.setSmartListConfig(config);
                    }else{
                        paramBuilder.setQueryKeyword(query).setSearchingFragmentCase(CommonDefineValue.FragmentCase.NONE);

                        if(mediaFocus.contains("album")){
                            paramBuilder.setQueryType("album");
                        }else if(mediaFocus.contains("artist")){
                            paramBuilder.setQueryType("artist");
                        }else if(mediaFocus.contains("audio")){
                            paramBuilder.setQueryType("name");
                        }
                    }

                    OperationTaskParam taskParam = paramBuilder.build();

                    // Results arrive in mOperationTaskCallback, which replaces the playlist with
                    // them and plays the first hit.
                    OperationAsyncTask taskProcess = new OperationAsyncTask(initInfo, taskParam, mOperationTaskCallback);
                    taskProcess.execute(actionCode);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
