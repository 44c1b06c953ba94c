/*
 * Runs one music-library operation per AsyncTask execution against a music station server.
 * execute() receives an ActionCode, and doInBackground looks up the matching doOperationTask in
 * operationMap. That command calls a private method, which fills the shared taskFileList and
 * taskResult.actionResult. The filled result goes to OperationTaskCallback.onCompleted on the UI
 * thread, while onPreparing and onCancelled cover the other paths. The task stays registered with
 * EventBus for its whole run so that a cancel event can stop a download batch, and most server
 * calls are retried once.
 */
package com.zendavel.qmusic.commonbase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance holds one param object and one result object, so it serves a single ActionCode,
 * and AsyncTask itself allows only one execute() per instance.
 */
public class OperationAsyncTask extends AsyncTask<OperationTaskDefineValue.ActionCode, Integer, OperationTaskResult> {
    private static final String TAG = "OperationAsyncTask - ";

    /**
     * Filled once by prepareOperationMap in the constructor. An ActionCode missing from the map
     * makes the lookup in doInBackground return null, and calling invoke() on that throws inside
     * the try there.
     */
    private HashMap<OperationTaskDefineValue.ActionCode, doOperationTask> operationMap = new HashMap<>();
    /**
     * May be null, and every use of the callback checks for that first.
     */
    private OperationTaskCallback operationTaskCallback = null;

    private Context context = null;
    private QCL_Server server = null;
    /**
     * May be null at construction, and checkMusicStationAPI fills it lazily before most server
     * calls.
     */
    private MusicStationAPI musicStationAPI = null;
    private OperationTaskParam param = null;

    /**
     * Output list shared by all operations: each operation method writes into it, and
     * doInBackground attaches it to taskResult. getRandomList writes it from two pool threads in a
     * fixed order.
     */
    private QCL_AudioListInfo taskFileList = new QCL_AudioListInfo();
    /**
     * Returned to onPostExecute. actionResult carries the status of the last server call made,
     * where 0 is treated as success and -1 is the value that triggers the single retry in most
     * methods.
     */
    private OperationTaskResult taskResult = new OperationTaskResult();

    private DownloadManager downloadManager = null;
    private AudioPlayerManager playerManager = null;

    //only use in AddToDownload task
    private volatile boolean cancel = false;

