package com.lanmetro.common.library.datastruct;

/**
 * A file (or folder / list entry) shown in a list: its name, extension, location, time, size and
 * kind, whether it lives on this device, and its transfer state (destination name and folder,
 * status) when it is downloaded or uploaded.
 */
public class QCL_FileItem {
    private String mName = "";
    private String mExtention = "";
    private String mPath = "";
    private String mTime = "";
    private boolean mLocalFile = false;
    private String mSize = "";
    private String mType = "";
    private String mDestFileName = "";
    private String mDownloadDestPath = "";
    private int mTransferStatus = 0;

    public QCL_FileItem() {
    }

    public QCL_FileItem(String name, String extention, String path, String time, boolean localFile, String size) {
        setName(name);
        setExtention(extention);
        setPath(path);
        setTime(time);
        mLocalFile = localFile;
        setSize(size);
    }

    /** A copy of the other item's file fields. */
    public QCL_FileItem(QCL_FileItem other) {
        mName = other.mName;
        mExtention = other.mExtention;
        mPath = other.mPath;
        mTime = other.mTime;
        mLocalFile = other.mLocalFile;
        mSize = other.mSize;
        mType = other.mType;
        mDestFileName = other.mDestFileName;
        mDownloadDestPath = other.mDownloadDestPath;
        mTransferStatus = other.mTransferStatus;
    }

    static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getName() { return mName; }
    public void setName(String name) { mName = nonNull(name); }

    public String getExtention() { return mExtention; }
    public void setExtention(String extention) { mExtention = nonNull(extention); }

    /** The folder holding the file. */
    public String getPath() { return mPath; }
    public void setPath(String path) { mPath = nonNull(path); }

    public String getTime() { return mTime; }
    public void setTime(String time) { mTime = nonNull(time); }

    public boolean isLocalFile() { return mLocalFile; }
    public void setLocalFile(boolean localFile) { mLocalFile = localFile; }

    /** Size in bytes, as text. */
    public String getSize() { return mSize; }
    public void setSize(String size) { mSize = nonNull(size); }

    /** Kind of entry: "folder", "audio", "video", "image", ... */
    public String getType() { return mType; }
    public void setType(String type) { mType = nonNull(type); }

    public String getDestFileName() { return mDestFileName; }
    public void setDestFileName(String destFileName) { mDestFileName = nonNull(destFileName); }

    public String getDownloadDestPath() { return mDownloadDestPath; }
    public void setDownloadDestPath(String downloadDestPath) { mDownloadDestPath = nonNull(downloadDestPath); }

    public int getTransferStatus() { return mTransferStatus; }
    public void setTransferStatus(int transferStatus) { mTransferStatus = transferStatus; }
}
