package com.zendavel.qmusic.downloadfoldermanager;

import android.os.Bundle;

import com.zendavel.qmusic.common.StringUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * Albums of one artist. It inherits the album page's multi-select and detail actions, which query
 * the songs of an album by its name and this artist.
 */
public class LocalArtistDetailFragment extends LocalAlbumFragment {
    private QCL_AudioEntry mTargetArtist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public String getActionBarTitleString() {
        // Falls back on the base title until an artist is set.
        if(mTargetArtist!=null){
            return StringUtil.cvtEmptyString(getContext(), mTargetArtist.getArtist());
        }
        return super.getActionBarTitleString();
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String downloadFolderPath) {
        // With no artist set, for example after the system recreates the fragment, an empty list
        // is returned. The search keyword is not applied here.
        if(mTargetArtist==null){
            return new ArrayList<>();
        }
        return mAudioFileManager.getAlbumList(downloadFolderPath, mTargetArtist.getArtist(), null, mSortType, mSortDirection, false);
    }

    public void setTargetArtist(QCL_AudioEntry entry) {
        mTargetArtist = entry;
    }

    @Override
    protected String getTargetArtistString() {
        return mTargetArtist.getArtist();
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry entry, int position) {
        if (mActivity instanceof DownloadFolderManagerActivity) {
            LocalAlbumDetailFragment addFragment = new LocalAlbumDetailFragment();
            addFragment.setTargetAlbumEntry(entry);
            // This also dereferences mTargetArtist, so the target must already be set when an item
            // is tapped.
            addFragment.setTargetArtistString(mTargetArtist.getArtist());
            ((DownloadFolderManagerActivity)mActivity).addFragmentToMainContainer(addFragment, true);
        }
    }
}
