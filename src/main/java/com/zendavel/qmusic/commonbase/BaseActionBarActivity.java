/*
 * Abstract base activity that connects the shared player, cast, download and image managers to the
 * drawer/toolbar host, and keeps the output-device menu item in step with Chromecast and
 * multi-zone state. initMainFrameControl reads the selected server from the launch intent,
 * initialises the managers for it and registers on EventBus; onDestroy unregisters. Player events
 * arrive through playerManagerCallback, which updates the Chromecast flags, shows device-name
 * toasts and invalidates the menu so that onPrepareOptionsMenu recomputes item visibility.
 * MSG_REFRESH_DOWNLOAD events clear a removed server's certificate and download tasks, then either
 * leave the screen or refresh it.
 */
package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithRight;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public abstract class BaseActionBarActivity extends QBU_DrawerWithRight {
    /**
     * Message.what values carried by QCL_MessageEvent; onEvent here acts only on
     * MSG_REFRESH_DOWNLOAD.
     */
    protected static final int MSG_REFRESH_ALL = 0;
    protected static final int MSG_REFRESH_DOWNLOAD = 1;
    /**
     * Shown by the custom-more action; while it is null, that action does nothing but is still
     * reported as handled.
     */
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    protected QCL_Server mSelServer = null;
    protected ImageLoader mImageLoader = null;
    /**
     * Both mContext and mActivity refer to this activity instance.
     */
    protected Context mContext = this;
    protected Activity mActivity = this;
    protected ChromeCastManager mCastManager = null;
    protected MultiZoneManager mMultiZoneManager = null;
    protected AudioPlayerManager mPlayerManager = null;
    protected MenuItem mMediaRouteMenuItem = null;
    protected DownloadManager mDownloadManager = null;
    /**
     * Evaluated once when the activity is constructed; it gates only the media-route button added
     * in onCreateOptionsMenu.
     */
    protected boolean mEnableChromecast = !QCL_BoxServerUtil.isTASDevice();
    protected TextView mDeviceNameTextView = null;
    /**
     * Root content view captured in initMainFrameControl; getContentView returns null before that
     * runs.
     */
    private View mContentView = null;

    @Override
    public void onFragmentActivityCreated(Fragment fragment, Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fragment, savedInstanceState);
        enableRelayoutActionMode(true);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        mContentView = findViewById(android.R.id.content);
        Intent intent = getIntent();
        if(intent!=null) {
            // Any exception while reading the extra is logged and mSelServer stays null, so the
            // player and download managers are then initialised with a null server.
            try {
                mSelServer = intent.getParcelableExtra("server");
            } catch(Exception e){
                DebugLog.log(e);
            }
        }
        mCastManager = UILApplication.getCastManager(getApplicationContext(), false);
        if (mCastManager != null) {
            mCastManager.updateFailControl(true);
        }
        mPlayerManager = AudioPlayerManager.initialize(mActivity,mSelServer);
        // Routes player events to playerManagerCallback; onResume registers it again each time
        // this activity returns to the foreground.
        mPlayerManager.setHandlerCallback(playerManagerCallback);
        mDownloadManager = DownloadManager.initialize(mActivity, mSelServer);

        getOverflowMenu();
        mImageLoader = CommonResource.getImageLoaderInstance(this);
        // Paired with unregister in onDestroy. greenrobot EventBus throws if the same subscriber
        // registers twice, so this must run once per instance.
        EventBus.getDefault().register(this);

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Server sync runs off the main thread. The posted event, with what 3, reaches every
        // registered subscriber; this class's onEvent ignores it because 3 is not
        // MSG_REFRESH_DOWNLOAD (1).
        new Thread() {
            public void run() {
                QBW_ServerController svrCtrl = new QBW_ServerController(mActivity);
                svrCtrl.syncSharedServerInfo();

                QCL_MessageEvent event = new QCL_MessageEvent();
                event.message = new Message();
                event.message.what = 3;
                EventBus.getDefault().post(event);
            }
        }.start();


        if (mPlayerManager != null) {
            mPlayerManager.setHandlerCallback(playerManagerCallback);
        }
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.base_action_bar_menu, menu);
        // mMediaRouteMenuItem stays null unless Chromecast is enabled and a cast manager exists.
        if (mEnableChromecast) {
            if(mCastManager!=null) {
                mMediaRouteMenuItem = mCastManager.addMediaRouterButton(menu,R.id.media_route_menu_item);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The whole device-item block is skipped on TAS devices or when no player manager is set;
        // the admin and multi-zone check below still applies.
        if(mPlayerManager!=null && !QCL_BoxServerUtil.isTASDevice()){
            boolean enableChromecast = mPlayerManager.canEnableChromecastFunction();
            MenuItem deviceMenuItem = menu.findItem(R.id.action_select_output_device);
            if(enableChromecast) {
                boolean isChromecastConnected = false;
                if (mCastManager != null) {
                    isChromecastConnected = mCastManager.isConnected();
                    mCastManager.onUiVisibilityChanged(true);
                }

                boolean isShowConnectedDeviceName;
                // A connection reported by either the cast manager or the player manager counts.
                // The device item is then hidden and the connected device's name is toasted.
                if (isChromecastConnected || mPlayerManager.isChromecastConnected()) {
                    if (deviceMenuItem != null) {
                        deviceMenuItem.setVisible(false);
                    }
                    isShowConnectedDeviceName = true;
                } else {
                    if (deviceMenuItem != null) {
                        deviceMenuItem.setVisible(true);
                    }
                    isShowConnectedDeviceName = false;
                }

                showChromecastDeviceName(isShowConnectedDeviceName);
            }else{
                // When the Chromecast function cannot be enabled, any live cast session is
                // disconnected.
                if (mCastManager != null) {
                    mCastManager.onUiVisibilityChanged(false);
                    if(mCastManager.isConnected()){
                        mCastManager.disconnect();
                    }
                }

                boolean isShowConnectedDeviceName;
                // The remote device name is toasted only when the menu contains the device item.
                if(deviceMenuItem!=null){
                    deviceMenuItem.setVisible(true);
                    isShowConnectedDeviceName = true;
                }else{
                    isShowConnectedDeviceName = false;
                }
                showRemoteDeviceName(isShowConnectedDeviceName);
            }
        }

        // Final pass that can override the visibility set above. An "admin" user keeps the item.
        // Any other user keeps it only if the multi-zone manager reports NAS, network-player or
        // Bluetooth playback. For example, a non-admin user with mMultiZoneManager null gets the
        // item hidden.
        boolean isTurnOffSelectOutputMode = true;
        if(mSelServer!=null && mSelServer.getUsername().equals("admin")){
            isTurnOffSelectOutputMode = false;
        }else if(mMultiZoneManager!=null){
            if(mMultiZoneManager.canNasAudioOutputPlayback() || mMultiZoneManager.canNetworkMediaPlayerPlayback() || mMultiZoneManager.canBluetoothPlayback()){
                isTurnOffSelectOutputMode = false;
            }
        }

        if(isTurnOffSelectOutputMode){
            MenuItem deviceMenuItem = menu.findItem(R.id.action_select_output_device);
            if(deviceMenuItem!=null){
                deviceMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses reflection to force ViewConfiguration's sHasPermanentMenuKey to false, so the toolbar
     * shows an overflow button even on devices that report a hardware menu key. Any failure, such
     * as the field being absent, only prints a stack trace.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
            ex.printStackTrace();
        }

    }

    public View getContentView(){
        return mContentView;
    }

    /**
     * Switches to dimmed system bars with a navigation bar and, when a toolbar exists, adjusts its
     * padding using the status bar and action bar heights.
     */
    public void setFullScreenBackground(Bitmap fullScreenBackground){
        enableSystemBarDimmedModeHasNaviBar(true);
        if(mToolbar!=null) {
            QCL_ScreenUtil.addPaddingForStatusBarHeight(this, mToolbar, true, QCL_ScreenUtil.getActionBarHeight(this));
        }
    }

    @Override
    protected void onDrawerOpened(int gravity,boolean enableClick) {
    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch (item.getItemId()) {
            // Returns true even when no bottom sheet is set, so the item never falls through to
            // the superclass.
            case R.id.action_custom_more: {
                if(mBottomSheetDialogFragment!=null) {
                    if(getFragmentManager()!=null) {
                        mBottomSheetDialogFragment.show(getSupportFragmentManager(), "");
                    }
                }
                return true;
            }
            // Finishes this activity instead of building an up-navigation intent.
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public QCL_Server getServer(){
        return mSelServer;
    }
    /**
     * Hides every item; a null or empty menu is left as is.
     */
    public void hideAllMenuItems(Menu menu) {
        if (menu != null && menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    /**
     * EventBus 2 calls onEvent on the posting thread, so events posted from a background thread
     * are also handled on that thread.
     */
    public void onEvent(QCL_MessageEvent event) {
        if (event != null) {
            Message msg = event.message;
            if (msg.what == MSG_REFRESH_DOWNLOAD) {
                // msg.obj must be the removed QCL_Server or null; any other type fails the cast.
                QCL_Server svr = (QCL_Server) msg.obj;
                if (null != svr) {
                    // due to server removed, clear all information belong to the server.
                    CertificateHelper.removeCertification(svr.getUniqueID(), mActivity);
                    DownloadService downloadService = DownloadManager.getInstance().getDownloadService();
                    if(downloadService!=null) {
                        downloadService.removeAllServerTasks(svr);
                    }
                }

                // Dispatch uses a substring of the runtime class name. The main drawer activity
                // opens the login screen as single-top, unless it is already running, and then
                // finishes. The login screen refreshes its view. Any other activity simply
                // finishes.
                if (mActivity.getClass().getName().contains("MainNavigationDrawerActivity")) {
                    if(!ServerLoginActivity.activityIsRunning()) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClass(mActivity, ServerLoginActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else if (mActivity.getClass().getName().contains("ServerLoginActivity")) {
                    ((ServerLoginActivity)mActivity).updateView();
                } else {
                    finish();
                }
            }
        }
    }


    /**
     * Brings the player's Chromecast flag into line with the cast manager. When a session is
     * connected, the multi-zone and player output modes are set to Chromecast, and each switch
     * happens only if the mode differs, so repeated calls do not switch again. When Chromecast
     * cannot be enabled, an open session is disconnected.
     */
    public void updateMultiZoneConnectionStatus(){
        if(mPlayerManager!=null){
            mPlayerManager.setContext(getApplicationContext());
        }


        if(mPlayerManager!=null){
            boolean enableChromecast = mPlayerManager.canEnableChromecastFunction();
            if(enableChromecast) {
                if (mCastManager == null || !mCastManager.isConnected()) {
                    mPlayerManager.setChromecastConnected(false);
                } else {
                    // output mode 4: Chromecast receiver
                    if (mMultiZoneManager.getRenderDeviceOutputMode() != AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                        mMultiZoneManager.setRenderDeviceOutputMode(AudioPlayerService.OUTPUTMODE_CHROMECAST);
                    }

                    if (mPlayerManager.getOutputMode() != AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                        mPlayerManager.switchOutputMode(AudioPlayerService.OUTPUTMODE_CHROMECAST, null);
                    }
                    mPlayerManager.setChromecastConnected(true);
                }
            }else{
                if (mCastManager != null && mCastManager.isConnected()) {
                    mCastManager.disconnect();
                }
            }
        }
    }

    protected void showChromecastDeviceName(boolean showToast){
        if(mCastManager==null){
            return;
        }
        // Falls back to the text "Chromecast" when the connected device name is empty.
        String deviceName = (mCastManager.getConnectDeviceName().length())>0 ? mCastManager.getConnectDeviceName():"Chromecast";
        String strDeviceName = this.getString(R.string.remote_device_name, deviceName);
        if(showToast) {
            CommonResource.toastMessage(mContext, strDeviceName, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The toast appears only when the output mode is not OUTPUTMODE_STREAMING. Without a player
     * manager the mode defaults to streaming, so no toast is shown; the name is empty when no
     * output device info exists.
     */
    protected void showRemoteDeviceName(boolean showToast){
        String deviceName = "";
        if(mMultiZoneManager!=null && mMultiZoneManager.getOutputDeviceInfo()!=null){
            deviceName = mMultiZoneManager.getOutputDeviceInfo().getRenderDeviceName();
        }
        String strDeviceName = this.getString(R.string.remote_device_name, deviceName);
        if(showToast) {
            int mode = AudioPlayerService.OUTPUTMODE_STREAMING;
            if(mPlayerManager!=null){
                mode = mPlayerManager.getOutputMode();
            }
            // output mode 0: default (local) output
            if(mode != AudioPlayerService.OUTPUTMODE_STREAMING) {
                CommonResource.toastMessage(mContext, strDeviceName, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Handler(Callback) binds to the looper of the thread that builds the activity. Messages are
     * handled only on the main looper. Case 1 switches playback to Chromecast, 2 marks it
     * connected, 3 marks it disconnected and switches back, and 6 and 7 refresh the remote name
     * with or without a toast. Every message returns true.
     */
    private Handler playerManagerCallback  = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                switch(msg.what) {
                    case 1:
                        mPlayerManager.localStreamingPlaybackAndChromecastSwitch(true);
                        showChromecastDeviceName(mPlayerManager.isChromecastConnected());
                        break;
                    case 2:
                        mPlayerManager.setChromecastConnected(true);
                        updateActionbarIcon();
                        break;
                    case 3:
                        mPlayerManager.setChromecastConnected(false);
                        mPlayerManager.localStreamingPlaybackAndChromecastSwitch(false);
                        showChromecastDeviceName(mPlayerManager.isChromecastConnected());
                        updateActionbarIcon();
                        break;
                    case 6:
                        showRemoteDeviceName(true);
                        break;
                    case 7:
                        showRemoteDeviceName(false);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    });

    /**
     * Uses the framework call on Honeycomb and later and the support call otherwise; either one
     * makes onPrepareOptionsMenu run again.
     */
    private void updateActionbarIcon(){
        if (QCL_AndroidVersion.isHoneycombOrLater()) {
            this.invalidateOptionsMenu();
        } else {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Each sheet item's objItem is cast to MenuItem, so items must carry one; the item is handled
     * as if chosen from the options menu.
     */
    protected final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int position, Drawable itemIcon, View itemTextView,int sortType,Object objItem) {
            if(!BaseActionBarActivity.this.onOptionsItemSelected((MenuItem) objItem)){
                mActivity.onOptionsItemSelected((MenuItem) objItem);
            }
        }
    };
}
