/*
 * Customizes the shared about screen. init chooses which about items appear, adding -1009 only
 * when debug mode is on and a debug config exists, and makes the version label clickable with this
 * fragment as its listener. The base class takes the style, logo, requirement file name and the
 * tutorial and software update fragments from the overrides here. useCustomerPortal passes NAS
 * details to the portal only when the hosting activity implements QBU_INASDetailInfo, as
 * AboutQmusicWithCommActivity does. showLicensePage opens LicenseDeclareActivity.
 */
package com.zendavel.qmusic.about;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.activity.about.QBU_AboutFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.customerportallibrary.support.QCP_DefineValue;
import com.lanmetro.debugtools.DebugLog;

public class AboutFragment extends QBU_AboutFragment {

    private static int nClickCounter = 0;
    Activity mActivity = null;

    @Override
    protected boolean init(ViewGroup rootView) {
        // If the base setup fails, nothing below runs and false is passed up.
        if (!super.init(rootView)) {
            return false;
        }
        mActivity = getActivity();
        boolean enableDebugMode = DebugLog.isEnableDebugMode(getActivity(), false);
        // Both checks must pass; with debug mode off or no debug config, the list without -1009 is
        // used.
        if (enableDebugMode && (QnapDeviceIcon.getDebugConfig() != null)) {

            int[] supportAbout = {-1000, -1001, -1002, -1007, -1003, -1004, -1005, -1006, -1009, -1010, -1011, -1012};
            setAboutItemsSupported(supportAbout);
        } else {

            int[] supportAbout = {-1000, -1001, -1002, -1007, -1003, -1004, -1005, -1006, -1010, -1011, -1012};
            setAboutItemsSupported(supportAbout);
        }

        View versionView = rootView.findViewById(R.id.qbu_IDTV_Version);
        // The view is looked up in the base layout and may be absent, in which case no listener is
        // attached.
        if (versionView != null) {
            versionView.setOnClickListener(this);
        }
        return true;
    }

    @Override
    protected AboutStyle getAboutStyle() {
        return AboutStyle.STYLE_2;
    }

    @Override
    protected Class<?> getTutorialClass() {
        return null;
    }

    @Override
    protected Class<?> getSoftwareUpdateClass() {
        return null;
    }

    @Override
    protected Fragment getTutorialFragment() {
        return new TutorialFragment();
    }

    @Override
    protected Fragment getSoftwareUpdateFragment() {
        return new SoftwareUpdateFragment();
    }

    @Override
    protected boolean useCustomerPortal(int feedbackType) {
        // The portal starts even when the activity gives no NAS details, and true is returned in
        // every case.
        QCP_CustomerPortal portal = new QCP_CustomerPortal(feedbackType);

        if (getActivity() instanceof QBU_INASDetailInfo) {
            QBU_INASDetailInfo nasInfo = (QBU_INASDetailInfo) getActivity();

            portal.setFirmware(nasInfo.getFirmwareVersion());
            portal.setNasModel(nasInfo.getNASModel());
            portal.setNasDisplay(nasInfo.getNASDisplay());
            portal.setStationName(nasInfo.getStationName());
            portal.setStationVersion(nasInfo.getStationVersion());

            portal.setSupportStyleVersion(QCP_DefineValue.SupportStyle.STYLE_2);
        }

        portal.start(getContext());
        return true;
    }

    @Override
    protected String getRequirementFileName() {
        return "requirement.html";
    }

    @Override
    protected String getDisclaimerAppendString() {
        return null;
    }

    @Override
    protected int getLogoId() {
        return R.drawable.ic_icon_logo_qmusic;
    }

    @Override
    protected void showLicensePage() {
        Intent toLicenseIntent = new Intent();
        // CLEAR_TOP closes activities above an existing LicenseDeclareActivity in the task instead
        // of stacking another copy on top.
        toLicenseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        toLicenseIntent.setClass(getContext(),
                LicenseDeclareActivity.class);
        startActivity(toLicenseIntent);
    }
}
