package com.zendavel.qmusic.common;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wraps the ResultController requests for Music Station and Bluetooth playback. Each request
 * method starts mRet at -1 and returns a status: 0 for success, -5 when the network check fails,
 * -6 for a bad argument, -9 when there is no controller, and -1 for any other failure.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {

    /**
     * When this is null, every request method returns -9 without calling out.
     */
    private ResultController mController;
    /**
     * This holds the status of the most recent request and is overwritten by each call.
     */
    private int mRet;
    private QBW_CommandResultController mCommandResultController;
    private QCL_Session mSession;
    private QCL_Server mServer;

    public boolean isCloudlinkConnection() {
        if (mSession != null) {
            if (mSession.getServerHost().equals("127.0.0.1")) {
                return true;
            }
        }
        return false;
    }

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
            // Success comes only from error code 81 on the passed controller, not from whether a
            // CUID came back. The returned object is never null. Its CUID and MAC stay at their
            // defaults when the request yields nothing.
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
            // As in getCuidBeforeLogin, only error code 81 sets mRet to 0. The result object is
            // still returned when the code differs.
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
            // mRet becomes 0 only on error code 81. The MAC string from the controller is returned
            // either way.
            if (controller.getErrorCode() == 81) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }

        return mac0;
    }

    public QCL_Session getSession() {
        return mSession;
    }

    public int getBluetoothDeviceHistory(ArrayList<QCL_BluetoothDeviceInfo> pairList) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return mRet;
        }

        // The -6 return leaves mRet at -1, so mRet and the returned value differ on this path.
        if (pairList == null) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            // checkSession runs before mSession is read, so the request uses the session as it
            // stands after that check.
            checkSession();
            QTSHttpMusicAPIResult result = mController.getBluetoothDeviceHistory(mSession, mCommandResultController);
            if (result != null) {
                String ret_count = result.getBluetoothDeviceCount();
                // Devices are copied only when three things hold: the reported count is non-empty,
                // it parses to the same number as the list size, and the error code is 81.
                // Otherwise the caller's list is left as it was and the mismatch is logged.
                if (ret_count != null && !ret_count.equals("") && Integer.parseInt(ret_count) == (result.getBluetoothDeviceList().size())
                        && mCommandResultController.getErrorCode() == 81) {
                    // addAll appends, so entries already in the caller's list are kept.
                    pairList.addAll(result.getBluetoothDeviceList());
                    mRet = 0;
                } else {
                    DebugLog.log("getBluetoothDeviceHistory() device count: " + result.getBluetoothDeviceCount() + " != render device list: " + result.getBluetoothDeviceList().size());
                }
            }
        } else {
            mRet = -9;
        }
        long et = System.currentTimeMillis();
        DebugLog.log("getBluetoothDeviceHistory() time: " + (et - st) + "ms ,result: " + mRet);

        return mRet;
    }

    public int getBluetoothScanDevice(ArrayList<QCL_BluetoothDeviceInfo> scanList) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return mRet;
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
                // The same rule as the history call applies: the count must equal the list size
                // and the error code must be 81 before scanList is filled.
                if (ret_count != null && !ret_count.equals("") && Integer.parseInt(ret_count) == (result.getBluetoothDeviceList().size())
                        && mCommandResultController.getErrorCode() == 81) {
                    scanList.addAll(result.getBluetoothDeviceList());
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

    public int bluetoothPairConnectDevice(String cuid, String device_mac, QCL_BluetoothDeviceInfo deviceInfo) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return mRet;
        }

        // cuid is not checked here and is passed on as given, null included.
        if (device_mac == null || deviceInfo == null) {
            return -6;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.bluetoothPairConnectDevice(mSession, cuid, device_mac, mCommandResultController);
            if (result != null) {
                // Only the first device in the result is copied into deviceInfo. Any further
                // entries are ignored.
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

    public int getBluetoothDeviceStatus(String cuid, String device_mac, QCL_BluetoothDeviceInfo deviceInfo) {
        mRet = -1;
        if (!checkNetworkAvailable(false)) {
            mRet = -5;
            return mRet;
        }

        // cuid may be null or empty. Only device_mac and deviceInfo are required.
        if (device_mac == null || device_mac.equals("") || deviceInfo == null) {
            return -6;
        }

        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult result = mController.getBluetoothDeviceStatus(mSession, cuid, device_mac, mCommandResultController);
            // Any non-null result counts as success. deviceInfo is updated only when a status is
            // present and is otherwise left unchanged.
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
            // Any result with data counts as success, even when it holds no entries. In that case
            // playList is left unchanged.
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
            // The values are clamped before the call, not rejected. Repeat outside 1..3 becomes 1,
            // a negative track index becomes 0, volume outside 1..100 becomes 50, and shuffle
            // outside 0..1 becomes 0. For example, volume 0 or 150 both go out as 50.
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

    public int setBluetoothStop(String cuid, String device_mac) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            mRet = -5;
            return mRet;
        }

        // Only device_mac is required. cuid is passed on as given.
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
            // Unlike setBluetoothPlay, this clamps to the nearest edge of 0..100. So -5 goes out
            // as 0, 150 as 100, and 0 stays 0.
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
            // Only values of zero or less are replaced, with 1. There is no upper bound here, so 7
            // goes out as 7.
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
            // Anything outside 0..1 is sent as 0.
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

    public String getServerId() {
        // Returns an empty string when there is no session.
        return mSession != null ? mSession.getServer().getUniqueID() : "";
    }

    public boolean logout() {
        // Logs out with the current session and the shared result controller.
        return logout(mSession, mCommandResultController);
    }

    public int getPlatformInfo() {
        // Returns 1 only when the server platform string contains "ARM". Otherwise, including when
        // no server is set, it returns 2.
        return (mServer != null && mServer.getPlatform().contains("ARM")) ? 1 : 2;
    }

    public void setServer(QCL_Server server) {
        mServer = server;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public int getSongsInfo(ArrayList<QCL_AudioEntry> songIdList, ArrayList<QCL_AudioEntry> songInfoList) {
        // A null or empty list returns -1 at once, without sending a request or touching mRet.
        if (songIdList == null || songIdList.isEmpty()) {
            return -1;
        }

        // The array keeps the size of the input list. An entry that is null or has an empty song
        // ID leaves a null slot at its own index rather than being dropped.
        String[] IdArray = new String[songIdList.size()];
        for (int i = 0; i < songIdList.size(); i++) {
            if (songIdList.get(i) != null && !songIdList.get(i).getSongID().isEmpty()) {
                IdArray[i] = songIdList.get(i).getSongID();
            }
        }

        return getSongsInfo(IdArray, songInfoList);
    }

    public int getSongsInfo(String[] songIdList, ArrayList<QCL_AudioEntry> songInfoList) {
        // On this path an unavailable network returns -1, not -5 as in the other request methods.
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        long st = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            ArrayList<String> list = new ArrayList<>();
            // A null array is sent as an empty ID list.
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
}
