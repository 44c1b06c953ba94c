/*
 * Lists either regular or smart playlists, depending on the page case, and carries out the actions
 * picked for one playlist in its detail panel. The detail buttons go to
 * onPlaylistFileInfoClickListener. Play, queue and download first fetch the playlist's tracks with
 * an OperationAsyncTask and then act on the result. Edit and delete are allowed only after an
 * ownership check against the current user ID and the "admin" user name. A finished delete posts
 * message 1 to mHandler, which reloads the list. A download that still lacks download-folder
 * permission keeps its playlist and track list in two fields, so onActivityResult can resume it
 * for request 102.
 */
package com.zendavel.qmusic.playlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class PlaylistFragment extends CommonListGridFragment {

    /**
     * Track list of a download that is waiting for download-folder permission; it is set only by
     * doDownload and read back in onActivityResult.
     */
    private QCL_AudioListInfo mDownloadAudioListInfo;
    /**
     * Playlist entry of that waiting download; its title becomes the local playlist name once the
     * download resumes.
     */
    private QCL_AudioEntry mDownloadSpecificFileItem;

    /**
     * Only menu creation is overridden here; the rest of the action mode handling comes from
     * ActionModeCallback.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.playlist_multi_select_menu, menu);
            return true;
        }
    };

    // Button ids: 0 play, 1 add to now playing, 2 edit, 3 download, 8 delete
    private View.OnClickListener onPlaylistFileInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the button id that createDetailFragment registered, so this switch and
            // the addButton calls must use the same numbers.
            int btnID = (Integer) v.getTag();
            switch (btnID) {
                // Play, queue and download share one path: the tracks are fetched first, and btnID
                // is carried into the task callback so it can pick the action once the result
                // arrives. Ids that are not listed do nothing.
                case 3:
                case 1:
                case 0:
                    doGetPlaylistSpecificDetailOperation(mDetailSelectedFileItem, btnID);
                    break;
                case 2:
                    startEditPlayListActivity(mDetailSelectedFileItem);
                    break;
                case 8:
                    showDeleteFileDialog(mDetailSelectedFileItem);
                    break;

            }
        }
    };

    /**
     * The action mode callback is registered in the constructor, so it is already in place before
     * the fragment is attached.
     */
    public PlaylistFragment() {
        super();
        setFragmentActionModeCallback(mActionModeCallback);
    }

    /**
     * Returning true makes the base class build the options menu through doCreateOptionsMenu.
     */
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    protected boolean init(ViewGroup container) {
        super.init(container);

        /***** Chop off the file structure *****/
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        /***** Chop off the file structure *****/

        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        // Reuses the shared audio list layout; init then hides its path bar.
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    public String getActionBarTitleString() {
        // Any page case other than SMART_PLAYLIST gets the plain playlist title.
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST)
            return getActivity().getString(R.string.smart_playlist);
        else
            return getActivity().getString(R.string.playlist);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu holds both create actions, and the one that does not match the page is removed.
        // If the page case is neither of the two, both actions stay.
        inflater.inflate(R.menu.playlist_menu, menu);

        if (mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST) {
            menu.removeItem(R.id.action_create_smart_playlist);
        } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST) {
            menu.removeItem(R.id.action_create_playlist);
        }

        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Only the two create actions are handled here; every other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.action_create_playlist:
                createPlaylist();
                return true;
            case R.id.action_create_smart_playlist:
                createSmartPlaylist();
                return true;
            default:
                return super.doOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The refresh flag is checked on every resume, and enterRefreshEvent is fired with a null
        // view to reload the list.
        if (CommonResource.getPageRefreshFlag(mFragmentPageCase, true)) {
            enterRefreshEvent.onClick(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 102: download folder permission request
        if (requestCode == 102) {
            // Only request 102 is handled; other results are ignored here. The resumed download
            // uses the two stored fields, and it runs only when a non-empty folder location comes
            // back.
            CommonResource.downloadFolderPermissionActivityResult(this.getContext(), mActivity, new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String downloadFolderLocation) {
                    if (downloadFolderLocation != null && !downloadFolderLocation.isEmpty()) {
                        doDownload(mDownloadSpecificFileItem, mDownloadAudioListInfo);
                    }
                }
            }, requestCode, resultCode, data);
        }
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry audioEntry) {
        // The five buttons added here are the same ids that onPlaylistFileInfoClickListener
        // switches on.
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, audioEntry, onPlaylistFileInfoClickListener);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(2);
        detailFragment.addButton(3);
        detailFragment.addButton(8);

        mFragmentCallback.onDetailClicked(detailFragment);
    }

    public void setFragmentCase(CommonDefineValue.FragmentCase fragmentCase) {
        // The page case is set through the init overload that takes a FragmentCase.
        init(fragmentCase);
    }

    /**
     * Editing is allowed when the owner is null or empty, matches the user ID ignoring case, or
     * the user name is exactly "admin", or when editbyo is "0". For example, with owner "A", user
     * ID "B", user name "B" and editbyo "1", the warning dialog is shown. Any exception is logged
     * and swallowed.
     */
    private void startEditPlayListActivity(QCL_AudioEntry selectPlaylistEntry) {
        try {
            String userId = CommonResource.getUserID();
            String userName = CommonResource.getUserName();
            String owner = selectPlaylistEntry.getOwner();
            boolean bCanEdit = true;
            if ((owner != null) && !owner.equals("") && !owner.equalsIgnoreCase(userId)) {
                if ((userName == null) || !userName.equals("admin")) {

                    String editbyo = selectPlaylistEntry.getEditbyo();
                    if (editbyo == null) {
                        bCanEdit = false;
                    } else if (!editbyo.equals("0")) {
                        bCanEdit = false;
                    }
                }
            }

            if (bCanEdit) {
                PlaylistSettingFragment playlistSettingFragment;
                // Smart playlists open their own edit screen; every other page case uses the
                // regular editor.
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST) {
                    playlistSettingFragment = new EditSmartPlaylistFragment();
                } else
                    playlistSettingFragment = new EditPlaylistFragment();
                playlistSettingFragment.setInfo(selectPlaylistEntry);
                // The editor is shown only when the activity is a QBU_Toolbar; otherwise nothing
                // happens.
                if (mActivity instanceof QBU_Toolbar)
                    ((QBU_Toolbar) mActivity).replaceFragmentToMainContainer(playlistSettingFragment, true);

            } else {
                String warningTitle = mActivity.getResources().getString(R.string.warning);
                String msg = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                QBU_DialogManagerV2.showAlertDialog3(mActivity, warningTitle, msg, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

    }

    /**
     * Deletion uses the same owner and "admin" test as editing but does not look at editbyo, so a
     * playlist open to others for editing still cannot be deleted by them.
     */
    private void doDeletePlaylist(QCL_AudioEntry selectPlaylistEntry) {
        try {
            String userId = CommonResource.getUserID();
            String userName = CommonResource.getUserName();
            String owner = selectPlaylistEntry.getOwner();
            boolean bCanDelete = true;

            if ((owner != null) && !owner.equals("") && !owner.equalsIgnoreCase(userId)) {
                if ((userName == null) || !userName.equals("admin")) {
                    bCanDelete = false;
                }
            }

            if (!bCanDelete) {
                String warningTitle = mActivity.getResources().getString(R.string.warning);
                String msg = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                QBU_DialogManagerV2.showAlertDialog3(mActivity, warningTitle, msg, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            } else {
                ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<>();
                fileItemList.add(selectPlaylistEntry);

                OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                // The list type starts at 8. It becomes 10 when checkAPPVersionSupport returns 1,
                // or else 9 when the playlist's public value is "1". For example, a public
                // playlist with a version check result of 0 is sent with 9.
                int listTypeMode = 8;
                if (CommonResource.checkAPPVersionSupport(mActivity, 0) == 1)
                    listTypeMode = 10;
                else if (selectPlaylistEntry.getPublicValue().equals("1"))
                    listTypeMode = 9;

                OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                        .setListTypeMode(listTypeMode)
                        .setFileItemList(fileItemList)
                        .build();

                OperationTaskCallback operationTaskCallback = new OperationTaskCallback() {
                    @Override
                    public void onPreparing() {
                        // The progress dialog opened here is closed in both onCompleted and
                        // onCancelled.
                        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                    }

                    @Override
                    public void onCompleted(OperationTaskResult operationTaskResult) {
                        // The list is reloaded through mHandler instead of directly, so the
                        // refresh runs in handleMessage.
                        QBU_DialogMgr.getInstance().closeDialog();
                        // 1: reload the list
                        mHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onCancelled() {
                        QBU_DialogMgr.getInstance().closeDialog();
                    }
                };
                // The new task replaces whatever mOperationTask referred to before.
                mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, operationTaskCallback);
                mOperationTask.execute(actionCode);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void doGetPlaylistSpecificDetailOperation(final QCL_AudioEntry selectPlaylistEntry, final int itemID) {
        // With a null entry the link ID stays empty, and the request is still sent.
        String linkID = "";
        if (selectPlaylistEntry != null)
            linkID = selectPlaylistEntry.getLinkID();

        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL;
        OperationTaskParam.Builder operationTaskParamBuilder = new OperationTaskParam.Builder()
                .setListTypeMode(10)
                .setLinkID(linkID);

        // downloads are not sorted
        if (itemID != 3) {
            // The sort order is taken from the settings saved for the playlist detail page, not
            // from this list page.
            SortSetting sortSetting = getSortSettingByPage(CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL);
            operationTaskParamBuilder.setSortingType(sortSetting.type)
                    .setSortingDirection(sortSetting.direction);
        }

        OperationTaskParam operationTaskParam = operationTaskParamBuilder.build();

        OperationTaskCallback operationTaskCallback = new OperationTaskCallback() {
            @Override
            public void onPreparing() {
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }

            @Override
            public void onCompleted(OperationTaskResult operationTaskResult) {
                // The dialog is closed first. If the result has no track list or there is no
                // player manager, nothing else happens.
                QBU_DialogMgr.getInstance().closeDialog();
                QCL_AudioListInfo audioListInfo = operationTaskResult.getAudioListInfo();
                if (audioListInfo != null && mPlayerManager != null) {
                    // Play and queue use this converted list, while download passes the raw
                    // audioListInfo.
                    ArrayList<QCL_AudioEntry> fileItemList = CommonResource.getFileListToNowPlaying(audioListInfo.getAudioEntryList(), 0);
                    switch (itemID) {
                        case 3:
                            doDownload(selectPlaylistEntry, audioListInfo);
                            break;
                        case 1:
                            mPlayerManager.addToNowPlayingList(mActivity, fileItemList, null, true);
                            // The mini player is shown only when at least one track was queued.
                            if (fileItemList != null && fileItemList.size() > 0)
                                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                            break;
                        case 0:
                            mPlayerManager.playbackFileList(mActivity, fileItemList, 0, null, true);
                            if (fileItemList != null && fileItemList.size() > 0)
                                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                            break;
                    }
                }
            }

            @Override
            public void onCancelled() {
                QBU_DialogMgr.getInstance().closeDialog();
            }
        };
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, operationTaskParam, operationTaskCallback);
        mOperationTask.execute(actionCode);

    }

    private void doDownload(final QCL_AudioEntry specificFileItem, final QCL_AudioListInfo audioListInfo) {
        // There are two permission layers. Without download-folder permission, the arguments are
        // stored and the method returns, and it resumes from onActivityResult. With that
        // permission, storage permission is still checked, and the work runs in its callback.
        if (!CommonResource.hasDownloadFolderPermission(this, mActivity)) {
            mDownloadSpecificFileItem = specificFileItem;
            mDownloadAudioListInfo = audioListInfo;
            return;
        }
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isPermissionOK) {
                if (isPermissionOK) {
                    if (mPlayerManager != null) {
                        // The playlist title, after cvtEmptyString, is the key for the local
                        // playlist record; the duplicate check and the created record both use it.
                        String playlistName = StringUtil.cvtEmptyString(mActivity, specificFileItem.getTitle());
                        DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mActivity);
                        String downloadPath = FileListManagerUtil.getDownloadPath(mActivity);
                        FileListManagerUtil.ensureDownloadFolderExist(mActivity);
                        // If a local playlist with this name already exists under the download
                        // path, the duplicate dialog is shown and nothing is created or downloaded
                        // here.
                        boolean hasPlaylistItem = downloadedAudioDatabaseManager.hasPlaylistItem(downloadPath, playlistName);
                        if (hasPlaylistItem) {
                            showDuplicateLocalPlaylistDialog(audioListInfo.getAudioEntryList(), playlistName);
                        } else {
                            // The local playlist record is created before the downloads are queued
                            // under the same name.
                            downloadedAudioDatabaseManager.createPlaylistItems(downloadPath, playlistName, -1);
                            mPlayerManager.addToDownload(mActivity, audioListInfo.getAudioEntryList(), null, true, true, playlistName);
                        }
                    }
                }
            }
        };
        CommonResource.checkStoragePermission(mActivity, permissionCallback);
    }

    private void createPlaylist() {
        try {
            Bundle bundle = new Bundle();
            // "last_page" tells the new playlist screen which page it was opened from, and
            // mFileList passes along the current list.
            bundle.putSerializable("last_page", CommonDefineValue.FragmentCase.PLAYLIST);
            NewPlaylistFragment newPlaylistFragment = new NewPlaylistFragment();
            newPlaylistFragment.setInfo(mFileList, null);
            newPlaylistFragment.setArguments(bundle);
            if (mActivity instanceof QBU_Toolbar)
                ((QBU_Toolbar) mActivity).replaceFragmentToMainContainer(newPlaylistFragment, true);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void createSmartPlaylist() {
        try {
            // Unlike createPlaylist, the smart playlist screen gets no arguments or list.
            NewSmartPlaylistFragment newPlaylistFragment = new NewSmartPlaylistFragment();
            if (mActivity instanceof QBU_Toolbar)
                ((QBU_Toolbar) mActivity).replaceFragmentToMainContainer(newPlaylistFragment, true);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void showDeleteFileDialog(final QCL_AudioEntry deletedFileItem) {
        // A null entry shows no dialog.
        if (deletedFileItem == null)
            return;

        final QCL_AudioEntry fileItem = deletedFileItem;
        String name = fileItem.getName();
        String title = mActivity.getString(R.string.delete);
        name = StringUtil.cvtEmptyString(mActivity, name);
        // An empty name is first converted by cvtEmptyString, so the confirmation text always has
        // a value to show.
        String message = mActivity.getString(R.string.really_delete, name);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before the delete starts, and the ownership check runs only
                // after the user confirms, inside doDeletePlaylist.
                QBU_DialogMgr.getInstance().closeDialog();
                doDeletePlaylist(fileItem);
            }
        };
        QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, onClickListener, null, null, true, true);
    }

    /**
     * The Handler is built without an explicit Looper, so it uses the looper of the thread that
     * creates the fragment.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages are acted on only on the main looper; otherwise they are consumed and
            // dropped, because the method still returns true.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 1:
                        // What 1 is the reload request sent after a delete, and it reuses the same
                        // refresh path as onResume.
                        enterRefreshEvent.onClick(null);
                        break;
                }
            }
            return true;
        }
    });

}
