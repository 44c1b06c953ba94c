package com.lanmetro.common.library.datastruct;

import java.util.HashMap;

/**
 * A logged-in session on a NAS: the server it belongs to, the address and port the login
 * reached, the session id (sid), the account and its rights, and what the NAS reported (firmware,
 * Music Station version, user id). getSSL() gives the URL scheme prefix ("https://" or "http://")
 * and getPort() the ":port" suffix, so scheme + host + port form the base URL.
 */
public class QCL_Session {
    private QCL_Server mServer = null;
    private String mServerName = "";
    private String mServerHost = "";
    private String mUsername = "";
    private String mPassword = "";
    private boolean mAdmin = false;
    private String mSid = "";
    private String mPort = "";
    private boolean mSSL = false;
    private String mFirmwareVersion = "";
    private String mClientIP = "";
    private int mConnectiveType = -1;
    private boolean mIsToGoBox = false;
    private int mLoginMethod = 0;
    private long mVerifiedPeriod = 0;
    private String mVlinkId = "";
    private String mServerUserID = "";
    private String mNASAppVersion = "";
    private HashMap<String, Object> mExtraInfo = new HashMap<>();

    public QCL_Session() {
    }

    /**
     * @param ssl the server's SSL flag ("1" for HTTPS)
     */
    public QCL_Session(String serverName, String serverHost, String username, String password, boolean isAdmin,
                       String sid, String port, String ssl, String firmwareVersion, String clientIP) {
        mServerName = QCL_FileItem.nonNull(serverName);
        mServerHost = QCL_FileItem.nonNull(serverHost);
        mUsername = QCL_FileItem.nonNull(username);
        mPassword = QCL_FileItem.nonNull(password);
        mAdmin = isAdmin;
        mSid = QCL_FileItem.nonNull(sid);
        mPort = QCL_FileItem.nonNull(port);
        mSSL = "1".equals(ssl) || (ssl != null && ssl.startsWith("https"));
        mFirmwareVersion = QCL_FileItem.nonNull(firmwareVersion);
        mClientIP = QCL_FileItem.nonNull(clientIP);
    }

    /**
     * A copy of the session that shares its server entry, so what a login learns later about the
     * server (addresses, ports) is seen through both.
     */
    public QCL_Session(QCL_Session other) {
        mServer = other.mServer;
        mServerName = other.mServerName;
        mServerHost = other.mServerHost;
        mUsername = other.mUsername;
        mPassword = other.mPassword;
        mAdmin = other.mAdmin;
        mSid = other.mSid;
        mPort = other.mPort;
        mSSL = other.mSSL;
        mFirmwareVersion = other.mFirmwareVersion;
        mClientIP = other.mClientIP;
        mConnectiveType = other.mConnectiveType;
        mIsToGoBox = other.mIsToGoBox;
        mLoginMethod = other.mLoginMethod;
        mVerifiedPeriod = other.mVerifiedPeriod;
        mVlinkId = other.mVlinkId;
        mServerUserID = other.mServerUserID;
        mNASAppVersion = other.mNASAppVersion;
        mExtraInfo = new HashMap<>(other.mExtraInfo);
    }

    public QCL_Server getServer() { return mServer; }
    public void setServer(QCL_Server server) { mServer = server; }

    public String getServerName() { return mServerName; }

    public String getServerHost() { return mServerHost; }

    public String getUsername() { return mUsername; }

    public String getPassword() { return mPassword; }

    public boolean isAdmin() { return mAdmin; }
    public void setAdmin(boolean admin) { mAdmin = admin; }

    public String getSid() { return mSid; }
    public void setSid(String sid) { mSid = QCL_FileItem.nonNull(sid); }

    /** ":port", or "" when the session has no port. */
    public String getPort() { return mPort.isEmpty() ? "" : ":" + mPort; }

    /** The port as a number, 0 when it is empty or not a number. */
    public int getPortInt() {
        try {
            return Integer.parseInt(mPort.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "https://" or "http://". */
    public String getSSL() { return mSSL ? "https://" : "http://"; }

    public String getFirmwareVersion() { return mFirmwareVersion; }

    public String getClientIP() { return mClientIP; }

    public int getConnectiveType() { return mConnectiveType; }
    public void setConnectiveType(int connectiveType) { mConnectiveType = connectiveType; }

    public boolean isToGoBox() { return mIsToGoBox; }
    public void setIsToGoBox(boolean isToGoBox) { mIsToGoBox = isToGoBox; }

    public int getLoginMethod() { return mLoginMethod; }
    public void setLoginMethod(int loginMethod) { mLoginMethod = loginMethod; }

    /** Uptime (ms) at which the login was verified. */
    public long getVerifiedPeriod() { return mVerifiedPeriod; }
    public void setVerifiedPeriod(long verifiedPeriod) { mVerifiedPeriod = verifiedPeriod; }

    public String getVlinkId() { return mVlinkId; }
    public void setVlinkId(String vlinkId) { mVlinkId = QCL_FileItem.nonNull(vlinkId); }

    public String getServerUserID() { return mServerUserID; }
    public void setServerUserID(String serverUserID) { mServerUserID = QCL_FileItem.nonNull(serverUserID); }

    public String getNASAppVersion() { return mNASAppVersion; }
    public void setNASAppVersion(String version) { mNASAppVersion = QCL_FileItem.nonNull(version); }

    public Object getExtraInfo(String key) { return mExtraInfo.get(key); }
    public void setExtraInfo(String key, Object info) { mExtraInfo.put(key, info); }
}
