package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * The rules of a smart playlist or an advanced search: the source ("default" the library,
 * "private" the private collection, "qsync" the Qsync folder, "all" every one), text filters on
 * title, artist, album and genre (matched as parts, ignoring case), a year filter with its
 * operator (">", "<" or "="; "=" with "from,to" for a range) and a rating filter with its
 * operator. Empty filters match everything.
 */
public class SmartPlaylistConfig extends PlaylistConfig {
    private String mPlayListType = "smartlist";
    private String mFolder = "default";
    private String mTitleFilter = "";
    private String mArtistFilter = "";
    private String mAlbumFilter = "";
    private String mGenreFilter = "";
    private String mYearFilter = "";
    private String mYearOperator = "=";
    private String mRatingFilter = "";
    private String mRatingOperator = "=";

    public String getPlayListType() {
        return mPlayListType;
    }

    public void setPlayListType(String playListType) {
        mPlayListType = nonNull(playListType);
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = nonNull(folder);
    }

    public String getTitleFilter() {
        return mTitleFilter;
    }

    public void setTitleFilter(String titleFilter) {
        mTitleFilter = nonNull(titleFilter);
    }

    public String getArtistFilter() {
        return mArtistFilter;
    }

    public void setArtistFilter(String artistFilter) {
        mArtistFilter = nonNull(artistFilter);
    }

    public String getAlbumFilter() {
        return mAlbumFilter;
    }

    public void setAlbumFilter(String albumFilter) {
        mAlbumFilter = nonNull(albumFilter);
    }

    public String getGenreFilter() {
        return mGenreFilter;
    }

    public void setGenreFilter(String genreFilter) {
        mGenreFilter = nonNull(genreFilter);
    }

    public String getYearFilter() {
        return mYearFilter;
    }

    public void setYearFilter(String year) {
        mYearFilter = nonNull(year);
    }

    /**
     * A range of years, sent as "from,to".
     */
    public void setYearFilter(String fromYear, String toYear) {
        mYearFilter = nonNull(fromYear) + "," + nonNull(toYear);
    }

    public String getYearOperator() {
        return mYearOperator;
    }

    public void setYearOperator(String yearOperator) {
        mYearOperator = nonNull(yearOperator);
    }

    public String getRatingFilter() {
        return mRatingFilter;
    }

    public void setRatingFilter(String ratingFilter) {
        mRatingFilter = nonNull(ratingFilter);
    }

    public String getRatingOperator() {
        return mRatingOperator;
    }

    public void setRatingOperator(String ratingOperator) {
        mRatingOperator = nonNull(ratingOperator);
    }

    /**
     * True when no filter is set (the source alone does not count).
     */
    public boolean isCriteriaEmpty() {
        return mTitleFilter.isEmpty() && mArtistFilter.isEmpty() && mAlbumFilter.isEmpty() && mGenreFilter.isEmpty()
                && mYearFilter.isEmpty() && mRatingFilter.isEmpty();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
