package com.lanmetro.common.library.database;

/**
 * Offline file bookkeeping; holds how a file is kept in step with the NAS, which the Qsync log
 * records per row (stored as the constant's ordinal).
 */
public class QCL_OfflineFileInfoDatabaseManager {

    /** How a file is synchronised: not at all, by folder sync, or as an offline-browse copy. */
    public enum SyncType {
        NOT_SYNC,
        FOLDER_SYNC,
        OFFLINE_BROWSE
    }
}
