/*
 * Shows and edits the songs of one stored playlist, which is found by the target entry's name.
 * Songs are loaded with getSongListFromPlaylist, can be reordered by dragging, and the new order
 * is saved with changeSongOrderInPlaylist. Songs can be removed from the playlist through the
 * multi-select menu or the detail view. A successful removal reloads the list and ends action
 * mode.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class LocalPlaylistDetailFragment extends LocalSongFragment {
    private QCL_AudioEntry mTargetPlaylist = null;

    public LocalPlaylistDetailFragment() {
        // Enables drag and drop; changeSongOrderInBackground then writes the new order back to the
        // playlist.
        isSupportDragDrop = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public String getActionBarTitleString() {
        if(mTargetPlaylist!=null){
            return StringUtil.cvtEmptyString(getContext(), mTargetPlaylist.getName());
        }
        return super.getActionBarTitleString();
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String downloadFolderPath) {
        if(mTargetPlaylist != null){
            // Songs come in the current sort order; with no target playlist an empty list is
            // shown.
            return mAudioFileManager.getSongListFromPlaylist(mDownloadFolderPath, mTargetPlaylist.getName(), mSortType, mSortDirection);
        }
        else
            return new ArrayList<>();
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Saves the current mFileList order under the playlist name and returns that call's
        // result; with no playlist there is nothing to save, so it returns false.
        if(mTargetPlaylist != null)
            return mAudioFileManager.changeSongOrderInPlaylist(mTargetPlaylist.getName(), mFileList);
        else
            return false;
    }

    public void setTargetPlaylist(QCL_AudioEntry playlist) {
        mTargetPlaylist = playlist;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry entry) {
        DetailFragment detail = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);
        // play, add to now playing, add to playlist, remove from playlist, rename
        detail.addButton(0);
        detail.addButton(1);
        detail.addButton(14);
        detail.addButton(13);
        detail.addButton(7);
        return detail;
    }

    @Override
    protected boolean onActionModeItemClicked(ActionMode mode, MenuItem item) {
        // The base class handles its own menu items first; only an item it leaves unhandled is
        // checked for removal here.
        boolean result = super.onActionModeItemClicked(mode, item);
        if(!result) {
            ArrayList<QCL_AudioEntry> playList = new ArrayList<>();
            ArrayList<QCL_AudioEntry> shareList = new ArrayList<>();
            switch (item.getItemId()) {
                default:
                    break;
                case R.id.action_remove_from_the_playlist:
                    // Fills shareList through the inherited loadMultiSelectedList; only shareList
                    // is passed on to the removal.
                    loadMultiSelectedList(playList, shareList);
                    doRemoveFromPlaylist(shareList);
                    // Reports the item as handled even when the removal itself fails.
                    result = true;
                    break;
            }
        }
        return result;
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int btnId = (Integer)v.getTag();
            final ArrayList<QCL_AudioEntry> fileList = new ArrayList<QCL_AudioEntry>();
            // A copy of the selected song; add to now playing, add to playlist and remove act on
            // this one entry.
            fileList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
            switch (btnId) {
                default:
                    break;
                case 14:
                    openChoicePlaylistFragment(fileList);
                    break;
                case 0:
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean grant) {
                            if (grant) {
                                // Playing uses the whole page list rather than the single entry,
                                // passing mFileList and the selected position to
                                // getFileListToNowPlaying.
                                ArrayList<QCL_AudioEntry> playList = CommonResource.getFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                                doPlayAudioList(playList);
                            }
                        }
                    });
                    break;
                case 1:
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean grant) {
                            if (grant)
                                doAddToNowPlaying(fileList);
                        }
                    });
                    break;
                case 13:
                    // Removal, like adding to a playlist, runs without a storage permission check.
                    doRemoveFromPlaylist(fileList);
                    break;
                case 7:
                    // Renaming runs only after the storage permission is granted.
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean grant) {
                            if (grant)
                                showRenameFileDialog(true);
                        }
                    });
                    break;
            }
        }
    };

    protected void doRemoveFromPlaylist(ArrayList<QCL_AudioEntry> shareList) {
        // Refreshes the list and leaves action mode only when removal succeeds; on failure, the
        // list and the selection stay as they are.
        if(mAudioFileManager.removePlaylistItems(mTargetPlaylist.getName(), shareList)) {
            updateMediaList(true);
            finishActionMode();
        }
    }

    @Override
    protected void showNoFileView() {
        // The base view is shown first and this text is set after it, so the playlist message is
        // the one displayed.
        super.showNoFileView();
        TextView tv = (TextView)mRootView.findViewById(R.id.tv_no_file);
        tv.setText(R.string.there_is_no_music_in_this_playlist);
    }

    @Override
    protected int getActionModeMenuId() {
        // This menu is separate from the other local pages' menu; its items reach
        // onActionModeItemClicked above.
        return R.menu.local_playlist_detail_multi_select_menu;
    }
}
