package com.zendavel.tutkcontroller.definevalue;

import org.json.JSONObject;

/**
 * What the cloud link service knows about one device: its VLink id, the NAS's internal and
 * external HTTP/HTTPS ports, and the relay a tunnel to it goes through.
 */
public class CloudDeviceConnectionInfo {

    private final String mVlinkId;
    private final int mInternalPort;
    private final int mInternalSslPort;
    private final int mExternalPort;
    private final int mExternalSslPort;
    private final String mRelayHost;
    private final int mRelayPort;

    /**
     * From the service's device record: vlink_id, internal_port, internal_ssl_port,
     * external_port, external_ssl_port, relay_host, relay_port; missing values are empty or 0.
     */
    public CloudDeviceConnectionInfo(JSONObject device) {
        mVlinkId = device.optString("vlink_id");
        mInternalPort = device.optInt("internal_port");
        mInternalSslPort = device.optInt("internal_ssl_port");
        mExternalPort = device.optInt("external_port");
        mExternalSslPort = device.optInt("external_ssl_port");
        mRelayHost = device.optString("relay_host");
        mRelayPort = device.optInt("relay_port");
    }

    public String getVlinkId() {
        return mVlinkId;
    }

    public int getInternalPort() {
        return mInternalPort;
    }

    public int getInternalSslPort() {
        return mInternalSslPort;
    }

    public int getExternalPort() {
        return mExternalPort;
    }

    public int getExternalSslPort() {
        return mExternalSslPort;
    }

    public String getRelayHost() {
        return mRelayHost;
    }

    public int getRelayPort() {
        return mRelayPort;
    }
}
