/*
 * A music-library record layered on QCL_FileItem. The base class keeps the file fields (name,
 * extension, path, size, type, transfer state), and this class adds tags, Music Station ids,
 * storage paths, playlist attributes and smart-playlist filter rules, all held as strings. Entries
 * are built empty and filled through setters, or copied from another item by the constructor or by
 * audioEntry, which both end in copyAudioFields. getName, getFileName and getFileType fall back on
 * each other's values, so an entry filled from a server listing and one read back from a local
 * download report the same name and kind.
 */
package com.lanmetro.common.library.datastruct;

/**
 * One music entry of the library: a song, or an album / artist / genre / folder / playlist /
 * smart-playlist row (told apart by getFileType()), with its tags, its ids on the Music Station,
 * where it is stored (on the NAS or in the download folder), playlist attributes and smart-playlist
 * filter rules, and its download/upload bookkeeping. getExtension and getExtention are the same
 * value, as are getFileSize and getSize.
 */
public class QCL_AudioEntry extends QCL_FileItem {
    /**
     * Every string field starts as "" and every setter passes its value through nonNull, so the
     * getters here and the isEmpty fallbacks below work on a known value rather than testing for
     * null.
     */
    private String mTitle = "";
    private String mAlbum = "";
    private String mArtist = "";
    private String mAlbumArtist = "";
    private String mGenre = "";
    private String mYear = "";
    private String mTrackNumber = "";
    private String mDisc = "";
    private String mRating = "";
    private String mFavorite = "";
    private String mDuration = "";
    private String mAudioPlayTime = "";
    private String mSongID = "";
    private String mLinkID = "";
    private String mImagePath = "";
    /**
     * Left empty unless set explicitly; getFileType then falls back to the base type.
     */
    private String mFileType = "";
    /**
     * Also used as a fallback in both directions with the base name; see getName and getFileName.
     */
    private String mFileName = "";
    private String mFilePath = "";
    private String mRealPath = "";
    private String mOriginalPath = "";
    private String mOwner = "";
    private String mPublicValue = "";
    private String mShared = "";
    private String mEditbyo = "";
    private String mOrder = "";
    private String mAirplayPath = "";
    private String mTargetPath = "";
    private String mInsertTime = "";
    private String mCompleteTime = "";
    private String mFilterTitle = "";
    private String mFilterArtist = "";
    private String mFilterAlbum = "";
    private String mFilterGenre = "";
    private String mFilterFolder = "";
    private String mFilterYear = "";
    private String mFilterYearOperator = "";
    private String mFilterRating = "";
    private String mFilterRatingOperator = "";
    /**
     * -1 is the value getItemId reports for an entry with no local database row.
     */
    private int mItemId = -1;
    private int mListType = 0;
    private boolean mHasSubFolder = false;

    /**
     * Leaves every field at its default, so getFileType and getFileName fall back to the base type
     * and name until set.
     */
    public QCL_AudioEntry() {
    }

    /**
     * A copy of the item; when it is a QCL_AudioEntry its music fields are copied too. null (no
     * item, e.g. the folder root) gives an empty entry.
     */
    public QCL_AudioEntry(QCL_FileItem item) {
        // A null item is replaced by a fresh QCL_FileItem before reaching the base constructor, so
        // the base part is built from a real object in either case.
        super(item != null ? item : new QCL_FileItem());
        // A plain QCL_FileItem has no music fields, so only an audio entry gets the second copy
        // step; otherwise all music fields stay at their defaults.
        if (item instanceof QCL_AudioEntry) {
            copyAudioFields((QCL_AudioEntry) item);
        }
    }

    /** Takes over every field of the other entry (updates this entry in place). */
    public void audioEntry(QCL_AudioEntry other) {
        // other.getName() is the overridden getter. If other's base name is empty but its file
        // name is "song.mp3", this entry's base name becomes "song.mp3" and not "".
        setName(other.getName());
        setExtention(other.getExtention());
        setPath(other.getPath());
        setTime(other.getTime());
        setLocalFile(other.isLocalFile());
        setSize(other.getSize());
        setType(other.getType());
        setDestFileName(other.getDestFileName());
        setDownloadDestPath(other.getDownloadDestPath());
        setTransferStatus(other.getTransferStatus());
        // Base fields are written through setters first, then the subclass fields directly; the
        // two steps touch disjoint state, so their order does not change the result.
        copyAudioFields(other);
    }

