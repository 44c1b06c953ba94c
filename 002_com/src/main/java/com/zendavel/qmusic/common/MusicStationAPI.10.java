package com.zendavel.qmusic.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import java.util.Locale;

/**
 * Serves the session manager as its authentication API and keeps the session for one server; the
 * context and system handle are static, so every instance shares them.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {

    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    @SuppressLint("StaticFieldLeak")
    private static QtsHttpSystem mHttpSystem;
    private ResultController mController;
    private QBW_CommandResultController mCommandResultController;
    private QCL_Session mSession = null;
    private QCL_Server mServer = null;
    private QtsHttpServer mHttpServer;
    private Handler mHandler = null;

    private Thread mGetSessionThread = null;
    private Thread mNetworkStatusThread = null;

    final Runnable mUpdateNetworkResults;

    /**
     * Returns true only for the login failures handled here, and only then stores the IP and port
     * that the security-mail and security-question calls read back. Errors 102 with SSL, 84 and
     * 103 return false early and store nothing.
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
                    // Error 38 is rewritten to 20 when the user is a system admin and to 21
                    // otherwise, so callers see the new code, not 38.
                    if (mController.isSystemAdmin(ip, port, server, commandController)) {
                        commandController.setErrorCode(20);//admin
                    } else {
                        commandController.setErrorCode(21);//not admin
                    }
                    DebugLog.log("====Login Failed Station not enable===");
                    isLoginFailCase = true;
                } else if (commandController.getErrorCode() == 91) {
                    // Error 91 counts only when the result text has one of these two messages; any
                    // other 91 is not treated as a login failure.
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
     * With no session yet, the session is fetched on the calling thread and blocks it. Otherwise
     * it is refreshed in the background, and a refresh already running makes this call do nothing,
     * so calls never stack.
     */
    public void checkSession() {
        if (mSession == null) {
            updateSession();
        } else if (mGetSessionThread == null || !mGetSessionThread.isAlive()) {
            try {
                mGetSessionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateSession();
                    }
                });
                mGetSessionThread.start();
            } catch (IllegalThreadStateException e) {
                DebugLog.log(e.toString());
                // Clearing the field lets the next call start a fresh thread.
                mGetSessionThread = null;
            }
        }
    }

    /**
     * 檢查登入。先停止前一個執行緒，再開新的執行緒來做登入
     *
     */
    public void checkSessionByLastThread(final Runnable postExecute, final boolean forceLogin) {
        // Any refresh already running is interrupted, which also cancels its own controller, so
        // only the newest login goes on.
        if (mGetSessionThread != null) {
            mGetSessionThread.interrupt();
        }

        mGetSessionThread = new Thread() {
            // Each thread has its own controller, so cancelling an old login cannot cancel the new
            // one.
            QBW_CommandResultController ctx = new QBW_CommandResultController();

            public void run() {
                super.run();
                updateSession(postExecute, forceLogin, ctx);
            }

            public void interrupt() {
                super.interrupt();
                ctx.cancel();
            }
        };
        mGetSessionThread.start();
    }

    private void updateSession() {
        updateSession(null, false, null);
    }

    /**
     * A null ctx falls back to the shared controller. postExecute runs on the calling thread,
     * after mSession is set.
     */
    private void updateSession(final Runnable postExecute, boolean forceLogin, QBW_CommandResultController ctx) {
        QBW_SessionManager singleton = QBW_SessionManager.getSingletonObject();
        // The session manager is set up once, with this instance as its authentication API; later
        // calls reuse that setup.
        if (!singleton.isInited()) {
            QBW_SessionManagerConfiguration config = new QBW_SessionManagerConfiguration.Builder(mContext)
                    .setAuthenticationAPI(this)
                    .setSupportRedirect(true)
                    .build();
            singleton.init(config);
        }
        QBW_CommandResultController controller = ctx == null ? mCommandResultController : ctx;
        // Set before acquireSession, because it applies to that call.
        singleton.setForceLogin(forceLogin);
        mSession = singleton.acquireSession(mServer, controller);
        if(postExecute!=null) {
            DebugLog.log("Replay Bug 0902 - updateSession postExecute run!");
            postExecute.run();
        }
    }

    /**
     * Returns null on any failure, including when no system handle has been set up yet.
     */
    public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpCancelController cancelController) {
        DebugLog.log("[QNAP]---MusicStationAPI getQpkgStatus()");
        try {
            SYSAppCenterQPKGEntry sysAppCenterQPKGEntry = new SYSAppCenterQPKGEntry();
            sysAppCenterQPKGEntry.setQpkgType(2);
            SYSAppCenterQPKGEntry returnValue = mHttpSystem.getQPKGStatus(sysAppCenterQPKGEntry, cancelController);
            return returnValue;
        } catch (Exception e) {
            DebugLog.logE(e.toString());
        }
        return null;
    }

    /**
     * Turns the default locale into the language code sent with the security-question request.
     * Chinese gives TCH for Taiwan and SCH for any other country; unmatched languages give ENG.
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
            // This value matches no branch below, so the result is ENG.
            language = "ENG";
            DebugLog.log("e = " + e);
        }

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

        if (language.equalsIgnoreCase("ge") == true) {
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

        if (language.equalsIgnoreCase("cz") == true) {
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
     * Fetches system information without logging in; on failure the shared handle becomes null.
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
     * The shared handle is null after any failure and is always passed to the controller, null
     * included. Failures other than the two caught by name leave the error code unchanged.
     */
    private void initSystemLogin(QtsHttpServer httpServer, QBW_CommandResultController commandResultController, QtsHttpCancelController cancelController) {
        DebugLog.log("[QNAP]---MusicStationAPI initSystemLogin()");
        try {
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);

            mHttpSystem = (QtsHttpSystem) httpServer.openSystem();
        } catch (QtsHttpAuthorizationFailedException e) {
            // Along with error 49, the controller gets the lost-phone flag and the emergency try
            // count and limit from the exception.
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

        commandResultController.setQdkSystem(mHttpSystem);
    }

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
                // The port is set on the SSL or plain slot to match the server, since only that
                // one is used.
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

        // Runs even when sending failed, so the controller still gets up-to-date emergency try
        // figures.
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
            // The question is asked for in the device language, mapped to the server's codes.
            securityQuestion = mHttpServer.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController(),
                    securityQuestionLanguageMapping());
        } catch (Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return securityQuestion;
    }

    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController) {
        return 0;
    }

    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController) {
        return false;
    }

    @Override
    public void updateQDKServerInfo(QCL_Session session) {

    }

    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController) {
        return true;
    }

    public interface StatusListener {
        void sendInformation(int newInformation, int newTransferItemCount);
    }

    /**
     * Both arguments are ignored. Each call replaces the last thread with one that posts
     * mUpdateNetworkResults to the handler; with no handler the update is dropped.
     */
    class NetworkStatusListener implements StatusListener {
        @Override
        public void sendInformation(int newInformation, int newTransferItemCount) {
            if (mNetworkStatusThread != null) {
                mNetworkStatusThread.interrupt();
            }
            mNetworkStatusThread = new Thread() {
                public void run() {
                    if (mHandler != null) {
                        mHandler.post(mUpdateNetworkResults);
                    }
                }
            };
            mNetworkStatusThread.start();
        }
    }
}
