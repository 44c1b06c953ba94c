/*
 * Runs the music app's settings screen: it binds each preference row and switch to static flags in
 * SystemConfig, saves changes to the "qmusic_preferences" SharedPreferences with commit(), and
 * pushes some changes straight to the player, the download service or the transfer notification.
 * Row clicks go to one dispatcher, listItemClickEvent, which forwards to a listener per setting;
 * the list-based settings open a single-choice dialog and then call a check* method that stores
 * the index, updates the label and sets the matching SystemConfig value. Folder size, cache size,
 * free-space checks, QID icon downloads and QID sign-out run on background threads and post UI
 * work back through runOnUiThread or updateQIDUIHandler. Child activities (QID login, QID detail,
 * region, folder pickers with request codes 100 and 102) report back through onActivityResult, and
 * mAskDownloadPermissionAction records whether a pending folder-permission request came from the
 * auto-download switch.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.AlertDialogProcess;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.FailedReason;
import com.zendavel.qmusic.common.HeadsetControlManager;
import com.zendavel.qmusic.common.ItemProcessListenerInterface;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.mediacenter.cachefile.CacheParse;
import com.zendavel.qmusic.qid.QidLoginActivity;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.qid.QBU_QidDetailFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.customerportallibrary.support.QCP_DefineValue;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings page shown inside the QBU_BaseFragment frame; the base class calls init with the
 * inflated layout from getIdFragmentContentLayout, and the menu hooks below are its template
 * methods.
 */
public class SettingsFragment extends QBU_BaseFragment {

	/**
	 * Server passed in the host activity's "server" intent extra; it stays null when the extra is
	 * absent, which the customer-portal hook checks before reading firmware and model fields.
	 */
	private QCL_Server mSelServer;
	private SharedPreferences mPreferences;
	private SwitchCompat mWifiOnlySwitch;
	private SwitchCompat mAutoDownloadSwitch;
	private SwitchCompat mSleepModeSwitch;
	private SwitchCompat mMusicShakerSwitch;
	private SwitchCompat mAutoLoginSwitch;
	private SwitchCompat mHeadsetControlsSwitch;
	private SwitchCompat mRttSwitch;
	private SwitchCompat mSyncShareServerInfoSwitch;
	/**
	 * Held so closeQidSignoutDialog can dismiss it and clear the reference after dismissal.
	 */
	private AlertDialog mQidSignoutDialog = null;
	private LinearLayout manageQIDUI = null;
	private View signinQID = null;
	/**
	 * One entry per QID row currently added to manageQIDUI; updateQidAccountUI uses it to remove
	 * the old rows and dividers before rebuilding from the database.
	 */
	private ArrayList<QID_AccountViewInfo> mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
	private String mCurrentDownloadFolderPath = "";
	/**
	 * Path seen by the last updateDownloadFolderPathLayout call; it starts empty so the first call
	 * only records the path and does not move incomplete download tasks.
	 */
	private String mPrevoiusDownloadFolderPath = "";
	private DownloadService mService = null;
	private ProgressDialog mProcessDialog = null;
	/**
	 * Kept so startCheckDownloadFolderAvailableSizeThread can skip a new check while the previous
	 * one is still alive.
	 */
	private Thread mCheckFolderSizeThread = null;
	private Thread mSignoutQidThread = null;
	private int mOverwritePolicyUpdateMode = 1;
	// transfer status display setting
	private SwitchCompat mDisplayTransferNotificationBarSwitch;
	/**
	 * Both managers come from initialize(activity, server) in init, so they are null until init
	 * has run.
	 */
	private DownloadManager mDownloadManager = null;
	private AudioPlayerManager mPlayerManager = null;
	private View mRootView;
	private VlinkController1_1 mVlinkController = null;
    private QBW_ServerController mServerController = null;
    private SwitchCompat mPinTheLeftPanelSwitch;
    /**
     * Intent extra key set on the host activity's result by pinTheLeftPanelEvent, so the caller
     * can read the new pin state.
     */
    public final static String KEY_PIN_LEFT_PANEL = "key_pin_left_panel";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the
	 * folder-permission results use the literal codes 100 and 102 there instead.
	 */
	public final static int REQUEST_CODE_QID_LOGIN = 1;
	public final static int REQUEST_CODE_REGION_SETTING = 2;
	public final static int REQUEST_CODE_QID_LOGOUT = 3;
	private final static int DIALOG_CLEAR_CACHES_SUCCESS = 1;
	/**
	 * Taken from getActivity() in onCreate and used for contexts, resources and runOnUiThread in
	 * the rest of the class, including from background threads.
	 */
	private Activity mActivity;
	private TextView mCacheSize;
	private TextView mLocalFolderSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captured before super.onCreate so the host activity is available for the intent lookup
		// and controller setup that follow.
		mActivity = getActivity();

		super.onCreate(savedInstanceState);


