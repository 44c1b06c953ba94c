package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * Result of the quick reachability check of one address before the login: the firmware and cuid
 * the NAS answered with, whether the cuid matched the stored one, and a redirect target.
 */
public class QBW_QuickLoginInfo {

    private String mNasFirmware = "";
    private String mCuid = "";
    private int mCheckCuidStatus = 0;
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";

    public void setNasFirmware(String firmware) {
        mNasFirmware = firmware;
    }

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid;
    }

    /**
     * 0: not checked, 1: the cuid matches the stored server, 2: no cuid to compare.
     */
    public int getCheckCuidStatus() {
        return mCheckCuidStatus;
    }

    public void setCheckCuidStatus(int status) {
        mCheckCuidStatus = status;
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String ip) {
        mRedirectIpAddress = ip;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String port) {
        mRedirectPort = port;
    }
}
