/*
 * Hosts AboutFragment in a toolbar about activity and acts as its source of NAS details. The
 * five-argument createIntent stores the strings as extras, and onCreate reads them into fields
 * after super.onCreate. The QBU_INASDetailInfo getters then return those fields to
 * AboutFragment.useCustomerPortal. With the no-argument createIntent, every getter returns null.
 */
package com.zendavel.qmusic.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.about.QBU_AboutWithToolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;

public class AboutQmusicWithCommActivity extends QBU_AboutWithToolbar implements QBU_INASDetailInfo {

    /**
     * Each key is written in createIntent and read in onCreate, so both sides must use the same
     * constant.
     */
    private final static String KEY_FIRMWARE_VERSION = "key_firmware_version";
    private final static String KEY_NAS_MODEL = "key_nas_model";
    private final static String KEY_NAS_DISPLAY = "key_nas_display";
    private final static String KEY_STATION_NAME = "key_station_name";
    private final static String KEY_STATION_VERSION = "key_station_version";

    /**
     * Null until onCreate copies the intent extras in.
     */
    String firmWareVersion = null;
    String nasModel = null;
    String nasDisplayName = null;
    String stationName = null;
    String stationVersion = null;

    @Override
    protected Fragment getAboutFragment() {
        return new AboutFragment();
    }

    /**
     * No extras are added here, so all five fields stay null after onCreate.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AboutQmusicWithCommActivity.class);
    }

    public static Intent createIntent(Context context, String firmwareVersion, String NASModel, String NASDisplay, String stationName, String stationVersion) {
        Intent intent = new Intent(context, AboutQmusicWithCommActivity.class);
        intent.putExtra(KEY_FIRMWARE_VERSION, firmwareVersion);
        intent.putExtra(KEY_NAS_MODEL, NASModel);
        intent.putExtra(KEY_NAS_DISPLAY, NASDisplay);
        intent.putExtra(KEY_STATION_NAME, stationName);
        intent.putExtra(KEY_STATION_VERSION, stationVersion);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are set only after super.onCreate returns, so a getter called during the base
        // onCreate returns null; a missing extra also gives null.
        firmWareVersion = getIntent().getStringExtra(KEY_FIRMWARE_VERSION);
        nasModel = getIntent().getStringExtra(KEY_NAS_MODEL);
        nasDisplayName = getIntent().getStringExtra(KEY_NAS_DISPLAY);
        stationName = getIntent().getStringExtra(KEY_STATION_NAME);
        stationVersion = getIntent().getStringExtra(KEY_STATION_VERSION);
    }

    @Override
    public String getFirmwareVersion() {
        return firmWareVersion;
    }

    @Override
    public String getNASModel() {
        return nasModel;
    }

    @Override
    public String getNASDisplay() {
        return nasDisplayName;
    }

    @Override
    public String getStationName() {
        return stationName;
    }

    @Override
    public String getStationVersion() {
        return stationVersion;
    }

}
