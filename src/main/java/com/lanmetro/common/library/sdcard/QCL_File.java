package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.content.UriPermission;
import android.os.Build;

import java.io.File;

/**
 * A local file or folder that knows whether the app may write to it: directly, or through access
 * the user granted to a folder with the system picker (needed on memory cards and, from Android
 * 11, outside the app's own folders).
 */
public class QCL_File extends File {
    private final Context mContext;

    public QCL_File(Context context, String path) {
        super(path);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public QCL_File(Context context, String parent, String name) {
        super(parent, name);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** 1 when it exists and the app may write to it, 0 when it does not exist, -1 when it exists without write access. */
    public int existsAndPermission() {
        if (!exists()) {
            return 0;
        }
        return canWrite() || getPermissionInfo() != null ? 1 : -1;
    }

    /** Whether writing here needs a folder grant: on a memory card / drive, or without direct write access. */
    public boolean shouldGetPermission() {
        for (QCL_StorageInfo info : QCL_SAFFunc.getStorageInfo(mContext)) {
            if (QCL_StorageHelper.isHasSubPath(getAbsolutePath(), info.mAbsolutePath)) {
                return info.mStorageType != QCL_StorageInfo.StorageType.InternalSD
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && exists() && !canWrite());
            }
        }
        return false;
    }

    /** The granted folder that contains this file, null when none does. */
    public QCL_ExternalStoragePermissionInfo getPermissionInfo() {
        for (UriPermission permission : mContext.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission()) {
                continue;
            }
            String folder = QCL_SAFFunc.getAbsolutePath(mContext, permission.getUri(), false);
            if (!folder.isEmpty() && QCL_StorageHelper.isHasSubPath(getAbsolutePath(), folder)) {
                return new QCL_ExternalStoragePermissionInfo(permission.getUri(), folder);
            }
        }
        return null;
    }
}
