/*
 * Application class that sets up process-wide state before any activity starts and tears some of
 * it down in onTerminate. onCreate stores the application context and version name, initializes
 * shared libraries and registers a connectivity receiver and a Qsirch broadcast receiver. It also
 * applies the saved theme, sets toolbar defaults and makes Conscrypt the first security provider,
 * then calls super.onCreate last. The lifecycle callback locks the audio player to portrait on
 * phones, and getCastManager hands out one shared cast manager.
 */
package com.zendavel.qmusic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qmusic.common.broadcastreceiver.QsirchBroadcastReceiver;
import com.zendavel.qmusic.serverlogin.SearchNasActivity;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.shareserverinfo.controller.ShareServerProfileController;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.customerportallibrary.qid.QCP_Toolbar;
import com.lanmetro.debugtools.DebugLog;

import java.security.Security;

import org.conscrypt.Conscrypt;

public class UILApplication extends MultiDexApplication {
	/**
	 * Application context stored at the start of onCreate for static access.
	 */
	public static Context mAppContext;
	/**
	 * Holds the package versionName once onCreate has read it, and stays "1.0.0" if that lookup
	 * fails.
	 */
	private static String mVersion = "1.0.0";
	private static ChromeCastManager mCastMgr;
	private static String APPLICATION_ID;
	private ConnectivityChangeBroadcastReceiver mConnectivityReceiver = null;


	private Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			if( activity instanceof AudioPlayerActivity) {
				// Tablets keep whatever orientation the activity asks for; other devices get
				// AudioPlayerActivity in portrait.
				if (!QCL_AndroidDevice.isTablet(activity)) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityResumed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {}

		@Override
		public void onActivityStopped(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}
	};

	@Override
	public void onCreate() {
		registerActivityLifecycleCallbacks(mLifecycleCallback);
		mAppContext = getApplicationContext();
		try{
			// If this lookup throws NameNotFoundException, every remaining step of this block is
			// skipped and only super.onCreate runs.
			mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			QnapDeviceIcon.initContext(this);
			QCL_QNAPCommonResource.updateMyqnapcloudDefString(getApplicationContext());
			QBW_QidHelper.updateAllQIDInfoByThread(getApplicationContext());
			APPLICATION_ID = "YOUR_CAST_APP_ID";
			QBW_SessionManager.setSupportQuickChangeIp(true);
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			mConnectivityReceiver = new ConnectivityChangeBroadcastReceiver();
			registerReceiver(mConnectivityReceiver, filter);

			IntentFilter filter_qsirch_broadcast = new IntentFilter("com.zendavel.mobile.qsirch.getAppDownloadFolder");
			registerReceiver(new QsirchBroadcastReceiver(), filter_qsirch_broadcast);

			setThemeMode();

			enableUX_2();

			// Position 1 makes Conscrypt the most preferred provider, ahead of the platform's own,
			// for later security lookups in the process.
			Security.insertProviderAt(Conscrypt.newProvider(), 1);
		}catch(PackageManager.NameNotFoundException exception){
			DebugLog.log(exception);
		}
		super.onCreate();
	}

	public static String getVersion(){
		return mVersion;
	}

	/**
	 * Returns the shared cast manager, creating it on first use with APPLICATION_ID and rebinding
	 * it to the given context on every call. Passing getNewInstance tears the old manager down
	 * first, even on TAS devices, which then get null, so callers must handle a null result.
	 */
	public static ChromeCastManager getCastManager(Context context, boolean getNewInstance) {
		if(getNewInstance){
			ChromeCastManager.deInitialize();
			mCastMgr = null;
		}

		if( QCL_BoxServerUtil.isTASDevice() )
			return null;

		if (mCastMgr == null) {
			mCastMgr = ChromeCastManager.initialize(context,APPLICATION_ID);
		}

		mCastMgr.setContext(context);
		return mCastMgr;
	}

	public static class Config {
		public static final boolean DEVELOPER_MODE = false;
	}

	/**
	 * Releases the cast manager's context, the connectivity receiver and the download and
	 * share-profile singletons, and closes the search screen if one is open.
	 */
	@Override
	public void onTerminate(){
		if( mCastMgr != null )
			mCastMgr.clearContext();

		if( this.mConnectivityReceiver != null)
			this.unregisterReceiver(this.mConnectivityReceiver);

		DownloadManager.deInitialize();

		ShareServerProfileController.deinit();

		if( SearchNasActivity.mInstance != null){
			SearchNasActivity.mInstance.finish();
		}

		super.onTerminate();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		//Install multidex for android api level 20 or lower
		MultiDex.install(this);
	}

	private void setThemeMode(){
		try {
			SharedPreferences preferences = getSharedPreferences("qmusic_preferences", MODE_PRIVATE);
			int theme_mode;
			// Up to Android O the default is light mode; newer versions default to 0, which
			// matches neither case below and so follows the system. The chosen value is written
			// back, so later launches read it instead of the default.
			if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.O){
				theme_mode = preferences.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO);
			}else{
				theme_mode = preferences.getInt("theme_mode", 0);
			}

			switch (theme_mode) {
				case AppCompatDelegate.MODE_NIGHT_NO:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);//light theme
					break;
				case AppCompatDelegate.MODE_NIGHT_YES:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);//dark theme
					break;
				default:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);//follow system
					break;
			}
			preferences.edit().putInt("theme_mode", theme_mode).commit();

		}catch (Exception err){
			DebugLog.log(err);
		}
	}

	/**
	 * QBU_Base and QCP_Toolbar get the same default toolbar layout and drawables, and rounded UI
	 * is turned on in the common library.
	 */
	private void enableUX_2(){
		QBU_Base.setToolbarDefaultLayout(new QBU_Base.ToolbarDefaultLayout(true,R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark));
		QCP_Toolbar.setToolbarDefaultLayout(new QCP_Toolbar.ToolbarDefaultLayout(true,R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark));
		QCL_AndroidDevice.setSupportUIRounded(true);
	}
}
