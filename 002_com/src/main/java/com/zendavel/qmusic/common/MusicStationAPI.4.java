package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qmusic.R;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Music Station calls for remote playback and permission checks. Each int call returns 0 on
 * success, -1 on network or server failure, -6 for a null output argument and -9 when no
 * controller is set. The result is kept in the shared mRet field.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
    private int mRet;
    private static Context mContext;

    private ResultController mController;

    private QCL_Session mSession;
    private QCL_Server mServer;

    private QBW_CommandResultController mCommandResultController;
    private AuthLoginResultInfo mAuthLoginResultInfo;

    private boolean mIsMusicRemoteMode;

    private Thread mGetSessionThread;

    private NetworkStatusListener mNetworkStatusListener;
    private Handler mHandler;
    final Runnable mUpdateNetworkResults;

    public int getMusicRemotePlaybackStatus(QCL_MusicRemotePlaybackStatus playbackStatus, String destUUID) {
        mRet = -1;
        // Passes false, so a missing network makes this call fail with -1 and no message, unlike
        // the other remote calls.
        if (!checkNetworkAvailable(false)) {
            return mRet;
        }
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

                    // The fields are copied only when errorcode is missing or empty. Otherwise
                    // playbackStatus is left unchanged and the result stays -1.
                    if (tempErrorCode == null || tempErrorCode.equals("")) {
                        playbackStatus.setAction(tempAction);
                        playbackStatus.setSourcePath(tempSourcePath);
                        playbackStatus.setFilePath(tempFilePath);
                        playbackStatus.setNextMusic(tempNextMusic);
                        playbackStatus.setErrorCode(tempErrorCode);
                        // Counts as playing only when status is "1" and sourcepath is non-empty.
                        playbackStatus.setPlaying((!tempStatus.equals("") && !tempSourcePath.equals("")) && tempStatus.equals("1"));
                        // Empty strings fall back to defaults: volume 50, repeat mode 1, and 0 for
                        // the time fields. Integer.parseInt throws NumberFormatException on
                        // non-numeric text.
                        playbackStatus.setVolume(tempVolume.equals("") ? 50 : Integer.parseInt(tempVolume));
                        playbackStatus.setLastPlayedTime(tempLastPlayedTime.equals("") ? 0 : Integer.parseInt(tempLastPlayedTime));
                        // An empty checksoundenable counts as enabled, just like "1".
                        playbackStatus.setSoundEnabled(tempSoundEnable.equals("") || tempSoundEnable.equals("1") ? true : false);
                        playbackStatus.setRepeatMode(tempRepeatMode.equals("") ? 1 : Integer.parseInt(tempRepeatMode));
                        playbackStatus.setLastPausedTime(tempPauseTime.equals("") ? 0 : Integer.parseInt(tempPauseTime));
                        playbackStatus.setTotalTime(tempTotalTime.equals("") ? 0 : Integer.parseInt(tempTotalTime));
                        mRet = 0;
                    }
                }
            }
        } else {
            // No request is sent without a controller; -9 tells this apart from a network or
            // server failure (-1).
            mRet = -9;
        }
        long endTime = System.currentTimeMillis();
        long spendtime = endTime - startTime;
        DebugLog.log("getMusicRemotePlaybackStatus() time: " + spendtime + "ms ,result: " + mRet);

        return mRet;
    }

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
            // Returns 0 whenever result data is present, even when the entry list is null. Entries
            // are appended to whatever playlistData already holds.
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
            // Success depends only on the controller's boolean. Any false leaves -1.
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
                // Only a status of "1" counts as success. Any other value leaves the default -1.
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

    public boolean canPublicPlaylistManager() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null) {
            // Allowed when validNASFWversion accepts "4.1.0" for the session's firmware or the
            // user is "admin". Otherwise it follows the per-user playlist manager flag, which must
            // be "1". Without a session, an empty firmware string is passed.
            if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession != null ? mSession.getServer().getFWversion() : "") || (mServer != null && mServer.getUsername().equals("admin")))
                can_dl = true;
            else
                can_dl = mAuthLoginResultInfo.getPlaylistManager().equals("1") ? true : false;
        }
        return can_dl;
    }

    public boolean canMusicRemotePlayback() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            // The "admin" user is always allowed. Other users need the local playback flag to be
            // "1".
            if ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getLocalPlayback().equals("1")))
                can_dl = true;
        }
        return can_dl;
    }

    public boolean canId3TagEditor() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            // The "admin" user is always allowed. Other users need the ID3 tag editor flag to be
            // "1".
            if ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getId3TagEditor().equals("1")))
                can_dl = true;
        }
        return can_dl;
    }

    public boolean canNetworkMediaPlayerPlayback() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            // Both conditions must hold: CommonResource.checkAPPVersionSupport(2, this) returns 1,
            // and the user is "admin" or has the dlna flag "1".
            if (CommonResource.checkAPPVersionSupport(2, this) == 1 && ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getDlna().equals("1"))))
                can_dl = true;
        }
        return can_dl;
    }

    public boolean canBluetoothPlayback() {
        boolean can_dl = false;
        if (mAuthLoginResultInfo != null && mServer != null) {
            // Same rule as canNetworkMediaPlayerPlayback, but with checkAPPVersionSupport(7, this)
            // and the bluetooth flag.
            if (CommonResource.checkAPPVersionSupport(7, this) == 1 && ((mServer.getUsername().equals("admin")) || (mAuthLoginResultInfo.getBluetooth().equals("1"))))
                can_dl = true;
        }
        return can_dl;
    }

    public boolean canAdvTextSearch() {
        boolean can_searchall = false;
        if (mAuthLoginResultInfo != null) {
            // True when compareAPPversion of "2.0" against the server's API version returns zero
            // or more. Without login info it is false.
            can_searchall = QCL_FirmwareParserUtil.compareAPPversion("2.0", mAuthLoginResultInfo.getApiVersion()) >= 0 ? true : false;
        }
        return can_searchall;
    }

    public boolean canAdvTextSearchAllRange() {
        boolean can_searchall = false;
        if (mAuthLoginResultInfo != null) {
            // Same comparison as canAdvTextSearch, but against "2.1".
            can_searchall = QCL_FirmwareParserUtil.compareAPPversion("2.1", mAuthLoginResultInfo.getApiVersion()) >= 0 ? true : false;
        }
        return can_searchall;
    }

    public void setMusicRemoteMode(boolean mode) {
        mIsMusicRemoteMode = mode;
    }

    /**
     * Starts a background thread that reacquires mSession, but only when no earlier refresh thread
     * is still alive, so repeated calls never stack threads. The URL below is built from mSession
     * as it is right now; a refreshed session only shows up in later calls.
     */
    public String getPlayURL(QCL_AudioEntry audioEntry) {
        // Refresh the session in the background when no refresh is already running
        if (mGetSessionThread == null || !mGetSessionThread.isAlive()) {
            mGetSessionThread = new Thread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
                                               }});
            mGetSessionThread.start();
        }

        String playURL = "";
        // An empty string is returned when there is no entry or no session yet.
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
     * Builds the same URL as getPlayURL but never starts a session refresh.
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
     * Returns true without checking when QBW_NetworkUtil says this server needs no network check.
     * When the network is down, the no_network message goes to the listener only if isShowLoading
     * is set. When the network is up, any pending mUpdateNetworkResults callback is removed from
     * mHandler.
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
            if (mHandler != null && mUpdateNetworkResults != null){
                mHandler.removeCallbacks(mUpdateNetworkResults);
            }
        }
        return true;
    }
}
