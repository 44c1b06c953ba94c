/*
 * Lists the local song files under the selected folder path, with optional keyword search, and
 * lets the user play, queue, add to a playlist, rename or delete them. Tap playback and most
 * detail-sheet actions first pass a storage permission check. Delete and rename then also need
 * download-folder permission, and when it is missing they record the pending button id in mBtnId,
 * and for delete the file list in mDeleteFileList, without acting. Playback from a tap also
 * depends on the player's output mode.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.view.View;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class LocalSongFragment extends BaseLocalFileFragment {

    /**
     * Tags the shared base fragment with the local-song page case, which is also passed to the
     * DetailFragment built in createDetailFragment.
     */
    public LocalSongFragment() {
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_SONG;
    }

    @Override
    protected void onSingleItemClicked(final QCL_AudioEntry clickedItem, final int position) {
        // A tap does nothing until storage permission is granted, and entries of type "Folder" are
        // ignored even then.
        CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean on) {
                if(on) {
                    DebugLog.log("clickedItem.getName(): " + clickedItem.getName());
                    if (!clickedItem.getType().equals("Folder")) {
                        // playback is only allowed in output modes 0 and 4
                        if (mPlayerManager.getOutputMode() != AudioPlayerService.OUTPUTMODE_STREAMING && mPlayerManager.getOutputMode() != AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                            actionInhibitToastMessage();
                        } else {
                            // The whole visible list is turned into a now-playing list,
                            // getFileListToNowPlaying picks from it using the tapped position, and
                            // playback starts at index 0 of that result with the mini player made
                            // visible.
                            ArrayList<QCL_AudioEntry> newFileList = createNowPlayingList(mFileList);
                            ArrayList<QCL_AudioEntry> playFileList = CommonResource.getFileListToNowPlaying(newFileList, position);
                            mPlayerManager.playbackFileList(mActivity, playFileList, 0, null, true);
                            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String selectedPath) {
        // A keyword switches to the manager's search variant; otherwise the full listing of
        // selectedPath is returned, and both use the current sort type and direction.
        if(mSearchKeyword != null) {
            return mAudioFileManager.getSongList(selectedPath, mSearchKeyword, mSortType, mSortDirection);
        }else{
            return mAudioFileManager.getSongList(selectedPath, mSortType, mSortDirection);
        }
    }

    @Override
    protected int getSortingTypeValuesId()
    {
        return R.array.music_sorting_type_value_lists;
    }

    @Override
    protected int getSortingTypeNamesId()
    {
        return R.array.music_sorting_type_name_lists;
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType()
    {
        // Starts in DEFAULT order when drag-and-drop is supported, otherwise in file-name order.
        if (isSupportDragDrop)
            return QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        else
            return QtsMusicStationDefineValue.MusicSortingType.FILE_NAME;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Does no reordering work here and reports false.
        return false;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry mDetailSelectedFileItem)
    {

        // The detail fragment gets a copy of the field mDetailSelectedFileItem; the button ids
        // added below must match the cases in onDetailClickEvent.
        DetailFragment detailFragment = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(this.mDetailSelectedFileItem), onDetailClickEvent);
        // play now, add to now playing, add to playlist, rename, delete
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(14);
        detailFragment.addButton(7);
        detailFragment.addButton(8);
        return detailFragment;

    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int btnId = (Integer)v.getTag();
            final ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
            // A copy of the selected entry in a one-element list serves add to playlist, add to
            // now playing and delete, while play now uses the whole visible list.
            fileList.add(new QCL_AudioEntry(mDetailSelectedFileItem));

            // Adding to a playlist skips the storage permission check.
            if(btnId == 14) // add to playlist
            {
                openChoicePlaylistFragment(fileList);
            }
            else {
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean permissionStatus) {
                        if (permissionStatus) {
                            switch (btnId) {
                                case 0: // play now
                                    // Play now starts from mDetailSelectedFileItemPosition within
                                    // mFileList, so that stored position must still match the list
                                    // on screen.
                                    ArrayList<QCL_AudioEntry> playList = CommonResource.getFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                                    doPlayAudioList(playList);
                                    break;
                                case 1: // add to now playing
                                    doAddToNowPlaying(fileList);
                                    break;
                                case 8: // delete
                                    // Without download-folder permission, delete stores the file
                                    // list and button id 8 and shows no dialog; rename below
                                    // stores only id 7.
                                    if (!CommonResource.hasDownloadFolderPermission(LocalSongFragment.this, mActivity)) {
                                        mDeleteFileList = fileList;
                                        mBtnId = 8;
                                    } else {
                                        showDeleteFileDialog(fileList);
                                    }
                                    break;
                                case 7: // rename
                                    if (!CommonResource.hasDownloadFolderPermission(LocalSongFragment.this, mActivity)) {
                                        mBtnId = 7;
                                    } else
                                        showRenameFileDialog(true);
                                    break;
                            }
                        }
                    }
                });
            }
        }
    };
}
