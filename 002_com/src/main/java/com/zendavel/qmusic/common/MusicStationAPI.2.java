package com.zendavel.qmusic.common;

import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationUtil;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Wraps the Music Station controller calls for one session. Every public call returns an int code:
 * 0 on success, -1 on a failed or missing response, -9 when no controller is set, and -5 from the
 * list calls when the network is unavailable.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI{
    private ResultController mController;
    private QCL_Session mSession;
    private QBW_CommandResultController mCommandResultController;
    /**
     * Holds the result code of the most recent call. Every public method overwrites it first and
     * returns it at the end.
     */
    private int mRet;
    /**
     * Written by both getMusicList and getSpecificList, so either total getter returns whichever
     * of those two calls ran last.
     */
    private int mTotalSize;
    /**
     * Set only by getSpecificList, and kept between calls until the next album, artist, genre or
     * folder query.
     */
    private boolean mSortByTrack;
    /**
     * Only the radio filter in getRandomPlayistSongs reads this flag.
     */
    private boolean mIsMusicRemoteMode;

    // Music Data Access
    public int deleteFile(String fileId) {
        // Returns 0 when the controller reports success. Without network it returns -1, not -5 as
        // the list calls do.
        mRet = -1;
        if (!checkNetworkAvailable(true))
            return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            // The session is checked before each request so the controller is handed the current
            // mSession.
            checkSession();
            if (mController.deleteFile(mSession,
                    mCommandResultController, fileId)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("deleteFile() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }
    
    /**
     * Same result codes as deleteFile.
     */
    public int recoveryFile(String fileId) {
        mRet = -1;
        if (!checkNetworkAvailable(true))
            return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            if (mController.recoveryFile(mSession,
            		mCommandResultController, fileId)){
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("recoveryFile() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * Same result codes as deleteFile. The fileId is passed through unchanged.
     */
    public int clearTrashCan(String fileId){
        mRet = -1;
        if (!checkNetworkAvailable(true))
            return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            if (mController.clearTrashCan(mSession,
            		mCommandResultController, fileId)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("clearTrashCan() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * Same result codes as deleteFile.
     */
    public int moveToPrivateCollection(String fileId){
        mRet = -1;
        if (!checkNetworkAvailable(true))
            return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            if (mController.moveToPrivateCollection(mSession,
                    mCommandResultController, fileId)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("moveToPrivateCollection() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * Same result codes as deleteFile.
     */
    public int moveToPublicArea(String fileId){
        mRet = -1;
        if (!checkNetworkAvailable(true))
            return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            if (mController.moveToPublicArea(mSession,
            		mCommandResultController, fileId)) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("moveToPublicArea() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * Valid only right after getMusicList, because getSpecificList overwrites the same field.
     */
    public int getMusicListTotalSize() {
        return mTotalSize;
    }

    /**
     * Fetches one page of the category chosen by filterType and copies entries, total, page and
     * page size into the caller's object.
     */
    public int getMusicList(QCL_AudioListInfo queryMusicFolderListParam, int filterType, int curPage,
                            int pageSize, QtsMusicStationDefineValue.MusicSortingType sortType,
                            QtsMusicStationDefineValue.SortingDirection sortDirection) {
        mRet = -1;
        if(!checkNetworkAvailable(true)){
            // The list calls report a missing network as -5 so callers can tell it apart from a
            // failed request (-1).
            mRet = -5;
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        QCL_AudioListInfo musicFolderListInfo;
        QTSHttpMusicAPIResult musicFolderListAPIResult;
        // Reset before the request, so any failure leaves the total at 0 rather than the previous
        // query's count.
        mTotalSize = 0;
        if (mController != null) {
            checkSession();
            String sortByType = QtsMusicStationUtil
                    .transferMusicSortTypeIntToString(sortType);
            String sortDirectionType = QtsMusicStationUtil
                    .transferSortDirectionIntToString(sortDirection);

            musicFolderListAPIResult = null;
            // Accepted codes are 1 to 7 and 12 to 17. Any other value falls through to the default
            // branch.
            switch (filterType) {
                case 1:
                    musicFolderListAPIResult = mController.getArtistList(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 2:
                    musicFolderListAPIResult = mController.getAlbumList(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 3:
                    musicFolderListAPIResult = mController.getGenreList(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 4:
                    musicFolderListAPIResult = mController.getSongList(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 5:
                    musicFolderListAPIResult = mController.getFolderList(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 6:
                    musicFolderListAPIResult = mController.getRecentNewList(
                            mSession, mCommandResultController, curPage, pageSize,
                            sortByType, sortDirectionType);
                    break;
                case 12:
                    musicFolderListAPIResult = mController.getFrequentelyPlay(
                            mSession, mCommandResultController, curPage, pageSize,
                            sortByType, sortDirectionType);
                    break;
                case 7:
                    musicFolderListAPIResult = mController.getMyFavorite(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 13:
                    musicFolderListAPIResult = mController.getTrashCan(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 14:
                    musicFolderListAPIResult = mController
                            .getPrivateCollection(mSession,
                                    mCommandResultController, curPage, pageSize,
                                    sortByType, sortDirectionType);
                    break;
                case 15:
                    musicFolderListAPIResult = mController.getQsync(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 16:
                    musicFolderListAPIResult = mController.getQsyncFolderList(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 17:
                    musicFolderListAPIResult = mController.getPrivateCollectionFolderList(mSession,
                            mCommandResultController, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                // With no request made, the result stays null and the method returns -1.
                default:
                    DebugLog.logE("Get music list invalid type mode");
                    break;
            }

            if (musicFolderListAPIResult != null
                    && musicFolderListAPIResult.getResultData() != null) {
                musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult
                        .getResultData();

                if (musicFolderListInfo != null)
                {
                    // The caller's object is optional. The total and the result code are still
                    // updated when it is null.
                    if (queryMusicFolderListParam!= null)
                    {
                        queryMusicFolderListParam.setAudioEntryList(musicFolderListInfo.getAudioEntryList());
                        queryMusicFolderListParam.setTotalCounts(musicFolderListInfo.getTotalCounts());
                        queryMusicFolderListParam.setCurPage(musicFolderListInfo.getCurPage());
                        queryMusicFolderListParam.setPageSize(musicFolderListInfo.getPageSize());
                    }

                    mTotalSize = musicFolderListInfo.getTotalCounts();
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("getMusicList() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * Valid only right after getSpecificList, because getMusicList overwrites the same field.
     */
    public int getSpecificListTotalSize() {
        return mTotalSize;
    }

    /**
     * Fetches the entries under one artist, album, genre or folder named by filterValue. Only
     * filterType 1, 2, 3 and 5 are handled.
     */
    public int getSpecificList(QCL_AudioListInfo queryMusicFolderDetailListParam, String filterValue, int filterType,
                               int curPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortType,
                               QtsMusicStationDefineValue.SortingDirection sortDirection, int sortListMode) {
        mRet = -1;
        if(!checkNetworkAvailable(true)){
            mRet = -5;
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        QCL_AudioListInfo musicFolderListInfo;
        QTSHttpMusicAPIResult musicFolderListAPIResult;

        mTotalSize = 0;
        if (mController != null) {
            String sortByType = QtsMusicStationUtil
                    .transferMusicSortTypeIntToString(sortType);
            String sortDirectionType = QtsMusicStationUtil
                    .transferSortDirectionIntToString(sortDirection);
            checkSession();
            // With no session the version is an empty string and is still passed to the comparison
            // below.
            String nasFWversion = (mSession != null)?mSession.getServer().getFWversion():"";

            musicFolderListAPIResult = null;
            switch (filterType) {
                case 1:
                    // Client-side track sorting is off when compareNASFWversion("4.1.1", version)
                    // returns 0 or more, and on otherwise.
                    mSortByTrack = CommonResource.compareNASFWversion("4.1.1", nasFWversion) >= 0 ? false : true;

                    // Mode 1 lists the artist's albums instead of the songs
                    if (sortListMode == 1) {
                        musicFolderListAPIResult = mController.getArtistDetailAlbumList(mSession,
                                mCommandResultController, filterValue, curPage, pageSize, sortByType,
                                sortDirectionType);
                    } else {
                        musicFolderListAPIResult = mController.getArtistDetailInfoList(mSession,
                                mCommandResultController, filterValue, curPage, pageSize, sortByType,
                                sortDirectionType);
                    }
                    break;
                case 2:
                    mSortByTrack = CommonResource.compareNASFWversion("4.1.1", nasFWversion) >= 0 ? false : true;

                    musicFolderListAPIResult = mController.getAlbumDetailInfoList(mSession,
                            mCommandResultController, filterValue, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 3:
                    // Genre and folder lists are never re-sorted on the client.
                    mSortByTrack = false;
                    musicFolderListAPIResult = mController.getGenreDetailInfoList(mSession,
                            mCommandResultController, filterValue, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                case 5:
                    mSortByTrack = false;
                    musicFolderListAPIResult = mController.getFolderDetailInfoList(mSession,
                            mCommandResultController, filterValue, curPage, pageSize, sortByType,
                            sortDirectionType);
                    break;
                // mSortByTrack keeps its earlier value here, but the result is null, so nothing
                // gets sorted.
                default:
                    DebugLog.logE("Get specific listinvalid type mode");
                    break;
            }

            if (musicFolderListAPIResult != null
                    && musicFolderListAPIResult.getResultData() != null) {
                musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult
                        .getResultData();

                if (musicFolderListInfo != null) {
                    if (queryMusicFolderDetailListParam != null)
                    {
                        queryMusicFolderDetailListParam.setAudioEntryList(musicFolderListInfo.getAudioEntryList());
                        queryMusicFolderDetailListParam.setTotalCounts(musicFolderListInfo.getTotalCounts());
                        queryMusicFolderDetailListParam.setCurPage(musicFolderListInfo.getCurPage());
                        queryMusicFolderDetailListParam.setPageSize(musicFolderListInfo.getPageSize());
                    }

                    mTotalSize = musicFolderListInfo.getTotalCounts();
                    // The list returned by the caller's object is sorted in place, after the total
                    // has been recorded. This needs both a non-null object and a non-null entry
                    // list.
                    if (mSortByTrack && queryMusicFolderDetailListParam != null) {
                        // Sort by track number
                        Collections.sort(queryMusicFolderDetailListParam.getAudioEntryList(), new CommonResource.TrackNumberComparator());
                    }
                }
                
                // Success is reported whenever result data exists, even if it yields no list info.
                // The caller's object is then left untouched.
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("getSpecificList() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * Appends the now-playing entries to the caller's list, which must be non-null if any entries
     * come back. The list is not cleared first.
     */
    public int getNowPlayingList(ArrayList<HashMap<String, Object>> nowPlayingList) {
        mRet = -1;
        if(!checkNetworkAvailable(true)){
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        QTSHttpMusicAPIResult musicFolderListAPIResult;
        HashMap<String, Object> objectInfo;
        if (mController != null) {
            checkSession();
            musicFolderListAPIResult = mController.getNowPlayingList(mSession, mCommandResultController);
            if (musicFolderListAPIResult != null
                    && musicFolderListAPIResult.getResultData() != null) {
                objectInfo = (HashMap<String, Object>) musicFolderListAPIResult
                        .getResultData();
                // A response without a "GetFileList" array still returns 0 and adds nothing.
                HashMap<String, Object>[] objectInfoList = (HashMap<String, Object>[]) objectInfo.get("GetFileList");
                if (objectInfoList != null) {
                    for (int i= 0; i < objectInfoList.length; i++) {
                        // Each entry goes through fillInfoToList before it is added, so callers
                        // receive the processed maps.
                        fillInfoToList(objectInfoList[i]);
                        nowPlayingList.add(objectInfoList[i]);
                    }
                }
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("getNowPlayingList() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * Fetches random playlist songs. Radio entries are dropped unless remote mode is on.
     */
    public int getRandomPlayistSongs(QCL_AudioListInfo queryMusicFolderListParam) {
        mRet = -1;
        if(!checkNetworkAvailable(true)){
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        QCL_AudioListInfo musicFolderListInfo;
        QTSHttpMusicAPIResult musicFolderListAPIResult;
        if (mController != null) {
            checkSession();
            musicFolderListAPIResult = mController.getRandomPlayListSongs(mSession, mCommandResultController);
            if (musicFolderListAPIResult != null
                    && musicFolderListAPIResult.getResultData() != null) {
                musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult
                        .getResultData();

                if (musicFolderListInfo != null)
                {
                    if (queryMusicFolderListParam!= null)
                    {
                        // filter radio type
                        ArrayList<QCL_AudioEntry> filterList = new ArrayList<QCL_AudioEntry>();
                        if(musicFolderListInfo.getAudioEntryList() != null){
                            for(QCL_AudioEntry entry: musicFolderListInfo.getAudioEntryList()){
                                String type = entry.getFileType();
                                // An entry of type "radio" is skipped when mIsMusicRemoteMode is
                                // false. Entries with a null type are always kept.
                                if(type != null && type.equals("radio") && mIsMusicRemoteMode == false){
                                    // Radio entries are kept only in remote mode
                                } else {
                                    filterList.add(entry);
                                }
                            }
                        }
                        queryMusicFolderListParam.setAudioEntryList(filterList);
                        // The total is the filtered count, not the server's count. For example, 10
                        // returned entries with 2 radio entries outside remote mode give a total
                        // of 8.
                        queryMusicFolderListParam.setTotalCounts(filterList.size());
                        queryMusicFolderListParam.setCurPage(musicFolderListInfo.getCurPage());
                        queryMusicFolderListParam.setPageSize(musicFolderListInfo.getPageSize());
                    }
                    // Returns 0 once list info exists, whether or not the caller passed an object.
                    // mTotalSize is not changed here.
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("getRandomPlaylistSongs() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

    /**
     * pageSize comes before curPage in this signature, the reverse of getMusicList and
     * getSpecificList.
     */
    public int getPlaylist(QCL_AudioListInfo queryMusicFolderListParam, int filterType, int pageSize,
                           int curPage, QtsMusicStationDefineValue.MusicSortingType sortType,
                           QtsMusicStationDefineValue.SortingDirection sortDirection){
        mRet = -1;
        if(!checkNetworkAvailable(true)){
            mRet = -5;
            return mRet;
        }
        long startTime = System.currentTimeMillis();

        QTSHttpMusicAPIResult musicFolderListAPIResult;
        QCL_AudioListInfo musicFolderListInfo;
        // Kept separate from mRet so that a playlist branch which makes no request, or gets no
        // data, ends in -1.
        int resultCode = -1;
        int total = 0;

        if (mController != null) {
            String sortByType = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
            String sortDirectionType = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
            checkSession();

            // The merged info starts with the requested page values. A branch that gets data
            // overwrites them with the server's values.
            QCL_AudioListInfo mergeMusicFolderListInfo = new QCL_AudioListInfo();
            mergeMusicFolderListInfo.setCurPage(curPage);
            mergeMusicFolderListInfo.setPageSize(pageSize);
            ArrayList<QCL_AudioEntry> mergeAudioEntryList = new ArrayList<QCL_AudioEntry>();
            switch(filterType){
                case 18:
                    // Smart playlist support check
                    if(CommonResource.checkAPPVersionSupport(0, this) != 1){
                        DebugLog.logE("Get play listthis firmware doesn't support smart playlist");
                        break;
                    }
                    musicFolderListAPIResult = mController.getAllPlaylist(mSession, mCommandResultController, curPage, pageSize, sortByType, sortDirectionType);
                    if (musicFolderListAPIResult != null && musicFolderListAPIResult.getResultData() != null) {
                        musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult.getResultData();

                        if (musicFolderListInfo != null) {
                            if (musicFolderListInfo.getAudioEntryList() != null)
                                mergeAudioEntryList.addAll(musicFolderListInfo.getAudioEntryList());
                            total = musicFolderListInfo.getTotalCounts();
                            mergeMusicFolderListInfo.setCurPage(musicFolderListInfo.getCurPage());
                            mergeMusicFolderListInfo.setPageSize(musicFolderListInfo.getPageSize());
                            resultCode = 0;
                        }
                    }
                    break;
                case 9:
                    musicFolderListAPIResult = mController.getPublicPlaylist(mSession, mCommandResultController, curPage, pageSize, sortByType, sortDirectionType);
                    if (musicFolderListAPIResult != null && musicFolderListAPIResult.getResultData() != null) {
                        musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult.getResultData();

                        if (musicFolderListInfo != null) {
                            if (musicFolderListInfo.getAudioEntryList() != null)
                                mergeAudioEntryList.addAll(musicFolderListInfo.getAudioEntryList());
                            total = musicFolderListInfo.getTotalCounts();
                            mergeMusicFolderListInfo.setCurPage(musicFolderListInfo.getCurPage());
                            mergeMusicFolderListInfo.setPageSize(musicFolderListInfo.getPageSize());
                            resultCode = 0;
                        }
                    }
                    break;
                case 8:
                    musicFolderListAPIResult = mController.getUserPlaylist(mSession, mCommandResultController, curPage, pageSize, sortByType, sortDirectionType);
                    if (musicFolderListAPIResult != null && musicFolderListAPIResult.getResultData() != null) {
                        musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult.getResultData();

                        if (musicFolderListInfo != null) {
                            if (musicFolderListInfo.getAudioEntryList() != null)
                                mergeAudioEntryList.addAll(musicFolderListInfo.getAudioEntryList());
                            total = musicFolderListInfo.getTotalCounts();
                            mergeMusicFolderListInfo.setCurPage(musicFolderListInfo.getCurPage());
                            mergeMusicFolderListInfo.setPageSize(musicFolderListInfo.getPageSize());
                            resultCode = 0;
                        }
                    }
                    break;
                case 10:
                    // When checkAPPVersionSupport(0, this) returns 1, a single getPlaylist call is
                    // used. Otherwise the public and user lists are fetched one after the other
                    // and merged.
                    if(CommonResource.checkAPPVersionSupport(0, this) == 1){
                        musicFolderListAPIResult = mController.getPlaylist(mSession, mCommandResultController, curPage, pageSize, sortByType, sortDirectionType);
                        if (musicFolderListAPIResult != null && musicFolderListAPIResult.getResultData() != null) {
                            musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult.getResultData();

                            if (musicFolderListInfo != null) {
                                if (musicFolderListInfo.getAudioEntryList() != null)
                                    mergeAudioEntryList.addAll(musicFolderListInfo.getAudioEntryList());
                                total = musicFolderListInfo.getTotalCounts();
                                mergeMusicFolderListInfo.setCurPage(musicFolderListInfo.getCurPage());
                                mergeMusicFolderListInfo.setPageSize(musicFolderListInfo.getPageSize());
                                resultCode = 0;
                            }
                        }
                    }else{
                        // get public list first
                        musicFolderListAPIResult = mController.getPublicPlaylist(mSession, mCommandResultController, curPage, pageSize, sortByType, sortDirectionType);
                        if (musicFolderListAPIResult != null && musicFolderListAPIResult.getResultData() != null) {
                            musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult.getResultData();

                            if (musicFolderListInfo != null) {
                                if (musicFolderListInfo.getAudioEntryList() != null)
                                    mergeAudioEntryList.addAll(musicFolderListInfo.getAudioEntryList());
                                // In the two-request path, curPage and pageSize stay at the
                                // requested values. The two totals are added together.
                                total = musicFolderListInfo.getTotalCounts();
                                resultCode = 0;
                            }
                        }
                        // get user list second
                        musicFolderListAPIResult = mController.getUserPlaylist(mSession, mCommandResultController, curPage, pageSize, sortByType, sortDirectionType);
                        if (musicFolderListAPIResult != null && musicFolderListAPIResult.getResultData() != null) {
                            musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult.getResultData();

                            if (musicFolderListInfo != null) {
                                if (musicFolderListInfo.getAudioEntryList() != null)
                                    mergeAudioEntryList.addAll(musicFolderListInfo.getAudioEntryList());
                                // For example, a public total of 3 and a user total of 5 give a
                                // merged total of 8. The entries are concatenated, public entries
                                // first.
                                total += musicFolderListInfo.getTotalCounts();
                                resultCode &= 0;
                            }
                        }
                    }
                    break;
                case 11:
                    // Same support check as filterType 10, but getPlaylist is called with the
                    // extra true argument. Without support no request is made and -1 is returned.
                    if(CommonResource.checkAPPVersionSupport(0, this) == 1){
                        musicFolderListAPIResult = mController.getPlaylist(mSession, mCommandResultController, curPage, pageSize, sortByType, sortDirectionType, true);
                        if (musicFolderListAPIResult != null && musicFolderListAPIResult.getResultData() != null) {
                            musicFolderListInfo = (QCL_AudioListInfo) musicFolderListAPIResult.getResultData();

                            if (musicFolderListInfo != null) {
                                if (musicFolderListInfo.getAudioEntryList() != null)
                                    mergeAudioEntryList.addAll(musicFolderListInfo.getAudioEntryList());
                                total = musicFolderListInfo.getTotalCounts();
                                mergeMusicFolderListInfo.setCurPage(musicFolderListInfo.getCurPage());
                                mergeMusicFolderListInfo.setPageSize(musicFolderListInfo.getPageSize());
                                resultCode = 0;
                            }
                        }
                    }else{
                        DebugLog.logE("Get play listthis firmware doesn't support smart playlist");
                    }
                    break;
                default:
                    DebugLog.logE("Get play listinvalid type mode");
                    break;
            }
            // The caller's object is written only when at least one entry was merged. An empty but
            // successful response returns 0 and leaves the object unchanged.
            if(mergeAudioEntryList.size()> 0){
                if (queryMusicFolderListParam != null){
                    mergeMusicFolderListInfo.setAudioEntryList(mergeAudioEntryList);
                    mergeMusicFolderListInfo.setTotalCounts(total);
                    queryMusicFolderListParam.setAudioEntryList(mergeMusicFolderListInfo.getAudioEntryList());
                    queryMusicFolderListParam.setTotalCounts(mergeMusicFolderListInfo.getTotalCounts());
                    queryMusicFolderListParam.setCurPage(mergeMusicFolderListInfo.getCurPage());
                    queryMusicFolderListParam.setPageSize(mergeMusicFolderListInfo.getPageSize());
                }
            }

            // mTotalSize is not updated by playlist queries. Callers take the total from the
            // object that was passed in.
            mRet = resultCode;
        } else {
            mRet = -9;
        }
        DebugLog.log("getPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

}