		// The server object is read from the host activity's intent, not from fragment arguments.
		if (mActivity.getIntent().hasExtra("server")) {
			mSelServer = mActivity.getIntent().getParcelableExtra("server");
		}
		if (mVlinkController == null) {
			mVlinkController = new VlinkController1_1(mActivity);
		}
		// Rebuilt on every onCreate; signoutQidAccount and clearCloudDeviceBelongType use it to
		// query, update and delete stored servers by QID.
		mServerController = new QBW_ServerController(mActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes values that may have changed while another screen was in front: the download
		// path (which can trigger task relocation), the cache size and the developer section
		// visibility. Exceptions and Errors are both logged so a failure here does not break
		// resume.
		try {
			updateDownloadFolderPathLayout();
			startGetCacheSizeThread();
			LinearLayout mDevelopLayout = mRootView.findViewById(R.id.DevelopLayout);
			mDevelopLayout.setVisibility(LogReporter.isShowLogReportUI(getContext())?View.VISIBLE:View.GONE);
		}catch (Exception e){
			DebugLog.log(e);
		}catch (Error e){
			DebugLog.log(e);
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the shared folder-permission UI adjust itself to the new configuration.
		CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
	}

	@Override
    protected boolean init(ViewGroup rootView) {
        boolean ret = true;
        mRootView = rootView;
        // Managers are created here rather than in onCreate because they need mSelServer, which
        // onCreate has already read from the intent.
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mSelServer);
        mPreferences = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        mLocalFolderSize = mRootView.findViewById(R.id.textView_LocalFolderSize);
        mCacheSize = mRootView.findViewById(R.id.cache_size);//get the view
        // Starts the background folder-size count; it needs mLocalFolderSize to exist, which is
        // why that view is looked up just above.
        showDownloadFolderSize();
        initStatus();
        // The download service is fetched once here; it may be null, and the Wi-Fi-only and
        // path-change code checks or passes it as is.
        mDownloadManager = DownloadManager.initialize(mActivity,mSelServer);
        mService = mDownloadManager.getDownloadService();
        mProcessDialog = new ProgressDialog(mActivity);
        mProcessDialog.setMessage(getString(R.string.str_loading));
        mProcessDialog.setIndeterminate(true);
        mProcessDialog.setCancelable(true);
        mProcessDialog.setCanceledOnTouchOutside(false);
        // Every row here shares listItemClickEvent, which switches on the view id; a row missing
        // from the layout is skipped by the null check below.
        int[] resIds = {
                R.id.folder_size,
                R.id.folder_path,
                R.id.clear_cache,
                R.id.displayTheTransferNotificationBar,
                R.id.wifiOnly,
                R.id.layout_auto_download,
                R.id.musicShaker,
                R.id.sleepMode,
                R.id.sleepSetTime,
                R.id.autoLogin,
                R.id.headsetControls,
                R.id.realtimeTranscodeControls,
                R.id.realtimeTranscodeFormat,
                R.id.playbackPlayer,
                R.id.localHttpServer,
                R.id.pinLeftPanel,
                R.id.layout_region,
                R.id.layout_theme,
        };
        for (int resID : resIds) {
            View item = mRootView.findViewById(resID);
            if (item != null) {
                item.setOnClickListener(listItemClickEvent);
                // When QCL_BoxServerUtil.isTASDevice() is true, the Wi-Fi-only, music shaker and
                // headset rows are hidden; the listener is still attached before hiding.
                if (QCL_BoxServerUtil.isTASDevice()) {
                    if (item.getId() == R.id.wifiOnly || item.getId() == R.id.musicShaker || item.getId() == R.id.headsetControls) {
                        item.setVisibility(View.GONE);
                    }
                }
                // When QCL_AndroidDevice.isKoibotDevice() is true, the music shaker and headset
                // rows are hidden as well.
                if (QCL_AndroidDevice.isKoibotDevice()){
                    if (item.getId() == R.id.musicShaker || item.getId() == R.id.headsetControls) {
                        item.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Same visibility rule as in onResume; setting it here covers the first display before
        // onResume runs.
        LinearLayout mDevelopLayout = mRootView.findViewById(R.id.DevelopLayout);
        mDevelopLayout.setVisibility(LogReporter.isShowLogReportUI(getContext())?View.VISIBLE:View.GONE);
        TextView mDevelopSectionText = mRootView.findViewById(R.id.tv_DEVELOPER_SECTION);
        // The developer section title opens QBU_DevelopFragment, but only when the host is a
        // SettingsActivity, since it is pushed with addFragmentToMainContainer.
        mDevelopSectionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity instanceof SettingsActivity) {
                    // Callback the develop fragment invokes to launch the customer portal with
                    // details of the selected server.
                    QBU_DevelopFragment.OnCustomerPortal customerPortal = new QBU_DevelopFragment.OnCustomerPortal() {

                        @Override
                        public void onStart() {
                            // Server fields are copied only when a server was passed in; without
                            // one the portal starts with just the support style set.
                            QCP_CustomerPortal customerPortal = new QCP_CustomerPortal(2);
                            QCL_Server selServer = mSelServer;
                            if (selServer != null) {
                                customerPortal.setFirmware(selServer.getFWversion());
                                customerPortal.setNasModel(selServer.getModelName());
                                customerPortal.setNasDisplay(selServer.getDisplayModelName());
                                customerPortal.setStationName(getString(R.string.music_station));
                                // The station version comes from the host intent extra
                                // "key_station_version"; any failure reading it is printed and the
                                // portal still starts.
                                try {
                                    String stationVersion = getActivity().getIntent().getStringExtra("key_station_version");
                                    customerPortal.setStationVersion(stationVersion);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            customerPortal.setSupportStyleVersion(QCP_DefineValue.SupportStyle.STYLE_2);
                            customerPortal.start(getActivity());
                        }
                    };
                    // The portal hook is attached before the fragment is added so it is in place
                    // when the fragment is shown.
                    QBU_DevelopFragment fragment = new QBU_DevelopFragment();
                    fragment.enableCustomerPortal(customerPortal);
                    ((SettingsActivity)activity).addFragmentToMainContainer(fragment,true);
                }
            }
        });
        return ret;
	}

	@Override
	protected void deinit() {
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public String getActionBarTitleString() {
		return mActivity.getString(R.string.str_settings);
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.activity_settings;
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {

	}

	@Override
	protected boolean doOptionsItemSelected(@NonNull MenuItem item) {
		return false;
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
		// The menu is inflated elsewhere; this only hides the media route item when that menu
		// contains it.
		MenuItem item = menu.findItem(R.id.media_route_menu_item);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	public boolean processBackPressed() {
		return false;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// When auto download is on, the download folder permission is checked again on each start;
		// if it is missing, the switch is shown off and mAskDownloadPermissionAction becomes 0
		// while permission is requested.
		if(SystemConfig.AUTO_DOWNLOAD){
			checkAutoDownloadPermission();
		}
	}

    /**
     * Dispatches results by request code: QID login refreshes the account list, QID detail may
     * sign an account out, region refreshes its label, 100 handles a document-tree pick, and 102
     * hands off to the shared download-folder permission handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account list is refreshed whatever the result code, so a partial login still shows
        // any stored accounts and icons.
        if (requestCode == REQUEST_CODE_QID_LOGIN) {
            downloadMissingQidIcons();
            updateQidAccountUI();
            if (resultCode == Activity.RESULT_OK) {
                DebugToast.show(mActivity, "QID Login Success!", Toast.LENGTH_LONG);
            } else {
                DebugToast.show(mActivity, "QID Login Failed!", Toast.LENGTH_LONG);
            }
        } else if (requestCode == REQUEST_CODE_QID_LOGOUT) {
            // The QID detail screen returns RESULT_OK with the account to sign out;
            // KEEP_LOGOUT_DEVICE defaults to true, which keeps the servers and only detaches them
            // from the account.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    String accountInfo = data.getStringExtra("ACCOUNT_INFO");
                    boolean keepDeviceInfo = data.getBooleanExtra("KEEP_LOGOUT_DEVICE", true);
                    signoutQidAccount(accountInfo, keepDeviceInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CODE_REGION_SETTING) {
            // The region may have changed in the region activity, so its label is reread.
            updateRegionUI();
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Result of the document-tree picker with request code 100; the chosen tree is turned
            // into an absolute directory and compared with the folder the host intent asked
            // permission for under KEY_PERMISSION_CHECK_FOLDER.
            Uri treeUri = data.getData();

            // Both paths go through StringUtil.formatDir before equals, so they are compared in
            // the same format.
            String selectedDir = QCL_SAFFunc.getAbsolutePath(mActivity, treeUri, true);
            selectedDir = StringUtil.formatDir(selectedDir);
            DebugLog.log("selectedDir:" + selectedDir);

            String user_choose_dir = null;
            Intent mintent = mActivity.getIntent();

            if (mintent != null && mintent.hasExtra(KEY_PERMISSION_CHECK_FOLDER)) {
                user_choose_dir = mintent.getStringExtra(KEY_PERMISSION_CHECK_FOLDER);
                user_choose_dir = StringUtil.formatDir(user_choose_dir);
            }

            // A match records the tree permission and then applies the folder as the download path
            // through mChooseFolderCallback; a null expected folder never matches.
            if (user_choose_dir != null && user_choose_dir.equals(selectedDir)) {
                ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);
                mChooseFolderCallback.onChooseFolderResult(user_choose_dir);
            } else {
                // On a mismatch the user is told which folder to pick, and pressing OK closes the
                // dialog and reopens the picker for that folder, so the loop continues until the
                // right tree is chosen.
                final String finalUserChooseDir = user_choose_dir;
                QBU_DialogManagerV2.showMessageDialog(mActivity,
                        mActivity.getString(R.string.folder_mismatch),
                        mActivity.getString(R.string.please_select_the_same_folder_as_below, finalUserChooseDir),
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QBU_DialogMgr.getInstance().closeDialog();
                                ChooseFolderWithPermission.showChooseDocumentFolderForPermission(mActivity, finalUserChooseDir);
                            }
                        }
                );
            }

        } else if (requestCode == 102) {
            // Request code 102 is resolved by CommonResource, which reports the granted folder (or
            // null/empty) to the listener below.
            CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener() {
                @Override
                public void afterGetDownloadPermission(String downloadFolder) {
                    // 0: permission was requested for auto download
                    if (mAskDownloadPermissionAction == 0) {
                        // For the auto-download request, auto download is switched on only if a
                        // non-empty folder came back; otherwise it is stored as off.
                        setAutoDownloadStatus((downloadFolder != null) && !downloadFolder.isEmpty());
                    } else {
                        if ((downloadFolder != null) && !downloadFolder.isEmpty() && mChooseFolderCallback != null) {
                            mChooseFolderCallback.onChooseFolderResult(downloadFolder);
                        }
                    }
                    // Reset after either branch so a later permission result is not treated as an
                    // auto-download request.
                    mAskDownloadPermissionAction = -1;
                }
            }, requestCode, resultCode, data);
        }
    }

	/**
	 * Sets each switch from its SystemConfig flag and attaches its toggle listener; init calls it
	 * after mPreferences and mRootView are set, which this method relies on.
	 */
	private void initStatus() {
		mWifiOnlySwitch = mRootView.findViewById(R.id.switch_WifiOnly);
		mWifiOnlySwitch.setOnClickListener(wifiOnlyEvent);
		// The auto-download switch is not set here; its state comes from
		// checkAutoDownloadPermission in onStart or from setAutoDownloadStatus.
		mWifiOnlySwitch.setChecked(SystemConfig.WIFI_ONLY);

		mAutoDownloadSwitch = mRootView.findViewById(R.id.switch_auto_download);
		mAutoDownloadSwitch.setOnClickListener(autoDownloadEvent);

		mSleepModeSwitch = mRootView.findViewById(R.id.switch_SleepMode);
		mSleepModeSwitch.setOnClickListener(sleepModeEvent);
		mSleepModeSwitch.setChecked(SystemConfig.SLEEP_MODE);

		mMusicShakerSwitch = mRootView.findViewById(R.id.switch_MusicShaker);
		mMusicShakerSwitch.setOnClickListener(musicShakerEvent);
		mMusicShakerSwitch.setChecked(SystemConfig.MUSIC_SHAKER);

        mAutoLoginSwitch = mRootView.findViewById(R.id.switch_AutoLogin);

		mAutoLoginSwitch.setOnClickListener(autoLoginEvent);
		mAutoLoginSwitch.setChecked(SystemConfig.AUTO_LOGIN);

		mHeadsetControlsSwitch = mRootView.findViewById(R.id.switch_HeadsetControls);
		mHeadsetControlsSwitch.setOnClickListener(headsetControlEvent);
		mHeadsetControlsSwitch.setChecked(SystemConfig.HEADSET_CONTROL);

		mRttSwitch = mRootView.findViewById(R.id.switch_RealtimeTranscodeControls);
		mRttSwitch.setOnClickListener(realtimeTranscodeControlEvent);
		mRttSwitch.setChecked(SystemConfig.TURN_ON_RTT);

		// The sleep label is restored from the stored index, default 0; checkSleepTime also sets
		// SystemConfig.SLEEP_TIME from that index.
		updateRegionUI();
		int setTime = mPreferences.getInt("sleep_time", 0);
		checkSleepTime(setTime);


		// These three rows stay hidden, though their listeners and dispatcher cases remain in
		// place.
		mRootView.findViewById(R.id.realtimeTranscodeFormat).setVisibility(View.GONE);
		mRootView.findViewById(R.id.playbackPlayer).setVisibility(View.GONE);
		mRootView.findViewById(R.id.localHttpServer).setVisibility(View.GONE);
		// The set-time title is dimmed while sleep mode is off, matching sleepSetTimeEvent, which
		// ignores clicks in that state.
		if (SystemConfig.SLEEP_MODE) {
			((TextView) mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.general_text_color));
		} else {
			((TextView) mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.color_text_secondary_effect));
		}
		mPinTheLeftPanelSwitch = mRootView.findViewById(R.id.switch_pinTheLeftPanel);
		mPinTheLeftPanelSwitch.setOnClickListener(pinTheLeftPanelEvent);
		mPinTheLeftPanelSwitch.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);

		// transfer status display setting
		mDisplayTransferNotificationBarSwitch = mRootView.findViewById(R.id.switch_DisplayTheTransferNotificationBar);
		mDisplayTransferNotificationBarSwitch.setOnClickListener(displayTransferNotificationBarEvent);
		// Unlike the other switches, this one reads the preference directly (default true) rather
		// than the SystemConfig flag its listener toggles.
		boolean showTransferNotification = mPreferences.getBoolean("show_transfer_status_notification", true);
		mDisplayTransferNotificationBarSwitch.setChecked(showTransferNotification);

		mSyncShareServerInfoSwitch = mRootView.findViewById(R.id.switch_syncShareServerInfo);
		mSyncShareServerInfoSwitch.setOnClickListener(syncShareServerInfoEvent);
		mSyncShareServerInfoSwitch.setChecked(SystemConfig.SYNC_SHARE_SERVER_INFO);
		manageQIDUI = mRootView.findViewById(R.id.manage_qid);

		// Icons missing on disk are fetched in the background, while the rows are built now with
		// whatever icons already exist; the download thread rebuilds the list again when it
		// finishes.
		downloadMissingQidIcons();
		updateQidAccountUI();
		// The sync row is hidden after its switch has been bound.
		mRootView.findViewById(R.id.syncShareServerInfo).setVisibility(View.GONE);

		//theme
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) { // no system theme option up to API 26
            // On API 26 and below the stored default is 1 (light) because the system option is not
            // offered there; newer versions default to 0 (follow system).
            checkThemeMode(mPreferences.getInt("theme_mode", 1));
        } else {
            checkThemeMode(mPreferences.getInt("theme_mode", 0));
        }
	}

	/**
	 * Reads the stored QIDs and, on a worker thread, downloads each avatar whose icon file does
	 * not yet exist, then asks updateQIDUIHandler to rebuild the rows. The cursor and database are
	 * closed on every path: in the thread after the loop, or right away when there are no rows or
	 * no cursor.
	 */
	public void downloadMissingQidIcons() {
		try {
			final QCL_QidInfoDatabaseManager qidInfoDb = new QCL_QidInfoDatabaseManager(getActivity(), "qmusic_db", null, 4);
			final Cursor cursor = qidInfoDb.query();

			// The cursor is moved to the first row on this thread before it is handed to the
			// worker thread, which reads from the current row and advances with moveToNext.
			if (cursor != null) {
				cursor.moveToFirst();
				final int count = cursor.getCount();
				if (count > 0) {
					// Started only when at least one QID is stored, so the refresh message is sent
					// only after a real download pass.
					new Thread(new Runnable() {
						public void run() {
							try {
								if (count > 0) {
									do {
										// The loop stops early if the activity is finishing or the
										// network is gone; the cursor is still closed afterwards.
										if (getActivity().isFinishing()) {
											break;
										}
										if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
											break;
										}
										String qid = cursor.getString(cursor.getColumnIndex("qid"));

										String avatarLink = QCL_CloudUtil.getQIDAvatarLink(getActivity(), qid);
										File iconFile = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);

										// A null icon path is skipped, and an existing file is not
										// downloaded again.
										if (iconFile != null && !iconFile.exists()) {    //need download
											QCL_HelperUtil.getFileFromServer(iconFile, avatarLink, false);
										}
										cursor.moveToNext();
									} while (!cursor.isAfterLast());
								}
								cursor.close();
								qidInfoDb.close();
							} catch (Exception e) {
								e.printStackTrace();
							}

                            // Sent after the try block, so the rows are rebuilt on the handler's
                            // thread even when a download threw.
                            updateQIDUIHandler.sendEmptyMessage(0);
						}
					}).start();
				} else {
					cursor.close();
					qidInfoDb.close();
				}
			} else {
				qidInfoDb.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds this fragment; downloadMissingQidIcons sends it message 0 to rebuild the QID
     * rows from a worker thread.
     */
    public Handler updateQIDUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			updateQidAccountUI();
        }
    };

