package com.zendavel.qmusic.multizone;

import android.view.MenuItem;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;

/**
 * @class MultiZoneUtil
 * @brief For multi-zone function utils
 *
 */

public class MultiZoneUtil {

    /**
     * Modify the multizone action button (MenuItem) icon display
     * @param menuItem MenuItem
     * @param renderDeviceOutputMode the output device mode
     */
    public static void menuItemIconChange(MenuItem menuItem, int renderDeviceOutputMode) {
        // A null menu item is ignored. Modes 0 and 4 show the plain icon; every other mode shows
        // the "on" icon.
        if (menuItem != null) {
            if (renderDeviceOutputMode == AudioPlayerService.OUTPUTMODE_STREAMING || renderDeviceOutputMode == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                menuItem.setIcon(R.drawable.ic_icon_multizone);
            }
            else {
                menuItem.setIcon(R.drawable.qbu_ic_actionbar_multizone_on);
            }
        }
    }
}
