/*
 * Shows the saved servers as a list and lets the user add, edit or delete one, or log into it. A
 * login attempt builds a fresh MusicStationAPI and QBW_NASLoginHandler for mServer, and the result
 * arrives in AuthLoginListener. That listener either aborts and routes to the server editor or the
 * Qid sign-in, or stores the session and posts message 0 to loginHandler. loginHandler then
 * publishes the API and server to CommonResource and starts a background thread that resolves the
 * domain list. It then opens MainNavigationDrawerActivity, or maps the handler's error code to a
 * managed dialog. mServer, mSession, mCancelLogin and mNasLoginHandler are the state these steps
 * share, and intent actions seen in onResume and onCreatePreProcess can start a login without any
 * tap.
 */
package com.zendavel.qmusic.serverlogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.about.AboutQmusicWithCommActivity;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MemoryManager;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.QidControllerManager;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderManagerActivity;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.qid.QidLoginActivity;
import com.zendavel.qmusic.setting.SettingsActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.transferstatus.DownloadCenterActivity;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.adapter.QBW_ServerListAdapter;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.base.wrapper.qid.QBW_QidTokenExpireCallback;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerInfo;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_GoogleAuthenticatorAutoPasteUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;

/**
 * mActivity, mContext, mActionBar and mDownloadManager are not declared in this class, so they
 * come from BaseActionBarActivity. getIdMainContentLayout supplies the layout that holds the views
 * this class looks up.
 */
public class ServerLoginActivity extends BaseActionBarActivity {

    /**
     * Prefix joined to DebugLog messages so lines from this screen can be picked out.
     */
    private static final String TAG = "ServerLoginActivity - ";

    /**
     * Actions read by onCreatePreProcess. ACTION_NAVIGATELOGIN logs into the first listed server
     * when SystemConfig.AUTO_LOGIN is on and its credentials allow it.
     * ACTION_NAVIGATELOGIN_LOGIN_IMMEDIATELY calls serverlogin on that server with no credential
     * check.
     */
    public static final String ACTION_NAVIGATELOGIN = "navigatelogin";
    public static final String ACTION_NAVIGATELOGIN_LOGIN_IMMEDIATELY = "login_immediately";
    public static final String ACTION_NAVIGATELOGIN_NOT_LOGIN_IMMEDIATELY = "not_login_immediately";

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds the dialog for each id that
     * has a case there, and the activity keeps that dialog until removeDialog is called for the
     * same id.
     */
    private static final int DIALOG_CONFIRM_EXIT = 0;
    private static final int DIALOG_SERVERLOGIN_PERMISSION_ERROR = 1;
    private static final int DIALOG_SERVERLOGIN_CONNECTION_FAIL = 2;
    private static final int DIALOG_FUNCTION_CONFIRM = 3;

    private static final int DIALOG_SERVERREMOVE_CONFIRM = 4;
    private static final int DIALOG_NETWORK_DISCONNECTED = 5;
    private static final int DIALOG_STATION_NOT_ENABLE = 6;
    private static final int DIALOG_STATION_ENABLE_SUCCESS = 7;
    private static final int DIALOG_STATION_ENABLE_FAILED = 8;
    private static final int DIALOG_WEB_NOT_ENABLE = 9;
    private static final int DIALOG_WEB_ENABLE_SUCCESS = 10;
    private static final int DIALOG_WEB_ENABLE_FAILED = 11;
    private static final int DIALOG_STATION_NOT_ENABLE_USER_IS_NOT_ADMIN = 12;
    private static final int DIALOG_WEB_NOT_ENABLE_USER_IS_NOT_ADMIN = 13;
    private static final int DIALOG_FIRMWARE_NOT_SUPPORTED = 14;
    private static final int DIALOG_STOP_DOWNLOAD_SERVICE_CONFIRM = 15;

    private static final int PROGRESS_DIALOG_LOGIN_NAS = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;
    private static final int PROGRESS_DIALOG_ENABLEING_STATION = 3;
    private static final int PROGRESS_DIALOG_ENABLEING_WEB_SERVER = 4;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on EDITSERVER,
     * SERVERSEARCH, ADDSERVERMANUALLY and QID_LOGIN. Results for SYSTEMSETTING and LOCALFOLDER
     * pass through with no effect.
     */
    public final static int REQUESTCODE_SYSTEMSETTING = 0;

    public final static int REQUESTCODE_EDITSERVER = 1;
    public final static int REQUESTCODE_SERVERSEARCH = 2;
    public final static int REQUESTCODE_ADDSERVERMANUALLY = 3;
    public final static int REQUESTCODE_LOCALFOLDER = 4;
    public final static int REQUESTCODE_QID_LOGIN = 10;

    //for Long click on Item
    public static final int ITEM_REMOVE = 0;
    /**
     * These values equal the row index tapped in buildDialogFunctionConfirm's item array, whose
     * entries come in the order delete, edit, select a connection method.
     */
    public static final int ITEM_EDIT = 1;
    public static final int ITEM_SELECT_OTHER_ADDRESS = 2;
    public static final int ITEM_CANCEL = 3;

    /**
     * Kept hidden (GONE) in initMainFrameControl and made visible only after the first list
     * refresh reaches the UI thread.
     */
    private ListView mListViewNasServer;
    private RelativeLayout mRelativeLayoutNasServerList;

    /**
     * Backing data for the list adapter. getServerList clears and refills it in place, and several
     * flows treat index 0 as "the first server" after a refresh.
     */
    private ArrayList<QCL_Server> mArrayServerData = new ArrayList<QCL_Server>();
    /**
     * mServer is the target of every login path and is replaced by the session's server once a
     * login returns. mServerLongClick is the row picked by a long press, read by the function
     * dialogs, removeServer and the delete confirmation.
     */
    private QCL_Server mServer, mServerLongClick;
    private QBW_ServerListAdapter mServerListAdapter;
    /**
     * Consulted after a successful login to clear the now-playing list when it belongs to a
     * different server.
     */
    private AudioPlayerManager mPlayerManager = null;

    /**
     * Recreated for each login attempt. loginHandler gives it the auth result and publishes it
     * through CommonResource only after a login succeeds.
     */
    private MusicStationAPI mMusicStationAPI = null;
    /**
     * Rebuilt for each attempt. loginHandler reads its error code and progress dialog, so it must
     * be the handler of the attempt whose message is being handled.
     */
    private QBW_NASLoginHandler mNasLoginHandler = null;
    private QCL_Session mSession = null;

    /**
     * Background thread started after a successful login to resolve the domain list; the cancel
     * branch of loginHandler interrupts it.
     */
    private Thread mUpdateDomainListThread = null;

    private String mServerID = null;
    /**
     * Set true by a back press while the login progress dialog shows, and by the listener for
     * codes 37, 52, 53 and 54. Each login entry point resets it to false, and the cancel branch of
     * loginHandler clears it after stopping the attempt.
     */
    private boolean mCancelLogin = false;
    private boolean mUpdateLogout = false;
    /**
     * Re-entry guard for getServerListAndUpdatView. It stays true from the start of a refresh
     * until its UI runnable has rebuilt the adapter.
     */
    private boolean mUpdateViewProcessing = false;

    /**
     * Wall-clock stamps in milliseconds. Their difference is logged and toasted as the login time,
     * for example 1500 to 3700 gives 2200ms.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    /**
     * Created once in initControl with the application context and handed to QBW_QidHelper when
     * cloud devices are refreshed.
     */
    protected VlinkController1_1 mVlinkController = null;
    /**
     * Static so activityIsRunning can be asked without holding an instance. Set in
     * initMainFrameControl and cleared in onDestroy.
     */
    private static boolean mActiveRunning = false;

