package com.lanmetro.base.ui.activity.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Toolbar activity that shows the tutorial fragment of getTutorialFragment() as its only page.
 */
public abstract class QBU_TutorialWithToolbar extends QBU_Toolbar {

    protected abstract Fragment getTutorialFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        replaceFragmentToMainContainer(getTutorialFragment());
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
