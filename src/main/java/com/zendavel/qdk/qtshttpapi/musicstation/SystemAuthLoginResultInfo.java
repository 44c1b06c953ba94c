/*
 * Holds a system login reply as fixed strings: the constructor copies ten keys out of the JSON
 * object once, and each getter returns its value unchanged.
 */
package com.zendavel.qdk.qtshttpapi.musicstation;

import org.json.JSONObject;

/**
 * What the NAS system tells a checked account about itself: admin flag, model names, platform
 * and the system and web ports (as text, "" when unknown).
 */
public class SystemAuthLoginResultInfo {
    private final String mIsAdmin;
    private final String mModelName;
    private final String mDisplayModelName;
    private final String mInternalModelName;
    private final String mDeviceModelName;
    private final String mPlatform;
    /**
     * The port fields stay text, so callers must parse them and handle the empty case themselves.
     */
    private final String mSystemPort;
    private final String mSystemSSLPort;
    private final String mWebPort;
    private final String mWebSSLPort;

    /**
     * optString returns an empty string for a missing key and the text form of any other value, so
     * a numeric port 8080 becomes "8080" and no field is ever null; a null reply throws here.
     */
    public SystemAuthLoginResultInfo(JSONObject reply) {
        mIsAdmin = reply.optString("isAdmin");
        mModelName = reply.optString("model");
        mDisplayModelName = reply.optString("displayModel");
        mInternalModelName = reply.optString("internalModel");
        mDeviceModelName = reply.optString("deviceModel");
        mPlatform = reply.optString("platform");
        mSystemPort = reply.optString("systemPort");
        mSystemSSLPort = reply.optString("systemSSLPort");
        mWebPort = reply.optString("webPort");
        mWebSSLPort = reply.optString("webSSLPort");
    }

    /**
     * The flag is returned as sent, with no conversion to a boolean.
     */
    public String getIsAdmin() {
        return mIsAdmin;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getDisplayModelName() {
        return mDisplayModelName;
    }

    public String getInternalModelName() {
        return mInternalModelName;
    }

    public String getDeviceModelName() {
        return mDeviceModelName;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getSystemPort() {
        return mSystemPort;
    }

    public String getSystemSSLPort() {
        return mSystemSSLPort;
    }

    public String getWebPort() {
        return mWebPort;
    }

    public String getWebSSLPort() {
        return mWebSSLPort;
    }
}
