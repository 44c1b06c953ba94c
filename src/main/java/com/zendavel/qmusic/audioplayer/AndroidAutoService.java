/*
 * Serves a media browser tree with a fixed root of five browsable categories, remote song and
 * playlist lists fetched from the first saved server, and songs already downloaded to local
 * storage. onGetRoot prepares the shared player and starts a background session check.
 * onLoadChildren detaches each Result and answers it later from one of three paths: the root
 * builder, a remote list request whose GetListTaskCallback turns entries into items, or
 * GetOfflineSongsTask. When no session exists yet, LoginFirstServerTask logs in first and then
 * runs the remote path. mMusicStationAPI is shared by all paths and also published through
 * CommonResource, and playable items carry their index in the list given to
 * MediaSessionHelper.setLastShowingList.
 */
package com.zendavel.qmusic.audioplayer;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue.ActionCode;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Abstract base for a media browser service; subclasses can call the protected loadChildList with
 * their own callback to fetch the same lists.
 */
public abstract class AndroidAutoService extends MediaBrowserServiceCompat
{
    /**
     * Media IDs of the root categories; MEDIA_ID_ROOT marks the root itself. Any other ID that
     * reaches loadChildList is taken as a playlist link ID.
     */
    protected static final String MEDIA_ID_ROOT = "QMUSIC_ANDROID_AUTO_ROOT";
    protected static final String MEDIA_ID_PLAYLIST = "QMUSIC_ANDROID_AUTO_PLAYLIST";
    protected static final String MEDIA_ID_RANDOM_100 = "QMUSIC_ANDROID_AUTO_RANDOM_100";
    protected static final String MEDIA_ID_FREQUELTLY_PLAY= "QMUSIC_ANDROID_AUTO_FREQUENTLY_PLAY";
    protected static final String MEDIA_ID_RECENTLY_ADD= "QMUSIC_ANDROID_AUTO_RECENTLY_ADD";
    protected static final String MEDIA_ID_OFFLINE_SONG= "QMUSIC_ANDROID_AUTO_OFFLINE_SONG";

    /**
     * Upper bound on items built from one remote list; e.g. 450 entries give 300 items.
     */
    private static final int MAX_DESCRIPTION_ITEM_SIZE = 300;

    /**
     * Current API object for the first server; replaced by onGetRoot, onLoadChildren, the login
     * task and the session thread, and read by the list callback for SSL and the server ID.
     */
    protected MusicStationAPI mMusicStationAPI = null;
    /**
     * The one list request in flight; loadChildList cancels it before starting another.
     */
    protected OperationAsyncTask mOperationTask = null;
    private QBW_NASLoginHandler mNasLoginHandler = null;
    private boolean mCancelLogin = false;
    /**
     * First saved server as found by the latest onGetRoot; read by CheckSessionThread.
     */
    private QCL_Server mFirstServer = null;
    /**
     * Filled only from GET_PLAYLIST results and cleared whenever the root is loaded.
     */
    private List<MediaBrowserCompat.MediaItem> mMediaItemList;  // cached playlist items

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the release in onDestroy so the tunnel singleton is held for the whole life
        // of the service.
        TutkTunnelWrapper.acquireSingletonObject();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        TutkTunnelWrapper.releaseSingletonObject();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        // Browsing may start while no app screen has created the player manager, so it is created
        // here when absent.
        if(AudioPlayerManager.getInstance() == null)
        {
            AudioPlayerManager.initialize(this, null);
        }

        mFirstServer = CommonResource.getFirstServer(this);
        if(mFirstServer != null) {

            // Keeps the existing API object unless the first server changed; unique IDs are
            // compared without case.
            if(mMusicStationAPI == null || !mMusicStationAPI.getServer().getUniqueID().equalsIgnoreCase(mFirstServer.getUniqueID())) {
                mMusicStationAPI = new MusicStationAPI(this, mFirstServer);
            }

            // The session check runs on its own thread so onGetRoot returns at once; with no
            // network it is skipped, and a later remote browse without a session falls back to
            // LoginFirstServerTask.
            if(QCL_NetworkCheck.networkIsAvailable(this)){
                CheckSessionThread loginToFileManagementThread = new CheckSessionThread();
                loginToFileManagementThread.start();
            }

        }