    /**
     * Replaced by QCL_GoogleAuthenticatorAutoPasteUtil.build(this) in initMainFrameControl. Its
     * resume and pause hooks run only while isShowDlg is true.
     */
    private QCL_GoogleAuthenticatorAutoPasteUtil mGoogleAuthenticatorAutoPasteCtrl = new QCL_GoogleAuthenticatorAutoPasteUtil();
    /**
     * Mirrors notifyTwoStepVerification. While true, onResume copies changed clipboard text into
     * the login handler as the security code.
     */
    private boolean isShowDlg = false;

    /**
     * Handed over by AuthLoginListener when a login is not cancelled. The post-login thread
     * creates an empty one if it is still null, then passes it to the Vlink lookup and the domain
     * list fetch.
     */
    private QBW_CommandResultController mCommandResultController = null;

    public boolean getCancelLoginStatus() {
        return mCancelLogin;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance in the task come forward and finishes
     * every activity above it, instead of stacking a second login screen.
     */
    public static Intent createIntent(Context c) {
        Intent intent = new Intent();
        intent.setClass(c, ServerLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Returns true if this activity is currently running.
     */
    public static boolean activityIsRunning() {
        return mActiveRunning;
    }

    @Override
    protected boolean processBackPressed() {
        if (mNasLoginHandler != null && mNasLoginHandler.progressDialogIsShowing()) {
            mCancelLogin = true;
        } else if (mDownloadManager != null && mDownloadManager.getDownloadService() != null && mDownloadManager.getDownloadService().isWorking()) {
            showDialog(DIALOG_STOP_DOWNLOAD_SERVICE_CONFIRM);
        } else {
            exitAppProcess();
        }
        return true;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        mActiveRunning = true;
        TutkTunnelWrapper.acquireSingletonObject();

        // mServer has not been chosen yet at this point, so the player manager is initialised with
        // whatever value the field holds now.
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
        }
        // Swaps the instance created in the field initializer for one built against this activity.
        mGoogleAuthenticatorAutoPasteCtrl = QCL_GoogleAuthenticatorAutoPasteUtil.build(this);

        //Build function buttons
        findViewById(R.id.addServer).setOnClickListener(new BtnAddServerListener());
        findViewById(R.id.localfolder).setOnClickListener(new BtnLocalFolderListener());
        findViewById(R.id.setting).setOnClickListener(new BtnSettingListener());

        mRelativeLayoutNasServerList = (RelativeLayout) findViewById(R.id.include_NasServerList);
        // Hidden until updateView's runnable makes it visible, so an empty or half-built list
        // never flashes.
        mRelativeLayoutNasServerList.setVisibility(View.GONE);
        mListViewNasServer = (ListView) findViewById(R.id.listView_commonlist);
        updateView();
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        onCreatePreProcess();

        // The incomplete count comes back as a string and is parsed. The notification timer starts
        // only when at least one download is unfinished, and onDestroy stops it.
        if (mDownloadManager == null) {
            mDownloadManager = DownloadManager.initialize(ServerLoginActivity.this, null);
        }
        mDownloadManager.notifyDownloadInfo();
        if (Integer.parseInt(mDownloadManager.getDownloadIncompleteCount()) > 0) {
            TransferStatusUtil.startNotificationTimer(this);
        }

        // Debug-only toast showing current memory use in MB.
        DebugToast.show(this, "Memory used: " + MemoryManager.getUsedMemory() + "MB", Toast.LENGTH_SHORT);
        return true;
    }

    @Override
    protected boolean initControl() {
        super.initControl();

        if (mVlinkController == null) {
            mVlinkController = new VlinkController1_1(getApplicationContext());
        }

        return true;
    }

    //event for action bar menu
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent = new Intent();
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                break;
            case R.id.action_inforamtion:
                intent.putExtra("server", mServer);
                intent.setClass(this, AboutQmusicWithCommActivity.class);
                startActivity(intent);
                break;
            case R.id.action_refreshCloudDeviceList:
                // Shows a progress dialog, then checks the network and refreshes cloud devices on
                // a worker thread, because refreshCloudDevice does network work. Both branches
                // close the progress dialog on the UI thread, so it never stays open.
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                Thread thread = new Thread() {
                    public void run() {
                        if (QCL_NetworkCheck.isNetworkAvailable(ServerLoginActivity.this)) {
                            refreshCloudDevice();
                            ServerLoginActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateView();
                                    QBU_DialogMgr.getInstance().closeDialog();
                                }
                            });
                        } else {
                            ServerLoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    QBU_DialogMgr.getInstance().closeDialog();
                                    // Built on the UI thread because the worker thread cannot show
                                    // dialogs. The Yes button has no action of its own; the dialog
                                    // closes on click, and touches outside it are ignored.
                                    AlertDialog alertDialog = new AlertDialog.Builder(ServerLoginActivity.this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0)
                                            .setTitle(getResources().getString(R.string.qid_signin_failed_no_network))
                                            .setMessage(getResources().getString(R.string.qid_signin_failed_no_network_message))
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                };
                thread.start();
                return true;
            case R.id.action_transfersatatus:
                showTransferStatusActivity();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.server_login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the media-route entry on this screen if the menu contains one, and leaves
        // everything else to the base implementation.
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if (null != item) {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Undoes initMainFrameControl: it stops the notification timer, releases the tunnel
        // singleton and clears the running flag. It also drops any pending re-login request so a
        // later onResume does not start one.
        super.onDestroy();
        TransferStatusUtil.stopNotificationTimer();
        TutkTunnelWrapper.releaseSingletonObject();
        mActiveRunning = false;
        CommonResource.setIsNeedReLogin(false);
    }

    @Override
    protected void onResume() {
        // The order matters. First the clipboard code is picked up for an open two-step dialog,
        // then the first-launch region page, then any one-shot intent action. The list refresh and
        // a possible re-login come last, so they see servers changed by that action.
        super.onResume();
        if (isShowDlg) {
            // When the user copied a code in another app and returned, a changed clipboard is
            // pushed into the login handler as the security code.
            mGoogleAuthenticatorAutoPasteCtrl.activityOnResume();
            if (mGoogleAuthenticatorAutoPasteCtrl.isClipboardChanged()) {
                mNasLoginHandler.setSecurtiyCode(mGoogleAuthenticatorAutoPasteCtrl.getClipboardText().toString());
            }
        }

        // The region page opens only on first launch, and the flag is set at once so later resumes
        // skip it.
        if (QCL_RegionUtil.isRegionFirstLaunch(mActivity)) {
            //show region setting page
            Intent intent = new Intent(mActivity, QBU_RegionSettingActivity.class);
            intent.putExtra("QBU_REGION_TYPE", 1);
            startActivity(intent);
            QCL_RegionUtil.setAlreadyCheckRegion(mActivity);
        }

        DebugToast.show(this, "Memory used: " + MemoryManager.getUsedMemory() + "MB", Toast.LENGTH_SHORT);
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            // Each action is cleared to "" before it is handled, so a later onResume, such as
            // after returning from another activity, does not run it again.
            if (intent.getAction().equals("connectTutk")) {
                getIntent().setAction("");
                serverLoginWithTUTK();
            } else if (intent.getAction().equals("logout")) {
                getIntent().setAction("");
                mSession = CommonResource.getSessionInfo();
                mServerID = CommonResource.getSessionInfo().getServer().getUniqueID();
                mServer = CommonResource.getSessionInfo().getServer();
                //Logout server
                if (mSession != null) {
                    QBW_SessionManager.getSingletonObject().removeSession(mSession);
                }
                mServer = QCL_QNAPCommonResource.cleanSever(mServer, this);
                new QBW_ServerController(this).updateServer(mServer.getUniqueID(), mServer);
                mUpdateLogout = true;
                CommonResource.setIsNeedReLogin(false);
            } else if (intent.getAction().equals("qidlogin")) {
                getIntent().setAction("");
                mServer = getIntent().getParcelableExtra("targetServer");
                mServer = QCL_QNAPCommonResource.cleanSever(mServer, this);
                signinQID(mServer, "");
            } else {
                getIntent().setAction("");
            }
        }
        updateView();
        //重新登入
        if (CommonResource.getIsNeedReLogin()) {
            // The login uses whatever mServer the earlier steps left. serverlogin returns early
            // without a network or without a server.
            serverlogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isShowDlg) {
            // Pairs with activityOnResume, so clipboard tracking only runs while a two-step dialog
            // is up.
            mGoogleAuthenticatorAutoPasteCtrl.activityOnPause();
        }
    }

