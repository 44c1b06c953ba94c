package com.zendavel.qdk.qtshttp.system;

/**
 * An app the NAS's app center offers, and whether its install volume can be chosen (1 or 3: yes).
 */
public class SYSAvailableAppEntry {
    private final String mQpkgName;
    private final int mInstallToVolumeSelectable;

    public SYSAvailableAppEntry(String qpkgName, int installToVolumeSelectable) {
        mQpkgName = qpkgName;
        mInstallToVolumeSelectable = installToVolumeSelectable;
    }

    public String getQpkgName() {
        return mQpkgName;
    }

    public int getInstallToVolumeSelectable() {
        return mInstallToVolumeSelectable;
    }
}
