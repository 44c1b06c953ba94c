package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Facts about the device the app runs on (tablet, navigation bar, vendor) and the UI style the
 * app chose for it (rounded "UX 2" look, which brings bottom-sheet menus).
 */
public class QCL_AndroidDevice {
    private static final String KOIBOT_MANUFACTURER = "koibot";
    private static boolean mSupportUIRounded = false;

    /**
     * A tablet is a device whose screen is at least the "large" size class.
     */
    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTable(Activity activity) {
        return isTablet(activity);
    }

    /**
     * True when the system draws a navigation bar, i.e. the real display is larger than the area
     * given to the app.
     */
    public static boolean hasNavigationBar(Activity activity) {
        if (activity == null) {
            return false;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    public static boolean isKoibotDevice() {
        return KOIBOT_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER) || KOIBOT_MANUFACTURER.equalsIgnoreCase(Build.BRAND);
    }

    public static void setSupportUIRounded(boolean support) {
        mSupportUIRounded = support;
    }

    public static boolean isSupportUiRounded() {
        return mSupportUIRounded;
    }

    /**
     * Overflow menus become bottom sheets in the rounded UI style.
     */
    public static boolean isSupportBottomSheetMenu() {
        return mSupportUIRounded;
    }

    /**
     * Popup menus become bottom sheets in the rounded UI style.
     */
    public static boolean isSupportPopupMenuToBottomSheetMenu() {
        return mSupportUIRounded;
    }
}
