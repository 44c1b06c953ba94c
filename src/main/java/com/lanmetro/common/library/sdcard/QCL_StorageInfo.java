package com.lanmetro.common.library.sdcard;

/**
 * A storage volume of the device: its id (UUID, "primary" for the built-in storage), the folder it
 * is mounted at, and whether it is the built-in storage or a removable card / USB drive.
 */
public class QCL_StorageInfo {

    public enum StorageType {
        InternalSD,
        ExternalSD
    }

    public String mUUID;
    public String mAbsolutePath;
    public StorageType mStorageType;

    public QCL_StorageInfo(String uuid, String absolutePath, StorageType storageType) {
        mUUID = uuid;
        mAbsolutePath = absolutePath;
        mStorageType = storageType;
    }
}
