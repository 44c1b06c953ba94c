package com.lanmetro.common.library.util;

import android.content.Context;

/**
 * Reads the stored "check for software updates automatically" setting (off until the user turns
 * it on).
 */
public class QCL_SoftwareUpdateHelper {
    public static final String PREFS_NAME = "qcl_software_update_preferences";
    public static final String KEY_AUTO_UPDATE = "auto_software_update_enabled";

    public static boolean isAutoSoftwareUpdateEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_UPDATE, false);
    }
}
