/*
 * Hosts the subclass's about fragment as the page of a QBU_Toolbar activity's main container, with
 * the up arrow shown even when the back stack is empty, so the user can leave.
 */
package com.lanmetro.base.ui.activity.about;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Toolbar activity showing the about fragment of getAboutFragment(); the up arrow leaves it.
 */
public abstract class QBU_AboutWithToolbar extends QBU_Toolbar {

    protected abstract Fragment getAboutFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        replaceFragmentToMainContainer(getAboutFragment());
        setHomeAsUpAtZeroStack(true);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
