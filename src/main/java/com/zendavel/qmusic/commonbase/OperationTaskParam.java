/*
 * Holds the request parameters for an operation task, assembled through the nested Builder and
 * exposed only through getters. Callers chain Builder setters, each of which returns the builder,
 * and then call build. build runs the private constructor, which copies every builder field into
 * the matching field here. Fields the caller never sets keep the builder's defaults: empty
 * strings, zero ints, and null for the local playlist title, file list and smart playlist config.
 * The sorting type defaults to DEFAULT, the direction to ASC, the fragment case to
 * FragmentCase.NONE, and the advanced text search type to null.
 */
package com.zendavel.qmusic.commonbase;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class OperationTaskParam {

    /**
     * The initial values on these fields never survive construction, because the only constructor
     * overwrites each of them from the builder; the Builder's defaults are the ones that count.
     */
    private String renderID = "";
    private String artistID = "";
    private String queryKeyword = "";
    private String queryType = "";
    private String linkID = "";
    private String localPlaylistTitle = null;
    private String albumID = "";
    private int pageSize = 0;
    private int currentPage = 0;
    private int fileListCounts = 0;
    private int listTypeMode = 0;
    private int fileOperationMode = 0;
    private int childListType = 0;
    private QtsMusicStationDefineValue.MusicSortingType sortingType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    private QtsMusicStationDefineValue.SortingDirection sortingDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    private ArrayList<QCL_AudioEntry> fileItemList = null;
    private CommonDefineValue.FragmentCase searchingFragmentCase = CommonDefineValue.FragmentCase.NONE;
    private SmartPlaylistConfig smartPlaylistConfig = null;
	/**
	 * The KEYWORD initial value is always replaced by the builder's value in the constructor.
	 */
	private QtsMusicStationDefineValue.AdvancedTextSearchType searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.KEYWORD;
	
    /**
     * The constructor is private, so instances come only from Builder.build; each value is copied
     * at build time, so setter calls made on the builder afterwards do not reach this object.
     */
    private OperationTaskParam(Builder builder) {
        renderID = builder.renderID;
        artistID = builder.artistID;
        queryKeyword = builder.queryKeyword;
        queryType = builder.queryType;
        linkID = builder.linkID;
        childListType = builder.childListType;
        localPlaylistTitle = builder.localPlaylistTitle;
        albumID = builder.albumID;
        pageSize = builder.pageSize;
        currentPage = builder.currentPage;
        fileListCounts = builder.fileListCounts;
        listTypeMode = builder.listTypeMode;
        fileOperationMode = builder.fileOperationMode;
        sortingType = builder.sortingType;
        sortingDirection = builder.sortingDirection;
        // Only the list reference is copied: the builder, this object and the caller share one
        // ArrayList, so adding or removing entries after build shows up here.
        fileItemList = builder.fileItemList;
        searchingFragmentCase = builder.searchingFragmentCase;
        smartPlaylistConfig = builder.smartPlaylistConfig;
	    searchType = builder.searchType;
    }

    public String getRenderID() {
        return renderID;
    }

    public String getArtistID() {
        return artistID;
    }

    public String getQueryKeyword() {
        return queryKeyword;
    }

    public String getQueryType() {
        return queryType;
    }

    public String getLinkID() {
        return linkID;
    }

    public String getLocalPlaylistTitle() {
        return localPlaylistTitle;
    }

    public String getAlbumID() {
        return albumID;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getFileListCounts() {
        return fileListCounts;
    }

    public int getListTypeMode() {
        return listTypeMode;
    }

    public int getFileOperationMode() {
        return fileOperationMode;
    }

    public QtsMusicStationDefineValue.MusicSortingType getSortingType() {
        return sortingType;
    }

    public QtsMusicStationDefineValue.SortingDirection getSortingDirection() {
        return sortingDirection;
    }

    /**
     * Returns the stored list itself, or null when none was set; edits made through it change this
     * parameter set and anything else holding the list.
     */
    public ArrayList<QCL_AudioEntry> getFileItemList() {
        return fileItemList;
    }

    public CommonDefineValue.FragmentCase getSearchingFragmentCase() {
        return searchingFragmentCase;
    }

    public int getChildListType() {
        return childListType;
    }

    public SmartPlaylistConfig getSmartPlaylistConfig() {
        return smartPlaylistConfig;
    }

	/**
	 * Null by default, because the builder field has no initial value.
	 */
	public QtsMusicStationDefineValue.AdvancedTextSearchType getAdvancedTextSearchType() {return searchType;}

    /**
     * Mutable collector of parameter values; every setter stores its argument as given, with no
     * validation or null check, and returns this builder so that calls can be chained. One builder
     * can be built several times, and each build takes a snapshot of its current values.
     */
    public static class Builder {
        private String renderID = "";
        private String artistID = "";
        private String queryKeyword = "";
        private String queryType = "";
        private String linkID = "";
        /**
         * Starts as null rather than an empty string, so getLocalPlaylistTitle returns null when
         * it is never set.
         */
        private String localPlaylistTitle = null;
        private String albumID = "";
        /**
         * Numeric fields default to 0 when unset, and no range is enforced on them, so negative
         * page sizes or page numbers pass through unchanged.
         */
        private int pageSize = 0;
        private int currentPage = 0;
        private int fileListCounts = 0;
        private int listTypeMode = 0;
        private int fileOperationMode = 0;
        private int childListType = 0;
        private ArrayList<QCL_AudioEntry> fileItemList = null;
        private QtsMusicStationDefineValue.MusicSortingType sortingType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        private QtsMusicStationDefineValue.SortingDirection sortingDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
        private CommonDefineValue.FragmentCase searchingFragmentCase = CommonDefineValue.FragmentCase.NONE;
        private SmartPlaylistConfig smartPlaylistConfig = null;
	    /**
	     * Has no initial value, unlike the other builder fields, so the built object reports null
	     * unless setAdvancedTextSearchType is called.
	     */
	    private QtsMusicStationDefineValue.AdvancedTextSearchType searchType;

	    public Builder setRenderID(String renderID) {
            this.renderID = renderID;
            return this;
        }

        public Builder setArtistID(String artistID) {
            this.artistID = artistID;
            return this;
        }

        public Builder setQueryKeyword(String queryKeyword) {
            this.queryKeyword = queryKeyword;
            return this;
        }

        public Builder setQueryType(String queryType) {
            this.queryType = queryType;
            return this;
        }

        public Builder setLinkID(String linkID) {
            this.linkID = linkID;
            return this;
        }

        public Builder setLocalPlaylistTitle(String localPlaylistTitle) {
            this.localPlaylistTitle = localPlaylistTitle;
            return this;
        }

        public Builder setAlbumID(String albumID) {
            this.albumID = albumID;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
            return this;
        }

        public Builder setFileListCounts(int fileListCounts) {
            this.fileListCounts = fileListCounts;
            return this;
        }

        public Builder setListTypeMode(int listTypeMode) {
            this.listTypeMode = listTypeMode;
            return this;
        }

        /**
         * Keeps the caller's list, not a copy.
         */
        public Builder setFileItemList(ArrayList<QCL_AudioEntry> fileItemList) {
            this.fileItemList = fileItemList;
            return this;
        }

        public Builder setSortingType(QtsMusicStationDefineValue.MusicSortingType sortingType) {
            this.sortingType = sortingType;
            return this;
        }

        public Builder setSortingDirection(QtsMusicStationDefineValue.SortingDirection sortingDirection) {
            this.sortingDirection = sortingDirection;
            return this;
        }

        public Builder setFileOperationMode(int fileOperationMode) {
            this.fileOperationMode = fileOperationMode;
            return this;
        }

        public Builder setSearchingFragmentCase(CommonDefineValue.FragmentCase searchingFragmentCase) {
            this.searchingFragmentCase = searchingFragmentCase;
            return this;
        }

        public Builder setChildListType(int childListType) {
            this.childListType = childListType;
            return this;
        }

        /**
         * Stored in the smartPlaylistConfig field that getSmartPlaylistConfig returns, despite the
         * shorter setter name.
         */
        public Builder setSmartListConfig(SmartPlaylistConfig smartPlaylistConfig) {
            this.smartPlaylistConfig = smartPlaylistConfig;
            return this;
        }
	
	    public Builder setAdvancedTextSearchType(QtsMusicStationDefineValue.AdvancedTextSearchType searchType) {
		    this.searchType = searchType;
		    return this;
	    }

        /**
         * Creates a new object on each call; two builds from the same unchanged builder give equal
         * values but share the same file list.
         */
        public OperationTaskParam build() {
            return new OperationTaskParam(this);
        }
    }
}
