/*
 * Plain mutable holder for the state of one folder listing: its path and name, paging values, a
 * resume position, the selected entry, the loaded entries, the sort type and direction, and a
 * total size. It does no checking or copying. Each setter stores the given value as is and each
 * getter returns the stored value, so the file list is shared with whoever set it or reads it.
 */
package com.zendavel.qmusic.folders;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class FolderInfo {
    private String currentFolderPath = "";
    private String currentFolderName = "";
    /**
     * Page, page size and resume position start at -1 until a caller sets them, while totalSize
     * starts at 0.
     */
    private int currentPage= -1;
    private int pageSize= -1;
    private int resumePosition= -1;
    private QCL_AudioEntry currentFolderItem = null;
    /**
     * The list starts empty, so getFileList returns a non-null list until setFileList is given
     * null.
     */
    private ArrayList<QCL_AudioEntry> fileList = new ArrayList<QCL_AudioEntry>();
    /**
     * Sorting defaults to the library's DEFAULT type in ascending direction.
     */
    private QtsMusicStationDefineValue.MusicSortingType sortType  = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    private QtsMusicStationDefineValue.SortingDirection sortDirection  = QtsMusicStationDefineValue.SortingDirection.ASC;
    private int totalSize = 0;

    public String getCurrentFolderPath() {
        return currentFolderPath;
    }

    public void setCurrentFolderPath(String currentFolderPath) {
        this.currentFolderPath = currentFolderPath;
    }

    public String getCurrentFolderName() {
        return currentFolderName;
    }

    public void setCurrentFolderName(String currentFolderName) {
        this.currentFolderName = currentFolderName;
    }

    public QCL_AudioEntry getCurrentFolderItem() {
        return currentFolderItem;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setCurrentFolderItem(QCL_AudioEntry currentFolderItem) {
        this.currentFolderItem = currentFolderItem;
    }

    public ArrayList<QCL_AudioEntry> getFileList() {
        return fileList;
    }

    /**
     * Stores the caller's list reference, not a copy.
     */
    public void setFileList(ArrayList<QCL_AudioEntry> fileList) {
        this.fileList = fileList;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public void setResumePosition(int resumePosition) {
        this.resumePosition = resumePosition;
    }

    public QtsMusicStationDefineValue.MusicSortingType getSortType() {
        return sortType;
    }

    public void setSortType(QtsMusicStationDefineValue.MusicSortingType sortType) {
        this.sortType = sortType;
    }

    public QtsMusicStationDefineValue.SortingDirection getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(QtsMusicStationDefineValue.SortingDirection sortDirection) {
        this.sortDirection = sortDirection;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
