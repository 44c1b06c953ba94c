package com.lanmetro.common.library.datastruct;

/**
 * Identity of a NAS read before login: its CUID (cloud unique id) and the MAC address of its
 * first network port (MAC0).
 */
public class QCL_CuidInfo {
    private String mCuid = "";
    private String mMac0 = "";

    public String getCuid() { return mCuid; }
    public void setCuid(String cuid) { mCuid = QCL_FileItem.nonNull(cuid); }

    public String getMac0() { return mMac0; }
    public void setMac0(String mac0) { mMac0 = QCL_FileItem.nonNull(mac0); }
}
