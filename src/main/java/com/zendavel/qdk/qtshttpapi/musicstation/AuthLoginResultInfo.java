package com.zendavel.qdk.qtshttpapi.musicstation;

import org.json.JSONObject;

/**
 * The Music Station's answer to a login. status: 1 logged in, 0 wrong user name or password, 2
 * the account may not use the station, 3 two-step verification needed, -1 refused. With it come
 * the session id, the user's id and admin flag, the station's app and API versions, the NAS
 * firmware, whether the media library is on, and the user's rights and folders as "1"/"0" flags.
 */
public class AuthLoginResultInfo {
    private final String mStatus;
    private final String mSid;
    private final String mUserId;
    private final String mIsAdmin;
    private final String mAppVersion;
    private final String mApiVersion;
    private final String mBuiltinFirmwareVersion;
    private final String mMediaLibraryEnable;
    private final String mHomes;
    private final String mQsync;
    private final String mRecycle;
    private final String mPlaylistManager;
    private final String mLocalPlayback;
    private final String mId3TagEditor;
    private final String mDlna;
    private final String mBluetooth;

    public AuthLoginResultInfo(JSONObject reply) {
        mStatus = reply.optString("status", "-1");
        mSid = reply.optString("sid");
        mUserId = reply.optString("userId");
        mIsAdmin = reply.optString("isAdmin");
        mAppVersion = reply.optString("appVersion");
        mApiVersion = reply.optString("apiVersion");
        mBuiltinFirmwareVersion = reply.optString("builtinFirmwareVersion");
        mMediaLibraryEnable = reply.optString("mediaLibraryEnable");
        mHomes = reply.optString("homes");
        mQsync = reply.optString("qsync");
        mRecycle = reply.optString("recycle");
        mPlaylistManager = reply.optString("playlistManager");
        mLocalPlayback = reply.optString("localPlayback");
        mId3TagEditor = reply.optString("id3TagEditor");
        mDlna = reply.optString("dlna");
        mBluetooth = reply.optString("bluetooth");
    }

    public String getStatus() {
        return mStatus;
    }

    public String getSid() {
        return mSid;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getIsAdmin() {
        return mIsAdmin;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getApiVersion() {
        return mApiVersion;
    }

    public String getBuiltinFirmwareVersion() {
        return mBuiltinFirmwareVersion;
    }

    public String getMediaLibraryEnable() {
        return mMediaLibraryEnable;
    }

    public String getHomes() {
        return mHomes;
    }

    public String getQsync() {
        return mQsync;
    }

    public String getRecycle() {
        return mRecycle;
    }

    public String getPlaylistManager() {
        return mPlaylistManager;
    }

    public String getLocalPlayback() {
        return mLocalPlayback;
    }

    public String getId3TagEditor() {
        return mId3TagEditor;
    }

    public String getDlna() {
        return mDlna;
    }

    public String getBluetooth() {
        return mBluetooth;
    }
}
