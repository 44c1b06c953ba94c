package com.lanmetro.base.wrapper.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.debugtools.DebugLog;

/**
 * The download folder: its stored path, its default, and the flow that asks the user to grant
 * access to it through the system folder picker (result under REQUEST_CODE).
 */
public class QBW_ChooseFolderWithPermission {

    /** Request code of the folder picker result. */
    public static final int REQUEST_CODE = 102;

    private static final String PREFERENCES = "filelist_manager_preferences";
    private static final String KEY_DOWNLOAD_PATH = "download_folder_path";

    private static IChooseFolderCallback sCallback = null;
    private static String sTargetFolder = "";

    /**
     * Told which folder the user granted; an empty path when the user declined.
     */
    public interface IChooseFolderCallback {
        void onChooseFolderResult(String folderPath, View.OnClickListener listener);
    }

    /**
     * The path with one trailing slash; "" for null or empty.
     */
    public static String formatDir(String dir) {
        if (dir == null || dir.trim().isEmpty()) {
            return "";
        }
        String path = dir.trim();
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The Download folder's sub folder named folderName, or after the app when null.
     */
    public static String getDefaultDownloadPath(Context context, String folderName) {
        String name = folderName != null ? folderName
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return formatDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + name);
    }

    /**
     * The folder the user chose, or the default one while none was chosen.
     */
    public static String getDownloadPath(Context context, String folderName) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_DOWNLOAD_PATH, getDefaultDownloadPath(context, folderName));
    }

    public static void setAsDownloadFolderPath(Context context, String path) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_DOWNLOAD_PATH, path).apply();
    }

    public static void setChooseFolderCallback(IChooseFolderCallback callback) {
        sCallback = callback;
    }

    /**
     * The folder the user was last asked to grant.
     */
    public static String getPermissionChooseFolder() {
        return sTargetFolder;
    }

    public static boolean isPermissionChooseTargetFolder(String chosenDir) {
        return !sTargetFolder.isEmpty() && sTargetFolder.equals(formatDir(chosenDir));
    }

    /**
     * Explains which folder to pick, then opens the system folder picker from the caller (an
     * androidx or framework fragment, or an activity) so its onActivityResult gets REQUEST_CODE.
     * Declining reports an empty path to the callback.
     */
    public static void showChooseDownloadFolderForPermission(final Object caller, String folderPath) {
        final Activity activity = caller instanceof androidx.fragment.app.Fragment ? ((androidx.fragment.app.Fragment) caller).getActivity()
                : caller instanceof android.app.Fragment ? ((android.app.Fragment) caller).getActivity()
                : caller instanceof Activity ? (Activity) caller : null;
        if (activity == null) {
            return;
        }
        sTargetFolder = formatDir(folderPath);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.qbw_download_folder_permission_title)
                .setMessage(activity.getString(R.string.qbw_download_folder_permission_message, sTargetFolder))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    try {
                        if (caller instanceof androidx.fragment.app.Fragment) {
                            ((androidx.fragment.app.Fragment) caller).startActivityForResult(intent, REQUEST_CODE);
                        } else if (caller instanceof android.app.Fragment) {
                            ((android.app.Fragment) caller).startActivityForResult(intent, REQUEST_CODE);
                        } else {
                            activity.startActivityForResult(intent, REQUEST_CODE);
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                        notifyResult("");
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> notifyResult(""))
                .show();
    }

    /**
     * Keeps the access the user granted in the picker and reports the folder to the callback.
     */
    public static void shouldSetDocumentFolderPermission(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            QCL_SAFFunc.setDocumentFolderPermission(activity, data.getData());
            notifyResult(sTargetFolder);
        } else {
            notifyResult("");
        }
    }

    private static void notifyResult(String folderPath) {
        IChooseFolderCallback callback = sCallback;
        sCallback = null;
        if (callback != null) {
            callback.onChooseFolderResult(folderPath, null);
        }
    }
}
