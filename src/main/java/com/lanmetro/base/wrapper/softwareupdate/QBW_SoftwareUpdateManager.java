package com.lanmetro.base.wrapper.softwareupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

/**
 * Checks the update service (base URL: the software_update_url setting) for a newer version of
 * the app and offers it once per version. Nothing happens when the setting is empty or nothing
 * answers.
 */
public class QBW_SoftwareUpdateManager {

    /** Setting: base URL of the software update service. */
    public static final String KEY_SOFTWARE_UPDATE_URL = "software_update_url";

    private static final String PREFERENCES = "qbw_software_update";

    /**
     * Starts a check in the background; the answer is kept for the next
     * checkSoftwareUpdateOrNewFeatureIsShowing. applicationName "" stands for this app.
     */
    public static void getSoftwareUpdateStatus(Activity activity, final String applicationName) {
        final Context context = activity.getApplicationContext();
        new Thread(() -> checkUpdate(context, applicationName), "software-update").start();
    }

    /**
     * Asks the service (GET {base}/update?app=...&version=...) and keeps its answer
     * (latestVersion, downloadUrl, releaseNote, force). Returns the answer, or null.
     */
    static JSONObject checkUpdate(Context context, String applicationName) {
        String base = QBW_NetworkUtil.getServiceUrl(context, KEY_SOFTWARE_UPDATE_URL);
        if (base.isEmpty()) {
            return null;
        }
        String app = applicationName == null || applicationName.isEmpty() ? context.getPackageName() : applicationName;
        JSONObject reply = QBW_NetworkUtil.requestJson(base + "/update?app=" + Uri.encode(app)
                + "&version=" + Uri.encode(getVersionName(context)) + "&platform=android", null, null);
        if (reply != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString("latest_version", reply.optString("latestVersion"))
                    .putString("download_url", reply.optString("downloadUrl"))
                    .putString("release_note", reply.optString("releaseNote"))
                    .putBoolean("force", reply.optBoolean("force"))
                    .apply();
        }
        return reply;
    }

    /**
     * Shows the update dialog when the last check found a version newer than this one that was
     * not offered yet (or whose update is forced). Returns true while it shows, so the caller
     * holds back its next step.
     */
    public static boolean checkSoftwareUpdateOrNewFeatureIsShowing(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final String latest = preferences.getString("latest_version", "");
        boolean force = preferences.getBoolean("force", false);
        if (!isNewer(latest, getVersionName(activity)) || (!force && latest.equals(preferences.getString("offered_version", "")))) {
            return false;
        }
        preferences.edit().putString("offered_version", latest).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.qbw_software_update_available, latest))
                .setMessage(preferences.getString("release_note", ""))
                .setCancelable(!force)
                .setPositiveButton(R.string.qbw_software_update_now, (dialog, which) -> openDownload(activity, preferences.getString("download_url", "")));
        if (!force) {
            builder.setNegativeButton(R.string.qbw_software_update_later, null);
        }
        builder.show();
        return true;
    }

    static void openDownload(Activity activity, String downloadUrl) {
        if (downloadUrl.isEmpty()) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether dotted version a is above b, comparing the numbers part by part ("2.10" > "2.9").
     */
    static boolean isNewer(String a, String b) {
        if (a == null || a.isEmpty()) {
            return false;
        }
        String[] partsA = a.split("\\.");
        String[] partsB = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int x = i < partsA.length ? number(partsA[i]) : 0;
            int y = i < partsB.length ? number(partsB[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
