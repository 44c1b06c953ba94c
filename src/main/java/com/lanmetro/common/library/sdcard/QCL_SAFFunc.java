package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage Access Framework helpers: the mounted volumes, the system folder picker, lasting
 * access to the folder picked, and the file-system folder a picked tree stands for.
 */
public class QCL_SAFFunc {
    private static final String PRIMARY_VOLUME = "primary";
    private static final String STORAGE_ROOT = "/storage";

    public static String getInternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Mounted volumes, built-in storage first. */
    public static List<QCL_StorageInfo> getStorageInfo(Context context) {
        List<QCL_StorageInfo> list = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (dir == null || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    continue;
                }
                if (volume.isPrimary()) {
                    list.add(0, new QCL_StorageInfo(PRIMARY_VOLUME, dir.getAbsolutePath(), QCL_StorageInfo.StorageType.InternalSD));
                } else {
                    list.add(new QCL_StorageInfo(volume.getUuid(), dir.getAbsolutePath(), QCL_StorageInfo.StorageType.ExternalSD));
                }
            }
        }
        if (list.isEmpty() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            list.add(new QCL_StorageInfo(PRIMARY_VOLUME, getInternalStorageRoot(), QCL_StorageInfo.StorageType.InternalSD));
        }
        return list;
    }

    /** Opens the system folder picker; the result comes back with the request code. */
    public static void chooseDocumentFolderForPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Keeps read and write access to the picked tree across restarts. */
    public static void setDocumentFolderPermission(Activity activity, Uri treeUri) {
        try {
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            DebugLog.log(e);
        }
    }

    /**
     * The file-system folder of a picked tree ("primary:Music" is the built-in storage's Music
     * folder, "1234-ABCD:Music" that folder on the card 1234-ABCD), with a trailing "/" when
     * endWithSeparator is set; "" when the tree is not on a storage volume.
     */
    public static String getAbsolutePath(Context context, Uri treeUri, boolean endWithSeparator) {
        if (treeUri == null) {
            return "";
        }
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            DebugLog.log(e);
            return "";
        }
        int colon = docId.indexOf(':');
        String volume = colon < 0 ? docId : docId.substring(0, colon);
        String relative = colon < 0 ? "" : docId.substring(colon + 1);
        String root = null;
        for (QCL_StorageInfo info : getStorageInfo(context)) {
            if (volume.equalsIgnoreCase(info.mUUID)) {
                root = info.mAbsolutePath;
            }
        }
        if (root == null) {
            root = PRIMARY_VOLUME.equalsIgnoreCase(volume) ? getInternalStorageRoot() : STORAGE_ROOT + "/" + volume;
        }
        String path = relative.isEmpty() ? root : root + "/" + relative;
        if (endWithSeparator && !path.endsWith("/")) {
            path += "/";
        }
        return path;
    }
}
