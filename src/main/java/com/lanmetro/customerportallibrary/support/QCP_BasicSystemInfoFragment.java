/*
 * Shows a read-only page with the app version, device info and Android version, plus optional
 * firmware, display model and station rows, all taken from the fragment's argument bundle under
 * the QCP_DefineValue keys. onCreate copies the arguments into fields, onCreateView inflates the
 * layout into mRootView, and onViewCreated then calls initUI, which depends on both having run
 * first. Each optional row is filled when its value is present and non-empty, and its whole layout
 * is hidden otherwise.
 */
package com.lanmetro.customerportallibrary.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetro.customerportallibrary.R;

public class QCP_BasicSystemInfoFragment extends Fragment {

    /**
     * Set in onCreateView; initUI finds every view through it, so initUI must not run before the
     * layout is inflated.
     */
    private View mRootView                 = null;

    /**
     * Each field keeps its empty default when there are no arguments; a key missing from a
     * non-null bundle leaves the field null instead, since getString returns null for absent keys.
     */
    private String mAppVersionName         = "";
    private String mDeviceInfo             = "";
    private String mAndroidVersion         = "";
    private String mFirmwareVersion        = "";
    private String mDisplayModel           = "";
    private String mStationName            = "";
    private String mStationVersion         = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if(args != null){
            mAppVersionName      = args.getString(QCP_DefineValue.KEY_APP_VERSION);
            mDeviceInfo          = args.getString(QCP_DefineValue.KEY_DEVICE_INFO);
            mAndroidVersion      = args.getString(QCP_DefineValue.KEY_ANDROID_VERSION);
            mFirmwareVersion     = args.getString(QCP_DefineValue.KEY_FIRMWARE_VERSION);
            // The display model row shows the value stored under KEY_NAS_DISPLAY, not
            // KEY_NAS_MODEL.
            mDisplayModel        = args.getString(QCP_DefineValue.KEY_NAS_DISPLAY);
            mStationName         = args.getString(QCP_DefineValue.KEY_STATION_NAME);
            mStationVersion      = args.getString(QCP_DefineValue.KEY_STATION_VERSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.qcp_basic_system_info_layout, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();
    }

    private void initUI(){

        TextView appVersion          = mRootView.findViewById(R.id.app_version_text_view);
        TextView deviceInfo          = mRootView.findViewById(R.id.device_info_text_view);
        TextView androidVersion      = mRootView.findViewById(R.id.android_version_text_view);
        // The optional views are looked up only inside the branch that shows them.
        TextView firmwareVersion     = null;
        TextView displayModel        = null;
        TextView stationName         = null;
        TextView stationVersion      = null;

        // These three rows are always shown; the null checks only guard against a layout that
        // lacks the view.
        if(appVersion != null)
            appVersion.setText(mAppVersionName);

        if(deviceInfo != null)
            deviceInfo.setText(mDeviceInfo);

        if(androidVersion != null)
            androidVersion.setText( mAndroidVersion);


        // Null and empty both count as absent, so an empty firmware string hides
        // firmware_version_layout rather than showing a blank row.
        if(mFirmwareVersion != null && !mFirmwareVersion.isEmpty()){
            firmwareVersion     = mRootView.findViewById(R.id.firmware_version_text_view);
            if(firmwareVersion != null)
                firmwareVersion.setText(mFirmwareVersion);
        }else{
            View layout = mRootView.findViewById(R.id.firmware_version_layout);
            if(layout != null)
                layout.setVisibility(View.GONE);
        }

        if(mDisplayModel != null && !mDisplayModel.isEmpty()){
            displayModel        = mRootView.findViewById(R.id.nas_model_text_view);

            if(displayModel != null)
                displayModel.setText(mDisplayModel);
        }else{
            View layout = mRootView.findViewById(R.id.nas_model_layout);
            if(layout != null)
                layout.setVisibility(View.GONE);
        }

        // Station details need both values: a name with an empty version hides the whole
        // station_info_layout, so neither value is shown.
        if(mStationName != null && !mStationName.isEmpty() && mStationVersion != null && !mStationVersion.isEmpty()){
            stationName         = mRootView.findViewById(R.id.station_name_text_view);
            stationVersion      = mRootView.findViewById(R.id.station_version_text_view);

            if(stationName != null)
                stationName.setText(mStationName);

            if(stationVersion != null)
                stationVersion.setText(mStationVersion);
        }else{
            View layout = mRootView.findViewById(R.id.station_info_layout);
            if(layout != null)
                layout.setVisibility(View.GONE);
        }
    }
}