    /**
     * Copies context, server and API from initInfo, then obtains the download and player managers
     * for that server. prepareOperationMap only builds command objects, which reach these fields
     * when they are invoked later.
     */
    public OperationAsyncTask(OperationTaskInitInfo initInfo, OperationTaskParam param, OperationTaskCallback operationTaskCallback) {
        this.context = initInfo.getContext();
        this.server = initInfo.getServer();
        this.musicStationAPI = initInfo.getMusicStationAPI();
        this.param = param;
        this.operationTaskCallback = operationTaskCallback;

        this.downloadManager = DownloadManager.initialize(context, server);

        this.playerManager = AudioPlayerManager.initialize(context, server);

        prepareOperationMap();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (operationTaskCallback != null) {
            operationTaskCallback.onPreparing();
        }

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostExecute(OperationTaskResult taskResult) {
        super.onPostExecute(taskResult);

        if (operationTaskCallback != null) {
            operationTaskCallback.onCompleted(taskResult);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCancelled() {
        if (operationTaskCallback != null) {
            operationTaskCallback.onCancelled();
        }
        EventBus.getDefault().unregister(this);

        super.onCancelled();
    }

    @Override
    protected OperationTaskResult doInBackground(OperationTaskDefineValue.ActionCode... operationParams) {
        try {
            // Recorded before the guard so the callback can still tell which request an ignored or
            // failed run belonged to.
            taskResult.actionCode = operationParams[0];
            if (operationParams[0] == null || operationParams[0] == OperationTaskDefineValue.ActionCode.NONE) {
                DebugLog.log("Shall not happen! OperationParams[0] is null!");
            } else {
                operationMap.get(operationParams[0]).invoke();
            }
            // Set after the operation so the caller gets the list that the operation filled. If
            // the operation throws, this line is skipped.
            taskResult.audioListInfo = taskFileList;
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return taskResult;
    }

    /**
     * EventBus subscriber. For message code 2, obj is an optional QCL_Server: a server equal to
     * this task's server, or no server at all, sets cancel, while a different server is ignored.
     * Other codes have no effect.
     */
    public void onEvent(QCL_MessageEvent event) {
        if (event != null) {
            switch (event.message.what) {
                case 2:
                    QCL_Server checkServer = null;
                    if (event.message.obj != null) {
                        checkServer = (QCL_Server) event.message.obj;
                    }

                    if (checkServer != null) {
                        if (checkServer.equals(this.server)) {
                            cancel = true;
                        }
                    } else {
                        cancel = true;
                    }
                    DebugLog.log(TAG + "onEvent() cancel: " + cancel + " checkServer: " + checkServer);
                    break;
            }
        }
    }

    /**
     * ADD_TO_DOWNLOAD and ADD_TO_AUTO_DOWNLOAD share addToDownload and differ only by its flag.
     * The two advanced text search codes run the same query, with paging taken from param. NONE
     * has no entry, which is why doInBackground filters it out before the lookup.
     */
    private void prepareOperationMap() {
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_RANDOM_LIST, new GetRandomList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST, new GetRandomSongList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_RANDOM_PLAYLIST_SONGS, new GetRandomPlaylistSongs());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST, new GetMusicList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST, new GetDetailList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_PLAYLIST, new GetPlaylist());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL, new GetPlaylistDetail());
        operationMap.put(OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST, new DeletePlaylist());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE, new AddToMyFavorite());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADD_TO_DOWNLOAD, new AddToDownload(false));
        operationMap.put(OperationTaskDefineValue.ActionCode.ADD_TO_AUTO_DOWNLOAD, new AddToDownload(true));
        operationMap.put(OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST, new SearchFileList());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADVANCED_SEARCH_FILE_LIST, new AdvancedSearchFileList());
        operationMap.put(OperationTaskDefineValue.ActionCode.SAVE_DETAIL_INFO, new SaveDetailInfo());
        operationMap.put(OperationTaskDefineValue.ActionCode.FILE_OPERATION, new FileOperation());
        operationMap.put(OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS, new RemovePlaylistSongs());
        operationMap.put(OperationTaskDefineValue.ActionCode.INTERNAL_SORTING_FILE, new SortingFiles());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_NOW_PLAYING_LIST, new GetNowPlayingList());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_FILE_LIST, new GetAdvancedTextSearchList());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_MORE_FILE_LIST, new GetAdvancedTextSearchList());
        operationMap.put(OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER, new setSongOrderInPlayList());


    }

    /**
     * Fetches two random lists in parallel and joins them. The type-2 request takes half the page
     * size rounded down and the type-1 request takes the remainder, so a page size of 25 gives 12
     * and 13. The result is 0 when the joined list is not empty and -1 otherwise.
     */
    private void getRandomList() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            // The first latch orders the two writes to taskFileList, and the second lets the
            // background thread wait until both writes are done.
            final CountDownLatch insertAlbumListFinishSignal = new CountDownLatch(1);
            final CountDownLatch insertAllListFinishSignal = new CountDownLatch(1);
            final int getFileListTotalSize = param.getPageSize();

            Runnable getAlbumThread = new Runnable() {
                @Override
                public void run() {
                    QCL_AudioListInfo tempFileInfoList = new QCL_AudioListInfo();
                    // A -1 status triggers one retry, and the second status is not checked. The
                    // fetched list is used only if it gained entries.
                    if (musicStationAPI.getRandomList(tempFileInfoList, 2, getFileListTotalSize / 2) == -1) {
                        musicStationAPI.getRandomList(tempFileInfoList, 2, getFileListTotalSize / 2);
                    }

                    if (tempFileInfoList != null && tempFileInfoList.getAudioEntryList() != null && tempFileInfoList.getAudioEntryList().size() > 0) {
                        // setAudioEntryList replaces the list, which is why it must run before the
                        // other runnable's addAll.
                        taskFileList.setAudioEntryList(tempFileInfoList.getAudioEntryList());
                    }
                    insertAlbumListFinishSignal.countDown();
                }
            };
            Runnable getAllListThread = new Runnable() {
                @Override
                public void run() {
                    QCL_AudioListInfo tempFileInfoList = new QCL_AudioListInfo();
                    // Asks for the remainder, so an odd page size puts the extra entry here: a
                    // page size of 7 gives 3 from type 2 and 4 from type 1.
                    if (musicStationAPI.getRandomList(tempFileInfoList, 1, getFileListTotalSize - getFileListTotalSize / 2) == -1) {
                        musicStationAPI.getRandomList(tempFileInfoList, 1, getFileListTotalSize - getFileListTotalSize / 2);
                    }
                    try {
                        // Waits for the first runnable even when its own request finished first.
                        // Its addAll then appends after setAudioEntryList instead of being
                        // overwritten by it, so type-2 entries always come first.
                        insertAlbumListFinishSignal.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (tempFileInfoList != null && tempFileInfoList.getAudioEntryList() != null && tempFileInfoList.getAudioEntryList().size() > 0) {
                        taskFileList.getAudioEntryList().addAll(tempFileInfoList.getAudioEntryList());
                    }
                    insertAllListFinishSignal.countDown();
                }
            };


            // Cleared before the threads start so that earlier contents never mix into this
            // result.
            taskFileList.clear();
            ExecutorService threadPool = Executors.newFixedThreadPool(2);
            threadPool.execute(getAlbumThread);
            threadPool.execute(getAllListThread);

            try {
                // Blocks until the second runnable counts down, and because that runnable first
                // waits for the other, both writes are complete after this point. If the wait is
                // interrupted, the code goes on with whatever the list holds.
                insertAllListFinishSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = (taskFileList.getAudioEntryList().size() > 0) ? 0 : -1;

            // shutdown lets the two pool threads end after their runnables return, and it does not
            // interrupt them.
            threadPool.shutdown();
        }
        taskResult.actionResult = result;
    }

    /**
     * One random request of type 4 for the whole page size, retried once on -1. The status of the
     * second attempt is the one reported.
     */
    private void getRandomSongList() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            result = musicStationAPI.getRandomList(taskFileList, 4, param.getPageSize());
            if (result == -1) {
                result = musicStationAPI.getRandomList(taskFileList, 4, param.getPageSize());
            }
        }
        taskResult.actionResult = result;
    }


    /**
     * Same single retry on -1 as the other random fetches, with the entries written into
     * taskFileList.
     */
    private void getRandomPlaylistSongs() {
        checkMusicStationAPI();
        int result = -1;

        if (musicStationAPI != null) {
            result = musicStationAPI.getRandomPlayistSongs(taskFileList);
            if (result == -1) {
                result = musicStationAPI.getRandomPlayistSongs(taskFileList);
            }
        }

        taskResult.actionResult = result;
    }

    /**
     * Loads one page of the library using the list mode, page, sort type and direction in param,
     * retrying once on -1. It then refreshes the playing entry if that entry appears in the page,
     * which also runs when both attempts failed.
     */
    private void getMusicList() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            result = musicStationAPI.getMusicList(
                    taskFileList,
                    param.getListTypeMode(),
                    param.getPageSize(),
                    param.getCurrentPage(),
                    param.getSortingType(),
                    param.getSortingDirection());
            if (result == -1) {
                result = musicStationAPI.getMusicList(
                        taskFileList,
                        param.getListTypeMode(),
                        param.getPageSize(),
                        param.getCurrentPage(),
                        param.getSortingType(),
                        param.getSortingDirection());
            }
            checkCurrentPlaybackFileInfoUpdate(taskFileList);
        }
        taskResult.actionResult = result;
    }

    /**
     * Fetches the detail list for param's linkID in up to 11 attempts, stopping at the first
     * status of 0. When a keyword is set and the server supports all-range advanced text search,
     * each attempt runs that search instead, and its status is read back from
     * taskResult.actionResult.
     */
    private void getSpecificList() {
        //all detail list
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            for (int i = 0; i <= 10; i++) {
                if (!TextUtils.isEmpty(param.getQueryKeyword()) && musicStationAPI.canAdvTextSearchAllRange()) {
                    getAdvancedTextSearchList();
                    result = taskResult.actionResult;
                } else {
                    result = musicStationAPI.getSpecificList(
                            taskFileList,
                            param.getLinkID(),
                            param.getListTypeMode(),
                            param.getPageSize(),
                            param.getCurrentPage(),
                            param.getSortingType(),
                            param.getSortingDirection(),
                            param.getChildListType());
                }
                DebugLog.log(TAG + "result = "+result);
                // Tested before the success check, so the attempt with i equal to 10 ends the loop
                // whatever its status.
                if (i == 10) {
                    break;
                }
                if (result == 0) {
                    break;
                }
            }
            // Runs once after the loop, on whatever the last attempt left in taskFileList.
            checkCurrentPlaybackFileInfoUpdate(taskFileList);
        }
        taskResult.actionResult = result;
    }

    /**
     * List mode 9 is requested only when canPublicPlaylistManager() returns true; otherwise no
     * request is made and the result stays -1. Every other mode is fetched directly, with one
     * retry on -1.
     */
    private void getPlayList() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            boolean canGetPublicPlayList = true;
            if (param.getListTypeMode() == 9) {
                if(!musicStationAPI.canPublicPlaylistManager())
                    canGetPublicPlayList = false;
            }
            if(canGetPublicPlayList) {
                result = musicStationAPI.getPlaylist(taskFileList, param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
                if (result == -1) {
                    result = musicStationAPI.getPlaylist(taskFileList, param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
                }
            }
        }
        taskResult.actionResult = result;
    }

    private void getPlayListDetail() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            // Requests the playlist named by param's linkID with paging and sorting, passing true
            // for the sixth argument on both attempts.
            result = musicStationAPI.getSpecificPlaylist(taskFileList, param.getLinkID(), param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), true, param.getSortingType(), param.getSortingDirection());
            if (result == -1) {
                result = musicStationAPI.getSpecificPlaylist(taskFileList, param.getLinkID(), param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), true, param.getSortingType(), param.getSortingDirection());
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Sends the playlist linkID together with param's item list in its current order. Unlike most
     * operations, it makes no retry.
     */
    private void setSongOrderInPlaylist(){
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            result = musicStationAPI.changeSongOrderInPlaylist(param.getLinkID(),param.getFileItemList());
        }
        taskResult.actionResult = result;
    }

    private void getFavoriteList() {
        //my favorite list
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            // Fetches the favorite list sorted by param's sort type and direction, retrying once
            // on -1.
            result = musicStationAPI.getMyFavorite(taskFileList, param.getSortingType(), param.getSortingDirection());
            if (result == -1) {
                result = musicStationAPI.getMyFavorite(taskFileList, param.getSortingType(), param.getSortingDirection());
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Removes each selected playlist by its linkID with param's list mode, retrying each one once
     * on -1. Only the last item's status is reported, so an earlier failure followed by a success
     * reports 0, and an empty selection reports -1.
     */
    private void deletePlaylist() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            for (QCL_AudioEntry musicItem : param.getFileItemList()) {
                String linkID = musicItem.getLinkID();
                int listType = param.getListTypeMode();
                result = musicStationAPI.removePlaylist(linkID, listType);
                if (result == -1) {
                    result = musicStationAPI.removePlaylist(linkID, listType);
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Sends one request per entry and skips entries whose file type is "radio", while a null file
     * type counts as addable. The result is the last request's status, or -1 when every entry was
     * skipped or the list was empty.
     */
    private void addToMyFavorite() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            for (QCL_AudioEntry musicEntry : param.getFileItemList()) {
                ArrayList<String> selectListID = new ArrayList<>();

                String fileType = musicEntry.getFileType();
                if ((fileType == null) || (fileType != null && !fileType.equals("radio"))) {
                    selectListID.add(musicEntry.getSongID());
                    result = musicStationAPI.addMyFavorite(selectListID);
                    if (result == -1) {
                        result = musicStationAPI.addMyFavorite(selectListID);
                    }
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Queues each selected entry that is neither radio nor local with the download manager, and
     * stops early once onEvent has set cancel. result becomes 0 as soon as a manager exists and
     * the loop never changes it, so it shows that queuing ran, not that each item was accepted.
     */
    private void addToDownload(boolean isAutoDownload) {
        int result = -1;
        if (downloadManager == null) {
            downloadManager = DownloadManager.initialize(context, server);
        }
        if (downloadManager != null) {
            result = 0;
            for (QCL_AudioEntry musicEntry : param.getFileItemList()) {
                String fileType = musicEntry.getFileType();
                String extention = musicEntry.getExtention();
                String linkID = musicEntry.getLinkID();
                boolean isLocalFile = musicEntry.isLocalFile();
                // Checked before each entry, so a cancel event stops the loop at the next entry,
                // and entries already queued stay queued.
                if (cancel) {
                    break;
                }
                if ((fileType == null || !fileType.equals("radio")) && !isLocalFile) {
                    // For auto downloads, these two manager calls run before every qualifying
                    // entry, not once per batch.
                    if (isAutoDownload) {
                        downloadManager.removeAutoDownloadingItemsWithinSec(3);
                        downloadManager.stopAutioDownloadItems();
                    }
                    downloadManager.removeSameLinkIdItem(musicEntry.getLinkID(), isAutoDownload);
                    // An empty size string is filled by asking the server. The returned int is
                    // stored as decimal text, so 4096 becomes "4096".
                    if (musicEntry.getFileSize().equals("")) {
                        musicEntry.setSize(Integer.toString(musicStationAPI.getFileSizeFromServer(extention, linkID)));
                    }
                    // Passes param's local playlist title with every entry, plus the same
                    // auto-download flag that chose the handling above.
                    downloadManager.addDownloadItem(server, musicEntry, isAutoDownload, param.getLocalPlaylistTitle());
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Searches by keyword and query type within param's fragment case and page. A retry happens
     * only when the status is neither 0 nor -9, so a -9 status is returned without a second
     * request.
     */
    private void searchFileList() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            result = musicStationAPI.getSearchSongList(taskFileList, param.getSearchingFragmentCase(), param.getPageSize(), param.getCurrentPage(), param.getQueryKeyword(), param.getQueryType());
            if (result != -9 && result != 0) {
                result = musicStationAPI.getSearchSongList(taskFileList, param.getSearchingFragmentCase(), param.getPageSize(), param.getCurrentPage(), param.getQueryKeyword(), param.getQueryType());
            }
        }
        taskResult.actionResult = result;
    }

    private void advancedSearchFileList() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            // Queries with param's smart playlist config, paging and sorting in a single request,
            // without a retry.
            result = musicStationAPI.getAdvancedSearchList(taskFileList, param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection(), param.getSmartPlaylistConfig());
        }
        taskResult.actionResult = result;
    }

    /**
     * For each item it saves the ID3 tags, then updates the rating and favorite state, and finally
     * refreshes the playing entry if it is this song. Each call is retried once unless its status
     * is 0 or -9, and the result is the status of the last call made.
     */
    private void saveDetailInfo() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            for (QCL_AudioEntry musicItem : this.param.getFileItemList()) {
                String songID = musicItem.getSongID();
                String rating = musicItem.getRating();
                String isHeart = musicItem.getFavorite();
                result = musicStationAPI.saveID3Info(musicItem);
                if (result != -9 && result != 0) {
                    result = musicStationAPI.saveID3Info(musicItem);
                }

                // When checkNasFwVersion reports the server at "4.0.0" or later (0 or more),
                // changeRating sends the rating and favorite flag together. Older servers instead
                // change favorites through separate add and remove calls.
                if (musicStationAPI.checkNasFwVersion("4.0.0") >= 0) {
                    result = musicStationAPI.changeRating(songID, rating, isHeart);
                    if (result != -9 && result != 0) {
                        result = musicStationAPI.changeRating(songID, rating, isHeart);
                    }
                } else {
                    ArrayList<String> selectListID = new ArrayList<>();

                    String fileType = musicItem.getFileType();
                    // Radio entries skip the favorite step, and the continue also skips the
                    // playback refresh below, although their ID3 save has already run.
                    if (fileType != null && fileType.equals("radio")) {
                        continue;
                    }
                    selectListID.add(songID);
                    if(isHeart !=null) {
                        // An empty or "0" favorite flag removes the song from favorites, and any
                        // other non-null value adds it. A null flag leaves favorites untouched.
                        if (isHeart.equals("") || isHeart.equals("0")) {
                            result = musicStationAPI.removeMyFavorite(selectListID);
                            if (result != -9 && result != 0) {
                                result = musicStationAPI.removeMyFavorite(selectListID);
                            }
                        } else {
                            result = musicStationAPI.addMyFavorite(selectListID);
                            if (result != -9 && result != 0) {
                                result = musicStationAPI.addMyFavorite(selectListID);
                            }
                        }
                    }
                }

                // When the saved item is the playing song, the player's entry is reloaded from the
                // server, so edited tags reach it.
                checkCurrentPlaybackFileInfoUpdate(musicItem);
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Joins the song IDs of all selected items with commas, so IDs 11, 12 and 13 give "11,12,13",
     * and sends them with param's operation mode in one request. When mode 1 succeeds, the same
     * items are also taken out of the player's now-playing list.
     */
    private void fileOperation() {
        checkMusicStationAPI();
        int result = -1;
        String songIDList = "";
        if (musicStationAPI != null && param.getFileItemList() != null) {
            for (int i = 0; i < param.getFileItemList().size(); i++) {
                QCL_AudioEntry item = param.getFileItemList().get(i);
                String linkId = item.getSongID();
                if (i > 0) {
                    songIDList += ",";
                }
                songIDList += linkId;
            }
            result = musicStationAPI.fileOperation(param.getFileOperationMode(), songIDList);
            if (result != -9 && result != 0) {
                result = musicStationAPI.fileOperation(param.getFileOperationMode(), songIDList);
            }
        }
        // With a null item list the status is still -1 at this point, so this branch is not
        // entered in that case.
        if (param.getFileOperationMode() == 1 && result == 0) {
            if (playerManager != null) {
                ArrayList<QCL_AudioEntry> checkPlayerList = playerManager.getNowPlayingList();
                for (QCL_AudioEntry entry : param.getFileItemList()) {
                    // Deletes one copy per call and repeats while checkPlayerList still contains
                    // the entry. contains relies on QCL_AudioEntry equality.
                    while(checkPlayerList.contains(entry)) {
                        ArrayList<QCL_AudioEntry> removeItem = new ArrayList<>();
                        removeItem.add(entry);
                        playerManager.deleteNowPlayingListItems(removeItem,null);
                    }
                }
            }
        }
        taskResult.actionResult = result;
    }

    private void removePlaylistSongs() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            // Sends the playlist linkID and every selected item in one request. A retry happens
            // unless the status is 0 or -9.
            result = musicStationAPI.removePlaylistSongs(param.getLinkID(), param.getFileItemList());
            if (result != -9 && result != 0) {
                result = musicStationAPI.removePlaylistSongs(param.getLinkID(), param.getFileItemList());
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Sorts param's items on the device without a server call, then publishes them with param's
     * total count. Folders come before files in ascending order, but the direction flip is applied
     * after the folder test, so any direction other than ASC also puts folders last. With zero or
     * one item nothing is written, and actionResult keeps its initial value.
     */
    private void sortingFiles() {
        ArrayList<QCL_AudioEntry> items = param.getFileItemList();
        if (items != null && items.size() > 1) {
            final QtsMusicStationDefineValue.MusicSortingType compareType = param.getSortingType();
            final QtsMusicStationDefineValue.SortingDirection compareDirection = param.getSortingDirection();
            try {
                Collections.sort(items, new Comparator<QCL_AudioEntry>() {
                    @Override
                    public int compare(QCL_AudioEntry item1, QCL_AudioEntry item2) {
                        int compareResult = 0;
                        try {
                            // An item whose getType() is null throws here, and the catch below
                            // then counts the pair as equal.
                            boolean bFile1 = item1.getType().equals("folder");
                            boolean bFile2 = item2.getType().equals("folder");

                            if (bFile1 != bFile2) {
                                compareResult = bFile1 ? -1 : 1;
                            } else {
                                switch (compareType) {
                                    case TITLE:
                                        compareResult = item1.getTitle().compareTo(item2.getTitle());
                                        break;
                                    case ALBUM:
                                        compareResult = item1.getAlbum().compareTo(item2.getAlbum());
                                        break;
                                    case ARTIST:
                                        compareResult = item1.getArtist().compareTo(item2.getArtist());
                                        break;
                                    case ALBUM_ARTIST:
                                        compareResult = item1.getAlbumArtist().compareTo(item2.getAlbumArtist());
                                        break;
                                    case DURATION:
                                        // DURATION, DISC, TRACK, YEAR and RATING go through
                                        // QCL_HelperUtil.compareString. The other keys use
                                        // String.compareTo, which is case-sensitive and orders by
                                        // UTF-16 code unit.
                                        compareResult = QCL_HelperUtil.compareString(item1.getAudioPlayTime(), item2.getAudioPlayTime());
                                        break;
                                    case GENRE:
                                        compareResult = item1.getGenre().compareTo(item2.getGenre());
                                        break;
                                    case DISC:
                                        compareResult = QCL_HelperUtil.compareString(item1.getDisc(), item2.getDisc());
                                        break;
                                    case TRACK:
                                        compareResult = QCL_HelperUtil.compareString(item1.getTrackNumber(), item2.getTrackNumber());
                                        break;
                                    case YEAR:
                                        compareResult = QCL_HelperUtil.compareString(item1.getYear(), item2.getYear());
                                        break;
                                    case FILE_TYPE:
                                        compareResult = item1.getExtension().compareTo(item2.getExtension());
                                        break;
                                    case RATING:
                                        compareResult = QCL_HelperUtil.compareString(item1.getRating(), item2.getRating());
                                        break;
                                    case FILE_NAME:
                                        compareResult = item1.getFileName().compareTo(item2.getFileName());
                                        break;
                                    // An unlisted sort type leaves compareResult at 0. Only the
                                    // folder split then orders the list, and since
                                    // Collections.sort is stable, items keep their original order
                                    // within each group.
                                    default:
                                        break;
                                }
                            }

                            if (compareDirection != QtsMusicStationDefineValue.SortingDirection.ASC) {
                                compareResult *= -1;
                            }
                        } catch (Exception ex) {
                            DebugLog.log(ex);
                        }
                        return compareResult;
                    }
                });
            } catch (Exception e) {
                // If the sort itself throws, for example when the comparator breaks its contract,
                // the list is still published below in whatever order it reached.
                DebugLog.log(e);
            }

            taskFileList.setAudioEntryList(items);
            taskFileList.setTotalCounts(param.getFileListCounts());
            taskResult.actionResult = 0;
        }
    }

    /**
     * Prefers the shared instance from CommonResource and creates one for this context and server
     * only when none exists. Callers still test for null afterward.
     */
    private void checkMusicStationAPI() {
        if(musicStationAPI == null) {
            musicStationAPI = CommonResource.getMusicStationAPI();
            if(musicStationAPI == null) {
                musicStationAPI = CommonResource.createMusicStationAPI(context, server);
            }
        }
    }

    /**
     * Reloads every entry of the player's now-playing list from the server. Remote entries the
     * server no longer returns are dropped, and local entries are dropped when their file is gone.
     * The list is always reported with status 0, unfiltered when the lookup failed or returned
     * nothing.
     */
    private void getNowPlayingList(){
        checkMusicStationAPI();
        ArrayList<QCL_AudioEntry> items = null;
        QCL_AudioEntry currentPlaybackFile = null;
        if(playerManager != null) {
            items = playerManager.getNowPlayingList();
            currentPlaybackFile = playerManager.getCurrentPlaybackFile();
        }

        ArrayList<QCL_AudioEntry> playerList = new ArrayList<>();
        int result = -1;
        if(musicStationAPI != null && items != null && items.size() > 0) {
            result = musicStationAPI.getSongsInfo(items,playerList);
            if ( result == -1 ) {
                result = musicStationAPI.getSongsInfo(items,playerList);
            }
        }

        // Filtering runs only when the lookup succeeded with at least one entry; otherwise the
        // player's list is published as it is.
        if(result == 0 && items != null && items.size()>0 && playerList.size()>0){
            HashMap<String,QCL_AudioEntry> map = new HashMap<>();

            // Keyed by song ID, so when the response has duplicate IDs, the last entry with that
            // ID wins.
            for(QCL_AudioEntry entry: playerList){
                map.put(entry.getSongID(),entry);
            }
            // Walks backwards so that remove(i) only shifts entries that have already been
            // visited.
            for(int i = items.size() -1 ; i > -1 ; i--){
                QCL_AudioEntry checkItem = map.get(items.get(i).getSongID());
                // Local files are checked on the device, not against the server. They stay when
                // the file exists and are dropped otherwise, whatever the server returned.
                if(items.get(i).isLocalFile()) {
                    QCL_AudioEntry tempEntry = items.get(i);
                    QCL_File tempCheck = FileListManagerUtil.getFile(context,tempEntry.getPath(),tempEntry.getName());
                    if(tempCheck ==null || !tempCheck.exists()){
                        items.remove(i);
                    }
                    continue;
                }

                if(checkItem!=null){
                    // Merges the server data into the player's own entry. Each merged entry whose
                    // song ID matches the playing file posts its own code-8 message event.
                    items.get(i).audioEntry(checkItem);
                    if(currentPlaybackFile != null && currentPlaybackFile.getSongID().equals(checkItem.getSongID())){
                        QCL_MessageEvent updateNotification = new QCL_MessageEvent();
                        updateNotification.message = new Message();
                        updateNotification.message.what = 8;
                        EventBus.getDefault().post(updateNotification);
                    }
                }else{
                    // A remote entry missing from the server response is removed.
                    items.remove(i);
                }
            }
        }

        // Publishes everything as one page, so 7 entries give a total of 7, page 1 and a page size
        // of 7. A null list gives 0 for each count.
        taskFileList.setAudioEntryList(items);
        int totalNum = (items != null)? items.size() : 0;
        taskFileList.setTotalCounts(totalNum);
        taskFileList.setCurPage(1);
        taskFileList.setPageSize(totalNum);
        // Forced to 0 even when the server lookup failed, so callers cannot use this status to
        // detect that failure.
        result = 0;
        taskResult.actionResult = result;
    }

    /**
     * Sends the keyword, album ID, artist ID, search type, paging and sorting from param in one
     * request without a retry. getSpecificList also calls it and reads the status back from
     * taskResult.actionResult.
     */
    private void getAdvancedTextSearchList() {
        checkMusicStationAPI();
        int result = -1;
        if (musicStationAPI != null) {
            result = musicStationAPI.getAdvancedTextSearchList(
                taskFileList,
                param.getQueryKeyword(),
                param.getAlbumID(),
                param.getArtistID(),
                param.getAdvancedTextSearchType(),
                param.getPageSize(),
                param.getCurrentPage(),
                param.getSortingType(),
                param.getSortingDirection());
        }
        taskResult.actionResult = result;
    }

    //refresh the current playback entry from the server if it appears in the list
    private void checkCurrentPlaybackFileInfoUpdate(QCL_AudioListInfo items){
        // Does nothing for an empty list or when no file is playing.
        if(items!=null && items.getAudioEntryList().size() > 0) {
            checkMusicStationAPI();
            QCL_AudioEntry currentPlaybackFile = null;
            if(playerManager != null) {
                currentPlaybackFile = playerManager.getCurrentPlaybackFile();
            }

            if (currentPlaybackFile != null) {
                ArrayList<QCL_AudioEntry> playerList;
                // Only the first entry whose song ID matches the playing file is looked up,
                // because of the break below, and it costs one server request plus at most one
                // retry.
                for (QCL_AudioEntry entry : items.getAudioEntryList()) {
                    if (entry.getSongID().equals(currentPlaybackFile.getSongID())) {
                        playerList = new ArrayList<>();
                        ArrayList<QCL_AudioEntry> checkList = new ArrayList<>();
                        checkList.add(entry);
                        if (musicStationAPI.getSongsInfo(checkList, playerList) == -1) {
                            musicStationAPI.getSongsInfo(checkList, playerList);
                        }
                        if(playerList.size()>0){
                            QCL_AudioEntry checkItem = playerList.get(0);
                            // Copies a fixed set of tag fields onto the player's entry object in
                            // place, leaving its other fields as they were, then posts a code-8
                            // message event.
                            currentPlaybackFile.setAirplayPath(checkItem.getAirplayPath());
                            currentPlaybackFile.setAlbum(checkItem.getAlbum());
                            currentPlaybackFile.setAlbumArtist(checkItem.getAlbumArtist());
                            currentPlaybackFile.setArtist(checkItem.getArtist());
                            currentPlaybackFile.setDisc(checkItem.getDisc());
                            currentPlaybackFile.setFileName(checkItem.getFileName());
                            currentPlaybackFile.setFavorite(checkItem.getFavorite());
                            currentPlaybackFile.setGenre(checkItem.getGenre());
                            currentPlaybackFile.setRating(checkItem.getRating());
                            currentPlaybackFile.setTrackNumber(checkItem.getTrackNumber());
                            currentPlaybackFile.setTitle(checkItem.getTitle());
                            currentPlaybackFile.setYear(checkItem.getYear());
                            QCL_MessageEvent updateNotification = new QCL_MessageEvent();
                            updateNotification.message = new Message();
                            updateNotification.message.what = 8;
                            EventBus.getDefault().post(updateNotification);
                        }
                        break;
                    }
                }
            }
        }
    }

    //refresh the current playback entry from the server if it is the given entry
    private void checkCurrentPlaybackFileInfoUpdate(QCL_AudioEntry checkEntry){
        // Null input returns at once. Otherwise only this one entry's song ID is compared with the
        // playing file.
        if(checkEntry==null){
            return;
        }
        checkMusicStationAPI();
        QCL_AudioEntry currentPlaybackFile = null;
        if(playerManager != null) {
            currentPlaybackFile = playerManager.getCurrentPlaybackFile();
        }

        if (currentPlaybackFile != null) {
            if (checkEntry.getSongID().equals(currentPlaybackFile.getSongID())) {
                ArrayList<QCL_AudioEntry> playerList = new ArrayList<>();
                ArrayList<QCL_AudioEntry> checkList = new ArrayList<>();
                checkList.add(checkEntry);
                // The event is posted only when the server returned info. If the retry also fails,
                // the playing entry stays unchanged and no event is posted.
                if (musicStationAPI.getSongsInfo(checkList, playerList) == -1) {
                    musicStationAPI.getSongsInfo(checkList, playerList);
                }
                if(playerList.size()>0){
                    QCL_AudioEntry checkItem = playerList.get(0);
                    currentPlaybackFile.setAirplayPath(checkItem.getAirplayPath());
                    currentPlaybackFile.setAlbum(checkItem.getAlbum());
                    currentPlaybackFile.setAlbumArtist(checkItem.getAlbumArtist());
                    currentPlaybackFile.setArtist(checkItem.getArtist());
                    currentPlaybackFile.setDisc(checkItem.getDisc());
                    currentPlaybackFile.setFileName(checkItem.getFileName());
                    currentPlaybackFile.setFavorite(checkItem.getFavorite());
                    currentPlaybackFile.setGenre(checkItem.getGenre());
                    currentPlaybackFile.setRating(checkItem.getRating());
                    currentPlaybackFile.setTrackNumber(checkItem.getTrackNumber());
                    currentPlaybackFile.setTitle(checkItem.getTitle());
                    currentPlaybackFile.setYear(checkItem.getYear());
                    QCL_MessageEvent updateNotification = new QCL_MessageEvent();
                    updateNotification.message = new Message();
                    updateNotification.message.what = 8;
                    EventBus.getDefault().post(updateNotification);
                }
            }
        }
    }

    /**
     * Command type stored in operationMap. Each implementation forwards to one private method of
     * the outer task, so the work runs on the thread that calls invoke, which is the background
     * thread in doInBackground.
     */
    interface doOperationTask {
        void invoke();
    }

    /**
     * Registered for GET_RANDOM_LIST; it runs the two-thread fetch and blocks until both requests
     * finish.
     */
    private class GetRandomList implements doOperationTask {
        @Override
        public void invoke() {
            getRandomList();
        }
    }

    private class GetRandomSongList implements doOperationTask {
        @Override
        public void invoke() {
            getRandomSongList();
        }
    }

    private class GetRandomPlaylistSongs implements doOperationTask{
        @Override
        public void invoke(){
            getRandomPlaylistSongs();
        }
    }


    private class GetMusicList implements doOperationTask {
        @Override
        public void invoke() {
            getMusicList();
        }
    }

    /**
     * Registered for GET_DETAIL_LIST and runs getSpecificList, including its text-search path and
     * its up-to-11 attempts.
     */
    private class GetDetailList implements doOperationTask {
        @Override
        public void invoke() {
            getSpecificList();
        }
    }

    private class GetPlaylist implements doOperationTask {
        @Override
        public void invoke() {
            getPlayList();
        }
    }

    /**
     * Registered for SET_PLAYLIST_DETAIL_NEW_ORDER.
     */
    private class setSongOrderInPlayList implements doOperationTask {
        @Override
        public void invoke() {
            setSongOrderInPlaylist();
        }
    }

    private class GetPlaylistDetail implements doOperationTask {
        @Override
        public void invoke() {
            getPlayListDetail();
        }
    }


    /**
     * Registered for DELETE_PLAYLIST and reports only the last playlist's status.
     */
    private class DeletePlaylist implements doOperationTask {
        @Override
        public void invoke() {
            deletePlaylist();
        }
    }

    private class AddToMyFavorite implements doOperationTask {
        @Override
        public void invoke() {
            addToMyFavorite();
        }
    }

    /**
     * Two instances exist: one built with false for ADD_TO_DOWNLOAD and one with true for
     * ADD_TO_AUTO_DOWNLOAD. The flag is fixed at construction.
     */
    private class AddToDownload implements doOperationTask {
        boolean isAutoDownload = false;

        public AddToDownload(boolean isAutoDownload){
            this.isAutoDownload = isAutoDownload;
        }

        @Override
        public void invoke() {
            addToDownload(isAutoDownload);
        }
    }

    private class SearchFileList implements doOperationTask {
        @Override
        public void invoke() {
            searchFileList();
        }
    }

    private class AdvancedSearchFileList implements doOperationTask {
        @Override
        public void invoke() {
            advancedSearchFileList();
        }
    }

    /**
     * Registered for SAVE_DETAIL_INFO, whose path depends on the server's firmware version.
     */
    private class SaveDetailInfo implements doOperationTask {
        @Override
        public void invoke() {
            saveDetailInfo();
        }
    }

    /**
     * Registered for FILE_OPERATION; with mode 1, it can also change the player's now-playing
     * list.
     */
    private class FileOperation implements doOperationTask {
        @Override
        public void invoke() {
            fileOperation();
        }
    }

    private class RemovePlaylistSongs implements doOperationTask {
        @Override
        public void invoke() {
            removePlaylistSongs();
        }
    }

    /**
     * Registered for INTERNAL_SORTING_FILE, the only command here that makes no network call.
     */
    private class SortingFiles implements doOperationTask {
        @Override
        public void invoke() {
            sortingFiles();
        }
    }

    /**
     * Registered for GET_NOW_PLAYING_LIST, which always reports status 0.
     */
    private class GetNowPlayingList implements doOperationTask {
        @Override
        public void invoke() {
            getNowPlayingList();
        }
    }

    /**
     * Two separate instances of this class are registered, one for ADVANCED_TEXT_SEARCH_FILE_LIST
     * and one for ADVANCED_TEXT_SEARCH_MORE_FILE_LIST.
     */
    private class GetAdvancedTextSearchList implements doOperationTask {
        @Override
        public void invoke() {
            getAdvancedTextSearchList();
        }
    }
}
