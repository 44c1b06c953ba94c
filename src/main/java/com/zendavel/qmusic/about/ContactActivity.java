/*
 * Toolbar activity whose main content is a QBU_FeedbackEditFragment, shown with the up arrow
 * enabled.
 */
package com.zendavel.qmusic.about;

import android.os.Bundle;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_FeedbackEditFragment;

public class ContactActivity extends QBU_Toolbar{

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base back handling so that the up arrow stays enabled afterwards.
        setActionBarDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getIdMainContentLayout() {
        return 0;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {

        QBU_FeedbackEditFragment fragment = new QBU_FeedbackEditFragment();
        fragment.setIsGoToFeedback(false);
        fragment.setIsFromHelpFeedback(false);
        // The fragment is put in the main container before the up arrow is enabled.
        replaceFragmentToMainContainer(fragment);

        setActionBarDisplayHomeAsUpEnabled(true);

        return true;
    }
}
