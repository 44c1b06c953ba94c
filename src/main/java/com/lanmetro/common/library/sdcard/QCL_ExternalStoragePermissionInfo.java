package com.lanmetro.common.library.sdcard;

import android.net.Uri;

/**
 * A folder the user granted the app lasting write access to through the system folder picker:
 * the granted tree and the folder it stands for.
 */
public class QCL_ExternalStoragePermissionInfo {
    private final Uri mTreeUri;
    private final String mFolderPath;

    public QCL_ExternalStoragePermissionInfo(Uri treeUri, String folderPath) {
        mTreeUri = treeUri;
        mFolderPath = folderPath;
    }

    public Uri getTreeUri() { return mTreeUri; }

    public String getFolderPath() { return mFolderPath; }
}
