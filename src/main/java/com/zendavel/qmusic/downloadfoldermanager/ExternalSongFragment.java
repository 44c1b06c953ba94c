/*
 * Builds the song list for an external folder by reconciling two local song tables with a scan of
 * that folder, then returns it sorted by a sort type and direction kept in shared preferences.
 * loadDataInBackground either runs a keyword query directly or first deletes names known only
 * locally and writes entries found only in the folder, then re-queries the external table.
 * initSortTypeDirection reads the saved sort settings, sortingTypeChanged saves them and reloads
 * the list, and the two cvt methods turn them into SQL ordering fragments. Detail-page buttons are
 * handled by onDetailClickEvent, where every action except add-to-playlist first waits for a
 * storage permission callback.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExternalSongFragment extends BaseLocalFileFragment {
    public ExternalSongFragment() {
        super();
        // This page case is also passed to DetailFragment in createDetailFragment.
        mFragmentPageCase = CommonDefineValue.FragmentCase.EXTERNAL_SONG;
    }

    @SuppressWarnings("all")
    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String currentFolder) {
        // For example, sort type 2 with direction 1 gives "CAST(FileSize AS INTEGER)" and "DESC".
        String sortingColumn = cvtSortTypeToColumnName(mExtSortType);
        String sortingDirection = cvtSortDirectionToColumnName(mExtSortDirection);
        // A keyword search only queries the external table and skips the reconciliation below.
        if (mSearchKeyword != null) {
            return mAudioFileManager.getExternalSongList(currentFolder, mSearchKeyword, sortingColumn, sortingDirection);
        } else {
            Context defaultContext = getContext();
            boolean needUpdateMediaList = false;
            ArrayList<QCL_AudioEntry> audioEntriesFromNAS = FileListManagerUtil.getAudioListInFolder(currentFolder, defaultContext, false);
            ArrayList<QCL_AudioEntry> audioEntriesFromLocalSongTable = mAudioFileManager.getSongList(currentFolder, QtsMusicStationDefineValue.MusicSortingType.TITLE, QtsMusicStationDefineValue.SortingDirection.ASC);
            ArrayList<QCL_AudioEntry> audioEntriesFromLocalExternalTable = mAudioFileManager.getExternalSongList(currentFolder, null, sortingColumn, sortingDirection);
            // Null results become empty lists, so the loops below need no null checks.
            if (audioEntriesFromNAS == null) {
                audioEntriesFromNAS = new ArrayList<>();
            }

            if (audioEntriesFromLocalSongTable == null) {
                audioEntriesFromLocalSongTable = new ArrayList<>();
            }
            if (audioEntriesFromLocalExternalTable == null) {
                audioEntriesFromLocalExternalTable = new ArrayList<>();
            }

            // Both maps are keyed by file name and map to a list index. Both local tables feed
            // localFilteredMap, so a name in both tables gets the external table's index. A name
            // repeated in the folder list keeps its last index.
            Map<String, Integer> nasFilteredMap = new HashMap<>();
            Map<String, Integer> localFilteredMap = new HashMap<>();
            for (int i = 0; i < audioEntriesFromNAS.size(); i++) {
                QCL_AudioEntry entry = audioEntriesFromNAS.get(i);
                nasFilteredMap.put(entry.getFileName(), i);
            }

            for (int i = 0; i < audioEntriesFromLocalSongTable.size(); i++) {
                QCL_AudioEntry entry = audioEntriesFromLocalSongTable.get(i);
                localFilteredMap.put(entry.getFileName(), i);
            }
            for (int i = 0; i < audioEntriesFromLocalExternalTable.size(); i++) {
                QCL_AudioEntry entry = audioEntriesFromLocalExternalTable.get(i);
                localFilteredMap.put(entry.getFileName(), i);
            }

            // The copy is needed because the first loop below removes keys from localFilteredMap.
            // Without it, names present on both sides would stay in nasFilteredMap and be written
            // again. Example: folder {a,b} and local {b,c} leave local-only {c} and folder-only
            // {a}.
            Map<String, Integer> localCompareMap = new HashMap<>(localFilteredMap);

            // Keep only local entries missing in the folder, and folder entries missing locally
            for (Object key : nasFilteredMap.keySet()) {
                if (localFilteredMap.get(key) != null) {
                    localFilteredMap.remove(key);
                }
            }
            for (Object key : localCompareMap.keySet()) {
                if (nasFilteredMap.get(key) != null) {
                    nasFilteredMap.remove(key);
                }
            }

            if (!localFilteredMap.isEmpty()) {
                for (Object key : localFilteredMap.keySet()) {
                    // Names starting with "." are never deleted. needUpdateMediaList becomes true
                    // only when at least one name is deleted.
                    if (!((String) key).startsWith(".")) {
                        mAudioFileManager.deleteSongByFileName(currentFolder, (String) key);
                        needUpdateMediaList = true;
                    }
                }
                // The visible fragment is refreshed once after all deletions, not once per
                // deletion.
                if (needUpdateMediaList && null != mFragmentCallback) {
                    mFragmentCallback.refreshVisiableFrament();
                }
            }
            ArrayList<QCL_AudioEntry> needAddList = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : nasFilteredMap.entrySet()) {
                // The stored index points back into audioEntriesFromNAS, so the entry from the
                // folder scan is the one added.
                int index = entry.getValue();
                needAddList.add(audioEntriesFromNAS.get(index));
            }

            for (QCL_AudioEntry entry : needAddList) {
                mAudioFileManager.writeAudioInfoForExternal("",entry);
            }
            // Re-querying makes the result include the added entries and drop the deleted ones,
            // ordered by the current sort settings.
            return mAudioFileManager.getExternalSongList(currentFolder, null, sortingColumn, sortingDirection);
        }
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry audioInfo, int position) {
        // Only output modes 0 and 4 allow local playback
        if (mPlayerManager.getOutputMode() != AudioPlayerService.OUTPUTMODE_STREAMING && mPlayerManager.getOutputMode() != AudioPlayerService.OUTPUTMODE_CHROMECAST) {
            actionInhibitToastMessage();
            return;
        }
        // The now-playing list is built from the whole list, starting at the clicked position, so
        // playback begins at index 0 of that copy.
        ArrayList<QCL_AudioEntry> copyFileList = CommonResource.getFileListToNowPlaying(createNowPlayingList(mFileList), position);
        mPlayerManager.playbackFileList(mActivity, copyFileList, 0, null, true);
        mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.FILE_NAME;
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Always reports that no reordering happened.
        return false;
    }

    @Override
    protected void showSortingOptionMenu() {
        String[] sortTypeNames = mActivity.getResources().getStringArray(getSortingTypeNamesId());
        int[] sortTypeValues = mActivity.getResources().getIntArray(getSortingTypeValuesId());
        // If either resource array is missing, no dialog is shown.
        if (null == sortTypeNames || null == sortTypeValues) {
            return;
        }
        QBU_DialogManagerV2.showSortingDialog(mActivity, sortTypeNames, mExtSortType, mExtSortDirection, new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String sortingName, int sortType, int sortDirection) {
                // The stored values are passed as the previous state, so sortingTypeChanged can
                // ignore a selection that changes nothing.
                sortingTypeChanged(mExtSortType, mExtSortDirection, sortType, sortDirection);
            }
        });
    }

    @Override
    protected void sortingTypeChanged(int preSortingType, int preSortingDirection, int curSortingType, int curSortingDirection) {
        // An unchanged type and direction save nothing and reload nothing.
        if ((preSortingType == curSortingType) && (preSortingDirection == curSortingDirection)) {
            return;
        }
        mExtSortType = curSortingType;
        mExtSortDirection = curSortingDirection;
        // These preference keys are the same ones that initSortTypeDirection reads.
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).edit();
        editor.putInt("file_list_sorting_type", mExtSortType);
        editor.putInt("file_list_sorting_direction", mExtSortDirection);
        editor.commit();
        // The list is reloaded only if one has already been loaded.
        if (null != mFileList) {
            updateMediaList(true);
            updateFileListGridViewDate(mFileList);
        }
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry fileItem) {
        // The dialog gets a copy of the selected entry. Button ids 0, 1, 14, 7 and 8 match the
        // cases in onDetailClickEvent.
        DetailFragment detailFrag = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);
        // play all, add to now playing, add to playlist, rename, delete
        detailFrag.addButton(Integer.valueOf(0));
        detailFrag.addButton(Integer.valueOf(1));
        detailFrag.addButton(Integer.valueOf(14));
        detailFrag.addButton(Integer.valueOf(7));
        detailFrag.addButton(Integer.valueOf(8));
        return detailFrag;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    @Override
    protected int getSortingTypeNamesId() {
        return R.array.sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.sorting_type_value_lists;
    }

    @Override
    protected void initSortTypeDirection() {
        SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        // On first run, both values default to 0, which gives file name ascending.
        int defaultSortType = 0;
        mExtSortType = preferences.getInt("file_list_sorting_type", defaultSortType);
        mExtSortDirection = preferences.getInt("file_list_sorting_direction", defaultSortType);
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag is unboxed to int, so a null tag would throw NullPointerException.
            final int btnId = (int) v.getTag();
            // 14: add to playlist
            if (btnId == 14) {
                ArrayList<QCL_AudioEntry> selectedList = new ArrayList<>();
                selectedList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
                openChoicePlaylistFragment(selectedList);
            } else {
                // If permission is not granted, the callback does nothing.
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean isEnable) {
                        if (isEnable) {
                            ArrayList<QCL_AudioEntry> selectedList = new ArrayList<>();
                            selectedList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
                            switch (btnId) {
                                case 0: // play all
                                   // Play all starts at the stored position in the full list,
                                   // while add-to-now-playing uses only a one-item copy of the
                                   // selected entry.
                                   ArrayList<QCL_AudioEntry> copyFileList = CommonResource.getFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                                   doPlayAudioList(copyFileList);
                                    break;
                                case 1: // add to now playing
                                    doAddToNowPlaying(selectedList);
                                    break;
                                case 7: // rename
                                    // Without download-folder permission, only the pending button
                                    // id is recorded and no dialog is shown.
                                    if (!CommonResource.hasDownloadFolderPermission(ExternalSongFragment.this, mActivity)) {
                                        mBtnId = 7;
                                    } else {
                                        showRenameFileDialog(true);
                                    }
                                    break;
                                case 8: { // delete
                                    // The selection is kept in mDeleteFileList together with
                                    // mBtnId, so the pending delete still has its items.
                                    if (!CommonResource.hasDownloadFolderPermission(ExternalSongFragment.this, mActivity)) {
                                        mDeleteFileList = selectedList;
                                        mBtnId = 8;
                                    } else {
                                        showDeleteFileDialog(selectedList);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                });
            }

        }
    };

    /**
     * Returns the ORDER BY expression for a sort type. Type 1 uses time_used. Type 2 casts size to
     * an integer, so 9 sorts before 10. Type 3 is extension without case. Any other value,
     * including 0, uses file name without case.
     */
    protected String cvtSortTypeToColumnName(int sortType) {
        String columnName;

        switch (sortType) {
            case 1:
                columnName = "time_used";
                break;
            case 2:
                columnName = "CAST(FileSize AS INTEGER)";
                break;
            case 3:
                columnName = "Extension COLLATE NOCASE";
                break;
            default:
                columnName = "FileName COLLATE NOCASE";
                break;
        }

        return columnName;
    }

    protected String cvtSortDirectionToColumnName(int sortDirection) {
        String sortingDirection;
        // Only 0 gives ascending. Every other value, including negatives, gives DESC.
        if (sortDirection == 0) {
            sortingDirection = "ASC";
        } else {
            sortingDirection = "DESC";
        }
        return sortingDirection;
    }
}
