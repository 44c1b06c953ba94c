package com.lanmetro.common.library.boxremoteserver;

/**
 * The NAS side of a TAS box (a NAS that also runs Android): the account and port the box's
 * Android side logs in with.
 */
public class QCL_BoxServerInfo {
    private final String mUsername;
    private final String mPassword;
    private String mPort = "";

    public QCL_BoxServerInfo(String username, String password) {
        mUsername = username == null ? "" : username;
        mPassword = password == null ? "" : password;
    }

    public String getUsername() { return mUsername; }

    public String getPassword() { return mPassword; }

    public String getPort() { return mPort; }
    public void setPort(String port) { mPort = port == null ? "" : port; }
}
