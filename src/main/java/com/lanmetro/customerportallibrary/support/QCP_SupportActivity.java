/*
 * Builds a contact-support or feedback form that collects an email address, a problem description,
 * a country, a time zone and a product model, and files them as a support case, optionally with a
 * zipped app log. onCreate reads the page type and style from the Intent and fills the shared
 * mCaseData with account, app, device and host details. initUI then wires the views and starts
 * GetSupportInfoListTask, whose onPostExecute fills the three pickers and writes the chosen keys
 * into mCountryKey, mTimezoneKey and mProductModelKey. The send menu action validates the form,
 * may ask consent for the log, and runs SendMailTask, which creates the case, may update the
 * contact id, then uploads and attaches the log. In STYLE_2 the basic system info opens as a
 * fragment over the hidden scroll view, and onBackPressed restores the form when that fragment is
 * popped.
 */
package com.lanmetro.customerportallibrary.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.customerportallibrary.R;
import com.lanmetro.customerportallibrary.dataStruct.QCP_CaseData;
import com.lanmetro.customerportallibrary.dataStruct.QCP_DataObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_ProductInfoObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_Response;
import com.lanmetro.customerportallibrary.qid.QCP_Toolbar;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.customerportallibrary.util.QCP_DialogManager;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class QCP_SupportActivity extends QCP_Toolbar {

    /**
     * Case record shared by both tasks and handed to every SendMailTask. A send writes the case
     * id, reply record id, contact id and uploaded log URL back into it, so a retry after a
     * failure can skip the steps that already succeeded.
     */
    private QCP_CaseData mCaseData = new QCP_CaseData();
    /**
     * Value 2 selects the contact-support title, issue type and subject, and allows the system log
     * section. Any other value gives the feedback variant. The Intent extra falls back to 2 when
     * absent.
     */
    private int mPageType = 2;
    private LinearLayout mSystemLogLayout;
    private LinearLayout mSystemLogDetail;
    private LinearLayout mBasicSystemInfoDetail;
    private ImageView mBasicSystemInfoArrowIv;
    private RelativeLayout mSystemLogHeader;
    private RelativeLayout mBasicSystemInfoHeader;
    private ImageView mSystemLogArrowIv;
    private EditText mEmailEt;
    private TextInputLayout mEmailLayout;
    private EditText mDescriptionEt;
    /**
     * Set to true only when the log section is shown, then flipped by tapping the log row. send()
     * reads it to ask consent, and SendMailTask reads it to decide whether to zip and upload the
     * log.
     */
    private boolean mWithSystemLog = false;
    private TextView mSystemInfoHeaderTv;
    private TextView mSystemLogHeaderTv;
    private ScrollView mRootScrollView;
    /**
     * Holds the running send. It is cancelled before a new send starts, by the back key in the
     * waiting dialog and in onDestroy. It is reset to null after a failed, uncancelled run.
     */
    private SendMailTask mSendMailTask = null;
    private GetSupportInfoListTask mGetSupportInfoListTask = null;
    private Handler mWaitingDialogHandler;
    /**
     * Row count computed by initBasicSystemInfo. It is reused in the STYLE_2 fragment title and
     * stays 0 if the header text view is missing.
     */
    private int mSystemInfoCount = 0;
    /**
     * Cached info values. In STYLE_1 they become rows in the detail list; in STYLE_2 they go into
     * the fragment's Bundle. The Intent-derived ones stay null when their extras are absent.
     */
    private String mAppVersionName = "";
    private String mDeviceInfo = "";
    private String mAndroidVersion = "";
    private String mFirmwareVersion = "";
    private String mDisplayModel = "";
    private String mStationName = "";
    private String mStationVersion = "";
    /**
     * Assigned in initUI and reused as the text of the STYLE_2 progress dialog.
     */
    private String mWaitingMsg = "";
    /**
     * Replaced in onCreate by the Intent extra. If that extra is missing the value becomes null,
     * which picks the v1 layout and every non-STYLE_2 branch, but also fails the STYLE_1 checks,
     * so no info rows are added.
     */
    private QCP_DefineValue.SupportStyle mSupportStyle = QCP_DefineValue.SupportStyle.STYLE_1;
    private Dialog mWaitingColorfulDialog;
    /**
     * All three default to "N/A" and are sent with the case. initUI overwrites the country and
     * time zone with stored keys; the product model key is chosen in GetSupportInfoListTask.
     */
    private String mCountryKey = "N/A";
    private String mTimezoneKey = "N/A";
    private String mProductModelKey = "N/A";
    private TextView mPickCountry;
    private TextView mPickTimeZone;
    private TextView mPickProductModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the page type is read before initCaseData, which uses it for the
        // issue type and subject. setContentView runs before createToolbar, which looks up
        // view_root. initUI runs last, once the layout exists.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPageType = intent.getIntExtra("key_page_type", 2);
        // The style extra decides which layout is inflated, so every later findViewById depends on
        // this choice.
        mSupportStyle = (QCP_DefineValue.SupportStyle) intent.getSerializableExtra("key_support_activity_style");
        if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2) {
            setContentView(R.layout.qcp_support_activity_v2);
        } else {
            setContentView(R.layout.qcp_support_activity);
        }
        initCaseData();
        // The navigation click goes through onBackPressed, so it also pops the STYLE_2 info
        // fragment instead of always leaving the screen.
        createToolbar(findViewById(R.id.view_root), getString((mPageType == 2 ? R.string.contact_support : R.string.feedback)), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        initUI();
    }

    @Override
    protected void onDestroy() {
        // Cancelling both tasks here stops AsyncTask from calling their onPostExecute, which would
        // otherwise show dialogs on a destroyed activity.
        if (mSendMailTask != null)
            mSendMailTask.cancel(true);
        if (mGetSupportInfoListTask != null)
            mGetSupportInfoListTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Fills mCaseData from stored account data, the package, Build and Intent extras. For example,
     * an app labelled MyApp on page type 2 gets the subject "MyApp Android - Contact Support
     * [<now>]".
     */
    private void initCaseData() {
        // The application label is resolved through its resource id with getString, so the label
        // must be a string resource.
        String productName = getString(getApplicationContext().getApplicationInfo().labelRes);
        final String date = QCL_HelperUtil.getDateTimeNow();
        mCaseData.setQid(QCP_QIDInfoStroageUtil.getQCPUserId(this));
        mCaseData.setDisplayName(QCP_QIDInfoStroageUtil.getQCPDisplayName(this));
        mCaseData.setLastName(QCP_QIDInfoStroageUtil.getQCPLastName(this));
        String issuseType = mPageType == 2 ? "Function does not work correctly" : "Feature request";
        String pageType = mPageType == 2 ? "Contact Support" : "Feedback";
        mCaseData.setIssueType(issuseType);
        mCaseData.setIssueSubject(productName + " Android - " + pageType + " [" + date + "]");

        try {
            // Reads this app's own package. If it is not found, the app version in the case stays
            // unset and only a log entry is written.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mCaseData.setAppNameVersion(pinfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }

        mCaseData.setDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL);
        mCaseData.setDeviceOsVersion(Build.VERSION.RELEASE);
        Intent intent = getIntent();
        if (intent != null) {

            mCaseData.setFirmwareVersion(intent.getStringExtra("key_firmware_version"));
            mCaseData.setNasModel(intent.getStringExtra("key_nas_model"));
            mCaseData.setNasDisplay(intent.getStringExtra("key_nas_display"));
            String tempStationName = intent.getStringExtra("key_station_name");
            String tempStationVersion = intent.getStringExtra("key_station_version");
            // The host package is stored as "<name> <version>" only when the name is non-empty and
            // the version is non-null.
            if (tempStationName != null && !tempStationName.isEmpty() && tempStationVersion != null)
                mCaseData.setQpkgVersion(tempStationName + " " + tempStationVersion);

            // The contact id is set only when the extra exists. SendMailTask compares a newly
            // returned contact id against it and skips the update when they match.
            if (intent.hasExtra("key_contact_id"))
                mCaseData.setContactId(intent.getStringExtra("key_contact_id"));
        }
    }

    /**
     * Binds qcp_tb_toolbar as the support action bar, with back navigation, zero elevation and the
     * up affordance. It returns quietly if the toolbar is missing, and any exception is only
     * printed.
     */
    private void initActionBar() {
        try {
            mToolbar = (Toolbar) findViewById(R.id.qcp_tb_toolbar);
            if (mToolbar == null) {
                DebugLog.log("Fail to get toolbar control ( toolbar id: qbu_tb_toolbar )");
                return;
            }
            setSupportActionBar(mToolbar);

            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setElevation(0);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setShowHideAnimationEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment count must be taken before super.onBackPressed(), because that call pops
        // the back stack and the count afterwards no longer shows whether the info fragment was
        // open.
        boolean isFragment = false;
        if (getSupportFragmentManager().getFragments().size() > 0)
            isFragment = true;
        super.onBackPressed();
        // After the fragment is popped, this restores the scroll view and title and re-runs
        // onPrepareOptionsMenu, so the send item reappears.
        if (isFragment) {
            if (mRootScrollView != null)
                mRootScrollView.setVisibility(View.VISIBLE);
            setActionBarTitle((mPageType == 2 ? R.string.contact_support : R.string.feedback));
            invalidateOptionsMenu();
        }
    }

    private void initUI() {
        // mWaitingMsg is assigned inline so the STYLE_2 progress dialog can reuse the same text.
        // The back-key listener lets Back cancel a running send.
        mWaitingDialogHandler = QCP_DialogManager.getWaitingDialogHandler(this, mWaitingMsg = getString(R.string.dialogProcessing), false, mOnBackKeyListener);
        mRootScrollView = (ScrollView) findViewById(R.id.scrollview_root);
        mBasicSystemInfoHeader = (RelativeLayout) findViewById(R.id.layout_basic_system_info_header);
        mBasicSystemInfoDetail = (LinearLayout) findViewById(R.id.layout_basic_system_info_detail);
        mBasicSystemInfoArrowIv = (ImageView) findViewById(R.id.iv_basic_system_info_arrow);
        mSystemLogHeader = (RelativeLayout) findViewById(R.id.layout_system_log_header);
        mSystemLogDetail = (LinearLayout) findViewById(R.id.layout_system_log_detail);
        mSystemLogLayout = (LinearLayout) findViewById(R.id.layout_system_log);
        mSystemLogArrowIv = (ImageView) findViewById(R.id.iv_system_log_arrow);
        mEmailEt = (EditText) findViewById(R.id.et_email);
        mEmailLayout = findViewById(R.id.layout_email);
        mDescriptionEt = (EditText) findViewById(R.id.et_description);
        mSystemInfoHeaderTv = (TextView) findViewById(R.id.tv_basic_system_info_title);
        mSystemLogHeaderTv = (TextView) findViewById(R.id.tv_system_log_card_title);
        mPickCountry = (TextView) findViewById(R.id.pick_country);
        mPickTimeZone = (TextView) findViewById(R.id.pick_time_zone);
        mPickProductModel = (TextView) findViewById(R.id.pick_product_model);


        // Both headers share one listener, which branches on the view id.
        mBasicSystemInfoHeader.setOnClickListener(mClickListener);
        mSystemLogHeader.setOnClickListener(mClickListener);

        // The stored keys must be read before the task starts, because its onPostExecute
        // preselects picker entries from them. An exception from starting the task is only
        // printed, leaving the pickers unfilled.
        try {
            // get store country , time zone id
                mCountryKey = QCP_QIDInfoStroageUtil.getCountryKey(this);
                mTimezoneKey = QCP_QIDInfoStroageUtil.getTimeZoneKey(this);
            mGetSupportInfoListTask = new GetSupportInfoListTask(mCaseData);
            mGetSupportInfoListTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mEmailEt != null) {
            // The address is re-validated on every edit. An invalid address shows the error text
            // and an end icon, and a valid one clears both. An empty field fails the pattern, so
            // clearing the field shows the error.
            mEmailEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!isValidEmailAddress(s.toString())) {
                        mEmailLayout.setError(getString(R.string.email_address_format_is_not_correct));
                        mEmailEt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.qcp_ic_error, 0);
                    } else {
                        mEmailLayout.setError(null);
                        mEmailEt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // A previously sent address takes priority over the account address. Only a non-empty
            // one is filled in, and focus then moves to the description so the user can start
            // typing the problem.
            String email = QCP_QIDInfoStroageUtil.getQCPSentEmail(getApplicationContext());
            if (email == null || email.isEmpty())
                email = QCP_QIDInfoStroageUtil.getQCPQidEmail(getApplicationContext());
            if (email != null && !email.isEmpty()) {
                mEmailEt.setText(email);
                mDescriptionEt.requestFocus();
            }
     }
        //Create system log
        if (mSystemLogLayout != null) {
            // The log section appears only on page type 2, when a logger file exists and the
            // detail container is present. mWithSystemLog starts as true, so the log is sent by
            // default.
            if (mPageType == 2 && LogReporter.isExistLoggerFile(this) && mSystemLogDetail != null) {
                mWithSystemLog = true;
                mSystemLogLayout.setVisibility(View.VISIBLE);
                createSystemLogView();
            } else {
                mWithSystemLog = false;
                mSystemLogLayout.setVisibility(View.GONE);
            }
        }

        initBasicSystemInfo();



    }


    /**
     * fill basic system info.
     */
    private void initBasicSystemInfo() {
        // The count starts at 3 for the app version, device and Android version rows, which are
        // always present. Each optional extra adds one. For example, firmware present, no display
        // model, and both station values present gives 3 + 1 + 1 = 5.
        if (mBasicSystemInfoDetail != null) {
            LayoutInflater inflater = getLayoutInflater();
            int basicSystemInfoCount = 3;
            String productName = getString(getApplicationContext().getApplicationInfo().labelRes);
            //App version
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                mAppVersionName = pinfo.versionName;
                if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_1)
                    createSystemInfoItemView(inflater, mBasicSystemInfoDetail, productName + " Version: ", mAppVersionName);
            } catch (PackageManager.NameNotFoundException e) {
                // "?" stands in for the version when the package lookup fails, so the row and
                // count stay consistent.
                mAppVersionName = "?";
                if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_1)
                    createSystemInfoItemView(inflater, mBasicSystemInfoDetail, productName + " Version: ", mAppVersionName);
                DebugLog.log(e);
            }

            mDeviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
            if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_1)
                createSystemInfoItemView(inflater, mBasicSystemInfoDetail, "Device Information: ", mDeviceInfo);

            mAndroidVersion = Build.VERSION.RELEASE;
            if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_1)
                createSystemInfoItemView(inflater, mBasicSystemInfoDetail, "Android Version: ", mAndroidVersion);

            Intent intent = getIntent();
            if (intent != null) {

                // These re-read the Intent and overwrite the cached fields, including with null,
                // which then goes as-is into the STYLE_2 fragment Bundle.
                mFirmwareVersion = intent.getStringExtra("key_firmware_version");
                if (mFirmwareVersion != null && !mFirmwareVersion.isEmpty()) {
                    if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_1)
                        createSystemInfoItemView(inflater, mBasicSystemInfoDetail, "Firmware Version: ", mFirmwareVersion);
                    basicSystemInfoCount++;
                }

                mDisplayModel = intent.getStringExtra("key_nas_display");
                if (mDisplayModel != null && !mDisplayModel.isEmpty()) {
                    if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_1)
                        createSystemInfoItemView(inflater, mBasicSystemInfoDetail, "NAS Model: ", mDisplayModel);
                    basicSystemInfoCount++;
                }

                mStationName = intent.getStringExtra("key_station_name");
                mStationVersion = intent.getStringExtra("key_station_version");

                // This follows the same rule as initCaseData: the name must be non-empty and the
                // version non-null.
                if (mStationName != null && !mStationName.isEmpty() && mStationVersion != null) {
                    if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_1)
                        createSystemInfoItemView(inflater, mBasicSystemInfoDetail, mStationName + ": ", mStationVersion);
                    basicSystemInfoCount++;
                }
            }
            // The count is stored only when the header exists. Otherwise mSystemInfoCount keeps 0.
            if (mSystemInfoHeaderTv != null) {
                mSystemInfoCount = basicSystemInfoCount;
                String systemInfoText = getString(R.string.basic_system_info, basicSystemInfoCount);
                mSystemInfoHeaderTv.setText(systemInfoText);
            }

        }
    }


    private void createSystemInfoItemView(LayoutInflater inflater, ViewGroup container, String titleText, String detailText) {
        // The view is inflated without a parent, so the XML root's layout params are not applied.
        // Rows are added in call order, which fixes the display order.
        View view = inflater.inflate(R.layout.qcp_basic_system_info_item, null);
        TextView tittleTv = (TextView) view.findViewById(R.id.tv_system_info_title);
        TextView detailTv = (TextView) view.findViewById(R.id.tv_system_info_detail);
        tittleTv.setText(titleText);
        detailTv.setText(detailText);
        container.addView(view);
    }

    /**
     * Adds the single log row, named by getLogFileName. It starts checked, matching
     * mWithSystemLog's initial true, with a header count of 1. Each tap flips mWithSystemLog and
     * the checkbox together, and the header shows 1 or 0 to match.
     */
    private void createSystemLogView() {
        View view = getLayoutInflater().inflate(R.layout.qcp_system_log_item, null);
        String logFileName = getLogFileName();
        TextView tv = (TextView) view.findViewById(R.id.qcp_item_tittle);
        tv.setText(logFileName);
        final AppCompatCheckBox cb = (AppCompatCheckBox) view.findViewById(R.id.checkbox_select);
        cb.setChecked(true);
        int selectCount = 1;
        String systemLogText = getString(R.string.sending_system_log, selectCount);
        mSystemLogHeaderTv.setText(systemLogText);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cb != null) {
                    mWithSystemLog = !mWithSystemLog;
                    cb.setChecked(mWithSystemLog);
                    int selectCount = mWithSystemLog ? 1 : 0;
                    String systemLogText = getApplicationContext().getString(R.string.sending_system_log, selectCount);
                    mSystemLogHeaderTv.setText(systemLogText);
                }
            }
        });


        mSystemLogDetail.addView(view);
    }

    /**
     * Builds "<label>-<versionName>-<MANUFACTURER>.<MODEL>-<RELEASE>-Log.zip", or an empty string
     * if the package lookup fails. The same name labels the log row and is passed to
     * updateAttachmentUrl.
     */
    private String getLogFileName() {
        String logFileNanme = "";
        try {
            android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            logFileNanme = getString(getApplicationInfo().labelRes) + "-" + pInfo.versionName + "-" + Build.MANUFACTURER + "." + Build.MODEL + "-" + Build.VERSION.RELEASE + "-Log.zip";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return logFileNanme;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden first so it does not cover the expanded section or the
            // fragment.
            QCL_ScreenUtil.hideSoftInput(QCP_SupportActivity.this, getWindow().getDecorView().getWindowToken());
            if (v.getId() == R.id.layout_basic_system_info_header) {
                // STYLE_2 opens a fragment that receives every cached value in a Bundle, and the
                // title shows the stored row count. STYLE_1 toggles the inline detail list and its
                // arrow instead.
                if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2) {
                    QCP_BasicSystemInfoFragment fragment = new QCP_BasicSystemInfoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("key_app_version", mAppVersionName);
                    bundle.putString("key_device_info", mDeviceInfo);
                    bundle.putString("key_android_version", mAndroidVersion);
                    bundle.putString("key_firmware_version", mFirmwareVersion);
                    bundle.putString("key_nas_display", mDisplayModel);
                    bundle.putString("key_station_name", mStationName);
                    bundle.putString("key_station_version", mStationVersion);
                    fragment.setArguments(bundle);
                    switchContent(fragment);
                    String systemText = getString(R.string.basic_system_info, mSystemInfoCount);
                    setActionBarTitle(systemText);
                } else {
                    if (mBasicSystemInfoDetail.getVisibility() == View.GONE) {
                        mBasicSystemInfoDetail.setVisibility(View.VISIBLE);
                        mBasicSystemInfoArrowIv.setImageResource(R.drawable.qcp_ic_tree_arrow_on);
                    } else {
                        mBasicSystemInfoDetail.setVisibility(View.GONE);
                        mBasicSystemInfoArrowIv.setImageResource(R.drawable.qcp_ic_tree_arrow_off);
                    }
                }
            } else if (v.getId() == R.id.layout_system_log_header) {
                // Each style uses its own icon set. STYLE_2 shows the "close" arrow while expanded
                // and the "open" arrow while collapsed.
                if (mSystemLogDetail.getVisibility() == View.GONE) {
                    mSystemLogDetail.setVisibility(View.VISIBLE);
                    if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2)
                        mSystemLogArrowIv.setImageResource(R.drawable.qcp_ic_icon_arrow_close);
                    else
                        mSystemLogArrowIv.setImageResource(R.drawable.qcp_ic_tree_arrow_on);
                } else {
                    mSystemLogDetail.setVisibility(View.GONE);
                    if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2)
                        mSystemLogArrowIv.setImageResource(R.drawable.qcp_ic_icon_arrow_open);
                    else
                        mSystemLogArrowIv.setImageResource(R.drawable.qcp_ic_tree_arrow_off);
                }
            }
        }
    };

    private boolean isValidEmailAddress(String email) {
        // The whole string must match the platform's email pattern; a partial match is not enough.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qcp_support_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The send item is visible only while the form's scroll view is visible, so it hides while
        // the info fragment is shown. switchContent and onBackPressed call invalidateOptionsMenu
        // so this runs again.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_send) {
                if (mRootScrollView != null && mRootScrollView.getVisibility() == View.VISIBLE)
                    item.setVisible(true);
                else
                    item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            send();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the block appended to the description, with one bracketed line per available item,
     * such as "[Android Version: <release>]". It follows the same presence rules as
     * initBasicSystemInfo, using fixed English labels. A failed package lookup gives "[<label>
     * Version: ? ]".
     */
    protected String getSystemInfoDataEng() {
        String systemInfoData = "";
        String productName = getString(getApplicationContext().getApplicationInfo().labelRes);
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            systemInfoData = "[" + productName + " Version: " + pinfo.versionName + "]\n";
        } catch (PackageManager.NameNotFoundException e) {
            systemInfoData = "[" + productName + " Version: " + "?" + " ]\n";
            DebugLog.log(e);
        }

        systemInfoData += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";
        systemInfoData += "[Android Version: " + Build.VERSION.RELEASE + "]\n";
        Intent intent = getIntent();
        if (intent != null) {
            String firmwareVersion = intent.getStringExtra("key_firmware_version");
            if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
                systemInfoData += "[Firmware Version: " + firmwareVersion + "]\n";
            }
            String displayModel = intent.getStringExtra("key_nas_display");
            if (displayModel != null && !displayModel.isEmpty()) {
                systemInfoData += "[NAS Model: " + displayModel + "]\n";
            }

            String stationName = intent.getStringExtra("key_station_name");
            String stationVersion = intent.getStringExtra("key_station_version");

            if (stationName != null && !stationName.isEmpty() && stationVersion != null) {
                systemInfoData += "[" + stationName + ": " + stationVersion + "]\n";
            }

        }
        return systemInfoData;
    }


    /**
     * Back key events are always consumed. Back requests cancellation of a running send and
     * then closes the waiting dialog.
     */
    private DialogInterface.OnKeyListener mOnBackKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            // Only the down event of Back acts, and only when a send task exists. It cancels the
            // task and sends message 2 to the handler, the same message sent when a send finishes.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (mSendMailTask != null) {
                            mSendMailTask.cancel(true);
                            mWaitingDialogHandler.sendEmptyMessage(2);
                        }
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Steps run in order: hide the keyboard, validate the form, then cancel any earlier send. The
     * same mCaseData is reused, so ids from an earlier attempt carry over.
     */
    private void send() {
        QCL_ScreenUtil.hideSoftInput(QCP_SupportActivity.this, getWindow().getDecorView().getWindowToken());
        if (checkAndShowNeedMoreInfoDialog())
            return;//check need more info or not
        if (mSendMailTask != null)
            mSendMailTask.cancel(true);
        // With the log selected, the send starts only when the user confirms the consent dialog;
        // Cancel starts nothing.
        if (mWithSystemLog) {
            showLargeMessageDialog(getString(R.string.agree_transmit_system_log), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mSendMailTask = new SendMailTask(mCaseData);
                    mSendMailTask.execute();
                }
            }, true);
        } else {
            mSendMailTask = new SendMailTask(mCaseData);
            mSendMailTask.execute();
        }


    }

    /**
     * Returns true when sending must stop. While the activity is finishing it returns true without
     * showing a dialog. Whitespace is stripped before the description is checked, so "  \n\t"
     * counts as empty. The email format is checked only once both fields are filled.
     */
    private boolean checkAndShowNeedMoreInfoDialog() {
        if (!isFinishing()) {
            String showMsg = "";
            if (mEmailEt == null || mEmailEt.getText().length() == 0 || mDescriptionEt == null || mDescriptionEt.getText().toString().replaceAll("[\\n\\t\\s]", "").length() == 0) {
                showMsg = getString(R.string.need_more_info_detail_for_problem);
            } else {
                String emailAddress = mEmailEt.getText().toString();
                if (!isValidEmailAddress(emailAddress)) {
                    showMsg = getString(R.string.email_address_format_is_not_correct);
                }
            }
            // An empty message means both checks passed.
            if (showMsg.isEmpty()) {
                return false;
            }
            showMessageDialog(getString(R.string.need_more_info), showMsg, null);
        }
        return true;
    }


    private void showLargeMessageDialog(String message, final DialogInterface.OnClickListener onPositiveButtonClick, boolean isAsk) {
        // The rounded dialog style is used when the device supports it; otherwise theme 0 keeps
        // the default. isAsk adds a Cancel button, and outside touches do not dismiss the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(QCP_SupportActivity.this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qcp_round_corners_dialog : 0)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, onPositiveButtonClick);
        if (isAsk) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // The reflection runs after show(), once the dialog's views exist. It reaches the dialog's
        // private controller and message view to set the medium material text size in pixels. If
        // either field is missing, the exception is printed and the default size remains.
        try {
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(alertDialog);
            Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            float defaultSize = getResources().getDimension(R.dimen.abc_text_size_medium_material);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null listener makes Confirm simply dismiss the dialog.
     */
    private void showMessageDialog(String title, String message, DialogInterface.OnClickListener onPositiveButtonClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(QCP_SupportActivity.this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qcp_round_corners_dialog : 0)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, onPositiveButtonClick);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void switchContent(Fragment fragment) {
        // The fragment is added rather than replacing anything, so the form's views and input
        // survive underneath. It is pushed on the back stack as "basic_system" so Back pops it.
        // The menu is invalidated to hide the send item.
        if (mRootScrollView != null)
            mRootScrollView.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).addToBackStack("basic_system").commit();
        invalidateOptionsMenu();
    }

    /**
     * Sends one case in the background: it creates or reuses the case, may update the contact id,
     * then uploads and attaches the log. The result is true only when every needed step succeeds.
     */
    class SendMailTask extends AsyncTask<Void, Void, Boolean> {
        QCP_CaseData caseData;

        public SendMailTask(QCP_CaseData caseData) {
            this.caseData = caseData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a progress indicator that matches the style. onPostExecute hides the same one.
            if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2) {
                mWaitingColorfulDialog = QCP_DialogManager.showColorfulProgressDialog(QCP_SupportActivity.this, mWaitingMsg);
            } else
                mWaitingDialogHandler.sendEmptyMessage(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean res = false;
            String desception = "";
            String email = mEmailEt.getText().toString();
            desception = mDescriptionEt.getText().toString();
            // The text sent is the user's description, a blank line, then the system info block.
            // This combined text is what gets compared on a retry.
            desception += "\n\n" + getSystemInfoDataEng();
            QCP_LinkController controller = new QCP_LinkController();
            String contactId = null;
            // A new case is created when the email or combined description differs from what was
            // last sent, or when either id is missing. For example, if the case was created but
            // the log upload failed, a second send with unchanged text skips createCase and goes
            // straight to the log steps.
            if ((caseData.getEmail() == null || !caseData.getEmail().equals(email)) || (caseData.getDesception() == null || !mCaseData.getDesception().equals(desception)) || caseData.getCaseId() == null || caseData.getReplyRecordId() == null) {
                caseData.setEmail(email);
                caseData.setDesception(desception);
                caseData.setCountry(mCountryKey);
                caseData.setTimezone(mTimezoneKey);
                caseData.setProductModel(mProductModelKey);
                QCP_Response response = controller.createCase(QCP_SupportActivity.this, caseData);
                // A null response means creation failed, and the task returns false.
                if (response == null)
                    return res;
                caseData.setCaseId(response.getCaseId());
                caseData.setReplyRecordId(response.getReplyRecordId());
                // The email, country and time zone are stored only after a successful creation, so
                // initUI prefills them on the next visit.
                QCP_QIDInfoStroageUtil.setQCPSentEmail(getApplicationContext(), email);
                QCP_QIDInfoStroageUtil.setCountryKey(getApplicationContext(), mCountryKey);
                QCP_QIDInfoStroageUtil.setTimezoneKey(getApplicationContext(), mTimezoneKey);
                contactId = response.getContactId();
            }
            // A response without both ids cannot receive an attachment, so the send counts as
            // failed.
            if (caseData.getCaseId() == null || caseData.getReplyRecordId() == null) {
                DebugLog.log("No caseId or replyRecordId");
                return res;
            }
            try {
                // The contact id is pushed only when creation returned a new non-empty id that
                // differs from the stored one; when the case is reused it stays null. A failure or
                // exception here is only logged and does not fail the send.
                if (contactId != null && !contactId.isEmpty() && !contactId.equals(caseData.getContactId())) {
                    String qid = QCP_QIDInfoStroageUtil.getQCPUserId(getApplicationContext());
                    String accessToken = QCP_QIDInfoStroageUtil.getQCPAccessToken(getApplicationContext());
                    VlinkController1_1 vlinkController1_1 = new VlinkController1_1(getApplicationContext());
                    if (vlinkController1_1.putContactId(qid, accessToken, contactId)) {
                        caseData.setContactId(contactId);
                    } else
                        DebugLog.log("putContactId failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mWithSystemLog) {
                // Cancellation is checked before the costly zip and upload.
                if (isCancelled())
                    return res;
                String uploadedUrl = caseData.getUploadedFileUrl();
                // A URL kept from an earlier attempt skips zipping and uploading again.
                if (uploadedUrl == null) {
                    Uri resultUri = LogReporter.zipLogger(QCP_SupportActivity.this);
                    if (resultUri == null) {
                        DebugLog.log("zip fail");
                        return res;
                    }
                    String zipLogPath = resultUri.getPath();
                    uploadedUrl = controller.uploadLog(QCP_SupportActivity.this, zipLogPath, caseData.getCaseId(), caseData.getReplyRecordId());
                }
                if (uploadedUrl == null || uploadedUrl.isEmpty()) {
                    DebugLog.log("Upload log fail");
                    return res;
                }
                // The URL is stored before the attachment update, so a retry after a failed update
                // reuses the upload.
                caseData.setUploadedFileUrl(uploadedUrl);
                String logFileName = getLogFileName();
                boolean resUpdate = controller.updateAttachmentUrl(logFileName, uploadedUrl, caseData.getReplyRecordId());
                if (!resUpdate) {
                    DebugLog.log("Update attachment url fail");
                    return res;
                }
            }
            // Without a log, success needs only the case ids.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2) {
                if (mWaitingColorfulDialog != null)
                    mWaitingColorfulDialog.dismiss();
            } else
                mWaitingDialogHandler.sendEmptyMessage(2);
            // On success, confirming the dialog closes the screen. On failure, the dialog only
            // informs the user, and mSendMailTask is cleared so the next send starts fresh.
            if (result) {
                String text = getString(R.string.send_customer_problem_success);
                showLargeMessageDialog(text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, false);
            } else if (!result && !isCancelled()) {
                String text = getString(R.string.send_customer_sheet_fail);
                showLargeMessageDialog(text, null, false);
                mSendMailTask = null;
            }

        }
    }

    /**
     * Fetches the country, time zone and product model lists in the background, then fills each
     * picker and installs its chooser dialog on the UI thread. Every picker gets an "N/A" entry at
     * index 0 as its fallback.
     */
    class GetSupportInfoListTask extends AsyncTask<Void, Void, Boolean> {
        QCP_CaseData caseData;
        ArrayList<QCP_DataObject> timezoneList = null;
        ArrayList<QCP_DataObject> countryList = null;

        public GetSupportInfoListTask() {

        }

        public GetSupportInfoListTask(QCP_CaseData caseData) {
            this.caseData = caseData;
        }

        ArrayList<QCP_ProductInfoObject> productInfoList = null;
        String aidKey = "";
        // currently checked item of each picker dialog
        int dialogIdxCountry = 0;
        int dialogIdxTimezone = 0;
        int dialogIdxProductModel = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2) {
                mWaitingColorfulDialog = QCP_DialogManager.showColorfulProgressDialog(QCP_SupportActivity.this, mWaitingMsg);
            } else
                mWaitingDialogHandler.sendEmptyMessage(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // All four fetches share one try block. If one throws, the lists after it stay null
            // and their pickers show the not-applicable text. The aid key must be fetched before
            // the product list, which depends on it.
            try {
                QCP_LinkController controller = new QCP_LinkController();
                timezoneList = controller.getTimezoneList();
                countryList = controller.getCountryList();
                aidKey = controller.getAidKey();
                productInfoList = controller.getProductModelList(aidKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is not used; onPostExecute works from the fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            //country
            try {
                String countryKey = mCountryKey;
                if (countryList == null || countryList.size() == 0) {
                    mPickCountry.setText(R.string.not_applictable);
                } else {
                    //add n/a
                    QCP_DataObject dataObjectNA = new QCP_DataObject();
                    dataObjectNA.setAPI_KEY("N/A");
                    dataObjectNA.setVALUE("N/A");
                    countryList.add(0, dataObjectNA);
                    final CharSequence[] valueList = new CharSequence[countryList.size()];
                    final CharSequence[] keyList = new CharSequence[countryList.size()];
                    int i = 0;
                    for (QCP_DataObject dataObject : countryList) {
                        valueList[i] = dataObject.getVALUE();
                        keyList[i] = dataObject.getAPI_KEY();
                        i++;
                    }
                    boolean isChecked = false;
                    // Finds the stored key's index. For example, with [N/A, A, B] and a stored key
                    // equal to B's key, i becomes 2 and B's value is shown. With no match, the
                    // loop leaves i equal to the size, which is then reset to 0.
                    if (countryKey != null && !countryKey.isEmpty()) {
                        i = 0;
                        for (QCP_DataObject dataObject : countryList) {
                            if (dataObject.getAPI_KEY().equals(countryKey)) {
                                isChecked = true;
                                break;
                            } else
                                i++;
                        }
                    }
                    if (!isChecked)
                        i = 0;
                    if (i >= countryList.size())
                        i = 0;
                    dialogIdxCountry = i;
                    mPickCountry.setText(valueList[i]);
                    final ViewGroup countryParent = (ViewGroup) findViewById(R.id.pick_country_parent);
                    // Each tap opens a single-choice list checked at the current index. Picking an
                    // item updates the shown value, the key sent with the case, and the index for
                    // the next opening.
                    countryParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(QCP_SupportActivity.this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qcp_round_corners_dialog : 0)
                                    .setSingleChoiceItems(valueList, dialogIdxCountry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            mPickCountry.setText(valueList[item]);
                                            mCountryKey = keyList[item].toString();
                                            dialogIdxCountry = item;
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //time zone
            try {
                // The time zone picker follows the same steps as the country picker, using its own
                // list, key and index.
                String timeZoneKey = mTimezoneKey;
                if (timezoneList == null || timezoneList.size() == 0) {
                    mPickTimeZone.setText(R.string.not_applictable);
                } else {
                    //add n/a
                    QCP_DataObject dataObjectNA = new QCP_DataObject();
                    dataObjectNA.setAPI_KEY("N/A");
                    dataObjectNA.setVALUE("N/A");
                    timezoneList.add(0, dataObjectNA);
                    final CharSequence[] valueList = new CharSequence[timezoneList.size()];
                    final CharSequence[] keyList = new CharSequence[timezoneList.size()];
                    int i = 0;
                    for (QCP_DataObject dataObject : timezoneList) {
                        valueList[i] = dataObject.getVALUE();
                        keyList[i] = dataObject.getAPI_KEY();
                        i++;
                    }
                    boolean isChecked = false;
                    if (timeZoneKey != null && !timeZoneKey.isEmpty()) {
                        i = 0;
                        for (QCP_DataObject dataObject : timezoneList) {
                            if (dataObject.getAPI_KEY().equals(timeZoneKey)) {
                                isChecked = true;
                                break;
                            } else
                                i++;
                        }
                    }
                    if (!isChecked)
                        i = 0;
                    if (i >= timezoneList.size())
                        i = 0;
                    dialogIdxTimezone = i;
                    mPickTimeZone.setText(valueList[i]);
                    final ViewGroup timezoneParent = (ViewGroup) findViewById(R.id.pick_time_zone_parent);
                    timezoneParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(QCP_SupportActivity.this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qcp_round_corners_dialog : 0)
                                    .setSingleChoiceItems(valueList, dialogIdxTimezone, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int item) {
                                            mPickTimeZone.setText(valueList[item]);
                                            mTimezoneKey = keyList[item].toString();
                                            dialogIdxTimezone = item;
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //product model
            try {
                if (productInfoList == null || productInfoList.size() == 0) {
                    mPickProductModel.setText(R.string.not_applictable);
                } else {
                    // Product models have no separate key: the display name shown is also the
                    // value sent as mProductModelKey.
                    QCP_ProductInfoObject productInfoObjectNA = new QCP_ProductInfoObject();
                    productInfoObjectNA.setPRODUCTMODELNAME("N/A");
                    productInfoObjectNA.setDISPLAYNAME("N/A");
                    productInfoList.add(0, productInfoObjectNA);

                    final CharSequence[] valueList = new CharSequence[productInfoList.size()];
                    int i = 0;
                    for (QCP_ProductInfoObject dataObject : productInfoList) {
                        valueList[i] = dataObject.getDISPLAYNAME();
                        i++;
                    }

                    String displayName = "";
                    // Compare nas display
                    String mNasDisplay = caseData.getNasDisplay();
                    if (!TextUtils.isEmpty(mNasDisplay)) {
                        i = 0;
                        for (QCP_ProductInfoObject item : productInfoList) {
                            String name = item.getDISPLAYNAME();
                            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(mNasDisplay)) {
                                displayName = name;
                                break;
                            }
                            i++;
                        }
                    } else {
                        i = 0;
                    }

                    // If no display name matches the nas display, fall back to nas model.
                    if (TextUtils.isEmpty(displayName)) {
                        // Compare nas model to product model.
                        String mNasModel = caseData.getNasModel();
                        if (!TextUtils.isEmpty(mNasModel)) {
                            i = 0;
                            for (QCP_ProductInfoObject item : productInfoList) {
                                String modelName = item.getPRODUCTMODELNAME();
                                if (!TextUtils.isEmpty(modelName) && mNasModel.equalsIgnoreCase(modelName)) {
                                    displayName = item.getDISPLAYNAME();
                                    break;
                                }
                                i++;
                            }
                        }
                    }

                    // Can't get display name. Use N/A to submit.
                    if (TextUtils.isEmpty(displayName)) {
                        // Without any match, the N/A entry is selected and "N/A" is sent.
                        mProductModelKey = "N/A";
                        i = 0;
                    } else {
                        mProductModelKey = displayName;
                    }

                    if (i >= productInfoList.size())
                        i = 0;
                    dialogIdxProductModel = i;
                    mPickProductModel.setText(valueList[i]);
                    final ViewGroup productModelParent = (ViewGroup) findViewById(R.id.pick_product_model_parent);
                    productModelParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(QCP_SupportActivity.this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qcp_round_corners_dialog : 0)
                                    .setSingleChoiceItems(valueList, dialogIdxProductModel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int item) {
                                            mPickProductModel.setText(valueList[item]);
                                            // A later manual pick replaces the matched value with
                                            // the chosen display name.
                                            mProductModelKey = valueList[item].toString();
                                            dialogIdxProductModel = item;
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The indicator is hidden even if every list failed to load, so the form is never left
            // blocked.
            if (mSupportStyle == QCP_DefineValue.SupportStyle.STYLE_2) {
                if (mWaitingColorfulDialog != null)
                    mWaitingColorfulDialog.dismiss();
            } else
                mWaitingDialogHandler.sendEmptyMessage(2);
        }
    }
}
