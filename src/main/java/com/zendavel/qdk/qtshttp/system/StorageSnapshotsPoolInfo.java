package com.zendavel.qdk.qtshttp.system;

/**
 * A storage pool of a NAS with pool-based (ZFS) storage, named by its id.
 */
public class StorageSnapshotsPoolInfo {
    private final int mPoolID;

    public StorageSnapshotsPoolInfo(int poolID) {
        mPoolID = poolID;
    }

    public int getPoolID() {
        return mPoolID;
    }
}
