/*
 * A playlist picker built on LocalPlaylistFragment. Tapping a playlist row appends the entries
 * given through setSaveList to that playlist, goes back and shows a toast. Tapping the "button"
 * row opens the playlist setting dialog with no playlist. Long presses are switched off, and every
 * row is drawn as unselectable.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.view.ViewGroup;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class ChoiceLocalPlaylistFragmnet extends LocalPlaylistFragment{

    private ArrayList<QCL_AudioEntry> mSavingList = null;
    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_select_a_local_playlist);
    }

    @Override
    protected boolean init(ViewGroup fragmentContentView) {
        boolean result = super.init(fragmentContentView);
        // This runs after the parent init, so any long-click listener set there is cleared and
        // long presses do nothing.
        mFileListGridView.setOnItemLongClickListener(null);
        return result;
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry audioEntry, int index){
        String type = audioEntry.getType();
        if(type.equals("button")) {
            showPlaylistSettingDialog(null);
        } else {
            // setSaveList must be called before the user taps a playlist. Otherwise nothing is
            // saved and the tap is only logged.
            if(mSavingList != null) {
                String destPlaylistName = audioEntry.getName();
                mAudioFileManager.createPlaylistItems(mDownloadFolderPath, destPlaylistName, mSavingList);
                // The screen is left before the confirmation toast is shown.
                mActivity.onBackPressed();
                CommonResource.toastMessage(mActivity, mActivity.getString(R.string.add_to_playlist), Toast.LENGTH_SHORT);
            } else {
                DebugLog.log("mSavingList is null");
            }
        }
    }

    @Override
    protected void updateFileListGridViewDate(ArrayList<QCL_AudioEntry> fileList){
        if(fileList == null)
            return;

        mFileListGridView.dropItemList();
        for(int i = 0; i < mFileList.size(); i++){
            QCL_AudioEntry audioFile = mFileList.get(i);
            String type = audioFile.getType();
            // Every row uses view type 1 with no selection. "button" rows keep their raw name, and
            // all other rows go through cvtEmptyString.
            switch (type){
                default:
                    String name = StringUtil.cvtEmptyString(mActivity, audioFile.getName());
                    mFileListGridView.addItem(1, name, false, false, audioFile, false);
                    break;
                case "button":
                    mFileListGridView.addItem(1, audioFile.getName(), false, false, audioFile);
                    break;
            }
        }
        mFileListGridView.notifyDataSetChanged();
    }

    @Override
    public void updateMediaList(boolean isReSearch){
        super.updateMediaList(isReSearch);
        // After its own reload, it also asks the host to refresh its local playlist list, but only
        // when the host is a DownloadFolderManagerActivity.
        if(mActivity instanceof DownloadFolderManagerActivity)
            ((DownloadFolderManagerActivity)mActivity).refreshLocalPlaylistFragment();
    }

    public void setSaveList(ArrayList<QCL_AudioEntry> savingList){
        this.mSavingList = savingList;
    }
}
