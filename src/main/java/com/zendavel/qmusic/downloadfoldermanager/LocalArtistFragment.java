/*
 * Lists the artists in the download folder, filtered by the search keyword and ordered by the sort
 * direction, and expands chosen artists into their songs. A tap opens LocalArtistDetailFragment
 * for that artist. Multi-select and the detail buttons query songs by artist name through
 * mAudioFileManager, then play, queue, add to a playlist or delete them.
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

public class LocalArtistFragment extends BaseLocalFileFragment {
    public LocalArtistFragment() {
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_ARTIST;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String downloadFolderPath) {
        // getArtistList takes no sort type, so only mSortDirection orders the artists; mSortType
        // still orders the songs fetched later.
        return mAudioFileManager.getArtistList(downloadFolderPath, mSearchKeyword, mSortDirection, true);
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry entry, int position) {
        if (mActivity instanceof DownloadFolderManagerActivity) {
            LocalArtistDetailFragment addFragment = new LocalArtistDetailFragment();
            // The new page keeps this artist entry and lists that artist's albums.
            addFragment.setTargetArtist(entry);
            ((DownloadFolderManagerActivity)mActivity).addFragmentToMainContainer(addFragment, true);
        }
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.ARTIST;
    }

    @Override
    protected int getSortingTypeNamesId() {
        return R.array.artist_sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.artist_sorting_type_value_lists;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Returns false because this page has no user-defined order to store.
        return false;
    }

    @Override
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> playList, ArrayList<QCL_AudioEntry> shareList) {
        // The base call leaves the selected artists in shareList. They are moved to playList
        // before shareList is cleared and refilled with songs, so these steps must stay in this
        // order.
        super.loadMultiSelectedList(playList, shareList);
        playList.clear();
        playList.addAll(shareList);
        shareList.clear();
        for(int i=0;i<playList.size();i++) {
            QCL_AudioEntry artistEntry = playList.get(i);
            // Album and genre are null, so every song by the artist is fetched. Example: artists
            // with 3 and 5 songs give 2 entries in playList and 8 songs in shareList.
            ArrayList<QCL_AudioEntry> songList = mAudioFileManager.getSongList(mDownloadFolderPath, null, artistEntry.getArtist(), null, mSortType, mSortDirection);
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
            int btnId = (Integer)v.getTag();
            // Fetched on every click, before any permission check, in the current sort.
            final ArrayList<QCL_AudioEntry> fileList = mAudioFileManager.getSongList(mDownloadFolderPath, null, mDetailSelectedFileItem.getArtist(), null, mSortType, mSortDirection);
            // Adding to a playlist needs no storage permission; the other actions wait for the
            // permission callback and are dropped if it is refused.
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
                                    // Without download folder permission, the delete is recorded
                                    // in mDeleteFileList and mBtnId rather than run; otherwise all
                                    // of the artist's songs are deleted together.
                                    if(!CommonResource.hasDownloadFolderPermission(LocalArtistFragment.this, mActivity)){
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
