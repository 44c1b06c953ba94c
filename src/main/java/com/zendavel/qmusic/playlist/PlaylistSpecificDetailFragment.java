/*
 * Shows the tracks of one regular or smart playlist on top of CommonListGridFragment; the fragment
 * case given through setFragmentCase selects the menus, title, detail buttons and settings screen.
 * Download starts from the menu (whole list) or from multi-select (checked items), then passes
 * folder permission and storage permission before queuing. When folder permission is missing, the
 * list is parked in mDownloadFileList and replayed from onActivityResult. A full-list download
 * also records a local playlist under the playlist's title. Playlist settings open only after an
 * ownership and edit-permission check.
 */
package com.zendavel.qmusic.playlist;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class PlaylistSpecificDetailFragment extends CommonListGridFragment {

    /**
     * The multi-select menu differs between smart and regular playlists.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback(){
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();

            if(mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL){
                inflater.inflate(R.menu.smart_playlist_specific_detail_multi_select_menu, menu);
            }else{
                inflater.inflate(R.menu.playlist_specific_detail_multi_select_menu, menu);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return onActionModeItemSelected(mode, item);
        }

        private boolean onActionModeItemSelected(ActionMode mode, MenuItem item){
            int itemId = item.getItemId();
            switch (itemId){
                case R.id.action_download:
                    ArrayList<QCL_AudioEntry> downloadList = getCheckedItemList();
                    // An empty selection leaves action mode open but still reports the click as
                    // handled.
                    if(downloadList.size() <= 0)
                        break;
                    doDownloadPlaylist(downloadList);
                    if(mActionMode != null)
                        mActionMode.finish();
                    break;
                default:
                    return super.onActionItemClicked(mode, item);
            }

            return true;
        }
    };

    @Override
    public String getActionBarTitleString() {
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL){
            return getActivity().getString(R.string.smart_playlist);
        }else{
            return getActivity().getString(R.string.playlist);
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist_specific_detail_menu, menu);
        return;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_playlist_settings);
        if(item != null){
            // The settings item stays visible only when checkAPPVersionSupport returns 1.
            if(CommonResource.checkAPPVersionSupport(mActivity, 0) != 1){
                item.setVisible(false);
            }
        }
        super.doPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_download:
                // Menu download covers every loaded item, so doDownloadPlaylist treats it as a
                // whole-playlist download.
                doDownloadPlaylist(mFileList);
                return true;

            case R.id.action_playlist_settings:
                // mSpecificDetailFileItem is the entry for the playlist itself, whose title also
                // names the local playlist on download.
                startEditPlayListFragment(mSpecificDetailFileItem);
                return true;
        }

        return super.doOptionsItemSelected(item);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry info) {
        DetailFragment detailFragment = new DetailFragment(
                server,
                mFragmentPageCase,
                info,
                onDetailClickListener);

        detailFragment.addButton(Integer.valueOf(0));
        detailFragment.addButton(Integer.valueOf(1));
        detailFragment.addButton(Integer.valueOf(3));
        detailFragment.addButton(Integer.valueOf(4));

        // The extra button is added only for regular playlists, not smart ones.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL){
            detailFragment.addButton(Integer.valueOf(13));
        }

        mFragmentCallback.onDetailClicked(detailFragment);
    }

    @Override
    protected int getIdFragmentContentLayout(){
        return R.layout.fragment_audio_list_specific_detail;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only smart playlists reload on resume, and only when the shared refresh flag reports a
        // pending change.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL) {
            if (CommonResource.getPageRefreshFlag(mFragmentPageCase, true)) {
                forceRefreshUI();
            }
        }
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // get download permission
        if (requestCode == 102) {
            // Resumes a download deferred by doDownloadPlaylist, replaying mDownloadFileList once
            // a non-empty download path is returned.
            CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String newDownloadPath) {
                    if (newDownloadPath == null || newDownloadPath.isEmpty())
                        return;

                    doDownloadPlaylist(mDownloadFileList);
                }
            }, requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the download-folder permission UI adjust to the new configuration.
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
    }

    /**
     * Registers the multi-select callback and clears the smart-playlist refresh flag, so onResume
     * reloads only after the flag is set again.
     */
    public PlaylistSpecificDetailFragment(){
        setFragmentActionModeCallback(mActionModeCallback);
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL, false);
        mPageSize = 0;
    }

    /**
     * Must be called before use, because mFragmentPageCase drives menus, titles, refresh and which
     * settings fragment opens.
     */
    public void setFragmentCase(CommonDefineValue.FragmentCase fragmentCase){
        init(fragmentCase);
    }

    private void startEditPlayListFragment(QCL_AudioEntry parentInfo) {
        try {
            boolean isEditEnable = false;
            String userID = CommonResource.getUserID();
            String userName = CommonResource.getUserName();
            String owner = parentInfo.getOwner();
            // Editing is allowed when the owner is empty or null, equals the user ID ignoring
            // case, or the user name is exactly "admin"; otherwise only when editbyo is "0"
            // (anyone). Example: owner "bob", a different user and editbyo "1" show the warning
            // instead.
            if (owner == null || owner.equals("") || owner.equalsIgnoreCase(userID) || (userName != null && userName.equals("admin"))) {
                isEditEnable = true;
            } else {
                String editBy = parentInfo.getEditbyo();
                if (editBy != null && editBy.equals("0")) {
                    isEditEnable = true;
                } else {
                    Resources resource = mActivity.getResources();
                    String title = resource.getString(R.string.warning);
                    String msg = resource.getString(R.string.you_do_not_have_permission_to_perform_this_action);
                    QBU_DialogManagerV2.showAlertDialog3(mActivity, title, msg, android.R.drawable.ic_dialog_alert, true, null ,null, null, true, false);
                }
            }

            if (isEditEnable == true) {
                PlaylistSettingFragment playlistSettingFragment = null;

                // The settings screen type follows the playlist type and receives the same entry,
                // which it later updates in place.
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL){
                    playlistSettingFragment = new EditSmartPlaylistFragment();
                } else {
                    playlistSettingFragment = new EditPlaylistFragment();
                }

                playlistSettingFragment.setInfo(parentInfo);

                // The settings screen opens only when the host activity is a QBU_Toolbar.
                if(mActivity instanceof QBU_Toolbar)
                    ((QBU_Toolbar)mActivity).replaceFragmentToMainContainer(playlistSettingFragment, true);
            }
        } catch (Exception ex) {
            // Any failure during the check or navigation is only logged.
            DebugLog.log(ex);
        }
    }

    private void doDownloadPlaylist(final ArrayList<QCL_AudioEntry> downloadList) {
        // Without folder permission the list is kept for onActivityResult and nothing is queued
        // now.
        if (!CommonResource.hasDownloadFolderPermission(this, mActivity)) {
            mDownloadFileList = downloadList;
            return;
        }
        FileListManagerUtil.ensureDownloadFolderExist(mActivity);

        CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean result) {
                // A denied permission or a missing player manager queues nothing.
                if(result && mPlayerManager != null){
                    // A list as long as mFileCount counts as the whole playlist, e.g. 20 of 20
                    // items creates a local playlist, while 5 of 20 is a plain download.
                    if (downloadList.size() == mFileCount) {
                        String playlistName = mSpecificDetailFileItem.getTitle();
                        DownloadedAudioDatabaseManager dbManager = new DownloadedAudioDatabaseManager(mActivity);
                        String downloadPath = FileListManagerUtil.getDownloadPath(mActivity);

                        // If a local playlist with this title already exists under the download
                        // path, the user is asked about the duplicate and nothing is queued here.
                        if (dbManager.hasPlaylistItem(downloadPath, playlistName)) {
                            showDuplicateLocalPlaylistDialog(downloadList, playlistName);
                            return;
                        }

                        dbManager.createPlaylistItems(downloadPath, playlistName, -1);
                        mPlayerManager.addToDownload(mActivity, downloadList, null, true, true, playlistName);
                    } else
                        mPlayerManager.addToDownload(mActivity, downloadList, null, true);
                }
            }
        });
    }
}