        // The root is returned even when no server is saved, so offline songs stay browsable.
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {

        // Detaching lets every branch answer later from a background task; the paths below answer
        // through sendResult once their work finishes.
        result.detach();
        if (MEDIA_ID_ROOT.equals(parentId)) {
            // Dropping the cache here means the playlist category is fetched again after the user
            // returns to the root.
            mMediaItemList = null;
            loadRootList(result);
        } else {
            // Reads the API published by the login task or CheckSessionThread; when it is null or
            // has no session, the login task below runs first.
            mMusicStationAPI = CommonResource.getMusicStationAPI();
            // Offline songs are checked before any session test, so they load without a server
            // login.
            if(parentId.equals(MEDIA_ID_OFFLINE_SONG)){
                loadOfflineSongList(result);
            }else {
                if (mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
                    //online  playback
                    loadOnlineChildList(parentId, result);
                } else {
                    // no session yet: log in to the first server, then load the list
                    LoginFirstServerTask loginFirstServerTask = new LoginFirstServerTask(parentId, result);
                    loginFirstServerTask.execute();
                }
            }
        }
    }

    private void loadRootList(Result<List<MediaBrowserCompat.MediaItem>> result){
        // Masks uiMode to pick white icons in night mode and black ones otherwise.
        int nightMode=(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        boolean isDarkMode=(nightMode == Configuration.UI_MODE_NIGHT_YES);

        final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        int iconId = -1;
        String iconTitle = "";
        // The order of this array is the order of categories shown at the root.
        String cacheIcons[] = {MEDIA_ID_RANDOM_100, MEDIA_ID_FREQUELTLY_PLAY, MEDIA_ID_RECENTLY_ADD, MEDIA_ID_PLAYLIST, MEDIA_ID_OFFLINE_SONG};

        for(int i = 0; i < cacheIcons.length; i++) {
            switch (cacheIcons[i]) {
                case MEDIA_ID_FREQUELTLY_PLAY:
                    iconId = isDarkMode? R.drawable.ic_frequentely_play_w : R.drawable.ic_frequentely_play_b;
                    iconTitle =  getResources().getString(R.string.frequentely_play);
                    break;
                case MEDIA_ID_PLAYLIST:
                    iconId = isDarkMode? R.drawable.ic_playlist_w : R.drawable.ic_playlist_b;
                    iconTitle =  getResources().getString(R.string.playlist);
                    break;
                case MEDIA_ID_RANDOM_100:
                    iconId = isDarkMode? R.drawable.ic_shuffle_w : R.drawable.ic_shuffle_b;
                    iconTitle =  getResources().getString(R.string.str_random_100);
                    break;
                case MEDIA_ID_RECENTLY_ADD:
                    iconId = isDarkMode? R.drawable.ic_recently_imported_w : R.drawable.ic_recently_imported_b;
                    iconTitle =  getResources().getString(R.string.str_recently_added);
                    break;
                case MEDIA_ID_OFFLINE_SONG:
                    iconId = isDarkMode? R.drawable.ic_offline_songs_w : R.drawable.ic_offline_songs_b;
                    iconTitle =  getResources().getString(R.string.offline_songs);
                    break;
                default:
                    iconId = -1;
                    iconTitle = "";
                    break;
            }

            MediaDescriptionCompat.Builder builder =new MediaDescriptionCompat.Builder()
                    .setMediaId(cacheIcons[i])
                    .setTitle(iconTitle)
                    .setIconBitmap(BitmapFactory.decodeResource(getResources(), iconId));
            MediaDescriptionCompat description = builder.build();

            // Categories are browsable, so selecting one calls onLoadChildren with its media ID.
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
            mediaItems.add(item);
        }
        result.sendResult(mediaItems);
    }

    private  void loadOnlineChildList(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result){
        // Only the playlist category is served from cache, and only when a non-empty list was
        // stored; e.g. opening PLAYLIST twice without visiting the root fetches once.
        if(!parentId.equals(MEDIA_ID_PLAYLIST) || mMediaItemList == null || mMediaItemList.isEmpty()) {
            GetListTaskCallback callback = new GetListTaskCallback(result);
            loadChildList(parentId, mMusicStationAPI, callback);
        } else{
            result.sendResult(mMediaItemList);
        }
    }

    /**
     * Overload without a page size; it passes -1.
     */
    protected void loadChildList(String parentId, MusicStationAPI musicStationAPI, OperationTaskCallback callback) {
        loadChildList(parentId, musicStationAPI, callback, -1);
    }

    /**
     * Maps a media ID to an action, list mode and sort settings, then starts an OperationAsyncTask
     * whose callback gets the outcome. The session of musicStationAPI must be non-null, because
     * its server seeds the task.
     */
    protected void loadChildList(String parentId, MusicStationAPI musicStationAPI, OperationTaskCallback callback, int pageSize) {
        FragmentCase fragmentCase = FragmentCase.NONE;
        // GET_MUSIC_LIST stays for the frequently played and recently added categories, which only
        // change the fragment case and list mode.
        ActionCode actionCode = ActionCode.GET_MUSIC_LIST;
        MusicSortingType musicSortingType = MusicSortingType.DEFAULT;
        SortingDirection sortingDirection = SortingDirection.ASC;
        int listTypeMode = 0;

        switch (parentId) {
            case MEDIA_ID_RANDOM_100:
                actionCode = ActionCode.GET_RANDOM_SONG_LIST;
                break;
            case MEDIA_ID_FREQUELTLY_PLAY:
                fragmentCase = FragmentCase.FREQUENTELY_PLAY;
                listTypeMode = 12;
                break;
            case MEDIA_ID_RECENTLY_ADD:
                fragmentCase = FragmentCase.RECENTLY_ADDED;
                listTypeMode = 6;
                break;
            case MEDIA_ID_PLAYLIST:
                fragmentCase = FragmentCase.PLAYLIST;
                actionCode = ActionCode.GET_PLAYLIST;
                listTypeMode = 18;
                musicSortingType = MusicSortingType.TITLE;
                break;
            default:
                // Any other ID is a playlist link ID taken from a browsable item built in
                // GetListTaskCallback.
                fragmentCase = FragmentCase.PLAYLIST_SPECIFIC_DETAIL;
                actionCode = ActionCode.GET_PLAYLIST_DETAIL;
                listTypeMode = 10;
                break;
        }

        OperationTaskParam.Builder builder = new OperationTaskParam.Builder();
        if (listTypeMode != 0) {  // the random list uses no stored sort settings
            SharedPreferences sharedPref = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
            int defaultValue = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
            int defaultSortType = SortValueConverter.cvtMusicSortingTypeToInt(musicSortingType, fragmentCase);
            // Keys use the fragment case name, e.g. SortOrderPref-fragment-case:RECENTLY_ADDED;
            // missing keys fall back to ascending and to the type converted from the default
            // above, which is title for playlists.
            int tempSortOrder = sharedPref.getInt("SortOrderPref-fragment-case:" + fragmentCase, defaultValue);
            int tempSortType = sharedPref.getInt("SortTypePref-fragment-case:" + fragmentCase, defaultSortType);
            sortingDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(tempSortOrder);
            musicSortingType = SortValueConverter.cvtSortTypeIntToMusicSortingType(this, tempSortType, fragmentCase);
            builder.setListTypeMode(listTypeMode).setSortingType(musicSortingType)
                    .setSortingDirection(sortingDirection);
        }

        // Playlist details are addressed by link ID; random, frequently played and recently added
        // lists ask for the first page of 100, and the playlist overview gets neither.
        if (actionCode == ActionCode.GET_PLAYLIST_DETAIL) {
            builder.setLinkID(parentId);
        }
        else if ((actionCode == ActionCode.GET_RANDOM_SONG_LIST || actionCode == ActionCode.GET_MUSIC_LIST) && fragmentCase != FragmentCase.PLAYLIST){
            builder.setPageSize(100).setCurrentPage(1);
        }
        OperationTaskParam param = builder.build();
        final OperationTaskInitInfo initInfo = new OperationTaskInitInfo(this, musicStationAPI.getSession().getServer());

        // Only one list request runs at a time. A new browse cancels the previous task, and the
        // cancelled task's onCancelled answers the older detached result with null.
        if (mOperationTask != null) {
            mOperationTask.cancel(true);
        }
        mOperationTask = new OperationAsyncTask(initInfo, param, callback);
        mOperationTask.execute(actionCode);
    }

    /**
     * Turns one OperationAsyncTask outcome into media items and answers the detached Result it was
     * built with.
     */
    private class GetListTaskCallback implements OperationTaskCallback {

        private Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult;

        public GetListTaskCallback(Result<List<MediaBrowserCompat.MediaItem>> result) {
            androidAutoResult = result;
        }

        @Override
        public void onPreparing() {

        }

        @Override
        public void onCompleted(OperationTaskResult result) {

            // Result code 0 means success; an empty or missing entry list still answers with an
            // empty item list.
            if (result.getActionResult() == 0) {

                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                ArrayList<QCL_AudioEntry> audioEntryList = result.getAudioListInfo().getAudioEntryList();
                if (audioEntryList != null && audioEntryList.size() > 0) {

                    // remember the list shown to the media session
                    MediaSessionHelper.getInstance().setLastShowingList(audioEntryList);

                    int nightMode=(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
                    boolean isDarkMode=(nightMode == Configuration.UI_MODE_NIGHT_YES);
                    // Only the GET_PLAYLIST action returns playlists; every other action returns
                    // songs.
                    boolean isPlaylist = result.getActionCode() == ActionCode.GET_PLAYLIST;
                    int iconId = isDarkMode? R.drawable.ic_playlist_w : R.drawable.ic_playlist_b;
                    int iconSmart = isDarkMode? R.drawable.ic_smart_playlist_w : R.drawable.ic_smart_playlist_b;
                    Bitmap playlistIcon = BitmapFactory.decodeResource(getResources(), iconId);
                    Bitmap playlistIconSmart = BitmapFactory.decodeResource(getResources(),iconSmart);
                    Bitmap musicIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_song_androidauto);
                    boolean checkSsl = false;
                    // Any failure reading the session server leaves SSL off, which also skips the
                    // server ID and the cover URL transfer.
                    try {
                        checkSsl = mMusicStationAPI.getSession().getServer().isSSL();
                    } catch (Exception e) {
                    }

                    String serverId = "";
                    if (checkSsl && mMusicStationAPI != null) {
                        serverId = mMusicStationAPI.getServerId();
                    }

                    // The full list was already stored, so the index IDs of the 300 shown songs
                    // still match positions in it.
                    int count = audioEntryList.size() > MAX_DESCRIPTION_ITEM_SIZE ? MAX_DESCRIPTION_ITEM_SIZE : audioEntryList.size();
                    for (int i=0; i<count; i++) {
                        QCL_AudioEntry entry = audioEntryList.get(i);
                        // Empty titles fall back to the file name, then pass through
                        // cvtEmptyString.
                        String songTitle = entry.getTitle().isEmpty() ? entry.getName() : entry.getTitle();
                        songTitle = StringUtil.cvtEmptyString(getApplicationContext(), songTitle);

                        MediaDescriptionCompat.Builder builder;
                        if (isPlaylist) {
                            // Playlists whose file type is smartlist get the smart icon.
                            Bitmap icon = entry.getFileType().equals("smartlist") ? playlistIconSmart : playlistIcon;
                            builder = new MediaDescriptionCompat.Builder()
                                            .setMediaId(entry.getLinkID())
                                            .setTitle(songTitle)
                                            .setIconBitmap(icon);

                            MediaDescriptionCompat description = builder.build();
                            // Browsable with the link ID as media ID, so opening it reaches the
                            // default branch of loadChildList.
                            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                        } else {

                            // Songs use their position as media ID, matching the list stored by
                            // setLastShowingList; with no cover URL the bundled song icon is used.
                            Uri uri = generateCoverUri(getApplicationContext(), entry, true, checkSsl, serverId);
                            if (uri != null) {
                                builder = new MediaDescriptionCompat.Builder()
                                                .setMediaId(Integer.toString(i))
                                                .setTitle(songTitle)
                                                .setSubtitle(entry.getArtist())
                                                .setIconUri(uri);
                            } else {
                                builder = new MediaDescriptionCompat.Builder()
                                                .setMediaId(Integer.toString(i))
                                                .setTitle(songTitle)
                                                .setSubtitle(entry.getArtist())
                                                .setIconBitmap(musicIcon);
                            }
                            MediaDescriptionCompat description = builder.build();
                            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                        }
                    }

                    // Only the playlist overview is cached; song lists and playlist details are
                    // always fetched again.
                    if(isPlaylist) mMediaItemList = mediaItems;
                }
                androidAutoResult.sendResult(mediaItems);
            } else if (result.getActionResult() == -1) {
                String errorMessage = getApplicationContext().getString(R.string.str_get_random_song_failed);
                sendErrorResult(androidAutoResult, errorMessage, errorMessage);
            } else if (result.getActionResult() == -7) {
                // cancelled: no result is sent
            } else {
                //error
                androidAutoResult.sendResult(null);
            }
        }

        @Override
        public void onCancelled() {
            // a newer browse cancelled this task: the older request is answered with null
            androidAutoResult.sendResult(null);
        }

        /**
         * Builds the cover URL; an empty URL or one starting with image/ gives null so the caller
         * uses the default icon. With transferLincQts set, the URL is rewritten through the
         * transfer HTTP server using a cache file path.
         */
        private Uri generateCoverUri(Context context, QCL_AudioEntry song, boolean isSmallCover, boolean transferLincQts, String serverId) {
            Uri uri = null;
            String coverUri = CommonResource.generateCoverUrl(context, song, isSmallCover);
            if (!coverUri.isEmpty() && !coverUri.startsWith("image/")) {
                if (transferLincQts) {
                    coverUri = CommonResource.getUrlFromTransferHttpServer(context, coverUri, getCacheFileName(context, song), serverId);
                }
                uri = Uri.parse(coverUri);
            }
            return uri;
        }

        /**
         * The path is the cache directory plus the SHA-256 based name from CommonResource, e.g.
         * cache/hash.
         */
        private String getCacheFileName(Context context, QCL_AudioEntry song) {
            String fileName = "";
            String cacheDirectory = QCL_StorageHelper.getCacheDirectory(context).getPath();
            String cacheFileName = CommonResource.getCahceFileNameSha256(song);
            fileName = cacheDirectory + File.separator + cacheFileName;
            return fileName;
        }
    }

    /**
     * Answers with one placeholder item titled errorMessageToDisplay, while errorMessage goes into
     * the playback error state.
     */
    private void sendErrorResult(Result<List<MediaBrowserCompat.MediaItem>> result, String errorMessageToDisplay, String errorMessage) {
        MediaSessionHelper mediaSession = MediaSessionHelper.getInstance();
        // A null playback state counts as 0, which is neither playing nor paused.
        int state = mediaSession.getPlaybackState() != null ? mediaSession.getPlaybackState().getState() : 0;
        // The error state is set only when nothing is playing or paused, so an ongoing playback
        // keeps its state.
        if (state != PlaybackStateCompat.STATE_PLAYING && state != PlaybackStateCompat.STATE_PAUSED) {
            PlaybackStateCompat playbackState = mediaSession.makePlayStateWithError(errorMessage);
            mediaSession.updatePlayerState(playbackState);
        }

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Media ID -1 matches no song index, since those start at 0.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("-1")
                .setTitle(errorMessageToDisplay);
        MediaDescriptionCompat description = builder.build();
        mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        result.sendResult(mediaItems);
    }


    /**
     * Logs in to the first saved server when a remote list is browsed without a session, then
     * loads that list or answers with a login error.
     */
    private class LoginFirstServerTask extends AsyncTask<Void, Void, QCL_Session> {

        /**
         * Collects the error code of acquireSession; a non-zero code counts as failure even when a
         * session is returned.
         */
        QBW_CommandResultController ctx = new QBW_CommandResultController();
        private String parentOfTouchItem_ = MEDIA_ID_ROOT;
        private QCL_Server firstServer = null;
        private MusicStationAPI musicStationAPI = null;
        private Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult;

        public LoginFirstServerTask(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
            parentOfTouchItem_ = parentId;
            androidAutoResult = result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread; a missing server leaves musicStationAPI null,
            // doInBackground returns null, and the request ends in the login error.
            firstServer = CommonResource.getFirstServer(AndroidAutoService.this);
            if (firstServer == null) {
                return;
            }

            // Clears the shared API before the new login, so readers of CommonResource see none
            // until doInBackground publishes the logged-in one.
            CommonResource.setMusicStationAPI(null);
            musicStationAPI = new MusicStationAPI(AndroidAutoService.this, firstServer);
            mMusicStationAPI = musicStationAPI;
            // The server connection lists are cleared before each login attempt.
            firstServer.cleanAlreadyConnectList();
            firstServer.cleanConnectList();
        }

        @Override
        protected QCL_Session doInBackground(Void... voids) {
            DebugLog.log("Android Auto - loginFirstServer()");

            if (firstServer == null) {
                return null;
            }

            QBW_SessionManager manager =  QBW_SessionManager.getSingletonObject();
            // The session manager is initialized once with this API as authenticator; later calls
            // reuse that configuration.
            if(!manager.isInited()){
                QBW_SessionManagerConfiguration configuration= new QBW_SessionManagerConfiguration
                        .Builder( AndroidAutoService.this )
                        .setAuthenticationAPI(musicStationAPI)
                        .setSupportRedirect(true)
                        .build();
                manager.init(configuration);
            }

            QCL_Session sessionInfo = manager.acquireSession(firstServer, ctx);

            // Success needs a session, a non-empty sid and error code 0.
            if(sessionInfo != null && !sessionInfo.getSid().isEmpty() && ctx.getErrorCode() == 0){
                // Shares a copy of the session, updates the stored server record and applies the
                // login extra info before the API is published through CommonResource.
                CommonResource.setSessionInfo(new QCL_Session(sessionInfo));
                QBW_ServerController serverController= new QBW_ServerController(AndroidAutoService.this);
                serverController.updateServer(sessionInfo.getServer().getUniqueID(), sessionInfo.getServer());

                AuthLoginResultInfo authLoginResultInfo = (AuthLoginResultInfo) sessionInfo.getExtraInfo("AuthLoginResultInfo");
                musicStationAPI.updateAuthLoginResultInfo(authLoginResultInfo);

                musicStationAPI.setSession(sessionInfo);
                CommonResource.setServerInfo(sessionInfo.getServer());
                CommonResource.setMusicStationAPI(musicStationAPI);
                return sessionInfo;
            }
            else{
                return null;
            }

        }

        @Override
        protected void onPostExecute(QCL_Session qclSession) {
            super.onPostExecute(qclSession);
            if (qclSession!= null && !qclSession.getSid().isEmpty()) {
                // Reassigned because onLoadChildren may have copied a null API from CommonResource
                // while the login ran.
                mMusicStationAPI = musicStationAPI;
                loadOnlineChildList(parentOfTouchItem_, androidAutoResult);
            } else {
                String errorMessage = getApplicationContext().getString(R.string.login_failed);
                sendErrorResult(androidAutoResult, errorMessage, errorMessage);
            }
        }
    }

    /**
     * Background login started by onGetRoot that publishes the API and server info through
     * CommonResource for later browses; it answers no Result.
     */
    private class CheckSessionThread extends Thread {
        @Override
        public void run() {
            try {
                QBW_CommandResultController controller = new QBW_CommandResultController();

                if(mFirstServer!= null) {
                    // Reuses the current API object, creating and storing one only when none
                    // exists.
                    MusicStationAPI musicStationAPI = mMusicStationAPI;
                    if ( musicStationAPI == null) {
                        musicStationAPI = new MusicStationAPI(AndroidAutoService.this, mFirstServer);
                        mMusicStationAPI = musicStationAPI;
                    }
                    mFirstServer.cleanAlreadyConnectList();
                    mFirstServer.cleanConnectList();


                    QBW_SessionManager manager =  QBW_SessionManager.getSingletonObject();
                    if(!manager.isInited()){
                        QBW_SessionManagerConfiguration configuration= new QBW_SessionManagerConfiguration
                                .Builder( AndroidAutoService.this )
                                .setAuthenticationAPI(musicStationAPI)
                                .setSupportRedirect(true)
                                .build();
                        manager.init(configuration);
                    }

                    QCL_Session sessionInfo = manager.acquireSession(mFirstServer, controller);

                    // Same success test as the login task; on failure nothing is published.
                    if(sessionInfo != null && !sessionInfo.getSid().isEmpty() && controller.getErrorCode() == 0){

                        CommonResource.setSessionInfo(new QCL_Session(sessionInfo));
                        QBW_ServerController serverController= new QBW_ServerController(AndroidAutoService.this);
                        serverController.updateServer(sessionInfo.getServer().getUniqueID(), sessionInfo.getServer());

                        AuthLoginResultInfo authLoginResultInfo = (AuthLoginResultInfo) sessionInfo.getExtraInfo("AuthLoginResultInfo");
                        musicStationAPI.updateAuthLoginResultInfo(authLoginResultInfo);


                        CommonResource.setServerInfo(sessionInfo.getServer());
                        CommonResource.setMusicStationAPI(musicStationAPI);
                    }
                }

            } catch (Exception e) {
                // Any exception is only printed, so shared state keeps whatever was set before the
                // failing step.
                e.printStackTrace();
            }

        }
    }


    private void loadOfflineSongList(Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Reading downloaded files needs storage permission; without it the client gets an error
        // item titled with the permission-denied string and a message built from the app label.
        if(EasyPermissions.hasPermissions(getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
            new GetOfflineSongsTask(result).execute();
        }else{
            Context context = getApplicationContext();
            String message = String.format(context.getString(R.string.qbu_permission_rationale), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
            String title = context.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            sendErrorResult(result, title, message);
        }
    }

    /**
     * Lists downloaded audio files in the background and turns them into playable items on the
     * main thread.
     */
    private class GetOfflineSongsTask extends AsyncTask<Void, Void, ArrayList<QCL_AudioEntry>>{


        private Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult;

        public GetOfflineSongsTask(Result<List<MediaBrowserCompat.MediaItem>> result) {
            androidAutoResult = result;
        }
        @Override
        protected ArrayList<QCL_AudioEntry> doInBackground(Void... params) {
            try{
                String filePath = FileListManagerUtil.getDownloadPath(AndroidAutoService.this);

                //delete the last "/"
                if (filePath.length() > 0 && filePath.charAt(filePath.length() - 1) == '/')
                    filePath = filePath.substring(0, filePath.length()-1);

                // The list is sorted before filtering, so item order follows the stored file
                // sorting.
                ArrayList<QCL_AudioEntry> fileList = FileListManagerUtil.getFileListInFolder(filePath , AndroidAutoService.this , null,false);
                FileListManagerUtil.sortingFile(AndroidAutoService.this,fileList);
                if(fileList!=null){
                    Iterator<QCL_AudioEntry> it = fileList.iterator();
                    while(it.hasNext()){
                        QCL_AudioEntry qclAudioEntry = it.next();
                        // Hidden folders are dropped first, and every other entry whose type is
                        // not audio is dropped too, so only audio entries remain. An empty folder
                        // name throws here and is caught below, returning null.
                        if(qclAudioEntry.getType().equals("Folder")&&qclAudioEntry.getName().substring(0,1).equals(".")){
                            it.remove();
                        }else if(!qclAudioEntry.getType().equals("audio")){
                            it.remove();
                        }
                    }
                }
                return fileList;
            }catch(Exception e){
                DebugLog.log(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_AudioEntry> audioEntries) {
            super.onPostExecute(audioEntries);
            MediaSessionHelper mediaSession = MediaSessionHelper.getInstance();
            // A previous state with ERROR_CODE_APP_ERROR, or no state at all, is replaced by the
            // default state unless playback is playing or paused.
            if(mediaSession.getPlaybackState() == null || mediaSession.getPlaybackState().getErrorCode() == PlaybackStateCompat.ERROR_CODE_APP_ERROR) {
                int state = mediaSession.getPlaybackState() != null ? mediaSession.getPlaybackState().getState() : 0;
                if(state != PlaybackStateCompat.STATE_PLAYING && state != PlaybackStateCompat.STATE_PAUSED) {
                    mediaSession.updatePlayerState(mediaSession.makePlayStateWithDefault());
                }
            }

            // With nothing to show, the request is answered with null.
            if (audioEntries == null || audioEntries.isEmpty()) {
                androidAutoResult.sendResult(null);
            } else {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                Context context = AndroidAutoService.this;
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                Bitmap musicIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_song_androidauto);
                DownloadedAudioDatabaseManager databaseManager = new DownloadedAudioDatabaseManager(context);

                // remember the list shown to the media session
                MediaSessionHelper.getInstance().setLastShowingList(audioEntries);

                // No size cap here; each index becomes the media ID, matching the stored list.
                for (int i = 0; i < audioEntries.size(); i++) {

                    QCL_AudioEntry entry = audioEntries.get(i);
                    String songTitle = entry.getTitle().isEmpty() ? entry.getName() : entry.getTitle();
                    songTitle = StringUtil.cvtEmptyString(getApplicationContext(), songTitle);

                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                            .setMediaId(Integer.toString(i))
                            .setTitle(songTitle).setSubtitle(entry.getArtist());
                    // Artwork order: the database image, then the picture embedded in the file,
                    // then the bundled song icon.
                    Bitmap bitmap = databaseManager.getImageBitmap(entry);
                    if (bitmap == null) { // fall back to the picture embedded in the file
                        try {
                            // The file path joins the entry folder and name; a file that fails
                            // here only loses its art.
                            mediaMetadataRetriever.setDataSource(entry.getPath() + "/" + entry.getName());
                            byte[] rawArt = mediaMetadataRetriever.getEmbeddedPicture();
                            if (rawArt != null) {
                                bitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
                            }
                        } catch (Exception exception) {
                            DebugLog.log(exception.toString());
                        }
                    }
                    if (bitmap != null) {
                        builder.setIconBitmap(bitmap);
                    } else {
                        builder.setIconBitmap(musicIcon);
                    }

                    MediaDescriptionCompat description = builder.build();
                    mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
                try {
                    // One retriever serves all files and is released once after the loop.
                    mediaMetadataRetriever.release();
                } catch (Exception exception) {
                    DebugLog.log(exception.toString());
                }
                androidAutoResult.sendResult(mediaItems);
            }
        }
    }

}
