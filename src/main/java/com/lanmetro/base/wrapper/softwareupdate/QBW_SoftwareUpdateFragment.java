/*
 * Shows the installed version, runs QBW_SoftwareUpdateManager.checkUpdate on a background thread
 * as soon as the view is built, and reports the outcome on the UI thread through showResult. The
 * download button stays hidden unless the service names a version newer than the installed one,
 * and its click opens the reply's download URL. Because checkUpdate also stores the reply,
 * visiting this page refreshes what checkSoftwareUpdateOrNewFeatureIsShowing offers later.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.about.QBU_SoftwareUpdateFragment;
import com.lanmetro.base.ui.activity.base.QBU_Base;

import org.json.JSONObject;

/**
 * The "software update" page: shows this version, asks the update service for the latest one and
 * offers its download when it is newer.
 */
public abstract class QBW_SoftwareUpdateFragment extends Fragment {

    private TextView mStatusView;
    private Button mUpdateButton;

    /** The look of the page. */
    protected abstract QBU_SoftwareUpdateFragment.SoftwareUpdateStyle getSoftwareUpdateStyle();

    /** The name the update service knows the app by; "" for this app. */
    protected abstract String getApplicationName();

    /**
     * Every view creation runs init, so each visit to the page starts a fresh check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.qbw_fragment_software_update, container, false);
        init(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof QBU_Base) {
            ((QBU_Base) getActivity()).setActionBarTitle(R.string.qbu_about_software_update);
        }
    }

    /**
     * Fills the page and starts the check.
     */
    protected boolean init(ViewGroup rootView) {
        // The application context outlives the fragment, so the worker thread and showResult can
        // still use it after the page is gone.
        final Context context = rootView.getContext().getApplicationContext();
        ((TextView) rootView.findViewById(R.id.qbw_software_update_current))
                .setText(getString(R.string.qbw_software_update_current, QBW_SoftwareUpdateManager.getVersionName(context)));
        mStatusView = rootView.findViewById(R.id.qbw_software_update_status);
        mUpdateButton = rootView.findViewById(R.id.qbw_software_update_button);
        // Hidden until showResult finds a newer version, so a failed or pending check never offers
        // a download.
        mUpdateButton.setVisibility(View.GONE);
        mStatusView.setText(R.string.qbw_software_update_checking);
        final String applicationName = getApplicationName();
        new Thread(() -> {
            final JSONObject reply = QBW_SoftwareUpdateManager.checkUpdate(context, applicationName);
            // getActivity is null once the fragment is detached; the reply is then dropped.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> showResult(context, reply));
        }, "software-update-page").start();
        return true;
    }

    private void showResult(Context context, JSONObject reply) {
        // The reply can arrive after the fragment was removed, and getString and the views need it
        // attached.
        if (!isAdded()) {
            return;
        }
        // Null means the update URL setting is empty or the service gave no usable answer.
        if (reply == null) {
            mStatusView.setText(R.string.qbw_software_update_unavailable);
            return;
        }
        final String latest = reply.optString("latestVersion");
        // Example: latest 2.10 against installed 2.9 compares 10 with 9 and counts as newer; a
        // missing latestVersion gives an empty string, which is never newer.
        if (!QBW_SoftwareUpdateManager.isNewer(latest, QBW_SoftwareUpdateManager.getVersionName(context))) {
            mStatusView.setText(R.string.qbw_software_update_latest);
            return;
        }
        mStatusView.setText(getString(R.string.qbw_software_update_available, latest));
        mUpdateButton.setVisibility(View.VISIBLE);
        // openDownload ignores an empty downloadUrl, so the button then does nothing.
        mUpdateButton.setOnClickListener(v -> QBW_SoftwareUpdateManager.openDownload(requireActivity(), reply.optString("downloadUrl")));
    }
}
