/*
 * Base for fragments that list audio entries in a folder view. Display mode and sort settings live
 * in the "filelist_manager_preferences" shared preferences. A view type change saves the mode,
 * then redraws. A sort change saves type and direction, re-sorts mFileList through
 * FileListManagerUtil and rebuilds the grid. updateFileListGridViewDate fills the grid from
 * mFileList, showing folders as plain rows and other entries as selectable rows whose state comes
 * from mIsSelected by list index. All of these go through mActivity, so they need onCreate to have
 * run first.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseFileListFragment extends QBU_BaseFragment {

    protected static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    protected Activity mActivity = null;
    protected int mDisplayMode = 0;
    protected QBU_FolderView mFileListGridView = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;

    /**
     * Maps a row's index in mFileList to its selected state. A missing key means the row is not
     * selected.
     */
    protected Map<Integer,Boolean> mIsSelected = new HashMap<>();

    /**
     * Command codes 0 to 15 for doFileDetailCommand. This base version only closes the right
     * drawer whatever the code is.
     */
    public static final int FILE_DETAIL_CMD_OPEN                      = 0;
    public static final int FILE_DETAIL_CMD_SHARE_LINK                = 1;
    public static final int FILE_DETAIL_CMD_SHARE_FILE                = 2;
    public static final int FILE_DETAIL_CMD_DOWNLOAD                  = 3;
    public static final int FILE_DETAIL_CMD_OPEN_IN                   = 4;
    public static final int FILE_DETAIL_CMD_RENAME                    = 5;
    public static final int FILE_DETAIL_CMD_COPY                      = 6;
    public static final int FILE_DETAIL_CMD_MOVE                      = 7;
    public static final int FILE_DETAIL_CMD_DELETE                    = 8;
    public static final int FILE_DETAIL_CMD_STREAM_IN                 = 9;
    public static final int FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE    = 10;
    public static final int FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE    = 11;
    public static final int FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY    = 12;
    public static final int FILE_DETAIL_CMD_FROM_NAS_TO_DLNA    = 13;
    public static final int FILE_DETAIL_CMD_ZIP    = 14;
    public static final int FILE_DETAIL_CMD_UNZIP    = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every preference read, preference write and menu invalidation below uses mActivity, so
        // it is captured here before any of them can run.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    protected void viewTypeChanged(int newType){
        mDisplayMode = newType;
        //update display mode to shared preference
        SharedPreferences prefs = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFERENCE_DISPLAY_MODE, newType);
        // commit writes synchronously, so the new mode is stored before the grid is redrawn.
        editor.commit();
        displayFilesByViewType(newType);
    }

    protected void displayFilesByViewType(int viewType){
        mFileListGridView.setDisPlayMode(viewType);
        mActivity.invalidateOptionsMenu();
    }

    protected void showSortingOptionMenu(){
        String[] sortingTypeNameArray = getResources().getStringArray(R.array.sorting_type_name_lists);
        // Both values default to 0 when nothing has been saved yet.
        int compareType = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
        int compareDirection = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
        QBU_DialogManagerV2.showSortingDialog(mActivity, sortingTypeNameArray, compareType, compareDirection, new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String selectString, int sortingType, int sortingDirection) {
                // The anonymous listener compares against the values read when the dialog opened.
                // sortingTypeChanged therefore sees the old and new choice side by side.
                sortingTypeChanged(compareType, compareDirection, sortingType, sortingDirection);
            }
        });
    }

    protected void sortingTypeChanged(int oldType, int oldDirection, int newType, int newDirection){
        // Choosing the same type and direction again skips the write, the re-sort and the redraw.
        if(oldType != newType || oldDirection != newDirection) {
            //update sorting type and direction to shared preference
            SharedPreferences prefs = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("file_list_sorting_type", newType);
            editor.putInt("file_list_sorting_direction", newDirection);
            editor.commit();
            // Settings are saved even when no list is loaded yet; only the re-sort and redraw wait
            // for a list.
            if(mFileList != null) {
                FileListManagerUtil.sortingFile(mActivity, mFileList);
                updateFileListGridViewDate(mFileList);
            }
        }
    }

    protected void updateFileListGridViewDate(ArrayList<QCL_AudioEntry> fileList){
        if(fileList == null)
            return;

        mFileListGridView.dropItemList();
        // Rows are built from mFileList. The argument only serves as the null guard.
        for(int i = 0; i < mFileList.size(); i++){
            QCL_AudioEntry audioFile = mFileList.get(i);
            int fileViewType = changeFileTypeToViewType(audioFile.getType());

            // Folder rows (view type 0) keep their raw name and are added without the selection
            // flags.
            if(fileViewType == 0) {
                mFileListGridView.addItem(fileViewType, audioFile.getName(), false, false, audioFile);

            } else {
                String name = StringUtil.cvtEmptyString(mActivity, audioFile.getName());
                boolean isSelected = false;
                // Example: when mIsSelected holds 3 -> true, the entry at index 3 is drawn
                // selected; an index with no key is drawn unselected.
                if(mIsSelected != null && mIsSelected.containsKey(i)){
                    isSelected = mIsSelected.get(i);
                }
                mFileListGridView.addItem(fileViewType, name, true, true, audioFile, isSelected);
            }
        }
        mFileListGridView.notifyDataSetChanged();
    }

    protected void doFileDetailCommand(boolean isFolder, int command, int index){
        // The cast requires the host activity to be a BaseActionBarActivity; any other host throws
        // ClassCastException here.
        BaseActionBarActivity activity = (BaseActionBarActivity)mActivity;
        activity.openRightDrawer(false);
    }

    // folders map to view type 0, everything else to 1
    protected int changeFileTypeToViewType(String fileType){
        int viewType = 1;
        // A null type throws NullPointerException here, since equals is called on fileType.
        if(fileType.equals("folder")){
            viewType = 0;
        }
        return viewType;
    }
}
