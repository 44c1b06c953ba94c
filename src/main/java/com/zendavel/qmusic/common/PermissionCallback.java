package com.zendavel.qmusic.common;

/**
 * Answer of a permission check that may have to ask the user first (storage for downloads and
 * playback): true when the permission is there.
 */
public interface PermissionCallback {
    void checkPermissionStatus(boolean granted);
}
