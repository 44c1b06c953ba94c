package com.lanmetro.customerportallibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the customer portal remembers: the QID account the support pages use (id, tokens, names,
 * email), the email, country and time zone of the last case sent, and the portal's base URL
 * setting (customer_portal_url in the app's preferences).
 */
public class QCP_QIDInfoStroageUtil {

    private static final String PREFERENCES = "qcp_qid_info";
    private static final String APP_PREFERENCES = "qmusic_preferences";
    private static final String KEY_PORTAL_URL = "customer_portal_url";

    private static Context sAppContext = null;

    public static String getQCPUserId(Context context) {
        return get(context, "user_id");
    }

    public static String getQCPAccessToken(Context context) {
        return get(context, "access_token");
    }

    public static String getQCPRefreshToken(Context context) {
        return get(context, "refresh_token");
    }

    public static String getQCPDisplayName(Context context) {
        return get(context, "display_name");
    }

    public static String getQCPLastName(Context context) {
        return get(context, "last_name");
    }

    public static String getQCPQidEmail(Context context) {
        return get(context, "qid_email");
    }

    /**
     * Keeps the QID account the support pages send cases as.
     */
    public static void setQCPAccount(Context context, String userId, String accessToken, String refreshToken,
                                     String displayName, String lastName, String email) {
        preferences(context).edit()
                .putString("user_id", userId)
                .putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .putString("display_name", displayName)
                .putString("last_name", lastName)
                .putString("qid_email", email)
                .apply();
    }

    public static String getQCPSentEmail(Context context) {
        return get(context, "sent_email");
    }

    public static void setQCPSentEmail(Context context, String email) {
        preferences(context).edit().putString("sent_email", email).apply();
    }

    public static String getCountryKey(Context context) {
        return get(context, "country_key");
    }

    public static void setCountryKey(Context context, String key) {
        preferences(context).edit().putString("country_key", key).apply();
    }

    public static String getTimeZoneKey(Context context) {
        return get(context, "timezone_key");
    }

    public static void setTimezoneKey(Context context, String key) {
        preferences(context).edit().putString("timezone_key", key).apply();
    }

    /**
     * The portal's base URL without a trailing slash; "" when not set or before any other call of
     * this class gave it a context.
     */
    public static String getPortalUrl() {
        Context context = sAppContext;
        if (context == null) {
            return "";
        }
        String url = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_PORTAL_URL, "").trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String get(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    private static SharedPreferences preferences(Context context) {
        sAppContext = context.getApplicationContext();
        return sAppContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
