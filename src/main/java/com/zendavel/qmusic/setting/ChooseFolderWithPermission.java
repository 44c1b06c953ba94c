/*
 * Lets the user pick a local folder through ChooseSDCardSubFolderDialog, normalises the path with
 * a trailing slash, and makes sure storage permission exists before passing the path on. If
 * permission is missing, it starts a permission flow instead of calling the callback. On Android
 * 11 and later, internal-storage paths use the download-folder grant from
 * QBW_ChooseFolderWithPermission. Other paths use a document-tree picker launched with request
 * code 100. The host activity must pass its onActivityResult arguments to
 * shouldSetDocumentFolderPermission, so that the tree picked with code 100 is stored as a
 * permission.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.sdcard.QCL_ExternalStoragePermissionInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.List;

public class ChooseFolderWithPermission {
    /**
     * Set to the callback from the latest folder choice, before any permission checks run.
     */
    private static IChooseFolderCallback mChooseFolderCallback = null;

    public static void gotoChooseFolderSyncDirectory(final Activity activity, final Fragment fragment, String title, String currentPath, final IChooseFolderCallback chooseFolderCallback) {
        ChooseSDCardSubFolderDialog.show(activity, title, currentPath, new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
            @Override
            public void onChooseFolder(String selectedPath) {
                // The path must not be empty, since its last character is read. For example,
                // "/storage/X/Music" becomes "/storage/X/Music/", while a path that already ends
                // in "/" is left as it is.
                if(selectedPath.charAt(selectedPath.length()-1) != '/'){
                    selectedPath = selectedPath + "/";
                }
                final String finalPath = selectedPath;
                mChooseFolderCallback = chooseFolderCallback;
                QCL_File documentFile = new QCL_File(activity, selectedPath);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    //Android 11 系列，無法直接存取 selection 之外的目錄，先轉址並開啟下載目錄的授權，這時若 selection 正好是下載目錄，那就能寫入 selection
                    List<QCL_StorageInfo> storageInfoList = QCL_SAFFunc.getStorageInfo(activity);
                    // When no storage is reported, a toast is shown and the callback is never
                    // called.
                    if(storageInfoList == null || storageInfoList.size() <= 0){
                        //未插入外接卡
                        CommonResource.toastMessage(activity, activity.getString(R.string.other_path_note), Toast.LENGTH_LONG);
                        return;
                    }else {
                        for(QCL_StorageInfo info : storageInfoList){
                            // Only internal storage entries are checked here. A path under one
                            // whose existsAndPermission() returns -1 goes to the download-folder
                            // permission flow, and the method stops without calling the callback.
                            if(info.mStorageType.equals(QCL_StorageInfo.StorageType.InternalSD)){
                                if(QCL_StorageHelper.isHasSubPath(finalPath, info.mAbsolutePath)){
                                    if(documentFile.existsAndPermission() == -1){
                                        QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(fragment, finalPath);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                boolean needPermission = documentFile.shouldGetPermission();
                QCL_ExternalStoragePermissionInfo targetInfo = documentFile.getPermissionInfo();
                // A tree permission is requested only when the file needs one and none is on
                // record. Otherwise the path goes straight to the callback, if one was given.
                if(needPermission && targetInfo == null) {
                    showChooseDocumentFolderForPermission(activity, finalPath);
                }else{
                    if(chooseFolderCallback != null){
                        chooseFolderCallback.onChooseFolderResult(finalPath);
                    }
                }
            }

        });
    }

    public static void showChooseDocumentFolderForPermission(final Activity activity, final String folderPath){
        List<QCL_StorageInfo> storageInfoList = QCL_SAFFunc.getStorageInfo(activity);
        if(storageInfoList == null || storageInfoList.size() <= 0){
            //未插入外接卡
            CommonResource.toastMessage(activity, activity.getString(R.string.other_path_note), Toast.LENGTH_LONG);
        }else {
            String messageText;
            // The notice falls back to the bare path when the path is under none of the listed
            // storage roots.
            String noticeText = folderPath;
            for (QCL_StorageInfo info : storageInfoList) {
                // The first storage root that contains the path supplies the UUID for the
                // formatted message. Later matches are ignored.
                if (QCL_StorageHelper.isHasSubPath(folderPath, info.mAbsolutePath)) {
                    //當選的路徑是SD卡
                    noticeText = activity.getResources().getString(R.string.choose_sdcard_permission_message);
                    noticeText = String.format(noticeText, folderPath, info.mUUID, activity.getResources().getString(R.string.app_name));
                    break;
                }
            }
            messageText = noticeText;
            QBU_DialogManagerV2.showMessageImageDialog(activity,
                    activity.getResources().getString(R.string.app_name),
                    messageText,
                    activity.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is saved in the activity's own Intent under
                            // "permission_check_folder" before the picker opens, so it can still
                            // be read back when the result returns.
                            Intent addCheckPermissionFolder = activity.getIntent();
                            addCheckPermissionFolder.putExtra("permission_check_folder", folderPath);
                            activity.setIntent(addCheckPermissionFolder);
                            // Request code 100 must match the check in
                            // shouldSetDocumentFolderPermission, or the chosen tree is never
                            // stored.
                            QCL_SAFFunc.chooseDocumentFolderForPermission(activity, 100);
                        }
                    },
                    activity.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only shows a toast, and no callback is called.
                            CommonResource.toastMessage(activity, activity.getString(R.string.setting_incomplete), Toast.LENGTH_LONG);
                        }
                    }
            );
        }
    }

    public interface IChooseFolderCallback {
        void onChooseFolderResult(String folderPath);
    }

    public static void shouldSetDocumentFolderPermission(final Activity activity, int requestCode, int resultCode, Intent data){
        // Acts only on RESULT_OK for request code 100, and then relies on data holding the picked
        // tree URI. Any other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            DebugLog.log("selectedDir, requestCode:"+requestCode+", resultCode:"+resultCode+", data:"+data);
            Uri treeUri = data.getData();
            DebugLog.log("selectedDir:"+QCL_SAFFunc.getAbsolutePath(activity,treeUri, true));
            // Stores the tree URI the user granted, so later permission-info lookups for that
            // folder can find it.
            QCL_SAFFunc.setDocumentFolderPermission(activity, treeUri);
        }
    }
}
