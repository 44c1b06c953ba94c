/*
 * Launch screen activity that prepares process-wide settings while the splash shows and decides
 * where to go next. onCreate may start a software update check, installs a crash logger that
 * chains to the previous handler and drops duplicate launcher starts. It then initializes the
 * server controller on a worker thread while initSystemConfig fills SystemConfig from the display
 * and preferences. After joining the worker, a controller status of 2 forces AUTO_LOGIN on, and
 * onDestroy puts the earlier exception handler back. getNextPageIntent sends first launches to the
 * tutorial and later ones to server login.
 */
package com.zendavel.qmusic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qmusic.about.TutorialFragment;
import com.zendavel.qmusic.about.TutorialWithCommActivity;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.lanmetro.base.ui.activity.splash.QBU_Splash;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

@SuppressWarnings("ALL")
public class InitialSplash extends QBU_Splash {
    private static final int            TIME_JUMPTONEXTPAGE = 5000;
    protected QCL_Server                SelServer = null;
    private SharedPreferences           mPreferences;
    private QBW_ServerController mServerController;
    /**
     * Handler that was installed before onCreate replaced it; the replacement forwards to it, and
     * onDestroy restores it.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    @Override
    protected Intent getNextPageIntent(){
        Intent      intent = new Intent();
        if (TutorialFragment.isFirstLaunchApp(this)) {
            intent.setClass(getApplicationContext(), TutorialWithCommActivity.class);
        } else {
            intent.setClass(getApplicationContext(), ServerLoginActivity.class);
            intent.setAction("navigatelogin");
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            //check auto software update enable or not
            if (QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(this)) {
                // The splash timeout is set only when automatic updates are enabled, and any
                // failure here is logged without stopping the rest of onCreate.
                this.setTimeout(TIME_JUMPTONEXTPAGE);
                QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(this, "");
            }
        }catch (Exception err){
            DebugLog.log(err);
        }
        //log uncaught exceptions, then hand them on to the handler that was installed before
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.out.println("You crashed thread " + t.getName());
                System.out.println("Exception was: " + e.toString());

                e.printStackTrace();
                if (mDefaultExceptionHandler != null) {
                    mDefaultExceptionHandler.uncaughtException(t, e);
                }
            }
        });
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        QnapDeviceIcon.setChina(QCL_RegionUtil.isInChina(this));

        if( intent != null)
            SelServer = intent.getParcelableExtra("server");

        // When another activity already sits below this one in its task and it was started as a
        // launcher MAIN intent, the splash finishes at once. None of the setup below runs in that
        // case, including the controller thread.
        if(!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();

            if( mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Debug logging and toasts are on only when the installed app carries FLAG_DEBUGGABLE.
        DebugLog.setEnable(this, (0 !=  (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
        DebugToast.setEnable((0 !=  (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));

        // Controller setup runs off the main thread, so mServerController is assigned from that
        // thread; it is joined before the status is read below.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mServerController = new QBW_ServerController(getApplicationContext());
                mServerController.init();
            }
        });
        thread.start();

        // initSystemConfig runs on this thread in parallel with the controller init. It must come
        // before the status check below, because it sets AUTO_LOGIN from preferences and the check
        // may then only turn it on.
        initSystemConfig();

        try {
            thread.join();
        } catch (InterruptedException e) {
            DebugLog.log(e);
        }
        // If join was interrupted the worker may not have finished, so mServerController can still
        // be null and the preference value of AUTO_LOGIN stands.
        if ( mServerController != null && mServerController.getStatus() == 2){
            SystemConfig.AUTO_LOGIN = true;
        }
    }

    @Override
    protected int getIDimgLandscapeSplash(){
        return R.drawable.splash_horizontal;
    }

    @Override
    protected int getIDimgProtraitSplash(){
        return R.drawable.splash_vertical;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The handler was saved before any early return in onCreate, so restoring it here undoes
        // the crash logger in every case.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultExceptionHandler);
    }

    /**
     * Fills the static SystemConfig fields: window size and screen inches from the display, then
     * each user setting from the "qmusic_preferences" file with its default, then loads
     * certificates.
     */
    private void initSystemConfig(){
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        //retrieve size by Point on newer APIs,
        //otherwise by deprecated methods
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            SystemConfig.WINDOW_WIDTH = point.x;
            SystemConfig.WINDOW_HEIGHT = point.y;
        }else {
            SystemConfig.WINDOW_WIDTH = display.getWidth();
            SystemConfig.WINDOW_HEIGHT = display.getHeight();
        }
        SystemConfig.SCREEN_INCHES = QCL_ScreenUtil.getScreenInch(wm);

        DebugLog.log("[QNAP]---WIDTH: " + SystemConfig.WINDOW_WIDTH + " HEIGHT: "+ SystemConfig.WINDOW_HEIGHT);
        DebugLog.log("[QNAP]---SCREEN INCHES: " + SystemConfig.SCREEN_INCHES);

        mPreferences = getSharedPreferences("qmusic_preferences", MODE_PRIVATE);
        // On TAS devices several settings are reset, and wifi_only is committed as false before it
        // is read below.
        if( QCL_BoxServerUtil.isTASDevice() ){
            CommonResource.resetTASDownloadFolderSize(this);
            mPreferences.edit().putBoolean("wifi_only", false).commit();
            CommonResource.resetTASRealtimeTranscode(this);
            CommonResource.resetTASAutoLogin(this);
        }

        SystemConfig.AUTO_LOGIN  = mPreferences.getBoolean("auto_login", false);
        SystemConfig.WIFI_ONLY = mPreferences.getBoolean("wifi_only", false);
        SystemConfig.AUTO_DOWNLOAD = mPreferences.getBoolean("auto_download", false);
        SystemConfig.SLEEP_MODE = mPreferences.getBoolean("sleep_mode", false);

        // The stored values are indexes, not sizes: a folder-limit value or sleep_time of 0 picks
        // the first entry of LIMIT_FOLDER_SIZE or SET_TIME. An index past the end of either array
        // throws ArrayIndexOutOfBoundsException.
        int value = CommonResource.getDownloadFolderLimitedValue(getApplicationContext());
        SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[value];

        int sleep_idx = mPreferences.getInt("sleep_time", 0);
        SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[sleep_idx];

        SystemConfig.MUSIC_SHAKER = mPreferences.getBoolean("music_shaker", false);
        SystemConfig.HEADSET_CONTROL = mPreferences.getBoolean("headset_control", true);
        SystemConfig.TURN_ON_RTT = mPreferences.getBoolean("realtime_transcode", true);

        SystemConfig.DOWNLOAD_FOLDER_PATH = CommonResource.getDownloadPath(getApplicationContext());

        // A stored pin setting wins when present; only the default differs, true on tablets and
        // false on phones.
        if(QCL_AndroidDevice.isTablet(this)){
            SystemConfig.PIN_THE_LEFT_PANEL = mPreferences.getBoolean("pin_the_left_panel", true);
        }else{
            SystemConfig.PIN_THE_LEFT_PANEL = mPreferences.getBoolean("pin_the_left_panel", false);
        }

        SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR = mPreferences.getBoolean("show_transfer_status_notification", true);

        CertificateHelper.setContext(getApplicationContext());
        CertificateHelper.loadCertificateFromDB(this);
    }
}