    /**
     * Shared by the copy constructor and audioEntry. A field added to this class must be added
     * here too, or copies will silently keep its default. Strings are immutable, so sharing the
     * references with other is equivalent to copying the values.
     */
    private void copyAudioFields(QCL_AudioEntry other) {
        mTitle = other.mTitle;
        mAlbum = other.mAlbum;
        mArtist = other.mArtist;
        mAlbumArtist = other.mAlbumArtist;
        mGenre = other.mGenre;
        mYear = other.mYear;
        mTrackNumber = other.mTrackNumber;
        mDisc = other.mDisc;
        mRating = other.mRating;
        mFavorite = other.mFavorite;
        mDuration = other.mDuration;
        mAudioPlayTime = other.mAudioPlayTime;
        mSongID = other.mSongID;
        mLinkID = other.mLinkID;
        mImagePath = other.mImagePath;
        mFileType = other.mFileType;
        mFileName = other.mFileName;
        mFilePath = other.mFilePath;
        mRealPath = other.mRealPath;
        mOriginalPath = other.mOriginalPath;
        mOwner = other.mOwner;
        mPublicValue = other.mPublicValue;
        mShared = other.mShared;
        mEditbyo = other.mEditbyo;
        mOrder = other.mOrder;
        mAirplayPath = other.mAirplayPath;
        mTargetPath = other.mTargetPath;
        mInsertTime = other.mInsertTime;
        mCompleteTime = other.mCompleteTime;
        mFilterTitle = other.mFilterTitle;
        mFilterArtist = other.mFilterArtist;
        mFilterAlbum = other.mFilterAlbum;
        mFilterGenre = other.mFilterGenre;
        mFilterFolder = other.mFilterFolder;
        mFilterYear = other.mFilterYear;
        mFilterYearOperator = other.mFilterYearOperator;
        mFilterRating = other.mFilterRating;
        mFilterRatingOperator = other.mFilterRatingOperator;
        // The int and boolean fields are copied by value along with the strings, so the copy keeps
        // the source's database row id and list type.
        mItemId = other.mItemId;
        mListType = other.mListType;
        mHasSubFolder = other.mHasSubFolder;
    }

