package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A NAS's system service (not its Music Station), reached under /system/api/ on the NAS's
 * system port: the login with its two-step verification, the system information readable without
 * a login and the two-step emergency mail and security question. A successful login opens the
 * QtsHttpSystem that the station install calls go through.
 */
public class QtsHttpServer {
    /** Error codes of the NAS system API (stubs/nas-server/README.md). */
    public static final int ERROR_WRONG_ACCOUNT = 3;
    public static final int ERROR_TWO_STEP = 49;
    public static final int ERROR_MAIL_SERVICE_DISABLED = 60;

    private final QtsHttpServerInfo mInfo;
    private int mPort = 0;
    private int mSSLPort = 0;
    private QtsHttpVerifyType mVerifyType = null;
    private String mVerifyString = "";
    private QtsHttpSystem mSystem = null;

    public QtsHttpServer(QtsHttpServerInfo info, Context context) {
        mInfo = info;
        QtsHttpRequest.setContext(context);
        try {
            if (!info.getPort().isEmpty()) {
                mPort = Integer.parseInt(info.getPort());
                mSSLPort = mPort;
            }
        } catch (NumberFormatException e) {
            DebugLog.log(e);
        }
    }

    public void setSystemPortNum(Integer port) {
        mPort = port;
    }

    public void setSystemSSLPortNum(Integer port) {
        mSSLPort = port;
    }

    /**
     * The proof the next loginBy2Step sends: the security answer or the verification code.
     */
    public void set2StepVerifyString(QtsHttpVerifyType type, String value) {
        mVerifyType = type;
        mVerifyString = value == null ? "" : value;
    }

    /**
     * Logs in with the account alone (and the remembered token, if any).
     */
    public void login(QtsHttpStationType type, QtsHttpCancelController cancel)
            throws QtsHttpAuthorizationFailedException, QtsHttpNotAuthorizedException, IOException {
        doLogin(cancel, false);
    }

    /**
     * Logs in with the account and the proof set by set2StepVerifyString.
     */
    public void loginBy2Step(QtsHttpStationType type, QtsHttpCancelController cancel)
            throws QtsHttpAuthorizationFailedException, QtsHttpNotAuthorizedException, IOException {
        doLogin(cancel, true);
    }

    /**
     * The system of the last login, or of the last emergency mail (then without a session id);
     * null before either.
     */
    public QtsHttpSystem openSystem() {
        return mSystem;
    }

    /**
     * Model, firmware and ports of the NAS, read without logging in.
     */
    public QtsHttpSystem getSystemInformation(QtsHttpCancelController cancel) throws IOException {
        return new QtsHttpSystem(this, call("info", new LinkedHashMap<String, String>(), cancel));
    }

    public void send2StepEmergencyMail(QtsHttpStationType type, QtsHttpCancelController cancel)
            throws QtsHttp2StepMailFailedToSendException, QtsHttp2StepMailFailedServiceDisabledException {
        Map<String, String> params = account();
        JSONObject reply = QtsHttpRequest.post(getUrl("emergency_mail"), params, QtsHttpRequest.DEFAULT_TIMEOUT,
                mInfo.getUniqueID(), mInfo.isSslCertificatePass(), cancel == null ? null : cancel.getController());
        if (reply == null) {
            throw new QtsHttp2StepMailFailedToSendException("no reply from the NAS");
        }
        mSystem = new QtsHttpSystem(this, reply);
        if (!reply.optBoolean("ok")) {
            if (reply.optInt("error") == ERROR_MAIL_SERVICE_DISABLED) {
                throw new QtsHttp2StepMailFailedServiceDisabledException(reply.optString("message"));
            }
            throw new QtsHttp2StepMailFailedToSendException(reply.optString("message"));
        }
    }

    /**
     * The account's security question in the language code given ("ENG", "TCH", ...); "" when the
     * NAS has none.
     */
    public String get2StepSecurityQuestion(QtsHttpStationType type, QtsHttpCancelController cancel, String language)
            throws IOException {
        Map<String, String> params = account();
        params.put("lang", language);
        return call("security_question", params, cancel).optString("question");
    }

    /**
     * The base URL of the NAS system service, e.g. "http://192.168.1.2:8080/system/api/".
     */
    public String getUrl(String call) {
        return QtsHttpRequest.baseUrl(mInfo.isSSL(), mInfo.getHost(), String.valueOf(mInfo.isSSL() ? mSSLPort : mPort))
                + "/system/api/" + call;
    }

    /**
     * POSTs one system call and returns its reply; a refused call or no reply throws.
     */
    public JSONObject call(String call, Map<String, String> params, QtsHttpCancelController cancel) throws IOException {
        QBW_CommandResultController ctrl = cancel == null ? null : cancel.getController();
        JSONObject reply = QtsHttpRequest.post(getUrl(call), params, QtsHttpRequest.DEFAULT_TIMEOUT, mInfo.getUniqueID(),
                mInfo.isSslCertificatePass(), ctrl);
        if (reply == null) {
            throw new IOException("no reply from the NAS to " + call);
        }
        if (!reply.optBoolean("ok")) {
            throw new IOException("the NAS refused " + call + ": " + reply.optInt("error") + " " + reply.optString("message"));
        }
        return reply;
    }

    private Map<String, String> account() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user", mInfo.getUsername());
        params.put("pwd", mInfo.getPassword());
        return params;
    }

    private void doLogin(QtsHttpCancelController cancel, boolean twoStep)
            throws QtsHttpAuthorizationFailedException, QtsHttpNotAuthorizedException, IOException {
        Map<String, String> params = account();
        params.put("qtoken", mInfo.getQtoken());
        params.put("remember", mInfo.isRemember() ? "1" : "0");
        if (twoStep && mVerifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE) {
            params.put("code", mVerifyString);
        } else if (twoStep && mVerifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER) {
            params.put("answer", mVerifyString);
        }
        JSONObject reply = QtsHttpRequest.post(getUrl("login"), params, QtsHttpRequest.DEFAULT_TIMEOUT, mInfo.getUniqueID(),
                mInfo.isSslCertificatePass(), cancel == null ? null : cancel.getController());
        if (reply == null) {
            throw new IOException("no reply from the NAS to the login");
        }
        if (reply.optBoolean("ok")) {
            mSystem = new QtsHttpSystem(this, reply);
            return;
        }
        int tryCount = reply.optInt("emergencyTryCount");
        int tryLimit = reply.optInt("emergencyTryLimit");
        switch (reply.optInt("error")) {
            case ERROR_WRONG_ACCOUNT:
                throw new QtsHttpNotAuthorizedException(reply.optString("message"), tryCount, tryLimit);
            case ERROR_TWO_STEP:
                throw new QtsHttpAuthorizationFailedException(reply.optString("message"), reply.optBoolean("lostPhone"), tryCount, tryLimit);
            default:
                throw new IOException("the NAS refused the login: " + reply.optInt("error") + " " + reply.optString("message"));
        }
    }
}
