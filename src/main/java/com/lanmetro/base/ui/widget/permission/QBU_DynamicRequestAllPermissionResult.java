package com.lanmetro.base.ui.widget.permission;

/**
 * Final answer of QBU_Toolbar.firstCheckAllPermission: true when every requested permission is
 * held (or none needed asking), false when the user denied one.
 */
public interface QBU_DynamicRequestAllPermissionResult {
    void onRequestFinished(boolean granted);
}
