package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.SystemClock;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qdk.qtshttpapi.musicstation.SystemAuthLoginResultInfo;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import java.util.HashMap;

/**
 * Login side of the authentication API for the music station. mContext and mHttpSystem are static,
 * so every instance shares them. login() dereferences mController without a null check, so it has
 * to be assigned before login is called.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
    private static Context mContext = null;
    private static QtsHttpSystem mHttpSystem = null;
    private QCL_Session mSession = null;
    private ResultController mController = null;
    private QCL_Server mServer = null;
    private QtsHttpServer mHttpServer = null;
    private QtsHttpCancelController mCancelController = null;
    private AuthLoginResultInfo mAuthLoginResultInfo = null;

    /**
     * Tries each entry of the IP info list in order until one logs in, one fails in a way that
     * stops the search, or the list runs out. The outcome is reported through commandController's
     * error code, which is 0 only on success. Several failure paths return a session already
     * filled in from the login response, so callers must go by the error code and not by the
     * session. Any exception, including a non-numeric port or status string, is caught at the end
     * and reported as error 2 unless the login was cancelled.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandController) {
        QCL_Session session = new QCL_Session();
        VlinkController1_1 vCtrl = authInfo.getVlinkController();
        QCL_Server server = authInfo.getServer();
        QBW_LoginStatusListener statusListener = authInfo.getLoginStatusListener();
        // Ports already tried for the current list entry. It is cleared for each entry, so the
        // auto-port and user-input-port fallbacks never repeat a port within one entry.
        HashMap history = new HashMap<>();

        // At worst 45 retries with a 2000 ms sleep each, which is 90 s of waiting plus up to 45
        // authentication calls.
        int MAX_RETRY_NUM = 45;
        int WAIT_TIME = 2000;
        try {
            QCL_QNAPCommonResource.getVlinkHostName(server);
            DebugLog.log("QNAP----login() server.getFWversion():" + server.getFWversion());
            // True when the server has no stored firmware version. It switches off the pre-login
            // same-NAS check when there is also no qid, and changes how a status of -1 is reported
            // below.
            boolean isCheckFWVersion = server.getFWversion().equals("");
            String serverPort = server.getPort();
            DebugLog.log("QNAP----login() IPInfoList size:" + authInfo.getIPInfoList().size());
            // Set only when a 102 error on an SSL server left no login result. It is reported as
            // error 41 once every entry has failed.
            boolean certificateFailed = false;
            for (QCL_IPInfoItem ipInfoItem : authInfo.getIPInfoList()) {
                // The continue flag is cleared for each entry. It is set again only on paths that
                // hand over to the next entry.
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
                // A port below 1 means the entry has none, so the server's port is used.
                // Integer.valueOf throws on a non-numeric port, and the catch block turns that
                // into error 2.
                if (Integer.valueOf(connectPort) < 1) {
                    connectPort = server.getPort();
                }
                // Address and port pairs tried in earlier passes are skipped unless the entry is
                // marked one-try. Connect type 5 is always retried.
                if (!ipInfoItem.getOneTry()) {
                    if (server.isAlreadyTry(connectAddr, connectPort) && connectType != 5) {
                        commandController.setContinueLogin(true);
                        continue;
                    }
                }

                if (statusListener != null) {
                    // The retry marker is reported under the same name as the first myQNAPcloud
                    // attempt.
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
                // Both myQNAPcloud markers become the loopback address. Connect type 5 selects
                // login method 6, and anything else selects 5. Methods 5 and 6 later choose the
                // longer timeout and the tunnel-mode report.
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
                // The same-NAS check runs before login. With no stored firmware version and no qid
                // it is skipped. With a stored CUID and a check status of 0 the CUIDs are
                // compared. Otherwise the MAC0 is compared on 4.0.0+ firmware, or on a server with
                // a qid but no firmware version.
                if (isCheckFWVersion && (server.getQid() == null || server.getQid().isEmpty())) {
                    // No same-NAS check before login
                } else if (backupCUID != null && !backupCUID.isEmpty() && ipInfoItem.getCheckCuidStatus() == 0) {
                    QCL_CuidInfo cuidInfoFromServer = getCuidBeforeLogin(server, QCL_BoxServerUtil.transferHostNameToIP(connectAddr), loginMethod, connectPort, commandController);

                    // A 102 on an SSL server becomes 41, the code logged at the end as a
                    // certificate failure. The search stops here without trying further entries.
                    if (commandController.getErrorCode() == 102 && server.getSSL().equals("1")) {
                        commandController.setErrorCode(41);
                        commandController.setLastConnectionIP(connectAddr);
                        return session;
                    }
                    // 112 is logged as a forced SSL redirect and reported as 129, with the
                    // address, and the search stops.
                    if (commandController.getErrorCode() == 112) {
                        DebugLog.log("==== setRequest start to get QtsHttpForceSSLRedirectException");
                        commandController.setErrorCode(129);
                        commandController.setLastConnectionIP(connectAddr);
                        return session;
                    }

                    String cuid_be = cuidInfoFromServer.getCuid();
                    mac0_be = cuidInfoFromServer.getMac0();
                    // A server that returns no CUID is checked by MAC0 instead, but only when both
                    // MAC0 values are non-empty. If either is empty, the check stays unconfirmed
                    // and login goes ahead.
                    if (cuid_be.isEmpty()) {
                        if (!backupMAC0.isEmpty() && !mac0_be.isEmpty()) {
                            if (backupMAC0.equalsIgnoreCase(mac0_be)) {
                                server.setSameNasConfirmSuccess(true);
                                bMAC0 = true;
                                bCheckMAC0Success = true;
                            } else {
                                // A different NAS answered on this address. The break flag ends
                                // the search; otherwise the next entry is tried.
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
                    if (!server.isQGenie()) {
                        // Check status 1 counts as confirmed without comparing anything. The MAC0
                        // is still fetched so it is available after login.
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
                                    // Unlike the CUID mismatch above, a MAC0 mismatch leaves error
                                    // 2 set for the caller in case no later entry succeeds.
                                    server.setSameNasConfirmSuccess(false);
                                    if (commandController.getBreakFlag()) {
                                        return session;
                                    }
                                    commandController.setContinueLogin(true);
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
                int connectTimeout;
                // Authentication
                if ((connectAddr.equals("127.0.0.1") && loginMethod == 5)
                        || (connectAddr.equals("127.0.0.1") && loginMethod == 6)) {
                    // Loopback logins go through the tunnel and get 60 s. Direct addresses get 30
                    // s.
                    connectTimeout = 60000;
                } else {
                    connectTimeout = 30000;
                }
                DebugLog.log("Authentication connectAddr: " + connectAddr + " port: " + connectPort);
                if (!connectAddr.equals("")) {
                    apiResult = mController.Authentication(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), connectPort, server, true, connectTimeout, commandController);
                    // The entry's original address, not the loopback substitute, is recorded with
                    // the port for the check at the top of later passes.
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
                    // After 103 the address is removed from the tried set so a later pass may try
                    // it again. A loopback entry moves straight on to the next entry.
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
                    // No login data on the entry's port. An auto-port server on a direct address
                    // gets one try on the server's own port, unless that port was already tried
                    // here or in an earlier pass. It is adopted as connectPort only if the status
                    // comes back as 1.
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

                    if (apiResult != null) {
                        boolean is2ndLoginPass = false;
                        // 81 is the code this method treats as a passed login. The retry loop
                        // below stops on it too.
                        if (commandController.getErrorCode() == 81) {
                            mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                            status = mAuthLoginResultInfo.getStatus();
                        } else if (isLoginErrorCase(session, connectAddr, connectPort, server, apiResult, commandController)) {
                            // Every error case other than 63 ends in the else branch, which always
                            // returns after setting a more specific code.
                            if (commandController.getErrorCode() == 63) {
                                // Wait for the station to become available
                                int retryNum = 0;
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
                                // 45 retries without an 81 end the search with error 20.
                                if (!is2ndLoginPass) {
                                    if (commandController != null) {
                                        commandController.setErrorCode(20);
                                    }
                                    return session;
                                }
                            } else {
                                // For 91, 97, or 88 on SSL, a system login is made on the same
                                // address and port to find out why the station login failed.
                                if (commandController.getErrorCode() == 91 || commandController.getErrorCode() == 97
                                        || (server.getSSL().equals("1") && commandController.getErrorCode() == 88)) {
                                    QtsHttpServerInfo httpSrvInfo = new QtsHttpServerInfo(connectAddr, server.getUsername(), server.getPassword(), server.isSSL(), "", server.getUniqueID(), server.isSslCertificatePass());
                                    httpSrvInfo.setRemember(server.getDoRememberPassword().equals("1"));
                                    httpSrvInfo.setQtoken(server.getQtoken());
                                    mHttpServer = new QtsHttpServer(httpSrvInfo, mContext);
                                    if (server.isSSL()) {
                                        mHttpServer.setSystemSSLPortNum(Integer.valueOf(connectPort));
                                    } else {
                                        mHttpServer.setSystemPortNum(Integer.valueOf(connectPort));
                                    }

                                    // Model and firmware are read before the full system login, so
                                    // firmware below 4.0.0 is rejected with 11 first.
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
                                    // The system login failed too. 49 becomes 86. 2 clears the
                                    // qtoken and switches to two-step verification. 97 and 88
                                    // become 2.
                                    if (mHttpSystem == null) {
                                        commandController.setLastConnectionIP(connectAddr);
                                        commandController.setLastConnectionPort(connectPort);
                                        if (commandController.getErrorCode() == 49) {
                                            commandController.setErrorCode(86);
                                        } else if (commandController.getErrorCode() == 2) {
                                            mServer.setQtoken("");
                                            return loginTwoStepVerification(authInfo, commandController, 2);
                                        } else if (commandController.getErrorCode() == 97 || commandController.getErrorCode() == 88) {
                                            commandController.setErrorCode(2);
                                        }

                                        return session;
                                    }

                                    String userISadmin = mHttpSystem.getIsAdmin();
                                    DebugLog.log("[QNAP]---====Login Failed isAdmin:" + userISadmin);
                                    if (!userISadmin.equals("1")) {
                                        commandController.setErrorCode(21);
                                    } else {
                                        // From 4.4.1 on, hybrid cloud must be enabled
                                        if (QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion())) {
                                            // If the console status query throws, hybrid cloud
                                            // counts as disabled and the result is 72.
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

                                        SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(mCancelController);
                                        if (qpkgStatus != null) {
                                            // Station status 2 means the package is neither
                                            // installed nor enabled; 1 means installed but
                                            // disabled.
                                            if (!qpkgStatus.isEnabled() && !qpkgStatus.isInstalled()) {
                                                commandController.setStationStatus(2);
                                            } else if (!qpkgStatus.isEnabled()) {
                                                commandController.setStationStatus(1);
                                            }
                                        }
                                        int stationInstallStatus = getStationInstallStatus(commandController);
                                        DebugLog.log("[QNAP]---====Login installStatus: " + stationInstallStatus);
                                        if (stationInstallStatus == 5) {
                                            commandController.setErrorCode(2);
                                        }
                                        // Install statuses 1, 2 and 3 give 98. For every status
                                        // except 1 and 3, a station status of 1 or 2 then
                                        // overrides this with 20 or 37, so status 2 may end as
                                        // either.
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
                                    // 113 is passed on as 120 together with whether the user is an
                                    // admin.
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                    boolean isAdminUser = mAuthLoginResultInfo.getIsAdmin().equals("1");
                                    commandController.setErrorCode(120);
                                    commandController.setAdminUser(isAdminUser);
                                }
                                return session;
                            }
                        }

                        // For codes other than 81, only cancellation is checked here. The rest
                        // goes through the status handling below. After a successful retry,
                        // apiResult is replaced, so the status is read again.
                        if (commandController.getErrorCode() != 81) {
                            if (commandController != null && commandController.isCancelled()) {
                                return session;
                            }
                        } else if (is2ndLoginPass) {
                            mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                            status = mAuthLoginResultInfo.getStatus();
                        }
                    }
                }

                // Retry with the port the user entered
                String loginPort = connectPort;
                // A direct address gets one more try on the user-entered port when there was no
                // result, or when the NAS was not confirmed and the status is still -1. Status
                // stays "-1" whenever no login data arrived. The port is the external one for port
                // type 1 and the internal one otherwise, and it is skipped if already tried for
                // this entry.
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
                                    // loginPort, not connectPort, is the port used for the session
                                    // and the stored server ports from here on.
                                    loginPort = userInputPort;
                                }
                            }
                        }
                    }
                }

                // The tunnel mode is only reported. It does not change the login.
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

                if (apiResult != null && apiResult.getResultData() != null) {
                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                    status = mAuthLoginResultInfo.getStatus();
                    // The qtoken is kept only when the password is remembered.
                    if (server.getDoRememberPassword().equals("0")) {
                        server.setQtoken("");
                    }
                    // Status -1 is a refused login. If the NAS was not confirmed, the failure
                    // counts as a connection error (2) so that other entries can still be tried.
                    // If it was confirmed, it counts as wrong credentials (3), which ends the
                    // search at the check after this block.
                    if (Integer.parseInt(status) == -1) {
                        if (commandController != null) {
                            //For login error case detect
                            if (isLoginErrorCase(session, connectAddr, loginPort, server, apiResult, commandController)) {
                                return session;
                            }
                            // For a server with no stored firmware version, a myQNAPcloud host
                            // name always moves on to the next entry, even for error 3.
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
                        QTSHttpMusicAPIResult apiSystemResult = mController.getSystemAuthInfo(connectAddr, loginPort, server, commandController);
                        if (apiSystemResult != null) {
                            SystemAuthLoginResultInfo systemAuthResult = (SystemAuthLoginResultInfo) apiSystemResult.getResultData();
                            // The system login's admin flag is used only when the station login
                            // left it empty.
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

                        String ipAddr = QBW_NetworkUtil.getIPAddress(true);

                        if (ipAddr.equals("")) {
                            ipAddr = QBW_NetworkUtil.getIPAddress(false);
                        }

                        session = new QCL_Session(server.getName(), connectAddr, server.getUsername(), server.getPassword(), isAdmin, sid, loginPort, server.getSSL(), firmwareVersion, ipAddr);
                        session.setConnectiveType(QBW_NetworkUtil.getConnectiveType());
                        // A device model name starting with "tgb" marks a to-go box. There, admin
                        // rights come from guest login and user name instead of the login
                        // response.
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

                        // uptimeMillis is monotonic and does not count deep sleep, so the verified
                        // period is unaffected by wall-clock changes.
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
                        // The session is built before these checks so each refusal can log it out.
                        // Firmware is checked first, then the media library, then the status.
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
                            // Status 3 needs two-step verification. Address and port are kept for
                            // the relogin the flag asks for.
                            commandController.setErrorCode(49);
                            commandController.setLastConnectionIP(connectAddr);
                            commandController.setLastConnectionPort(loginPort);
                            commandController.setNeedRelogin(true);
                            DebugLog.log("====Login fail LOGIN_MUSIC_STATION_NEED_TWE_STEP_VERIFICATION===");
                            return session;
                        } else {
                            // Any status other than -1, 0, 2 or 3 is a successful login. The
                            // device is checked again here because the pre-login check may have
                            // been skipped or left unconfirmed.
                            String updateCuid = ipInfoItem.getCuid();
                            boolean isSameDevice = true;
                            if (!bCheckMAC0Success) {
                                if (mac0_be == null || mac0_be.isEmpty()) {
                                    mac0_be = getMAC0BeforeLogin(server, connectAddr, loginMethod, loginPort, commandController);
                                }
                                // An empty stored MAC0 adopts the one from the NAS. A mismatch
                                // with a stored one rejects the device. An empty MAC0 from the NAS
                                // rejects nothing.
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
                                // A CUID mismatch rejects the device only when both sides are
                                // non-empty.
                                if (backupCUID != null && !backupCUID.isEmpty() && updateCuid != null
                                        && !updateCuid.isEmpty() && !backupCUID.equalsIgnoreCase(updateCuid)) {
                                    isSameDevice = false;
                                }
                            }

                            if (isSameDevice) {
                                DebugLog.log("====Login success  (bCheckMAC0Success == true)==");

                                // Store the CUID if the server has none yet
                                String currentCUID = server.getCuid();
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
                                if (displayModelName.startsWith(QCL_BoxServerUtil.TAS_DEVICE)) {
                                    server.setTVRemoteServer(true);
                                }
                                if (server.isTVRemoteByAuto()) {
                                    if (QCL_BoxServerUtil.isTASDevice() && (server.getName().isEmpty() || server.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME))) {
                                        server.setName(displayModelName);
                                    }
                                }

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

                                // Loopback connections always count as the same NAS.
                                server.setSameNasConfirmSuccess(connectAddr.equals("127.0.0.1") ? true : bMAC0);
                                // Ports are taken from the cloud connection info only while the
                                // stored ones are unset (0 or below).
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
                                // System port precedence: stored internal HTTP port, then the port
                                // from the system login, then a value set by firmware and SSL. In
                                // that last case the system command is marked failed. For example,
                                // a direct address with SSL off on matching firmware stores the
                                // login port, while connect types 4, 5 and 6 get the preset
                                // SSL-off port.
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
                                    // On SSL servers the unique ID is added to the certificate
                                    // whitelist.
                                    CertificateHelper.addWhiteList(server.getUniqueID());
                                }

                                // Web ports are recorded only for non-loopback addresses, so a
                                // tunnel login leaves them as they were.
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

                                // Cancellation is checked last, so a cancelled login never reports
                                // error 0.
                                if (commandController != null) {
                                    if (commandController.isCancelled()) {
                                        return session;
                                    }
                                }

                                //login success
                                commandController.setErrorCode(0);
                                DebugLog.log("QNAP----====Login SUCCESS===");
                                DebugLog.log("QNAP----Login SUCCES session serverHost:" + session.getServerHost());
                                mSession = session;
                                return session;
                            } else {
                                // The NAS that answered is not the stored one, so its session is
                                // logged out with error 12. With auto-try, a new IP on the
                                // controller ends the search; otherwise the next entry is tried.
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
                    // No login data at all. A 102 on SSL is remembered so the final result is 41
                    // instead of 2, provided no later entry succeeds.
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

                // Error 3 stops the search when auto-try is on. Without auto-try, any failure that
                // reaches here stops it.
                if (authInfo.isAutoTryNextMethod() && commandController.getErrorCode() != 3) {
                    continue;
                }
                DebugLog.log("QNAP---====Login fail getBreakFlag(SERVER_WRONG_USERNAME_OR_PASSWORD)");
                commandController.setContinueLogin(false);
                return session;
            }
            // The certificate failure is reported only after every entry was tried without a
            // return.
            if (certificateFailed) {
                DebugLog.log("QNAP----====Login fail LOGIN_CERTIFICATE_EXCEPTION===");
                commandController.setErrorCode(41);
                commandController.setContinueLogin(false);
                return session;
            }
            // Wrong credentials stop further login attempts by the caller.
            if (commandController.getErrorCode() == 3) {
                commandController.setContinueLogin(false);
            }
            return session;
        } catch (Exception e) {
            DebugLog.logE(e.toString());
            // A cancelled login keeps its error code. Otherwise any exception is reported as a
            // connection failure (2).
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

}
