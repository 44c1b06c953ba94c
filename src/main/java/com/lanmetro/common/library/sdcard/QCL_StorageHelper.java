package com.lanmetro.common.library.sdcard;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage roots (built-in storage first, then cards and drives), the app's cache
 * folder, and path checks (may the app write there, is one path inside another).
 */
public class QCL_StorageHelper {
    private static String[] mPaths = null;

    /** Reads the mounted storage volumes into getPaths(). */
    public static void determineStorageOptions(Context context) {
        List<QCL_StorageInfo> volumes = QCL_SAFFunc.getStorageInfo(context);
        ArrayList<String> paths = new ArrayList<>();
        for (QCL_StorageInfo info : volumes) {
            if (info.mAbsolutePath != null && !paths.contains(info.mAbsolutePath)) {
                paths.add(info.mAbsolutePath);
            }
        }
        mPaths = paths.toArray(new String[0]);
    }

    /** Roots found by the last determineStorageOptions, null before it ran. */
    public static String[] getPaths() {
        return mPaths;
    }

    /** The app's cache folder on shared storage, or its internal one when that is unavailable. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Whether the app may write at the path (or, when it does not exist yet, in its nearest existing parent). */
    public static boolean canWrite(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return false;
        }
        if (file.canWrite()) {
            return true;
        }
        return new QCL_File(context, file.getPath()).getPermissionInfo() != null;
    }

    /** Whether path is root itself or lies inside it. */
    public static boolean isHasSubPath(String path, String root) {
        if (path == null || root == null || root.isEmpty()) {
            return false;
        }
        String p = path.endsWith("/") ? path : path + "/";
        String r = root.endsWith("/") ? root : root + "/";
        return p.startsWith(r);
    }
}
