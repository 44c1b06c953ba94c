/*
 * Receives the device-output list's click callbacks. Each callback gets the clicked view and the
 * adapter's item list, plus either the row position or the header's raw group title.
 */
package com.zendavel.qmusic.multizone;

import android.view.View;

import java.util.ArrayList;

public interface DeviceOutputItemClickListener {
    void itemSelectAction(View view, ArrayList<DeviceOutputPopupItemModel> items, int pos);
    void refreshAction(View view, ArrayList<DeviceOutputPopupItemModel> items,String title);
    void playlistOutputToAction(View view, ArrayList<DeviceOutputPopupItemModel> items, int pos);
    void disconnectAction(View view, ArrayList<DeviceOutputPopupItemModel> items, int pos);
}