	/**
	 * Rebuilds the QID section from the database: the sign-in row and the old account rows are
	 * removed, one row plus divider is added per stored QID, and the sign-in row is added back
	 * last so it stays at the bottom. It returns early before init has set manageQIDUI.
	 */
	private void updateQidAccountUI() {
        if ( manageQIDUI == null) {
            return;
        }
		try {
            // The sign-in row is inflated once and reused, so removeView followed by addView moves
            // it instead of duplicating it.
            if (signinQID == null) {
                signinQID = View.inflate(mActivity, R.layout.qbu_custom_setting_signin_qid_item, null);
            }
            if (manageQIDUI != null) {
                manageQIDUI.removeView(signinQID);
            }

            if (mQIDAccountListMap == null) {
                mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
            }

            QCL_QidInfoDatabaseManager qidInfoDb = new QCL_QidInfoDatabaseManager(getActivity(), "qmusic_db", null, 4);
			Cursor cursor = qidInfoDb.query();

			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getCount();
				// Old rows are removed by the views saved in mQIDAccountListMap, because the
				// container also holds the sign-in row and possibly other children.
				if (mQIDAccountListMap != null && mQIDAccountListMap.size() > 0) { //remove the old
					for (int j = 0; j < mQIDAccountListMap.size(); j++) {
						View v = mQIDAccountListMap.get(j).getAccountView();
						View divider = mQIDAccountListMap.get(j).getDividerView();
						if (v != null && manageQIDUI != null) {
							manageQIDUI.removeView(v);
							manageQIDUI.removeView(divider);
						}
					}
					mQIDAccountListMap.clear();
				}

                // With no rows, only the sign-in row is added back.
                if (count > 0) {
					do {
						String qid = cursor.getString(cursor.getColumnIndex("qid"));
                        View qidAccountView = null;
						qidAccountView = View.inflate(mActivity, R.layout.qbu_custom_setting_qid_account_item, null);

                        ImageView divider = new ImageView(mActivity);
                        divider.setImageDrawable(getResources().getDrawable(R.drawable.settings_divider_line));
                        // The row and its divider are saved together so the next rebuild can
                        // remove both.
                        QID_AccountViewInfo eachQIDAccountMap = new QID_AccountViewInfo(qid, qidAccountView, divider);
						mQIDAccountListMap.add(eachQIDAccountMap);

						TextView textView = qidAccountView.findViewById(R.id.qid_account_info);
                        String QidInfo = QCL_CloudUtil.getNickInfo(getActivity(), qid);
						// The nickname is shown when known; otherwise the raw QID is used. The
						// round badge shows the first character of that text, e.g. "Alice" gives
						// "A".
						if (QidInfo == null || QidInfo.isEmpty()) {
							QidInfo = qid;
						}

						if (textView != null) {
							textView.setText(QidInfo);
                            textView.setTextAppearance(mActivity, R.style.general_text_appearance_primary_medium);
						}

						// charAt(0) expects the label to be non-empty.
						StringBuffer sb = new StringBuffer(QidInfo);
                        TextView shortText = qidAccountView.findViewById(R.id.short_nickname);
                        if(shortText!=null){
                            shortText.setText(String.valueOf(sb.charAt(0)));
                        }

                        ImageView accoutImg = qidAccountView.findViewById(R.id.accout_img);
                        ImageView accoutImgTransparent = qidAccountView.findViewById(R.id.accout_img_transparent);

                        if (accoutImg != null) {
							File bitmapFile = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
							// When the icon file is present the decoded bitmap replaces the
							// initial, and the transparent overlay is shown tinted with the
							// background colour; without a file the overlay is hidden and the
							// initial stays.
							if ( bitmapFile != null && bitmapFile.exists()) {
								Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
								accoutImg.setImageBitmap(bitmap);
                                if(shortText!=null) {
                                    shortText.setVisibility(View.GONE);
                                }

                                if (accoutImgTransparent !=null) {
                                    accoutImgTransparent.setVisibility(View.VISIBLE);
                                    accoutImgTransparent.setColorFilter(getResources().getColor(R.color.general_background_color));
                                }


							} else {
                                if (accoutImgTransparent !=null){
                                    accoutImgTransparent.setVisibility(View.GONE);
                                }
                            }

						}

                        // The side padding is set from the preference_item_padding_side dimension
                        // after converting it with convertDpToPixel, and the top and bottom
                        // padding are kept.
                        LinearLayout accountArea = qidAccountView.findViewById(R.id.qid_account_area);
                        if (accountArea != null)  {
                            accountArea.setPadding((int) CommonResource.convertDpToPixel(this
                                    .getResources().getDimension(R.dimen.preference_item_padding_side), mActivity),
                                    accountArea.getPaddingTop(),
                                    (int) CommonResource.convertDpToPixel(this
                                    .getResources().getDimension(R.dimen.preference_item_padding_side), mActivity),
                                    accountArea.getPaddingBottom());
                        }


                        RelativeLayout qidMoreLayout = qidAccountView.findViewById(R.id.qid_more_layout);
                        if (qidMoreLayout != null) {
                            // The QID is stored as the view tag; qidDetailClickListener reads it
                            // back to tell the detail screen which account to show.
                            qidMoreLayout.setTag(qid);
                            qidMoreLayout.setVisibility(View.VISIBLE);
                            qidMoreLayout.setOnClickListener(qidDetailClickListener);
                        }

                        ImageView qidMoreImg = qidAccountView.findViewById(R.id.qid_more_img);
                        if (qidMoreImg != null) {
                            qidMoreImg.setImageResource(R.drawable.ic_icon_more);
                        }

                        if (manageQIDUI != null) {
							manageQIDUI.addView(qidAccountView);
							manageQIDUI.addView(divider);
						}
						cursor.moveToNext();
					} while (!cursor.isAfterLast());
				}
				cursor.close();
			}
			qidInfoDb.close();

			// The sign-in row is set up again on every rebuild: click opens the QID login, and the
			// image area is hidden so only centred text shows.
			if (manageQIDUI != null) {
                signinQID.setOnClickListener(qidSigninEvent);
                signinQID.setBackground(null);

                RelativeLayout rl = signinQID.findViewById(R.id.img_lly);
                if (rl != null) {
                    rl.setVisibility(View.GONE);//hide the image area
                }
                TextView signInText = signinQID.findViewById(R.id.qid_signin);
                if (signInText != null) {
                    signInText.setGravity(Gravity.CENTER);
                    signInText.setTextAppearance(mActivity, R.style.general_text_appearance_primary_medium);
                    signInText.setTextColor(getResources().getColor(R.color.advanced_search_clear_text_color));
                }

				manageQIDUI.addView(signinQID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the QID detail page for the account stored in the view's tag.
	 */
    private View.OnClickListener qidDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // A null view gives an empty account string; the result comes back with
            // REQUEST_CODE_QID_LOGOUT, where a RESULT_OK reply triggers signoutQidAccount.
            String accountInfo = view != null ? (String) view.getTag() : "";
            Intent intent = new Intent();
            intent.putExtra("ACCOUNT_INFO", accountInfo);
            // The detail page is opened in the second style it offers.
            intent.putExtra("QID_DETAIL_STYLE", QBU_QidDetailFragment.QidDetailStyle.STYLE_2);
            intent.setClass(mActivity, QBW_QidDetailActivity.class);
            SettingsFragment.this.startActivityForResult(intent, REQUEST_CODE_QID_LOGOUT);
        }
    };

	/**
	 * On a worker thread, picks the download folder (the default one while
	 * SystemConfig.DOWNLOAD_FOLDER_PATH is empty), shows "preparing", counts the folder's size and
	 * then shows the limit label, a slash, the "used" label and the size. Both text updates go
	 * through runOnUiThread because this runs off the UI thread.
	 */
	private void showDownloadFolderSize() {
		new Thread(new Runnable() {
			public void run() {
				// set path
				if (SystemConfig.DOWNLOAD_FOLDER_PATH.equals("")) {
					// mCurrentDownloadFolderPath is written from this worker thread.
					mCurrentDownloadFolderPath = CommonResource.getDefaultDownloadPath(mActivity);
				} else {
					mCurrentDownloadFolderPath = CommonResource.getDownloadPath(mActivity);
				}

				// Any failure while sizing is only logged, so the text can stay at "preparing".
				try {
					// set size
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mLocalFolderSize.setText(mActivity.getString(R.string.preparing));
						}
					});
					// get current path size
					QCL_File file = new QCL_File(mActivity.getApplicationContext(), mCurrentDownloadFolderPath);
					// set layout text
					String localFolderSize = QCL_FileSizeConvert.convertToStringRepresentation(mActivity, QCL_FileSizeConvert.getFileListSize(file));
					// Example: with a limit label of "10 GB" and 1.2 GB counted, the text is "10
					// GB/" followed by the used label and "1.2 GB".
					final String showText = CommonResource.getDownloadFolderLimitedValueString(mActivity) + "/" + mActivity.getString(R.string.used) + " " + localFolderSize;
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mLocalFolderSize.setText(showText);
						}
					});
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}).start();
	}

	/**
	 * Shows the current download path, moves incomplete tasks when the path differs from the last
	 * one seen, publishes the path in SystemConfig, then refreshes the size display and reapplies
	 * the size limit.
	 */
	private void updateDownloadFolderPathLayout() {
		String downloadPath = CommonResource.getDownloadPath(mActivity);
		// update layout show
		((TextView) mRootView.findViewById(R.id.textView_DownloadFolderPath)).setText(downloadPath);
		// Example: previous "" and new "/a/" only records the path; previous "/a/" and new "/b/"
		// calls changeAllIncompletedTaskDownloadPath, with processListener driving the progress
		// dialog.
		if ((mPrevoiusDownloadFolderPath != null) && !mPrevoiusDownloadFolderPath.equals("") && !downloadPath.equals(mPrevoiusDownloadFolderPath)) {
			AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mActivity, downloadPath, null, mService, processListener, true);
		}
		// Updated before the global is set, so a later call compares against this path.
		mPrevoiusDownloadFolderPath = downloadPath;
		// update global parameters
		SystemConfig.DOWNLOAD_FOLDER_PATH = downloadPath;
		// The read/write check goes only to DebugToast.
		if (downloadPath != null && !downloadPath.equals("") ) {
			QCL_File file = new QCL_File(mActivity.getApplicationContext(), downloadPath);
			boolean read = file.canRead();
			boolean write = QCL_StorageHelper.canWrite(mActivity, file.getPath());
			DebugToast.show(mActivity, "Read: " + read + " Write: " + write, Toast.LENGTH_LONG);
		}
		// update folder space
		showDownloadFolderSize();
		// folder size check
		int downloadFolderLimitedValue = CommonResource.getDownloadFolderLimitedValue(mActivity);
		// The stored limit index is applied again, which also starts a free-space check for the
		// new folder.
		checkDownloadFolderSelectedSize(downloadFolderLimitedValue);
	}

	/**
	 * Progress callbacks for the task-path change; each one touches mProcessDialog on the UI
	 * thread because the callbacks may come from other threads.
	 */
	private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {

		@Override
		public void onProcessingStarted() {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Shown only if it is not already showing, so repeated start callbacks do not
					// stack.
					if (null != mProcessDialog && !mProcessDialog.isShowing()) {
						mProcessDialog.show();
					}
				}
			});

		}

		@Override
		public void onProcessingFailed(FailedReason reason) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (null != mProcessDialog) {
						mProcessDialog.dismiss();
					}
				}
			});
		}

		@Override
		public void onProcessingComplete() {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (null != mProcessDialog) {
						mProcessDialog.dismiss();
					}
				}
			});
		}

		@Override
		public void onProcessingCancelled() {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (null != mProcessDialog) {
						mProcessDialog.dismiss();
					}
				}
			});
		}
	};

	/**
	 * Confirms resetting the download folder; OK stores the default path and refreshes the layout,
	 * while Cancel leaves everything unchanged.
	 */
	private void showResetToDefaultDownloadFolderPathDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(false).setTitle(R.string.qbu_download_folder).setMessage(mActivity.getString(R.string.are_you_sure_to_remove_this_setting)).setPositiveButton(mActivity.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Goes through updateDownloadFolderPathLayout, so incomplete tasks are moved to
				// the default folder if the path really changes.
				CommonResource.setAsDownloadPath(mActivity, CommonResource.getDefaultDownloadPath(mActivity));
				updateDownloadFolderPathLayout();
				// folder size check
				int downloadFolderLimitedValue = CommonResource.getDownloadFolderLimitedValue(mActivity);
				checkDownloadFolderSelectedSize(downloadFolderLimitedValue);
			}
		}).setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}



	/**
	 * Pairs a QID with the row view and divider built for it, so a rebuild can remove exactly the
	 * views it added.
	 */
	public class QID_AccountViewInfo {
		private String accountId = "";
		private View accountView = null;

		/**
		 * Null when built with the two-argument constructor; updateQidAccountUI uses the
		 * three-argument form.
		 */
		private View dividerView = null;

		public QID_AccountViewInfo(String id, View view) {
			accountId = id;
			accountView = view;
		}

		public QID_AccountViewInfo(String id, View view, View divider) {
			accountId = id;
			accountView = view;
			dividerView = divider;
		}

		public String getAccountId() {
			return accountId;
		}

		public void setAccountId(String accountId) {
			this.accountId = accountId;
		}

		public View getAccountView() {
			return accountView;
		}

		public void setAccountView(View accountView) {
			this.accountView = accountView;
		}

		public View getDividerView() {
			return dividerView;
		}

		public void setDividerView(View dividerView) {
			this.dividerView = dividerView;
		}
	}

	/**
	 * Host intent extra that names the folder the document-tree picker must return;
	 * onActivityResult compares the pick against it.
	 */
	public static final String KEY_PERMISSION_CHECK_FOLDER = "permission_check_folder";

	/**
	 * Deletes the cache, starts a fresh size count so the label drops to the new size, and
	 * confirms with a dialog.
	 */
	private View.OnClickListener clearEvent = new View.OnClickListener() {
		public void onClick(View v) {

			CacheParse.deleteCache(mActivity);
			startGetCacheSizeThread();
			showCacheClearDialog();
		}
	};

	/**
	 * Each toggle listener below flips its SystemConfig flag, writes it with commit(), which
	 * writes synchronously, and then syncs the switch to the flag, so the switch shows the stored
	 * value whether the switch or its row was tapped.
	 */
	private View.OnClickListener wifiOnlyEvent = new View.OnClickListener() {

		public void onClick(View v) {

			if (SystemConfig.WIFI_ONLY) {
				SystemConfig.WIFI_ONLY = false;
				mPreferences.edit().putBoolean("wifi_only", false).commit();
			} else {
				SystemConfig.WIFI_ONLY = true;
				mPreferences.edit().putBoolean("wifi_only", true).commit();
			}
			mWifiOnlySwitch.setChecked(SystemConfig.WIFI_ONLY);
			// Pending transfers are paused or resumed for the new rule, and an explanation dialog
			// is shown.
			showDialogWifiOnlyRuleChange();
		}
	};

	/**
	 * Turning auto download on needs storage permission first and then the download folder
	 * permission; turning it off needs neither.
	 */
	private View.OnClickListener autoDownloadEvent = new View.OnClickListener() {

		public void onClick(View v) {
			boolean autoDownload = SystemConfig.AUTO_DOWNLOAD;
			// A denied storage permission stores auto download as off, so the switch returns to
			// unchecked.
			if(!autoDownload){
				CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
					public void checkPermissionStatus(boolean accepted) {
						if(accepted){
							checkAutoDownloadPermission();
						}else{
							setAutoDownloadStatus(false);
						}
					}
				});
			}else{
				setAutoDownloadStatus(false);
			}
		}
	};

	/**
	 * Folder-picker callback used while checking the download folder permission; an empty pick
	 * made for auto download stores auto download as off.
	 */
	private QBW_ChooseFolderWithPermission.IChooseFolderCallback mQbwChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {

		@Override
		public void onChooseFolderResult(String selectedDir, View.OnClickListener listener) {
			// Example: action 0 and selectedDir null turns auto download off; with action -1
			// nothing changes except the reset below.
			if(((selectedDir == null) || (selectedDir.isEmpty())) && (mAskDownloadPermissionAction == 0)) {
				SystemConfig.AUTO_DOWNLOAD = false;
				mPreferences.edit().putBoolean("auto_download", SystemConfig.AUTO_DOWNLOAD).commit();
				mAutoDownloadSwitch.setChecked(SystemConfig.AUTO_DOWNLOAD);
			}
			// Reset after every result so the next pick is not tied to auto download.
			mAskDownloadPermissionAction = -1;
		}
	};

	// 0 while the download folder permission is requested for auto download, otherwise -1
	private int mAskDownloadPermissionAction = -1;

	/**
	 * Only the flag and the preference change; the shaker feature reads SystemConfig.MUSIC_SHAKER
	 * itself.
	 */
	private View.OnClickListener musicShakerEvent = new View.OnClickListener() {

		public void onClick(View v) {

			if (SystemConfig.MUSIC_SHAKER) {
				SystemConfig.MUSIC_SHAKER = false;
				mPreferences.edit().putBoolean("music_shaker", false).commit();
			} else {
				SystemConfig.MUSIC_SHAKER = true;
				mPreferences.edit().putBoolean("music_shaker", true).commit();
			}
			mMusicShakerSwitch.setChecked(SystemConfig.MUSIC_SHAKER);
		}
	};

	/**
	 * Besides the flag, the player's sleep timer is stopped or started and the set-time title is
	 * dimmed or brightened to match.
	 */
	private View.OnClickListener sleepModeEvent = new View.OnClickListener() {

		public void onClick(View v) {

			if (SystemConfig.SLEEP_MODE) {
				SystemConfig.SLEEP_MODE = false;
				mPreferences.edit().putBoolean("sleep_mode", false).commit();
				mPlayerManager.setSleepModeStop();
				((TextView) mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.color_text_secondary_effect));
			} else {
				SystemConfig.SLEEP_MODE = true;
				mPreferences.edit().putBoolean("sleep_mode", true).commit();
				mPlayerManager.setSleepModeStart();
				((TextView) mRootView.findViewById(R.id.textView_SetTimeTitle)).setTextColor(getResources().getColor(R.color.general_text_color));
			}
			mSleepModeSwitch.setChecked(SystemConfig.SLEEP_MODE);
		}
	};

	/**
	 * Stored as "auto_login"; nothing else is changed here.
	 */
	private View.OnClickListener autoLoginEvent = new View.OnClickListener() {

		public void onClick(View v) {

			if (SystemConfig.AUTO_LOGIN) {
				SystemConfig.AUTO_LOGIN = false;
				mPreferences.edit().putBoolean("auto_login", false).commit();
			} else {
				SystemConfig.AUTO_LOGIN = true;
				mPreferences.edit().putBoolean("auto_login", true).commit();
			}
			mAutoLoginSwitch.setChecked(SystemConfig.AUTO_LOGIN);
		}
	};

	/**
	 * The headset manager is switched at the same time as the flag, so the change applies without
	 * a restart.
	 */
	private View.OnClickListener headsetControlEvent = new View.OnClickListener() {

		public void onClick(View v) {

			if (SystemConfig.HEADSET_CONTROL) {
				SystemConfig.HEADSET_CONTROL = false;
				mPreferences.edit().putBoolean("headset_control", false).commit();
				// turnOnOffHeadsetControl(false) stops handling headset buttons right away.
				HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(false);
			} else {
				SystemConfig.HEADSET_CONTROL = true;
				mPreferences.edit().putBoolean("headset_control", true).commit();
				HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(true);
			}
			mHeadsetControlsSwitch.setChecked(SystemConfig.HEADSET_CONTROL);
		}
	};

	/**
	 * The format title is dimmed while transcoding is off; transcodeFormatEvent also ignores
	 * clicks then.
	 */
	private View.OnClickListener realtimeTranscodeControlEvent = new View.OnClickListener() {

		public void onClick(View v) {

			if (SystemConfig.TURN_ON_RTT) {
				SystemConfig.TURN_ON_RTT = false;
				mPreferences.edit().putBoolean("realtime_transcode", false).commit();
				((TextView) mRootView.findViewById(R.id.textView_realtimeTranscodeFormatTitle)).setTextColor(getResources().getColor(R.color.color_text_secondary_effect));
			} else {
				SystemConfig.TURN_ON_RTT = true;
				mPreferences.edit().putBoolean("realtime_transcode", true).commit();
				((TextView) mRootView.findViewById(R.id.textView_realtimeTranscodeFormatTitle)).setTextColor(getResources().getColor(R.color.text_color_primary));
			}
			mRttSwitch.setChecked(SystemConfig.TURN_ON_RTT);
		}
	};

	/**
	 * Its row is hidden in initStatus, and the switch is looked up on each click instead of being
	 * kept in a field.
	 */
	private View.OnClickListener localHttpServerOnOffEvent = new View.OnClickListener() {

		public void onClick(View v) {

			if (SystemConfig.LOCAL_HTTP_SERVER_ON) {
				SystemConfig.LOCAL_HTTP_SERVER_ON = false;
				mPreferences.edit().putBoolean("local_http_server", false).commit();
			} else {
				SystemConfig.LOCAL_HTTP_SERVER_ON = true;
				mPreferences.edit().putBoolean("local_http_server", true).commit();
			}
			SwitchCompat switchCompat = (SwitchCompat) mRootView.findViewById(R.id.switch_LocalHttpServer);
			switchCompat.setChecked(SystemConfig.LOCAL_HTTP_SERVER_ON);
		}
	};

	/**
	 * Applies a chosen folder as the download path: adds a trailing slash, saves it, refreshes the
	 * path layout (which moves incomplete tasks) and notifies listeners of the download status.
	 */
	private ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new ChooseFolderWithPermission.IChooseFolderCallback() {

		@Override
		public void onChooseFolderResult(String selectedPath) {
			String path = selectedPath;
			// Example: "/storage/Music" becomes "/storage/Music/", while a path already ending in
			// '/' stays as it is; the path must be non-empty.
			if (path.charAt(path.length() - 1) != '/')
				path += "/";

			CommonResource.setAsDownloadPath(mActivity, path);

			// Called after setAsDownloadPath so getDownloadPath returns the new folder and differs
			// from mPrevoiusDownloadFolderPath.
			updateDownloadFolderPathLayout();

			// folder size check
			int downloadFolderLimitedValue = CommonResource.getDownloadFolderLimitedValue(mActivity);
			checkDownloadFolderSelectedSize(downloadFolderLimitedValue);

			// Lets download-status observers redraw with the new folder.
			DownloadStatusManager.getInstance().onAllDownloadStatusUpdated();
		}
	};

	/**
	 * Shared handler for the rows registered in init; it dispatches on the row id to the matching
	 * listener, passing null as the view, which those listeners do not read.
	 */
	private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.folder_size:
					// The row and the switch share one listener, so tapping anywhere on the row
					// toggles the setting.
					folderSizeEvent.onClick(null);
					break;
				case R.id.folder_path:
					// The folder chooser opens only after storage permission is granted; a denial
					// ends without any change.
					CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
						public void checkPermissionStatus(boolean accepted) {
							if(!accepted){
								return;
							}
							changeFolderPath();
						}
					});
					break;
				case R.id.clear_cache:
					clearEvent.onClick(null);
					break;
				case R.id.displayTheTransferNotificationBar:
					displayTransferNotificationBarEvent.onClick(null);
					break;
				case R.id.wifiOnly:
					wifiOnlyEvent.onClick(null);
					break;
				case R.id.layout_auto_download:
					autoDownloadEvent.onClick(null);
					break;
				case R.id.musicShaker:
					musicShakerEvent.onClick(null);
					break;
				case R.id.sleepMode:
					sleepModeEvent.onClick(null);
					break;
				case R.id.sleepSetTime:
					sleepSetTimeEvent.onClick(null);
					break;
				case R.id.autoLogin:
					autoLoginEvent.onClick(null);
					break;
				case R.id.headsetControls:
					headsetControlEvent.onClick(null);
					break;
				case R.id.realtimeTranscodeControls:
					realtimeTranscodeControlEvent.onClick(null);
					break;
				case R.id.realtimeTranscodeFormat:
					transcodeFormatEvent.onClick(null);
					break;
				case R.id.playbackPlayer:
					playbackPlayerEvent.onClick(null);
					break;
				case R.id.localHttpServer:
					localHttpServerOnOffEvent.onClick(null);
					break;
				case R.id.pinLeftPanel:
					pinTheLeftPanelEvent.onClick(null);
					break;
				case R.id.layout_region:
				    regionByEvent.onClick(null);
				    break;
				case R.id.layout_theme:
					themeEvent.onClick(null);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Offers the download folder limits; labels join limit_droplist with limit_droplist_unit at
	 * the same index, so the unit array must be at least as long as the value array.
	 */
	private View.OnClickListener folderSizeEvent = new View.OnClickListener() {
		public void onClick(View v) {
			int prevSelected = CommonResource.getDownloadFolderLimitedValue(mActivity);
			String strTitle = mActivity.getString(R.string.folder_size);
			String[] strLimitDroplist = mActivity.getResources().getStringArray(R.array.limit_droplist);
			String[] strLimitDroplistUnit = mActivity.getResources().getStringArray(R.array.limit_droplist_unit);
			// Example: entries "1" and "GB" at index 0 give the label "1GB".
			String[] droplist = new String[strLimitDroplist.length];

			for (int i = 0; i < droplist.length; i++) {
				droplist[i] = strLimitDroplist[i] + strLimitDroplistUnit[i];
			}

			CommonResource.showCustomSingleChoiseDialog(mActivity, strTitle, droplist, prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Picking the current entry only closes the dialog; a new index is stored and
					// checked against free space.
					if (prevSelected != which) {
						checkDownloadFolderSelectedSize(which);
					}
				}
			});
		}
	};

	/**
	 * Ignored while sleep mode is off; a new pick stores the index and restarts the sleep timer so
	 * the new time takes effect.
	 */
	private View.OnClickListener sleepSetTimeEvent = new View.OnClickListener() {
		public void onClick(View v) {
			// Matches the dimmed title set while sleep mode is off.
			if (!SystemConfig.SLEEP_MODE) {
				return;
			}
			int prevSelected = mPreferences.getInt("sleep_time", 0);
			String strTitle = mActivity.getString(R.string.str_set_time);
			String[] droplist = mActivity.getResources().getStringArray(R.array.sleep_droplist);

			CommonResource.showCustomSingleChoiseDialog(mActivity, strTitle, droplist, prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (prevSelected != which) {
						checkSleepTime(which);
						// Restarted after checkSleepTime has set SystemConfig.SLEEP_TIME, so the
						// timer uses the new value.
						mPlayerManager.setSleepModeStart();
					}
				}
			});
		}
	};

	/**
	 * Ignored while real-time transcoding is off; the dialog title is a fixed string, not a
	 * resource.
	 */
	private View.OnClickListener transcodeFormatEvent = new View.OnClickListener() {
		public void onClick(View v) {
			if (!SystemConfig.TURN_ON_RTT) {
				return;
			}
			int prevSelected = mPreferences.getInt("realtime_transcode_format", 0);
			String strTitle = "Realtime transcode format";
			String[] droplist = mActivity.getResources().getStringArray(R.array.transcode_format_droplist);

			CommonResource.showCustomSingleChoiseDialog(mActivity, strTitle, droplist, prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (prevSelected != which) {
						checkRealtimeTranscodeFormat(which);
					}
				}
			});
		}
	};

	/**
	 * The row is hidden in initStatus, so this is reachable only if that visibility changes.
	 */
	private View.OnClickListener playbackPlayerEvent = new View.OnClickListener() {
		public void onClick(View v) {
			int prevSelected = mPreferences.getInt("playback_player", 0);
			String strTitle = "Player";
			String[] droplist = mActivity.getResources().getStringArray(R.array.player_droplist);

			CommonResource.showCustomSingleChoiseDialog(mActivity, strTitle, droplist, prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (prevSelected != which) {
						checkPlaybackPlayer(which);
					}
				}
			});
		}
	};

	/**
	 * OK handler of the out-of-space warning; it keeps the previous limit when that still fits,
	 * otherwise the smallest larger limit that fits, else the largest limit.
	 */
	class OutOfSpaceClickPositiveButtonListener implements QBU_MessageDialog.onClickPositiveButtonListener {
		int previousSelection = 0;

		public OutOfSpaceClickPositiveButtonListener(int previousSelection) {
			this.previousSelection = previousSelection;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Example with five limit values and previous index 1: if index 1 does not fit,
			// indexes 2, 3 and 4 are tried in order, and if none fits the value stays 4, the last
			// index.
			if (!CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, this.previousSelection)) {
				// The default is the last index of limit_value, used when no larger limit fits.
				int value = getResources().getStringArray(R.array.limit_value).length - 1;

				// pick the first larger limit that still fits
				for (int i = this.previousSelection + 1; i < getResources().getStringArray(R.array.limit_value).length; i++) {
					// The first larger limit that fits ends the search, so the smallest suitable
					// limit is picked.
					if (CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, i)) {
						value = i;
						break;
					}
				}
				CommonResource.setDownloadFolderLimitedValue(mActivity, value);
			} else {
				// The previous limit still fits, so the choice that ran out of space is dropped
				// and the previous one restored.
				CommonResource.setDownloadFolderLimitedValue(mActivity, this.previousSelection);
			}
			// The size label is refreshed to show the restored limit.
			showDownloadFolderSize();
		}
	}

	/**
	 * Stores the new limit index first and sets SystemConfig.FOLDER_LIMIT_SIZE from
	 * LIMIT_FOLDER_SIZE, then checks free space in the background with the old index, so the
	 * warning dialog can fall back to it.
	 */
	private void checkDownloadFolderSelectedSize(int selectedUnitIndex) {
		int preLimitedValue = CommonResource.getDownloadFolderLimitedValue(mActivity);
		CommonResource.setDownloadFolderLimitedValue(mActivity, selectedUnitIndex);
		// selectedUnitIndex must be a valid index into LIMIT_FOLDER_SIZE.
		SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[selectedUnitIndex];
		// The index read before the set is passed on; reading it after the set would return the
		// new value.
		startCheckDownloadFolderAvailableSizeThread(preLimitedValue);
	}

	/**
	 * Runs one free-space check at a time; while an earlier check is alive, a new call returns
	 * without checking, so only one warning dialog can come from overlapping calls.
	 */
	private void startCheckDownloadFolderAvailableSizeThread(final int previousSelection) {
		// A null or finished thread is replaced; a running one is left to finish.
		if ((mCheckFolderSizeThread == null) || !mCheckFolderSizeThread.isAlive()) {
			// thread for check
			mCheckFolderSizeThread = new Thread(new Runnable() {
				public void run() {
					// check folder size avilable (1: no space left)
					if (CommonResource.checkDownloadFolderAvailableSize(mActivity, 0) == 1) {
						// The dialog must be shown on the UI thread; the size label refresh after
						// it runs whether or not space was short.
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_out_of_space, R.string.confirm, new OutOfSpaceClickPositiveButtonListener(previousSelection));
							}
						});
					}
					// update layout show
					showDownloadFolderSize();
				}
			});
			mCheckFolderSizeThread.start();
		}
	}

	/**
	 * With folder permission the switch is turned on and stored; without it the switch is shown
	 * off and action 0 marks the request, so the permission result in onActivityResult or the
	 * folder callback can turn it on or off later.
	 */
	private void checkAutoDownloadPermission(){
		if(CommonResource.hasDownloadFolderPermission(this, mActivity, mQbwChooseFolderCallback)){
			setAutoDownloadStatus(true);
		}else{
			mAutoDownloadSwitch.setChecked(false);
			// Consumed and reset to -1 by the folder callback or by the 102 result.
			mAskDownloadPermissionAction = 0;
		}
	}

	/**
	 * Single place that writes the auto-download flag, its preference and the switch, so the three
	 * stay in step.
	 */
	private void setAutoDownloadStatus(boolean status){
		SystemConfig.AUTO_DOWNLOAD = status;
		mPreferences.edit().putBoolean("auto_download", SystemConfig.AUTO_DOWNLOAD).commit();
		mAutoDownloadSwitch.setChecked(SystemConfig.AUTO_DOWNLOAD);
	}

	/**
	 * Returns the stored access and refresh tokens for a QID, or null when it has no row; the
	 * cursor and database are closed on each return path. signoutQidAccount uses it to decide
	 * whether a remote sign-out is needed.
	 */
	public ContentValues queryQidInfoFromDB(String qid) {
		ContentValues content = new ContentValues();
		QCL_QidInfoDatabaseManager qidInfoDb = new QCL_QidInfoDatabaseManager(getActivity(), "qmusic_db", null, 4);
		Cursor cursor = qidInfoDb.query(qid);

		if (cursor != null) {
			// moveToFirst is false for an empty result, which leads to the null return.
			if (cursor.moveToFirst()) {
				content.put("access_token", cursor.getString(cursor.getColumnIndex("access_token")));
				content.put("refresh_token", cursor.getString(cursor.getColumnIndex("refresh_token")));
				cursor.close();
				qidInfoDb.close();
				return content;
			}
			cursor.close();
		}
		qidInfoDb.close();
		return null;
	}

	/**
	 * Signs a QID out after a network check: on a worker thread it removes the account's servers
	 * or only detaches them, signs out remotely when tokens are stored, deletes the cloud device
	 * list, then rebuilds the QID rows. An empty or null QID does nothing.
	 */
	private void signoutQidAccount(final String qid, final boolean isKeepDevice) {
		if (qid != null && !qid.equals("")) {
			if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
				CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_noNetwork), Toast.LENGTH_LONG);
				return;
			}
			// The whole sign-out runs off the UI thread because it does database and network work;
			// the progress dialog is closed at the end on the UI thread.
			mSignoutQidThread = new Thread() {

				@Override
				public void run() {
					super.run();
					// The progress dialog is opened from the worker thread and closed in the
					// runOnUiThread block below.
					QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
					if (mVlinkController == null) {
						mVlinkController = new VlinkController1_1(mActivity);
					}
					ArrayList<String> serverUidList = null;
					// Example: keepDevice false collects the server ids for the QID before
					// deleting them, so their tasks and certificates can be cleaned up below; true
					// keeps the servers and clears their QID link instead.
					if (isKeepDevice == false) { // remove all device belong this account, clear session Id
						serverUidList = mServerController.queryServerUniqueIdByQid(qid);
						mServerController.deleteServerByQid(qid);
					} else { // just reset belongToQid to "", ex: sign out and add again
						clearCloudDeviceBelongType(qid);
					}
					// The remote sign-out is attempted only when the QID still has a stored token
					// row.
					ContentValues content = queryQidInfoFromDB(qid);
					if (content != null) {
						QCL_CloudInfo info = new QCL_CloudInfo("", qid, "");
						mVlinkController.signOutQid(info, true);
					}
					// Runs in both modes, so the account's cloud device list is removed even when
					// its servers are kept.
					QCL_CloudUtil.deleteCloudDeviceListFromDB(getActivity(), qid);

					// Set only in the remove-devices branch, so the cleanup thread starts only
					// when servers were deleted.
					if (serverUidList != null && !serverUidList.isEmpty()) {
						final ArrayList<String> deletedServerUidList = serverUidList;
						new Thread(new Runnable() {
							public void run() {
								for (int i = 0; i < deletedServerUidList.size(); i++) {
									QCL_Server server = new QCL_Server();
									server.setUniqueID(deletedServerUidList.get(i));
									// Transfer tasks are removed only when the server has any, and
									// only if the download service exists; the certificate is
									// removed for each deleted server either way.
									if (TransferStatusUtil.hasTransferTasks(server)) { // need service
										DownloadService service = DownloadManager.getInstance().getDownloadService();
										if (service != null) {
											service.removeAllServerTasks(server);
										}
									}
									// Keyed by the unique id set on the temporary QCL_Server just
									// above.
									CertificateHelper.removeCertification(server.getUniqueID(), mActivity);
								}
							}
						}).start();
					}
					// Queued on the UI thread without waiting for the task-cleanup thread, so the
					// rows can update before that cleanup ends.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							updateQidAccountUI();
							QBU_DialogMgr.getInstance().closeDialog();
						}
					});
				}
			};

			mSignoutQidThread.start();
		}
	}

	/**
	 * The login result arrives as REQUEST_CODE_QID_LOGIN, after which icons are fetched and the
	 * rows rebuilt.
	 */
	private View.OnClickListener qidSigninEvent = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mActivity, QidLoginActivity.class);
			SettingsFragment.this.startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
		}
	};


	/**
	 * The reference is cleared only after a showing dialog is dismissed, so one that is not
	 * showing stays referenced.
	 */
	private void closeQidSignoutDialog() {
		if (mQidSignoutDialog != null && mQidSignoutDialog.isShowing()) {
			mQidSignoutDialog.dismiss();
			mQidSignoutDialog = null;
		}
	}


	/**
	 * Clears the QID link on each server stored for this QID and writes every server back, keeping
	 * the servers themselves.
	 */
	private void clearCloudDeviceBelongType(String qid) {
		ArrayList<QCL_Server> result = mServerController.getServerList(qid);
		for (int i = 0; i < result.size(); i++) {
			result.get(i).resetQIDInfo();
			mServerController.updateServer(result.get(i).getUniqueID(), result.get(i));
		}
	}

	/**
	 * Sets the region label from QCL_RegionUtil.isInChina; errors are printed and the label is
	 * left as it was.
	 */
	private void updateRegionUI() {
	    try {
            TextView regionText = mRootView.findViewById(R.id.textView_region_description);
            if (regionText != null) {
                regionText.setText(QCL_RegionUtil.isInChina(getActivity()) ? R.string.qbu_region_china : R.string.qbu_region_global);
            }
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

    /**
     * This flag is stored in its own preferences file, "share_server_profile_preferences", not in
     * "qmusic_preferences"; its row is hidden in initStatus.
     */
    private View.OnClickListener syncShareServerInfoEvent = new View.OnClickListener() {

		public void onClick(View v) {
			String name = "share_server_profile_preferences";
			SharedPreferences shareServerInfoPreferences = mActivity.getSharedPreferences(name, Context.MODE_PRIVATE);
			if (SystemConfig.SYNC_SHARE_SERVER_INFO) {
				SystemConfig.SYNC_SHARE_SERVER_INFO = false;
				shareServerInfoPreferences.edit().putBoolean("share_server_profile_sync", false).commit();
			} else {
				SystemConfig.SYNC_SHARE_SERVER_INFO = true;
				shareServerInfoPreferences.edit().putBoolean("share_server_profile_sync", true).commit();
			}
			mSyncShareServerInfoSwitch.setChecked(SystemConfig.SYNC_SHARE_SERVER_INFO);
		}
	};

    /**
     * The region activity's result returns as REQUEST_CODE_REGION_SETTING, which rereads the
     * region label.
     */
    private View.OnClickListener regionByEvent = new View.OnClickListener() {
        public void onClick(View view) {
            FragmentActivity activity = getActivity();
            Intent intent = new Intent(activity, QBU_RegionSettingActivity.class);
            SettingsFragment.this.startActivityForResult(intent, REQUEST_CODE_REGION_SETTING);
        }
    };

    /**
     * Shows the theme list and maps between the list position and the stored theme index, which
     * differ on API 26 and below because the system entry is missing there.
     */
    private View.OnClickListener themeEvent = new View.OnClickListener() {
        public void onClick(View v) {

            int prevFinalSelected;
            String strTitle = getResources().getString(R.string.str_theme);
            String[] strThemeDroplist;
            // On API 26 and below the list has no system entry, so stored index 1 (light) is list
            // position 0 and index 2 (dark) is position 1.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) { // no system theme option up to API 26
                strThemeDroplist = mActivity.getResources().getStringArray(R.array.theme_no_system_droplist);
                // Example: stored 2 gives list position 1; stored values are never 0 on these
                // versions when the default 1 applies.
                prevFinalSelected = mPreferences.getInt("theme_mode", 1) - 1;// list has no system entry
            } else {
                strThemeDroplist = mActivity.getResources().getStringArray(R.array.theme_droplist);
                prevFinalSelected = mPreferences.getInt("theme_mode", 0);
            }

            final int finalPrevSelected = prevFinalSelected;
            CommonResource.showCustomSingleChoiseDialog(mActivity, strTitle, strThemeDroplist, finalPrevSelected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (finalPrevSelected != which) {
                        // Example on API 26: picking position 0 gives index 1 (light), position 1
                        // gives index 2 (dark); newer versions use the position unchanged.
                        int newWhich = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) ? which + 1 : which; // map back to the full theme index
                        checkThemeMode(newWhich);
                    }
                }
            });
        }
    };

    /**
     * Besides storing the flag, it sets the host activity's result to RESULT_OK with the new value
     * under KEY_PIN_LEFT_PANEL so the caller can apply it when this screen closes.
     */
    private View.OnClickListener pinTheLeftPanelEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SystemConfig.PIN_THE_LEFT_PANEL = !SystemConfig.PIN_THE_LEFT_PANEL;
            mPreferences.edit().putBoolean("pin_the_left_panel", SystemConfig.PIN_THE_LEFT_PANEL).commit();

            Intent intent = new Intent();
            intent.putExtra(KEY_PIN_LEFT_PANEL, SystemConfig.PIN_THE_LEFT_PANEL);
            // Each toggle replaces the pending result, so the caller sees the last state.
            mActivity.setResult(Activity.RESULT_OK, intent);
            mPinTheLeftPanelSwitch.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);
        }
    };

	// transfer status notification setting
	private View.OnClickListener displayTransferNotificationBarEvent = new View.OnClickListener() {

		// The notification is refreshed straight after the flag changes, so it is shown or hidden
		// without waiting for the next transfer event.
		public void onClick(View v) {

			if (SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR) {
				SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR = false;
				mPreferences.edit().putBoolean("show_transfer_status_notification", false).commit();
			} else {
				SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR = true;
				mPreferences.edit().putBoolean("show_transfer_status_notification", true).commit();
			}
			// The second argument is false here.
			TransferStatusUtil.updateNotification(mActivity,false);
			mDisplayTransferNotificationBarSwitch.setChecked(SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR);
		}
	};

	/**
	 * Shows "preparing" and then the used cache size; CacheParse.getCacheSize runs on the worker
	 * thread and both text updates go through runOnUiThread.
	 */
	private void startGetCacheSizeThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mCacheSize.setText(mActivity.getString(R.string.preparing));
					}
				});

				// Reads whatever cache remains; after clearEvent this is the size left after
				// deletion.
				final long size = CacheParse.getCacheSize(mActivity);
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mCacheSize.setText(mActivity.getString(R.string.used) + " " + QCL_FileSizeConvert.convertToStringRepresentation(mActivity, size));
					}
				});
			}
		}).start();
	}

	/**
	 * Uses the rounded-corner dialog style when the device supports it; the confirm button only
	 * closes the dialog.
	 */
	private void showCacheClearDialog() {

		AlertDialog.Builder builder;
		// Both builders set the same message and button; only the style differs.
		if (QCL_AndroidDevice.isSupportUiRounded()) {
			builder = new AlertDialog.Builder(mActivity, R.style.qbu_round_corners_dialog);
		} else {
			builder = new AlertDialog.Builder(mActivity);
		}

		builder.setMessage(mActivity.getString(R.string.str_clear_caches_success)).setCancelable(false).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Applies the Wi-Fi-only rule to the download service on a worker thread and shows the
	 * rule-change dialog at once, without waiting for that thread.
	 */
	private void showDialogWifiOnlyRuleChange() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean wifiOnly = mPreferences.getBoolean("wifi_only", false);
				boolean isNetworkAvailable = CommonResource.checkNetworkAvailable(mActivity, mSelServer);

				// Wi-Fi-only with a network: tasks pause when the connection type is not 2 and the
				// server needs a network check; otherwise Wi-Fi-paused tasks restart. With
				// Wi-Fi-only off and a network, those tasks restart. With no network nothing
				// changes.
				if (wifiOnly) {
					if (isNetworkAvailable) {
						// 2: connected through Wi-Fi
						if ((QBW_NetworkUtil.getConnectiveType() != 2) && QBW_NetworkUtil.needCheckNetwork(mSelServer)) {
							if (mService != null) {
								mService.pauseAllTasks();
							}
						} else {
							if (mService != null) {
								mService.startAllIncompletedWifiPausedTasks();
							}
						}
					}
				} else {
					if (isNetworkAvailable) {
						if (mService != null) {
							mService.startAllIncompletedWifiPausedTasks();
						}
					}
				}
			}
		}).start();

        // Shown on the calling UI thread right after the worker starts.
        QBU_DialogManagerV2.showMessageDialog(mActivity, "", getResources().getString(R.string.str_wifi_only_rule_change_message));
	}

	/**
	 * Stores the sleep-time index if it changed, shows the matching label and sets
	 * SystemConfig.SLEEP_TIME from SET_TIME. The index must be valid for both sleep_droplist and
	 * SET_TIME.
	 */
	private void checkSleepTime(int which) {
		if (mPreferences.getInt("sleep_time", 0) != which) {
			mPreferences.edit().putInt("sleep_time", which).commit();
		}

		TextView textViewSelected = (TextView) mRootView.findViewById(R.id.textView_SetTime);
		if (textViewSelected != null) {
			String[] strings = mActivity.getResources().getStringArray(R.array.sleep_droplist);
			textViewSelected.setText(strings[which]);
		}

		// Example: index 2 sets SLEEP_TIME to SET_TIME[2] and shows sleep_droplist[2].
		SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[which];
	}

	/**
	 * Stores the transcode format index if it changed, shows its label when the index is within
	 * transcode_format_droplist, and sets SystemConfig.REALTIME_TRANSCODE_FORMAT to the index.
	 */
	private void checkRealtimeTranscodeFormat(int which) {
		if (mPreferences.getInt("realtime_transcode_format", 0) != which) {
			mPreferences.edit().putInt("realtime_transcode_format", which).commit();
		}

		TextView textViewSelected = (TextView) mRootView.findViewById(R.id.textView_realtimeTranscodeFormat);
		if (textViewSelected != null) {
			String[] strings = mActivity.getResources().getStringArray(R.array.transcode_format_droplist);
			// An index past the list leaves the label as it was but is still stored and applied.
			if (which < strings.length) {
				textViewSelected.setText(strings[which]);
			}
		}

		// The index is stored as is, with no array lookup, unlike the sleep time.
		SystemConfig.REALTIME_TRANSCODE_FORMAT = which;
	}

	/**
	 * Same pattern as the transcode format, for the player choice under "playback_player".
	 */
	private void checkPlaybackPlayer(int which) {
		if (mPreferences.getInt("playback_player", 0) != which) {
			mPreferences.edit().putInt("playback_player", which).commit();
		}

		TextView textViewSelected = (TextView) mRootView.findViewById(R.id.textView_playbackPlayer);
		if (textViewSelected != null) {
			String[] strings = mActivity.getResources().getStringArray(R.array.player_droplist);
			if (which < strings.length) {
				textViewSelected.setText(strings[which]);
			}
		}

		SystemConfig.PLAYBACK_PLAYER = which;
	}

	/**
	 * Takes the full theme index, shows its name from theme_droplist, sets SystemConfig.THEME_MODE
	 * and, only when it differs from the stored value, saves it and switches the AppCompat night
	 * mode.
	 */
	private void checkThemeMode(int finalIndex) {
        // theme index: 0 system, 1 light, 2 dark
        TextView textViewSelected = (TextView) mRootView.findViewById(R.id.textView_theme);
        if (textViewSelected != null) {

            String themeNames[];
            themeNames = mActivity.getResources().getStringArray(R.array.theme_droplist);
            // An index past theme_droplist returns before anything is stored or applied; with no
            // label view the check is skipped.
            if (finalIndex >= themeNames.length ) {
                DebugLog.log("checkThemeMode() select out of index!!");
                return;
            }
            textViewSelected.setText(themeNames[finalIndex]);
        }

        // Set even when the stored value is equal, so SystemConfig matches after startup.
        SystemConfig.THEME_MODE = finalIndex;

        // The stored value is read with the same API-based default as initStatus so the comparison
        // matches: 1 on API 26 and below, 0 above.
        int theme = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) ? mPreferences.getInt("theme_mode", 1) : mPreferences.getInt("theme_mode", 0);
        // Example: on first start of API 30 with nothing stored, init passes 0, the stored default
        // is also 0, so the night mode is left unchanged; choosing 2 later saves 2 and sets
        // MODE_NIGHT_YES.
        if (theme != finalIndex) {
            mPreferences.edit().putInt("theme_mode", finalIndex).commit();
            switch (finalIndex) {
                case 0:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                case 1:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case 2:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default:
                    break;
            }
        }
    }

	/**
	 * Opens the folder chooser starting from the current download folder and giving the default
	 * one; the choice returns through mChooseFolderCallback.
	 */
	private void changeFolderPath() {
		String path = CommonResource.getDefaultDownloadPath(mActivity);
        String user_choose_dir = CommonResource.getDownloadPath(mActivity);
		ChooseFolderWithPermission.gotoChooseFolderSyncDirectory(mActivity, this, user_choose_dir, path, mChooseFolderCallback);
	}

}
