package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The region (China or global) the app serves, and whether the first-launch region page has
 * been shown. A region stored by the region page wins; otherwise the SIM country, then the
 * locale's country decides.
 */
public class QCL_RegionUtil {
    public static final String PREFS_NAME = "qcl_region_preferences";
    public static final String KEY_REGION_IN_CHINA = "region_in_china";
    private static final String KEY_REGION_CHECKED = "region_already_checked";
    private static final String CHINA_COUNTRY = "CN";

    public static boolean isInChina(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(KEY_REGION_IN_CHINA)) {
            return prefs.getBoolean(KEY_REGION_IN_CHINA, false);
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = telephony != null ? telephony.getSimCountryIso() : null;
        if (simCountry != null && !simCountry.isEmpty()) {
            return CHINA_COUNTRY.equalsIgnoreCase(simCountry);
        }
        return CHINA_COUNTRY.equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public static boolean isRegionFirstLaunch(Context context) {
        return !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_REGION_CHECKED, false);
    }

    public static void setAlreadyCheckRegion(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_REGION_CHECKED, true).apply();
    }
}
