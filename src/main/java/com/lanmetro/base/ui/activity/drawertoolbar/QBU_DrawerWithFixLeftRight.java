package com.lanmetro.base.ui.activity.drawertoolbar;

import android.content.res.Configuration;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_FixLeftDrawerFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Toolbar activity inside a DrawerLayout with a left and a right drawer. The left panel (from
 * createLeftDrawerFragment) either slides in as a drawer, opened by the toolbar's menu icon, or is
 * pinned beside the main frame (isLeftDrawerFixed). Back first closes an open drawer. Above the
 * first page the toolbar shows the up arrow (back) instead of the menu icon.
 */
public abstract class QBU_DrawerWithFixLeftRight extends QBU_Toolbar {

    protected DrawerLayout mDrawerLayout = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private boolean mLeftDrawerSliding = false;

    @Override
    protected int getIdContentLayout() {
        return R.layout.qbu_drawer_with_fix_left_right;
    }

    @Override
    protected boolean initBaseControl() {
        if (!super.initBaseControl()) {
            return false;
        }
        mDrawerLayout = findViewById(R.id.qbu_drawer_layout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                int gravity = drawerView.getId() == R.id.qbu_fragment_left_drawer_container ? GravityCompat.START : GravityCompat.END;
                QBU_DrawerWithFixLeftRight.this.onDrawerOpened(gravity, mDrawerLayout.getDrawerLockMode(drawerView) == DrawerLayout.LOCK_MODE_UNLOCKED);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }
        });
        // A subclass that listens to the drawers itself gets their events too.
        if (this instanceof DrawerLayout.DrawerListener) {
            mDrawerLayout.addDrawerListener((DrawerLayout.DrawerListener) this);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        updateLeftDrawer();
        return true;
    }

    /**
     * Called when a drawer has opened.
     *
     * @param gravity     GravityCompat.START (left drawer) or GravityCompat.END (right drawer)
     * @param enableClick true if the drawer is unlocked, so the user can close it by swiping or
     *                    tapping beside it
     */
    protected void onDrawerOpened(int gravity, boolean enableClick) {
    }

    /**
     * The left panel, or null for none (then the left drawer stays locked and no menu icon is
     * shown).
     */
    protected QBU_FixLeftDrawerFragment createLeftDrawerFragment() {
        return null;
    }

    /**
     * true: the left panel is pinned beside the main frame instead of sliding in.
     */
    protected boolean isLeftDrawerFixed() {
        return false;
    }

    /**
     * Puts the left panel where createLeftDrawerFragment / isLeftDrawerFixed say: in the sliding
     * drawer, in the fixed container, or nowhere. Subclasses call it when either answer changes.
     */
    protected void updateLeftDrawer() {
        if (mDrawerLayout == null) {
            return;
        }
        QBU_FixLeftDrawerFragment fragment = createLeftDrawerFragment();
        boolean fixed = fragment != null && isLeftDrawerFixed();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int containerId : new int[]{R.id.qbu_fragment_left_drawer_container, R.id.qbu_fragment_fix_left_drawer_container}) {
            Fragment old = fm.findFragmentById(containerId);
            if (old != null) {
                ft.remove(old);
            }
        }
        if (fragment != null) {
            ft.add(fixed ? R.id.qbu_fragment_fix_left_drawer_container : R.id.qbu_fragment_left_drawer_container, fragment);
        }
        ft.commitAllowingStateLoss();

        findViewById(R.id.qbu_fragment_fix_left_drawer_container).setVisibility(fixed ? View.VISIBLE : View.GONE);
        mLeftDrawerSliding = fragment != null && !fixed;
        if (!mLeftDrawerSliding) {
            mDrawerLayout.closeDrawer(GravityCompat.START, false);
        }
        mDrawerLayout.setDrawerLockMode(mLeftDrawerSliding ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);

        if (mLeftDrawerSliding && mDrawerToggle == null) {
            // The toggle keeps the toolbar's current icon as its up arrow, so show that first.
            super.setActionBarDisplayHomeAsUpEnabled(true);
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.qbu_drawer_open, R.string.qbu_drawer_close);
            // With the up arrow shown, the toolbar's icon means back.
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            mDrawerLayout.addDrawerListener(mDrawerToggle);
        }
        if (mDrawerToggle != null) {
            setActionBarDisplayHomeAsUpEnabled(getBackStackEntryCountFromMainContainer() > 0);
        }
    }

    public boolean isDrawersOpen() {
        return mDrawerLayout != null
                && (mDrawerLayout.isDrawerOpen(GravityCompat.START) || mDrawerLayout.isDrawerOpen(GravityCompat.END));
    }

    /**
     * Closes the left drawer if it slides (a pinned panel stays).
     */
    protected void closeLeftDrawer() {
        if (mDrawerLayout != null && mLeftDrawerSliding) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * With a sliding left drawer, "not up" shows the drawer's menu icon instead of no icon.
     */
    @Override
    public boolean setActionBarDisplayHomeAsUpEnabled(boolean i_bEnabled) {
        boolean menuIcon = !i_bEnabled && mLeftDrawerSliding;
        // The toggle sets the toolbar icon first, then the display option may clear it (no icon).
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(menuIcon);
        }
        boolean rc = super.setActionBarDisplayHomeAsUpEnabled(i_bEnabled || mLeftDrawerSliding);
        if (menuIcon) {
            mDrawerToggle.syncState();
        }
        return rc;
    }

    @Override
    public boolean setActionBarDisplayHomeAsCrossEnabled(boolean i_bEnabled) {
        if (!i_bEnabled) {
            return setActionBarDisplayHomeAsUpEnabled(false);
        }
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
        return super.setActionBarDisplayHomeAsCrossEnabled(true);
    }

    @Override
    public void onBackPressed() {
        if (isDrawersOpen()) {
            mDrawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        // A pinned panel may only be pinned in one orientation.
        updateLeftDrawer();
    }
}
