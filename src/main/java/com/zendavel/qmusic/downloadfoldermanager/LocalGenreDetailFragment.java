/*
 * Shows the songs of one genre, reusing the song page's behaviour and changing only the title and
 * what is loaded.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.os.Bundle;

import com.zendavel.qmusic.common.StringUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * Songs of one genre. With no target genre set, for example after the system recreates the
 * fragment, an empty list is loaded.
 */
public class LocalGenreDetailFragment extends LocalSongFragment {
    private QCL_AudioEntry mTargetGenre;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public String getActionBarTitleString() {
        if(mTargetGenre!=null){
            return StringUtil.cvtEmptyString(getContext(), mTargetGenre.getGenre());
        }
        return super.getActionBarTitleString();
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String downloadFolderPath) {
        if(mTargetGenre==null){
            return new ArrayList<>();
        }
        // Only the genre filters this query; album and artist are null, and the search keyword is
        // not passed.
        return mAudioFileManager.getSongList(downloadFolderPath, null, null, mTargetGenre.getGenre(), mSortType, mSortDirection);
    }

    /**
     * Must be set before the page loads, or the empty case applies.
     */
    public void setTargetGenreEntry(QCL_AudioEntry genre) {
        mTargetGenre = genre;
    }
}
