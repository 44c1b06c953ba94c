package com.lanmetro.common.library.util;

import android.content.Context;

/**
 * Builds values the app sends with its requests.
 */
public class QCL_CommandHelper {

    /** The app's name as a user-agent product token (its label without spaces). */
    public static String getAPPUserAgentName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label.toString().replaceAll("\\s+", "");
    }
}
