/*
 * Integer result codes passed between parts of the app: zero and positive values report success,
 * and each negative value names a distinct failure cause. A separate RESULT_CUSTOMER group follows
 * its own numbering and reuses the same integers.
 */
package com.zendavel.qmusic.common;

public class ResultValue {
    public static final int S_OK = 0;
    public static final int S_OK_APPVERSION_SUPPORT = 1;
    public static final int E_FAILED = -1;
    public static final int E_NO_CONSTRUCT = -2;
    public static final int E_PERMISSION_ERROR = -3;
    public static final int E_CONNECTION_FAIL = -4;
    public static final int E_NETWORK_DISCONNECTED = -5;
    public static final int E_PARAMETER_INVALID = -6;
    public static final int E_CANCELLED = -7;
    public static final int E_NO_ENABLE_STATION = -8;
    public static final int E_CONTROLLER_IS_NULL = -9;
    public static final int E_NOT_SYSTEM_ADMIN_USER = -10;
    public static final int E_NO_ENABLE_WEB = -11;
    public static final int E_FIRMWARE_NOT_SUPPORTED = -12;
    public static final int E_APPVERSION_GREATER_THAN_MAXVERSION = -13;
    public static final int E_APPVERSION_NOT_SUPPORT = -14;
    public static final int E_OUTOF_MAX_NUMBER = -15;
    public static final int E_FOLDER_PATH_NO_WRITE_PERMISSION = -16;

    /**
     * These values overlap the codes above (RESULT_CUSTOMER_OK equals E_FAILED and
     * RESULT_CUSTOMER_CANCELED equals S_OK), so a caller must know which group a result came from
     * before reading it.
     */
    public static final int RESULT_CUSTOMER_OK = -1;
    public static final int RESULT_CUSTOMER_CANCELED = 0;
    public static final int RESULT_CUSTOMER_FIRST_USER = 1;
    public static final int RESULT_CUSTOMER_LOGIN_IMMEDIATELY = 100;
}
