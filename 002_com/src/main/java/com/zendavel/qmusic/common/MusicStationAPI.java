package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationUtil;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicStationAPI implements QBW_AuthenticationAPI {
    private static final String TAG = "[QNAP]---";
    private static final String SSLOFF_WEB_NUMBER = "80";
    private static final String SSLON_WEB_NUMBER = "8081";

    private static final String MUSIC_STATION_ID = "musicStation";

    public static final int PLATFORM_NONE = 0;
    public static final int PLATFORM_ARM = 1;
    public static final int PLATFORM_X86 = 2;

    public static final int LIST_MODE_NONE = 0;
    public static final int LIST_MODE_ARTIST = 1;
    public static final int LIST_MODE_ALBUM = 2;
    public static final int LIST_MODE_GENRE = 3;
    public static final int LIST_MODE_SONG = 4;
    public static final int LIST_MODE_FOLDER = 5;
    /**
     * These codes are matched as integers in switch statements, and their numbering does not
     * follow declaration order. getRandomList accepts only ARTIST (1), ALBUM (2), GENRE (3) and
     * SONG (4).
     */
    public static final int LIST_MODE_PLAYLIST_USER = 8;
    public static final int LIST_MODE_PLAYLIST_PUBLIC = 9;
    public static final int LIST_MODE_PLAYLIST_COMBINE = 10;
    public static final int LIST_MODE_SMART_PLAYLIST = 11;
    public static final int LIST_MODE_PLAYLIST_ALL = 18;
    public static final int LIST_MODE_MY_FAVORITE = 7;
    public static final int LIST_MODE_RECENT_NEW = 6;
    public static final int LIST_MODE_FREQUENTELY_PLAY = 12;
    public static final int LIST_MODE_TRASH_CAN = 13;
    public static final int LIST_MODE_PRIVATE_COLLECTION = 14;
    public static final int LIST_MODE_QSYNC = 15;
    public static final int LIST_MODE_QSYNC_FOLDER = 16;
    public static final int LIST_MODE_PRIVATE_COLLECTION_FOLDER = 17;


    public static final String SEARCH_ALBUM = "album";
    public static final String SEARCH_NAME = "name";
    public static final String SEARCH_ARTIST = "artist";
    public static final String SEARCH_ALL = "all";


    public static final int CHILD_LIST_TYPE_NONE = 0;
    public static final int CHILD_LIST_TYPE_ALBUM = 1;
    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;


    /**
     * Values understood by fileOperation(). NONE (0) is not handled there and returns -1.
     */
    public static final int FILE_OPERATION_NONE = 0;
    public static final int FILE_OPERATION_DELETE = 1;
    public static final int FILE_OPERATION_RECOVERY = 2;
    public static final int FILE_OPERATION_CLEAR_TRASH_CAN = 3;
    public static final int FILE_OPERATION_MOVE_TO_PRIVATE_COLLECTION = 4;
    public static final int FILE_OPERATION_MOVE_TO_PUBLIC_AREA = 5;


    /**
     * Static and shared by all instances. The constructor sets it only while it is null, so the
     * first non-null context wins until reset() clears it.
     */
    private static Context mContext = null;
    private static QtsHttpSystem mHttpSystem = null;

    private ResultController mController = null;
    /**
     * mRet is one instance field shared by every request method. Each call overwrites it before
     * returning it, so calls running at the same time on one instance can report each other's
     * status.
     */
    private int mRet = 0;
    private int mTotalSize = 0;
    private boolean mSortByTrack = false;
    private boolean mIsMusicRemoteMode = false;
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();

    private QBW_CommandResultController mGetFileResultController = new QBW_CommandResultController();
    private AuthLoginResultInfo mAuthLoginResultInfo = null;
    private NetworkStatusListener mNetworkStatusListener = new NetworkStatusListener();
    private Handler mHandler = null;
    private Thread mNetworkStatusThread = null;
    private Thread mGetSessionThread = null;
    private QCL_Session mSession = null;
    private QCL_Server mServer = null;
    private QtsHttpServer mHttpServer = null;
    private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

    /**
     * Reads the static mContext when it runs, not when it is posted.
     */
    final Runnable mUpdateNetworkResults = new Runnable() {
        public void run() {
            CommonResource.toastMessage(mContext, mContext.getString(R.string.no_network), Toast.LENGTH_LONG);
        }
    };
    /**
     * Only the shared static context is cleared. The session, server and handler stay set on this
     * instance.
     */
    public void reset() {
        DebugLog.log("reset()");
        mContext = null;
    }

    class NetworkStatusListener implements StatusListener {
        @Override
        public void sendInformation(int count, int total) {

            // Each report interrupts the previous notifier thread and starts a new one. That
            // thread only posts the toast runnable to mHandler, which runs it on the handler's
            // thread.
            if (mNetworkStatusThread != null) {
                mNetworkStatusThread.interrupt();
            }

            mNetworkStatusThread = new Thread() {
                @Override
                public void run() {

                    if (mHandler != null) {
                        mHandler.post(mUpdateNetworkResults);
                    }
                }
            };

            mNetworkStatusThread.start();
        }
    }

    public MusicStationAPI(Context context, QCL_Server server) {
        DebugLog.log("context: " + context + " server: " + server);

        if (mContext == null) {
            // The application context is stored instead of the caller's context, so the static
            // field does not keep an Activity alive. A null context leaves the field null, and the
            // next constructor call tries again.
            mContext = (context != null) ? context.getApplicationContext() : null;
        }

        mServer = server;
        mController = ResultController.getInstance();
        // init receives the raw context, not the application context stored above.
        mController.init(context);
        try {
            // On a thread with no Looper, the Handler constructor throws. The catch keeps
            // construction going with mHandler left null, and the no-network toast is then never
            // posted.
            if (mHandler == null) {
                mHandler = new Handler();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Only this setter is synchronized. The request methods read mSession without taking the lock.
     */
    public synchronized void setSession(QCL_Session session) {
        mSession = session;
    }

    /**
     * Uses the session passed in, not mSession, and does not check the network first. It returns 0
     * even when the result holds no data, and -9 only when there is no controller.
     */
    public int getDomainIPList(QCL_Session session, QCL_DomainIPList qcl_domainIPList, QBW_CommandResultController cController) {
        mRet = 0;

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            QTSHttpMusicAPIResult result = mController.getHostnameAndExternalIpAddress(session, cController);
            if (result != null && result.getResultData() != null) {
                // The caller's object is filled in place from the result.
                qcl_domainIPList.setDomainIPList((QCL_DomainIPList) result.getResultData());
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("getDomainIPList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);
        return mRet;
    }

    private void fillInfoToList(HashMap<String, Object> item) {
        // Marks an item as coming from the server rather than from local storage or cache. The
        // flags are strings, not booleans.
        item.put("IsLocal", "false");
        item.put("IsFromCache", "false");
    }

    /**
     * Only LIST_MODE_ARTIST, ALBUM, GENRE and SONG request data. Any other type logs an error and
     * returns -1. The result is 0 on success, -1 on no network, an unknown type or no data, and -9
     * with no controller.
     */
    public int getRandomList(QCL_AudioListInfo qcl_ListInfo, int type, int count) {
        mRet = -1;

        if (!checkNetworkAvailable(false)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            // Runs before any request that reads mSession.
            checkSession();

            QTSHttpMusicAPIResult randomListResult = null;
            switch (type) {
                case MusicStationAPI.LIST_MODE_ARTIST:
                    randomListResult = mController.getRandomArtists(mSession, mCommandResultController, count);
                    break;
                case MusicStationAPI.LIST_MODE_ALBUM:
                    randomListResult = mController.getRandomAlbums(mSession, mCommandResultController, count);
                    break;
                case MusicStationAPI.LIST_MODE_GENRE:
                    randomListResult = mController.getRandomGenre(mSession, mCommandResultController, count);
                    break;
                case MusicStationAPI.LIST_MODE_SONG:
                    randomListResult = mController.getRandomSongList(mSession, mCommandResultController, count);
                    break;
                default:
                    DebugLog.logE("Get random listinvalid type mode");
                    break;
            }


            if (randomListResult != null && randomListResult.getResultData() != null) {
                QCL_AudioListInfo tempAlbumList = (QCL_AudioListInfo) randomListResult.getResultData();
                if (tempAlbumList != null) {
                    if (qcl_ListInfo != null) {
                        qcl_ListInfo.setAudioEntryList(tempAlbumList.getAudioEntryList());
                        // A reported total of 0 falls back to the number of returned entries, so a
                        // total of 0 with 25 entries stores 25. If the list is also empty or null,
                        // the caller's previous total stays unchanged.
                        if (tempAlbumList.getTotalCounts() == 0) {
                            if (tempAlbumList.getAudioEntryList() != null && tempAlbumList.getAudioEntryList().size() > 0) {
                                qcl_ListInfo.setTotalCounts(tempAlbumList.getAudioEntryList().size());
                            }
                        } else {
                            qcl_ListInfo.setTotalCounts(tempAlbumList.getTotalCounts());
                        }

                        qcl_ListInfo.setCurPage(tempAlbumList.getCurPage());
                        qcl_ListInfo.setPageSize(tempAlbumList.getPageSize());
                    }
                    // Success is reported once the result holds data, even when qcl_ListInfo is
                    // null and nothing is copied.
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("getRandomList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Appends to the caller's list without clearing it first. A negative timeout becomes 120000
     * ms, and zero is passed on unchanged.
     */
    public int getRandomList(ArrayList<QCL_AudioEntry> qclAudioList, int type, int count, int timeout) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (timeout < 0) {
            timeout = 120000;
        }

        if (mController != null) {
            checkSession();

            QTSHttpMusicAPIResult randomListResult = null;
            switch (type) {
                case MusicStationAPI.LIST_MODE_ARTIST:
                    randomListResult = mController.getRandomArtists(mSession, mCommandResultController, count, timeout);
                    break;
                case MusicStationAPI.LIST_MODE_ALBUM:
                    randomListResult = mController.getRandomAlbums(mSession, mCommandResultController, count, timeout);
                    break;
                case MusicStationAPI.LIST_MODE_GENRE:
                    randomListResult = mController.getRandomGenre(mSession, mCommandResultController, count, timeout);
                    break;
                case MusicStationAPI.LIST_MODE_SONG:
                    randomListResult = mController.getRandomSongList(mSession, mCommandResultController, count, timeout);
                    break;
                default:
                    DebugLog.logE("Get random listinvalid type mode");
                    break;
            }

            if (randomListResult != null && randomListResult.getResultData() != null) {
                QCL_AudioListInfo tempAlbumList = (QCL_AudioListInfo) randomListResult.getResultData();
                if (tempAlbumList != null && qclAudioList != null && tempAlbumList.getAudioEntryList() != null) {
                    qclAudioList.addAll(tempAlbumList.getAudioEntryList());
                }
                // Unlike the paged overload, this returns 0 when the result has data, even if its
                // entry list is null.
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("getRandomList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    public int getSearchSongList(QCL_AudioListInfo qcl_ListInfo, CommonDefineValue.FragmentCase fragmentCase, int page, int pageSize, String key, String type) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = null;
            // PRIVATE_COLLECTION and QSYNC each use their own search request. Every other fragment
            // case, including null, uses the general song search.
            if (fragmentCase == CommonDefineValue.FragmentCase.PRIVATE_COLLECTION) {
                result = mController.getSearchPrivateCollectionSongList(mSession, mCommandResultController, page, pageSize, key, type);
            } else if (fragmentCase == CommonDefineValue.FragmentCase.QSYNC) {
                result = mController.getSearchQsyncSongList(mSession, mCommandResultController, page, pageSize, key, type);
            } else {
                result = mController.getSearchSongList(mSession, mCommandResultController, page, pageSize, key, type);
            }

            if (result != null && result.getResultData() != null) {
                QCL_AudioListInfo tempAlbumList = (QCL_AudioListInfo) result.getResultData();
                if (tempAlbumList != null) {
                    if (qcl_ListInfo != null) {
                        qcl_ListInfo.setAudioEntryList(tempAlbumList.getAudioEntryList());
                        if (tempAlbumList.getTotalCounts() == 0) {
                            if (tempAlbumList.getAudioEntryList() != null && tempAlbumList.getAudioEntryList().size() > 0) {
                                qcl_ListInfo.setTotalCounts(tempAlbumList.getAudioEntryList().size());
                            }
                        } else {
                            qcl_ListInfo.setTotalCounts(tempAlbumList.getTotalCounts());
                        }

                        qcl_ListInfo.setCurPage(tempAlbumList.getCurPage());
                        qcl_ListInfo.setPageSize(tempAlbumList.getPageSize());
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("getSearchSongList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    public int getAdvancedSearchList(QCL_AudioListInfo qcl_ListInfo, int page, int pageSize, QtsMusicStationDefineValue.MusicSortingType sort, QtsMusicStationDefineValue.SortingDirection dir, SmartPlaylistConfig config) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            // The sort and direction enums are sent as strings produced by QtsMusicStationUtil.
            String sortStr = QtsMusicStationUtil.transferMusicSortTypeIntToString(sort);
            String dirStr = QtsMusicStationUtil.transferSortDirectionIntToString(dir);
            QTSHttpMusicAPIResult result = mController.getAdvanceSearchList(mSession, mCommandResultController, page, pageSize, sortStr, dirStr, config);

            if (result != null && result.getResultData() != null) {
                QCL_AudioListInfo tempAlbumList = (QCL_AudioListInfo) result.getResultData();
                if (tempAlbumList != null) {
                    if (qcl_ListInfo != null) {
                        qcl_ListInfo.setAudioEntryList(tempAlbumList.getAudioEntryList());
                        if (tempAlbumList.getTotalCounts() == 0) {
                            if (tempAlbumList.getAudioEntryList() != null && tempAlbumList.getAudioEntryList().size() > 0) {
                                qcl_ListInfo.setTotalCounts(tempAlbumList.getAudioEntryList().size());
                            }
                        } else {
                            qcl_ListInfo.setTotalCounts(tempAlbumList.getTotalCounts());
                        }

                        qcl_ListInfo.setCurPage(tempAlbumList.getCurPage());
                        qcl_ListInfo.setPageSize(tempAlbumList.getPageSize());
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("advancedSearch() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    public int getAdvancedTextSearchList(QCL_AudioListInfo qcl_ListInfo, String keyword, String artist,
                                         String album, QtsMusicStationDefineValue.AdvancedTextSearchType type, int page, int pageSize,
                                         QtsMusicStationDefineValue.MusicSortingType sort, QtsMusicStationDefineValue.SortingDirection dir) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            String sortStr = "";
            String dirStr = "";
            // KEYWORD searches always send empty sort and direction strings, whatever sort and dir
            // hold.
            if (type != QtsMusicStationDefineValue.AdvancedTextSearchType.KEYWORD) {
                sortStr = QtsMusicStationUtil.transferMusicSortTypeIntToString(sort);
                dirStr = QtsMusicStationUtil.transferSortDirectionIntToString(dir);
            }
            QTSHttpMusicAPIResult result = mController.getAdvanceTextSearchList(mSession, mCommandResultController, type, keyword, artist, album, page, pageSize, sortStr, dirStr);

            if (result != null && result.getResultData() != null) {
                QCL_AudioListInfo tempAlbumList = (QCL_AudioListInfo) result.getResultData();
                if (tempAlbumList != null) {
                    if (qcl_ListInfo != null) {
                        qcl_ListInfo.setAudioEntryList(tempAlbumList.getAudioEntryList());
                        if (tempAlbumList.getTotalCounts() == 0) {
                            if (tempAlbumList.getAudioEntryList() != null && tempAlbumList.getAudioEntryList().size() > 0) {
                                qcl_ListInfo.setTotalCounts(tempAlbumList.getAudioEntryList().size());
                            }
                        } else {
                            qcl_ListInfo.setTotalCounts(tempAlbumList.getTotalCounts());
                        }

                        qcl_ListInfo.setCurPage(tempAlbumList.getCurPage());
                        qcl_ListInfo.setPageSize(tempAlbumList.getPageSize());
                        // Keyword searches also return separate song, album and artist totals,
                        // which are copied along with the paged list.
                        qcl_ListInfo.setAdvTxtKeySearchSongsTotalCounts(tempAlbumList.getAdvTxtKeySearchSongsTotalCounts());
                        qcl_ListInfo.setAdvTxtKeySearchAlbumTotalCounts(tempAlbumList.getAdvTxtKeySearchAlbumTotalCounts());
                        qcl_ListInfo.setAdvTxtKeySearchArtistTotalCounts(tempAlbumList.getAdvTxtKeySearchArtistTotalCounts());
                    }
                    mRet = 0;
                }
            }
        }

        DebugLog.log("getAdvancedTextSearchList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    public int saveID3Info(QCL_AudioEntry audioEntry) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            // audioEntry is dereferenced here, so it must not be null. The song ID is sent
            // alongside the full entry.
            boolean result = mController.saveID3Info(mSession, mCommandResultController, audioEntry.getSongID(), audioEntry);

            if (result) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("saveID3Info() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    public int changeRating(String name, String tag, String rating) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            boolean result = mController.changeRating(mSession, mCommandResultController, name, tag, rating);

            if (result) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("changeRating() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Dispatches to a helper by FILE_OPERATION_* code. FILE_OPERATION_NONE and any unknown code
     * return -1 without a request.
     */
    public int fileOperation(int type, String path) {
        mRet = -1;
        switch (type) {
            case FILE_OPERATION_DELETE:
                return deleteFile(path);
            case FILE_OPERATION_RECOVERY:
                return recoveryFile(path);
            case FILE_OPERATION_CLEAR_TRASH_CAN:
                return clearTrashCan(path);
            case FILE_OPERATION_MOVE_TO_PRIVATE_COLLECTION:
                return moveToPrivateCollection(path);
            case FILE_OPERATION_MOVE_TO_PUBLIC_AREA:
                return moveToPublicArea(path);
        }
        return -1;
    }

}
