package com.lanmetro.common.library.definevalue;

/**
 * Rules for file transfers: what to do when the target file exists, and the growing waits
 * (seconds) between automatic retries of failed transfers.
 */
public class QCL_FileTransferPolicy {
    public static final int OVERWRITE_RULE_OVERWRITE = 0;
    public static final int OVERWRITE_RULE_SKIP_EXISTING = 1;
    public static final int OVERWRITE_RULE_RENAME_EXISTING = 2;

    /** Wait before each further automatic retry round; the last value repeats. */
    public static final int[] THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS = {30, 60, 120, 300, 600, 1800};
}
