/*
 * Message codes sent with MultiZoneManager.sendEmptyMessage. The device checks come in EXIST and
 * NOT_EXIST pairs for remote audio, DLNA and Bluetooth, and 5 to 7 drive UI refresh, icon change
 * and player reset. Each code is distinct, so one handler can tell them apart.
 */
package com.zendavel.qmusic.multizone;

/**
 * @class MultiZoneDefineValue
 * @brief The definition value of MultiZone
 */
public class MultiZoneDefineValue {
    public static final int      ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_EXIST         = 1;
    public static final int      ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_NOT_EXIST     = 2;
    public static final int      ACTION_RESULT_CHECK_DMC_DEVICE_EXIST                        = 3;
    public static final int      ACTION_RESULT_CHECK_DMC_DEVICE_NOT_EXIST                    = 4;
    public static final int      ACTION_RESULT_REFRESH_UI                                    = 5;
    public static final int      ACTION_RESULT_ICON_CHANGE                                   = 6;
    public static final int      ACTION_RESULT_RESET_PLAYER_INFO                             = 7;
    public static final int      ACTION_RESULT_CHECK_BLUETOOTH_DEVICE_EXIST                  = 8;
    public static final int      ACTION_RESULT_CHECK_BLUETOOTH_DEVICE_NOT_EXIST              = 9;
}
