/*
 * Toolbar page whose setup all happens in initMainFrameControl: it reads the launch extra to
 * decide whether an up arrow shows, preselects a radio button from what QCL_RegionUtil reports
 * now, and the OK handler writes the choice as a single boolean to shared preferences before
 * returning RESULT_OK.
 */
package com.lanmetro.base.ui.activity.startupwizard.region;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

/**
 * Region page: the user picks global or China; OK stores the choice (where QCL_RegionUtil reads
 * it), returns RESULT_OK and closes. Opened on first launch (extra QBU_REGION_TYPE = 1) it shows
 * no up arrow.
 */
public class QBU_RegionSettingActivity extends QBU_Toolbar {

    public static final String EXTRA_REGION_TYPE = "QBU_REGION_TYPE";
    private static final int REGION_TYPE_FIRST_LAUNCH = 1;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_activity_region_setting;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarTitle(R.string.qbu_region_setting);
        // Any other value, including a missing extra (read as 0), counts as an ordinary visit and
        // keeps the up arrow.
        boolean firstLaunch = getIntent().getIntExtra(EXTRA_REGION_TYPE, 0) == REGION_TYPE_FIRST_LAUNCH;
        setHomeAsUpAtZeroStack(!firstLaunch);
        setActionBarDisplayHomeAsUpEnabled(!firstLaunch);

        final RadioGroup regions = findViewById(R.id.qbu_rg_region);
        // Preselecting the current region means pressing OK without touching the group writes back
        // the region isInChina reported.
        regions.check(QCL_RegionUtil.isInChina(this) ? R.id.qbu_rb_region_china : R.id.qbu_rb_region_global);
        findViewById(R.id.qbu_btn_region_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // reader of this file after finish already sees the new value.
                getSharedPreferences(QCL_RegionUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(QCL_RegionUtil.KEY_REGION_IN_CHINA, regions.getCheckedRadioButtonId() == R.id.qbu_rb_region_china)
                        .apply();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
