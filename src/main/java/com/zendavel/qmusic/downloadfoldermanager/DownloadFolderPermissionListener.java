/*
 * Callback interface that receives the download folder path once permission has been obtained.
 */
package com.zendavel.qmusic.downloadfoldermanager;

public interface DownloadFolderPermissionListener {
    public void afterGetDownloadPermission(String downloadFolderPath);
}
