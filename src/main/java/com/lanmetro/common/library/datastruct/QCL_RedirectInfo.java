package com.lanmetro.common.library.datastruct;

/**
 * The address and port a NAS redirected a request to.
 */
public class QCL_RedirectInfo {
    private final String mRedirectIp;
    private final String mRedirectPort;

    public QCL_RedirectInfo(String redirectIp, String redirectPort) {
        mRedirectIp = redirectIp;
        mRedirectPort = redirectPort;
    }

    public String getRedirectIp() { return mRedirectIp; }

    public String getRedirectPort() { return mRedirectPort; }
}
