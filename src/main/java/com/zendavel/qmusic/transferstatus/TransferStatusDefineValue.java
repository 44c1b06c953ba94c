/*
 * Constant keys shared by the transfer code: notification identifiers for upload, download,
 * auto-upload, transfer summary and quata-limit, plus the shared-preferences file name, its keys
 * and their default values.
 */
package com.zendavel.qmusic.transferstatus;

public class TransferStatusDefineValue {
    public static final String NOTIFICATION_UPLOAD_SERVICE_ID = "upload_service_id";
    public static final String NOTIFICATION_DOWNLOAD_SERVICE_ID = "download_service_id";
    public static final String NOTIFICATION_AUTO_UPLOAD_SERVICE_ID = "auto_upload_service_id";
    public static final String NOTIFICATION_TRANSFER_SUMMARY_ID = "transfer_summary_id";
    public static final String NOTIFICATION_QUATA_LIMIT_ID = "quata_limit_id";

    public static final String TRANSFER_PREFERENCES_NAME = "transfer_preferences";
    public static final String TRANSFER_PREFERENCES_UPLOAD_RULE = "upload_rule";
    public static final String TRANSFER_PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION = "show_transfer_status_notification";
    public static final String TRANSFER_PREFERENCES_WIFI_ONLY = "wifi_only";
    /**
     * Default for the wifi_only key when no value has been stored.
     */
    public static final boolean TRANSFER_PREFERENCES_WIFI_ONLY_DEFAULT_VALUE = false;
    public static final int TRANSFER_PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME_DEFAULT_VALUE = 0;
}
