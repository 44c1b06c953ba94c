/*
 * Lists the songs of one album from local storage. Callers set the album entry, and optionally an
 * artist string, before data loads. Loading passes the album name, the artist and the current sort
 * type and direction to mAudioFileManager.getSongList. The title shows the album name, and songs
 * sort by track by default.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.os.Bundle;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class LocalAlbumDetailFragment extends LocalSongFragment {

    private QCL_AudioEntry mTargetAlbum = null;
    private String mTargetArtistString = null;

    public LocalAlbumDetailFragment() {
        super();
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_ALBUM_DETAIL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public String getActionBarTitleString() {
        if (mTargetAlbum != null)
            return StringUtil.cvtEmptyString(getContext(), mTargetAlbum.getAlbum());
        return super.getActionBarTitleString();
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String variantPath) {
        // With no album set, for example after the system recreates the fragment, an empty list
        // is returned. A null artist string is passed through as is.
        if(mTargetAlbum==null){
            return new ArrayList<>();
        }
        return mAudioFileManager.getSongList(variantPath, mTargetAlbum.getAlbum(), mTargetArtistString, null, mSortType, mSortDirection);
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.TRACK;
    }

    /**
     * Must be set before loading runs; the entry is kept by reference, and its getAlbum() value
     * supplies both the title and the query.
     */
    public void setTargetAlbumEntry(QCL_AudioEntry targetAlbum) {
        this.mTargetAlbum = targetAlbum;
    }

    public void setTargetArtistString(String artistString) {
        this.mTargetArtistString = artistString;
    }

}
