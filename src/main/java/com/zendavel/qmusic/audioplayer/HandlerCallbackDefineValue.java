/*
 * Message.what codes posted to a player controller's Handler, one per device event, so the sender
 * and the receiving handler use the same numbers.
 */
package com.zendavel.qmusic.audioplayer;

public class HandlerCallbackDefineValue {
    
    public static final int CHROMECAST_REMOTE_MEDIA_INVOKE = 1;
    public static final int CHROMECAST_DEVICE_CONNECTED = 2;
    public static final int CHROMECAST_DEVICE_DISCONNECTED = 3;
    public static final int CHROMECAST_VOLUME_CHANGED = 4;
    public static final int CHROMECAST_CONTENT_CHANGE_BY_OTHER_DEVICE_OR_APP = 5;
    public static final int MULTIZONE_DEVICE_CONNECTED = 6;
    public static final int MULTIZONE_DEVICE_DISCONNECTED = 7;
}
