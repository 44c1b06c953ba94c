/*
 * Lists the genres in the download folder, filtered by the search keyword and ordered by the sort
 * direction, and expands chosen genres into their songs. A tap opens LocalGenreDetailFragment for
 * that genre. Multi-select and the detail buttons query songs by genre through mAudioFileManager,
 * then play, queue, add to a playlist or delete them.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.view.View;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class LocalGenreFragment extends BaseLocalFileFragment {
    public LocalGenreFragment() {
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_GENRE;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String downloadFolderPath) {
        // No sort type is passed, so only mSortDirection orders the genres; mSortType applies to
        // the songs fetched later.
        return mAudioFileManager.getGenreList(downloadFolderPath, mSearchKeyword, mSortDirection, true);
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry entry, int position) {
        if (mActivity instanceof DownloadFolderManagerActivity) {
            LocalGenreDetailFragment addFragment = new LocalGenreDetailFragment();
            // The detail page loads songs by this entry's genre.
            addFragment.setTargetGenreEntry(entry);
            ((DownloadFolderManagerActivity)mActivity).addFragmentToMainContainer(addFragment, true);
        }
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.GENRE;
    }

    @Override
    protected int getSortingTypeNamesId() {
        return R.array.genre_sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.genre_sorting_type_value_lists;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Returns false because genre entries have no user-defined order to save.
        return false;
    }

    @Override
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> playList, ArrayList<QCL_AudioEntry> shareList) {
        // The selected genres arrive in shareList from the base call. They move to playList before
        // shareList is cleared and refilled with songs.
        super.loadMultiSelectedList(playList, shareList);
        playList.clear();
        playList.addAll(shareList);
        shareList.clear();
        for(int i=0;i<playList.size();i++) {
            QCL_AudioEntry albumEntry = playList.get(i);
            // Album and artist are null, so every song of the genre is fetched. Example: genres
            // with 7 and 2 songs give 9 songs in shareList, grouped genre by genre.
            ArrayList<QCL_AudioEntry> songList = mAudioFileManager.getSongList(mDownloadFolderPath, null, null, albumEntry.getGenre(), mSortType, mSortDirection);
            shareList.addAll(songList);
        }
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry entry) {
        DetailFragment detail = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);
        // play, add to now playing, add to playlist, delete
        detail.addButton(0);
        detail.addButton(1);
        detail.addButton(14);
        detail.addButton(8);
        return detail;
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Declared final because the permission callback below reads it.
            final int btnId = (Integer)v.getTag();
            final ArrayList<QCL_AudioEntry> fileList = mAudioFileManager.getSongList(mDownloadFolderPath, null, null, mDetailSelectedFileItem.getGenre(), mSortType, mSortDirection);
            // Adding to a playlist skips the storage permission check; the other buttons act only
            // after it is granted.
            if(btnId == 14) {
                openChoicePlaylistFragment(fileList);
            } else {
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean grant) {
                        if (grant) {
                            switch (btnId) {
                                case 0:
                                    doPlayAudioList(fileList);
                                    break;
                                case 1:
                                    doAddToNowPlaying(fileList);
                                    break;
                                case 8:
                                    // Without download folder permission, the list and id 8 are
                                    // stored in the inherited fields instead of deleting now;
                                    // otherwise the genre's songs are deleted as a group.
                                    if(!CommonResource.hasDownloadFolderPermission(LocalGenreFragment.this, mActivity)){
                                        mDeleteFileList = fileList;
                                        mBtnId = 8;
                                    }
                                    else
                                        doDeleteGroupList(fileList);
                                    break;
                            }
                        }
                    }
                });
            }
        }
    };
}
