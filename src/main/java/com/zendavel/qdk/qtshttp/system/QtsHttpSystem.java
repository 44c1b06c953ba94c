package com.zendavel.qdk.qtshttp.system;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A NAS system as one login (or the system information read without one) sees it: session id,
 * admin right, two-step token and emergency tries, model and firmware, and the calls made with
 * that session: the app center (package status, install, enable, installable apps), the volumes
 * and storage pools to install on, and the multimedia console.
 */
public class QtsHttpSystem {
    private final QtsHttpServer mServer;
    private final String mSid;
    private final String mIsAdmin;
    private final String mQtoken;
    private final String mEmergencyTryCount;
    private final String mEmergencyTryLimit;
    private final SystemInfo mSystemInfo;
    private final boolean mZfsSupport;

    public QtsHttpSystem(QtsHttpServer server, JSONObject reply) {
        mServer = server;
        mSid = reply.optString("sid");
        mIsAdmin = reply.optString("isAdmin");
        mQtoken = reply.optString("qtoken");
        mEmergencyTryCount = reply.optString("emergencyTryCount");
        mEmergencyTryLimit = reply.optString("emergencyTryLimit");
        mSystemInfo = new SystemInfo(reply);
        mZfsSupport = reply.optBoolean("zfs");
    }

    public String getSid() {
        return mSid;
    }

    /**
     * "1" for an administrator, "0" otherwise, "" before a login.
     */
    public String getIsAdmin() {
        return mIsAdmin;
    }

    /**
     * The token that spares the next login its second step; "" when none was asked for.
     */
    public String getQtoken() {
        return mQtoken;
    }

    public String getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public String getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public SystemInfo getSystemInfo() {
        return mSystemInfo;
    }

    public String getModelName() {
        return mSystemInfo.getModelName();
    }

    public String getDisPlayModelName() {
        return mSystemInfo.getDisplayModelName();
    }

    public String getFWversion() {
        return mSystemInfo.getFirmwareVersion();
    }

    public boolean isZfsSupport() {
        return mZfsSupport;
    }

    public MultimediaConsoleStatus getMultimediaConsoleStatus(QtsHttpCancelController cancel) throws IOException {
        return new MultimediaConsoleStatus(call("multimedia_console", params(), cancel));
    }

    /**
     * The app center's status of the package the entry names by its type: installed, enabled, and the
     * step and progress of an install that is running.
     */
    public SYSAppCenterQPKGEntry getQPKGStatus(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancel) throws IOException {
        Map<String, String> params = params();
        params.put("type", String.valueOf(entry.getQpkgType()));
        JSONObject reply = call("qpkg_status", params, cancel);
        SYSAppCenterQPKGEntry status = new SYSAppCenterQPKGEntry();
        status.setQpkgType(entry.getQpkgType());
        status.setQpkgStatus(reply.optInt("status", -1));
        status.setInstalled(reply.optBoolean("installed"));
        status.setEnabled(reply.optBoolean("enabled"));
        status.setQpkgDownloadPercent(reply.optInt("downloadPercent", -1));
        status.setQpkgInstallPercent(reply.optInt("installPercent", -1));
        return status;
    }

    /**
     * Starts installing the package on the volume ("" for the NAS's choice); true once started.
     */
    public boolean installQPKG(SYSAppCenterQPKGEntry entry, String volume, QtsHttpCancelController cancel) throws IOException {
        Map<String, String> params = params();
        params.put("type", String.valueOf(entry.getQpkgType()));
        params.put("volume", volume == null ? "" : volume);
        call("qpkg_install", params, cancel);
        return true;
    }

    public boolean enableQPKG(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancel) throws IOException {
        Map<String, String> params = params();
        params.put("type", String.valueOf(entry.getQpkgType()));
        call("qpkg_enable", params, cancel);
        return true;
    }

    public ArrayList<SYSAvailableAppEntry> getAvailableAppsList(QtsHttpCancelController cancel) throws IOException {
        JSONArray apps = call("apps", params(), cancel).optJSONArray("apps");
        ArrayList<SYSAvailableAppEntry> list = new ArrayList<>();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            list.add(new SYSAvailableAppEntry(app.optString("name"), app.optInt("installToVolumeSelectable")));
        }
        return list;
    }

    public ArrayList<SYSVolumeInfo> getVolumeInfo(QtsHttpCancelController cancel) throws IOException {
        JSONArray volumes = call("volumes", params(), cancel).optJSONArray("volumes");
        ArrayList<SYSVolumeInfo> list = new ArrayList<>();
        for (int i = 0; volumes != null && i < volumes.length(); i++) {
            JSONObject volume = volumes.optJSONObject(i);
            list.add(new SYSVolumeInfo(volume.optInt("number"), volume.optString("label"), volume.optInt("status")));
        }
        return list;
    }

    public ArrayList<StorageSnapshotsPoolInfo> getStorageSnapshotsPoolInfoList(QtsHttpCancelController cancel) throws IOException {
        JSONArray pools = call("pools", params(), cancel).optJSONArray("pools");
        ArrayList<StorageSnapshotsPoolInfo> list = new ArrayList<>();
        for (int i = 0; pools != null && i < pools.length(); i++) {
            list.add(new StorageSnapshotsPoolInfo(pools.optJSONObject(i).optInt("poolID")));
        }
        return list;
    }

    private Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("sid", mSid);
        return params;
    }

    private JSONObject call(String call, Map<String, String> params, QtsHttpCancelController cancel) throws IOException {
        return mServer.call(call, params, cancel);
    }

    /**
     * Model names, firmware and storage layer (HAL) of the NAS.
     */
    public static class SystemInfo {
        private final String mFirmwareVersion;
        private final String mModelName;
        private final String mDisplayModelName;
        private final String mInternalModelName;
        private final String mDeviceModelName;
        private final boolean mHAL;

        SystemInfo(JSONObject reply) {
            mFirmwareVersion = reply.optString("firmware");
            mModelName = reply.optString("model");
            mDisplayModelName = reply.optString("displayModel");
            mInternalModelName = reply.optString("internalModel");
            mDeviceModelName = reply.optString("deviceModel");
            mHAL = reply.optBoolean("hal");
        }

        public String getFirmwareVersion() {
            return mFirmwareVersion;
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

        public boolean isHAL() {
            return mHAL;
        }
    }

    /**
     * The multimedia console's settings; its global part says whether the NAS lets its media
     * apps (the Music Station among them) serve media.
     */
    public static class MultimediaConsoleStatus {
        private final GlobalInfo mGlobalInfo;

        MultimediaConsoleStatus(JSONObject reply) {
            mGlobalInfo = new GlobalInfo(reply.optInt("hf_enable"));
        }

        public GlobalInfo getGlobalInfo() {
            return mGlobalInfo;
        }
    }

    public static class GlobalInfo {
        private final int mHfEnable;

        GlobalInfo(int hfEnable) {
            mHfEnable = hfEnable;
        }

        /**
         * 1 when media serving is on.
         */
        public int getHf_enable() {
            return mHfEnable;
        }
    }
}
