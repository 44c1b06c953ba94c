/*
 * Toolbar tutorial activity that hosts TutorialFragment, marks first-time mode on each fragment it
 * creates, and restyles its theme and bars while the first-launch flag is set.
 */
package com.zendavel.qmusic.about;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialWithToolbar;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

public class TutorialWithCommActivity extends QBU_TutorialWithToolbar {

    private TutorialFragment tutorialFrag = null;

    @Override
    protected Fragment getTutorialFragment() {
        tutorialFrag = new TutorialFragment();
        // The fragment is not attached yet, so the value waits in mPendingFirstTime until onAttach
        // writes it.
        tutorialFrag.setFirstTimeRunMode(true);
        return tutorialFrag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(TutorialFragment.isFirstLaunchApp(this)){
            // setTheme must run before super.onCreate so that the theme is in place before the
            // base activity is created.
            if(!QCL_AndroidVersion.isMarshMallowOrLater()){
                setTheme (R.style.Tutorial_Theme_With_Toolbar);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(TutorialFragment.isFirstLaunchApp(this)){
            setActionBarTextColor(R.color.general_text_color);
            enableActionBarOverlay2(true);
            setStatusBarTextColor();
        }
    }

    private void setStatusBarTextColor(){
        // Dark mode selects the Dark status bar state; otherwise Light is used.
        setStatusBarTextColor(QCL_ScreenUtil.isDarkMode(this) ? QBU_Toolbar.StatusBarState.Dark : QBU_Toolbar.StatusBarState.Light);
    }
}
