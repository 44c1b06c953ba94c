package com.lanmetro.common.library.datastruct.multizone;

/**
 * One entry of the NAS's DMC player list: the renderer a player drives and that player's status.
 */
public class QCL_DmcPlayersList {
    private String mDeviceID = "";
    private QCL_DmcPlayerStatus mPlayerStatus = new QCL_DmcPlayerStatus();

    public String getDeviceID() { return mDeviceID; }
    public void setDeviceID(String deviceID) { mDeviceID = deviceID == null ? "" : deviceID; }

    public QCL_DmcPlayerStatus getPlayerStatus() { return mPlayerStatus; }
    public void setPlayerStatus(QCL_DmcPlayerStatus playerStatus) { mPlayerStatus = playerStatus; }
}
