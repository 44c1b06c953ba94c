package com.zendavel.qdk.qtshttp;

/**
 * Which service of the NAS a QtsHttpServer login is made to. Only the NAS system itself is used.
 */
public enum QtsHttpStationType {
    QTS_HTTP_STATION_TYPE_SYSTEM
}
