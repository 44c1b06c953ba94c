package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides whether the one-time "ask for all runtime permissions" round is still due: only on
 * Android 6+, and only the first time it is asked (the answer is recorded).
 */
public class QCL_CheckPermissionHelper {
    private static final String PREFS_NAME = "qcl_permission_preferences";
    private static final String KEY_ALL_PERMISSION_CHECKED = "all_permission_checked";

    public static boolean isNeedCheckAllPermission(Context context) {
        if (!QCL_AndroidVersion.isMarshMallowOrLater()) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ALL_PERMISSION_CHECKED, false)) {
            return false;
        }
        prefs.edit().putBoolean(KEY_ALL_PERMISSION_CHECKED, true).apply();
        return true;
    }
}
