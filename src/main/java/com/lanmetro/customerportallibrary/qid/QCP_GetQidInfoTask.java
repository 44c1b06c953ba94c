package com.lanmetro.customerportallibrary.qid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.customerportallibrary.support.QCP_SupportActivity;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the details of the QID the support case is sent as (GET {cloud}/qid/info, renewing the
 * token once when refused), keeps them for the support page, then opens that page with the
 * extras of the last page's intent. Without an answer the page opens without the account.
 */
public class QCP_GetQidInfoTask {

    private final Context mContext;
    private final String mQid;
    private final String mAccessToken;
    private final String mRefreshToken;
    private Intent mLastPageIntent = new Intent();

    public QCP_GetQidInfoTask(Context context, String qid, String accessToken, String refreshToken) {
        mContext = context;
        mQid = qid;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    /**
     * The intent whose extras (page type, device details) the support page is opened with.
     */
    public void setLastPageIntent(Intent intent) {
        mLastPageIntent = intent;
    }

    /**
     * The portal that started the task. The task opens the support page itself from the last
     * page's intent, so it needs nothing further from the portal.
     */
    public void setCustomerPortal(QCP_CustomerPortal customerPortal) {
    }

    public void execute() {
        new Thread(() -> {
            final Context appContext = mContext.getApplicationContext();
            String base = QBW_NetworkUtil.getServiceUrl(appContext, QBW_NetworkUtil.KEY_CLOUD_SERVICE_URL);
            JSONObject info = null;
            String accessToken = mAccessToken;
            String refreshToken = mRefreshToken;
            if (!base.isEmpty()) {
                info = QBW_NetworkUtil.requestJson(base + "/qid/info", null, accessToken);
                if (info == null && refreshToken != null && !refreshToken.isEmpty()) {
                    JSONObject renewed = renew(base, refreshToken);
                    if (renewed != null) {
                        accessToken = renewed.optString("access_token");
                        refreshToken = renewed.optString("refresh_token");
                        info = QBW_NetworkUtil.requestJson(base + "/qid/info", null, accessToken);
                    }
                }
            }
            if (info != null) {
                QCP_QIDInfoStroageUtil.setQCPAccount(appContext, mQid, accessToken, refreshToken,
                        info.optString("display_name"), info.optString("last_name"), info.optString("email"));
            } else {
                QCP_QIDInfoStroageUtil.setQCPAccount(appContext, "", "", "", "", "", "");
            }
            Intent intent = new Intent(mLastPageIntent);
            intent.setClass(appContext, QCP_SupportActivity.class);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        }, "qcp-qid-info").start();
    }

    private JSONObject renew(String base, String refreshToken) {
        try {
            return QBW_NetworkUtil.requestJson(base + "/qid/refresh",
                    new JSONObject().put("qid", mQid).put("refresh_token", refreshToken), null);
        } catch (JSONException e) {
            return null;
        }
    }
}