    /**
     * The simple tag and path pairs below store the value as given after nonNull; none parses or
     * validates its content, so numbers such as year, rating and track stay text.
     */
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = nonNull(title); }

    public String getAlbum() { return mAlbum; }
    public void setAlbum(String album) { mAlbum = nonNull(album); }

    public String getArtist() { return mArtist; }
    public void setArtist(String artist) { mArtist = nonNull(artist); }

    public String getAlbumArtist() { return mAlbumArtist; }
    public void setAlbumArtist(String albumArtist) { mAlbumArtist = nonNull(albumArtist); }

    public String getGenre() { return mGenre; }
    public void setGenre(String genre) { mGenre = nonNull(genre); }

    public String getYear() { return mYear; }
    public void setYear(String year) { mYear = nonNull(year); }

    public String getTrackNumber() { return mTrackNumber; }
    public void setTrackNumber(String trackNumber) { mTrackNumber = nonNull(trackNumber); }

    public String getDisc() { return mDisc; }
    public void setDisc(String disc) { mDisc = nonNull(disc); }

    public String getRating() { return mRating; }
    public void setRating(String rating) { mRating = nonNull(rating); }

    public String getFavorite() { return mFavorite; }
    public void setFavorite(String favorite) { mFavorite = nonNull(favorite); }

    public String getDuration() { return mDuration; }
    public void setDuration(String duration) { mDuration = nonNull(duration); }

    public String getAudioPlayTime() { return mAudioPlayTime; }
    public void setAudioPlayTime(String audioPlayTime) { mAudioPlayTime = nonNull(audioPlayTime); }

    public String getSongID() { return mSongID; }
    public void setSongID(String songID) { mSongID = nonNull(songID); }

    public String getLinkID() { return mLinkID; }
    public void setLinkID(String linkID) { mLinkID = nonNull(linkID); }

    public String getImagePath() { return mImagePath; }
    public void setImagePath(String imagePath) { mImagePath = nonNull(imagePath); }

    /** The entry's kind; an entry the app makes with only setType (a folder link, a button row) has that. */
    public String getFileType() { return mFileType.isEmpty() ? getType() : mFileType; }
    public void setFileType(String fileType) { mFileType = nonNull(fileType); }

    /** The file's (or folder's) name; the entry's name when none was set. */
    public String getFileName() { return mFileName.isEmpty() ? getName() : mFileName; }
    public void setFileName(String fileName) { mFileName = nonNull(fileName); }

    /** The entry's name; its file name when none was set (a downloaded song read back). */
    @Override
    public String getName() { return super.getName().isEmpty() ? mFileName : super.getName(); }

    public String getFilePath() { return mFilePath; }
    public void setFilePath(String filePath) { mFilePath = nonNull(filePath); }

    public String getRealPath() { return mRealPath; }
    public void setRealPath(String realPath) { mRealPath = nonNull(realPath); }

    public String getOriginalPath() { return mOriginalPath; }
    public void setOriginalPath(String originalPath) { mOriginalPath = nonNull(originalPath); }

    public String getOwner() { return mOwner; }
    public void setOwner(String owner) { mOwner = nonNull(owner); }

    public String getPublicValue() { return mPublicValue; }
    public void setPublicValue(String publicValue) { mPublicValue = nonNull(publicValue); }

    public String getShared() { return mShared; }
    public void setShared(String shared) { mShared = nonNull(shared); }

    public String getEditbyo() { return mEditbyo; }
    public void setEditbyo(String editbyo) { mEditbyo = nonNull(editbyo); }

    public String getOrder() { return mOrder; }
    public void setOrder(String order) { mOrder = nonNull(order); }

    public String getAirplayPath() { return mAirplayPath; }
    public void setAirplayPath(String airplayPath) { mAirplayPath = nonNull(airplayPath); }

    public String getTargetPath() { return mTargetPath; }
    public void setTargetPath(String targetPath) { mTargetPath = nonNull(targetPath); }

    public String getInsertTime() { return mInsertTime; }
    public void setInsertTime(String insertTime) { mInsertTime = nonNull(insertTime); }

    public String getCompleteTime() { return mCompleteTime; }
    public void setCompleteTime(String completeTime) { mCompleteTime = nonNull(completeTime); }

    public String getFilterTitle() { return mFilterTitle; }
    public void setFilterTitle(String filterTitle) { mFilterTitle = nonNull(filterTitle); }

    public String getFilterArtist() { return mFilterArtist; }
    public void setFilterArtist(String filterArtist) { mFilterArtist = nonNull(filterArtist); }

    public String getFilterAlbum() { return mFilterAlbum; }
    public void setFilterAlbum(String filterAlbum) { mFilterAlbum = nonNull(filterAlbum); }

    public String getFilterGenre() { return mFilterGenre; }
    public void setFilterGenre(String filterGenre) { mFilterGenre = nonNull(filterGenre); }

    public String getFilterFolder() { return mFilterFolder; }
    public void setFilterFolder(String filterFolder) { mFilterFolder = nonNull(filterFolder); }

    public String getFilterYear() { return mFilterYear; }
    public void setFilterYear(String filterYear) { mFilterYear = nonNull(filterYear); }

    public String getFilterYearOperator() { return mFilterYearOperator; }
    public void setFilterYearOperator(String filterYearOperator) { mFilterYearOperator = nonNull(filterYearOperator); }

    public String getFilterRating() { return mFilterRating; }
    public void setFilterRating(String filterRating) { mFilterRating = nonNull(filterRating); }

    public String getFilterRatingOperator() { return mFilterRatingOperator; }
    public void setFilterRatingOperator(String filterRatingOperator) { mFilterRatingOperator = nonNull(filterRatingOperator); }

    /**
     * Aliases over the base class's extension field, so setExtension("mp3") is then visible
     * through getExtention and getExtension alike.
     */
    public String getExtension() { return getExtention(); }
    public void setExtension(String extension) { setExtention(extension); }

    /**
     * Same for size: both pairs read and write the one base size value, so neither can drift from
     * the other.
     */
    public String getFileSize() { return getSize(); }
    public void setFileSize(String fileSize) { setSize(fileSize); }

    /** Row id in the local database that holds the entry (downloaded song, playlist, task), -1 if none. */
    public int getItemId() { return mItemId; }
    /**
     * Set by whoever loads the entry from a local table; audioEntry and the copy constructor carry
     * it over, so the copy points at the same row.
     */
    public void setItemId(int itemId) { mItemId = itemId; }

    /** Which transfer list (download / upload) the entry belongs to. */
    public int getListType() { return mListType; }
    /**
     * Defaults to 0 and is never interpreted in this class; its meaning is set by the transfer
     * lists that read it.
     */
    public void setListType(int listType) { mListType = listType; }

    /**
     * Copied with the other fields but not derived from the path or type, so it holds only what
     * the loader set.
     */
    public boolean isHasSubFolder() { return mHasSubFolder; }
    public void setHasSubFolder(boolean hasSubFolder) { mHasSubFolder = hasSubFolder; }
}
