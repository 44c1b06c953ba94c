package com.lanmetro.common.library.datastruct;

/**
 * A place an app can be installed to on the NAS: a volume, or a storage pool on ZFS systems.
 */
public class QCL_VolumeInfo {
    private final boolean mStoragePool;
    private String mVolumeLabel = "";
    private int mVolumeNumber = 0;

    public QCL_VolumeInfo() {
        this(false);
    }

    public QCL_VolumeInfo(boolean storagePool) {
        mStoragePool = storagePool;
    }

    public boolean isStoragePool() { return mStoragePool; }

    public String getVolumeLabel() { return mVolumeLabel; }
    public void setVolumeLabel(String label) { mVolumeLabel = QCL_FileItem.nonNull(label); }

    public int getVolumeNumber() { return mVolumeNumber; }
    public void setVolumeNumber(int number) { mVolumeNumber = number; }
}
