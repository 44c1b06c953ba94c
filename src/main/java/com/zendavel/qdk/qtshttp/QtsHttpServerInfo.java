package com.zendavel.qdk.qtshttp;

/**
 * Where and as whom a QtsHttpServer logs in to a NAS system: host, account, HTTPS or not, the
 * port (empty for the default of the scheme), the NAS's unique id for its certificate, whether the
 * user accepted that certificate, the remembered two-step token and whether to ask for one.
 */
public class QtsHttpServerInfo {
    private final String mHost;
    private final String mUsername;
    private final String mPassword;
    private final boolean mSSL;
    private final String mPort;
    private final String mUniqueID;
    private final boolean mSslCertificatePass;
    private String mQtoken = "";
    private boolean mRemember = false;

    public QtsHttpServerInfo(String host, String username, String password, boolean ssl, String port, String uniqueID,
                             boolean sslCertificatePass) {
        mHost = host == null ? "" : host;
        mUsername = username == null ? "" : username;
        mPassword = password == null ? "" : password;
        mSSL = ssl;
        mPort = port == null ? "" : port;
        mUniqueID = uniqueID == null ? "" : uniqueID;
        mSslCertificatePass = sslCertificatePass;
    }

    public String getHost() {
        return mHost;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isSSL() {
        return mSSL;
    }

    public String getPort() {
        return mPort;
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    public boolean isSslCertificatePass() {
        return mSslCertificatePass;
    }

    public String getQtoken() {
        return mQtoken;
    }

    /**
     * The token a former two-step login left; sent instead of the second step.
     */
    public void setQtoken(String qtoken) {
        mQtoken = qtoken == null ? "" : qtoken;
    }

    public boolean isRemember() {
        return mRemember;
    }

    /**
     * Whether the login asks the NAS for a token that spares the second step next time.
     */
    public void setRemember(boolean remember) {
        mRemember = remember;
    }
}
