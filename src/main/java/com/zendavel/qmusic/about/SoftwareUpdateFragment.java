/*
 * Software update fragment on the wrapper base class that selects style 2 and returns an empty
 * application name; init only defers to the base.
 */
package com.zendavel.qmusic.about;

import android.view.ViewGroup;

import com.lanmetro.base.ui.activity.about.QBU_SoftwareUpdateFragment;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateFragment;

public class SoftwareUpdateFragment extends QBW_SoftwareUpdateFragment {

    @Override
    protected boolean init(ViewGroup rootView) {
        // The base result passes through unchanged.
        return super.init(rootView);
    }

    @Override
    protected QBU_SoftwareUpdateFragment.SoftwareUpdateStyle getSoftwareUpdateStyle() {
        return QBU_SoftwareUpdateFragment.SoftwareUpdateStyle.STYLE_2;
    }

    @Override
    protected String getApplicationName() {
        return "";
    }
}
