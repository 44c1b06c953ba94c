/*
 * Base for player fragments that switches between a cover view and a now-playing list, and fills a
 * grid/list widget from mFileList. viewTypeChanged stores the chosen mode and calls
 * displayFilesByViewType with the current configuration. That method sets layout visibility by
 * orientation and then refreshes the options menu. The layout fields, list view and mFileList are
 * read here but never assigned, so the layouts and list must be set before these methods run.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zendavel.qmusic.common.StringUtil;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_GridListView;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.util.QCL_AndroidVersion;

import java.util.ArrayList;

public abstract class AudioPlayerBaseFragment extends QBU_BaseFragment {
    protected Activity mActivity = null;
    protected boolean mListViewType = false;
    protected LinearLayout mAudioCoverLayout = null;
    protected LinearLayout mAudioCoverLayoutLandscape = null;
    protected LinearLayout mNowPlayingListLayout = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected QBU_GridListView mFileListView = null;
    protected DisplayImageOptions mImageBlurOption = null;
    public static final int RECYCLEVIEW_TYPE_NOWPLAYING = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the resource, menu and string lookups below, so onCreate must run before
        // viewTypeChanged or updateActionbarIcon.
        this.mActivity = this.getActivity();
    }
    protected void viewTypeChanged(boolean isListView)
    {
        this.mListViewType = isListView;

        displayFilesByViewType(mActivity.getResources().getConfiguration());
    }
    protected void displayFilesByViewType(Configuration newConfig)
    {
        // List mode shows the now-playing list and hides both covers. Cover mode shows the
        // portrait cover in portrait and the landscape cover in any other orientation.
        mNowPlayingListLayout.setVisibility((this.mListViewType)?View.VISIBLE:View.GONE);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mAudioCoverLayout.setVisibility((this.mListViewType)?View.GONE:View.VISIBLE);
            mAudioCoverLayoutLandscape.setVisibility(View.GONE);
        } else {
            mAudioCoverLayout.setVisibility(View.GONE);
            mAudioCoverLayoutLandscape.setVisibility((this.mListViewType)?View.GONE:View.VISIBLE);
        }
        updateActionbarIcon();
    }
    // 0: folder item, 1: audio item
    private int changeFileTypeToViewType(String fileType)
    {
        // Only the exact type string folder maps to 0; every other type is treated as audio. A
        // null type throws, because equals is called on it.
        if (fileType.equals("folder"))
        {
            return 0;
        }
        return 1;
    }
    protected void updateActionbarIcon()
    {
        // Older devices use the AppCompat call, which needs the activity to be an
        // AppCompatActivity or the cast fails.
        if(QCL_AndroidVersion.isHoneycombOrLater())
        {
            mActivity.invalidateOptionsMenu();
        }
        else
        {
            ((AppCompatActivity)mActivity).supportInvalidateOptionsMenu();
        }
    }
    protected void updateFileListView()
    {
        if (mFileListView!=null) {
            // Rebuilds the widget from scratch, so entries removed from mFileList disappear as
            // well.
            mFileListView.clearList();
            for (QCL_AudioEntry file : mFileList) {

                if (changeFileTypeToViewType(file.getType()) == 0) {
                    String fileName = file.getFileName();
                    mFileListView.addItem(fileName, file, new QBU_DisplayConfig(true, true));
                } else {
                    // Audio items are labelled by title, or by name when the title is the empty
                    // string; folders always use the file name.
                    String title = file.getTitle();
                    if(title.equals("")){
                        title = file.getName();
                    }else{
                        title = file.getTitle();
                    }
                    title = StringUtil.cvtEmptyString(mActivity,title);

                    mFileListView.addItem(title, file, new QBU_DisplayConfig(
                            true, true));
                }
            }
            mFileListView.notifyDataSetChanged();
        }
    }
}
