package com.lanmetro.base.ui.activity.drawertoolbar;

import android.content.res.Configuration;

import com.lanmetro.base.ui.activity.fragment.QBU_FixLeftDrawerFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_SlideMenuAdapter;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;

import java.util.List;

/**
 * Drawer activity whose left panel is a slide menu. The subclass sets the rows
 * (setSlideMenuItems), marks the current one (setSlideMenuItemSelected) and reacts to taps
 * (onSlideMenuItemClick). With setFixSlideMenuDisplayOnLandscapeMode(true) the menu is pinned
 * beside the main frame in landscape instead of sliding in.
 */
public abstract class QBU_MainFrameWithSlideMenu extends QBU_DrawerWithFixLeftRight {

    private boolean mFixSlideMenuOnLandscape = false;

    private final QBU_SlideMenuAdapter mSlideMenuAdapter = new QBU_SlideMenuAdapter(new QBU_SlideMenuAdapter.OnSlideMenuItemClickListener() {
        @Override
        public void onSlideMenuItemClick(SlideMenuItem item, int id) {
            closeLeftDrawer();
            QBU_MainFrameWithSlideMenu.this.onSlideMenuItemClick(item, id);
        }
    });

    /**
     * A row (or an inner sub-item of a row) was tapped; a sliding menu has been closed.
     *
     * @param id the item's id, or the view id of the tapped inner sub-item
     */
    protected void onSlideMenuItemClick(SlideMenuItem item, int id) {
    }

    /**
     * Shows these rows in the slide menu, in this order. An empty list removes the menu.
     */
    public void setSlideMenuItems(List<SlideMenuItem> items) {
        boolean hadMenu = hasSlideMenu();
        mSlideMenuAdapter.setItems(items);
        if (hadMenu != hasSlideMenu()) {
            updateLeftDrawer();
        }
    }

    /**
     * Marks the row with this id (or the inner sub-item with this view id) as the current one.
     */
    public void setSlideMenuItemSelected(int id) {
        mSlideMenuAdapter.setSelectedId(id);
    }

    /**
     * Rebinds all rows, e.g. after the header's data changed.
     */
    public void notifySlideMenuChanged() {
        mSlideMenuAdapter.notifyDataSetChanged();
    }

    public void setFixSlideMenuDisplayOnLandscapeMode(boolean fix) {
        if (mFixSlideMenuOnLandscape != fix) {
            mFixSlideMenuOnLandscape = fix;
            updateLeftDrawer();
        }
    }

    /**
     * true while the slide menu is pinned beside the main frame (pinning on, landscape, menu set),
     * so the main frame is narrower.
     */
    public boolean willFixSlideMenuDisplayOnLandscapeMode() {
        return mFixSlideMenuOnLandscape && hasSlideMenu()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public QBU_SlideMenuAdapter getSlideMenuAdapter() {
        return mSlideMenuAdapter;
    }

    private boolean hasSlideMenu() {
        return mSlideMenuAdapter.getItemCount() > 0;
    }

    @Override
    protected QBU_FixLeftDrawerFragment createLeftDrawerFragment() {
        return hasSlideMenu() ? new QBU_FixLeftDrawerFragment() : null;
    }

    @Override
    protected boolean isLeftDrawerFixed() {
        return willFixSlideMenuDisplayOnLandscapeMode();
    }
}
