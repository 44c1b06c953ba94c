package com.lanmetro.common.library.datastruct.multizone;

/**
 * A renderer output of the NAS (its audio outputs, DLNA / AirPlay / Chromecast devices); its
 * device id is the base device id.
 */
public class QCL_RenderDeviceInfo extends QCL_BaseMultizoneInfo {

    public String getDeviceID() { return getBaseDeviceID(); }
    public void setDeviceID(String id) { setBaseDeviceID(id); }
}
