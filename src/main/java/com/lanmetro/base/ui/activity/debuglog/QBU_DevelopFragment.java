/*
 * Binds three controls to debug state: a switch for the debug-mode flag in DebugLog's shared
 * preferences, a switch for DebugLog's logging, and a label saying whether LogReporter finds a log
 * file. The label is refreshed after the log switch changes and on each resume, through mLogState,
 * which exists only between init and deinit. Visibility of the send-to-support button is decided
 * once in init, so enableCustomerPortal must be called before the view is built.
 */
package com.lanmetro.base.ui.activity.debuglog;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

/**
 * Developer page: turns the stored debug mode and the debug log on or off, shows whether there is
 * a log, and (when enableCustomerPortal was given a handler) offers to send the log to support.
 */
public class QBU_DevelopFragment extends QBU_BaseFragment {

    /**
     * Starts the customer portal (contact support, which attaches the debug log).
     */
    public interface OnCustomerPortal {
        void onStart();
    }

    /**
     * Null means no handler: init then hides the button; set after init, the button stays hidden
     * until the next init.
     */
    private OnCustomerPortal mCustomerPortal = null;
    private TextView mLogState = null;

    public void enableCustomerPortal(OnCustomerPortal customerPortal) {
        mCustomerPortal = customerPortal;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_develop;
    }

    @Override
    protected boolean init(ViewGroup fragmentView) {
        final Context context = fragmentView.getContext();
        SwitchCompat debugMode = fragmentView.findViewById(R.id.qbu_sw_debug_mode);
        // The initial state is read with false as the default when nothing is stored; the listener
        // writes the same key, so this switch and the about page's five-tap shortcut share one
        // flag.
        debugMode.setChecked(DebugLog.isEnableDebugMode(context, false));
        debugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                context.getSharedPreferences(DebugLog.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(DebugLog.KEY_DEBUG_MODE, isChecked).apply();
            }
        });

        SwitchCompat debugLog = fragmentView.findViewById(R.id.qbu_sw_debug_log);
        // Shows DebugLog's current in-memory enable state, not a stored preference.
        debugLog.setChecked(DebugLog.getEnable());
        debugLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.setEnable(context, isChecked);
                DebugLog.log("debug log turned on from the developer page");
                // Refreshed right after the change so the label matches the file state LogReporter
                // reports now.
                showLogState(context);
            }
        });

        mLogState = fragmentView.findViewById(R.id.qbu_tv_debug_log_state);
        showLogState(context);

        View contactSupport = fragmentView.findViewById(R.id.qbu_btn_contact_support_with_log);
        contactSupport.setVisibility(mCustomerPortal != null ? View.VISIBLE : View.GONE);
        contactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only when the button is visible, that is when mCustomerPortal was
                // non-null at init.
                mCustomerPortal.onStart();
            }
        });
        return true;
    }

    private void showLogState(Context context) {
        mLogState.setText(LogReporter.isExistLoggerFile(context) ? R.string.qbu_debug_log_present : R.string.qbu_debug_log_none);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null before init and after deinit, so a resume without a view skips the refresh; with a
        // view it picks up a log file written while another screen was in front.
        if (mLogState != null) {
            showLogState(mLogState.getContext());
        }
    }

    @Override
    protected void deinit() {
        mLogState = null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_develop_title);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }
}