    private void editServerInfo(QCL_Server server) {
        // Opens the editor for an existing server with 0 as the last argument. gotoEditNasHandler
        // passes 1 or 2 in that slot, taken from login codes 53 and 54. The result returns under
        // REQUESTCODE_EDITSERVER.
        Intent intent = EditServerActivity.createIntent(this, server, false, 0);
        intent.setAction("action_edit_server");
        startActivityForResult(intent, REQUESTCODE_EDITSERVER);
    }

    /**
     * Picks the server at the given index and logs in only when its remember-password flag is
     * exactly "1". Any other value opens the credential dialog. Always returns true.
     */
    private boolean listItemClickProcess(int index) {
        mServer = mArrayServerData.get(index);
        boolean checkRemeberPassword = mServer.getDoRememberPassword().equals("1") ? true : false;
        if (checkRemeberPassword) {
            serverlogin();
        } else {
            showDialogIsRemeberPasswordOFF();
        }

        return true;
    }

    /**
     * Starts one login attempt for mServer. A missing network shows a toast and a null mServer
     * returns quietly, and neither shows a dialog. Otherwise it resets per-attempt state, builds a
     * redirect-capable login handler and starts the lookup with NASLoginWithUDP. The outcome comes
     * back through AuthLoginListener, not as a return value.
     */
    private void serverlogin() {
        DebugLog.log(TAG + "serverlogin()");
        try {
            if (!CommonResource.checkNetworkAvailable(mContext, mServer)) {
                CommonResource.toastMessage(this, getString(R.string.no_network), Toast.LENGTH_LONG);
                return;
            }
            if (null == mServer) {
                return;
            }

            mStartTime = System.currentTimeMillis();
            // Drops a loginHandler message still queued from an earlier attempt, so an old result
            // cannot be handled against this attempt's state.
            loginHandler.removeMessages(0);
            mCancelLogin = false;
            // Clears the shared API so no other screen uses the previous server's API while this
            // login runs. loginHandler publishes the new one on success.
            CommonResource.setMusicStationAPI(null);
            mMusicStationAPI = new MusicStationAPI(this, mServer);
            mServerID = mServer.getUniqueID();
            // Empties both connect lists so the attempt starts over instead of skipping addresses
            // tried before.
            mServer.cleanAlreadyConnectList();
            mServer.cleanConnectList();
            if (mNasLoginHandler != null) {
                mNasLoginHandler = null;
            }
            mNasLoginHandler = new QBW_NASLoginHandler.Builder(this).setQBW_AuthenticationAPI(mMusicStationAPI).setSupportRedirect(true).create();
            mNasLoginHandler.NASLoginWithUDP(new AuthLoginListener(), mServer, new QCL_IPInfoItem(), true);
        } catch (Exception e) {
            DebugLog.log(e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNasLoginHandler.disableProgressDialog();
                    showDialog(DIALOG_SERVERLOGIN_CONNECTION_FAIL);
                }
            });
        }
    }

    /**
     * Prepares the same per-attempt state as serverlogin, but for the long-pressed server, with
     * launch behavior 1. It calls showSelectConnectDlg, which offers the user a choice of
     * connection instead of logging in at once. The outcome still goes through AuthLoginListener.
     * Unlike serverlogin it does not check the network, reset the shared API or record a start
     * time.
     */
    private void selectConnectDlg(final QCL_Server server) {
        try {
            loginHandler.removeMessages(0);
            mCancelLogin = false;
            mMusicStationAPI = new MusicStationAPI(this, server);
            mServerID = server.getUniqueID();
            server.cleanAlreadyConnectList();
            server.cleanConnectList();
            if (mNasLoginHandler != null) {
                mNasLoginHandler = null;
            }
            mNasLoginHandler = new QBW_NASLoginHandler.Builder(this).setQBW_AuthenticationAPI(mMusicStationAPI).setLaunchBehavior(1).setSupportRedirect(true).create();
            mNasLoginHandler.showSelectConnectDlg(new AuthLoginListener(), server);
        } catch (Exception e) {
            DebugLog.log(e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNasLoginHandler.disableProgressDialog();
                }
            });
        }
    }

    /**
     * Refreshes the list and lets QBW_ServerController sync the share profile (true).
     */
    public void updateView() {
        getServerListAndUpdatView(true);
    }

    /**
     * Same refresh with the sync turned off. onEvent (message 3) and device-icon changes use it.
     */
    public void updateViewWithoutSyncShareProfile() {
        getServerListAndUpdatView(false);
    }

    /**
     * The stored list is read on the calling thread, and the adapter is rebuilt through
     * runOnUiThread. Called from the UI thread, that runnable runs at once and clears the guard
     * before this method returns, so back-to-back calls such as initMainFrameControl followed by
     * onCreatePreProcess both go through. From another thread, calls made before the runnable runs
     * are dropped.
     */
    private void getServerListAndUpdatView(final boolean syncShareProfile) {
        if (mUpdateViewProcessing) {
            return;
        }

        mUpdateViewProcessing = true;
        getServerList(syncShareProfile);
        runOnUiThread(new Runnable() {
            public void run() {
                updateServerListView();
                mRelativeLayoutNasServerList.setVisibility(View.VISIBLE);
                mUpdateViewProcessing = false;
            }
        });
    }

    /**
     * Stores the chosen server and removes the managed dialog before showing it. Without
     * removeDialog, the cached dialog from an earlier long press would keep the old title and item
     * set.
     */
    private boolean listItemLongClickProcess(int index) {
        mServerLongClick = mArrayServerData.get(index);
        removeDialog(DIALOG_FUNCTION_CONFIRM);
        showDialog(DIALOG_FUNCTION_CONFIRM);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        switch (id) {
            case DIALOG_SERVERLOGIN_PERMISSION_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
                builder.setMessage(R.string.str_permission_error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                serverlogin();
                            }
                        })
                        .setNegativeButton(R.string.str_exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_SERVERLOGIN_CONNECTION_FAIL:
                dialog = buildDialogServerLoginFail();
                break;

            // Falls back to the connection-fail dialog when no server was long-pressed. A server
            // with isTVRemoteByAuto gets the edit-only menu, and any other server gets delete,
            // edit and connection choice.
            case DIALOG_FUNCTION_CONFIRM:
                if (mServerLongClick == null) {
                    dialog = buildDialogServerLoginFail();
                } else {
                    if (mServerLongClick.isTVRemoteByAuto()) {
                        dialog = buildDialogFunctionConfirmForTAS();
                    } else {
                        dialog = buildDialogFunctionConfirm();
                    }
                }
                break;

            case DIALOG_SERVERREMOVE_CONFIRM:
                // The title is the long-pressed server's name, or empty when none is set. OK calls
                // removeServer for that server.
                builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
                String title = "";
                if (mServerLongClick != null) {
                    title = mServerLongClick.getName();
                }
                builder.setTitle(title)
                        .setMessage(R.string.str_remove_server)
                        .setCancelable(false)
                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeServer();
                            }
                        }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();

                break;
            case DIALOG_NETWORK_DISCONNECTED:
                // Shown for login error code 1. Retry calls serverlogin again with the same
                // mServer.
                builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
                builder.setMessage(R.string.str_noNetwork)
                        .setCancelable(false)
                        .setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                serverlogin();
                            }
                        })
                        .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_FIRMWARE_NOT_SUPPORTED:
                // The version string fills the resource's format placeholder before the message is
                // set.
                String fw_msg = getResources().getString(R.string.str_only_support_nas_firmware_version_and_above);
                fw_msg = String.format(fw_msg, "4.0.0");

                AlertDialog.Builder fw_builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
                fw_builder.setMessage(fw_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog = fw_builder.create();
                break;
            case DIALOG_STATION_NOT_ENABLE_USER_IS_NOT_ADMIN:
                // Shown for login error code 21. It has only a confirm button with no action,
                // which just closes it.
                builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
                dialog = builder.setMessage(R.string.str_station_not_enable_user_is_not_admin).setPositiveButton(R.string.str_confirm, null).create();
                break;
            case DIALOG_STOP_DOWNLOAD_SERVICE_CONFIRM:
                // Asked on back press while the download service is working. Stop download goes
                // through exitAppProcess, which stops queued and running items. Continue download
                // saves the list and finishes without stopping them. Touching outside just closes
                // the dialog and leaves the screen open.
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
                builder2.setTitle(R.string.notification_cancel_Title)
                        .setMessage(R.string.str_logout_message_when_download_process_is_running)
                        .setPositiveButton(R.string.str_stop_download, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exitAppProcess();
                            }
                        }).setNegativeButton(R.string.str_continue_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateServerListBeforeExit();
                        finish();
                        DebugLog.close();
                    }
                });
                dialog = builder2.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

        }
        return dialog;
    }

    /**
     * Deletes the long-pressed server's certificate and stored record on the calling thread, then
     * reloads the list. Unlike showDeleteServerConfirmAlarm, it leaves pending transfer tasks
     * alone.
     */
    public void removeServer() {
        CertificateHelper.removeCertification(mServerLongClick.getUniqueID(), this);
        new QBW_ServerController(this).deleteServer(mServerLongClick.getUniqueID());
        updateView();
    }

    /**
     * Asks before deleting the long-pressed server. On confirm it copies the server, so a later
     * long press cannot change the target. A worker thread removes that server's transfer tasks if
     * any exist, its certificate and its stored record. updateServerListHandler then closes the
     * progress dialog, toasts and reloads the list on the UI thread.
     */
    private void showDeleteServerConfirmAlarm() {
        final QBW_ServerController serverController = new QBW_ServerController(this);
        AlertDialog dialogDelete = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0)
                .setCancelable(false).setTitle(mServerLongClick.getName()).setMessage(getResources().getString(R.string.confrimDelete))
                .setPositiveButton(getString(R.string.confirm), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                        final QCL_Server serverToBeDeleted = new QCL_Server(mServerLongClick);
                        Thread deleteServerInfoThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (TransferStatusUtil.hasTransferTasks(serverToBeDeleted)) {
                                    DownloadService downloadService = DownloadManager.getInstance().getDownloadService();
                                    if (downloadService != null) {
                                        downloadService.removeAllServerTasks(serverToBeDeleted);
                                    }
                                }
                                CertificateHelper.removeCertification(serverToBeDeleted.getUniqueID(), ServerLoginActivity.this);
                                serverController.deleteServer(serverToBeDeleted.getUniqueID());
                                updateServerListHandler.sendEmptyMessage(0);
                            }
                        });
                        deleteServerInfoThread.start();
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialogDelete.show();
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_EDITSERVER) {
            if (resultCode == RESULT_OK) {
                updateView();
            } else if (resultCode == EditServerActivity.RESULT_SAVED_AND_LOGIN) {
                updateView(); //need to update view before connect to nas when turn on tvremote by auto
                mServer = mArrayServerData.get(0);
                serverlogin();
            }
        } else if (requestCode == REQUESTCODE_SERVERSEARCH | requestCode == REQUESTCODE_ADDSERVERMANUALLY) {
            // The search screen can ask for manual entry instead. That opens EditServerActivity
            // under REQUESTCODE_ADDSERVERMANUALLY, whose result comes back into this same branch.
            if (requestCode == REQUESTCODE_SERVERSEARCH && resultCode == SearchNasActivity.RESULT_JUMP_TO_ADDMANUALLY) {
                jumptoServerSetting();
            } else if (resultCode != RESULT_CANCELED) {
                if (resultCode == EditServerActivity.RESULT_SAVED_AND_LOGIN) {
                    updateView(); //need to update view before connect to nas when turn on tvremote by auto
                    mServer = mArrayServerData.get(0);
                    serverlogin();
                } else if (resultCode == RESULT_OK) {
                    updateView();
                }
            }
        } else if (requestCode == REQUESTCODE_QID_LOGIN) {
            if (resultCode == RESULT_OK) {
                DebugLog.log("[QNAP]---ServerLogin onActivityResult() Activity.RESULT_OK");
            } else if (resultCode == QBW_QidLogin.RESULT_TARGET_MATCH) {
                DebugLog.log("[QNAP]---ServerLogin onActivityResult() Target match");
                // Reloads the stored record with the same unique id, so the retry uses the saved
                // copy rather than the object held before the Qid screen opened.
                mServer = new QBW_ServerController(this).getServer(mServer.getUniqueID());
                serverlogin();
            } else if (resultCode == QBW_QidLogin.RESULT_TARGET_NOT_MATCH) {
                DebugLog.log("[QNAP]---ServerLogin onActivityResult() Target not match");
            }
        }
    }

    @Override
    public void onEvent(QCL_MessageEvent event) {
        if (event != null) {
            Message message = event.message;
            if (message.what != 3) {
                super.onEvent(event);
            } else {
                updateViewWithoutSyncShareProfile();
            }
        }
    }

    private void jumptoServerSetting() {
        // A null server and true make the editor start a new entry. Its result returns under
        // REQUESTCODE_ADDSERVERMANUALLY.
        Intent intent = EditServerActivity.createIntent(this, null, true, 0);
        intent.setAction("action_edit_server");
        startActivityForResult(intent, REQUESTCODE_ADDSERVERMANUALLY);
    }

    /**
     * Copies name and SSL flag from the old record to the new one. The port depends on the old SSL
     * flag. With "0" the new record keeps its own system port; with any other value it takes the
     * old record's system SSL port, so an old SSL port of 443 becomes the new port. If either
     * record is null, nothing changes.
     */
    private void updateRemoteServer(QCL_Server oldServerInfo, QCL_Server newServerInfo) {
        if (oldServerInfo != null && newServerInfo != null) {
            if (oldServerInfo.getSSL().equals("0")) {
                newServerInfo.setPort(newServerInfo.getSystemPort());
            } else {
                newServerInfo.setPort(oldServerInfo.getSystemSSLPort());
            }
            newServerInfo.setName(oldServerInfo.getName());
            newServerInfo.setSSL(oldServerInfo.getSSL());
        }
    }

    /**
     * On a TAS device it first brings the stored TV-remote server in line with the current TAS
     * server. If the current one is gone, the stored one is deleted. If the same box (username,
     * password, port) is still there, the stored record is written back. A different box replaces
     * the stored record, keeping its name, SSL flag and port. With no stored record the new one is
     * just added. Then the full stored list is loaded.
     */
    private void getServerList(boolean syncShareProfile) {
        QBW_ServerController serverController = new QBW_ServerController(this);

        if (QCL_BoxServerUtil.isTASDevice()) {
            QCL_Server tasStoredServer = serverController.getTVRemoteServer();
            QCL_Server newTASServer = QCL_HelperUtil.convertTASInfoToServer(QCL_BoxServerUtil.getTASServer());
            if (newTASServer == null && tasStoredServer != null) {
                deleteTASServer(tasStoredServer);
            } else if (newTASServer != null) {
                newTASServer.updateModifiedTime();
                if (tasStoredServer != null) {
                    QCL_BoxServerInfo tasBoxInfo = new QCL_BoxServerInfo(tasStoredServer.getUsername(), tasStoredServer.getPassword());
                    tasBoxInfo.setPort(tasStoredServer.getPort());
                    if (QCL_BoxServerUtil.isSameBoxServer(tasBoxInfo)) {
                        serverController.updateServer(tasStoredServer.getUniqueID(), tasStoredServer);
                    } else {
                        deleteTASServer(tasStoredServer);
                        updateRemoteServer(tasStoredServer, newTASServer);
                        serverController.newServer(newTASServer);
                    }
                } else {
                    // tasStoredServer is null on this branch, so updateRemoteServer leaves
                    // newTASServer unchanged before it is stored.
                    updateRemoteServer(tasStoredServer, newTASServer);
                    serverController.newServer(newTASServer);
                }
            }
        }
        if (mArrayServerData != null) {
            ArrayList<QCL_Server> serverlist = serverController.getServerList(syncShareProfile);
            // Cleared even when the controller returns null or nothing, so the view then shows an
            // empty list rather than stale rows.
            mArrayServerData.clear();
            if (serverlist != null && serverlist.size() > 0) {
                mArrayServerData.addAll(serverlist);
            }
        }
    }

    /**
     * The certificate and stored record are removed on the calling thread, which runs inside
     * getServerList. Only the transfer-task cleanup is moved to a background thread, and it uses
     * the passed server instead of shared fields.
     */
    private void deleteTASServer(final QCL_Server serverToBeDeleted) {
        QBW_ServerController serverController = new QBW_ServerController(this);
        CertificateHelper.removeCertification(serverToBeDeleted.getUniqueID(), this);
        serverController.deleteServer(serverToBeDeleted.getUniqueID());
        Thread deleteServerInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (TransferStatusUtil.hasTransferTasks(serverToBeDeleted)) {
                    DownloadService downloadService = DownloadManager.getInstance().getDownloadService();
                    if (downloadService != null) {
                        downloadService.removeAllServerTasks(serverToBeDeleted);
                    }
                }
            }
        });
        deleteServerInfoThread.start();
    }

    /**
     * Builds a new adapter on every refresh and reattaches both listeners. setItemsCanFocus(true)
     * lets focusable views inside a row, such as the edit button wired to editClickListener, take
     * focus and clicks apart from the row.
     */
    private void updateServerListView() {
        if (null == mListViewNasServer)
            mListViewNasServer = (ListView) findViewById(R.id.listView_commonlist);
        if (null == mArrayServerData)
            return;

        mServerListAdapter = new QBW_ServerListAdapter(this, 3, editClickListener);
        mServerListAdapter.resetServerList(mArrayServerData, true);
        mListViewNasServer.setAdapter(mServerListAdapter);
        mListViewNasServer.setOnItemClickListener(mServerItemClickListener);
        mListViewNasServer.setOnItemLongClickListener(mServerItemLongClickListener);
        mListViewNasServer.setItemsCanFocus(true);

    }

    public void updateServerListBeforeExit() {
        // Has the controller write the server list out. Both exit paths call this before finish().
        QBW_ServerController serverControl = new QBW_ServerController(this);
        serverControl.updateServerList();
    }

    /**
     * Finds the row from the clicked button's parent view. getPositionForView returns -1 for a
     * view not in the list, which fails the range check. A null item or any exception does nothing
     * beyond a log line.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int postion = mListViewNasServer.getPositionForView((View) v.getParent());
                if (postion >= 0 && postion < mServerListAdapter.getCount()) {
                    QCL_Server server = (QCL_Server) mServerListAdapter.getItem(postion);
                    if (server == null) {
                        return;
                    } else {
                        editServerInfo(server);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Rows past getCount are ignored. A server whose remember flag is "0", or whose username is
     * empty, opens the credential dialog, and any other server logs in. For example, flag "1" with
     * username "" still asks.
     */
    private AdapterView.OnItemClickListener mServerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            try {
                final int serverCount = mListViewNasServer.getCount();
                if (position < serverCount) {
                    mServer = (QCL_Server) mListViewNasServer.getItemAtPosition(position);
                    if ( (mServer.getDoRememberPassword().equals("0") ||
                            mServer.getUsername().isEmpty()) ) {
                        showDialogIsRemeberPasswordOFF();
                    } else {
                        serverlogin();
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };


    /**
     * Returns true to consume the long press so no normal click follows it.
     */
    private AdapterView.OnItemLongClickListener mServerItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final int serverCount = mListViewNasServer.getCount();
            if (position < serverCount) {
                mServerLongClick = (QCL_Server) mListViewNasServer.getItemAtPosition(position);
                DebugLog.log("[QNAP]---serverLongClick: " + mServerLongClick.getName());
                removeDialog(DIALOG_FUNCTION_CONFIRM);
                showDialog(DIALOG_FUNCTION_CONFIRM);
            }
            return true;
        }
    };

    /**
     * Posted with runOnUiThread so callers on any thread can use it. The username and remember box
     * are filled from mServer and the password starts blank. Login stores the entered values on
     * mServer and saves them through the shared controller before calling serverlogin, so the
     * stored record matches what is tried. A null controller only skips the save.
     */
    private void showDialogIsRemeberPasswordOFF() {
        runOnUiThread(new Runnable() {
            public void run() {
                final EditText editTextUsername;
                final EditText editTextUserpassword;
                final CheckBox checkBoxRememberPassword;

                View viewLogin = View.inflate(ServerLoginActivity.this, R.layout.dialog_username_or_password, null);
                editTextUsername = (EditText) viewLogin.findViewById(R.id.editText_username);
                editTextUserpassword = (EditText) viewLogin.findViewById(R.id.editText_userpassword);
                checkBoxRememberPassword = (CheckBox) viewLogin.findViewById(R.id.checkBox_RememberPassword);

                String accountName = mServer.getUsername();
                boolean checkRemeberPassword = mServer.getDoRememberPassword().equals("1") ? true : false;
                DebugLog.log(TAG + "isRememberPassword = " + checkRemeberPassword);

                editTextUsername.setText(accountName);
                checkBoxRememberPassword.setChecked(checkRemeberPassword);

                AlertDialog.Builder builder = new AlertDialog.Builder(ServerLoginActivity.this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
                builder.setCancelable(false);

                builder.setView(viewLogin);
                builder.setPositiveButton(getResources().getString(R.string.login),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String username = "";
                                String userpassword = "";
                                boolean isRememberPassword = false;

                                // Empty fields stay as "", so an empty entry ends up saved as an
                                // empty username or password.
                                if (editTextUsername != null && editTextUsername.length() > 0) {
                                    username = editTextUsername.getText().toString();
                                }

                                if (editTextUserpassword != null && editTextUserpassword.length() > 0) {
                                    userpassword = editTextUserpassword.getText().toString();
                                }

                                if (checkBoxRememberPassword != null) {
                                    isRememberPassword = checkBoxRememberPassword.isChecked();
                                }

                                mServer.setUsername(username);
                                mServer.setPassword(userpassword);
                                mServer.setRememberPassword(isRememberPassword ? "1" : "0");
                                QBW_ServerController serverController = CommonResource.getServerController(mActivity);
                                if (null != serverController) {
                                    serverController.updateServer(mServer.getUniqueID(), mServer);
                                }

                                // Hides the keyboard before the login progress dialog appears.
                                QCL_ScreenUtil.hideSoftInput(ServerLoginActivity.this, editTextUsername.getWindowToken());

                                // login with user account info
                                serverlogin();

                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                QCL_ScreenUtil.hideSoftInput(ServerLoginActivity.this, editTextUsername.getWindowToken());
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();

            }

        });
    }

    /**
     * Stops every downloading and waiting item, cancels all of this app's notifications and saves
     * the server list before finishing. finish() returns at once, so DebugLog.close runs right
     * away.
     */
    private void exitAppProcess() {

        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.stopAllDownloadingWaitingItems();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        updateServerListBeforeExit();
        finish();
        DebugLog.close();
    }

    /**
     * Handles the "connectTutk" action. It drops the current session and cleans its server like a
     * logout, then logs into that same server with NASLoginWithTUTK and launch behavior 1.
     * Failures while starting only close the progress dialog; no error dialog is shown here.
     */
    private void serverLoginWithTUTK() {
        try {
            loginHandler.removeMessages(0);
            mCancelLogin = false;
            mSession = CommonResource.getSessionInfo();
            mServerID = CommonResource.getSessionInfo().getServer().getUniqueID();
            mServer = CommonResource.getSessionInfo().getServer();
            //Logout server
            if (mSession != null) {
                QBW_SessionManager.getSingletonObject().removeSession(mSession);
            }
            mServer = QCL_QNAPCommonResource.cleanSever(mServer, this);
            if (mNasLoginHandler != null) {
                mNasLoginHandler = null;
            }
            CommonResource.setMusicStationAPI(null);
            mMusicStationAPI = new MusicStationAPI(this, mServer);
            mNasLoginHandler = new QBW_NASLoginHandler.Builder(this).setQBW_AuthenticationAPI(mMusicStationAPI).setSupportRedirect(true).setLaunchBehavior(1).create();
            mNasLoginHandler.NASLoginWithTUTK(new AuthLoginListener(), mServer, new QCL_IPInfoItem());

        } catch (Exception e) {
            DebugLog.log(e);
            ServerLoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNasLoginHandler.disableProgressDialog();
                }
            });
        }
    }

    private void showTransferStatusActivity() {
        // CLEAR_TOP reuses an open DownloadCenterActivity in the task instead of stacking another.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, DownloadCenterActivity.class);
        startActivity(intent);
    }

    /**
     * Runs once from initMainFrameControl. For the navigate action it first checks storage, and
     * with no storage paths it shows a message and skips auto-login. It then stops if an update or
     * new-feature page is showing. Otherwise, for any non-null action with at least one server, it
     * makes the first server mServer and may log in. A NullPointerException anywhere in that part
     * is logged and swallowed.
     */
    private void onCreatePreProcess() {
        //將server資料搜尋出來更新到UI上
        updateView();
        boolean checkStorage = true;
        // The literal is the same value as ACTION_NAVIGATELOGIN. A null intent or action counts as
        // not navigating.
        boolean navigate = getIntent() == null || getIntent().getAction() == null ? false : getIntent().getAction().equals("navigatelogin");
        if (navigate) {
            QCL_StorageHelper.determineStorageOptions(mActivity);
            if (QCL_StorageHelper.getPaths() == null || QCL_StorageHelper.getPaths().length == 0) {
                checkStorage = false;

                String tmp = mActivity.getString(R.string.no_available_storage, mActivity.getString(R.string.str_qmusic));

                QBU_DialogManagerV2.showMessageDialog(this, mActivity.getString(R.string.str_qmusic), tmp);
            }
        }
        if (checkStorage) {
            try {
                boolean forceUpgrade = QBW_SoftwareUpdateManager.checkSoftwareUpdateOrNewFeatureIsShowing(this);
                if (forceUpgrade) { //Stop here while the software update or new feature page is showing
                    return;
                }
                // mServer becomes the first entry for any non-null action, even when neither
                // branch below goes on to log in.
                if (getIntent().getAction() != null && mArrayServerData.size() > 0) {
                    mServer = mArrayServerData.get(0);
                    if (getIntent().getAction().equals(ACTION_NAVIGATELOGIN)) { //Auto loggin server 1st item in ACTION_NAVIGATELOGIN
                        if (SystemConfig.AUTO_LOGIN) {
                            // Logs in when the remember flag is not "0" and either the cloud
                            // belong type is -1 or a username is stored. For example, flag "1",
                            // belong type 2 and username "" opens the credential dialog instead.
                            if (!mServer.getDoRememberPassword().equals("0") && (mServer.getCloudDeviceBelongType() == -1 || !mServer.getUsername().isEmpty())) {
                                serverlogin();
                            } else {
                                showDialogIsRemeberPasswordOFF();
                            }
                        }
                    } else if (getIntent().getAction().equals(ServerLoginActivity.ACTION_NAVIGATELOGIN_LOGIN_IMMEDIATELY)) {
                        serverlogin();
                    }
                }
            } catch (NullPointerException e) {
                DebugLog.logE("Null point exception");
            }
        }
    }


    /**
     * Only non-empty values go into the bundle, so a null server or a null or empty Qid leaves
     * that key out. The result returns under REQUESTCODE_QID_LOGIN.
     */
    private void signinQID(QCL_Server server, String assignedQid) {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        if (server != null) {
            bundle.putParcelable("targetServer", server);
        }
        if (assignedQid != null && !assignedQid.isEmpty()) {
            bundle.putString("assignedQid", assignedQid);
        }
        intent.putExtras(bundle);
        intent.setClass(this, QidLoginActivity.class);
        startActivityForResult(intent, REQUESTCODE_QID_LOGIN);
    }

    /**
     * Callbacks given to QBW_QidHelper.refreshCloudDevice. A sign-in request opens the Qid screen
     * with no target server, and a removal reloads the list.
     */
    class QidSigninListener implements QBW_QidTokenExpireCallback {
        @Override
        public void onQidSignIn(String assignedQid) {
            signinQID(null, assignedQid);
        }

        @Override
        public void onRemoveQid() {
            updateView();
        }
    }

    /**
     * Runs on the refresh worker thread. Without a Qid controller it returns without doing
     * anything, and the caller still updates the view and closes the progress dialog.
     */
    private void refreshCloudDevice() {
        QBW_QidController qController = QidControllerManager.getInstance(ServerLoginActivity.this);
        if (qController == null) {
            return;
        }
        QBW_QidHelper.refreshCloudDevice(qController, mVlinkController, this, new QidSigninListener());
    }

    /**
     * Receives the outcome of every login started here. Only loginFinished and
     * notifyTwoStepVerification do anything.
     */
    class AuthLoginListener implements QBW_LoginStatusListener {
        @Override
        public void loginFinished(int errorCode, QCL_Session session, QBW_CommandResultController commandResultController) {
            // Codes 37, 52, 53 and 54 abort the attempt: the handler is cancelled, its progress
            // dialog closed and mCancelLogin raised. 53 and 54 also keep the session and ask
            // gotoEditNasHandler, with what 1 or 2, to open the editor for that server. The
            // handler was created on the main thread, so the editor opens there.
            switch (errorCode) {
                case 37:
                case 52:
                case 53:
                case 54:
                    if (mNasLoginHandler != null) {
                        mNasLoginHandler.cancel();
                        mNasLoginHandler.disableProgressDialog();
                    }
                    mCancelLogin = true;
                    if (errorCode == 53 || errorCode == 54) {
                        mSession = session;
                        mServerID = session.getServer().getUniqueID();
                        Message message = new Message();
                        if (errorCode == 53) {
                            message.what = 1;
                        } else {
                            message.what = 2;
                        }
                        gotoEditNasHandler.sendMessage(message);
                    }
                    break;
                // With a non-empty cloud device list, a matching device is merged into mServer. If
                // that yields a Qid, the login is retried. In every other case the Qid sign-in
                // screen opens for mServer.
                case 60:
                    QBW_QidController qController = QidControllerManager.getInstance(ServerLoginActivity.this);
                    if (qController != null && qController.getCloudDeviceListCount() != 0) {
                        mServer = qController.updateSimilarCloudDeviceToServer(mServer);
                        if (mServer.getQid() != null && !mServer.getQid().isEmpty()) {
                            serverlogin();
                            break;
                        }
                    }
                    signinQID(mServer, "");
                    break;
                // Closes the progress dialog and opens the Qid sign-in for the session's server
                // with its stored Qid pre-assigned.
                case 61:
                    mNasLoginHandler.disableProgressDialog();
                    mServer = session.getServer();
                    signinQID(mServer, mServer.getQid());
                    break;
                // Reached both on success and on errors not listed above. It stores the session,
                // copies it into CommonResource and saves the server. Unless the user already
                // cancelled, it posts message 0, and loginHandler then reads the handler's error
                // code to decide success or failure.
                default:
                    mSession = session;
                    mServerID = session.getServer().getUniqueID();
                    mServer = session.getServer();
                    CommonResource.setSessionInfo(new QCL_Session(session));
                    new QBW_ServerController(ServerLoginActivity.this).updateServer(session.getServer().getUniqueID(), session.getServer());
                    if (!mCancelLogin) {
                        mCommandResultController = commandResultController;
                        loginHandler.sendEmptyMessage(0);
                    }
                    break;
            }
        }

        /**
         * The callbacks with empty bodies are required by QBW_LoginStatusListener and have no
         * effect here.
         */
        @Override
        public void updateServerAsForceSSL(QCL_Server server) {
        }

        @Override
        public void sendInformation(String information) {

        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem connectInfo) {
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem connectInfo) {
        }

        @Override
        public void notifyBatteryInfo(String status, String batteryLev) {

        }

        @Override
        public void notifyTwoStepVerification(boolean show) {
            // Also gates the clipboard hooks in onResume and onPause.
            isShowDlg = show;
        }

        @Override
        public void notifyConnectionTypeChange(String connectionType) {

        }
    }

    /**
     * Opens the server search screen marked as not the first launch. Its result, including a
     * request to jump to manual entry, returns under REQUESTCODE_SERVERSEARCH.
     */
    class BtnAddServerListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            intent.setClass(ServerLoginActivity.this, SearchNasActivity.class);
            intent.putExtra("isFirstLaunch", false);
            intent.setAction("action_server_search");
            startActivityForResult(intent, REQUESTCODE_SERVERSEARCH);
        }
    }

    /**
     * Opens the local download folder screen. Its result under REQUESTCODE_LOCALFOLDER is not
     * acted on.
     */
    class BtnLocalFolderListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ServerLoginActivity.this, DownloadFolderManagerActivity.class);
            startActivityForResult(intent, REQUESTCODE_LOCALFOLDER);
        }
    }

    /**
     * Opens settings. Its result under REQUESTCODE_SYSTEMSETTING is not acted on.
     */
    class BtnSettingListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ServerLoginActivity.this, SettingsActivity.class);
            intent.setAction("action_settings");
            startActivityForResult(intent, REQUESTCODE_SYSTEMSETTING);
        }
    }

    /**
     * Opens the editor for the server of mSession, which the listener set just before posting.
     * msg.what (1 for code 53, 2 for code 54) becomes the editor's last argument.
     */
    private Handler gotoEditNasHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent intent = EditServerActivity.createIntent(ServerLoginActivity.this, mSession.getServer(), false, msg.what);
            intent.setAction("action_edit_server");
            startActivityForResult(intent, REQUESTCODE_EDITSERVER);
            return true;
        }
    });

    /**
     * Runs on the main thread after the delete worker finishes. It closes the progress dialog,
     * toasts and reloads the list.
     */
    private Handler updateServerListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            QBU_DialogMgr.getInstance().closeDialog();
            CommonResource.toastMessage(ServerLoginActivity.this, getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG);
            updateView();
            return true;
        }
    });

    /**
     * Handles the result of the current login on the main thread. It always closes the progress
     * dialog first. It then splits into cancelled, succeeded (error code 0) and failed.
     */
    public Handler loginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mNasLoginHandler.disableProgressDialog();
            if (!mCancelLogin) {
                if (mNasLoginHandler.getErrorCode() == 0) { //Login NAS success
                    // Publishes the logged-in server and the API with its auth result, so later
                    // screens use this session.
                    if (mSession != null) {
                        AuthLoginResultInfo mAuthLoginResultInfo = (AuthLoginResultInfo) mSession.getExtraInfo("AuthLoginResultInfo");
                        mMusicStationAPI.updateAuthLoginResultInfo(mAuthLoginResultInfo);
                        CommonResource.setServerInfo(mServer);
                        CommonResource.setMusicStationAPI(mMusicStationAPI);
                    }

                    //only cloudNAS login success will be run this code
                    if (mServer.getQid().isEmpty() && !mServer.getMycloudnas().isEmpty()) {
                        // The merged record is saved, so later logins start from it.
                        QBW_QidController qController = QidControllerManager.getInstance(ServerLoginActivity.this);
                        if (qController != null && qController.getCloudDeviceListCount() != 0) {
                            mServer = qController.updateSimilarCloudDeviceToServer(mServer);
                            new QBW_ServerController(ServerLoginActivity.this).updateServer(mServer.getUniqueID(), mServer);
                        }
                    }

                    // Runs the network work off the UI thread. A Vlink host with no stored Vlink
                    // id gets its device and Vlink ids filled in. Then the domain list is fetched,
                    // and the stored server list is either updated on yet another thread or the
                    // user is asked to confirm.
                    mUpdateDomainListThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            QBW_ServerController serverController = new QBW_ServerController(ServerLoginActivity.this);
                            if (mCommandResultController == null) {
                                mCommandResultController = new QBW_CommandResultController();
                            }
                            //VLink host without a stored VLink id: fetch the device and VLink ids
                            if (!QCL_QNAPCommonResource.getVlinkHostName(mServer).isEmpty() && mServer.getVlinkId().isEmpty()) {
                                QBW_VlinkInfoConfiguration mVlinkConfiguration = new QBW_VlinkInfoConfiguration.Builder().setServer(mServer).setLoginStatusListener(null).setContext(ServerLoginActivity.this).build();
                                VlinkController1_1 vLinkCtlObj = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(mVlinkConfiguration, mCommandResultController, true);
                                if (vLinkCtlObj != null) {
                                    mServer.setDeviceId(vLinkCtlObj.getSearchDeviceId());
                                    mServer.setVlinkId(vLinkCtlObj.getCloudDeviceConnectionInfo().getVlinkId());
                                }
                            }
                            QCL_DomainIPList domainList = CommonResource.getDomainList(ServerLoginActivity.this, mSession, mCommandResultController);

                            String[] listDomainIP = domainList.getDomainIPList();
                            String message = "";
                            // The same-NAS check runs only if the server has not already been
                            // confirmed. An empty message means no conflict was found.
                            if (!mSession.getServer().isSameNasConfirmSuccess()) {
                                message = QCL_QNAPCommonResource.checkIsSameNAS(ServerLoginActivity.this, mServer, listDomainIP);
                            }

                            // With no conflict the list update runs on its own thread. Otherwise
                            // the warning dialog receives the same server, session, id and domain
                            // list with type 1 and decides whether to go on.
                            if (message.isEmpty()) {
                                CommonResource.updateServerList update = new CommonResource.updateServerList(ServerLoginActivity.this,
                                        mServer,
                                        mServer,
                                        mSession,
                                        mServer.getUniqueID(),
                                        domainList);
                                new Thread(update).start();
                            } else {
                                String title = getResources().getString(R.string.warning);
                                CommonResource.showLoginProcessConfirmDialog(mActivity, title, message, mServer, mServer, mSession, mServer.getUniqueID(), domainList, 1, mCommandResultController);
                            }
                        }
                    });
                    mUpdateDomainListThread.start();

                    // Measured when the background thread has only been started, so the time
                    // covers the login itself and not the domain list work.
                    mEndTime = System.currentTimeMillis();
                    DebugLog.log("ServerLoginActivity - [Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
                    DebugToast.show(ServerLoginActivity.this, "Login time: " + (mEndTime - mStartTime) + "ms", Toast.LENGTH_LONG);
                    //Handle player list
                    if (!mCancelLogin) {
                        // Only when the player holds a different, non-empty server id. The
                        // now-playing list is copied and passed to checkAndRemoveLocalFile, and
                        // the player's list is cleared only if the copy still has entries. For
                        // example, playing from server A and logging into B clears it unless that
                        // call emptied the copy.
                        if (mPlayerManager != null && mPlayerManager.getServerInfo() != null && !mPlayerManager.getServerInfo().getUniqueID().isEmpty() &&
                                !mPlayerManager.getServerInfo().getUniqueID().equals(mServer.getUniqueID())) {
                            if (mPlayerManager.getNowPlayingList() != null) {
                                ArrayList playlist = new ArrayList<>(mPlayerManager.getNowPlayingList());
                                CommonResource.checkAndRemoveLocalFile(playlist);
                                if (!playlist.isEmpty()) {
                                    mPlayerManager.clearNowPlayingList();
                                }
                            }
                        }
                        // CLEAR_TOP brings up the main screen with the session's server, reusing
                        // an existing instance in the task.
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(ServerLoginActivity.this, MainNavigationDrawerActivity.class);
                        intent.putExtra("server", mSession.getServer());
                        startActivity(intent);
                        // Skipped when debug toasts are on, since the login-time toast above has
                        // already shown.
                        if (!DebugToast.getEnable()) {
                            CommonResource.toastMessage(ServerLoginActivity.this, getString(R.string.loginOK), Toast.LENGTH_SHORT);
                        }
                    } else {
                        if (!DebugToast.getEnable()) {
                            CommonResource.toastMessage(ServerLoginActivity.this, getString(R.string.cancel_login), Toast.LENGTH_SHORT);
                        }
                    }


                } else {    //failed to login nas
                    // A failed login must not leave its session registered in the session manager.
                    if (mSession != null) {
                        QBW_SessionManager.getSingletonObject().removeSession(mSession);
                    }

                    mEndTime = System.currentTimeMillis();
                    DebugLog.log("ServerLoginActivity - [Analysis] Login failed time: " + (mEndTime - mStartTime) + "ms");
                    DebugToast.show(ServerLoginActivity.this, "Login time failed: " + (mEndTime - mStartTime) + "ms", Toast.LENGTH_LONG);
                    int errorCode = mNasLoginHandler.getErrorCode();
                    // Mapping of error codes to dialogs: 1 shows network disconnected, 22 shows
                    // permission error, 21 station not enabled (not an administrator) and 11
                    // shows firmware not supported. Code 2 and any other code show connection
                    // fail. Every dialog with a retry button calls serverlogin again with the
                    // current mServer.
                    switch (errorCode) {
                        case 1:
                            showDialog(DIALOG_NETWORK_DISCONNECTED);
                            break;
                        case 21:
                            showDialog(DIALOG_STATION_NOT_ENABLE_USER_IS_NOT_ADMIN);
                            break;
                        case 22:
                            showDialog(DIALOG_SERVERLOGIN_PERMISSION_ERROR);
                            break;
                        case 11:
                            showDialog(DIALOG_FIRMWARE_NOT_SUPPORTED);
                            break;
                        case 2:
                        default:
                            showDialog(DIALOG_SERVERLOGIN_CONNECTION_FAIL);
                            break;
                    }
                }
            } else {    //user cancel
                // Resets the flag for the next attempt, cancels the login handler and interrupts
                // the domain-list thread if one was started.
                DebugLog.log(TAG + "stopLogin");
                mCancelLogin = false;
                if (mNasLoginHandler != null) {
                    mNasLoginHandler.cancel();
                }
                if (mUpdateDomainListThread != null) {
                    mUpdateDomainListThread.interrupt();
                }


            }
            return true;
        }
    });

    /**
     * Delete, edit and remove-dialog run through removeDialog, so the next long press rebuilds the
     * menu for its own server. Choosing a connection method starts selectConnectDlg for the
     * long-pressed server.
     */
    private AlertDialog buildDialogFunctionConfirm() {
        final CharSequence[] dialog_item = {getResources().getString(R.string.str_delete),
                getResources().getString(R.string.str_edit),
                getResources().getString(R.string.str_select_a_connection_method)};
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
        String title = "";
        if (mServerLongClick != null) {
            title = mServerLongClick.getName();
        }
        builder.setTitle(title);
        builder.setItems(dialog_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                switch (pos) {
                    case ITEM_REMOVE:
                        removeDialog(DIALOG_FUNCTION_CONFIRM);
                        showDeleteServerConfirmAlarm();
                        break;
                    case ITEM_EDIT:
                        removeDialog(DIALOG_FUNCTION_CONFIRM);
                        editServerInfo(mServerLongClick);
                        break;
                    case ITEM_SELECT_OTHER_ADDRESS:
                        selectConnectDlg(mServerLongClick);
                        break;
                    case ITEM_CANCEL:
                        removeDialog(DIALOG_FUNCTION_CONFIRM);
                        dialog.cancel();
                        break;
                }
            }
        });

        return builder.create();
    }

    /**
     * Edit-only menu for servers marked isTVRemoteByAuto, built with the same title rule as the
     * full menu.
     */
    private AlertDialog buildDialogFunctionConfirmForTAS() {
        final CharSequence[] dialog_item = {getResources().getString(R.string.str_edit)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
        String title = "";
        if (mServerLongClick != null) {
            title = mServerLongClick.getName();
        }
        builder.setTitle(title);
        builder.setItems(dialog_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // the only item is "edit"
                if (pos == 0) {
                    removeDialog(DIALOG_FUNCTION_CONFIRM);
                    editServerInfo(mServerLongClick);
                }
            }
        });

        return builder.create();
    }

    /**
     * Used for login errors without a dialog of their own, and as the fallback when a function
     * menu is asked for with no long-pressed server. Retry runs serverlogin with the current
     * mServer.
     */
    private AlertDialog buildDialogServerLoginFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (QCL_AndroidDevice.isSupportUiRounded()) ? R.style.qbu_round_corners_dialog : 0);
        builder.setMessage(R.string.str_connection_fail)
                .setCancelable(false)
                .setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        serverlogin();
                    }
                })
                .setNegativeButton(R.string.str_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    @Override
    protected void onStart() {
        // Passes 2 to the icon update check, and registers a callback that clears the image
        // loader's memory cache for "DI_". The callback then rebuilds the list without the
        // share-profile sync.
        super.onStart();
        DebugLog.log("onStart");
        QnapDeviceIcon.checkUpdate(2);
        QnapDeviceIcon.observeDataChange(this, new IDeviceIcon.DataChangeCallback() {
            public void onDeviceIconDataChanged() {
                DebugLog.log("DeviceIcon DB changed!!");
                ImageLoader.getInstance().clearMemoryCache("DI_");
                getServerListAndUpdatView(false);
            }
        });
    }

    @Override
    protected int getIdMainContentLayout() {
        // Layout that contains the function buttons, include_NasServerList and
        // listView_commonlist.
        return R.layout.activity_server_login;
    }
}
