/*
 * Turns the NAS music API of the singleton ResultController into int status codes and filled-in
 * list objects, and also acts as the session manager's authentication backend for login, two-step
 * verification, logout and installing or enabling the station package. Most request methods run
 * the same steps: reset mRet, call checkNetworkAvailable, call checkSession so mSession is usable,
 * call ResultController with the shared mCommandResultController, then copy or append the response
 * into the caller's object. Sessions come from the QBW_SessionManager singleton, which
 * updateSession initialises with this object as its authentication API. The static mContext and
 * mHttpSystem are shared across instances, while mRet, mTotalSize, mSession and
 * mAuthLoginResultInfo belong to one instance and are overwritten by each call that sets them.
 */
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
import java.util.Collections;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistResultInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_PercentageListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import java.util.Locale;
import android.os.SystemClock;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.system.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttpapi.musicstation.SystemAuthLoginResultInfo;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.StorageSnapshotsPoolInfo;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayersList;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import java.util.Iterator;
import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import java.util.Arrays;
import android.annotation.SuppressLint;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;

/**
 * Wraps the Music Station controller calls for one session. Every public call returns an int code:
 * 0 on success, -1 on a failed or missing response, -9 when no controller is set, and -5 from the
 * list calls when the network is unavailable.
 *
 * Wraps ResultController calls and maps them to int codes: 0 success, -1 failure or unsupported
 * type, -5 no network (playlist detail and favorites only), -6 invalid ids, -9 no controller, -15
 * server error code 100. mRet and mTotalSize hold the outcome of whichever call ran last.
 *
 * Music Station calls for remote playback and permission checks. Each int call returns 0 on
 * success, -1 on network or server failure, -6 for a null output argument and -9 when no
 * controller is set. The result is kept in the shared mRet field.
 *
 * Login side of the authentication API for the music station. mContext and mHttpSystem are static,
 * so every instance shares them. login() dereferences mController without a null check, so it has
 * to be assigned before login is called.
 *
 * Login adapter for the station; mHttpSystem and mContext are static, so every instance shares the
 * last opened system and the context.
 *
 * Implements the wrapper's authentication and station-setup calls. The HTTP system and context are
 * static, so every instance shares the last values assigned.
 *
 * This class wraps the music station HTTP controller. Every call returns an int code: 0 on
 * success, -1 on a failed or rejected response, -5 when checkNetworkAvailable fails, -6 on a null
 * or empty argument, and -9 when mController is null. List results are appended to the caller's
 * list and never replace its contents.
 *
 * Wraps the ResultController requests for Music Station and Bluetooth playback. Each request
 * method starts mRet at -1 and returns a status: 0 for success, -5 when the network check fails,
 * -6 for a bad argument, -9 when there is no controller, and -1 for any other failure.
 *
 * Serves the session manager as its authentication API and keeps the session for one server; the
 * context and system handle are static, so every instance shares them.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
    private static final String TAG = "[QNAP]---";
    private static final String SSLOFF_WEB_NUMBER = "80";
    private static final String SSLON_WEB_NUMBER = "8081";

    private static final String MUSIC_STATION_ID = "musicStation";

    /**
     * getPlatformInfo returns 1 when the server platform string contains "ARM" and 2 otherwise,
     * including when mServer is null, so PLATFORM_NONE is never produced by it.
     */
    public static final int PLATFORM_NONE = 0;
    public static final int PLATFORM_ARM = 1;
    public static final int PLATFORM_X86 = 2;

    /**
     * Type codes for the list requests. getMusicList, getSpecificList, getPlaylist and
     * getSpecificPlaylist switch on the bare numbers rather than on these names, so a value
     * changed here without the matching case label changes the mapping. The numbering does not
     * follow declaration order: MY_FAVORITE is 7, RECENT_NEW is 6 and PLAYLIST_ALL is 18.
     */
    public static final int LIST_MODE_NONE = 0;
    public static final int LIST_MODE_ARTIST = 1;
    public static final int LIST_MODE_ALBUM = 2;
    public static final int LIST_MODE_GENRE = 3;
    public static final int LIST_MODE_SONG = 4;
    public static final int LIST_MODE_FOLDER = 5;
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
    /**
     * These match the verifyMethod argument of loginTwoStepVerification: 0 sends the security
     * answer, 1 sends the security code, and 2 performs a plain system login with no two-step
     * string attached.
     */
    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;


    /**
     * fileOperation dispatches on these codes; FILE_OPERATION_NONE and any unlisted value return
     * -1 without a network check or a request.
     */
    public static final int FILE_OPERATION_NONE = 0;
    public static final int FILE_OPERATION_DELETE = 1;
    public static final int FILE_OPERATION_RECOVERY = 2;
    public static final int FILE_OPERATION_CLEAR_TRASH_CAN = 3;
    public static final int FILE_OPERATION_MOVE_TO_PRIVATE_COLLECTION = 4;
    public static final int FILE_OPERATION_MOVE_TO_PUBLIC_AREA = 5;


    /**
     * Static, so all instances share it. The constructor sets it only while it is null, using the
     * application context, and reset() clears it. The toast runnable, the network checks, the
     * session manager configuration and every QtsHttpServer built here read it.
     */
    private static Context mContext = null;
    /**
     * Static system handle shared by all instances. The login paths and sendSecurityCodeByMail
     * open it; getStationInstallStatus, installStation and enableStation replace it with the
     * system stored on the controller; getQpkgStatus and isInstallStationVolumeSelectable read
     * whichever value was stored last.
     */
    private static QtsHttpSystem mHttpSystem = null;

    /**
     * Taken from ResultController.getInstance() in the constructor. The request methods test it
     * and return -9 when it is null.
     */
    private ResultController mController = null;
    /**
     * mRet is one instance field shared by every request method. Each call overwrites it before
     * returning it, so calls running at the same time on one instance can report each other's
     * status.
     *
     * Holds the result code of the most recent call. Every public method overwrites it first and
     * returns it at the end.
     *
     * This holds the status of the most recent request and is overwritten by each call.
     */
    private int mRet = 0;
    /**
     * Total item count from the last list call that set it. getMusicList, getSpecificList and
     * getSpecificPlaylist reset it to 0 before their request, getMyFavorite does not;
     * getMusicListTotalSize and getSpecificListTotalSize both return this one field.
     */
    private int mTotalSize = 0;
    /**
     * Set by getSpecificList from its filterType: true for artist and album lists when the
     * firmware comparison against 4.1.1 is negative, false for genre and folder lists. An
     * unsupported filter type leaves the previous value in place.
     */
    private boolean mSortByTrack = false;
    /**
     * When false, getRandomPlayistSongs drops entries whose file type is "radio", and
     * getSpecificPlaylist does the same when its needFillterRadio argument is true.
     * setMusicRemoteMode is its only setter.
     */
    private boolean mIsMusicRemoteMode = false;
    /**
     * Shared result controller passed to most requests. Several methods read its error code right
     * after a call, such as code 100 in the playlist methods and code 81 in the render, device and
     * Bluetooth list methods, so two requests running at once on one instance can overwrite each
     * other's codes.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();

    /**
     * Replaced by a new controller at the start of every getFileFromServer and
     * getFileSizeFromServer call, so cancelGetFileFromServer only reaches the transfer or query
     * started most recently.
     */
    private QBW_CommandResultController mGetFileResultController = new QBW_CommandResultController();

	/*****
	 * For Wrapper - Startup and login end.
	 *****/

    private AuthLoginResultInfo mAuthLoginResultInfo = null;
    /**
     * Single listener instance; checkNetworkAvailable calls it when the network is missing and the
     * caller asked for feedback.
     */
    private NetworkStatusListener mNetworkStatusListener = new NetworkStatusListener();
    /**
     * Created in the constructor on the calling thread. mUpdateNetworkResults is posted to it, so
     * the toast runs on that thread's looper rather than on the thread that found the network
     * missing.
     */
    private Handler mHandler = null;
    /**
     * Thread that posts the no-network toast; the listener interrupts the previous one before
     * starting another.
     */
    private Thread mNetworkStatusThread = null;
    /**
     * Background session refresh started by checkSession, getPlayURL or checkSessionByLastThread.
     * checkSession and getPlayURL start a new one only when this is null or no longer alive;
     * checkSessionByLastThread always replaces it.
     */
    private Thread mGetSessionThread = null;
    /**
     * Session used by every request. updateSession, the background refresh in getPlayURL, a
     * successful login and setSession replace it.
     */
    private QCL_Session mSession = null;
    /**
     * Server for which updateSession and getPlayURL ask the session manager; the permission checks
     * read its username and getPlatformInfo its platform string.
     */
    private QCL_Server mServer = null;
    /**
     * Rebuilt for each system-level call in login, loginTwoStepVerification,
     * sendSecurityCodeByMail and getSecurityQuestion; sendSecurityCodeByMail opens the system from
     * it again after sending the mail.
     */
    private QtsHttpServer mHttpServer = null;
    /**
     * Shared cancel controller for the system queries: package status, volumes, app list and
     * console status. loginTwoStepVerification links it to mCommandResultController before its
     * admin checks.
     */
    private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

    /**
     * Shows the no-network toast. checkNetworkAvailable removes pending posts of it once the
     * network is back, so a toast queued while offline is dropped if the network returns before it
     * runs.
     */
    final Runnable mUpdateNetworkResults = new Runnable() {
        public void run() {
            CommonResource.toastMessage(mContext, mContext.getString(R.string.no_network), Toast.LENGTH_LONG);
        }
    };
    /**
     * Clears only the static context, which affects every instance; the next constructor call then
     * stores its own application context.
     */
    public void reset() {
        DebugLog.log("reset()");
        mContext = null;
    }

    /**
     * Ignores both arguments. Each call interrupts the previous toast thread and starts a new one
     * whose only work is posting mUpdateNetworkResults to mHandler, so the toast appears on the
     * handler's thread and nothing happens when mHandler is null.
     */
    class NetworkStatusListener implements StatusListener {
        @Override
        public void sendInformation(int count, int total) {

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

    /**
     * Stores the server and takes the ResultController singleton, initialising it with the given
     * context, not the application context, on every construction.
     */
    public MusicStationAPI(Context context, QCL_Server server) {
        DebugLog.log("context: " + context + " server: " + server);

        // The static context is set only once until reset() clears it, so a later instance built
        // with a different context keeps the first one.
        if (mContext == null) {
            mContext = (context != null) ? context.getApplicationContext() : null;
        }

        mServer = server;
        // Every instance shares the same ResultController, so its init runs again with each new
        // instance.
        mController = ResultController.getInstance();
        mController.init(context);
        try {
            // new Handler() throws on a thread that has no Looper; the catch logs it and leaves
            // mHandler null, in which case the listener never posts the toast.
            if (mHandler == null) {
                mHandler = new Handler();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Synchronized setter; it replaces the session every later request uses until checkSession or
     * a login replaces it again.
     */
    public synchronized void setSession(QCL_Session session) {
        mSession = session;
    }

    /**
     * Unlike the other requests it skips the network check and checkSession and uses the session
     * and controller passed in. mRet starts at 0 and only changes to -9, so a null or empty
     * response still returns 0 and leaves qcl_domainIPList untouched.
     */
    public int getDomainIPList(QCL_Session session, QCL_DomainIPList qcl_domainIPList, QBW_CommandResultController cController) {
        mRet = 0;

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            QTSHttpMusicAPIResult result = mController.getHostnameAndExternalIpAddress(session, cController);
            // The response data replaces the list held inside qcl_domainIPList, so that object
            // must be non-null whenever data comes back.
            if (result != null && result.getResultData() != null) {
                qcl_domainIPList.setDomainIPList((QCL_DomainIPList) result.getResultData());
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("getDomainIPList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Marks a server map entry as remote and not cached, using the string "false" for both keys,
     * before it is handed to the caller.
     */
    private void fillInfoToList(HashMap<String, Object> item) {
        item.put("IsLocal", "false");
        item.put("IsFromCache", "false");
    }

    /**
     * Replaces the caller's list contents with one page of random artists, albums, genres or
     * songs. A missing network returns -1 without a toast, because the check is called with false;
     * an unsupported type leaves the response null and also returns -1. A null qcl_ListInfo still
     * counts as success when the server returned data.
     */
    public int getRandomList(QCL_AudioListInfo qcl_ListInfo, int type, int count) {
        mRet = -1;

        if (!checkNetworkAvailable(false)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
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


            // Success needs both a response and its data; mRet stays -1 otherwise, so a null
            // response and an unsupported type look the same to the caller.
            if (randomListResult != null && randomListResult.getResultData() != null) {
                QCL_AudioListInfo tempAlbumList = (QCL_AudioListInfo) randomListResult.getResultData();
                if (tempAlbumList != null) {
                    if (qcl_ListInfo != null) {
                        qcl_ListInfo.setAudioEntryList(tempAlbumList.getAudioEntryList());
                        // A zero server total is replaced by the entry count: 25 returned entries
                        // with a total of 0 give a total of 25. When both are zero the caller's
                        // previous total is left as it was.
                        if (tempAlbumList.getTotalCounts() == 0) {
                            if (tempAlbumList.getAudioEntryList() != null && tempAlbumList.getAudioEntryList().size() > 0) {
                                qcl_ListInfo.setTotalCounts(tempAlbumList.getAudioEntryList().size());
                            }
                        } else {
                            qcl_ListInfo.setTotalCounts(tempAlbumList.getTotalCounts());
                        }

                        // Page and page size always come from the server's answer, not from any
                        // value the caller set before.
                        qcl_ListInfo.setCurPage(tempAlbumList.getCurPage());
                        qcl_ListInfo.setPageSize(tempAlbumList.getPageSize());
                    }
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
     * Appends random items to qclAudioList instead of replacing it, and shows the no-network toast
     * on failure. Unlike the other overload it succeeds whenever the response has data, even when
     * the list inside it is null or qclAudioList is null.
     */
    public int getRandomList(ArrayList<QCL_AudioEntry> qclAudioList, int type, int count, int timeout) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        // Any negative timeout becomes 120000; zero and positive values are passed through
        // unchanged.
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
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("getRandomList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Routes the search to the private-collection search or the sync-folder search when
     * fragmentCase names one of those, and to the general song search for every other case,
     * including null. The page is copied with the same zero-total fallback as getRandomList.
     */
    public int getSearchSongList(QCL_AudioListInfo qcl_ListInfo, CommonDefineValue.FragmentCase fragmentCase, int page, int pageSize, String key, String type) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = null;
            // key and type are sent as given; nothing here checks them for null or empty values.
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

    /**
     * Converts the sort type and direction enums to the strings ResultController expects, runs the
     * search described by config, and copies the page into qcl_ListInfo with the zero-total
     * fallback.
     */
    public int getAdvancedSearchList(QCL_AudioListInfo qcl_ListInfo, int page, int pageSize, QtsMusicStationDefineValue.MusicSortingType sort, QtsMusicStationDefineValue.SortingDirection dir, SmartPlaylistConfig config) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            // The conversion happens after checkSession, so the session is refreshed even when the
            // request itself is then rejected.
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

    /**
     * Text search over keyword, artist and album. For the KEYWORD type the sort and direction are
     * sent as empty strings and the enum arguments are ignored; other types convert them. On
     * success it also copies the separate song, album and artist totals the server reports for the
     * keyword search.
     */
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
                        // These three per-category totals are copied only by this method; the
                        // other search methods leave them untouched on qcl_ListInfo.
                        qcl_ListInfo.setAdvTxtKeySearchSongsTotalCounts(tempAlbumList.getAdvTxtKeySearchSongsTotalCounts());
                        qcl_ListInfo.setAdvTxtKeySearchAlbumTotalCounts(tempAlbumList.getAdvTxtKeySearchAlbumTotalCounts());
                        qcl_ListInfo.setAdvTxtKeySearchArtistTotalCounts(tempAlbumList.getAdvTxtKeySearchArtistTotalCounts());
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        DebugLog.log("getAdvancedTextSearchList() time: " + (System.currentTimeMillis() - timerTotal) + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Sends the entry's tag fields to the server, keyed by its song ID. The controller's boolean
     * alone decides the result: 0 for true, -1 for false or no network, -9 without a controller.
     */
    public int saveID3Info(QCL_AudioEntry audioEntry) {
        mRet = -1;

        if (!checkNetworkAvailable(true)) {
            return mRet;
        }

        long timerTotal = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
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

    /**
     * Passes name, tag and rating through as strings; no range check is applied to rating here,
     * and success is the controller's boolean.
     */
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
     * Each target method resets mRet and runs its own network check and session check, so the -1
     * assigned here only survives when type matches no case.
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

    // Music Data Access
    public int deleteFile(String fileId) {
        mRet = -1;
        if (!checkNetworkAvailable(true))
            return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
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
     * Restores a deleted item by file ID, with the same return codes as deleteFile.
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
     * Passes fileId through to the trash-can clearing request; the return codes match deleteFile.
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
     * Moves the item with this ID into the private collection; the return codes match deleteFile.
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
     * Moves the item with this ID back to the public area; the return codes match deleteFile.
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
     * Returns mTotalSize, which getSpecificListTotalSize also returns, so the value reflects
     * whichever list call set it last, not necessarily getMusicList.
     */
    public int getMusicListTotalSize() {
        return mTotalSize;
    }

    /**
     * Fetches one page of a top-level list chosen by filterType, using the LIST_MODE numbers.
     * Unlike most methods a failed network check returns -5. On success the caller's list, total,
     * page and page size are replaced, and the server total is copied as is, without the
     * zero-total fallback of the search methods.
     */
    public int getMusicList(QCL_AudioListInfo queryMusicFolderListParam, int filterType, int curPage,
                            int pageSize, QtsMusicStationDefineValue.MusicSortingType sortType,
                            QtsMusicStationDefineValue.SortingDirection sortDirection) {
        mRet = -1;
        if(!checkNetworkAvailable(true)){
            mRet = -5;
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        QCL_AudioListInfo musicFolderListInfo;
        QTSHttpMusicAPIResult musicFolderListAPIResult;
        // Reset before the request so a failure or an unsupported type leaves the total at 0
        // rather than at the previous list's value.
        mTotalSize = 0;
        if (mController != null) {
            checkSession();
            String sortByType = QtsMusicStationUtil
                    .transferMusicSortTypeIntToString(sortType);
            String sortDirectionType = QtsMusicStationUtil
                    .transferSortDirectionIntToString(sortDirection);

            musicFolderListAPIResult = null;
            // Cases follow the LIST_MODE values: 1 artists, 2 albums, 3 genres, 4 songs, 5
            // folders, 6 recent, 7 favorites, 12 frequently played, 13 trash, 14 private
            // collection, 15 sync, 16 sync folders, 17 private-collection folders. Any other value
            // logs and returns -1.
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
                    if (queryMusicFolderListParam!= null)
                    {
                        queryMusicFolderListParam.setAudioEntryList(musicFolderListInfo.getAudioEntryList());
                        queryMusicFolderListParam.setTotalCounts(musicFolderListInfo.getTotalCounts());
                        queryMusicFolderListParam.setCurPage(musicFolderListInfo.getCurPage());
                        queryMusicFolderListParam.setPageSize(musicFolderListInfo.getPageSize());
                    }

                    // Updated even when the caller passed a null list object, so
                    // getMusicListTotalSize can still report the count.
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
     * Same field as getMusicListTotalSize; both report the last list call that set mTotalSize.
     */
    public int getSpecificListTotalSize() {
        return mTotalSize;
    }

    /**
     * Fetches the contents of one artist, album, genre or folder named by filterValue. Returns -5
     * without network, -9 without a controller, -1 for an unsupported type or empty response,
     * otherwise 0. For artist and album lists on firmware that compares below 4.1.1, the returned
     * page is sorted by track number in place.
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
            // The firmware version comes from the session's server; with no session the empty
            // string goes into the comparison.
            String nasFWversion = (mSession != null)?mSession.getServer().getFWversion():"";

            musicFolderListAPIResult = null;
            switch (filterType) {
                case 1:
                    // With compareNASFWversion("4.1.1", fw) at 0 or above the server's order is
                    // kept; a negative result makes this call sort the page itself, for example
                    // tracks 3, 1, 2 become 1, 2, 3.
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
                    // Sorts the list object the caller now holds; only the current page is sorted,
                    // so the order is not merged across pages.
                    if (mSortByTrack && queryMusicFolderDetailListParam != null) {
                        // Sort by track number
                        Collections.sort(queryMusicFolderDetailListParam.getAudioEntryList(), new CommonResource.TrackNumberComparator());
                    }
                }
                
                // Success is set whenever the response carried data, even if the caller passed a
                // null list object.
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
     * Appends the server's now-playing entries to nowPlayingList. The response data is a map whose
     * "GetFileList" value is an array of per-item maps; each item is tagged by fillInfoToList
     * before it is added. A missing array still returns 0 with nothing appended.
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
                // The value under "GetFileList" is cast to an array of maps, the same shape
                // getDlnaPlaylist and getAirplayPlaylist read.
                HashMap<String, Object>[] objectInfoList = (HashMap<String, Object>[]) objectInfo.get("GetFileList");
                if (objectInfoList != null) {
                    for (int i= 0; i < objectInfoList.length; i++) {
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
     * Replaces the caller's list with the server's random-playlist songs. Radio entries are
     * removed unless remote mode is on, and the total becomes the number of kept entries rather
     * than the server's total: 10 entries with 2 radio streams give a total of 8 in local mode.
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
                                if(type != null && type.equals("radio") && mIsMusicRemoteMode == false){
                                    // Radio entries are kept only in remote mode
                                } else {
                                    filterList.add(entry);
                                }
                            }
                        }
                        // The filtered list replaces the caller's list even when every entry was
                        // removed, leaving an empty list with a total of 0.
                        queryMusicFolderListParam.setAudioEntryList(filterList);
                        queryMusicFolderListParam.setTotalCounts(filterList.size());
                        queryMusicFolderListParam.setCurPage(musicFolderListInfo.getCurPage());
                        queryMusicFolderListParam.setPageSize(musicFolderListInfo.getPageSize());
                    }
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
     * Fetches playlists by type: 18 all playlists (only when checkAPPVersionSupport(0, this) is
     * 1), 9 public, 8 user, 10 combined, 11 smart. Returns -5 without network, -9 without a
     * controller, 0 when a list response was parsed, otherwise -1. The caller's object is written
     * only when at least one entry was collected, so an empty but successful answer returns 0 and
     * leaves the caller's previous contents.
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
        int resultCode = -1;
        int total = 0;

        if (mController != null) {
            String sortByType = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortType);
            String sortDirectionType = QtsMusicStationUtil.transferSortDirectionIntToString(sortDirection);
            checkSession();

            // Gathers entries from one or two requests; its page and size start as the requested
            // values and the single-request branches replace them with the server's.
            QCL_AudioListInfo mergeMusicFolderListInfo = new QCL_AudioListInfo();
            mergeMusicFolderListInfo.setCurPage(curPage);
            mergeMusicFolderListInfo.setPageSize(pageSize);
            ArrayList<QCL_AudioEntry> mergeAudioEntryList = new ArrayList<QCL_AudioEntry>();
            switch(filterType){
                // Type 18 logs and leaves resultCode at -1 when the support check does not return
                // 1.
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
                    // Public playlists only; the server's page values replace the requested ones.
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
                    // User playlists only, copied the same way as the public branch.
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
                // Combined list: when the support check returns 1 the unified playlist request is
                // used; otherwise the public and user lists are fetched for the same page and
                // concatenated, public first, keeping the requested page values.
                case 10:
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
                                // Only the public total is stored here; the user total is added
                                // below, so 4 public and 6 user playlists give a total of 10.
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
                                total += musicFolderListInfo.getTotalCounts();
                                // resultCode & 0 is always 0, so a parsed user list marks success
                                // even when the public request failed.
                                resultCode &= 0;
                            }
                        }
                    }
                    break;
                case 11:
                    if(CommonResource.checkAPPVersionSupport(0, this) == 1){
                        // Smart playlists use the unified request with its trailing flag set to
                        // true; without station support this type logs and returns -1.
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
            // Nothing is copied when no entries were gathered, even though mRet may still become 0
            // below.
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

            // The outcome of the chosen branch becomes the return value; mRet was -1 until this
            // point.
            mRet = resultCode;
        } else {
            mRet = -9;
        }
        DebugLog.log("getPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: "
                + mRet);
        return mRet;
    }

	/**
	 * Fetches one playlist's songs for type 8 user, 9 public or 10 unified. Returns -5 without
	 * network, -9 without a controller, -1 for other types or an empty response, otherwise 0. The
	 * totals take the server's count, not the number kept after radio filtering: with a server
	 * total of 30 and a page of 10 holding 2 radio streams, the caller gets 8 entries and a total
	 * of 30.
	 */
	public int getSpecificPlaylist(QCL_AudioListInfo infoList, String playlistID, int playlistType, int currentPage, int pageSize, boolean needFillterRadio, QtsMusicStationDefineValue.MusicSortingType sortingMode, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			mRet = -5;
			return -5;
		}
		long startTime = System.currentTimeMillis();
		mTotalSize = 0;
		if (mController != null) {
			String sortingModeString = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortingMode);
			String sortingDirectionString = QtsMusicStationUtil.transferSortDirectionIntToString(sortingDirection);
			checkSession();
			QTSHttpMusicAPIResult result		= null;
			switch (playlistType) {
				case 8:
					result = mController.getUserPlaylistDetail(mSession,mCommandResultController, playlistID, currentPage, pageSize, sortingModeString,sortingDirectionString);
					break;
				case 9:
					result = mController.getPublicPlaylistDetail(mSession,mCommandResultController, playlistID, currentPage, pageSize, sortingModeString,sortingDirectionString);
					break;
				case 10:
					result = mController.getPlaylistDetail(mSession,mCommandResultController, playlistID, currentPage, pageSize, sortingModeString,sortingDirectionString);
					break;
				default:
                    DebugLog.logE("Get specific play listinvalid type mode");
					break;
			}

			if (result != null && result.getResultData() != null) {
				QCL_AudioListInfo audioListInfo		= (QCL_AudioListInfo) result.getResultData();
				if (audioListInfo != null) {
					ArrayList<QCL_AudioEntry> tempList = new ArrayList<QCL_AudioEntry>();
					if (audioListInfo.getAudioEntryList() != null) {
						for (QCL_AudioEntry audioEntry : audioListInfo.getAudioEntryList()) {
							String type = audioEntry.getFileType();
							// Radio entries are dropped only when the caller asks for filtering
							// and remote mode is off; otherwise every entry is kept.
							if (needFillterRadio && type != null && type.equals("radio")) {
								if (!mIsMusicRemoteMode) {
									continue;
								}
							}
							tempList.add(audioEntry);
						}
					}
					// mTotalSize is set from the server before the caller's object is checked, so
					// it is updated even for a null infoList.
					mTotalSize = audioListInfo.getTotalCounts();
					if (infoList != null) {
						infoList.setCurPage(audioListInfo.getCurPage());
						infoList.setPageSize(audioListInfo.getPageSize());
						infoList.setTotalCounts(mTotalSize);
						infoList.setAudioEntryList(tempList);
					}
				}
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("getSpecificPlaylist() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Fetches the favorites list with no paging arguments. Returns -5 without network. mTotalSize
	 * is updated only from a parsed response and is not cleared first, so a failure leaves the
	 * previous list's total.
	 */
	public int getMyFavorite(QCL_AudioListInfo infoList, QtsMusicStationDefineValue.MusicSortingType sortingMode, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			mRet = -5;
			return -5;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
            String sortingModeString = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortingMode);
            String sortingDirectionString = QtsMusicStationUtil.transferSortDirectionIntToString(sortingDirection);
			checkSession();
			QTSHttpMusicAPIResult result		= mController.getMyFavorite(mSession, mCommandResultController, sortingModeString, sortingDirectionString);
            if (result != null && result.getResultData() != null) {
				QCL_AudioListInfo audioListInfo		= (QCL_AudioListInfo) result.getResultData();
				if (audioListInfo != null) {
                    if (infoList != null) {
                        infoList.setAudioEntryList(audioListInfo.getAudioEntryList());
                        infoList.setTotalCounts(audioListInfo.getTotalCounts());
                        infoList.setCurPage(audioListInfo.getCurPage());
                        infoList.setPageSize(audioListInfo.getPageSize());
                    }
                    // The server's total is copied as is; there is no zero-total fallback here.
                    mTotalSize								= audioListInfo.getTotalCounts();
				}
                mRet										= 0;
			}
		} else {
			mRet									= -9;
		}
		DebugLog.log("getMyFavorite() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Returns the cover image bytes for pathInfo, or null without a controller. There is no
	 * network check, and exceptions from the controller, including OutOfMemoryError, reach the
	 * caller.
	 */
	public byte[] getAudioCoverBytes(String pathInfo, boolean isLibRef) throws java.lang.OutOfMemoryError, Exception {
		long startTime = System.currentTimeMillis();
		byte[] bytes = null;
		if (mController != null) {
			checkSession();
			bytes = mController.getAudioCoverBytes(mSession, mCommandResultController, pathInfo, isLibRef);
		}
		DebugLog.log("getAudioCover() time: " + ((System.currentTimeMillis() - startTime)) + "ms");
		return bytes;
	}

	/**
	 * Returns "" when there is no controller or when mSession is still null after checkSession,
	 * which fetches a missing session synchronously before this test.
	 */
	public String getImagePathUri(String pathInfo, boolean isLibRef) {
		String uri = "";
		if (mController != null) {
			checkSession();
			if (mSession != null) {
				uri = mController.getImagePathUri(mSession, mCommandResultController, pathInfo, isLibRef);
			}
		}
		return uri;
	}

	/**
	 * Adds items by numeric ID to a user (8) or public (9) playlist. Each string is parsed with
	 * Integer.parseInt, and the first non-numeric ID returns -6 at once without sending anything.
	 * A null or empty list sends a null ID array; other playlist types return -1.
	 */
	public int addPlaylist(String targetPlaylistId, ArrayList<String> sourceObjectList, int playlistType) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			int[] fileID = null;
			// fileID stays null unless at least one source ID exists, so the loop below only runs
			// for a non-empty list.
			if (sourceObjectList != null && sourceObjectList.size() > 0) {
				fileID = new int[sourceObjectList.size()];
			}
			if (fileID != null) {
				for (int i = 0; i < sourceObjectList.size(); i++) {
					try {
						fileID[i] = Integer.parseInt(sourceObjectList.get(i));
					} catch (Exception e) {
						DebugLog.log(e);
						// Returns -6 directly, so mRet keeps the -1 set at entry.
						return -6;
					}
				}
			}
			boolean isComplete = false;
			switch (playlistType) {
				case 8:
					isComplete = mController.addToUserPlaylist(mSession, mCommandResultController, targetPlaylistId,fileID);
					break;
				case 9:
					isComplete = mController.addToPublicPlaylist(mSession,mCommandResultController,targetPlaylistId,fileID);
					break;
				default:
                    DebugLog.logE("Add play listinvalid type mode");
					break;
			}
			if (isComplete) {
				mRet = 0;
			}
		} else {
			mRet		 = -9;
		}

		DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Reorders the playlist to match arrlistSelectList. On failure, code 100 on the shared
	 * controller becomes -15; any other failure stays -1.
	 */
	public int changeSongOrderInPlaylist(String playlistId, ArrayList<QCL_AudioEntry> arrlistSelectList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			boolean isComplete		= mController.changeSongOrderInPlaylist(mSession, mCommandResultController, playlistId, arrlistSelectList);
			if (isComplete == true) {
				mRet				= 0;
			}else{
				// The code is read from the shared controller right after the call, so it reflects
				// this request only if nothing else used that controller meanwhile.
				if(mCommandResultController.getErrorCode() == 100){
					mRet				= -15;
				}
			}
		} else {
			mRet						= -9;
		}
		DebugLog.log("changeSongOrderInPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Adds entries to a user (8), public (9) or unified (10) playlist; targetPlaylistId names the
	 * existing playlist and playlistName goes to the user and public requests. A failure with
	 * controller code 100 returns -15, as in changeSongOrderInPlaylist.
	 */
	public int addPlaylist(String playlistName, int targetPlaylistType, String targetPlaylistId, ArrayList<QCL_AudioEntry> sourceObjectList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			boolean isComplete = false;
			switch (targetPlaylistType) {
				case 8:
					isComplete = mController.addToUserPlaylist(mSession, mCommandResultController, playlistName, targetPlaylistId, sourceObjectList);
					break;
				case 9:
					isComplete = mController.addToPublicPlaylist(mSession, mCommandResultController, playlistName, targetPlaylistId, sourceObjectList);
					break;
				case 10:
                    PlaylistConfig config = new PlaylistConfig();
                    config.setPlaylistName(playlistName);
					isComplete = mController.addToPlaylist(mSession, mCommandResultController, targetPlaylistId, sourceObjectList);
					break;
				default:
                    DebugLog.logE("Add play listinvalid type mode");
					break;
			}
			if (isComplete) {
				mRet = 0;
			} else {
				// Only code 100 is singled out; every other failure keeps -1.
				if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			}
		} else {
			mRet = -9;
		}

		DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Creates a playlist and fills it. Types 8 and 9 pass an empty target ID with the configured
	 * name; type 10 first calls newPlaylist, reads the new ID from its PlaylistResultInfo and then
	 * adds the entries to it, so success depends on the second request.
	 */
	public int addNewPlaylist(int targetPlaylistType, ArrayList<QCL_AudioEntry> sourceObjectList,PlaylistConfig playlistConfig) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean isComplete = false;
            switch (targetPlaylistType) {
                case 8:
                    isComplete = mController.addToUserPlaylist(mSession, mCommandResultController, playlistConfig.getPlaylistName(), "", sourceObjectList);
                    break;
                case 9:
                    isComplete = mController.addToPublicPlaylist(mSession, mCommandResultController, playlistConfig.getPlaylistName(), "", sourceObjectList);
                    break;
                case 10:
                    // The two requests run in order; if newPlaylist returns null no add is
                    // attempted and the call returns -1.
                    QTSHttpMusicAPIResult result = mController.newPlaylist(mSession, mCommandResultController, playlistConfig,sourceObjectList);
                    if(result != null){
                        PlaylistResultInfo playlistResultInfo = (PlaylistResultInfo)result.getResultData();
                        String playlistID = playlistResultInfo.getPlaylistID();
                        isComplete = mController.addToPlaylist(mSession, mCommandResultController, playlistID, sourceObjectList);
                    }
                    break;
                default:
                    DebugLog.logE("Add play listinvalid type mode");
                    break;
            }
            if (isComplete) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
        return mRet;
	}

	/**
	 * Removes a playlist: 8 and 9 use the user and public removal requests, 10 the unified delete;
	 * other types return -1.
	 */
	public int removePlaylist(String playlistId, int playlistType) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			boolean isComplete = false;
			switch (playlistType) {
				case 8:
					isComplete = mController.removeUserPlaylist(mSession,mCommandResultController, playlistId);
					break;
				case 9:
					isComplete = mController.removePublicPlaylist(mSession,mCommandResultController, playlistId);
					break;
				case 10:
					isComplete = mController.deletePlaylist(mSession, mCommandResultController, playlistId);
					break;
				default:
                    DebugLog.logE("remove play listinvalid type mode");
					break;
			}
			if (isComplete) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("removePlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Removes the given entries from the playlist in one request: 0 on success, -1 on failure or
	 * no network, -9 without a controller.
	 */
	public int removePlaylistSongs(String playlistId, ArrayList<QCL_AudioEntry> sourceObjectList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			if (mController.removePlaylistSongs(mSession, mCommandResultController, playlistId, sourceObjectList)) {
				mRet = 0;
			}

		} else {
			mRet = -9;
		}
		DebugLog.log("removePlaylistSongs() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

    /**
     * Only type 10 is handled; every other type logs and returns -1 after the session check but
     * without a request.
     */
    public int savePlaylist(int playlistType,String playlistId,PlaylistConfig playlistConfig) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean isComplete = false;
            switch (playlistType) {
                case 10:
                    isComplete = mController.savePlaylist(mSession,mCommandResultController,playlistId,playlistConfig);
                    break;
                default:
                    DebugLog.logE("save playlistinvalid type mode");
                    break;
            }
            if (isComplete) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
        return mRet;
    }

	/**
	 * Saves the smart playlist rules for playlistId; success is the controller's boolean.
	 */
	public int saveSmartPlaylist(String playlistId,SmartPlaylistConfig smartPlaylistConfig) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			if (mController.saveSmartPlaylist(mSession,mCommandResultController,playlistId,smartPlaylistConfig)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Creates a smart playlist; any non-null response counts as success, whatever it contains.
	 */
	public int addNewSmartPlaylist(SmartPlaylistConfig smartPlaylistConfig){
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result		= mController.newSmartPlaylist(mSession, mCommandResultController, smartPlaylistConfig);
			if(result != null){
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Adds items to favorites by numeric ID. A null or empty list returns -6 after the network
	 * check; a null element leaves 0 in its slot, so ["12", null, "7"] sends [12, 0, 7], and a
	 * non-numeric element returns -6 before any request.
	 */
	public int addMyFavorite(ArrayList<String> targetIds) {
		int i;
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (targetIds == null || targetIds.size() == 0) {
			return -6;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			int[] fileID = new int[targetIds.size()];
			for (i = 0; i < targetIds.size(); i++) {
				try {
					// Null elements are skipped rather than rejected, keeping the array the same
					// length as the list.
					if (targetIds.get(i) != null) {
						fileID[i] = Integer.parseInt(targetIds.get(i));
					}

				} catch (Exception e) {
					DebugLog.log(e);
					return -6;
				}
			}
			// checkSession runs only after every ID parsed, so a bad ID never triggers a session
			// refresh.
			checkSession();
			if (mController.addMyFavorite(mSession,mCommandResultController, fileID)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addMyFavorite() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Mirror of addMyFavorite for removal, with the same parsing: ["12", null, "7"] sends [12, 0,
	 * 7], and a non-numeric ID anywhere returns -6.
	 */
	public int removeMyFavorite(ArrayList<String> targetIds) {
		int i;
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (targetIds == null || targetIds.size() == 0) {
			return -6;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			int[] fileID = new int[targetIds.size()];
			for (i = 0; i < targetIds.size(); i++) {
				try {
					if (targetIds.get(i) != null) {
						fileID[i] = Integer.parseInt(targetIds.get(i));
					}

				} catch (Exception e) {
					DebugLog.log(e);
					return -6;
				}
			}
			checkSession();
			if (mController.removeMyFavorite(mSession,mCommandResultController, fileID)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("removeMyFavorite() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Downloads filePath to localPath through a controller created for this call, so
	 * cancelGetFileFromServer can stop it. A positive return from the controller counts as
	 * success; zero or negative gives -1.
	 */
	public int getFileFromServer(QCL_File targetQCLFile, String filePath, String localPath, QCL_PercentageListener listener, boolean resumeDownload) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			// Replacing the field before the transfer starts lets another thread cancel it while
			// this call blocks.
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			if(mController.getFileFromServer(mSession,mGetFileResultController,targetQCLFile,filePath,localPath,listener,resumeDownload)>0){
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("getFileFromServer() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Returns a size rather than a status: 0 without network, without a controller, or when the
	 * controller reports a negative value. It also swaps in a new download controller, so a later
	 * cancelGetFileFromServer targets this query instead of an earlier download.
	 */
	public int getFileSizeFromServer(String parentPath, String newFileName) {
		int fileSize = 0;
		if (!checkNetworkAvailable(true)) {
			return fileSize;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			fileSize  = mController.getFileSizeFromServer(mSession,mGetFileResultController,parentPath,newFileName);
			// Negative sizes are folded to 0, so the caller cannot tell a failure from an empty
			// file.
			if(fileSize < 0)fileSize = 0;
		}
		DebugLog.log("getFileSizeFromServer() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return fileSize;
	}

	/**
	 * Reads the field once into a local so the null test and the cancel act on the same controller
	 * even if another call replaces the field meanwhile.
	 */
	public void cancelGetFileFromServer() {
		QBW_CommandResultController getFileResultController = mGetFileResultController;
		if (getFileResultController != null) {
			getFileResultController.cancel();
		}
	}

    /**
     * Reads the playback status of the device destUUID into playbackStatus. A missing network
     * returns -1 with no toast; a null playbackStatus returns -6. The status is applied, and 0
     * returned, only when the response map has a null or empty error code.
     */
    public int getMusicRemotePlaybackStatus(QCL_MusicRemotePlaybackStatus playbackStatus, String destUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            return mRet;
        }
        // The argument check comes after the network check, so a null playbackStatus offline
        // returns -1, not -6.
        if (playbackStatus == null) {
            return -6;
        }

        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult tempPlaybackStatus = mController.getMusicRemotePlaybackStatus(mSession, destUUID, mCommandResultController);
            if (tempPlaybackStatus != null) {
                HashMap<String, String> resultStr = (HashMap<String, String>) tempPlaybackStatus.getResultData();
                if (resultStr != null) {
                    String tempStatus = resultStr.get("status");
                    String tempAction = resultStr.get("action");
                    String tempVolume = resultStr.get("volume");
                    String tempSourcePath = resultStr.get("sourcepath");
                    String tempFilePath = resultStr.get("filepath");
                    String tempLastPlayedTime = resultStr.get("lastplayedtime");
                    String tempSoundEnable = resultStr.get("checksoundenable");
                    String tempNextMusic = resultStr.get("nextmusic");
                    String tempRepeatMode = resultStr.get("repeatmode");
                    String tempPauseTime = resultStr.get("pausetime");
                    String tempTotalTime = resultStr.get("totaltime");
                    String tempErrorCode = resultStr.get("errorcode");

                    // Empty strings fall back to defaults: volume 50, repeat mode 1, last played,
                    // paused and total times 0.
                    if (tempErrorCode == null || tempErrorCode.equals("")) {
                        playbackStatus.setAction(tempAction);
                        playbackStatus.setSourcePath(tempSourcePath);
                        playbackStatus.setFilePath(tempFilePath);
                        playbackStatus.setNextMusic(tempNextMusic);
                        playbackStatus.setErrorCode(tempErrorCode);
                        // Playing requires status "1" with a non-empty source path, so status "1"
                        // with source path "" reads as stopped; a sound flag of "" or "1" means
                        // enabled.
                        playbackStatus.setPlaying((!tempStatus.equals("") && !tempSourcePath.equals("")) && tempStatus.equals("1"));
                        playbackStatus.setVolume(tempVolume.equals("") ? 50 : Integer.parseInt(tempVolume));
                        playbackStatus.setLastPlayedTime(tempLastPlayedTime.equals("") ? 0 : Integer.parseInt(tempLastPlayedTime));
                        playbackStatus.setSoundEnabled(tempSoundEnable.equals("") || tempSoundEnable.equals("1") ? true : false);
                        playbackStatus.setRepeatMode(tempRepeatMode.equals("") ? 1 : Integer.parseInt(tempRepeatMode));
                        playbackStatus.setLastPausedTime(tempPauseTime.equals("") ? 0 : Integer.parseInt(tempPauseTime));
                        playbackStatus.setTotalTime(tempTotalTime.equals("") ? 0 : Integer.parseInt(tempTotalTime));
                        mRet = 0;
                    }
                }
            }
        } else {
            mRet = -9;
        }
        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("getMusicRemotePlaybackStatus() time: " + spendtime + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Appends the remote playlist of device destUUID to playlistData. A null list returns -6, and
     * any response with data counts as success, even when its entry list is null.
     */
    public int getMusicRemotePlaylist(ArrayList<QCL_AudioEntry> playlistData, String destUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        if (playlistData == null) {
            return -6;
        }
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.getMusicRemotePlaybackList(mSession, destUUID, mCommandResultController);
            if (result != null && result.getResultData() != null) {
                QCL_AudioListInfo tempAudioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (tempAudioListInfo != null && playlistData != null && tempAudioListInfo.getAudioEntryList() != null) {
                    playlistData.addAll(tempAudioListInfo.getAudioEntryList());
                }
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("getMusicRemotePlaylist() time: " + spendtime + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Sends playlistData as the remote playlist in one request; a null list returns -6 and success
     * is the controller's boolean.
     */
    public int setMusicRemotePlaylist(ArrayList<QCL_AudioEntry> playlistData) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        if (playlistData == null) {
            return -6;
        }
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean tempSetRet = mController.setMusicRemotePlaybackList(mSession, mCommandResultController, playlistData);
            if (tempSetRet) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("setMusicRemotePlaylist() time: " + spendtime + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Starts remote playback on destUUID as described by playbackStatus; success requires the
     * response map's "status" value to be "1".
     */
    public int musicRemotePlay(QCL_MusicRemotePlaybackStatus playbackStatus, String destUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        if (playbackStatus == null) {
            return -6;
        }

        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult tempPlayStatus = mController.musicRemotePlay(mSession, destUUID, mCommandResultController, playbackStatus);

            if (tempPlayStatus != null && tempPlayStatus.getResultData() != null) {
                HashMap<String, String> resultStr = (HashMap<String, String>) tempPlayStatus.getResultData();
                String tempStatus = resultStr.get("status");
                // Any other status value, including "0", leaves -1.
                if (tempStatus.equals("1")) {
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }
        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("musicRemotePlay() time: " + spendtime + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Stops playback on destUUID; success requires "status" to be "1" in the response map.
     */
    public int musicRemoteStop(String destUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult tempStopStatus = mController.musicRemoteStop(mSession, destUUID, mCommandResultController);

            if (tempStopStatus != null && tempStopStatus.getResultData() != null) {
                HashMap<String, String> resultStr = (HashMap<String, String>) tempStopStatus.getResultData();
                String tempStatus = resultStr.get("status");
                if (tempStatus.equals("1")) {
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("musicRemoteStop() time: " + spendtime + "ms, Result: " + mRet);
        return mRet;
    }

    /**
     * repeatMode is passed unchanged; success requires a "status" of "1".
     */
    public int setMusicRemoteRepeatMode(int repeatMode, String destUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult tempSetStatus = mController.setMusicRemoteRepeatMode(mSession, destUUID, mCommandResultController, repeatMode);

            if (tempSetStatus != null && tempSetStatus.getResultData() != null) {
                HashMap<String, String> resultStr = (HashMap<String, String>) tempSetStatus.getResultData();
                String tempStatus = resultStr.get("status");
                if (tempStatus.equals("1")) {
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("setMusicRemoteRepeatMode() time: " + spendtime + "ms, Result: " + mRet);
        return mRet;
    }

    /**
     * The volume is passed unchanged, with no clamping, unlike dmcVolume and setBluetoothVolume;
     * success requires a "status" of "1".
     */
    public int setMusicRemoteVolume(int newVol, String destUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult tempSetStatus = mController.setMusicRemoteVolume(mSession, destUUID, mCommandResultController, newVol);

            if (tempSetStatus != null && tempSetStatus.getResultData() != null) {
                HashMap<String, String> resultStr = (HashMap<String, String>) tempSetStatus.getResultData();
                String tempStatus = resultStr.get("status");
                if (tempStatus.equals("1")) {
                    mRet = 0;
                }
            }
        } else {
            mRet = -9;
        }

        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("setMusicRemoteVolume() time: " + spendtime + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * False until login info exists. Then true when the session firmware is valid against 4.1.0 or
     * the server's username is "admin", otherwise true only when the login info's playlist-manager
     * flag is "1".
     */
    public boolean canPublicPlaylistManager() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null) {
            if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession != null ? mSession.getServer().getFWversion() : "") || (mServer != null && mServer.getUsername().equals("admin")))
                can_dl = true;
            else
                can_dl = mAuthLoginResultInfo.getPlaylistManager().equals("1") ? true : false;
        }
        return can_dl;
    }

    /**
     * True only with login info and a server, when the username is "admin" or the local-playback
     * flag is "1".
     */
    public boolean canMusicRemotePlayback() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            if ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getLocalPlayback().equals("1")))
                can_dl = true;
        }
        return can_dl;
    }

    /**
     * Same rule as canMusicRemotePlayback, using the tag-editor flag.
     */
    public boolean canId3TagEditor() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            if ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getId3TagEditor().equals("1")))
                can_dl = true;
        }
        return can_dl;
    }

    /**
     * Requires checkAPPVersionSupport(2, this) to return 1, and then either the "admin" username
     * or a dlna flag of "1".
     */
    public boolean canNetworkMediaPlayerPlayback() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            if (CommonResource.checkAPPVersionSupport(2, this) == 1 && ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getDlna().equals("1"))))
                can_dl = true;
        }
        return can_dl;
    }

    /**
     * Requires checkAPPVersionSupport(7, this) to return 1, and then either the "admin" username
     * or a Bluetooth flag of "1".
     */
    public boolean canBluetoothPlayback() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            if (CommonResource.checkAPPVersionSupport(7, this) == 1 && ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getBluetooth().equals("1"))))
                can_dl = true;
        }
        return can_dl;
    }

    /**
     * True when compareAPPversion("2.0", apiVersion) is 0 or more; false without login info.
     */
    public boolean canAdvTextSearch() {
        boolean can_searchall = false;
        if (mAuthLoginResultInfo != null) {
            can_searchall = QCL_FirmwareParserUtil.compareAPPversion("2.0", mAuthLoginResultInfo.getApiVersion()) >= 0 ? true : false;
        }
        return can_searchall;
    }

    /**
     * Same test against "2.1", for searches over the whole range.
     */
    public boolean canAdvTextSearchAllRange() {
        boolean can_searchall = false;
        if (mAuthLoginResultInfo != null) {
            can_searchall = QCL_FirmwareParserUtil.compareAPPversion("2.1", mAuthLoginResultInfo.getApiVersion()) >= 0 ? true : false;
        }
        return can_searchall;
    }

    /**
     * Affects only the radio filtering done by later calls to getRandomPlayistSongs and
     * getSpecificPlaylist.
     */
    public void setMusicRemoteMode(boolean mode) {
        mIsMusicRemoteMode = mode;
    }

    /**
     * Builds the direct download URL for audioEntry from the current mSession: scheme, host, port
     * and sid, plus the entry's link ID and extension with mode=dl and addcounts=1. As a side
     * effect it starts a background session refresh when none is running, so a refreshed session
     * only affects later calls. Returns "" for a null entry or no session.
     */
    public String getPlayURL(QCL_AudioEntry audioEntry) {
        // Refresh the session in the background when no refresh is already running
        if (mGetSessionThread == null || !mGetSessionThread.isAlive()) {
            mGetSessionThread = new Thread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   // The refresh thread writes whatever acquireSession
                                                   // returns straight into mSession, replacing the
                                                   // session other requests read.
                                                   mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
                                               }});
            mGetSessionThread.start();
        }

        String playURL = "";
        if (audioEntry == null || mSession == null) {
            return playURL;
        }
        String linkID = audioEntry.getLinkID();
        String extension = audioEntry.getExtension();

        boolean isSSL = mSession.getSSL().equals("https://");

        // Locale.US keeps the port digits in ASCII whatever the device locale.
        playURL = String.format(Locale.US, (isSSL ? "https" : "http") + "://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&mode=dl&addcounts=1", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), linkID, extension);

        return playURL;
    }

    /**
     * Builds the same URL as getPlayURL but starts no session refresh.
     */
    public String getStreamingURL(QCL_AudioEntry audioEntry) {
        String playURL = "";
        if (audioEntry == null || mSession == null) {
            return playURL;
        }
        String linkID = audioEntry.getLinkID();
        String extension = audioEntry.getExtension();

        boolean isSSL = mSession.getSSL().equals("https://");

        playURL = String.format(Locale.US, (isSSL ? "https" : "http") + "://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&mode=dl&addcounts=1", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), linkID, extension);

        return playURL;
    }

    /**
     * Returns true at once when QBW_NetworkUtil says this server needs no network check. Otherwise
     * a missing network returns false and, when isShowLoading is true, starts the toast thread; a
     * present network cancels any toast still queued.
     */
    private boolean checkNetworkAvailable(boolean isShowLoading) {
        if (!QBW_NetworkUtil.needCheckNetwork(mServer)){
            return true;
        }
        if (!QBW_NetworkUtil.networkIsAvailable(mContext)){
            if (isShowLoading){
                mNetworkStatusListener.sendInformation(R.string.no_network, 1);
            }
            return false;
        }else{
            // The toast runnable is removed here so a recovered network does not still show the
            // message.
            if (mHandler != null && mUpdateNetworkResults != null){
                mHandler.removeCallbacks(mUpdateNetworkResults);
            }
        }
        return true;
    }

    /**
     * Tries each address in authInfo's IP list in order until one authenticates, confirms it is
     * the same device by CUID or MAC0, builds the session and records connection details on the
     * server. The outcome goes through commandController: every failure returns a blank
     * QCL_Session, and callers read the error code and the continue-login flag. Only success also
     * sets mSession.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandController) {
        // Returned unchanged from every failure exit, so callers tell success from failure by the
        // error code rather than by null.
        QCL_Session session = new QCL_Session();
        VlinkController1_1 vCtrl = authInfo.getVlinkController();
        QCL_Server server = authInfo.getServer();
        QBW_LoginStatusListener statusListener = authInfo.getLoginStatusListener();
        // Ports already tried for the current address, keyed by the port string; cleared for each
        // address so the auto-port and user-port retries skip a port just used.
        HashMap history = new HashMap<>();

        // Up to 45 attempts two seconds apart, about 90 seconds in all, while the station answers
        // with code 63.
        int MAX_RETRY_NUM = 45;
        int WAIT_TIME = 2000;
        try {
            QCL_QNAPCommonResource.getVlinkHostName(server);
            DebugLog.log("QNAP----login() server.getFWversion():" + server.getFWversion());
            // True when the firmware is still unknown, that is on a first login to this server; it
            // selects the stricter mapping for status -1 further down.
            boolean isCheckFWVersion = server.getFWversion().equals("");
            String serverPort = server.getPort();
            DebugLog.log("QNAP----login() IPInfoList size:" + authInfo.getIPInfoList().size());
            boolean certificateFailed = false;
            // Each pass either continues with the next address, returns, or reaches the
            // end-of-item check at the bottom of the loop.
            for (QCL_IPInfoItem ipInfoItem : authInfo.getIPInfoList()) {
                // Cleared per address so only the last address handled decides whether the caller
                // may go on with another method.
                commandController.setContinueLogin(false);
                history.clear();
                if (commandController != null) {
                    if (commandController.isCancelled()) {
                        return session;
                    }
                }
                String connectAddr = ipInfoItem.getAddress().toLowerCase();
                int connectType = ipInfoItem.getConnectIPType();
                DebugLog.log("QNAP----login() connectAddr:" + connectAddr);
                DebugLog.log("QNAP----login() connectType:" + connectType);
                String connectPort = ipInfoItem.getPort();
                // A port below 1 falls back to the server's port; a non-numeric port throws, and
                // the outer catch turns that into error 2.
                if (Integer.valueOf(connectPort) < 1) {
                    connectPort = server.getPort();
                }
                // An address and port already tried is skipped, with continue-login set, unless
                // the item is marked one-try or its connect type is 5.
                if (!ipInfoItem.getOneTry()) {
                    if (server.isAlreadyTry(connectAddr, connectPort) && connectType != 5) {
                        commandController.setContinueLogin(true);
                        continue;
                    }
                }

                if (statusListener != null) {
                    // The listener receives the resolved address; the retry alias is shown as the
                    // plain cloud-link alias, and with debug logging on both aliases show a
                    // loopback label instead.
                    String useIP = connectAddr.equals("my_qnap_cloud_link_retry") ? "my_qnap_cloud_link" : connectAddr;
                    if (DebugLog.getEnable() && (connectAddr.equals("my_qnap_cloud_link") || connectAddr.equals("my_qnap_cloud_link_retry"))) {
                        useIP = "127.0.0.1" + " : prepare port mapping(" + "Retry" + ")";
                    }
                    statusListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(useIP));
                }
                if (commandController != null) {
                    if (commandController.isCancelled()) {
                        return session;
                    }
                }

                // myQNAPcloud links are reached through the local tunnel
                int loginMethod = 0;
                // Both cloud-link aliases are reached through the loopback address; connect type 5
                // selects login method 6, any other type method 5, and later steps use these
                // values for the longer timeout and the tunnel mode report.
                if (connectAddr.equals("my_qnap_cloud_link") || connectAddr.equals("my_qnap_cloud_link_retry")) {
                    if (connectType == 5) {
                        connectAddr = "127.0.0.1";
                        loginMethod = 6;
                    } else {
                        connectAddr = "127.0.0.1";
                        loginMethod = 5;
                    }
                }

                if (statusListener != null) {
                    if (DebugLog.getEnable()) {
                        statusListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(connectAddr) + ":" + connectPort);
                    }
                }
                if (commandController != null) {
                    if (commandController.isCancelled()) {
                        return session;
                    }
                }
                boolean bCheckMAC0Success = false;
                boolean bMAC0 = false;
                String mac0_be = "";
                String backupMAC0 = server.getMAC0();
                String backupCUID = server.getCuid();
                // Device check before authenticating. A first login with no qid skips it; a stored
                // CUID with check status 0 compares CUID, or MAC0 when the server returns no CUID;
                // firmware valid against 4.0.0, or a qid with unknown firmware, compares MAC0
                // alone. A mismatch moves to the next address unless the break flag is set.
                if (isCheckFWVersion && (server.getQid() == null || server.getQid().isEmpty())) {
                    // No same-NAS check before login
                } else if (backupCUID != null && !backupCUID.isEmpty() && ipInfoItem.getCheckCuidStatus() == 0) {
                    QCL_CuidInfo cuidInfoFromServer = getCuidBeforeLogin(server, QCL_BoxServerUtil.transferHostNameToIP(connectAddr), loginMethod, connectPort, commandController);

                    // Code 102 on an SSL server stops the whole login with 41, and 112 stops it
                    // with 129; both record the address on the controller first.
                    if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
                        commandController.setErrorCode(41);
                        commandController.setLastConnectionIP(connectAddr);
                        return session;
                    }
                    if (commandController.getErrorCode() == 112) {
                        DebugLog.log("==== setRequest start to get QtsHttpForceSSLRedirectException");
                        commandController.setErrorCode(129);
                        commandController.setLastConnectionIP(connectAddr);
                        return session;
                    }

                    String cuid_be = cuidInfoFromServer.getCuid();
                    mac0_be = cuidInfoFromServer.getMac0();
                    // With no CUID from the server, MAC0 decides, but only when both the stored
                    // and the fetched MAC0 are non-empty; otherwise no verdict is reached and
                    // login goes on to authenticate.
                    if (cuid_be.isEmpty()) {
                        if (!backupMAC0.isEmpty() && !mac0_be.isEmpty()) {
                            if (backupMAC0.equalsIgnoreCase(mac0_be)) {
                                server.setSameNasConfirmSuccess(true);
                                bMAC0 = true;
                                bCheckMAC0Success = true;
                            } else {
                                server.setSameNasConfirmSuccess(false);
                                if (commandController.getBreakFlag()) {
                                    return session;
                                }
                                commandController.setContinueLogin(true);
                                continue;
                            }
                        }
                    } else {
                        if (backupCUID.equalsIgnoreCase(cuid_be)) {
                            server.setSameNasConfirmSuccess(true);
                            bMAC0 = true;
                            bCheckMAC0Success = true;
                        } else {
                            server.setSameNasConfirmSuccess(false);
                            if (commandController.getBreakFlag()) {
                                return session;
                            }
                            commandController.setContinueLogin(true);
                            continue;
                        }
                    }
                } else if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", server.getFWversion())
                        || (server.getFWversion().isEmpty() && server.getQid() != null && !server.getQid().isEmpty())) {
                    // QGenie servers skip this check. Check status 1 counts as already confirmed
                    // and only fetches MAC0 for later use; an empty stored MAC0 skips the
                    // comparison entirely.
                    if (!server.isQGenie()) {
                        if (ipInfoItem.getCheckCuidStatus() == 1) {
                            server.setSameNasConfirmSuccess(true);
                            bMAC0 = true;
                            bCheckMAC0Success = true;
                            ipInfoItem.getCuid();
                            mac0_be = getMAC0BeforeLogin(server, QCL_BoxServerUtil.transferHostNameToIP(connectAddr), loginMethod, connectPort, commandController);
                        } else if (backupMAC0.equals("")) {
                            // No MAC0 to compare with
                        } else {
                            DebugLog.log("calling getMAC0BeforeLogin()");
                            mac0_be = getMAC0BeforeLogin(server, connectAddr, loginMethod, connectPort, commandController);

                            if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
                                commandController.setErrorCode(41);
                                commandController.setLastConnectionIP(connectAddr);
                                return session;
                            }
                            if (commandController.getErrorCode() == 112) {
                                commandController.setErrorCode(129);
                                commandController.setLastConnectionIP(connectAddr);
                                return session;
                            }

                            if (!mac0_be.equals("")) {
                                if (backupMAC0.equalsIgnoreCase(mac0_be)) {
                                    server.setSameNasConfirmSuccess(true);
                                    bMAC0 = true;
                                    bCheckMAC0Success = true;
                                } else {
                                    server.setSameNasConfirmSuccess(false);
                                    if (commandController.getBreakFlag()) {
                                        return session;
                                    }
                                    commandController.setContinueLogin(true);
                                    // A MAC0 mismatch in this branch also sets error 2 before
                                    // moving to the next address.
                                    commandController.setErrorCode(2);
                                    continue;
                                }
                            }
                        }
                    }
                }

                if (commandController != null) {
                    if (commandController.isCancelled()) {
                        return session;
                    }
                }
                QTSHttpMusicAPIResult apiResult = null;
                String status = "-1";

                DebugLog.log("==== setRequest start ==");
                // Loopback logins through the tunnel get 60 seconds to connect, direct ones 30.
                int connectTimeout;
                // Authentication
                if ((connectAddr.equals("127.0.0.1") && loginMethod == 5)
                        || (connectAddr.equals("127.0.0.1") && loginMethod == 6)) {
                    connectTimeout = 60000;
                } else {
                    connectTimeout = 30000;
                }
                DebugLog.log("Authentication connectAddr: " + connectAddr + " port: " + connectPort);
                if (!connectAddr.equals("")) {
                    // Each attempt is recorded both on the server, so later login calls skip it,
                    // and in history, so this call's retries skip it.
                    apiResult = mController.Authentication(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), connectPort, server, true, connectTimeout, commandController);
                    server.addAlreadyTryAddress(ipInfoItem.getAddress(), connectPort);
                    history.put(connectPort, connectPort);
                    if (commandController != null) {
                        DebugLog.log("Authentication ErrorCode: " + commandController.getErrorCode());
                    }

                    if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
                        commandController.setErrorCode(41);
                        commandController.setLastConnectionIP(connectAddr);
                        return session;
                    }
                    // Code 103 un-records the address so a later login may try it again; on
                    // loopback this item is abandoned at once.
                    if (commandController.getErrorCode() == 103) {
                        server.removeAlreadyTryAddress(ipInfoItem.getAddress());
                        if (connectAddr.equals("127.0.0.1")) {
                            continue;
                        }
                    } else if (commandController.getErrorCode() == 112) {
                        DebugLog.log("==== setRequest start to get QtsHttpForceSSLRedirectException");
                        commandController.setErrorCode(129);
                        commandController.setLastConnectionIP(connectAddr);
                        return session;
                    }
                    // Auto-port retry: if the item's port gave nothing and the server uses auto
                    // port, the server's own port is tried once unless already tried. For example,
                    // item port 8080 failing with server port 443 untried leads to a second
                    // attempt on 443, and a status of 1 there makes 443 the connect port.
                    if (apiResult == null || apiResult.getResultData() == null) {
                        if (server.isUseAutoPort() && !connectAddr.equals("127.0.0.1")) {
                            if (history.get(serverPort) == null && !server.isAlreadyTry(connectAddr, serverPort)) {
                                if (commandController != null) {
                                    if (commandController.isCancelled()) {
                                        return session;
                                    }
                                }
                                if (statusListener != null && DebugLog.getEnable())
                                    statusListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(connectAddr) + ":" + serverPort);
                                apiResult = mController.Authentication(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), serverPort, server, true, connectTimeout, commandController);
                                server.addAlreadyTryAddress(ipInfoItem.getAddress(), serverPort);
                                history.put(serverPort, serverPort);

                                if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
                                    commandController.setErrorCode(41);
                                    commandController.setLastConnectionIP(connectAddr);
                                    return session;
                                }
                                if (apiResult != null && apiResult.getResultData() != null) {
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                    status = mAuthLoginResultInfo.getStatus();
                                    if (Integer.parseInt(status) == 1) {
                                        connectPort = serverPort;
                                    }
                                }
                            }
                        }
                    }

                    // Code 81 takes the response as the login info. Otherwise isLoginErrorCase
                    // decides: code 63 waits for the station below, and every other error case
                    // ends the call after the diagnostics that follow.
                    if (apiResult != null) {
                        boolean is2ndLoginPass = false;
                        if (commandController.getErrorCode() == 81) {
                            mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                            status = mAuthLoginResultInfo.getStatus();
                        } else if (isLoginErrorCase(session, connectAddr, connectPort, server, apiResult, commandController)) {
                            if (commandController.getErrorCode() == 63) {
                                // Wait for the station to become available
                                int retryNum = 0;
                                // Each pass authenticates again with the same address and port;
                                // reaching code 81 ends the wait, and 45 misses end the call with
                                // code 20.
                                while (retryNum < MAX_RETRY_NUM) {
                                    if (commandController != null) {
                                        if (commandController.isCancelled()) {
                                            return session;
                                        }
                                    }
                                    apiResult = mController.Authentication(connectAddr, connectPort, server, true, connectTimeout, commandController);
                                    if (commandController.getErrorCode() == 81) {
                                        is2ndLoginPass = true;
                                        break;
                                    }
                                    if (commandController != null) {
                                        if (commandController.isCancelled()) {
                                            return session;
                                        }
                                    }

                                    try {
                                        Thread.sleep(WAIT_TIME);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    retryNum++;
                                }
                                if (!is2ndLoginPass) {
                                    if (commandController != null) {
                                        commandController.setErrorCode(20);
                                    }
                                    return session;
                                }
                            } else {
                                // The station rejected the login, so a system-level login is made
                                // to find out why: the model and firmware are read without a sid
                                // first, firmware not valid against 4.0.0 ends with code 11, then
                                // a full system login follows.
                                if (commandController.getErrorCode() == 91 || commandController.getErrorCode() == 97
                                        || (server.getSSL().equals("1") && commandController.getErrorCode() == 88)) {
                                    QtsHttpServerInfo httpSrvInfo = new QtsHttpServerInfo(connectAddr, server.getUsername(), server.getPassword(), server.isSSL(), "", server.getUniqueID(), server.isSslCertificatePass());
                                    // Here remember follows the user's saved choice and the saved
                                    // qtoken is passed on; loginTwoStepVerification instead always
                                    // sets remember.
                                    httpSrvInfo.setRemember(server.getDoRememberPassword().equals("1"));
                                    httpSrvInfo.setQtoken(server.getQtoken());
                                    mHttpServer = new QtsHttpServer(httpSrvInfo, mContext);
                                    if (server.isSSL()) {
                                        mHttpServer.setSystemSSLPortNum(Integer.valueOf(connectPort));
                                    } else {
                                        mHttpServer.setSystemPortNum(Integer.valueOf(connectPort));
                                    }

                                    // Stores the result in the static mHttpSystem, or null on
                                    // failure, so the firmware check below is skipped when it
                                    // failed.
                                    initSystemLoginWithoutSid(mHttpServer, mCancelController);
                                    if (mHttpSystem != null) {
                                        server.setModelName(mHttpSystem.getModelName());
                                        server.setDisplayModelName(mHttpSystem.getDisPlayModelName());
                                        server.setFWversoin(mHttpSystem.getFWversion());
                                        if (!mHttpSystem.getFWversion().isEmpty() && !QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mHttpSystem.getFWversion())) {
                                            commandController.setErrorCode(11);
                                            DebugLog.log("[QNAP]---====Login FW version not support===");
                                            return session;
                                        }
                                    }

                                    initSystemLogin(mHttpServer, commandController, mCancelController);
                                    // A failed system login maps its code: 49 becomes 86, 97 and
                                    // 88 become 2, and 2 starts a plain two-step login whose
                                    // session is returned instead.
                                    if (mHttpSystem == null) {
                                        commandController.setLastConnectionIP(connectAddr);
                                        commandController.setLastConnectionPort(connectPort);
                                        if (commandController.getErrorCode() == 49) {
                                            commandController.setErrorCode(86);
                                        } else if (commandController.getErrorCode() == 2) {
                                            // It is mServer's qtoken that is cleared, not the
                                            // server from authInfo, which loginTwoStepVerification
                                            // then uses.
                                            mServer.setQtoken("");
                                            return loginTwoStepVerification(authInfo, commandController, 2);
                                        } else if (commandController.getErrorCode() == 97 || commandController.getErrorCode() == 88) {
                                            commandController.setErrorCode(2);
                                        }

                                        return session;
                                    }

                                    // A non-admin user gets code 21. For an admin, firmware valid
                                    // against 4.4.1 also requires the console's hf_enable to be 1,
                                    // else the call ends with 72.
                                    String userISadmin = mHttpSystem.getIsAdmin();
                                    DebugLog.log("[QNAP]---====Login Failed isAdmin:" + userISadmin);
                                    if (!userISadmin.equals("1")) {
                                        commandController.setErrorCode(21);
                                    } else {
                                        // From 4.4.1 on, hybrid cloud must be enabled
                                        if (QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion())) {
                                            boolean hybridCloudEnable = false;
                                            try {
                                                if (mHttpSystem.getMultimediaConsoleStatus(mCancelController).getGlobalInfo().getHf_enable() == 1) {
                                                    hybridCloudEnable = true;
                                                }
                                            } catch (Exception e) {
                                                DebugLog.log(e);
                                            }

                                            if (!hybridCloudEnable) {
                                                commandController.setErrorCode(72);
                                                commandController.setLastConnectionIP(connectAddr);
                                                commandController.setLastConnectionPort(connectPort);
                                                return session;
                                            }
                                        }

                                        // Package state is recorded for the caller: neither
                                        // enabled nor installed gives station status 2, installed
                                        // but disabled gives 1.
                                        SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(mCancelController);
                                        if (qpkgStatus != null) {
                                            if (!qpkgStatus.isEnabled() && !qpkgStatus.isInstalled()) {
                                                commandController.setStationStatus(2);
                                            } else if (!qpkgStatus.isEnabled()) {
                                                commandController.setStationStatus(1);
                                            }
                                        }
                                        // The value compared here is the raw package status that
                                        // getStationInstallStatus returns, read from the system
                                        // initSystemLogin stored on the controller. Later
                                        // assignments win: 5 sets 2; 1, 2 or 3 set 98; unless the
                                        // status is 1 or 3, a station status of 1 or 2 then sets
                                        // 20 or 37. For example status 2 with station status 2
                                        // ends as 37.
                                        int stationInstallStatus = getStationInstallStatus(commandController);
                                        DebugLog.log("[QNAP]---====Login installStatus: " + stationInstallStatus);
                                        if (stationInstallStatus == 5) {
                                            commandController.setErrorCode(2);
                                        }
                                        if (stationInstallStatus == 1 || stationInstallStatus == 3 || stationInstallStatus == 2) {
                                            commandController.setErrorCode(98);
                                        }
                                        if (stationInstallStatus != 1 && stationInstallStatus != 3) {
                                            if (commandController.getStationStatus() == 1) {
                                                commandController.setErrorCode(20);
                                            } else if (commandController.getStationStatus() == 2) {
                                                commandController.setErrorCode(37);
                                            }
                                        }
                                    }
                                } else if (commandController.getErrorCode() == 113) {
                                    // Code 113 keeps the response as login info and reports 120
                                    // together with the user's admin flag.
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                    boolean isAdminUser = mAuthLoginResultInfo.getIsAdmin().equals("1");
                                    commandController.setErrorCode(120);
                                    commandController.setAdminUser(isAdminUser);
                                }
                                return session;
                            }
                        }

                        // A non-81 code here only checks for cancellation and carries on to the
                        // port retry below.
                        if (commandController.getErrorCode() != 81) {
                            if (commandController != null && commandController.isCancelled()) {
                                return session;
                            }
                        } else if (is2ndLoginPass) {
                            // After a successful wait for the station, the response from the final
                            // attempt becomes the login info.
                            mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                            status = mAuthLoginResultInfo.getStatus();
                        }
                    }
                }

                // Retry with the port the user entered
                String loginPort = connectPort;
                // Retry on the user-entered port, only for non-loopback addresses whose item
                // allows it, when there was no response or the status is still -1 without a MAC0
                // match. Port type 1 uses the external port, any other the internal one, and only
                // if not yet tried.
                if (!connectAddr.equals("127.0.0.1")
                        && (apiResult == null || (!bCheckMAC0Success && Integer.parseInt(status) == -1))
                        && ipInfoItem.isUseUserInputPort()) {
                    DebugLog.log("QNAP----login fail and not use auto port");
                    DebugLog.log("QNAP----login nextPriorityPort:" + server.getUserInputExternalPort());
                    String userInputPort = ipInfoItem.getPorttype() == 1 ? server.getUserInputExternalPort()
                            : server.getUserInputInternalPort();
                    DebugLog.log("QNAP----login port:" + userInputPort);
                    if (history.get(userInputPort) == null) {
                        if (commandController != null && commandController.isCancelled()) {
                            return session;
                        }
                        if (statusListener != null && DebugLog.getEnable()) {
                            statusListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(connectAddr) + ":" + userInputPort);
                        }
                        if (!connectAddr.equals("")) {
                            // apiResult is replaced by this attempt even when it fails; loginPort
                            // changes only when its status is 1.
                            apiResult = mController.Authentication(connectAddr, userInputPort, server, true, connectTimeout, commandController);
                            history.put(userInputPort, userInputPort);
                            if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
                                commandController.setErrorCode(41);
                                commandController.setLastConnectionIP(connectAddr);
                                return session;
                            }
                            if (apiResult != null && apiResult.getResultData() != null) {
                                mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                if (Integer.parseInt(mAuthLoginResultInfo.getStatus()) == 1) {
                                    loginPort = userInputPort;
                                }
                            }
                        }
                    }
                }

                // Tunnel logins report the connection mode from TutkTunnelWrapper: -1 none, 0
                // peer-to-peer, 1 relay, 2 LAN; other values report nothing.
                if (loginMethod == 5 || loginMethod == 6) {
                    //get TUTK mode
                    int tutkConnectionMode = TutkTunnelWrapper.acquireSingletonObject().getTUTKConnectionMode();
                    if (tutkConnectionMode == -1) {
                        if (statusListener != null) {
                            statusListener.sendInformation("Tutk mode: none");
                        }
                        DebugLog.log("Tutk mode: none");
                    } else if (tutkConnectionMode == 0) {
                        if (statusListener != null) {
                            statusListener.sendInformation("Tutk mode: P2P");
                        }
                        DebugLog.log("Tutk mode: P2P");
                    } else if (tutkConnectionMode == 1) {
                        if (statusListener != null) {
                            statusListener.sendInformation("Tutk mode: Relay");
                        }
                        DebugLog.log("Tutk mode: Relay");
                    } else if (tutkConnectionMode == 2) {
                        if (statusListener != null) {
                            statusListener.sendInformation("Tutk mode: Lan");
                        }
                        DebugLog.log("Tutk mode: Lan");
                    }
                }

                DebugLog.log("==== setRequest end ==");

                // From here the latest apiResult decides the outcome for this address, whichever
                // port produced it.
                if (apiResult != null && apiResult.getResultData() != null) {
                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                    status = mAuthLoginResultInfo.getStatus();
                    // The qtoken is dropped unless the user chose to remember the password.
                    if (server.getDoRememberPassword().equals("0")) {
                        server.setQtoken("");
                    }
                    // Status -1: isLoginErrorCase may end the call. On a first login the code is 2
                    // without a MAC0 match and 3 with one, and addresses containing the cloud
                    // domain move to the next item. Otherwise an unconfirmed MAC0 gives 2 and
                    // moves on when auto-try is set, and a confirmed one gives 3.
                    if (Integer.parseInt(status) == -1) {
                        if (commandController != null) {
                            //For login error case detect
                            if (isLoginErrorCase(session, connectAddr, loginPort, server, apiResult, commandController)) {
                                return session;
                            }
                            if (isCheckFWVersion) {
                                if (!bCheckMAC0Success) {
                                    commandController.setErrorCode(2);
                                    DebugLog.log("QNAP----====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                                } else {
                                    commandController.setErrorCode(3);
                                    DebugLog.log("QNAP----====Login fail WRONG_USERNAME_OR_PASSWORD===");
                                }
                                if (connectAddr.contains("myqnapcloud")) {
                                    //retry method
                                    if (commandController != null) {
                                        if (commandController.isCancelled()) {
                                            return session;
                                        }
                                    }

                                    commandController.setContinueLogin(true);
                                    continue;
                                }

                            } else if (!bCheckMAC0Success) {
                                commandController.setErrorCode(2);
                                DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                                //retry method
                                if (commandController != null) {
                                    if (commandController.isCancelled()) {
                                        return session;
                                    }
                                }
                                if (authInfo.isAutoTryNextMethod()) {
                                    commandController.setContinueLogin(true);
                                    continue;
                                }
                            } else {
                                commandController.setErrorCode(3);
                                DebugLog.log("QNAP----====Login fail WRONG_USERNAME_OR_PASSWORD===");
                            }
                        }
                    } else {
                        // Every status other than -1 lands here, where statuses 0, 2 and 3 and the
                        // firmware and media-library checks below can still fail the login.
                        DebugLog.log("====Login success  Integer.parseInt(status)==");
                        boolean isAdmin = false;
                        if (mAuthLoginResultInfo.getIsAdmin().equals("1"))
                            isAdmin = true;

                        String firmwareVersion = mAuthLoginResultInfo.getBuiltinFirmwareVersion();
                        String sid = mAuthLoginResultInfo.getSid();
                        String serverUserID = mAuthLoginResultInfo.getUserId();
                        String NASAppVersion = mAuthLoginResultInfo.getAppVersion();

                        //Get system information for QCL server
                        String deviceModelName = "";
                        String modelName = "";
                        String internalModelName = "";
                        String displayModelName = "";
                        String systemPort = "";
                        String systemSSLPort = "";
                        String webPort = "";
                        String webSSLPort = "";
                        String platform = "";
                        // System details come from a second request; when the login info leaves
                        // isAdmin empty, the system answer decides it.
                        QTSHttpMusicAPIResult apiSystemResult = mController.getSystemAuthInfo(connectAddr, loginPort, server, commandController);
                        if (apiSystemResult != null) {
                            SystemAuthLoginResultInfo systemAuthResult = (SystemAuthLoginResultInfo) apiSystemResult.getResultData();
                            if (mAuthLoginResultInfo.getIsAdmin().equals("")) {
                                isAdmin = systemAuthResult.getIsAdmin().equals("1");
                            }
                            deviceModelName = systemAuthResult.getDeviceModelName();
                            modelName = systemAuthResult.getModelName();
                            internalModelName = systemAuthResult.getInternalModelName();
                            displayModelName = systemAuthResult.getDisplayModelName();
                            systemPort = systemAuthResult.getSystemPort();
                            systemSSLPort = systemAuthResult.getSystemSSLPort();
                            webPort = systemAuthResult.getWebPort();
                            webSSLPort = systemAuthResult.getWebSSLPort();
                            platform = systemAuthResult.getPlatform();
                        }

                        // The local address is looked up with true first and with false when that
                        // returns an empty string.
                        String ipAddr = QBW_NetworkUtil.getIPAddress(true);

                        if (ipAddr.equals("")) {
                            ipAddr = QBW_NetworkUtil.getIPAddress(false);
                        }

                        session = new QCL_Session(server.getName(), connectAddr, server.getUsername(), server.getPassword(), isAdmin, sid, loginPort, server.getSSL(), firmwareVersion, ipAddr);
                        session.setConnectiveType(QBW_NetworkUtil.getConnectiveType());
                        // A device model starting with "tgb" marks the session as a to-go box and
                        // the server as QGenie; on such a device only a guest login is non-admin.
                        if (deviceModelName != null && deviceModelName.toLowerCase().startsWith("tgb")) {
                            session.setIsToGoBox(true);
                            server.setIsQGenie(true);
                            if (server.isGuestLogin() || server.getUsername().toLowerCase().equals("guest")) {
                                session.setAdmin(false);
                            } else {
                                session.setAdmin(true);
                            }
                        } else {
                            session.setIsToGoBox(false);
                            server.setIsQGenie(false);
                        }

                        // The verified time uses uptime, so it is only meaningful against other
                        // SystemClock.uptimeMillis values.
                        session.setVerifiedPeriod(SystemClock.uptimeMillis());
                        session.setLoginMethod(loginMethod);
                        if (vCtrl != null && vCtrl.getCloudDeviceConnectionInfo() != null) {
                            session.setVlinkId(vCtrl.getCloudDeviceConnectionInfo().getVlinkId());
                        } else {
                            session.setVlinkId(server.getVlinkId());
                        }
                        session.setServerUserID(serverUserID);
                        session.setNASAppVersion(NASAppVersion);
                        session.setExtraInfo("AuthLoginResultInfo", mAuthLoginResultInfo);
                        // Checked in this order: firmware not valid against 4.0.0 logs out with
                        // 11; a media library flag of "0" logs out with 72; status 0 means a
                        // rejected login; 2 gives 22; 3 gives 49 and asks for a relogin; anything
                        // else goes on to the device check.
                        if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", firmwareVersion)) {
                            mController.logout(session, commandController);
                            if (commandController != null) {
                                commandController.setErrorCode(11);
                            }
                            DebugLog.log("====Login fail LOGIN_QMUSIC_FW_LIMIT===");
                            return session;
                        } else if (mAuthLoginResultInfo.getMediaLibraryEnable().equals("0")) {
                            mController.logout(session, commandController);
                            if (commandController != null) {
                                commandController.setErrorCode(72);
                            }
                            DebugLog.log("====Login fail LOGIN_MEDIALIB_NOT_ENABLE===");
                            return session;
                        } else if (Integer.parseInt(status) == 0) {
                            // A stale qtoken is dropped and the login retried
                            if (!server.getQtoken().isEmpty()) {
                                // The recursive call restarts from the first address with the
                                // qtoken cleared and the controller reset, keeping the last
                                // address and port on it; without a qtoken, status 0 gives code 3.
                                server.setQtoken("");
                                commandController.reset();
                                commandController.setLastConnectionIP(connectAddr);
                                commandController.setLastConnectionPort(loginPort);
                                commandController.setLastConnectIPType(ipInfoItem.getConnectIPType());
                                return login(authInfo, commandController);
                            }
                            if (commandController != null) {
                                commandController.setErrorCode(3);
                            }
                            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD===");
                            return session;
                        } else if (Integer.parseInt(status) == 2) {
                            if (commandController != null) {
                                commandController.setErrorCode(22);
                            }
                            DebugLog.log("====Login fail LOGIN_MUSIC_STATION_NO_PERMISSION===");
                            return session;
                        } else if (Integer.parseInt(status) == 3) {
                            commandController.setErrorCode(49);
                            commandController.setLastConnectionIP(connectAddr);
                            commandController.setLastConnectionPort(loginPort);
                            commandController.setNeedRelogin(true);
                            DebugLog.log("====Login fail LOGIN_MUSIC_STATION_NEED_TWE_STEP_VERIFICATION===");
                            return session;
                        } else {
                            // Device identity after login: without an earlier MAC0 match the MAC0
                            // is fetched now; a different stored MAC0 marks another device, and an
                            // empty stored one is filled in. For check status 0 the CUID from an
                            // auth login replaces the item's CUID, and a non-empty mismatch with
                            // the stored CUID also marks another device.
                            String updateCuid = ipInfoItem.getCuid();
                            boolean isSameDevice = true;
                            if (!bCheckMAC0Success) {
                                if (mac0_be == null || mac0_be.isEmpty()) {
                                    mac0_be = getMAC0BeforeLogin(server, connectAddr, loginMethod, loginPort, commandController);
                                }
                                if (mac0_be != null && !mac0_be.isEmpty()) {
                                    if (!server.getMAC0().equals("")) {
                                        if (mac0_be.equalsIgnoreCase(server.getMAC0())) {
                                            bMAC0 = true;
                                        } else {
                                            isSameDevice = false;
                                        }
                                    } else {
                                        server.setMAC0(mac0_be);
                                    }
                                }
                            }
                            if (isSameDevice) {
                                if (ipInfoItem.getCheckCuidStatus() == 0) {
                                    QCL_CuidInfo cuidByAuthLogin = getCuidByAuthLogin(server, QCL_BoxServerUtil.transferHostNameToIP(connectAddr), loginMethod, loginPort, commandController);
                                    if (cuidByAuthLogin != null) {
                                        updateCuid = cuidByAuthLogin.getCuid();
                                    } else {
                                        updateCuid = "";
                                    }
                                }
                                if (backupCUID != null && !backupCUID.isEmpty() && updateCuid != null
                                        && !updateCuid.isEmpty() && !backupCUID.equalsIgnoreCase(updateCuid)) {
                                    isSameDevice = false;
                                }
                            }

                            // Only a confirmed device reaches the server updates and the success
                            // code below.
                            if (isSameDevice) {
                                DebugLog.log("====Login success  (bCheckMAC0Success == true)==");

                                // Store the CUID if the server has none yet
                                String currentCUID = server.getCuid();
                                // The server keeps its first CUID; a new one is stored only when
                                // none was saved.
                                if (currentCUID == null || server.getCuid().isEmpty()) {
                                    if (updateCuid != null && !updateCuid.isEmpty()) {
                                        server.setCuid(updateCuid);
                                    }
                                }

                                //add to server
                                server.setLastConnectAddr(connectAddr);
                                server.setLastConnectType(ipInfoItem.getConnectIPType());
                                server.setLastConnectPort(loginPort);
                                server.setFWversoin(firmwareVersion);
                                server.setModelName(modelName);
                                server.setInternalModelName(internalModelName);
                                server.setDisplayModelName(displayModelName);
                                server.setPlatform(platform);
                                // Display names starting with TAS_DEVICE mark a TV remote server,
                                // and an auto-named TV remote server takes the display model name
                                // while it is unnamed or still has the default name.
                                if (displayModelName.startsWith(QCL_BoxServerUtil.TAS_DEVICE)) {
                                    server.setTVRemoteServer(true);
                                }
                                if (server.isTVRemoteByAuto()) {
                                    if (QCL_BoxServerUtil.isTASDevice() && (server.getName().isEmpty() || server.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME))) {
                                        server.setName(displayModelName);
                                    }
                                }

                                // Each feature flag (homes, sync folder, recycle bin) is true only
                                // for the string "1"; null or "" gives false.
                                boolean isUserHome = false;
                                if (mAuthLoginResultInfo.getHomes() != null && !mAuthLoginResultInfo.getHomes().equals("")) {
                                    if (mAuthLoginResultInfo.getHomes().equals("1"))
                                        isUserHome = true;
                                }

                                server.setUserHome(isUserHome);
                                boolean isQsyncFolderEnable = false;
                                if (mAuthLoginResultInfo.getQsync() != null && !mAuthLoginResultInfo.getQsync().equals("")) {
                                    if (mAuthLoginResultInfo.getQsync().equals("1")) {
                                        isQsyncFolderEnable = true;
                                    }
                                }
                                server.setQsyncFolderEnable(isQsyncFolderEnable);
                                boolean isRecycleEnable = false;
                                if (mAuthLoginResultInfo.getRecycle() != null && !mAuthLoginResultInfo.getRecycle().equals("")) {
                                    if (mAuthLoginResultInfo.getRecycle().equals("1")) {
                                        isRecycleEnable = true;
                                    }
                                }
                                server.setRecycle(isRecycleEnable);

                                // Loopback connections always count as the same NAS; direct ones
                                // depend on a MAC0 match.
                                server.setSameNasConfirmSuccess(connectAddr.equals("127.0.0.1") ? true : bMAC0);
                                // Missing internal or external port pairs are filled from the
                                // cloud connection info when a vlink controller exists.
                                if (server.getInternalHttpPort() <= 0 || server.getInternalHttpsPort() <= 0) {
                                    if (vCtrl != null) {
                                        server.setInternalHttpPort(vCtrl.getCloudDeviceConnectionInfo().getInternalPort());
                                        server.setInternalHttpsPort(vCtrl.getCloudDeviceConnectionInfo().getInternalSslPort());
                                    }
                                }
                                if (server.getExternalHttpPort() <= 0 || server.getExternalHttpsPort() <= 0) {
                                    if (vCtrl != null) {
                                        server.setExternalHttpPort(vCtrl.getCloudDeviceConnectionInfo().getExternalPort());
                                        server.setExternalHttpsPort(vCtrl.getCloudDeviceConnectionInfo().getExternalSslPort());
                                    }
                                }
                                // System port: the internal HTTP port when positive, else the
                                // system info's port when positive, else, when the firmware
                                // comparison with 4.0.0 is 0 or more and SSL is "0", the login
                                // port for direct connections or SYSTEM_PORT_SSL_OFF for connect
                                // types 4, 5 and 6. Reaching the last branch also marks the system
                                // command as failed.
                                if (server.getInternalHttpPort() > 0) {
                                    server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                                } else if (!systemPort.equals("") && Integer.parseInt(systemPort) > 0) {
                                    server.setSystemPort(systemPort);
                                } else {
                                    if (CommonResource.compareNASFWversion("4.0.0", firmwareVersion) >= 0 && server.getSSL().equals("0")) {
                                        if (ipInfoItem.getConnectIPType() != 4 && ipInfoItem.getConnectIPType() != 6
                                                && ipInfoItem.getConnectIPType() != 5) {
                                            server.setSystemPort(loginPort);
                                        } else {
                                            server.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                                        }
                                    }
                                    server.setSystemCmdProcessFailed(true);
                                }

                                // Same selection for the SSL system port, using SYSTEM_PORT_SSL_ON
                                // and an SSL setting of "1".
                                if (server.getInternalHttpsPort() > 0) {
                                    server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                                } else if (!systemSSLPort.equals("") && Integer.parseInt(systemSSLPort) > 0) {
                                    server.setSystemSSLPort(systemSSLPort);
                                } else {
                                    if (CommonResource.compareNASFWversion("4.0.0", firmwareVersion) >= 0 && server.getSSL().equals("1")) {
                                        if (ipInfoItem.getConnectIPType() != 4 && ipInfoItem.getConnectIPType() != 6
                                                && ipInfoItem.getConnectIPType() != 5) {
                                            server.setSystemSSLPort(loginPort);
                                        } else {
                                            server.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                                        }
                                    }
                                    server.setSystemCmdProcessFailed(true);
                                }

                                //add Unique ID into whitelist
                                if (server.getSSL().equals("1")) {
                                    CertificateHelper.addWhiteList(server.getUniqueID());
                                }

                                // Web ports are only updated on direct connections: from the
                                // system info when positive, else the login port when the firmware
                                // comparison with 4.0.0 is negative and the SSL setting matches.
                                if (!connectAddr.equals("127.0.0.1")) {
                                    if ((!webPort.equals("") && Integer.parseInt(webPort) > 0)) {
                                        server.setWebPort(webPort);
                                    } else if (CommonResource.compareNASFWversion("4.0.0", firmwareVersion) < 0 && server.getSSL().equals("0")) {
                                        server.setWebPort(loginPort);
                                    }
                                    if ((!webSSLPort.equals("") && Integer.parseInt(webSSLPort) > 0)) {
                                        server.setWebSSLPort(webSSLPort);
                                    } else if (CommonResource.compareNASFWversion("4.0.0", firmwareVersion) < 0 && server.getSSL().equals("1")) {
                                        server.setWebSSLPort(loginPort);
                                    }
                                }

                                session.setServer(server);

                                if (commandController != null) {
                                    if (commandController.isCancelled()) {
                                        return session;
                                    }
                                }

                                //login success
                                commandController.setErrorCode(0);
                                DebugLog.log("QNAP----====Login SUCCESS===");
                                DebugLog.log("QNAP----Login SUCCES session serverHost:" + session.getServerHost());
                                // Only this path stores the session on the instance; every other
                                // exit returns without touching mSession.
                                mSession = session;
                                return session;
                            } else {
                                // Device mismatch: the new session is logged out and code 12 set.
                                // With auto-try the next address is tried, unless the controller
                                // already holds a new IP, which ends the call.
                                mController.logout(session, commandController);
                                commandController.setErrorCode(12);
                                DebugLog.log("QNAP----====Login fail:MAC0 error===");
                                if (authInfo.isAutoTryNextMethod()) {
                                    if (!commandController.getNewIP().equals("")) {
                                        return session;
                                    }
                                    if (commandController != null) {
                                        if (commandController.isCancelled()) {
                                            return session;
                                        }
                                    }

                                    commandController.setContinueLogin(true);
                                    continue;
                                }
                                return session;
                            }
                        }
                    }
                } else {
                    // No response: an SSL certificate failure, code 102, is remembered so that if
                    // no address succeeds the final code becomes 41 instead of 2.
                    if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
                        certificateFailed = true;
                    }
                    commandController.setErrorCode(2);
                    DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                    //retry method
                    if (commandController != null) {
                        if (commandController.isCancelled()) {
                            return session;
                        }
                    }
                    if (authInfo.isAutoTryNextMethod()) {
                        continue;
                    }
                }

                // Goes on to the next address only with auto-try and a code other than 3; rejected
                // credentials stop the loop and clear continue-login.
                if (authInfo.isAutoTryNextMethod() && commandController.getErrorCode() != 3) {
                    continue;
                }
                DebugLog.log("QNAP---====Login fail getBreakFlag(SERVER_WRONG_USERNAME_OR_PASSWORD)");
                commandController.setContinueLogin(false);
                return session;
            }
            // Every address was used up: a remembered certificate failure reports 41, and a final
            // code 3 clears continue-login.
            if (certificateFailed) {
                DebugLog.log("QNAP----====Login fail LOGIN_CERTIFICATE_EXCEPTION===");
                commandController.setErrorCode(41);
                commandController.setContinueLogin(false);
                return session;
            }
            if (commandController.getErrorCode() == 3) {
                commandController.setContinueLogin(false);
            }
            return session;
        } catch (Exception e) {
            // Any exception ends the login with code 2 and no continue, unless the caller
            // cancelled, and the status listener gets a generic message.
            DebugLog.logE(e.toString());
            if (commandController != null && !commandController.isCancelled()) {
                commandController.setErrorCode(2);
                commandController.setContinueLogin(false);
            }
            if (statusListener != null) {
                String information = "Login progress encounter unknow exception";
                statusListener.sendInformation(information);
            }
        }

        return session;
    }

	/**
	 * Completes a login after a two-step prompt, or repeats a plain system login, using the
	 * address and port that login stored on the controller. On success it confirms the device by
	 * MAC0, records ports and the qtoken on the server, then runs the same admin, console and
	 * package checks as login. Errors go through the controller and the session is blank on
	 * failure; unlike login, mSession is never set.
	 */
	@Override
	public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController controller, int verifyMethod) {//0: security answer, 1: security code, 2: plain login
		QCL_Session					newSession = new QCL_Session();//never null, also returned on failure
		QCL_Server 		myServer = authInfo.getServer();	
		VlinkController1_1 vlinkController = authInfo.getVlinkController(); 
		// An empty last-connection IP skips everything and returns the blank session with the
		// controller's code unchanged.
		String urlip=controller.getLastConnectionIP();
		String port=controller.getLastConnectionPort();
		try 
		{
			boolean bPlatformInfoEmpty = false;
			boolean	bCheckMAC0Success = false;
			boolean bSameNasConfirmed = false;
			
			// Cloud-link aliases are rewritten to the loopback address, as in login.
			if(urlip.equalsIgnoreCase("my_qnap_cloud_link")
				|| urlip.equalsIgnoreCase("my_qnap_cloud_link_retry"))
			{
				urlip = "127.0.0.1";
			}
			
			// True on a first login; both not-authorized outcomes set code 2 either way.
			if(myServer.getFWversion().equals(""))
				bPlatformInfoEmpty = true;
			
			if(!urlip.equals(""))
			{
				QtsHttpServerInfo serverinfo = null;
				
				serverinfo = new QtsHttpServerInfo( QCL_BoxServerUtil.transferHostNameToIP(urlip) , myServer.getUsername(), myServer.getPassword(), myServer.isSSL(), "", myServer.getUniqueID(), myServer.isSslCertificatePass());
				// The server info always asks to be remembered, regardless of the user's choice.
				serverinfo.setRemember(true);
				mHttpServer = new QtsHttpServer(serverinfo, mContext);
				if(myServer.isSSL())
					mHttpServer.setSystemSSLPortNum(Integer.valueOf(port));
				else
					mHttpServer.setSystemPortNum(Integer.valueOf(port));
				// Method 0 sends the security answer and 1 the security code; method 2 sends no
				// two-step string and logs in plainly.
				if(verifyMethod == 0)
					mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, controller.getSecurityAnswer());
				else if(verifyMethod == 1)
					mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, controller.getSecurityCode());
				try
				{
					if( verifyMethod==2 )
					{
						mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM,  new QtsHttpCancelController());
					}
					else
					{
						mHttpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
					}
					
					// The opened system goes into the static mHttpSystem, replacing any handle
					// another instance stored.
					mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();
					String qtoken = mHttpSystem.getQtoken();
					
					// Emergency try counts and the system are put on the controller so later calls
					// such as getStationInstallStatus read this system.
					controller.setEmergencyTryCount(mHttpSystem.getEmergencyTryCount() );
					controller.setEmergencyTryLimit(mHttpSystem.getEmergencyTryLimit());
					
					controller.setQdkSystem( mHttpSystem );
					
					// Firmware not valid against 4.0.0 logs the new sid out and returns a blank
					// session with code 11.
					if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mHttpSystem.getSystemInfo().getFirmwareVersion())==true)
					{
						String ipaddr=QCL_NetworkCheck.getIPAddress(true);//IPV4
						if(ipaddr.equals(""))
							ipaddr=QCL_NetworkCheck.getIPAddress(false);//IPV6
						
						newSession = new QCL_Session(myServer.getName() , urlip , myServer.getUsername(), myServer.getPassword(),
								mHttpSystem.getIsAdmin().equals("1")?true:false, mHttpSystem.getSid(), port, myServer.getSSL(), mHttpSystem.getSystemInfo().getFirmwareVersion(), ipaddr);
						
					}
					else
					{
						//force logout
						logout(new QCL_Session(myServer.getName() , urlip , myServer.getUsername(), myServer.getPassword(),
								mHttpSystem.getIsAdmin().equals("1"), mHttpSystem.getSid(), port, myServer.getSSL(), mHttpSystem.getSystemInfo().getFirmwareVersion(), ""), controller);
						if(controller!=null)
							controller.setErrorCode(11);
						DebugLog.log("====Login fail LOGIN_QMUSIC_FW_LIMIT===");
						return newSession;
					}
					
					newSession.setConnectiveType(QCL_NetworkCheck.getConnectiveType());
					if(mHttpSystem.getSystemInfo().getDeviceModelName() !=null && mHttpSystem.getSystemInfo().getDeviceModelName().toLowerCase().startsWith("tgb")  )
					{
						newSession.setIsToGoBox(true);
						myServer.setIsQGenie(true);
					}
					else
					{
						newSession.setIsToGoBox(false);
						myServer.setIsQGenie(false);
					}
						
					newSession.setVerifiedPeriod(SystemClock.uptimeMillis());
					newSession.setLoginMethod(0);
					//set VLink ID
					if(vlinkController==null)
						newSession.setVlinkId(myServer.getVlinkId());
					else
						newSession.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
					
					// MAC0 check: an empty fetched MAC0 counts as success; an empty stored MAC0 is
					// filled in and succeeds without confirming the same NAS; a match succeeds and
					// confirms; a mismatch fails.
					String currentMAC0="";
					currentMAC0 = getMAC0BeforeLogin(myServer, QCL_BoxServerUtil.transferHostNameToIP(urlip), 0 , port, controller);
					if (!currentMAC0.equals(""))
					{
						//first time add
						if(myServer.getMAC0().equals(""))
						{
							myServer.setMAC0(currentMAC0);
							bCheckMAC0Success = true;
						}
						else
						{
							//check MAC0
							if(currentMAC0.equalsIgnoreCase(myServer.getMAC0()))
							{
								bCheckMAC0Success = true;
								bSameNasConfirmed = true;
							}
						}
					}
					else
					{
						// no MAC0 to compare with
						bCheckMAC0Success = true; 
					}

						
					// Connection details are saved on the server, its login-related list is
					// cleared, and the qtoken is replaced only by a non-empty one.
					if( bCheckMAC0Success )
					{
						DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
						//(1) set Port,Protocol,Quth key into server
					    myServer.setLastConnectAddr( urlip );
					    myServer.setLastConnectType(controller.getLastConnectIPType());
					    myServer.setLastConnectPort( port );
					    myServer.cleanLoginRelatedList();
					    myServer.setFWversoin(mHttpSystem.getSystemInfo().getFirmwareVersion());
					    myServer.setModelName(mHttpSystem.getSystemInfo().getModelName());
					    myServer.setInternalModelName(mHttpSystem.getSystemInfo().getInternalModelName());
					    myServer.setDisplayModelName(mHttpSystem.getSystemInfo().getDisplayModelName());
					    
                        DebugLog.log("qtoken: " +qtoken );
                        if( qtoken!=null && !qtoken.isEmpty() )
                        {
                            myServer.setQtoken(qtoken);
                        }

					    
					    if( newSession.getSSL().equals("https://") )
					    	myServer.setHasSSLLoginPass(true);

						// Loopback connections always count as the same NAS; direct ones need a
						// matching stored MAC0, so a first-time store leaves this false.
						myServer.setSameNasConfirmSuccess(urlip.equalsIgnoreCase("127.0.0.1") ? true : bSameNasConfirmed );
						
						//Reset the internal ports from VLink
						if(vlinkController!=null)
						{
							// Only positive ports from the cloud connection info overwrite the
							// server's stored values.
							CloudDeviceConnectionInfo deviceInfo = vlinkController.getCloudDeviceConnectionInfo();
							if(deviceInfo.getInternalPort()>0)
								myServer.setInternalHttpPort(deviceInfo.getInternalPort());
							if(deviceInfo.getInternalSslPort()>0)
								myServer.setInternalHttpsPort(deviceInfo.getInternalSslPort());
						}
						
						//external ports from VLink
						if(vlinkController!=null)
						{
							CloudDeviceConnectionInfo deviceInfo = vlinkController.getCloudDeviceConnectionInfo();
							if(deviceInfo.getExternalPort() > 0)
								myServer.setExternalHttpPort(deviceInfo.getExternalPort());
							if(deviceInfo.getExternalSslPort() > 0) 
								myServer.setExternalHttpsPort(deviceInfo.getExternalSslPort());
						}
						
					    // The system port is the internal HTTP port when positive; otherwise, with
					    // SSL "0", the loopback default or the connection port. The SSL port
					    // follows the same rule with SSL "1".
					    if( myServer.getInternalHttpPort() >0 )
						    myServer.setSystemPort( Integer.toString( myServer.getInternalHttpPort() ) );
					    else if( myServer.getSSL().equals("0") )
						    myServer.setSystemPort( (urlip.equals("127.0.0.1") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF : port) );
					    
					    if( myServer.getInternalHttpsPort()>0 )
						    myServer.setSystemSSLPort( Integer.toString( myServer.getInternalHttpsPort() ) );
					    else if( myServer.getSSL().equals("1") )
						    myServer.setSystemSSLPort( (urlip.equals("127.0.0.1") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : port) );
					    
					    if( myServer.getSSL().equals("1") )
					    	CertificateHelper.addWhiteList(myServer.getUniqueID());
						
						//(2) set server into session
						newSession.setServer(myServer);
					}
					else
					{
						//logout this session
						logout(newSession, controller);
						// MAC0 mismatch: the session was logged out and code 12 is set;
						// continue-login is offered only when no break flag is set and the
						// controller holds no new IP.
						controller.setErrorCode(12);
						DebugLog.log("====Login fail:MAC0 error===");
					
						if( (!controller.getBreakFlag()) && ( controller.getNewIP().equals("") ) ) {
							controller.setContinueLogin(true);
						}
						return newSession;
						
					}

					if(controller!=null)
					{
						if(controller.isCancelled())
							return newSession;
						if(mHttpSystem!=null)
						{
							String isAdmin = mHttpSystem.getIsAdmin();
							DebugLog.log("[QNAP]---====Login Failed isAdmin:"+ isAdmin);
							// relogin requested while a qtoken is present
							if(qtoken!=null&&!qtoken.isEmpty()&&controller.isNeedRelogin()){
								// The session is returned with an empty sid and code 74, and the
								// relogin flag is cleared so a following call does not take this
								// branch again.
								controller.setNeedRelogin(false);
								controller.setErrorCode(74);
								newSession.setSid("");
								return newSession;
							}
							
							if(isAdmin.equals("1"))
							{
								//Service should be installed first
								mCancelController.setController( mCommandResultController );
								// Same checks as login: firmware valid against 4.4.1 needs
								// hf_enable of 1, else 72; then package state and install status
								// set 98, 20 or 37. Unlike login, install status 5 is not mapped
								// to 2 here.
								if (QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion()))
								{
									boolean haltPlaySupport=false;
									try
									{
										int hf_enable=mHttpSystem.getMultimediaConsoleStatus(mCancelController).getGlobalInfo().getHf_enable();
										haltPlaySupport=(hf_enable==1)?true:false;
									}catch(Exception ex){
										DebugLog.log(ex);
									}
									if(!haltPlaySupport)
									{
										controller.setErrorCode(72);
										controller.setLastConnectionIP(urlip);
										controller.setLastConnectionPort(port);
										return newSession;
									}
								}
								
						        SYSAppCenterQPKGEntry 		pMusicStationEntry=null;
								pMusicStationEntry=getQpkgStatus( mCancelController);
								if( pMusicStationEntry!=null )
								{
									if(pMusicStationEntry.isEnabled()==false&&pMusicStationEntry.isInstalled()==false){
										controller.setStationStatus(2);
									
									}else if(pMusicStationEntry.isEnabled()==false){
										controller.setStationStatus(1);
									}
								}
								
								// As in login, this is the raw package status, read from the
								// system stored on the controller above.
								int installStatus = getStationInstallStatus(controller);
								DebugLog.log("[QNAP]---====Login installStatus: "+ installStatus );
								if(installStatus == 1 || installStatus== 3|| installStatus== 2  )	
								{
									controller.setErrorCode(98);
								}
								if( installStatus!=1  && installStatus!=3 )
								{
									if(controller.getStationStatus()==1)
									{
										controller.setErrorCode(20);
									}
									else if(controller.getStationStatus()==2)
									{	
										controller.setErrorCode(37);
									}
								}
							}
							else
							{
								//read only account
								controller.setErrorCode(21);
							}
						}
					}
					// Reached with a session carrying a sid even when a check above set an error
					// code, so the caller has to read the code.
					DebugLog.log("====Login SUCCESS===");
					return newSession;
				}
				catch(QtsHttpAuthorizationFailedException e)
				{
					// An authorization failure reports 49 with the lost-phone flag and the
					// emergency try count and limit taken from the exception.
					controller.setErrorCode(49);
					controller.setLostPhone( e.getLostPhone() );
					controller.setEmergencyTryCount( Integer.toString(e.getEmergencyTryCount()) );
					controller.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
					return newSession;
				}
				catch(QtsHttpNotAuthorizedException e)
				{
					if(controller!=null)
					{	
						// Not authorized: the emergency counts are passed on and the code is 2,
						// whether or not this is a first login.
						controller.setEmergencyTryCount( Integer.toString(e.getEmergencyTryCount()) );
						controller.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
						if(bPlatformInfoEmpty)
						{	
							controller.setErrorCode(2);
							DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
							return newSession;
						}
					
						controller.setErrorCode(2);
						DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
					}
					
					return newSession;
				}
			}
		}
		catch (Exception e)
		{
			// Any other exception is printed and the blank session returned, with whatever code
			// the controller already held.
			e.printStackTrace();
		}
		
		return newSession;
	}
	/**
	 * Called by loginTwoStepVerification for sessions it rejects and by logout() for mSession; the
	 * returned flag is the controller's logout result.
	 */
	@Override
	public boolean logout(QCL_Session session, QBW_CommandResultController errorController) {
		long startTime = System.currentTimeMillis();
		boolean result = false;

		if (mController != null && session != null) {
			// Locks on the passed session object. That session is removed from the session manager
			// only when the logout call returns true.
			synchronized (session) {
				result = mController.logout(session, errorController);
				if (result) {
					QBW_SessionManager.getSingletonObject().removeSession(session);
				}
			}
		}
		else {
			if (errorController != null) {
				// Code 82 is reported when there is no controller or no session; the result
				// stays false.
				errorController.setErrorCode(82);
			}
		}

		long endTime = System.currentTimeMillis();
		DebugLog.log("logout() time: " + (endTime - startTime) + "ms ,result: " + result);
		return result;
	}
	
	/**
	 * Checks the sid through the controller. The single retry reuses the same controller, so its
	 * result replaces the first one; an interrupt during the wait keeps the first result. Without
	 * a controller it returns false and sets 82 when errorController is given.
	 */
	@Override
	public boolean verify(QCL_Session session, QBW_CommandResultController errorController) {
			long startTime = System.currentTimeMillis();
			boolean result = false;
			if (mController != null) {
						result = mController.verifySIDValid(session, errorController);
						// retry once after a short wait on error code 103
			if (errorController.getErrorCode() == 103) {
				try {
					Thread.sleep(1000);
					result = mController.verifySIDValid(session, errorController);
				} catch (InterruptedException e) {
				}
			}
		}
		else {
			if (errorController != null) {
				errorController.setErrorCode(82);
			}
		}
    	
		long endTime = System.currentTimeMillis();
		return result;
	}

    /*****
     * For Wrapper - Startup and login start
     *****/
    @Override
    public int getStationInstallStatus(QBW_CommandResultController errorController) {
        // Reads the station package state on the system stored in errorController and maps it onto
        // the controller's install status: package status 3 gives 5 with the install percentage, 1
        // gives 3 with the download percentage, 0 gives 2, 2 gives 4, anything else 0. It returns
        // the raw package status, -1 when the query failed, and sets 104 when the network is down.
        DebugLog.log("[QNAP]---music station getStationInstallStatus()");
        int status = -1;
        // Replaces the static system with the controller's, so this call also changes what
        // getQpkgStatus and the volume check use.
        mHttpSystem = (QtsHttpSystem) errorController.getQdkSystem();
            if (mHttpSystem != null) {
                try {
                    SYSAppCenterQPKGEntry reqQpkgEntry = new SYSAppCenterQPKGEntry();
                    reqQpkgEntry.setQpkgType(2);
                    SYSAppCenterQPKGEntry qpkgStatus = mHttpSystem.getQPKGStatus(reqQpkgEntry,mCancelController);
                    if (qpkgStatus != null) {
                        try {
                            if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                                // The entry from the first query is sent back to get its current
                                // state; a percentage of -1 leaves the stored progress as it was.
                                qpkgStatus = mHttpSystem.getQPKGStatus(qpkgStatus, mCancelController);
                                switch (qpkgStatus.getQpkgStatus()) {
                                case 3:
                                    DebugLog.log("getStationInstallStatus: install: " + qpkgStatus.getQpkgInstallPercent() + "%");
                                    errorController.setStationInstallStatus(5);
                                    if (qpkgStatus.getQpkgInstallPercent() != -1) {
                                        errorController.setStationInstallingProgress(qpkgStatus.getQpkgInstallPercent());
                                    }
                                    break;
                                case 1:
                                    DebugLog.log("getStationInstallStatus: download: " + qpkgStatus.getQpkgDownloadPercent() + "%");
                                    errorController.setStationInstallStatus(3);
                                    if (qpkgStatus.getQpkgDownloadPercent() != -1) {
                                        errorController.setStationDownloadingProgress(qpkgStatus.getQpkgDownloadPercent());
                                    }
                                    break;
                                case 0:
                                    DebugLog.log("getStationInstallStatus: queue");
                                    errorController.setStationInstallStatus(2);
                                    break;
                                case 2:
                                    DebugLog.log("getStationInstallStatus: download complete");
                                    errorController.setStationInstallStatus(4);
                                    break;
                                default:
                                    DebugLog.log("getStationInstallStatus: unknown");
                                    errorController.setStationInstallStatus(0);
                                    break;
                                }
                                DebugLog.log("[QNAP]---music station getStationInstallStatus() status: " + qpkgStatus.getQpkgStatus());
                                status = qpkgStatus.getQpkgStatus();
                            } else {
                                errorController.setErrorCode(104);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errorController != null) {
                        errorController.setErrorCode(82);
                    }
                }
            } else {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }

        return status;
    }

    /**
     * True only when more than one install target can be offered: the system must report HAL, and
     * the station's entry in the available-apps list must allow volume selection (1 or 3). ZFS
     * systems count storage pools; others count volumes with status 0 or above when the list has
     * more than one entry. Each target is also passed to errorController.setVolumeInfoArrayList;
     * two pools give true, a single volume gives false.
     */
    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController errorController) {
        DebugLog.log("[QNAP]---music station getVolumeForInstallStation()");

        int volumeCount = 0;
        if (mHttpSystem != null && mHttpSystem.getSystemInfo().isHAL()) {
            QCL_VolumeInfo volumeInfo = null;
             try {
                // stays selectable unless the MusicStation entry says otherwise
                boolean bVolumeSelectable = true;
                 // Only the first app whose package name matches "MusicStation" ignoring case
                 // decides; with no match the check stays selectable.
                 ArrayList<SYSAvailableAppEntry> avaiableApps = mHttpSystem.getAvailableAppsList(mCancelController);
                    for (int i = 0; i < avaiableApps.size(); i++) {
                  if (avaiableApps.get(i).getQpkgName().equalsIgnoreCase("MusicStation")) {
                            if (avaiableApps.get(i).getInstallToVolumeSelectable() == 1 || avaiableApps.get(i).getInstallToVolumeSelectable() == 3) {
                                bVolumeSelectable = true;
                            } else {
                                bVolumeSelectable = false;
                            }
                            break;
                        }
                   }
                 if (!bVolumeSelectable) {
                     return false;
                 }
                 if (mHttpSystem.isZfsSupport()) {
                     // For new volume
                     ArrayList<StorageSnapshotsPoolInfo> poolList = mHttpSystem.getStorageSnapshotsPoolInfoList(mCancelController);
                     if (poolList != null) {
                         for (StorageSnapshotsPoolInfo pool : poolList) {
                             volumeInfo = new QCL_VolumeInfo(true);
                             String poolLabel = "";
                             try {
                                 // The label is the storage-pool string followed by " :" and the
                                 // pool ID; if the string cannot be read the label stays "".
                                 poolLabel = mContext.getString(R.string.storage_pool) + " :" + pool.getPoolID();
                             } catch (Exception e) {

                             }
                             volumeInfo.setVolumeLabel(poolLabel);
                             volumeInfo.setVolumeNumber(pool.getPoolID());

                             errorController.setVolumeInfoArrayList(volumeInfo);
                             volumeCount++;
                         }
                     }
                 } else {
                     // For old volume
                     ArrayList<SYSVolumeInfo> volumeList = mHttpSystem.getVolumeInfo(mCancelController);
                     // A list with one volume adds nothing, so the count stays 0 and the method
                     // returns false.
                     if (volumeList != null && volumeList.size() > 1) {
                         for(int i = 0; i<volumeList.size(); i++){
                               if(volumeList.get(i).getVolumeStatus() >= 0){
                                    volumeInfo = new QCL_VolumeInfo();    
                                        volumeInfo.setVolumeLabel(volumeList.get(i).getVolumeLabel());
                                    volumeInfo.setVolumeNumber(volumeList.get(i).getVolumeNumber());
                                    errorController.setVolumeInfoArrayList(volumeInfo);
                                        volumeCount++;
                               }

                          }
                     }
                 }
            } catch (Exception e) {
                // Any exception from the queries returns false.
                e.printStackTrace();
                return false;
            }
        }
        if (volumeCount > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the package install on the system stored in errorController, then polls every three
     * seconds while the package is queued, downloading, downloaded or installing. Only reaching
     * package status 5 returns true. Each poll updates the controller's install status and
     * progress and sends message 10 to handler.
     */
    @Override
    public boolean installStation(Object nasInfo, String volume, QBW_CommandResultController errorController, Handler handler) {
        DebugLog.log("[QNAP]---music station installStation()");
        long startTime = System.currentTimeMillis();
        boolean result = false;

        mHttpSystem = (QtsHttpSystem) errorController.getQdkSystem();
            if (mHttpSystem != null) {
                try {
                    errorController.setStationInstallStatus(1);
                    DebugLog.log("installStation: preparing");
                    SYSAppCenterQPKGEntry reqQpkgEntry = new SYSAppCenterQPKGEntry();
                    reqQpkgEntry.setQpkgType(2);
                    SYSAppCenterQPKGEntry qpkgStatus = mHttpSystem.getQPKGStatus(reqQpkgEntry,mCancelController);
                    // The entry returned by the status query is passed to the install call
                    // together with the chosen volume.
                    result = mHttpSystem.installQPKG(qpkgStatus, volume,mCancelController);

                    if (result) {
                        // only reaching status 5 counts as a successful install
                        result = false;
                        try {
                        do {
                            // Losing the network ends the wait with code 104 and false.
                            if(!QCL_NetworkCheck.isNetworkAvailable(mContext)){
                                errorController.setErrorCode(104);
                                result = false;
                                break;
                            }

                            qpkgStatus = mHttpSystem.getQPKGStatus(qpkgStatus, mCancelController);
                            DebugLog.log("[QNAP]---music station installStation() status: " + qpkgStatus.getQpkgStatus());

                            // For example a poll sequence of 0, 1 at 40 percent, 2, 3 at 80
                            // percent and then 5 returns true on the fifth poll.
                            if (qpkgStatus.getQpkgStatus() == 5) {
                                result = true;
                                break;
                            }

                            switch (qpkgStatus.getQpkgStatus()) {
                            case 3:
                                DebugLog.log("installStation: install: " + qpkgStatus.getQpkgInstallPercent() + "%");
                                errorController.setStationInstallStatus(5);
                                if (qpkgStatus.getQpkgInstallPercent() != -1) {
                                    errorController.setStationInstallingProgress(qpkgStatus.getQpkgInstallPercent());
                                }
                                break;
                            case 1:
                                DebugLog.log("installStation: download: " + qpkgStatus.getQpkgDownloadPercent() + "%");
                                errorController.setStationInstallStatus(3);
                                if (qpkgStatus.getQpkgDownloadPercent() != -1) {
                                    errorController.setStationDownloadingProgress(qpkgStatus.getQpkgDownloadPercent());
                                }
                                break;
                            case 0:
                                DebugLog.log("installStation: queue");
                                errorController.setStationInstallStatus(2);
                                break;
                            case 2:
                                DebugLog.log("installStation: download complete");
                                errorController.setStationInstallStatus(4);
                                break;
                            // Status 4 with a known install percentage is treated as installing:
                            // the local status becomes 3 so the loop continues, and the progress
                            // is reported. Without a percentage, status 4 ends the loop with
                            // false.
                            case 4:
                                DebugLog.log("installStation: unknown");
                                errorController.setStationInstallStatus(0);
                                if (qpkgStatus.getQpkgInstallPercent() != -1) {
                                    qpkgStatus.setQpkgStatus(3);
                                    errorController.setStationInstallStatus(5);
                                    errorController.setStationInstallingProgress(qpkgStatus.getQpkgInstallPercent());
                                }
                                break;
                            default:
                                DebugLog.log("installStation: unknown");
                                errorController.setStationInstallStatus(0);
                                break;
                            }
                            // Sent after every poll that did not reach status 5, including the
                            // last one before the loop ends.
                            handler.sendEmptyMessage(10);

                            // An interrupt during this sleep lands in the inner catch and ends the
                            // wait with result false.
                            Thread.sleep(3000);
                            DebugLog.log("installStation qpkg status:" + qpkgStatus.getQpkgStatus());
                        } while (qpkgStatus != null && 
                        		(qpkgStatus.getQpkgStatus() == 1 ||
                                qpkgStatus.getQpkgStatus() == 3 ||
                                qpkgStatus.getQpkgStatus() == 0 ||
                                qpkgStatus.getQpkgStatus() == 2));
                        } catch (Exception e) {
                            // a failure while polling ends the wait without an error code
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errorController != null) {
                        errorController.setErrorCode(82);
                    }
                }
            } else {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }

        long endTime = System.currentTimeMillis();
        DebugLog.log("[QNAP]---MusicStationInstall() time: " + (endTime - startTime) + "ms ,result: " + result);
        return result;
    }
	
    /**
     * Enables the station package on the controller's system. When that succeeds and nasInfo is a
     * QCL_NASControlInfo, it waits for the station to accept logins; if that wait never succeeds,
     * code 82 is set but the return value still reflects the enable request.
     */
    @Override
    public boolean enableStation(Object nasInfo, QBW_CommandResultController errorController, Handler handler) {
        DebugLog.log("[QNAP]---music station enableStation()");
        long startTime = System.currentTimeMillis();
        boolean result = false;

        mHttpSystem = (QtsHttpSystem) errorController.getQdkSystem();
            if (mHttpSystem != null) {
                try {
                    SYSAppCenterQPKGEntry reqQpkgEntry = new SYSAppCenterQPKGEntry();
                    reqQpkgEntry.setQpkgType(2);
                    result = mHttpSystem.enableQPKG(reqQpkgEntry, mCancelController);
                } catch (Exception e) {
                    DebugLog.log("[QNAP]---Fail when enableStation() - " + e);
                    e.printStackTrace();
                    if (errorController != null) {
                        errorController.setErrorCode(82);
                    }
                }
            } else {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }

        if (result && nasInfo instanceof QCL_NASControlInfo) {
            // 60/5 is 12 attempts at five-second intervals, about one minute.
            if (!quickLoginUntilSuccess((QCL_NASControlInfo)nasInfo, 60/5, 5)) {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        DebugLog.log("[QNAP]---MusicStationEnable() time: " + (endTime - startTime) + "ms ,result: " + result);
        return result;
    }
   
    /**
     * Always returns false without contacting the server.
     */
    @Override
    public boolean enableWebServer(Object nasInfo, QBW_CommandResultController errorController) {
        DebugLog.log("[QNAP]---enableWebService()");
            return false;
        }

    /**
     * Authenticates repeatedly against the connection IP and port in controlInfo. Codes 91, 97 and
     * 88 lead to a sleep of sleepSec seconds and another attempt; any other code, including other
     * failures, returns true at once. Returns false after count attempts or when interrupted; with
     * 12 and 5 that is at most 12 attempts over about 60 seconds.
     */
    private boolean quickLoginUntilSuccess(QCL_NASControlInfo controlInfo, int count, int sleepSec) {
        try {
            QBW_CommandResultController errorController = new QBW_CommandResultController();
            while (count > 0) {
                errorController.reset();
                mController.Authentication(controlInfo.getConnectionIp(), controlInfo.getConnectionPort(), controlInfo.getServer(), true, errorController);
                // reset() above clears the previous attempt's code, so each test sees only the
                // latest answer.
                if (errorController.getErrorCode() == 91
                        || errorController.getErrorCode() == 97
                        || errorController.getErrorCode() == 88) {
                    Thread.sleep(sleepSec*1000);
                } else {
                    DebugLog.log("[QNAP]---Fail when enableStation() - other error code:" + errorController.getErrorCode());
                    return true;
                }
                count--;
            }
        } catch (InterruptedException e) {
                DebugLog.log("[QNAP]---Fail when enableStation() & quickLogin - " + e);
                e.printStackTrace();
            }

		return false;
	}
    /**
     * Empty string until login info exists.
     */
    public String getApiVersion() {
        if (mAuthLoginResultInfo != null) {
            return mAuthLoginResultInfo.getApiVersion();
        }
        return "";
    }

    /**
     * Empty string until login info exists; otherwise the station app version from the login info.
     */
    public String getAppVersion() {
        if (mAuthLoginResultInfo != null) {
            return mAuthLoginResultInfo.getAppVersion();
        }
        return "";
    }

    /**
     * return -2 : no app version to check against, otherwise the result of the version comparison
     */
    public int checkAppVersion(String smallestAppVersion) {
        // Arguments go to compareAPPversion with the minimum first and the installed version
        // second, the same order canAdvTextSearch uses.
        if (mAuthLoginResultInfo != null) {
            String appVersion = mAuthLoginResultInfo.getAppVersion();
            if (appVersion != null) {
            if(appVersion.equals("")){
                return -2;
            }
            return QCL_FirmwareParserUtil.compareAPPversion(smallestAppVersion, appVersion);
            }
        }
        return -2;
    }

    /**
     * Returns -2 without login info or with an empty built-in firmware version, else
     * compareNASFWversion with the minimum first and the current version second.
     */
    public int checkNasFwVersion(String nasSmallestFwVersion) {
        if (mAuthLoginResultInfo != null) {
            String currentNasFwVersion = mAuthLoginResultInfo.getBuiltinFirmwareVersion();
            if (currentNasFwVersion != null && !currentNasFwVersion.equals("")) {
                return CommonResource.compareNASFWversion(nasSmallestFwVersion, currentNasFwVersion);
            }
        }
        return -2;
    }
    /*****
     * End of API function
     *****/
    public void updateAuthLoginResultInfo(AuthLoginResultInfo authLoginResultInfo) {
        // Replaces the login info the permission checks and version getters read.
        mAuthLoginResultInfo = authLoginResultInfo;
    }
    
    /**
     * Appends the render devices to renderDeviceList, using a local result so mRet is untouched.
     * The list is accepted only when the reported count parses to the list's size and the shared
     * controller's code is 81; otherwise -1. Returns -5 without network (no toast), -6 for a null
     * list, -9 without a controller; the request uses a 120000 timeout.
     */
    public int getDmcRenderList(ArrayList<QCL_RenderDeviceInfo> renderDeviceList){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !this.checkNetworkAvailable(false) ){
    		return -5;
    	}
    	
    	if( renderDeviceList == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDmcRenderList(mSession, mCommandResultController, 120000);
    		if( apiResult != null ){
    			// The count arrives as a string; null or empty counts fall to the -1 branch.
    			String strRenderCount = apiResult.getRenderDeviceCount();
    			if( strRenderCount != null && !strRenderCount.equals("")
    					&& Integer.parseInt(strRenderCount) == apiResult.getRenderDeviceList().size()
    					&& mCommandResultController.getErrorCode() == 81 ){
    				renderDeviceList.addAll(apiResult.getRenderDeviceList());
    			}
    			else {
    				DebugLog.log("getDmcRenderList() device count: " + apiResult.getRenderDeviceCount() + " != render device list: " + apiResult.getRenderDeviceList().size());
    				ret = -1;
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcRenderList() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * This returns the audio outputs and hides some of them when a USB or analog device is
     * present. Like getDmcRenderList it keeps its result to itself, as the device checks run at
     * the same time.
     */
    public int getNasAudioOutputList(ArrayList<QCL_RenderDeviceInfo> renderDeviceList){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = -1;
    	
    	if( !checkNetworkAvailable(false) ){
    		return -5;
    	}
    	
    	if( renderDeviceList == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getNasAudioOutputList(mSession, mCommandResultController);
    		if( apiResult != null ){
    			String strRenderCount = apiResult.getRenderDeviceCount();
    			// This uses the same acceptance rule as getDmcRenderList. On a mismatch, ret
    			// keeps the -1 set at entry.
    			if( strRenderCount != null && !strRenderCount.equals("")
    					&& Integer.parseInt(strRenderCount) == apiResult.getRenderDeviceList().size()
    					&& mCommandResultController.getErrorCode() == 81 ){
    				ArrayList<QCL_RenderDeviceInfo> tempRenderDeviceList = new ArrayList<QCL_RenderDeviceInfo>();
    				//Begin hide dmc output while usb or analog device is connected
    				Iterator<QCL_RenderDeviceInfo> iterator = apiResult.getRenderDeviceList().iterator(); 
    		 		// First pass: usbOrAnalog becomes true at the first entry whose base type
    		 		// tests equal to either of the two NAS usb or analog labels.
    		 		boolean usbOrAnalog = false;
    		 		while (iterator.hasNext()) {
    					QCL_RenderDeviceInfo deviceInfo = iterator.next();
    					if( deviceInfo.getBaseDeviceType() == "Nas usb device" || deviceInfo.getBaseDeviceType() == "Nas analog device" ){
    						usbOrAnalog = true;
    						break;
    					}
    				}
    				// Second pass: with usbOrAnalog set, entries whose base type tests equal to
    				// one of the three alsa labels are left out; otherwise every entry is kept.
    				for( QCL_RenderDeviceInfo tempDeviceInfo : apiResult.getRenderDeviceList() ){
    					if( usbOrAnalog ){
    						if( tempDeviceInfo.getBaseDeviceType() == "Nas alsa usb device" || tempDeviceInfo.getBaseDeviceType() == "Nas alsa analog device" || tempDeviceInfo.getBaseDeviceType() == "Nas alsa hdmi device" ){
    							continue;
    						}
    						tempRenderDeviceList.add(tempDeviceInfo);
    					}
    					else{
    						tempRenderDeviceList.add(tempDeviceInfo);
    					}
    				}
    				//End hide dmc output while usb or analog device is connected
    				renderDeviceList.addAll(tempRenderDeviceList);
    				// This is the only place ret becomes 0. A null apiResult also leaves it at
    				// -1.
    				ret = 0;
    			}
    			else {
    				DebugLog.log("getNasAudioOutputList() device count: " + apiResult.getRenderDeviceCount() + " != render device list: " + apiResult.getRenderDeviceList().size());
    			}
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getNasAudioOutputList() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Sends playlist to the render device deviceId, using a local result and leaving mRet
     * unchanged. Returns -5 without network, -6 for an empty ID or a null list, -1 when the
     * controller reports failure, -9 without a controller.
     */
    public int setDmcPlaylist(String deviceId, ArrayList<QCL_AudioEntry> playlist){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( mController.setDmcPlaybackList(mSession, mCommandResultController, playlist, deviceId) ){
    			ret = 0;
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("setDmcPlaylist() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Reads a device's playback list: profile name "DLNA", ignoring case, selects
     * getDlnaPlaybackList, any other profile getAirplayPlaybackList. Any response with data counts
     * as success and its entries are appended to playlist; logging is off for this method.
     */
    public int getDmcPlaylist(String deviceId, String profileName, ArrayList<QCL_AudioEntry> playlist){
    	boolean enableLog = false;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult;
    		if (profileName.equalsIgnoreCase("DLNA"))
    			apiResult = mController.getDlnaPlaybackList(mSession, mCommandResultController, deviceId);
    		else 
    			apiResult = mController.getAirplayPlaybackList(mSession, mCommandResultController, deviceId);

			// A code other than 81 is only logged; it does not change the result.
			if( mCommandResultController.getErrorCode() != 81 ){
				DebugLog.log("EmptyListCheck - errorCode isn't RESULT_OK");
			}

    		if( apiResult != null && apiResult.getResultData() != null ){
				QCL_AudioListInfo audioListInfo = (QCL_AudioListInfo) apiResult.getResultData();
    			if( audioListInfo != null && playlist != null && audioListInfo.getAudioEntryList() != null ){
    				playlist.addAll(audioListInfo.getAudioEntryList());
    			}
				ret = 0;
    		}
    		else {
				ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcPlaybackList() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }

    /**
     * Appends the DLNA list items as maps, each tagged by fillInfoToList. Returns 0 when data
     * arrived even if it held no "GetFileList" array, -1 when nothing arrived.
     */
    public int getDlnaPlaylist(String deviceId, ArrayList<HashMap<String,Object>> playlist){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDlnaPlaybackList(mSession, mCommandResultController, deviceId);
    		if( apiResult != null && apiResult.getResultData() != null ){
    			// The response data is the same map shape as in getNowPlayingList.
    			HashMap<String,Object> data = (HashMap<String,Object>)apiResult.getResultData();
    			HashMap<String,Object> list[] = (HashMap<String,Object>[])data.get("GetFileList");
    			if( list != null ){
    				for( int i=0 ; i<list.length ; i++ ){
    					fillInfoToList(list[i]);
    					playlist.add(list[i]);
    				}
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDlnaPlaylist() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Same as getDlnaPlaylist, using getAirplayPlaybackList.
     */
    public int getAirplayPlaylist(String deviceId, ArrayList<HashMap<String,Object>> playlist){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getAirplayPlaybackList(mSession, mCommandResultController, deviceId);
    		if( apiResult != null && apiResult.getResultData() != null ){
    			HashMap<String,Object> data = (HashMap<String,Object>)apiResult.getResultData();
    			HashMap<String,Object> list[] = (HashMap<String,Object>[])data.get("GetFileList");
    			if( list != null ){
    				for( int i=0 ; i<list.length ; i++ ){
    					fillInfoToList(list[i]);
    					playlist.add(list[i]);
    				}
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getAirplayPlaylist() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;    	
    }
    
    /**
     * Copies the player status for deviceId into playerStatus. Succeeds only with code 81 and a
     * status whose app type is "MusicStation" ignoring case; a status from another app gives -1
     * and leaves playerStatus as it was. No toast on a missing network.
     */
    public int getDmcPlaybackStatus(String deviceId, QCL_DmcPlayerStatus playerStatus){
    	boolean enableLog = false;
    	long startTime, endTime;
    	int ret = 0;
    	if( !checkNetworkAvailable(false) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playerStatus == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		// Its own controller means a frequent status poll does not overwrite the code other
    		// requests read from the shared one.
    		QBW_CommandResultController cmdController = new QBW_CommandResultController();
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDmcPlayerStatus(mSession, cmdController, deviceId);
			if( apiResult != null && cmdController.getErrorCode() == 81 ){
				// A null status and a status owned by another app both give -1.
				if( apiResult.getDmcPlayerStatus() != null && apiResult.getDmcPlayerStatus().getAppType().equalsIgnoreCase("MusicStation") ){
    				playerStatus.setDmcPlayerStatus(apiResult.getDmcPlayerStatus());
    			}
    			else {
    				DebugLog.log("getDmcPlaybackStatus - null || not 'MusicStation'");
    				ret = -1;
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcPlaybackStatus() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Starts the now-playing list on deviceId. -6 when either ID is null or empty, -1 when the
     * controller fails, -9 without a controller.
     */
    public int dmcPlayNowPlaying(String deviceId, String nowPlayingId, QtsMusicStationDefineValue.PlayMode playmode, int start, int limit){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || (nowPlayingId == null || nowPlayingId.equals("")) )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		int tmpStart = Math.max(start, 0);
    		// start below 0 becomes 0, and limit outside 1..100 becomes 50: limit 0 or 150 sends
    		// 50, limit 20 sends 20.
    		int tmpLimit = (limit > 0 && limit <= 100) ? limit : 50;
    		checkSession();
    		if( !mController.setDmcPlayNowPlaying(mSession, mCommandResultController, deviceId, nowPlayingId, playmode, tmpStart, tmpLimit) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPlay() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Resumes playback on deviceId: -6 for an empty ID, -1 when the controller fails, -9 without a
     * controller.
     */
    public int dmcPlay(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcPlay(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPlay() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Stops playback on deviceId, with the same codes as dmcPlay.
     */
    public int dmcStop(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcStop(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcStop() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Pauses playback on deviceId, with the same codes as dmcPlay.
     */
    public int dmcPause(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcPause(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPause() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Skips to the next track on deviceId, with the same codes as dmcPlay.
     */
    public int dmcNext(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcNext(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcNext() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Returns to the previous track on deviceId, with the same codes as dmcPlay.
     */
    public int dmcPrevious(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcPrevious(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPrevious() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }

    /**
     * A negative position is sent as 0; larger values pass through unchanged.
     */
    public int dmcSeek(String deviceId, int msec){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		int tempMsec = Math.max(msec, 0);
    		checkSession();
    		if( !mController.setDmcSeek(mSession, mCommandResultController, deviceId, tempMsec) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcSeek() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * The index is passed without any range check here.
     */
    public int dmcJump(String deviceId, int index){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcJump(mSession, mCommandResultController, deviceId, index) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcJump() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Repeat values of 0 or below become 1; higher values pass through, unlike setBluetoothPlay,
     * which caps at 3.
     */
    public int dmcRepeatMode(String deviceId, int repeat){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		int tempRepeat = (repeat > 0) ? repeat : 1;
    		checkSession();
    		if( !mController.setDmcRepeatMode(mSession, mCommandResultController, deviceId, tempRepeat) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcRepeatMode() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }

    /**
     * Sends the play mode for deviceId; the codes match dmcPlay.
     */
    public int dmcPlayMode(String deviceId, QtsMusicStationDefineValue.PlayMode playmode){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		// This controller call takes the session, device and mode first and the result
    		// controller last.
    		if( !mController.setDmcPlayMode(mSession, deviceId, playmode, mCommandResultController) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcRepeatMode() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Clamped to 0..100 before sending: -5 sends 0 and 130 sends 100.
     */
    public int dmcVolume(String deviceId, int volume){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		int tempVolume = Math.max(volume, 0);
    		tempVolume = Math.min(tempVolume, 100);
    		checkSession();
    		if( !mController.setDmcVolume(mSession, mCommandResultController, deviceId, tempVolume) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcVolume() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * Appends the players when the reported count matches the list size; unlike the render and
     * Bluetooth lists, no code-81 check is made.
     */
    public int getDmcPlayersList(ArrayList<QCL_DmcPlayersList> dmcPlayerList){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(false) )
    		return -5;
    	
    	if( dmcPlayerList == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDmcPlayersList(mSession, mCommandResultController);
    		if( apiResult != null ){
    			String strPlayerCount = apiResult.getDmcPlayerCount();
    			if( strPlayerCount != null && !strPlayerCount.equals("")
    					&& Integer.parseInt(strPlayerCount) == apiResult.getDmcPlayersList().size() ){
    				dmcPlayerList.addAll(apiResult.getDmcPlayersList());
    				ret = 0;
    			}
    			else {
    				DebugLog.log("getDmcPlayersList() player count: " + apiResult.getDmcPlayerCount() + " != players list count: " + apiResult.getDmcPlayersList().size());
    				ret = -1;
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcPlayersList() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }

    /**
     * True when the session host is the loopback address, which login uses for cloud-link tunnel
     * connections.
     */
    public boolean isCloudlinkConnection() {
        if (mSession != null) {
            if (mSession.getServerHost().equals("127.0.0.1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the server for CUID and MAC0 before login. Always returns a QCL_CuidInfo, filled only
     * when the controller returned one; mRet becomes 0 on code 81, -5 without network, -9 without
     * a controller, but login reads the returned object and the controller's code instead.
     */
    public QCL_CuidInfo getCuidBeforeLogin(QCL_Server server, String serverhost, int port, String random_secret, final QBW_CommandResultController controller) {
        QCL_CuidInfo cuidInfo = new QCL_CuidInfo();
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return cuidInfo;
        }

        System.currentTimeMillis();
        if (mController != null) {
            QCL_CuidInfo tmp_QCL_CuidInfo = mController.getCuidInfoFromQsyncPrepare(serverhost, random_secret, server.getUsername(), server.getSSL().equals("1") ? true : false, controller, server);
            if (controller.getErrorCode() == 81) {
                mRet = 0;
            }
            if (tmp_QCL_CuidInfo != null) {
                cuidInfo.setCuid(tmp_QCL_CuidInfo.getCuid());
                cuidInfo.setMac0(tmp_QCL_CuidInfo.getMac0());
            }
        } else {
            mRet = -9;
        }
        System.currentTimeMillis();
        return cuidInfo;
    }

    /**
     * Same as getCuidBeforeLogin, but Access_Token goes to the auth-login CUID request.
     */
    public QCL_CuidInfo getCuidByAuthLogin(QCL_Server server, String serverhost, int port, String Access_Token, final QBW_CommandResultController controller) {
        QCL_CuidInfo cuidInfo = new QCL_CuidInfo();
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return cuidInfo;
        }

        System.currentTimeMillis();
        if (mController != null) {
            QCL_CuidInfo tmp_QCL_CuidInfo = mController.getCuidInfoFromAuthLogin(serverhost, Access_Token, server.getUsername(), server.getSSL().equals("1") ? true : false, controller, server);
            if (controller.getErrorCode() == 81) {
                mRet = 0;
            }
            if (tmp_QCL_CuidInfo != null) {
                cuidInfo.setCuid(tmp_QCL_CuidInfo.getCuid());
                cuidInfo.setMac0(tmp_QCL_CuidInfo.getMac0());
            }
        } else {
            mRet = -9;
        }

        System.currentTimeMillis();
        return cuidInfo;
    }

    /**
     * Returns the server's MAC0, or "" without network or without a controller; mRet follows the
     * same 0, -5, -9 pattern. login treats "" as no MAC0 to compare.
     */
    public String getMAC0BeforeLogin(QCL_Server server, String serverhost, int port, String random_secret, final QBW_CommandResultController controller) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return "";
        }

        System.currentTimeMillis();
        String mac0 = "";
        if (mController != null) {
            boolean isSSLEnable = server.getSSL().equals("1") ? true : false;
            mac0 = mController.getMac0FromQsyncPrepare(serverhost, random_secret, server.getUsername(), isSSLEnable, controller, server);
            if (controller.getErrorCode() == 81) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        return mac0;
    }

    /**
     * Current session; null until a login, setSession or checkSession supplies one.
     */
    public QCL_Session getSession() {
        return mSession;
    }

    /**
     * Appends the paired-device history, using a local result. Accepted only when the reported
     * count matches the list size and the code is 81, otherwise -1; no toast on a missing network.
     */
    public int getBluetoothDeviceHistory(ArrayList<QCL_BluetoothDeviceInfo> pairList) {
        int ret = -1;
        if (!checkNetworkAvailable(false)) {
            ret = -5;
            return ret;
        }

        if (pairList == null) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.getBluetoothDeviceHistory(mSession, mCommandResultController);
            if (result != null) {
                String ret_count = result.getBluetoothDeviceCount();
                if (ret_count != null && !ret_count.equals("") && Integer.parseInt(ret_count) == (result.getBluetoothDeviceList().size())
                        && mCommandResultController.getErrorCode() == 81) {
                    pairList.addAll(result.getBluetoothDeviceList());
                    ret = 0;
                } else {
                    DebugLog.log("getBluetoothDeviceHistory() device count: " + result.getBluetoothDeviceCount() + " != render device list: " + result.getBluetoothDeviceList().size());
                }
            }
        } else {
            ret = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("getBluetoothDeviceHistory() time: " + (et - st) + "ms ,result: " + ret);

        return ret;
    }

    /**
     * Same rules as getBluetoothDeviceHistory, for scanned devices.
     */
    public int getBluetoothScanDevice(ArrayList<QCL_BluetoothDeviceInfo> scanList) {
        int ret = -1;
        if (!checkNetworkAvailable(false)) {
            ret = -5;
            return ret;
        }

        if (scanList == null) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.getBluetoothScanDevice(mSession, mCommandResultController);
            if (result != null) {
                String ret_count = result.getBluetoothDeviceCount();
                if (ret_count != null && !ret_count.equals("") && Integer.parseInt(ret_count) == (result.getBluetoothDeviceList().size())
                        && mCommandResultController.getErrorCode() == 81) {
                    scanList.addAll(result.getBluetoothDeviceList());
                    ret = 0;
                } else {
                    DebugLog.log("getBluetoothScanDevice() device count: " + result.getBluetoothDeviceCount() + " != render device list: " + result.getBluetoothDeviceList().size());
                }
            }
        } else {
            ret = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("getBluetoothScanDevice() time: " + (et - st) + "ms ,result: " + ret);

        return ret;
    }

    /**
     * Pairs and connects; the first device in the response is copied into deviceInfo. -6 for a
     * null MAC or deviceInfo; cuid is not checked here.
     */
    public int bluetoothPairConnectDevice(String cuid, String device_mac, QCL_BluetoothDeviceInfo deviceInfo) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return mRet;
        }

        if (device_mac == null || deviceInfo == null) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.bluetoothPairConnectDevice(mSession, cuid, device_mac, mCommandResultController);
            if (result != null) {
                // An empty device list leaves -1 even though the request returned.
                if (result.getBluetoothDeviceList().size() > 0) {
                    deviceInfo.setBluetoothDeviceInfo((QCL_BluetoothDeviceInfo) result.getBluetoothDeviceList().get(0));
                    mRet = 0;
                } else {
                    DebugLog.log("getBluetoothScanDevice() device count: " + result.getBluetoothDeviceCount() + " != render device list: " + result.getBluetoothDeviceList().size());
                }
            }
        } else {
            mRet = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("getBluetoothScanDevice() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * -6 for an empty cuid or MAC; success is the controller's boolean.
     */
    public int bluetoothRemoveDevice(String cuid, String device_mac) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || device_mac == null || device_mac.equals("")) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean result = mController.bluetoothRemoveDevice(mSession, cuid, device_mac, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }


        } else {
            mRet = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("bluetoothRemoveDevice() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Copies the device status into deviceInfo when present; any response counts as success, even
     * one without a status object.
     */
    public int getBluetoothDeviceStatus(String cuid, String device_mac, QCL_BluetoothDeviceInfo deviceInfo) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return mRet;
        }

        if (device_mac == null || device_mac.equals("") || deviceInfo == null) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.getBluetoothDeviceStatus(mSession, cuid, device_mac, mCommandResultController);
            if (result != null) {
                if (result.getBluetoothDeviceStatus() != null) {
                    deviceInfo.setBluetoothDeviceInfo(result.getBluetoothDeviceStatus());
                }
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        long et = System.currentTimeMillis();
        DebugLog.log("getDmcPlaybackStatus() time: " + ((et - st)) + "ms ,result: " + mRet);
        return mRet;
    }

    /*================Bluetooth playlist=================*/
    public int setBluetoothPlaylist(ArrayList<QCL_AudioEntry> playList, String cuid) {
        // Sends playList as the Bluetooth playlist for cuid; -6 for an empty cuid or a null list.
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || playList == null) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean result = mController.setBluetoothPlayList(mSession, playList, cuid, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }

        } else {
            mRet = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothPlaylist() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Appends the Bluetooth playlist to playList; success whenever the response has data.
     */
    public int getBluetoothPlaylist(String cuid, ArrayList<QCL_AudioEntry> playList) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || playList == null) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.getBluetoothPlaylist(mSession, cuid, mCommandResultController);
            if (result != null && result.getResultData() != null) {
                QCL_AudioListInfo audioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (audioListInfo != null && playList != null && audioListInfo.getAudioEntryList() != null) {
                    playList.addAll(audioListInfo.getAudioEntryList());
                }
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        long et = System.currentTimeMillis();
        DebugLog.log("getBluetoothPlaylist() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Starts Bluetooth playback of song_id on the device; -6 when cuid, MAC or song ID is null or
     * empty.
     */
    public int setBluetoothPlay(String cuid, String device_mac, String song_id, int repeat, int trackIndex, int volume, int shuffle) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || device_mac == null || device_mac.equals("") || song_id == null || song_id.equals("")) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            // Out-of-range values are replaced before sending: repeat outside 1..3 becomes 1, a
            // negative track index 0, volume outside 1..100 becomes 50, shuffle outside 0..1
            // becomes 0. Volume 0 is sent as 50 here, while setBluetoothVolume sends 0.
            if (repeat <= 0 || repeat > 3) {
                repeat = 1;
            }
            if (trackIndex < 0) {
                trackIndex = Math.max(trackIndex, 0);
            }
            if (volume <= 0 || volume > 100) {
                volume = 50;
            }
            if (shuffle <= -1 || shuffle > 1) {
                shuffle = 0;
            }
            checkSession();
            boolean result = mController.setBluetoothPlay(mSession, cuid, device_mac, song_id, repeat, trackIndex, volume, shuffle, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothPlay() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Only the MAC is checked; cuid may be null or empty.
     */
    public int setBluetoothStop(String cuid, String device_mac) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (device_mac == null || device_mac.equals("")) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean result = mController.setBluetoothStop(mSession, cuid, device_mac, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothStop() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Clamped to 0..100, so 0 stays 0 and 130 becomes 100.
     */
    public int setBluetoothVolume(String cuid, String device_mac, int volume) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || device_mac == null || device_mac.equals("")) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            volume = Math.max(volume, 0);
            volume = Math.min(volume, 100);
            checkSession();
            boolean result = mController.setBluetoothVolume(mSession, cuid, device_mac, volume, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothVolume() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Values of 0 or below become 1; there is no upper bound.
     */
    public int setBluetoothRepeatMode(String cuid, String device_mac, int repeat) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || device_mac == null || device_mac.equals("")) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            if (repeat <= 0) {
                repeat = 1;
            }
            checkSession();
            boolean result = mController.setBluetoothRepeatMode(mSession, cuid, device_mac, repeat, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothRepeatMode() time: " + (et - st) + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Anything but 0 or 1 becomes 0.
     */
    public int setBluetoothShuffleMode(String cuid, String device_mac, int shuffle) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || device_mac == null || device_mac.equals("")) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            if (shuffle < 0 || shuffle > 1) {
                shuffle = 0;
            }
            checkSession();
            boolean result = mController.setBluetoothShuffleMode(mSession, cuid, device_mac, shuffle, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothRepeatMode() time: " + (et - st) + "ms ,result: " + mRet);

        return mRet;
    }

    /**
     * Connects the known device device_mac; -6 for an empty cuid or MAC.
     */
    public int setBluetoothConnectDevice(String cuid, String device_mac) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || device_mac == null || device_mac.equals("")) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean result = mController.setBluetoothConnectDevice(mSession, cuid, device_mac, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothConnectDevice() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Disconnects device_mac; -6 for an empty cuid or MAC.
     */
    public int setBluetoothDisconnectDevice(String cuid, String device_mac) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        if (cuid == null || cuid.equals("") || device_mac == null || device_mac.equals("")) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean result = mController.setBluetoothDisconnectDevice(mSession, cuid, device_mac, mCommandResultController);
            if (result == true) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("setBluetoothConnectDevice() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Unique ID of the session's server, or "" without a session.
     */
    public String getServerId() {
        return mSession != null ? mSession.getServer().getUniqueID() : "";
    }

    /**
     * Logs out mSession with the shared controller; with no session it returns false and sets code
     * 82.
     */
    public boolean logout() {
        return logout(mSession, mCommandResultController);
    }

    /**
     * 1 for ARM platforms, 2 otherwise, matching PLATFORM_ARM and PLATFORM_X86.
     */
    public int getPlatformInfo() {
        return (mServer != null && mServer.getPlatform().contains("ARM")) ? 1 : 2;
    }

    /**
     * Changes only the server for later session requests; the current mSession is kept.
     */
    public void setServer(QCL_Server server) {
        mServer = server;
    }

    /**
     * The server this instance requests sessions for.
     */
    public QCL_Server getServer() {
        return mServer;
    }

    /**
     * Collects song IDs by position and delegates to the array overload. An empty or null list
     * returns -1 without a request.
     */
    public int getSongsInfo(ArrayList<QCL_AudioEntry> songIdList, ArrayList<QCL_AudioEntry> songInfoList) {
        if (songIdList == null || songIdList.isEmpty()) {
            return -1;
        }

        String[] IdArray = new String[songIdList.size()];
        for (int i = 0; i < songIdList.size(); i++) {
            // An empty ID leaves a null slot, so three entries with an empty middle ID send [id1,
            // null, id3].
            if (songIdList.get(i) != null && !songIdList.get(i).getSongID().isEmpty()) {
                IdArray[i] = songIdList.get(i).getSongID();
            }
        }

        return getSongsInfo(IdArray, songInfoList);
    }

    /**
     * Appends the returned songs to songInfoList; a null array sends an empty list, and success is
     * any response with data.
     */
    public int getSongsInfo(String[] songIdList, ArrayList<QCL_AudioEntry> songInfoList) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            ArrayList<String> list = new ArrayList<>();
            if (songIdList != null) {
                list = new ArrayList<>(Arrays.asList(songIdList));
            }
            QTSHttpMusicAPIResult result = mController.getSongsInfo(mSession, list, mCommandResultController);
            if (result != null && result.getResultData() != null) {
                QCL_AudioListInfo audioListInfo = (QCL_AudioListInfo) result.getResultData();
                if (audioListInfo != null && songInfoList != null && audioListInfo.getAudioEntryList() != null) {
                    songInfoList.addAll(audioListInfo.getAudioEntryList());
                }
                mRet = 0;
            }

        } else {
            mRet = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("getSongsInfo() time: " + (et - st) + "ms ,result: " + mRet);
        return mRet;
    }

    /**
     * Decides whether an authentication error is one login should report rather than try past: 102
     * on SSL, 84 and 103 return false at once; 11, 37, 97, 113 and 88 on SSL return true; 38 is
     * rewritten to 20 or 21 by asking whether the user is a system admin; 91 is true only when the
     * response text contains one of the two messages tested. When true, the address and port are
     * stored on the controller.
     */
    private boolean isLoginErrorCase(QCL_Session session, String ip, String port, QCL_Server server,
                                     QTSHttpMusicAPIResult result, QBW_CommandResultController commandController) {
        boolean isLoginFailCase = false;
        if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
            return isLoginFailCase;
        } else if (commandController.getErrorCode() == 84) {
            return isLoginFailCase;
        } else if (commandController.getErrorCode() == 103) {
            return isLoginFailCase;
        } else {
            if (commandController != null) {
                if (commandController.getErrorCode() == 11) {
                    DebugLog.log("====Login Failed NAS FW limited===");
                    isLoginFailCase = true;
                } else if (commandController.getErrorCode() == 37) {
                    DebugLog.log("====Login Failed Station not install===");
                    isLoginFailCase = true;
                } else if (commandController.getErrorCode() == 38) {
                    if (mController.isSystemAdmin(ip, port, server, commandController)) {
                        commandController.setErrorCode(20);//admin
                    } else {
                        commandController.setErrorCode(21);//not admin
                    }
                    DebugLog.log("====Login Failed Station not enable===");
                    isLoginFailCase = true;
                } else if (commandController.getErrorCode() == 91) {
                    // For code 91 the response data is read as a String.
                    if (((String) result.getResultData()).contains("The service is not enabled.")
                            || ((String) result.getResultData()).contains("Music Station is currently offline.")) {
                        DebugLog.log("====Login Failed Station not enable===");
                        isLoginFailCase = true;
                    }
                } else if (commandController.getErrorCode() == 97) {
                    isLoginFailCase = true;
                } else if (server.getSSL().equals("1") && commandController.getErrorCode() == 88) {
                    //ssl enabled
                    isLoginFailCase = true;
                } else if (commandController.getErrorCode() == 113) {
                    DebugLog.log("====Login Failed No content resource added===");
                    isLoginFailCase = true;
                }

                if (isLoginFailCase) {
                    commandController.setLastConnectionIP(ip);
                    commandController.setLastConnectionPort(port);
                }
            }

            return isLoginFailCase;
        }
    }

    /**
     * A missing session is fetched synchronously on the caller's thread with the shared
     * controller; an existing one is refreshed in the background when no refresh is running, so
     * the current request goes on with the session it already has.
     */
    public void checkSession() {
        if (mSession == null) {
            updateSession();
        } else if (mGetSessionThread == null || !mGetSessionThread.isAlive()) {
            try {
                mGetSessionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // its own controller: the call that started it reads the shared one's code
                        updateSession(null, false, new QBW_CommandResultController());
                    }
                });
                mGetSessionThread.start();
            } catch (IllegalThreadStateException e) {
                // If start throws, the field is cleared so the next call can start a new refresh.
                DebugLog.log(e.toString());
                mGetSessionThread = null;
            }
        }
    }

    /**
     * 檢查登入。先停止前一個執行緒，再開新的執行緒來做登入
     *
     */
    public void checkSessionByLastThread(final Runnable postExecute, final boolean forceLogin) {
        // Unlike checkSession, it always replaces the running refresh. Interrupting a thread made
        // here also cancels its controller, but a thread from checkSession or getPlayURL is a
        // plain Thread and is only flagged. postExecute runs on the new thread after mSession is
        // assigned.
        if (mGetSessionThread != null) {
            mGetSessionThread.interrupt();
        }

        mGetSessionThread = new Thread() {
            // Each thread gets its own controller, so interrupt cancels only this thread's
            // request.
            QBW_CommandResultController ctx = new QBW_CommandResultController();

            public void run() {
                super.run();
                updateSession(postExecute, forceLogin, ctx);
            }

            // Cancelling the controller lets a blocked acquireSession notice the interrupt.
            public void interrupt() {
                super.interrupt();
                ctx.cancel();
            }
        };
        mGetSessionThread.start();
    }

    /**
     * Uses the shared controller and no forced login.
     */
    private void updateSession() {
        updateSession(null, false, null);
    }

    /**
     * Initialises the session manager once with this object as authentication API and redirect
     * support, sets its force-login flag, then asks it for a session for mServer. postExecute runs
     * afterwards even if the session is null.
     */
    private void updateSession(final Runnable postExecute, boolean forceLogin, QBW_CommandResultController ctx) {
        QBW_SessionManager singleton = QBW_SessionManager.getSingletonObject();
        // The first caller's context and this instance configure the singleton; later instances
        // reuse that configuration.
        if (!singleton.isInited()) {
            QBW_SessionManagerConfiguration config = new QBW_SessionManagerConfiguration.Builder(mContext)
                    .setAuthenticationAPI(this)
                    .setSupportRedirect(true)
                    .build();
            singleton.init(config);
        }
        // A null ctx selects the shared controller.
        QBW_CommandResultController controller = ctx == null ? mCommandResultController : ctx;
        // The flag is set on the shared singleton, so it stays as set here until the next
        // updateSession call or another caller changes it.
        singleton.setForceLogin(forceLogin);
        mSession = singleton.acquireSession(mServer, controller);
        if(postExecute!=null) {
            DebugLog.log("updateSession postExecute run!");
            postExecute.run();
        }
    }

    /**
     * Queries the station package (type 2) on the static system; any exception, including one from
     * a null mHttpSystem, yields null.
     */
    public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpCancelController cancelController) {
        DebugLog.log("[QNAP]---MusicStationAPI getQpkgStatus()");
        try {
            SYSAppCenterQPKGEntry sysAppCenterQPKGEntry = new SYSAppCenterQPKGEntry();
            sysAppCenterQPKGEntry.setQpkgType(2);
            return mHttpSystem.getQPKGStatus(sysAppCenterQPKGEntry, cancelController);
        } catch (Exception e) {
            DebugLog.logE(e.toString());
        }
        return null;
    }

    /**
     * Maps the device locale to the three-letter code used when asking for the security question:
     * Chinese with country TW gives TCH and other Chinese SCH, the listed languages their own
     * code, anything else ENG. For example ja gives JPN and vi gives ENG.
     */
    private String securityQuestionLanguageMapping() {
        String language = "";
        String country = "";
        try {
            language = Locale.getDefault().getLanguage();
            DebugLog.log("language = " + language);
            country = Locale.getDefault().getCountry();
            DebugLog.log("country is " + country);
        } catch (Exception e) {
            // On an exception the language becomes "ENG", which matches none of the tests and ends
            // in the default ENG.
            language = "ENG";
            DebugLog.log("e = " + e);
        }

        // The Chinese test compares exactly, while the other tests ignore case.
        if (language.equals("zh")) {
            if (country.equalsIgnoreCase("TW") == true) {
                return "TCH";
            } else {
                return "SCH";
            }
        }

        if (language.equalsIgnoreCase("ja") == true) {
            return "JPN";
        }

        if (language.equalsIgnoreCase("ro") == true) {
            return "ROM";
        }

        if (language.equalsIgnoreCase("el") == true) {
            return "GRK";
        }

        if (language.equalsIgnoreCase("de") == true) {
            return "GER";
        }

        if (language.equalsIgnoreCase("es") == true) {
            return "SPA";
        }

        if (language.equalsIgnoreCase("pl") == true) {
            return "POL";
        }

        if (language.equalsIgnoreCase("nl") == true) {
            return "DUT";
        }

        if (language.equalsIgnoreCase("cs") == true) {
            return "CZE";
        }

        if (language.equalsIgnoreCase("it") == true) {
            return "ITA";
        }

        if (language.equalsIgnoreCase("pt") == true) {
            return "POR";
        }

        if (language.equalsIgnoreCase("hu") == true) {
            return "HUN";
        }

        if (language.equalsIgnoreCase("fi") == true) {
            return "FIN";
        }

        if (language.equalsIgnoreCase("fr") == true) {
            return "FRE";
        }

        if (language.equalsIgnoreCase("ko") == true) {
            return "KOR";
        }

        if (language.equalsIgnoreCase("th") == true) {
            return "THA";
        }

        if (language.equalsIgnoreCase("ru") == true) {
            return "RUS";
        }

        if (language.equalsIgnoreCase("da") == true) {
            return "DAN";
        }

        if (language.equalsIgnoreCase("nb") == true) {
            return "NOR";
        }

        if (language.equalsIgnoreCase("tr") == true) {
            return "TUR";
        }

        if (language.equalsIgnoreCase("sv") == true) {
            return "SWE";
        }

        if (language.equalsIgnoreCase("es") == true) {
            return "ESM";
        }

        if (language.equalsIgnoreCase("en") == true) {
            return "ENG";
        }

        return "ENG";
    }

    /**
     * Reads system information without logging in, so only details that need no sid are available;
     * failure leaves the static system null.
     */
    private void initSystemLoginWithoutSid(QtsHttpServer httpServer, QtsHttpCancelController cancelController) {
        DebugLog.log("[QNAP]---MusicStationAPI initSystemLoginWithoutSid()");
        try {
            mHttpSystem = httpServer.getSystemInformation(cancelController);
        } catch (Exception e) {
            mHttpSystem = null;
            DebugLog.log("Exception e:" + e);
        }
    }

    /**
     * Logs into the system and opens it. An authorization failure gives 49 with the lost-phone and
     * emergency values; not authorized gives 2; any other failure leaves the code as it was.
     */
    private void initSystemLogin(QtsHttpServer httpServer, QBW_CommandResultController commandResultController, QtsHttpCancelController cancelController) {
        DebugLog.log("[QNAP]---MusicStationAPI initSystemLogin()");
        try {
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);

            mHttpSystem = (QtsHttpSystem) httpServer.openSystem();
        } catch (QtsHttpAuthorizationFailedException e) {
            commandResultController.setErrorCode(49);

            commandResultController.setLostPhone(e.getLostPhone());
            commandResultController.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
            commandResultController.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));

            mHttpSystem = null;
            DebugLog.log("initSystemLogin() QtsHttpAuthorizationFailedException e:" + e);
        } catch (QtsHttpNotAuthorizedException e) {
            commandResultController.setErrorCode(2);
            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
            mHttpSystem = null;
            DebugLog.log("initSystemLogin() QtsHttpNotAuthorizedException e:" + e);
        } catch (Exception e) {
            mHttpSystem = null;
            DebugLog.log("initSystemLogin() Exception e:" + e);
        }

        // The result, possibly null, is always stored on the controller, which is where
        // getStationInstallStatus reads it.
        commandResultController.setQdkSystem(mHttpSystem);
    }

    /**
     * Returns 1 when the emergency mail was sent, -1 when the mail service is disabled, 0 for any
     * other failure. The address and port come from the last connection that login stored on the
     * controller.
     */
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController commandResultController) {
        int isSend2StepMailSuccess = 0;
        String ip = commandResultController.getLastConnectionIP();
        String port = commandResultController.getLastConnectionPort();
        try {
            QtsHttpServerInfo tempQTSHttpServerInfo = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(ip), server.getUsername(), server.getPassword(),
                    server.isSSL(), "", server.getUniqueID(), server.isSslCertificatePass());
            mHttpServer = new QtsHttpServer(tempQTSHttpServerInfo, mContext);
            if (server.isSSL()) {
                mHttpServer.setSystemSSLPortNum(Integer.valueOf(port));
            } else {
                mHttpServer.setSystemPortNum(Integer.valueOf(port));
            }
            mHttpServer.send2StepEmergencyMail(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
            isSend2StepMailSuccess = 1;
        } catch (QtsHttp2StepMailFailedToSendException e) {
            DebugLog.log(e);
            e.printStackTrace();
        } catch (QtsHttp2StepMailFailedServiceDisabledException e) {
            isSend2StepMailSuccess = -1;
            DebugLog.log(e);
            e.printStackTrace();
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }

        // Runs whatever the mail outcome, to copy fresh emergency try counts onto the controller.
        try {
            mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();
            if (mHttpSystem != null) {
                commandResultController.setEmergencyTryCount(mHttpSystem.getEmergencyTryCount());
                commandResultController.setEmergencyTryLimit(mHttpSystem.getEmergencyTryLimit());
            }
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return isSend2StepMailSuccess;
    }

    /**
     * Returns "" for a null server or any failure; the question is requested in the language from
     * securityQuestionLanguageMapping, at the last address and port stored on the controller.
     */
    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController commandResultController) {
        String securityQuestion = "";
        if (server == null) {
            return "";
        }
        String ip = commandResultController.getLastConnectionIP();
        String port = commandResultController.getLastConnectionPort();
        try {
            QtsHttpServerInfo tempQTSHttpServerInfo = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(ip), server.getUsername(), server.getPassword(),
                    server.isSSL(), "", server.getUniqueID(), server.isSslCertificatePass());
            mHttpServer = new QtsHttpServer(tempQTSHttpServerInfo, mContext);
            if (server.isSSL()) {
                mHttpServer.setSystemSSLPortNum(Integer.valueOf(port));
            } else {
                mHttpServer.setSystemPortNum(Integer.valueOf(port));
            }
            securityQuestion = mHttpServer.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController(),
                    securityQuestionLanguageMapping());
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return securityQuestion;
    }

    /**
     * Returns 0 without any request.
     */
    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController) {
        return 0;
    }

    /**
     * Returns false without any request.
     */
    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController) {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void updateQDKServerInfo(QCL_Session session) {

    }

    /**
     * Reports every station status as valid without checking.
     */
    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController) {
        return true;
    }

    /**
     * Callback taking a count and a total; NetworkStatusListener implements it and ignores both
     * values.
     */
    public interface StatusListener {
        void sendInformation(int newInformation, int newTransferItemCount);
    }
}
