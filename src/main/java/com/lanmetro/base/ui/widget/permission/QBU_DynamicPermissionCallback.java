package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Result of a QBU_DynamicPermission request: all requested permission groups granted, or the list
 * of permission types (QBU_DynamicPermission ids) still denied.
 */
public interface QBU_DynamicPermissionCallback {
    void onPermissionsGranted();

    void onPermissionsDenied(ArrayList<Integer> permissionArray);
}
