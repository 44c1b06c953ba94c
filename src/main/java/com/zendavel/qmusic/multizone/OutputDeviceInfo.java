/*
 * Holds the chosen output device: ID, type, name, Bluetooth adapter ID and connected state. The
 * listener fills it and passes it to MultiZoneManager and to the player's switchOutputMode and
 * disconnectDevice. All strings start as "" and the flag starts as false, so a fresh object reads
 * as empty rather than null.
 */
package com.zendavel.qmusic.multizone;

/**
 * @class OutputDeviceInfo
 * @brief Implement the output device information
 */
public class OutputDeviceInfo {

    /**
     * Package-private fields, so code in this package can read or write them without the
     * accessors.
     */
    String  renderDeviceID  = "";
    String  renderDeviceType   = "";
    /**
     * Only set for Bluetooth devices. Other devices keep "".
     */
    String  renderAdapterID = "";
    String  renderDeviceName = "";
    /**
     * Set only from a Bluetooth model's "Yes" string, otherwise false.
     */
    boolean isConnected     = false;

    public String getRenderDeviceID() {
        return renderDeviceID;
    }

    public void setRenderDeviceID(String renderDeviceID) {
        this.renderDeviceID = renderDeviceID;
    }

    public String getRenderDeviceType() {
        return renderDeviceType;
    }

    public void setRenderDeviceType(String renderDeviceType) {
        this.renderDeviceType = renderDeviceType;
    }

    public String getRenderAdapterID() {
        return renderAdapterID;
    }

    public void setRenderAdapterID(String renderAdapterID) {
        this.renderAdapterID = renderAdapterID;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public String getRenderDeviceName() {
        return renderDeviceName;
    }

    public void setRenderDeviceName(String renderDeviceName) {
        this.renderDeviceName = renderDeviceName;
    }
}
