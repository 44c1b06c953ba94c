package com.zendavel.qdk.qtshttp.system;

/**
 * One package of the NAS's app center as asked for (by its type, 2 for the Music Station) and as
 * the NAS reports it: installed, enabled, and an install that is running. Status: -1 no install
 * task, 0 queued, 1 downloading, 2 downloaded, 3 installing, 4 failed, 5 installed. A percent of
 * -1 means none was reported.
 */
public class SYSAppCenterQPKGEntry {
    private int mQpkgType = 0;
    private int mQpkgStatus = -1;
    private boolean mInstalled = false;
    private boolean mEnabled = false;
    private int mQpkgDownloadPercent = -1;
    private int mQpkgInstallPercent = -1;

    public int getQpkgType() {
        return mQpkgType;
    }

    public void setQpkgType(int type) {
        mQpkgType = type;
    }

    public int getQpkgStatus() {
        return mQpkgStatus;
    }

    public void setQpkgStatus(int status) {
        mQpkgStatus = status;
    }

    public boolean isInstalled() {
        return mInstalled;
    }

    void setInstalled(boolean installed) {
        mInstalled = installed;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getQpkgDownloadPercent() {
        return mQpkgDownloadPercent;
    }

    void setQpkgDownloadPercent(int percent) {
        mQpkgDownloadPercent = percent;
    }

    public int getQpkgInstallPercent() {
        return mQpkgInstallPercent;
    }

    void setQpkgInstallPercent(int percent) {
        mQpkgInstallPercent = percent;
    }
}
