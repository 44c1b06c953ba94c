package com.lanmetro.common.library.datastruct;

/**
 * One candidate address for a login: address and port, which kind of address it is
 * (LAN, DDNS, cloud link, ...), whether the port is the internal or external one, whether the
 * user-entered port may be tried, whether it may be tried again, and the CUID check state.
 */
public class QCL_IPInfoItem {
    private String mAddress = "";
    private String mPort = "0";
    private int mConnectIPType = -1;
    private int mPorttype = 0;
    private boolean mUseUserInputPort = false;
    private boolean mOneTry = false;
    private String mCuid = "";
    private int mCheckCuidStatus = 0;

    public String getAddress() { return mAddress; }
    public void setAddress(String address) { mAddress = QCL_FileItem.nonNull(address); }

    public String getPort() { return mPort; }
    public void setPort(String port) { mPort = QCL_FileItem.nonNull(port); }

    public int getConnectIPType() { return mConnectIPType; }
    public void setConnectIPType(int type) { mConnectIPType = type; }

    /** 1 for the external port, 0 for the internal one. */
    public int getPorttype() { return mPorttype; }
    public void setPorttype(int porttype) { mPorttype = porttype; }

    public boolean isUseUserInputPort() { return mUseUserInputPort; }
    public void setUseUserInputPort(boolean use) { mUseUserInputPort = use; }

    /** Tried even when the address and port were already tried. */
    public boolean getOneTry() { return mOneTry; }
    public void setOneTry(boolean oneTry) { mOneTry = oneTry; }

    public String getCuid() { return mCuid; }
    public void setCuid(String cuid) { mCuid = QCL_FileItem.nonNull(cuid); }

    public int getCheckCuidStatus() { return mCheckCuidStatus; }
    public void setCheckCuidStatus(int status) { mCheckCuidStatus = status; }
}
