package com.lanmetro.common.library.datastruct.multizone;

/**
 * An output device the NAS can play to (its own audio outputs, DLNA/AirPlay/Chromecast renderers,
 * Bluetooth speakers): id, name and device type ("Nas usb device", "Nas dlna device", ...).
 * The type is kept as the canonical (interned) string, so it compares equal to the type literals
 * even with ==.
 */
public class QCL_BaseMultizoneInfo {
    private String mBaseDeviceID = "";
    private String mBaseDeviceName = "";
    private String mBaseDeviceType = "";

    public String getBaseDeviceID() { return mBaseDeviceID; }
    public void setBaseDeviceID(String id) { mBaseDeviceID = id == null ? "" : id; }

    public String getBaseDeviceName() { return mBaseDeviceName; }
    public void setBaseDeviceName(String name) { mBaseDeviceName = name == null ? "" : name; }

    public String getBaseDeviceType() { return mBaseDeviceType; }
    public void setBaseDeviceType(String type) { mBaseDeviceType = type == null ? "" : type.intern(); }
}
