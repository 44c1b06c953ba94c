package com.lanmetro.common.library.datastruct;

import java.util.ArrayList;

/**
 * One page of a music list fetched from the Music Station: the entries, paging (current page,
 * page size, total count) and, for an advanced text search, the total hits per category.
 */
public class QCL_AudioListInfo {
    private ArrayList<QCL_AudioEntry> mAudioEntryList = new ArrayList<>();
    private int mCurPage = 0;
    private int mPageSize = 0;
    private int mTotalCounts = 0;
    private int mAdvTxtKeySearchSongsTotalCounts = 0;
    private int mAdvTxtKeySearchAlbumTotalCounts = 0;
    private int mAdvTxtKeySearchArtistTotalCounts = 0;

    /** Empties the list and resets paging and counts. */
    public void clear() {
        mAudioEntryList = new ArrayList<>();
        mCurPage = 0;
        mPageSize = 0;
        mTotalCounts = 0;
        mAdvTxtKeySearchSongsTotalCounts = 0;
        mAdvTxtKeySearchAlbumTotalCounts = 0;
        mAdvTxtKeySearchArtistTotalCounts = 0;
    }

    public ArrayList<QCL_AudioEntry> getAudioEntryList() { return mAudioEntryList; }
    public void setAudioEntryList(ArrayList<QCL_AudioEntry> list) { mAudioEntryList = list; }

    public int getCurPage() { return mCurPage; }
    public void setCurPage(int curPage) { mCurPage = curPage; }

    public int getPageSize() { return mPageSize; }
    public void setPageSize(int pageSize) { mPageSize = pageSize; }

    public int getTotalCounts() { return mTotalCounts; }
    public void setTotalCounts(int totalCounts) { mTotalCounts = totalCounts; }

    public int getAdvTxtKeySearchSongsTotalCounts() { return mAdvTxtKeySearchSongsTotalCounts; }
    public void setAdvTxtKeySearchSongsTotalCounts(int count) { mAdvTxtKeySearchSongsTotalCounts = count; }

    public int getAdvTxtKeySearchAlbumTotalCounts() { return mAdvTxtKeySearchAlbumTotalCounts; }
    public void setAdvTxtKeySearchAlbumTotalCounts(int count) { mAdvTxtKeySearchAlbumTotalCounts = count; }

    public int getAdvTxtKeySearchArtistTotalCounts() { return mAdvTxtKeySearchArtistTotalCounts; }
    public void setAdvTxtKeySearchArtistTotalCounts(int count) { mAdvTxtKeySearchArtistTotalCounts = count; }
}
