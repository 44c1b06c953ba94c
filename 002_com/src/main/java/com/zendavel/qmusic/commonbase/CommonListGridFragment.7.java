package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.setting.SystemConfig;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.dialogFrag.builder.DialogMessageDataBuilder;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

import java.util.ArrayList;

/**
 * Abstract base for list and grid pages. It sends the user's actions (download, play, queue, save
 * to playlist, delete, move) either to mPlayerManager or to an OperationAsyncTask built from
 * mTaskInitInfo, and results come back through resultHandler or mOperationTaskCallback.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment {

    protected AudioPlayerManager mPlayerManager = null;
        protected OperationAsyncTask mOperationTask = null;
        protected OperationTaskInitInfo mTaskInitInfo = null;
        protected QCL_AudioEntry mSpecificDetailFileItem = null;


        protected Activity mActivity = null;

        protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;

        protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
    /**
     * -1 means no pending request; 0 is set when playback waits for download folder permission.
     */
    private int mAskDownloadPermissionAction = -1; //uninit
    private PermissionCallback mPlayPermissionCallback = null;


        protected void doDownload(final ArrayList<QCL_AudioEntry> fileList) {
        if ( fileList == null || fileList.size() == 0) {
            return;
        }

        // Without folder permission the list is only kept in mDownloadFileList and no download
        // starts here.
        if ( !CommonResource.hasDownloadFolderPermission(this, mActivity) ) {
            mDownloadFileList = fileList;
            return;
        }
        FileListManagerUtil.ensureDownloadFolderExist(getContext()); //must ensure download music folder exist before downloading

        CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isGranted) {
                // If permission is denied or there is no player manager, the request is dropped
                // with no message.
                if ( isGranted && (mPlayerManager != null) ) {
                    // This works on a copy, so checkAndRemoveLocalFile prunes entries already
                    // stored locally without changing the caller's list.
                    final ArrayList<QCL_AudioEntry> downloadList = new ArrayList<>(fileList);
                    // A true result means local entries were removed. If nothing is left, only a
                    // warning is shown. Otherwise the remaining items are downloaded only after
                    // the user confirms the warning.
                    if ( CommonResource.checkAndRemoveLocalFile(downloadList) ) {
                        String title = mActivity.getString(R.string.warning);
                        String msg;
                        if ( downloadList.isEmpty() ) {
                            msg = mActivity.getString(R.string.all_downloading_music_are_download_files);
                            QBU_DialogManagerV2.showAlertDialog3(mActivity,
                                    title,
                                    msg,
                                    android.R.drawable.ic_dialog_alert,
                                    true,
                                    null,
                                    null,
                                    null,
                                    true,
                                    false);
                        } else {
                            msg = mActivity.getString(R.string.str_skip_the_music_which_located_at_the_local_folder);
                            QBU_DialogManagerV2.showAlertDialog3(mActivity,
                                    title,
                                    msg,
                                    android.R.drawable.ic_dialog_alert,
                                    true,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(downloadList !=null && downloadList.size()>0)
                                                mPlayerManager.addToDownload(mActivity, downloadList, resultHandler, true);
                                        }
                                    },
                                    null,
                                    null,
                                    true,
                                    false);
                        }
                    } else {
                        if(downloadList.size()>0)
                            mPlayerManager.addToDownload(mActivity, downloadList, resultHandler, true);
                    }
                }
            }
        });
    }

    protected void checkPermissionStatusBeforePlay(final PermissionCallback callback){
        if ( SystemConfig.AUTO_DOWNLOAD ) {
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean isGranted) {
                    // A denied storage permission does not block playback. Auto-download is reset
                    // and execution falls through to the callback below.
                    if (!isGranted) {
                        CommonResource.resetAutoDownload(mActivity);
                    } else if ( !CommonResource.hasDownloadFolderPermission(CommonListGridFragment.this, mActivity, mChooseFolderCallback) ) {
                        mPlayPermissionCallback = callback;
                        mAskDownloadPermissionAction = 0;
                        return;
                    }

                    // The callback is only ever given true, so callers cannot tell a denied
                    // permission from a granted one.
                    if(callback != null) {
                        callback.checkPermissionStatus(true);
                    }
                }
            });
        }else{
            if(callback != null)
                callback.checkPermissionStatus(true);
        }
    }

    private void doPlayingNow(final ArrayList<QCL_AudioEntry> fileList, final int playSequence) {

        if (mPlayerManager == null) {
            return;
        }

        checkPermissionStatusBeforePlay(new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isGranted) {
                // isGranted is ignored here. checkPermissionStatusBeforePlay only ever passes
                // true.
                mPlayerManager.playbackFileList(mActivity, fileList, playSequence, null, true);
            }
        });

        // This runs right away, before the permission result arrives, so the mini player can
        // appear while playback is still parked waiting for folder permission.
        if ((fileList != null) && (fileList.size() > 0)) {
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        }
    }



    private void doAddToNowPlayingList(ArrayList<QCL_AudioEntry> fileList) {
        if (mPlayerManager == null) {
            return;
        }

        ArrayList<QCL_AudioEntry> newFileList = new ArrayList<>();
        // Each entry is rebuilt as a new QCL_AudioEntry from the original before it is queued.
        for (int index = 0; index < fileList.size(); index++) {
            newFileList.add(new QCL_AudioEntry(fileList.get(index)));
        }
        mPlayerManager.addToNowPlayingList(mActivity, newFileList, null, true);

        // An empty selection queues nothing and leaves the mini player as it is.
        if (newFileList.size() > 0) {
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        }
    }



    private void doSaveToPlaylist(ArrayList<QCL_AudioEntry> fileList) {

        if ( (fileList == null) || (fileList.size() == 0) ) {
            return;
        }

        if (mPlayerManager == null) {
            return;
        }

        // Same pruning as in doDownload. An all-local selection only shows a warning, and a partly
        // local one is saved only after confirmation.
        final ArrayList<QCL_AudioEntry> saveList = new ArrayList<>(fileList);
        if ( CommonResource.checkAndRemoveLocalFile(saveList) ) {
            String title = mActivity.getString(R.string.warning);
            String msg;
            if ( saveList.isEmpty() ) {
                msg = mActivity.getString(R.string.all_music_add_to_playlist_are_download_files);
                QBU_DialogManagerV2.showAlertDialog3(mActivity,
                        title,
                        msg,
                        android.R.drawable.ic_dialog_alert,
                        true,
                        null,
                        null,
                        null,
                        true,
                        false);
            } else {
                msg = mActivity.getString(R.string.str_skip_the_music_which_located_at_the_local_folder);
                QBU_DialogManagerV2.showAlertDialog3(mActivity,
                        title,
                        msg,
                        android.R.drawable.ic_dialog_alert,
                        true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(saveList != null && saveList.size()>0)
                                    mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
                            }
                        },
                        null,
                        null,
                        true,
                        false);
            }
        } else {
            if(saveList.size()>0)
                mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
        }
    }



    private void doRecoveryFileOperation(ArrayList<QCL_AudioEntry> fileList) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setFileOperationMode(2).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    private void doMoveToPrivateCollectionOperation(ArrayList<QCL_AudioEntry> fileList) {
        // The private collection page is flagged for refresh before the task runs, so it reloads
        // even if this page is left before the task finishes.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);

        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setFileOperationMode(4).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    private void doMoveToPublicAreaOperation(ArrayList<QCL_AudioEntry> fileList) {
        // The home songs page is flagged for refresh, as in the private collection move above.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);

        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setFileOperationMode(5).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    private void doRemovePlaylistSongsOperation(ArrayList<QCL_AudioEntry> fileList) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS;
        // With no detail item, an empty link ID is sent to the task.
        String playlistLinkID = (mSpecificDetailFileItem != null) ? mSpecificDetailFileItem.getLinkID() : "";

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setLinkID(playlistLinkID).
                setFileItemList(fileList).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }



    private void doDeleteOperation(ArrayList<QCL_AudioEntry> fileList) {
        OperationTaskDefineValue.ActionCode actionCode;
        int fileOperationType;
        int fileDeleteMode;

        // cases are ordinals of CommonDefineValue.FragmentCase
        switch (mFragmentPageCase.ordinal()) {
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 17:
            case 18:
            case 19:
            case 21:
            case 24:
            case 33:
            case 34:
                actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                // These cases also flag TRASH_CAN for refresh; case 20 uses a different operation
                // type and does not.
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.TRASH_CAN, true);
                fileOperationType = 1;
                fileDeleteMode = 0;
                break;

            case 20:
                actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                fileOperationType = 3;
                fileDeleteMode = 0;
                break;

            case 13:
                actionCode = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                fileDeleteMode = 10;
                // The default list mode is 10. It changes only when the version check does not
                // return 1 and the list has items. Then only the first entry's public value is
                // read ("1" gives 9, anything else 8), so a mixed selection takes the mode of its
                // first item.
                if ( (CommonResource.checkAPPVersionSupport(mActivity, 0) != 1) && (fileList.size() > 0) ) {
                    fileDeleteMode = fileList.get(0).getPublicValue().equals("1") ? 9 : 8;
                }
                fileOperationType = 0;
                break;

            case 14:
                actionCode = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                fileDeleteMode = 10;
                fileOperationType = 0;
                break;

            // The now-playing list is changed directly through the player manager, not through an
            // OperationAsyncTask. A null list clears the whole queue rather than removing selected
            // items. Either way the list is then fetched again.
            case 10:
                if (mPlayerManager == null) {
                    return;
                }

                if ( fileList != null ) {
                    mPlayerManager.deleteNowPlayingListItems(fileList, resultHandler);
                } else {
                    mPlayerManager.clearNowPlayingList();
                }
                doGetNowPlayingListOperation();
                return;

            // Pages not listed above ignore the delete request.
            default:
                return;
        }

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setListTypeMode(fileDeleteMode).
                setFileOperationMode(fileOperationType).
                setFileItemList(fileList).
                build();

        // This replaces any earlier task reference; the earlier task is not cancelled here.
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    private void doGetAdvancedTextSearchMoreListOperation(QCL_AudioEntry phoneticItem,
                                                          QtsMusicStationDefineValue.AdvancedTextSearchType advancedTextSearchType,
                                                          String queryKeyword, int currentPage, int pageSize,
                                                          QtsMusicStationDefineValue.MusicSortingType sortType,
                                                          QtsMusicStationDefineValue.SortingDirection sortMode) {
        String albumID = "";
        String artistID = "";
        // Only ALBUM_DETAIL and ARTIST_DETAIL fill an ID, one each. Other search types, or a null
        // item, send both IDs empty.
        if(phoneticItem != null) {
            if(advancedTextSearchType == QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL)
                albumID = phoneticItem.getLinkID();
            else if(advancedTextSearchType == QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL)
                artistID =phoneticItem.getLinkID();
        }

        OperationTaskParam taskParam = new OperationTaskParam.Builder().
                setCurrentPage(currentPage).
                setArtistID(artistID).
                setAlbumID(albumID).
                setPageSize(pageSize).
                setSortingType(sortType).
                setSortingDirection(sortMode).
                setQueryKeyword(queryKeyword).
                setAdvancedTextSearchType(advancedTextSearchType).
                build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_MORE_FILE_LIST);
    }

    // Region: Download Start
    protected void showDuplicateLocalPlaylistDialog(final ArrayList<QCL_AudioEntry> audioEntryList, final String oriTitle) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.widget_duplicate_local_playlist, null);
        final EditText renameEt = (EditText) dialogLayout.findViewById(R.id.et_local_playlist_rename);

        RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.radio_group_duplicate_local_playlist);
        if(radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.radio_local_playlist_create:
                            renameEt.setVisibility(View.VISIBLE);
                            renameEt.requestFocus();
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(renameEt, 0);
                            break;
                        case R.id.radio_local_playlist_append:
                            QCL_ScreenUtil.hideSoftInput(mActivity, renameEt.getWindowToken());
                            // INVISIBLE, not GONE, keeps the field's space so the dialog does not
                            // resize when switching options.
                            renameEt.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            });
        }


        DialogMessageDataBuilder dialogBuilder = (DialogMessageDataBuilder) (QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog));
        dialogBuilder.setTitle(mActivity.getString(R.string.local_playlist_exist))
                .setMessage(mActivity.getString(R.string.local_playlist_exist_message, StringUtil.cvtEmptyString(mActivity, oriTitle)))
                .setCustomView(dialogLayout)
                .setPositiveBtnStringResId(R.string.ok)
                .setNegativeBtnStringResId(R.string.cancel)
                .setShowPositiveBtn(true)
                .setShowNegativeBtn(true)
                .setCancelable(false)
                .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                    @Override
                    public void onShowDialog(final Dialog dialog) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button negativeBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        final Button finalPositiveBtn = positiveBtn;

                        // This replaces the button's listener after the dialog is shown, so a
                        // click no longer dismisses it automatically. That lets a failed name
                        // check keep the dialog open; every successful path must call dismiss
                        // itself.
                        positiveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int radioBtnId = radioGroup.getCheckedRadioButtonId();
                                // If no radio button is checked, OK does nothing and the dialog
                                // stays open.
                                switch (radioBtnId) {
                                    case R.id.radio_local_playlist_append:
                                        mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, oriTitle);
                                        dialog.dismiss();
                                    break;
                                    case R.id.radio_local_playlist_create:
                                        String newPlaylistName = renameEt.getText().toString();
                                        DownloadedAudioDatabaseManager databaseManager = new DownloadedAudioDatabaseManager(mActivity);
                                        String mediaPath  = FileListManagerUtil.getDownloadPath(mActivity);
                                        // The folder is ensured before the name checks, so it
                                        // exists even when validation rejects the name.
                                        FileListManagerUtil.ensureDownloadFolderExist(mActivity); //must ensure download music folder exist before downloading
                                        // Empty names and names already in the download folder's
                                        // playlists are rejected with a toast, and the dialog
                                        // stays open.
                                        if(newPlaylistName.isEmpty()) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_playlist_is_empty), Toast.LENGTH_SHORT);
                                            break;
                                        }
                                        if(databaseManager.hasPlaylistItem(mediaPath, newPlaylistName)) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.local_playlist_exist), Toast.LENGTH_LONG);
                                            break;
                                        }
                                        // The download is queued whether or not the playlist row
                                        // was created. Only a reported success closes the dialog.
                                        boolean isSuccess = databaseManager.createPlaylistItems(mediaPath, newPlaylistName, -1);
                                        mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, newPlaylistName);
                                        if(isSuccess) {
                                            dialog.dismiss();
                                        }
                                        break;
                                }
                            }
                        });
                        negativeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel still downloads, using the overload without a playlist
                                // name.
                                FileListManagerUtil.ensureDownloadFolderExist(mActivity); //must ensure download music folder exist before downloading
                                mPlayerManager.addToDownload(mActivity, audioEntryList, null, true);
                                dialog.dismiss();

                            }
                        });

                        // Pressing Done on the keyboard runs the same validation as tapping OK.
                        renameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                if(actionId == EditorInfo.IME_ACTION_DONE) {
                                    if(finalPositiveBtn != null) {
                                        finalPositiveBtn.performClick();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
    }

    /**
     * Asks for confirmation, then deletes the single item through the same page-based rules as a
     * multi-selection.
     */
    private void showDeleteFileDialog(final QCL_AudioEntry fileItem) {
        String title = getString(R.string.delete);
        String msg = getString(R.string.really_delete, fileItem.getName());
        QBU_DialogManagerV2.showAlertDialog3(mActivity,
                title,
                msg,
                android.R.drawable.ic_dialog_alert,
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
                        fileList.add(fileItem);
                        doDeleteOperation(fileList);
                    }
                },
                null,
                null,
                true,
                true);
    }

}
