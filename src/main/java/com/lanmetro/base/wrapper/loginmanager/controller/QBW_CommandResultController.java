package com.lanmetro.base.wrapper.loginmanager.controller;

import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Carries the outcome of one login or command run: the error code, the address last tried, the
 * two-step and station details the NAS reported, and a cancel flag that also drops the request
 * that is running.
 */
public class QBW_CommandResultController {

    private int mErrorCode = 0;
    private volatile boolean mCancelled = false;
    private boolean mContinueLogin = false;
    private boolean mNeedRelogin = false;
    private boolean mAdminUser = false;
    private String mLastConnectionIP = "";
    private String mLastConnectionPort = "";
    private int mLastConnectIPType = 0;
    private String mNewIP = "";
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private String mSecurityAnswer = "";
    private String mSecurityCode = "";
    private Object mLostPhone = null;
    private String mEmergencyTryCount = "";
    private String mEmergencyTryLimit = "";
    private Object mQdkSystem = null;
    private int mCloudWithVlinkStatus = 0;
    private int mStationStatus = 0;
    private int mStationInstallStatus = 0;
    private int mStationDownloadingProgress = 0;
    private int mStationInstallingProgress = 0;
    private ArrayList<QCL_VolumeInfo> mVolumeInfoList = new ArrayList<>();
    private volatile HttpURLConnection mHttpUrlConnection = null;

    /**
     * Clears the outcome of an earlier attempt. The cancel flag stays, so a cancelled run stays
     * cancelled.
     */
    public void reset() {
        mErrorCode = 0;
        mContinueLogin = false;
        mNeedRelogin = false;
        mNewIP = "";
        mRedirectIpAddress = "";
        mRedirectPort = "";
        mStationStatus = 0;
        mStationInstallStatus = 0;
        mVolumeInfoList.clear();
    }

    /**
     * Marks the run as cancelled and drops the request in flight, so a blocked read returns at
     * once.
     */
    public void cancel() {
        mCancelled = true;
        HttpURLConnection connection = mHttpUrlConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * True once the user broke off the run; the login then stops trying further addresses.
     */
    public boolean getBreakFlag() {
        return mCancelled;
    }

    public void setHttpUrlConnection(HttpURLConnection connection) {
        mHttpUrlConnection = connection;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }


    public void setContinueLogin(boolean continueLogin) {
        mContinueLogin = continueLogin;
    }

    public boolean isNeedRelogin() {
        return mNeedRelogin;
    }

    public void setNeedRelogin(boolean needRelogin) {
        mNeedRelogin = needRelogin;
    }


    public void setAdminUser(boolean adminUser) {
        mAdminUser = adminUser;
    }

    public String getLastConnectionIP() {
        return mLastConnectionIP;
    }

    public void setLastConnectionIP(String ip) {
        mLastConnectionIP = ip;
    }

    public String getLastConnectionPort() {
        return mLastConnectionPort;
    }

    public void setLastConnectionPort(String port) {
        mLastConnectionPort = port;
    }

    public int getLastConnectIPType() {
        return mLastConnectIPType;
    }

    public void setLastConnectIPType(int type) {
        mLastConnectIPType = type;
    }

    /**
     * The address the NAS was found on after it changed its IP; "" when it did not move.
     */
    public String getNewIP() {
        return mNewIP;
    }

    public void setNewIP(String newIP) {
        mNewIP = newIP;
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(Object ip) {
        mRedirectIpAddress = ip == null ? "" : ip.toString();
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(Object port) {
        mRedirectPort = port == null ? "" : port.toString();
    }

    public String getSecurityAnswer() {
        return mSecurityAnswer;
    }

    public void setSecurityAnswer(String answer) {
        mSecurityAnswer = answer;
    }

    public String getSecurityCode() {
        return mSecurityCode;
    }

    public void setSecurityCode(String code) {
        mSecurityCode = code;
    }


    public void setLostPhone(Object lostPhone) {
        mLostPhone = lostPhone;
    }


    public void setEmergencyTryCount(Object count) {
        mEmergencyTryCount = count == null ? "" : count.toString();
    }


    public void setEmergencyTryLimit(Object limit) {
        mEmergencyTryLimit = limit == null ? "" : limit.toString();
    }

    /**
     * The NAS system handle of the last system login, kept for the station install calls.
     */
    public Object getQdkSystem() {
        return mQdkSystem;
    }

    public void setQdkSystem(Object qdkSystem) {
        mQdkSystem = qdkSystem;
    }

    /**
     * 2: the cloud knows no link for the device, 3: a CloudLink connection is possible, other
     * values: a QID sign-in is needed first.
     */
    public int getCloudWithVlinkStatus() {
        return mCloudWithVlinkStatus;
    }

    public void setCloudWithVlinkStatus(int status) {
        mCloudWithVlinkStatus = status;
    }

    public int getStationStatus() {
        return mStationStatus;
    }

    public void setStationStatus(int status) {
        mStationStatus = status;
    }


    public void setStationInstallStatus(int status) {
        mStationInstallStatus = status;
    }

    public int getStationDownloadingProgress() {
        return mStationDownloadingProgress;
    }

    public void setStationDownloadingProgress(int progress) {
        mStationDownloadingProgress = progress;
    }

    public int getStationInstallingProgress() {
        return mStationInstallingProgress;
    }

    public void setStationInstallingProgress(int progress) {
        mStationInstallingProgress = progress;
    }


    public void setVolumeInfoArrayList(QCL_VolumeInfo volumeInfo) {
        mVolumeInfoList.add(volumeInfo);
    }
}
