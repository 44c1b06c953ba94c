package com.lanmetro.base.ui.activity.drawertoolbar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer activity with a usable right drawer (R.id.qbu_fragment_right_drawer_container): it is
 * opened and closed with openRightDrawer, and stays locked when defaultOnRightDrawerLocked says so.
 */
public abstract class QBU_DrawerWithRight extends QBU_MainFrameWithSlideMenu {

    /**
     * true: the user cannot swipe the right drawer open (only openRightDrawer opens it).
     */
    protected boolean defaultOnRightDrawerLocked() {
        return false;
    }

    @Override
    protected boolean initBaseControl() {
        if (!super.initBaseControl()) {
            return false;
        }
        mDrawerLayout.setDrawerLockMode(defaultOnRightDrawerLocked() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
        return true;
    }

    /**
     * Opens (true) or closes (false) the right drawer.
     */
    public void openRightDrawer(boolean open) {
        if (open) {
            mDrawerLayout.openDrawer(GravityCompat.END);
        } else {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }
    }
}
