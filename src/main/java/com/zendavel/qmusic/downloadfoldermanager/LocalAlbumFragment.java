/*
 * Lists the albums in the download folder, filtered by the search keyword and ordered by the
 * current sort fields, and turns chosen albums into song lists. A tap opens an album detail page.
 * A multi-selection or a detail button first queries each chosen album's songs by album name
 * through mAudioFileManager, then plays, queues, adds to a playlist or deletes them.
 * getTargetArtistString is the hook that lets subclasses narrow these song queries to one artist.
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

public class LocalAlbumFragment extends BaseLocalFileFragment {
    public LocalAlbumFragment() {
        // Marks this page as the album list; createDetailFragment passes this value on to
        // DetailFragment.
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_ALBUM;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String downloadFolderPath) {
        // The artist argument is null, so albums of all artists are listed, with the search
        // keyword and both sort fields applied.
        return mAudioFileManager.getAlbumList(downloadFolderPath, null, mSearchKeyword, mSortType, mSortDirection, true);
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry entry, int position) {
        // Outside DownloadFolderManagerActivity a tap does nothing, since only that activity is
        // asked to show the new page.
        if (mActivity instanceof DownloadFolderManagerActivity) {
            LocalAlbumDetailFragment addFragment = new LocalAlbumDetailFragment();
            // Only the album entry is handed over here; LocalArtistDetailFragment also passes an
            // artist string at this point.
            addFragment.setTargetAlbumEntry(entry);
            ((DownloadFolderManagerActivity)mActivity).addFragmentToMainContainer(addFragment, true);
        }
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.ALBUM;
    }

    @Override
    protected int getSortingTypeNamesId() {
        return R.array.album_sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.album_sorting_type_value_lists;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Returns false because album entries have no stored order to rewrite; only the playlist
        // detail page saves a new order.
        return false;
    }

    @Override
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> playList, ArrayList<QCL_AudioEntry> shareList) {
        // Order matters: shareList must be copied into playList before it is cleared. Afterwards
        // playList holds the selected album entries and shareList holds every song of those
        // albums, queried by album name (and the page's artist, if any) in the current sort.
        super.loadMultiSelectedList(playList, shareList);
        playList.clear();
        playList.addAll(shareList);
        shareList.clear();
        // Example: two selected albums with 4 and 6 songs leave playList holding the 2 album
        // entries and shareList holding 10 songs, album by album in playList order.
        for(int i=0;i<playList.size();i++) {
            QCL_AudioEntry albumEntry = playList.get(i);
            ArrayList<QCL_AudioEntry> songList = mAudioFileManager.getSongList(mDownloadFolderPath, albumEntry.getAlbum(), getTargetArtistString(), null, mSortType, mSortDirection);
            shareList.addAll(songList);
        }
    }

    /**
     * The artist whose albums the page lists, or null when it lists albums by every artist.
     */
    protected String getTargetArtistString() {
        return null;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry entry) {
        // The view is built from a new entry made from mDetailSelectedFileItem, and
        // onDetailClickEvent handles its buttons.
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
            // Songs are queried once by album name (and the page's artist, if any), before any
            // permission check, so every button acts on the same list.
            final ArrayList<QCL_AudioEntry> fileList = mAudioFileManager.getSongList(mDownloadFolderPath, mDetailSelectedFileItem.getAlbum(), getTargetArtistString(), null, mSortType, mSortDirection);
            // Adding to a playlist (14) skips the storage permission check; the other buttons run
            // only when the permission is granted and do nothing if it is refused.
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
                                    // Without download folder permission, the list and button id
                                    // are kept in the inherited mDeleteFileList and mBtnId instead
                                    // of deleting now; with it, the album's songs are deleted as a
                                    // group.
                                    if(!CommonResource.hasDownloadFolderPermission(LocalAlbumFragment.this, mActivity)){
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
