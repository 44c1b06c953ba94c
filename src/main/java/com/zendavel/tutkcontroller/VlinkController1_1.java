package com.zendavel.tutkcontroller;

import android.content.Context;
import android.net.Uri;

import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the cloud link (VLink) service, whose base URL is the cloud service setting: looks up
 * a device by its cloud name, signs a QID out and links a support contact to a QID.
 */
public class VlinkController1_1 {

    /** Lookup result: the service knows the device and how to reach it. */
    public static final int SEARCH_FOUND = 3;
    /** Lookup result: the service has no link for the name, or cannot be reached. */
    public static final int SEARCH_NOT_FOUND = 2;
    /** Lookup result: the device is bound to a QID whose sign-in is needed first. */
    public static final int SEARCH_NEED_SIGNIN = 1;

    private final Context mContext;
    private CloudDeviceConnectionInfo mConnectionInfo = null;
    private String mSearchDeviceId = "";

    public VlinkController1_1(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Asks the service for the device with this cloud name (GET {base}/vlink/device?name=...),
     * with the QID's access token when one is given. Returns one of the SEARCH_* values; after
     * SEARCH_FOUND the device id and connection info are set.
     */
    public int searchDevice(String cloudName, String accessToken) {
        String base = QBW_NetworkUtil.getServiceUrl(mContext, QBW_NetworkUtil.KEY_CLOUD_SERVICE_URL);
        if (base.isEmpty()) {
            return SEARCH_NOT_FOUND;
        }
        JSONObject reply = QBW_NetworkUtil.requestJson(base + "/vlink/device?name=" + Uri.encode(cloudName), null, accessToken);
        if (reply == null) {
            return SEARCH_NOT_FOUND;
        }
        if (!reply.optBoolean("found")) {
            return reply.optBoolean("need_signin") ? SEARCH_NEED_SIGNIN : SEARCH_NOT_FOUND;
        }
        mSearchDeviceId = reply.optString("device_id");
        mConnectionInfo = new CloudDeviceConnectionInfo(reply);
        return SEARCH_FOUND;
    }

    /**
     * The connection info of the last device found; null before a lookup found one.
     */
    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mConnectionInfo;
    }

    public String getSearchDeviceId() {
        return mSearchDeviceId;
    }

    /**
     * Ends the QID's sign-in at the service (POST {base}/qid/signout with its access token, the
     * stored one when the info carries none). With removeAccount the stored account is forgotten
     * as well, whether or not the service answered.
     */
    public boolean signOutQid(QCL_CloudInfo info, boolean removeAccount) {
        String qid = info.getQid();
        String accessToken = info.getAccessToken().isEmpty() ? QBW_QidHelper.getAccessToken(mContext, qid) : info.getAccessToken();
        boolean signedOut = post("/qid/signout", qid, accessToken, null, null);
        if (removeAccount) {
            QBW_QidHelper.removeAccount(mContext, qid);
        }
        return signedOut;
    }

    /**
     * Links a support contact to the QID (POST {base}/qid/contact). True when the service
     * accepted it.
     */
    public boolean putContactId(String qid, String accessToken, String contactId) {
        return post("/qid/contact", qid, accessToken, "contact_id", contactId);
    }

    private boolean post(String path, String qid, String accessToken, String key, String value) {
        String base = QBW_NetworkUtil.getServiceUrl(mContext, QBW_NetworkUtil.KEY_CLOUD_SERVICE_URL);
        if (base.isEmpty() || qid == null || qid.isEmpty()) {
            return false;
        }
        try {
            JSONObject body = new JSONObject().put("qid", qid);
            if (key != null) {
                body.put(key, value);
            }
            return QBW_NetworkUtil.requestJson(base + path, body, accessToken) != null;
        } catch (JSONException e) {
            return false;
        }
    }
}
