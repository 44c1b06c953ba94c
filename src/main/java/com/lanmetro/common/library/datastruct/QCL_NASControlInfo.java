package com.lanmetro.common.library.datastruct;

/**
 * Where and as whom to reach a NAS for a control request (address, port, server entry).
 */
public class QCL_NASControlInfo {
    private final String mConnectionIp;
    private final String mConnectionPort;
    private final QCL_Server mServer;

    public QCL_NASControlInfo(String connectionIp, String connectionPort, QCL_Server server) {
        mConnectionIp = connectionIp;
        mConnectionPort = connectionPort;
        mServer = server;
    }

    public String getConnectionIp() { return mConnectionIp; }

    public String getConnectionPort() { return mConnectionPort; }

    public QCL_Server getServer() { return mServer; }
}
