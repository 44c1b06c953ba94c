/*
 * Static hub for the music client's shared state and helpers. It holds the current server, a
 * default MusicStationAPI, a per-server API cache, a server controller, a local transfer HTTP
 * server and per-page refresh flags, all in static fields shared by every caller in the process.
 * Many helpers read the default API through mMusicStationAPI, so createMusicStationAPI or
 * setMusicStationAPI should run after login; until then getters fall back to defaults such as "",
 * true or false. Other helpers gate features by firmware and app version, build now-playing lists,
 * load cover images, rewrite stream URLs through the transfer server, handle storage and folder
 * permissions, and format durations, margins, highlights and fast-scroll labels.
 */
package com.zendavel.qmusic.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.multizone.OutputDeviceInfo;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HashUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.openintent.filemanager.util.MimeTypes;

public class CommonResource {
    /**
     * 31 days in milliseconds: 31 * 24 * 60 * 60 * 1000 = 2,678,400,000. The 31L literal makes the
     * whole product long arithmetic, and the value would not fit in an int, whose maximum is
     * 2,147,483,647.
     */
    private static final long MAXFILEAGE = 31L * 24 * 60 * 60 * 1000;
    private static final String TAG = "CommonResource -";
    public static final int ACTION_MODE_ACTION_BAR_ICON_COUNT = 2;
    public static final int GOTO_SERVER_LOGIN = 1;

    public static final String API_VERSION_SUPPORT_ADVANCED_TEXT_SEARCH = "2.0";
    public static final String API_VERSION_SUPPORT_ADVANCED_TEXT_SEARCH_ALL_RANGE = "2.1";

    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_QID_LOGIN = "qidlogin";
    public static final String ACTION_TRY_TUTK = "connectTutk";
    public static final String CLOUDLINK = "CloudLink";

    /**
     * Result codes form success/failure pairs with the success value even, from 0 to 19 and again
     * from 22 to 25. 20 and 21 report progress. 26 and up report specific errors or
     * device-existence checks and do not follow the pairing.
     */
    public static final int ACTION_RESULT_ADD_FAVORITE_SUCCESS = 0;
    public static final int ACTION_RESULT_ADD_FAVORITE_FAILED = 1;
    public static final int ACTION_RESULT_REMOVE_FAVORITE_SUCCESS = 2;
    public static final int ACTION_RESULT_REMOVE_FAVORITE_FAILED = 3;
    public static final int ACTION_RESULT_ADD_TO_NOW_PLAYING_LIST_SUCCESS = 4;
    public static final int ACTION_RESULT_ADD_TO_NOW_PLAYING_LIST_FAILED = 5;
    public static final int ACTION_RESULT_ADD_TO_DOWNLOAD_SUCCESS = 6;
    public static final int ACTION_RESULT_ADD_TO_DOWNLOAD_FAILED = 7;
    public static final int ACTION_RESULT_ADD_TO_PLAYLIST_SUCCESS = 8;
    public static final int ACTION_RESULT_ADD_TO_PLAYLIST_FAILED = 9;
    public static final int ACTION_RESULT_PLAY_PLAYLIST_SUCCESS = 10;
    public static final int ACTION_RESULT_PLAY_PLAYLIST_FAILED = 11;
    public static final int ACTION_RESULT_DELETE_PLAYLIST_SUCCESS = 12;
    public static final int ACTION_RESULT_DELETE_PLAYLIST_FAILED = 13;
    public static final int ACTION_RESULT_SHARE_PLAYLIST_SUCCESS = 14;
    public static final int ACTION_RESULT_SHARE_PLAYLIST_FAILED = 15;
    public static final int ACTION_RESULT_FILES_REMOVE_FROM_PLAYLIST_SUCCESS = 16;
    public static final int ACTION_RESULT_FILES_REMOVE_FROM_PLAYLIST_FAILED = 17;
    public static final int ACTION_RESULT_UPDATE_NOW_PLAYING_LIST_FAVORITE_INFO_SUCCESS = 18;
    public static final int ACTION_RESULT_UPDATE_NOW_PLAYING_LIST_FAVORITE_INFO_FAILED = 19;
    public static final int ACTION_PROCESSING = 20;
    public static final int ACTION_COMPLETED = 21;
    public static final int ACTION_RESULT_UPDATE_FAVORITE_LIST_FAVORITE_INFO_SUCCESS = 22;
    public static final int ACTION_RESULT_UPDATE_FAVORITE_LIST_FAVORITE_INFO_FAILED = 23;
    public static final int ACTION_RESULT_UPDATE_PLAYLIST_DETAIL_INFO_SUCCESS = 24;
    public static final int ACTION_RESULT_UPDATE_PLAYLIST_DETAIL_INFO_FAILED = 25;
    public static final int ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY = 26;
    public static final int ACTION_RESULT_ERROR_SET_TO_WIFI_ONLY = 27;
    public static final int ACTION_RESULT_ERROR_OUT_OF_SPACE_OR_NO_AVAILABLE_STORAGE = 28;
    public static final int ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_EXIST = 29;
    public static final int ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_NOT_EXIST = 30;
    public static final int ACTION_RESULT_CHECK_DMC_DEVICE_EXIST = 31;
    public static final int ACTION_RESULT_CHECK_DMC_DEVICE_NOT_EXIST = 32;

    /**
     * -1 means no action is waiting on the download-folder permission result. The other two values
     * name the action to resume once permission is granted.
     */
    public static final int ASK_DOWNLOAD_FOLDER_PERMISSION_ACTION_NONE = -1;
    public static final int ASK_DOWNLOAD_FOLDER_PERMISSION_ACTION_AUTO_DOWNLOAD = 0;
    public static final int ASK_DOWNLOAD_FOLDER_PERMISSION_ACTION_MULTI_DELETE = 1;

    public static final int DEFAULT_COLUMN_COUNT = 2;
    public static final int DEFAULT_PAGE_SIZE = 100;

    public static final int THEME_MODE_SYSTEM_DEFAULT = 0;
    public static final int THEME_MODE_LIGHT = 1;
    public static final int THEME_MODE_DARK = 2;

    public enum CachingStatus {
		  CACHING,
		  WAITING,
		  DONE
		}	
	
	public enum PlayerStatus{
		PLAYING,
		PAUSED,
		STOP,
		PREPARING
	}
	
	public static final String STATUS_AUDIO_IS_PREPARING = "is preparing";
	public static final String STATUS_AUDIO_IS_PLAYING = "is playing";
	public static final String STATUS_AUDIO_IS_PAUSED = "is paused";
	public static final String STATUS_AUDIO_IS_STOPED = "is stoped";
	public static final String ALBUM_CACHE_FOLDER_NAME = ".cache";
	public static final String ALBUM_CACHE_HASHMAP_NAME = "album.map";

	public static final int LOADMORE_UPDATE_LISTVIEW = 1;
	public static final int LOADMORE_ERROR = 2;
	public static final int LOADMORE_ACTION_LOADMOREDATA = 3;
	/**
	 * One shared instance holds every page's refresh flag. Flags are keyed by the ints from
	 * changeFragmentCaseToPageRefreshInfo, so the setter and getter below must go through that
	 * same mapping.
	 */
	private static PageRefreshInfo mPageRefreshInfo = new PageRefreshInfo();

	private static MimeTypes mMimeTypes = null;
	private static Context mContext;
	private static QCL_Session mSession;
	/**
	 * Default API used by most getters here. Several methods build it lazily from mServer when it
	 * is null, so its server is whatever mServer held at that moment.
	 */
	private static MusicStationAPI mMusicStationAPI;
	/**
	 * Boxed Boolean starting at false. setIsNeedReLogin accepts null, and a caller that unboxes
	 * getIsNeedReLogin would then throw NullPointerException.
	 */
	private static Boolean isNeedReLogin = false;
    private static TransferHttpServer mTransferHttpServer = null;

    private static QCL_Server mServer = null;
    
    /**
     * These are feature selectors for checkAPPVersionSupport, not version numbers. A selector
     * without a case in its switch, APPVERSION_MAX_SUPPORT included, leaves both support flags
     * false and yields -14.
     */
    public static final int APPVERSION_MAX_SUPPORT = 1;
	public static final int APPVERSION_43_NEW_PLAYLIST = 0;
	public static final int APPVERSION_46_DLNA_AIRPLAY_SUPPORT = 2;
	public static final int APPVERSION_50_RTT_MP3_SUPPORT = 3;
	public static final int APPVERSION_32_RTT_FLV_SUPPORT = 4;
	public static final int APPVERSION_46_RTT_WAV_SUPPORT = 5;
	public static final int APPVERSION_NAS_BLUETOOTH_SUPPORT = 7;
	public static final int APPVERSION_48_NEW_NAS_AUDIO_OUTPUT_SUPPORT = 11;
	public static final int APPVERSION_50_ADVANCED_SEARCH_SUPPORT = 12;
	public static final int APPVERSION_50_SMART_PLAYLIST_SUPPORT = 13;
	private static QBW_ServerController serverController = null;
    /**
     * Caches one API per server unique ID and is filled only by getMusicStationAPIByServer. Its
     * entries are separate from mMusicStationAPI.
     */
    private static Map<String, MusicStationAPI> mMusicStationApiMap = new HashMap<String, MusicStationAPI>();

    /**
     * Creates the controller on the first call with that call's context and returns the same
     * instance afterwards. Contexts passed on later calls are not used.
     */
    public static QBW_ServerController getServerController(Context context) {
        if (serverController == null)
            serverController = new QBW_ServerController(context);
        return serverController;
    }

    /**
     * Passing null here makes the next getServerController call build a fresh controller.
     */
    public static void setServerController(QBW_ServerController mServerController) {
        serverController = mServerController;
    }

    /**
     * Pushes the SystemConfig.HEADSET_CONTROL setting into the headset manager. The return value
     * is true on every path.
     */
    public static boolean checkHeadsetControlOnOff() {
        if (SystemConfig.HEADSET_CONTROL) {
            HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(true);
        } else {
            HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(false);
        }
        return true;
    }

    /**
     * Runs on a new thread, so the caller returns before logout finishes. If no default API exists
     * yet, one is built from mServer first. mServer is cleared afterwards, so getServerInfo
     * returns null once the thread has run, while mMusicStationAPI stays in place.
     */
    public static void logout(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMusicStationAPI == null && activity != null) {
                    mMusicStationAPI = new MusicStationAPI(activity, mServer);
                }
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.logout();
                }
                mServer = null;
            }
        }).start();
    }

    /**
     * Returns 1 when both the firmware check and the app-version check pass for the selector, -14
     * when either fails, and -1 when no API can be obtained. When musicStationAPI is null and a
     * context is given, it builds a new default API from mServer and replaces mMusicStationAPI as
     * a side effect.
     */
    private static int checkAPPVersionSupport(Context context, int checkFeatureVersion, MusicStationAPI musicStationAPI) {
		boolean isAppVersionSupport = false;
		boolean isFwVersionSupport = false;
		int CheckVersionNumber = 1;
		if (musicStationAPI == null) {
		    if (context != null)
		        mMusicStationAPI = new MusicStationAPI(context, mServer);
		    musicStationAPI = mMusicStationAPI;
		}
		if (musicStationAPI == null) {
			return -1;
		} else {	
		    // A missing session or server gives an empty firmware string. The validNASFWversion
		    // calls below receive that string as is.
		    QCL_Session session = musicStationAPI.getSession();		    
            String tmpServerFwVersion;
            if (session != null && session.getServer() != null) {		    	
                tmpServerFwVersion = session.getServer().getFWversion();
            } else {
                tmpServerFwVersion = "";
            }
			// Each case sets the two flags its own way. Some cases test only firmware, some only
			// the app version, and two test both.
			switch (checkFeatureVersion) {
			// This is the only case that needs a strictly positive checkAppVersion result; every
			// other app-version test accepts zero.
			case APPVERSION_43_NEW_PLAYLIST:
				if((musicStationAPI.checkAppVersion("4.2") > 0)) {
					isAppVersionSupport = true;
					isFwVersionSupport = true;
				}
				break;
			// Needs both conditions: validNASFWversion("4.2.0", fw) must hold, and then
			// checkAppVersion("4.8") >= 0. When the firmware test fails, the app version is never
			// checked.
			case APPVERSION_46_DLNA_AIRPLAY_SUPPORT: {
					boolean isFwVersionValid = QCL_FirmwareParserUtil.validNASFWversion("4.2.0", tmpServerFwVersion);					
					if(isFwVersionValid) {
						if (musicStationAPI.checkAppVersion("4.8") >= 0) {
							isAppVersionSupport = true;
						}
						isFwVersionSupport = isFwVersionValid;
					}
				}				
				break;
			// The MP3, FLV and WAV transcode cases depend on firmware alone; the app flag simply
			// copies the firmware flag. FLV uses "3.8.0", while MP3 and WAV use "4.1.2".
			case APPVERSION_50_RTT_MP3_SUPPORT:
			    if(QCL_FirmwareParserUtil.validNASFWversion("4.1.2", tmpServerFwVersion)) {
			        isFwVersionSupport = true;
                }
                
                if (isFwVersionSupport) {
                    isAppVersionSupport = true;
                }				
				break;
			case APPVERSION_32_RTT_FLV_SUPPORT:
                if(QCL_FirmwareParserUtil.validNASFWversion("3.8.0", tmpServerFwVersion)) {
                    isFwVersionSupport = true;
                }
                
                if (isFwVersionSupport) {
                    isAppVersionSupport = true;
                }				
				break;
			case APPVERSION_46_RTT_WAV_SUPPORT:
                if(QCL_FirmwareParserUtil.validNASFWversion("4.1.2", tmpServerFwVersion)) {
                    isFwVersionSupport = true;
                }
                
                if (isFwVersionSupport) {
                    isAppVersionSupport = true;
                }				
				break;
			// Same rule as the DLNA/AirPlay selector: firmware "4.2.0" validity, then
			// checkAppVersion("4.8") >= 0.
			case APPVERSION_NAS_BLUETOOTH_SUPPORT: {
						boolean isFwVersionValid = QCL_FirmwareParserUtil.validNASFWversion("4.2.0", tmpServerFwVersion);
						if(isFwVersionValid) {
                            if (musicStationAPI.checkAppVersion("4.8") >= 0) {
                                isAppVersionSupport = true;
                            }
                            isFwVersionSupport = isFwVersionValid;
						}
					}
					break;
            // This case depends only on the app version, so firmware is not consulted.
            case APPVERSION_48_NEW_NAS_AUDIO_OUTPUT_SUPPORT: {
                if (musicStationAPI.checkAppVersion("4.8") >= 0) {
                    isAppVersionSupport = true;
                    isFwVersionSupport = true;
                }
            }
                break;
            // Both selectors share the same case and require checkAppVersion("5.0") >= 0.
            case APPVERSION_50_ADVANCED_SEARCH_SUPPORT:
            case APPVERSION_50_SMART_PLAYLIST_SUPPORT:

                if (musicStationAPI.checkAppVersion("5.0") >= 0) {
                    isAppVersionSupport = true;
                    isFwVersionSupport = true;
                }

                break;
			default:
		    break;

			}
			
			// Both flags must be true. For example, valid firmware with a failing app version
			// still gives -14.
			if(isFwVersionSupport == true && isAppVersionSupport == true) {
				CheckVersionNumber = 1;
			} else {
				CheckVersionNumber = -14;
			}			
		}			
		return CheckVersionNumber;
	}	

    /**
     * Returns -6 for a null API and never reaches the private fallback. Because it passes a null
     * context, this path also never builds or replaces mMusicStationAPI.
     */
    public static int checkAPPVersionSupport(int checkFeatureVersion, MusicStationAPI musicStationAPI) {
        if(musicStationAPI == null) {
            return -6;
        }
        return checkAPPVersionSupport(null, checkFeatureVersion, musicStationAPI);
    }
	
	/**
	 * Uses the shared default API. When that is null and the context is non-null, the private
	 * overload creates one from mServer.
	 */
	public static int checkAPPVersionSupport(Context context, int checkFeatureVersion) {		
		return checkAPPVersionSupport(context, checkFeatureVersion, mMusicStationAPI);
	}
	
	public static QCL_Session getSessionInfo() {
		return mSession;
	}
		
	public static void setSessionInfo(QCL_Session session) {
		mSession = session;
	}

	/**
	 * Returns "" when there is no default API or session. The same guard pattern is used by
	 * getUserName and getIsAdmin.
	 */
	public static String getUserID() {	
	    if(mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
	        return mMusicStationAPI.getSession().getServerUserID();
	    } else {
	        return "";
	    }
	}

    public static String getUserName() {
        if(mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
            return mMusicStationAPI.getSession().getUsername();
        } else {
            return "";
        }
    }
    
    /**
     * With no API or session this reports true, so callers treat an unknown user as an
     * administrator.
     */
    public static boolean getIsAdmin() {
        if(mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
            return mMusicStationAPI.getSession().isAdmin();
        } else {
            return true;
        }
    }
    
    /**
     * The download-path helpers from here through setDownloadFolderLimitedValue forward straight
     * to FileListManagerUtil with the same arguments.
     */
    public static String getDefaultDownloadPath(Context context) {
    	return FileListManagerUtil.getDefaultDownloadPath(context);
    }
    
    public static String getDownloadPath(Context context) {
    	return FileListManagerUtil.getDownloadPath(context);
    }
    
    public static boolean isSetToDefaultDownloadPath(Context context) {
    	return FileListManagerUtil.isSetToDefaultDownloadPath(context);
    }
    
    public static void setAsDownloadPath(Context context, String path) {
    	FileListManagerUtil.setAsDownloadFolderPath(context, path);
    }

    public static int checkDownloadFolderAvailableSize(Context context, long downloadFileSize) {
    	return FileListManagerUtil.checkDownloadFolderAvailableSize(context, downloadFileSize);
    }

    public static boolean checkFolderUsedSizeLessThanDownloadFolderQuota(Context context, long downloadFileSize, QCL_File qcl_file) {
    	return FileListManagerUtil.checkFolderUsedSizeLessThanLimitedValue(context, downloadFileSize, qcl_file);
    }

    public static boolean checkDownloadFolderAvailableSizeFromIndex(Context context, long downloadFileSize, int index) {
    	return FileListManagerUtil.downloadFolderUsedSizeLessThanLimitedValue(context, downloadFileSize, index);
    }

    public static String getDownloadFolderLimitedValueString(Context context) {
    	return FileListManagerUtil.getDownloadFolderLimitedValueString(context);
    }

    /**
     * Both limited-value wrappers pass a fixed 0 as the last argument. The setter takes an index
     * into the size choices, not a size, which is how resetTASDownloadFolderSize uses it.
     */
    public static int getDownloadFolderLimitedValue(Context context) {    	
    	return FileListManagerUtil.getDownloadFolderLimitedValue(context, 0);
    }

    public static void setDownloadFolderLimitedValue(Context context, int valueIndex) {    	
    	FileListManagerUtil.setDownloadFolderLimitedValue(context, valueIndex, 0);    	
    }

    /**
     * Frees the old background bitmap before installing the new one, then decodes the resource and
     * sets it as the view's background.
     */
    public static void setViewBitmapDrawable(Context context, ImageView imageView, int drawableResId){
		if (imageView.getBackground() != null) {
			Bitmap oldbitmap = null;
			try{
				// A background that is not a BitmapDrawable throws ClassCastException here. In
				// that case its callback is only detached, and no bitmap is recycled.
				oldbitmap = ((BitmapDrawable) imageView.getBackground()).getBitmap();
			}catch (ClassCastException e) {  
				imageView.getBackground().setCallback(null);
			}
			// The bitmap is recycled only if it is not already recycled. It must not be shared
			// with another view, because a recycled bitmap can no longer be drawn.
			if (oldbitmap != null && !oldbitmap.isRecycled()) {
				imageView.getBackground().setCallback(null);
				oldbitmap.recycle();
		    }			    
		  }
		BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
        imageView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));		
	}
    
    /**
     * Configures the library singleton once. Later calls skip configuration and return the same
     * loader, even when they pass a different context.
     */
    public static ImageLoader getImageLoaderInstance(Context context) {
    	ImageLoader imageLoader = ImageLoader.getInstance();
    	if (ImageLoader.getInstance().isInited() == false) {
    		// Thread priority is NORM_PRIORITY - 2 = 3. LIFO order loads the most recently
    		// requested images first. Only one decoded size per URI is kept in memory, and
    		// disk-cache files are named by MD5.
    		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	        	.threadPriority(Thread.NORM_PRIORITY - 2)
	            .denyCacheImageMultipleSizesInMemory()
	            .discCacheFileNameGenerator(new Md5FileNameGenerator())
	            .tasksProcessingOrder(QueueProcessingType.LIFO)
	            .imageDecoder(new LocalUriThumbnailDecoder(false, context.getApplicationContext()))
	            .build();
    		ImageLoader.getInstance().init(config);
    	}
    	return imageLoader;
    }
	
	/**
	 * Returns false for a name that is blank after trimming or contains any of / | \ : ? * < > " '
	 * $. For example, "live:2" fails and "live 2" passes. A null name throws NullPointerException
	 * at trim.
	 */
	public static boolean validateFileName(String fileName) {
		boolean isValid = !(fileName.trim().equals("") || fileName.contains("/") || fileName.contains("|")
				|| fileName.contains("\\") || fileName.contains(":") || fileName.contains("?") || fileName.contains("*")
				|| fileName.contains("<") || fileName.contains(">") || fileName.contains("\"") || fileName.contains("'") || fileName.contains("$"));
		return isValid;
	}
	
	/**
	 * Sums the char codes, so anagrams collide: "ab" and "ba" both give 97 + 98 = 195. An empty
	 * string gives 0, and a null string throws.
	 */
	public static int generateNotificationID(String str) {
		char chars[] = str.toCharArray();
		int result = 0;
		for (char c : chars) {
			result += c;
		}
		return result ;
	}

	/**
	 * The context must be an Activity, because it is cast for runOnUiThread. A non-Activity
	 * context throws ClassCastException, which the outer catch logs, and no dialog appears. The
	 * dialog offers keep, logout and, depending on the cloud status, an alternative connection.
	 */
	public static void showLoginProcessConfirmDialog(final Context context,final String title,final  String message, final QCL_Server updateServer
			, final QCL_Server oldServer, final QCL_Session session, final String serverID, final QCL_DomainIPList domains
			, final int gotoWhichActivity , final QBW_CommandResultController result) {
		if (context != null) {
			try {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context.getApplicationContext() != null) {
							View view = View.inflate(context, R.layout.qbu_widget_login_error_dialog, null);
							TextView textView_error_info = (TextView) view.findViewById(R.id.textView_error_info);
							textView_error_info.setText(message);
							// Closes whatever dialog the manager is currently showing, so this one
							// replaces it instead of stacking.
							QBU_DialogMgr.getInstance().closeDialog();
                            DebugLog.log("[QNAP]---(0819)showConfirmDialog() cloud vlink status: "+result.getCloudWithVlinkStatus());
                            Button button_UseOtherConnection = (Button) view.findViewById(R.id.button_UseOtherConnection);
                            // The alternative-connection button is offered only when the server's
                            // Vlink host name passes the cloud host-name check; every other host
                            // hides it.
                            if (QCL_QNAPCommonResource.checkIsMyQNAPcloud(QCL_QNAPCommonResource.getVlinkHostName(updateServer))) {
                                // Status 3 relaunches login with ACTION_TRY_TUTK. Any status other
                                // than 2 relaunches with ACTION_QID_LOGIN and the updated server
                                // under "targetServer". Status 2 hides the button.
                                if (result.getCloudWithVlinkStatus() == 3) {
                                    button_UseOtherConnection
                                            .setOnClickListener(new View.OnClickListener() {
											    @Override
												public void onClick(View arg0) {
													QBU_DialogMgr.getInstance().closeDialog();
													// Clears the relogin flag before the login screen is
													// started, in both button branches.
													CommonResource.setIsNeedReLogin(false);

													Intent intent = ServerLoginActivity.createIntent(context);
													intent.setAction(ACTION_TRY_TUTK);
													context.startActivity(intent);
												}
											});
                                    button_UseOtherConnection.setText(R.string.use_cloudlink_to_connect);
                                } else if (result.getCloudWithVlinkStatus() != 2) {
                                    button_UseOtherConnection
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    QBU_DialogMgr.getInstance().closeDialog();
                                                    CommonResource.setIsNeedReLogin(false);

                                                    Intent intent = ServerLoginActivity.createIntent(context);
                                                    intent.setAction(ACTION_QID_LOGIN);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putParcelable("targetServer", updateServer);
                                                    intent.putExtras(bundle);
                                                    context.startActivity(intent);
                                                }
                                            });
                                    button_UseOtherConnection.setText(R.string.qid_signin);
                                } else {
                                    button_UseOtherConnection.setVisibility(View.GONE);
                                }
							} else {
                                button_UseOtherConnection.setVisibility(View.GONE);
                            }

							Button button_Modify = (Button) view
									.findViewById(R.id.button_Modify);
							button_Modify.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											QBU_DialogMgr.getInstance().closeDialog();
											// Keep starts updateServerList on a new thread, which
											// stores the updated addresses and pushes them into
											// the default API.
											new Thread(new updateServerList(context,updateServer,oldServer,session,serverID,domains)).start();
										}
									});
							button_Modify.setText(R.string.keep);

							Button button_Save_anyway = (Button) view.findViewById(R.id.button_Save_anyway);
							button_Save_anyway.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											QBU_DialogMgr.getInstance().closeDialog();
											// Logout navigates only when gotoWhichActivity equals
											// GOTO_SERVER_LOGIN. With any other value the button
											// just closes the dialog.
											if(gotoWhichActivity==GOTO_SERVER_LOGIN) {
												Intent intent = ServerLoginActivity.createIntent(context);
                                                intent.setAction(ACTION_LOGOUT);
                                                context.startActivity(intent);
											}
										}
									});
							button_Save_anyway.setText(R.string.str_logout);

							// Built on the application context, non-cancelable and without a
							// positive button, so the user leaves only through the custom buttons.
							// A failure to show is logged and ignored.
							try {
								QBU_DialogMgr.getInstance().createDialog(context.getApplicationContext(), QBU_DialogDef.MessageDialog)
                                        .setTitle(title)
                                        .setCustomView(view)
                                        .setCancelable(false)
                                        .setShowPositiveBtn(false)
                                        .show();
							} catch (Exception e1) {
								DebugLog.log(e1);
							}
						}
					}
				});
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	}	
	
	/**
	 * Copies freshly fetched domain data into the server with ports stripped and saves it. It then
	 * overrides ports from the Vlink lookup, saves again, and hands the server to the default API.
	 * The fields are set once in the constructor and only read in run.
	 */
	public static class updateServerList implements Runnable {
		Context context;
		QCL_Server server;
		QCL_Server selServer;
		QCL_Session session;
		String ServerID;
		QCL_DomainIPList domains;

		public updateServerList(Context context,QCL_Server server,QCL_Server selServer,QCL_Session session ,String ServerID,QCL_DomainIPList domains) {
			this.context=context;
			this.server=server;
			this.session=session;
			this.ServerID=ServerID;
			this.domains=domains;
			this.selServer = selServer;
		}
		@Override
		public void run() {
			QBW_ServerController controller = new QBW_ServerController(context);

            HashMap<String, String> localIP = domains.getLanIPsHashMap();

            HashMap<String, String> localIPWithoutPort = new HashMap<String, String>();

            Iterator it = localIP.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                if (!pair.getValue().toString().isEmpty()) {
                    String pairValue = pair.getValue().toString();

                    if (pairValue.contains(":"))
                        pairValue = pairValue.split(":")[0];
                    localIPWithoutPort.put(pairValue, pairValue);
                }
            }
            server.setLocalIP(localIPWithoutPort);

            // The cloud host is stored only when non-empty after stripping, so an empty value
            // keeps the server's previous one.
            String MyCloudNas = domains.getMyCloudNas();
            if (MyCloudNas.contains(":"))
                MyCloudNas = MyCloudNas.split(":")[0];

            if (!MyCloudNas.isEmpty()) {
                server.setMycloudnas(MyCloudNas);
            }

            // Unlike the LAN map, DDNS entries are kept even when empty; only their ports are
            // removed.
            ArrayList<String> ddnsList = domains.getDdnsList();
            ArrayList<String> ddnsListWithoutPort = new ArrayList<String>();

            for (String ddns: ddnsList) {
                if (ddns.contains(":"))
                    ddns = ddns.split(":")[0];

                ddnsListWithoutPort.add(ddns);
            }
            server.setDdnsList(ddnsListWithoutPort);

            // The external IP is always written, so an empty value overwrites the stored one.
            String ExternalIP = domains.getExtIP();
            if (ExternalIP.contains(":"))
                ExternalIP = ExternalIP.split(":")[0];

            server.setExternalIP(ExternalIP);

            // Each port is parsed only when it is non-null, non-empty and not "0", so those values
            // keep the existing port. A non-numeric port throws NumberFormatException, which
            // nothing here catches, and that ends the thread.
            if (domains.getInnerPort() != null && !domains.getInnerPort().isEmpty() && !domains.getInnerPort().equalsIgnoreCase("0")) {
                server.setInternalHttpPort(Integer.parseInt(domains.getInnerPort()));
            }

            if (domains.getInnerPortSsl() != null && !domains.getInnerPortSsl().isEmpty() && !domains.getInnerPortSsl().equalsIgnoreCase("0")) {
                server.setInternalHttpsPort(Integer.parseInt(domains.getInnerPortSsl()));
            }

            if (domains.getExternalPort() != null && !domains.getExternalPort().isEmpty() && !domains.getExternalPort().equalsIgnoreCase("0")) {
                server.setExternalHttpPort(Integer.parseInt(domains.getExternalPort()));
            }

            if (domains.getExternalPortSsl() != null && !domains.getExternalPortSsl().isEmpty() && !domains.getExternalPortSsl().equalsIgnoreCase("0")) {
                server.setExternalHttpsPort(Integer.parseInt(domains.getExternalPortSsl()));
            }


            // The first save stores the domain data before the Vlink lookup, so the result
            // persists even if that lookup returns null.
            server.updateModifiedTime();
			controller.updateStoredServer(ServerID,server);

		    QBW_VlinkInfoConfiguration mQBW_VlinkInfoConfiguration = new QBW_VlinkInfoConfiguration.Builder().setServer(server).setLoginStatusListener(null).setContext(context).build();
            QBW_CommandResultController mQBW_CommandResultControllerVLink = new QBW_CommandResultController();
            // A null controller leaves the ports from the domain list in place. Vlink ports
            // replace them only when positive.
            VlinkController1_1 vlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(mQBW_VlinkInfoConfiguration, mQBW_CommandResultControllerVLink, true);

			if (vlinkController != null) {
			    CloudDeviceConnectionInfo cDCI = vlinkController.getCloudDeviceConnectionInfo();
                if (cDCI.getInternalPort() > 0)
                    server.setInternalHttpPort(cDCI.getInternalPort());

                if (cDCI.getInternalSslPort() > 0)
                    server.setInternalHttpsPort(cDCI.getInternalSslPort());
			}

            if (vlinkController != null) {
                CloudDeviceConnectionInfo cDCI = vlinkController.getCloudDeviceConnectionInfo();
                if (cDCI.getExternalPort() > 0)
                    server.setExternalHttpPort(cDCI.getExternalPort());

                if (cDCI.getExternalSslPort() > 0)
                    server.setExternalHttpsPort(cDCI.getExternalSslPort());
            }

            // System ports mirror the internal HTTP and HTTPS ports whenever those are set,
            // converted to strings.
            if (server.getInternalHttpPort() > 0)
                server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
            if (server.getInternalHttpsPort() > 0)
                server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));

            // Saves a second time so the Vlink-derived ports and system ports are stored as well.
            server.updateModifiedTime();
            controller.updateStoredServer(ServerID,server);

			// Pushes the updated server into the shared default API, if one exists, so its later
			// requests use the new addresses.
			MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();			
			if (musicStationAPI != null) {
				musicStationAPI.setServer(server);
			}
		}
	}
	
	/**
	 * Builds the default API from mServer if needed, then fills a new list through it. Any
	 * exception sets error code 89 on result, which must be non-null, and the possibly partly
	 * filled list is returned anyway.
	 */
	public static QCL_DomainIPList getDomainList(Context context,QCL_Session session, QBW_CommandResultController result) {
		QCL_DomainIPList domains = new QCL_DomainIPList();
		try {
		    if(mMusicStationAPI == null) {
		        mMusicStationAPI = new MusicStationAPI(context, mServer);		        
		    }
		    mMusicStationAPI.getDomainIPList(session,domains, result);
		} catch (Exception e) {
			DebugLog.log(e);
			result.setErrorCode(89);
		}
		return domains;
	}
	
	/**
	 * Applies the same host stripping as updateServerList, but without ports and without saving.
	 * Returns false when anything throws, and setters that already ran stay applied to server.
	 */
	public static boolean updateDomainListInfo(QCL_Server server, QCL_DomainIPList domains) {
		boolean doUpdate = true;
		try {
		    HashMap<String, String> localIP = domains.getLanIPsHashMap();
		    HashMap<String, String> localIPWithoutPort = new HashMap<>();
            for (Map.Entry<String, String> pair: localIP.entrySet()) {
                if (!pair.getValue().isEmpty()) {
                    String pairValue = pair.getValue();

                    if (pairValue.contains(":"))
                        pairValue = pairValue.split(":")[0];
                    localIPWithoutPort.put(pairValue, pairValue);
                }
            }
            server.setLocalIP(localIPWithoutPort);

            String myCloudNas = domains.getMyCloudNas();
            if (myCloudNas.contains(":"))
                myCloudNas = myCloudNas.split(":")[0];

            if (!myCloudNas.isEmpty()) {
                server.setMycloudnas(myCloudNas);
            }

            ArrayList<String> ddnsList = domains.getDdnsList();
            ArrayList<String> ddnsListWithoutPort = new ArrayList<>();

            for (String ddns: ddnsList) {
                if (ddns.contains(":"))
                    ddns = ddns.split(":")[0];

                ddnsListWithoutPort.add(ddns);
            }
            server.setDdnsList(ddnsListWithoutPort);

            String extIP = domains.getExtIP();
            if (extIP.contains(":"))
                extIP = extIP.split(":")[0];

            server.setExternalIP(extIP);
		}catch(Exception e) {
			DebugLog.log(e);
			doUpdate = false;
		}
		return doUpdate;
	}

	/**
	 * The stored "sleep_time" value, default 0, is used as an index into R.array.sleep_droplist. A
	 * stored index past the array's end throws ArrayIndexOutOfBoundsException.
	 */
	public static String getSleepTime(Context context){
	    SharedPreferences preferences = context.getSharedPreferences("qmusic_preferences",Context.MODE_PRIVATE);
	    int sleepNum = preferences.getInt("sleep_time",0);
	    
	    String[] dropItems =context.getResources().getStringArray(R.array.sleep_droplist);
	    
	    return dropItems[sleepNum];
	}
	
	/**
	 * Only logs the tags and returns nothing. release runs in finally even when setDataSource
	 * throws, and that exception still propagates to the caller.
	 */
	public static void getID3Info(String audioUrl){
	    MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();
	    try {
	    
	    mMetadataRetriever.setDataSource(audioUrl);
	    String albumName = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
	    String artist = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
	    String cdTrackNum = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
	    String date = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE); 
        String genre = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String title = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        
        DebugLog.log(TAG + "albumName: " + albumName +" artist: " + artist + " cdTrackNum: " + cdTrackNum);
	    DebugLog.log(TAG + "date: " + date + " genre: " + genre + " title: " + title);
	    } finally {
	        try {
	            mMetadataRetriever.release();
	        } catch (Exception e) {
	            DebugLog.log(e);
	        }
	    }
	}
	
	/**
	 * Caps the queue at 100 entries, starting at indexNumber and wrapping around to the start of
	 * the list.
	 */
	public static ArrayList<QCL_AudioEntry> getLimitFileListToNowPlaying(ArrayList<QCL_AudioEntry> AudioList, int indexNumber) {
		return getFileListToNowPlaying(AudioList, 100, indexNumber, false);
	}

    /**
     * Uses the whole list size as the count, so the result is the full list rotated to start at
     * indexNumber.
     */
    public static ArrayList<QCL_AudioEntry> getFileListToNowPlaying(ArrayList<QCL_AudioEntry> AudioList, int indexNumber) {
        return getFileListToNowPlaying(AudioList, AudioList.size(), indexNumber, false);
    }

	/**
	 * Returns an empty list for a null or empty input or an index past the end. Example: size 10,
	 * index 7, numberToPlay 5 gives rightPart 10 and entries 7, 8, 9; then leftPart = min(10, 5) -
	 * 3 = 2 adds 0 and 1, for 7, 8, 9, 0, 1.
	 */
	public static ArrayList<QCL_AudioEntry> getFileListToNowPlaying(ArrayList<QCL_AudioEntry> AudioList, int numberToPlay, int indexNumber, boolean PlayOnlyMusicType) {
		ArrayList<QCL_AudioEntry> nowPlayingList = new ArrayList<QCL_AudioEntry>();
		if (AudioList != null && AudioList.size() > 0 && indexNumber <= AudioList.size() - 1) {
			// Ends at indexNumber + numberToPlay only when more than numberToPlay entries remain;
			// otherwise it ends at the list's end.
			int rightPart = AudioList.size() - indexNumber > numberToPlay ?
					(indexNumber + numberToPlay) : AudioList.size();
			for (int i = indexNumber; i < rightPart; i++) {
				if (!PlayOnlyMusicType || AudioList.get(i).getFileType().equals("music")) {
					nowPlayingList.add(AudioList.get(i));
				}
			}

			// Wrap around to the start of the list to fill up the remaining slots
			if (nowPlayingList.size() < numberToPlay) {
                // The wrap scan counts from collected entries, not scanned ones. So with
                // PlayOnlyMusicType, non-music entries skipped in the first pass make leftPart
                // larger and the second scan reach further into the list.
                if (AudioList.size() - nowPlayingList.size() > 0) {
                    int leftPart = AudioList.size() < numberToPlay ? AudioList.size() : numberToPlay;
                    leftPart -= nowPlayingList.size();
                    for (int i = 0; i < leftPart; i++) {

                        if (!PlayOnlyMusicType || AudioList.get(i).getFileType().equals("music")) {
                            nowPlayingList.add(AudioList.get(i));
                        }
                    }
                }
            }
		}
		return nowPlayingList;
	}
	
	/**
	 * Changes only mServer. An existing default API keeps its server; createMusicStationAPI
	 * replaces both.
	 */
	public static void setServerInfo(QCL_Server server) {
	    mServer = server;
	}
	
	public static QCL_Server getServerInfo() {
	    return mServer;
	}
	
	/**
	 * The key is the SHA-256 hex of link ID plus file name, so the same file name under different
	 * links gets different cache entries.
	 */
	public static String getCahceFileNameSha256(QCL_AudioEntry audioEntry) {		
		return QCL_HashUtil.computeSha256HexString(audioEntry.getLinkID() + audioEntry.getFileName());
	}	
	
	/**
	 * Adds "large" for large images and always adds "imageThumb", so a track's normal thumbnail,
	 * large thumbnail and audio cache names never share a key. A null entry yields "".
	 */
	public static String getCahceFileNameImageThumbSha256(QCL_AudioEntry audioEntry, boolean isLargeImage) {
        String hash = "";
        if (audioEntry != null) {
            hash = QCL_HashUtil.computeSha256HexString(audioEntry.getLinkID() + audioEntry.getFileName() + ((isLargeImage) ? "large" : "") + "imageThumb");
        }
		return hash;
	}
	
	/**
	 * Replaces both the current server and the default API. Every helper that reads
	 * mMusicStationAPI uses this instance from then on.
	 */
	public static MusicStationAPI createMusicStationAPI(Context context, QCL_Server server) {
	    mServer = server;
	    mMusicStationAPI = new MusicStationAPI(context, server);
	    return mMusicStationAPI;
	}

	public static void setMusicStationAPI(MusicStationAPI musicStationAPI) {
	    mMusicStationAPI = musicStationAPI;
	}
	
	public static MusicStationAPI getMusicStationAPI() {
	    return mMusicStationAPI;
	}

	/**
	 * Returns null when the unique ID is null or empty. Otherwise there is one instance per ID,
	 * created with the given context on first request; later calls with that ID return the cached
	 * instance without handing it the new server object.
	 */
	public static MusicStationAPI getMusicStationAPIByServer(Context context, QCL_Server qcl_server) {
	    if (qcl_server.getUniqueID() != null && !qcl_server.getUniqueID().isEmpty()) {
            if (mMusicStationApiMap == null) {
                mMusicStationApiMap = new HashMap<String, MusicStationAPI>();
            }
            MusicStationAPI musicStationAPI = mMusicStationApiMap.get(qcl_server.getUniqueID());
            if (musicStationAPI == null) {
                musicStationAPI = new MusicStationAPI(context, qcl_server);
                mMusicStationApiMap.put(qcl_server.getUniqueID(), musicStationAPI);
            }
            return musicStationAPI;
        }

	    return null;
    }

    public static boolean isTransferHttpServerStarted() {
        if (mTransferHttpServer != null)
            return mTransferHttpServer.isHttpServerListening();
        else
            return false;
    }

    /**
     * On start, the instance is created once with the application context, but startHttpServer
     * runs on every call. A failed start discards the instance so the next call builds a fresh
     * one. Stopping always discards the instance and returns true.
     */
    public static boolean startTransferHttpServer(Context context, boolean isStart, String middleWareHashCode) {
        if (isStart) {
            if (mTransferHttpServer == null)
                mTransferHttpServer = new TransferHttpServer(context.getApplicationContext());

            if (mTransferHttpServer.startHttpServer(false, middleWareHashCode)) {
                return true;
            } else {
                mTransferHttpServer = null;
                return false;
            }
        } else {
            if (mTransferHttpServer != null)
                mTransferHttpServer.stopHttpServer(false);
            mTransferHttpServer = null;
            return true;
        }
    }

    public static String getUrlFromTransferHttpServer(Context context, String streamingUrl, String displayName, String middleWareHashCode) {
        return getUrlFromTransferHttpServer(context, streamingUrl, displayName, true, middleWareHashCode);
    }

    /**
     * Only URLs starting with "http" go through the transfer server; that prefix also covers
     * "https", and a null URL or a local path comes back unchanged. The original URL is also
     * returned when the server cannot start or gives no transfer URL.
     */
    public static String getUrlFromTransferHttpServer(Context context, String streamingUrl, String displayName, boolean isRequiredMiddleware, String middleWareHashCode) {
        if (streamingUrl == null || (!streamingUrl.startsWith("http") && !streamingUrl.startsWith("https"))) {
            return streamingUrl;
        }
        startTransferHttpServer(context, true, middleWareHashCode);
        if (mTransferHttpServer == null)
            return streamingUrl;

        String transferUrl = mTransferHttpServer.getTransferUrl(streamingUrl, displayName, isRequiredMiddleware);
        if (transferUrl != null) {
            return transferUrl;
        } else {
            return streamingUrl;
        }
    }

    /**
     * This overload has no scheme check, so a non-HTTP URL is handed to the transfer server too. A
     * null transfer URL still falls back to the input.
     */
    public static String getUrlFromTransferHttpServer(Context context, String streamingUrl, String displayName, String useJavaDownloader, String middleWareHashCode) {
        startTransferHttpServer(context, true, middleWareHashCode);
        if (mTransferHttpServer == null)
            return streamingUrl;

        String transferUrl = mTransferHttpServer.getTransferUrl(streamingUrl, displayName, useJavaDownloader);
        if (transferUrl != null) {
            return transferUrl;
        } else {
            return streamingUrl;
        }
    }

    public static String getUrlFromTransferHttpServer(Context context, String streamingUrl, String displayName, String useJavaDownloader, String contentType, String middleWareHashCode) {
        startTransferHttpServer(context, true, middleWareHashCode);
        if (mTransferHttpServer == null)
            return streamingUrl;

        String transferUrl = mTransferHttpServer.getTransferUrl(streamingUrl, displayName, useJavaDownloader, contentType);
        if (transferUrl != null) {
            return transferUrl;
        } else {
            return streamingUrl;
        }
    }

    /**
     * Guards only against null, then follows the same start-then-fallback pattern as the other
     * overloads.
     */
    public static String getUrlFromTransferHttpServer(Context context, String streamingUrl, String middleWareHashCode) {
        if (streamingUrl == null) {
            return streamingUrl;
        }

        startTransferHttpServer(context, true, middleWareHashCode);
        if (mTransferHttpServer == null)
            return streamingUrl;

        String transferUrl = mTransferHttpServer.getTransferUrl(streamingUrl);
        if (transferUrl != null) {
            return transferUrl;
        } else {
            return streamingUrl;
        }
    }

    /**
     * Reports true when no server exists, so a caller that rebuilds URLs on change also rebuilds
     * after the server was stopped.
     */
    public static boolean isTransferHttpServerIPAddressChanged(Context context) {

        if (mTransferHttpServer != null) {
            return mTransferHttpServer.isIPAddressChanged(context);
        }

        return true;
    }

    /**
     * Same steps as the single-URL getUrlFromTransferHttpServer: start the server, then fall back
     * to the input whenever no transfer URL is produced.
     */
    public static String getChromecastUrlFromTransferHttpServer(Context context, String streamingUrl, String middleWareHashCode) {
        if (streamingUrl == null) {
            return streamingUrl;
        }

        startTransferHttpServer(context, true, middleWareHashCode);
        if (mTransferHttpServer == null)
            return streamingUrl;

        String transferUrl = mTransferHttpServer.getTransferUrl(streamingUrl);
        if (transferUrl != null) {
            return transferUrl;
        } else {
            return streamingUrl;
        }
    }

	/**
	 * Converts the page to its slot number first. Pages that map to 0 all share a single flag.
	 */
	public static void setPageRefreshFlag(CommonDefineValue.FragmentCase fragmentCase, boolean state){
		if(mPageRefreshInfo != null){
			int convertResult = changeFragmentCaseToPageRefreshInfo(fragmentCase);
			mPageRefreshInfo.setRefreshFlag(convertResult,state);
		}
	}

	/**
	 * defaultValue is passed on to PageRefreshInfo for slots that hold no flag. The false branch
	 * needs mPageRefreshInfo to be null, and nothing in this class ever sets it to null.
	 */
	public static boolean getPageRefreshFlag(CommonDefineValue.FragmentCase fragmentCase, boolean defaultValue){
		if(mPageRefreshInfo != null){
			int convertResult = changeFragmentCaseToPageRefreshInfo(fragmentCase);
			return mPageRefreshInfo.getRefreshFlag(convertResult,defaultValue);
		}else{
			return false;
		}
	}

	/**
	 * Slot numbers do not follow case order; for example, HOME_ARTIST is 2 and HOME_ALBUM is 3.
	 * Any case not listed returns 0, and a null fragmentCase throws NullPointerException at the
	 * switch.
	 */
	public static int changeFragmentCaseToPageRefreshInfo(CommonDefineValue.FragmentCase fragmentCase){
		switch(fragmentCase){
			case HOME_SONGS:
                return 1;
			case HOME_ALBUM:
				return 3;
			case HOME_ARTIST:
				return 2;
			case HOME_GENRE:
				return 4;
			case NOW_PLAYING:
				return 5;
			case FOLDER:
				return 6;
			case PRIVATE_COLLECTION:
				return 7;
			case QSYNC:
				return 8;
			case PLAYLIST:
				return 9;
			case SMART_PLAYLIST:
				return 10;
			case MY_FAVORITE:
				return 11;
			case RECENTLY_ADDED:
				return 12;
			case FREQUENTELY_PLAY:
				return 13;
			case TRASH_CAN:
				return 14;
			case HOME_ARTIST_SPECIFIC_ALBUM:
				return 15;
			case SMART_PLAYLIST_SPECIFIC_DETAIL:
				return 16;

		}
		return 0;
	}
	
	public static void resetAllPageRefreshFlag() {
		if (mPageRefreshInfo != null) {
			mPageRefreshInfo.resetAll();
		}
	}
	
	/**
	 * Filters the list in place, keeping only server entries in their original order, and returns
	 * whether anything was removed. For example, [server A, local B, server C] becomes [A, C] and
	 * returns true.
	 */
	public static boolean checkAndRemoveLocalFile(ArrayList<QCL_AudioEntry> audioList) {
		ArrayList<QCL_AudioEntry> serverAudioList = new ArrayList<QCL_AudioEntry>();
		boolean isHasLocalFile = false;
		for (QCL_AudioEntry audioEntry: audioList) {
			if (audioEntry.isLocalFile()) {
				isHasLocalFile = true;
			} else {
				serverAudioList.add(audioEntry);
			}
		}
		audioList.clear();
		audioList.addAll(serverAudioList);
		return isHasLocalFile;
	}
	
	/**
	 * Shows the dialog only when the multizone output is the NAS bluetooth device type and has a
	 * name, and returns true then. Confirming switches playback back to local output and restarts
	 * the same queue at the same track and position.
	 */
	public static boolean showBluetoothConnectionFailedDialog(Context context) {
		if (context == null) {
			return false;
		}
		final AudioPlayerManager playerManager = AudioPlayerManager.getInstance();
		final MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
		String NASBluetoothDeviceName = "";
		if (multizoneManager != null) {
			if(multizoneManager.getOutputDeviceInfo().getRenderDeviceType() == "Nas bluetooth device") {
				NASBluetoothDeviceName = multizoneManager.getOutputDeviceInfo().getRenderDeviceName();
			}
		}
		String BTDeviceName = (NASBluetoothDeviceName != "") ? NASBluetoothDeviceName : "";
		if(!BTDeviceName.equals("")){
			QBU_DialogManagerV2.showAlertDialog2(context, String.format(context.getResources().getString(R.string.bluetooth_connection_failed), BTDeviceName)
                    , android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(playerManager != null){
                                int focusIndex = playerManager.getCurrentAudioIndex();
                                // The index is reset to 0 when out of range, because it is later
                                // used with currentList.get, which would otherwise throw
                                // IndexOutOfBoundsException.
                                if (focusIndex < 0 || focusIndex >= playerManager.getNowPlayingList().size()) {
                                    focusIndex = 0;
                                }

                                int currentPosition = playerManager.getCurrentPosition();
                                // A position below 0 or past the duration restarts the track at 0.
                                if (currentPosition < 0 || currentPosition > playerManager.getDuration()) {
                                    currentPosition = 0;
                                }

								// The queue is copied first, because it is cleared before playback
								// resumes on the new output.
								ArrayList<QCL_AudioEntry> currentList = new ArrayList<QCL_AudioEntry>();
								ArrayList<QCL_AudioEntry> playlist = playerManager.getNowPlayingList();
								if(playlist != null && playlist.size() > 0) {
									currentList.addAll(playlist);
								}

								playerManager.clearNowPlayingList();
                                // Mode 0 with an empty OutputDeviceInfo is applied before
                                // changePlaylistAndPlay, so the restarted queue plays on that
                                // output.
                                playerManager.switchOutputMode(0, new OutputDeviceInfo());

								if(currentList.size() > 0){
									playerManager.changePlaylistAndPlay(null, currentList, currentList.get(focusIndex), currentPosition, null, false);
								}
							}
							// The multizone state is reset to streaming and message 6 is sent
							// after the player has been switched, whether or not a player manager
							// exists.
							if(multizoneManager != null) {
							    multizoneManager.resetOutputModeToStreaming();
                                multizoneManager.sendEmptyMessage(6);
                            }
						}
					});
			return true;
		}else{
			return false;
		}

	}

    /**
     * Cancelable by back press or an outside touch. It has no positive button; a choice goes to
     * onClickListener and the negative button dismisses.
     */
    public static void showCustomSingleChoiseDialog(Context context, final String title, final String[] itemList, int selectIndex, DialogInterface.OnClickListener onClickListener) {
        QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.SingleChoiceDialog)
                .setTitle(title)
                .setMessageList(itemList)
                .setSelectIndex(selectIndex)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setSingleChoiceClickListener(onClickListener)
                .setShowPositiveBtn(false)
                .setShowNegativeBtn(true)
                .show();
    }
	
	/**
	 * A null server falls back to mServer. When the network utility says no check is needed, the
	 * method returns true without testing connectivity.
	 */
	public static boolean checkNetworkAvailable(Context context, QCL_Server server) {
		if (QBW_NetworkUtil.needCheckNetwork(server != null ? server : mServer) == false) {
			return true;
		} else {
			return QBW_NetworkUtil.networkIsAvailable(context);
		}
	}
	
	/**
	 * Reads the flag from the default API's server and is false when no default API exists.
	 */
	public static boolean isTASServer(){
		if (mMusicStationAPI != null) {
			return mMusicStationAPI.getServer().isTVRemoteServer();
		} else {
			return false;
		}
	}
	
	/**
	 * Runs once per install on these devices: the "reset_tas_folder_size" flag is committed before
	 * the limit is applied. The target is the index of Integer.MAX_VALUE in
	 * SystemConfig.LIMIT_FOLDER_SIZE, and index 0 is stored when no entry matches.
	 */
	public static void resetTASDownloadFolderSize(Activity activity) {
		if (QCL_BoxServerUtil.isTASDevice() == false) return;
		SharedPreferences mSharedPref = activity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPref.edit();
		if (mSharedPref.getInt("reset_tas_folder_size", 0) == 0) {
			int limitedValue = 500;
			if (QCL_BoxServerUtil.isTASDevice()) {
				limitedValue = Integer.MAX_VALUE;
			}
			int tempValue = 0;					
			for (int i = 0; i < SystemConfig.LIMIT_FOLDER_SIZE.length; i++) {
				if (limitedValue == SystemConfig.LIMIT_FOLDER_SIZE[i]) {
					tempValue = i;
					break;
				}
			}					
			mEditor.putInt("reset_tas_folder_size", 1).commit();
			FileListManagerUtil.setDownloadFolderLimitedValue(activity, tempValue, 0);
		}
	}

    /**
     * One-time switch-off of realtime transcoding on these devices, guarded by its own flag in the
     * same preference file.
     */
    public static void resetTASRealtimeTranscode(Activity activity) {
        if (QCL_BoxServerUtil.isTASDevice() == false) return;
        SharedPreferences mSharedPref = activity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        if (mSharedPref.getInt("reset_tas_realtime_transcode", 0) == 0) {

            mEditor.putInt("reset_tas_realtime_transcode", 1).commit();
            mEditor.putBoolean("realtime_transcode", false).commit();
        }
    }

    /**
     * One-time switch-off of auto login on these devices. It uses the same flag pattern as the
     * other two reset methods, each with its own key.
     */
    public static void resetTASAutoLogin(Activity activity) {
        if (QCL_BoxServerUtil.isTASDevice() == false) return;
        SharedPreferences mSharedPref = activity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        if (mSharedPref.getInt("reset_tas_auto_login", 0) == 0) {

            mEditor.putInt("reset_tas_auto_login", 1).commit();
            mEditor.putBoolean("auto_login", false).commit();
        }
    }

	public static Boolean getIsNeedReLogin() {
		return isNeedReLogin;
	}

	public static void setIsNeedReLogin(Boolean isNeedReLogin) {
		CommonResource.isNeedReLogin = isNeedReLogin;
	}

	/**
	 * Returns the content length, which is -1 when the server sends none. Socket errors and
	 * timeouts return -1 explicitly; any other exception is logged and returns 0. Connect and read
	 * timeouts are 3 s and 10 s, and HTTP connections are always disconnected in finally.
	 */
	public static long getServerFileSize(QCL_AudioEntry fileEntry) {
		String path = fileEntry.getPath();
		long fileSize = 0;
		URLConnection conn = null;
		try {
			URL url = new URL(path); 
			// Networking happens on the calling thread. On the main thread, Android rejects the
			// connection with a runtime exception, the generic catch takes it, and the result is
			// 0.
			conn = url.openConnection(); 
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(10000);				
			conn.connect(); 
			DebugLog.log("status" + "ready to get file length");
			fileSize = conn.getContentLength();
			DebugLog.log("file length:" + fileSize);
		}
		catch (SocketException se) {
			return -1;
		}
		catch (SocketTimeoutException se) {
			return -1;
		}
		catch (FileNotFoundException e1) {
			DebugLog.log (e1);
		} catch (MalformedURLException e1) {
			DebugLog.log (e1);
		} catch (IOException e1) {
			DebugLog.log (e1);
		}
		catch (Exception uee) {			
			DebugLog.log (uee);
		} finally {
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}
		return fileSize;
	}
	
	/**
	 * Turns milliseconds into mm:ss, with hours added in front when present. Example: "3723000"
	 * gives 3723 s, so h=1, m=2, s=3 and the result is "01:02:03". Null, empty and negative inputs
	 * give "00:00", and a non-numeric string throws NumberFormatException.
	 */
	public static String getTransformAudioDuration(String duration) {
	    if(duration != null && !duration.equals("")) {
			 if (Integer.parseInt(duration) < 0) {
		    	 return "00:00";
		     }

	        int d_time = Integer.parseInt(duration);
	        int seconds = d_time / 1000;
	        int s = seconds % 60;
	        int m = (seconds / 60) % 60;
	        int h = seconds / 3600;
	        
	        String durationTime = "";
	        if (d_time == -1) {
	        	durationTime =  "--:--";	        	
	        } else { 
	        	durationTime =  String.format("%02d:%02d", m, s);
	        }
	        
	        // Hours are not limited to two digits, so 100 hours formats as "100:00:00".
	        if (h > 0) {
	        	durationTime = String.format("%02d:%s", h, durationTime);	        	
	        }	        	
	        
	        return durationTime;            
	    }
	    return "00:00";
	}

	public static String generateCoverUrl(Context context, QCL_FileItem fileItem) {
		return generateCoverUrl(context, fileItem, false);
	}

	/**
	 * Local artists, genres and playlists get no cover. Other local items get a file URI of path
	 * plus "/" plus name. Remote items get a URL only when they are QCL_AudioEntry objects and a
	 * default API exists, and "" otherwise. Exceptions, including a null type in the switch, are
	 * logged and give "".
	 */
	public static String generateCoverUrl(Context context, QCL_FileItem fileItem, boolean isLargeImage) {
		String coverUrl = "";
		if (fileItem == null) return "";
		try {
			if (fileItem.isLocalFile()) {
				switch(fileItem.getType()) {
				case "artist":
				case "genre":
				case "playlist":
					coverUrl = "";
					break;
				default:
					coverUrl = "file://" + fileItem.getPath()+ "/" + fileItem.getName();
					break;
				}		
			} else {
			    if (fileItem instanceof QCL_AudioEntry) {
                    QCL_AudioEntry cloudFileEntry = (QCL_AudioEntry) fileItem;
                    if (mMusicStationAPI != null) {
                        coverUrl = mMusicStationAPI.getImagePathUri(cloudFileEntry.getImagePath(), isLargeImage);
                    }
                }
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return coverUrl;
	}

	public static void imageLoaderDisplayImage(Context context, ImageLoader imageLoader, QCL_AudioEntry fileItem
			, ImageView imageView, boolean isLargeImage, int currentOption) {
		imageLoaderDisplayImage(context, imageLoader, fileItem, imageView, isLargeImage, currentOption, false);
	}

	/**
	 * Does nothing if any argument is null. Local items use a thumbnail stored in the downloads
	 * database, a circular icon for artists, or a type icon. Remote items load from their cover
	 * URL under a per-track disk-cache key, and fall back to the type icon when there is no usable
	 * URL.
	 */
	public static void imageLoaderDisplayImage(final Context context, ImageLoader imageLoader, final QCL_AudioEntry fileItem
            , ImageView imageView, boolean isLargeImage, final int currentOption, boolean onlyDisplaySquare) {
		if (context == null || imageLoader == null || fileItem == null || imageView == null) {
			return;
		}

		boolean isLocalFile = fileItem.isLocalFile();
		if (isLocalFile) {
			switch (fileItem.getFileType()) {
				case "album":
                case "audio":
                case "music":
					DownloadedAudioDatabaseManager fileListDBManager = new DownloadedAudioDatabaseManager(context);
					Bitmap thumbnail = fileListDBManager.getImageBitmap(fileItem);
					if (thumbnail != null) {
						imageView.setImageBitmap(thumbnail);
					} else {
						// Clears the old image before the asynchronous load, so a reused view does
						// not show the previous item's picture while loading.
						imageView.setImageResource(0);
						String fileUri = "file://" +fileItem.getPath() + fileItem.getName();
						imageLoader.displayImage(fileUri,
								imageView, getDisplayImageOption(fileItem, currentOption, false));
					}
					break;
				case "artist":
					Bitmap resBitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(context,
							IconUtil.getIconFilterDrawableResId(fileItem, currentOption));
					imageView.setImageBitmap(getCircleBitmap(resBitmap));
					break;
				default:
                    imageView.setImageResource(IconUtil.getIconFilterDrawableResId(fileItem, currentOption));
					break;
			}
		} else {
			String imageUrl = generateCoverUrl(context, fileItem, isLargeImage);
			String fileType = fileItem.getFileType();
			DisplayImageOptions option = getDisplayImageOption(fileItem,currentOption, true);
			// URLs containing "imagepath=image/" are handled like empty ones and get the icon
			// instead of a network load.
			if (imageUrl != null && !imageUrl.equals("") && !imageUrl.contains("imagepath=image/")) {
				// Artists are drawn as circles in both the success and failure callbacks unless
				// onlyDisplaySquare is set.
				if (fileType.equals("artist") && !onlyDisplaySquare) {
			        imageLoader.displayImage(imageUrl,
							CommonResource.getCahceFileNameImageThumbSha256(fileItem, isLargeImage), imageView, option, new ImageLoadingListener() {
			            @Override
			            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			                if (view instanceof ImageView) {
								int resId = IconUtil.getIconFilterDrawableResId(fileItem, currentOption);
								Bitmap resBitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(context, resId);
								((ImageView) view).setImageBitmap(getCircleBitmap(resBitmap));
			                }
			            }

			            @Override
			            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			                if (view instanceof ImageView) {
			                    ((ImageView) view).setImageBitmap(getCircleBitmap(loadedImage));
			                }
			            }

			            @Override
			            public void onLoadingCancelled(String imageUri, View view) {
			            }

			            @Override
			            public void onLoadingStarted(String imageUri, View view) {
			            }
			        });
			    	} else {
						imageLoader.displayImage(imageUrl, CommonResource.getCahceFileNameImageThumbSha256(fileItem, isLargeImage),
								imageView, option);
                    }
			} else {
				// Cancels any pending load for this view first, so an earlier request cannot later
				// overwrite the icon set here.
				imageLoader.cancelDisplayTask(imageView);
				int resId = IconUtil.getIconFilterDrawableResId(fileItem, currentOption);
				if (fileType.equals("artist") && !onlyDisplaySquare) {
					Bitmap resBitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(context, resId);
					imageView.setImageBitmap(CommonResource.getCircleBitmap(resBitmap));
				} else {
					imageView.setImageDrawable(IconUtil.getIconFilterDrawable(fileItem, context, currentOption));
				}
			}
		}
	}

    /**
     * One options object is shared by all calls and rebuilt only when the stub icon or the
     * memory-caching choice differs from the cached one.
     */
    private static DisplayImageOptions mDisplayImageOptions = null;

    /**
     * Local files skip the memory cache. RGB_565 uses 2 bytes per pixel instead of 4 for
     * ARGB_8888, and the same icon serves as stub, empty-URI image and failure image.
     */
    public static DisplayImageOptions getDisplayImageOption(QCL_AudioEntry fileItem, int currentOption, boolean isCacheOnDisk) {
        boolean isCacheInMemory = true;
        if (fileItem.isLocalFile()) {
            isCacheInMemory = false;
        }

        int checkStubImage = IconUtil.getIconFilterDrawableResId(fileItem, currentOption);
        if (mDisplayImageOptions == null ||
                mDisplayImageOptions.getStubImage() != checkStubImage ||
                mDisplayImageOptions.isCacheInMemory() != isCacheInMemory) {

            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showStubImage(IconUtil.getIconFilterDrawableResId(fileItem, currentOption))
					.showImageForEmptyUri(IconUtil.getIconFilterDrawableResId(fileItem, currentOption))
					.showImageOnFail(IconUtil.getIconFilterDrawableResId(fileItem, currentOption))
                    .cacheInMemory(isCacheInMemory)
                    .cacheOnDisc(isCacheOnDisk)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return mDisplayImageOptions;
    }

    public static String getSlaveInfo(Context context, QCL_AudioEntry fileItem){
        String slaveInfo = "";
        if (!fileItem.getArtist().equals("")){
            slaveInfo = fileItem.getArtist();
        } else {
            slaveInfo = context.getString(R.string.unknown_artist);
        }
        if (!fileItem.getAlbum().equals("")){
            slaveInfo = slaveInfo + " \uff65 " + fileItem.getAlbum();
        } else {
            slaveInfo = slaveInfo + " \uff65 " +context.getString(R.string.unknown_album);
        }
        return slaveInfo;
    }

    /**
     * Radius 360 turns the cropped square into a full circle when its side is at most 720 px.
     * Larger squares only get rounded corners.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        return getRoundedBitmap(bitmap, 360);
    }

    /**
     * Crops to a square of the smaller side, taken from the top-left; for example, 300x200 becomes
     * 200x200 from x 0 to 200. A rounded rectangle is drawn as a mask, then SRC_IN keeps bitmap
     * pixels only where the mask is. ARGB_8888 is needed so the area outside stays transparent.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w > h) {
            w = h;
        } else {
            h = w;
        }
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * After this call both the stored "serverlogin_page" preference and
     * Constants.HAS_SERVERLOGIN_PAGE are true, whatever value was read first.
     */
    public static void initServerLogin(Context context) {
        Constants.HAS_SERVERLOGIN_PAGE = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("serverlogin_page",
                false);
        context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("serverlogin_page", true).commit();
        Constants.HAS_SERVERLOGIN_PAGE = true;
    }

    /**
     * Returns 1 when apiFirmVersion is newer, -1 when serverFirmVersion is newer, 0 when equal,
     * and -2 when either is empty after extraction or a part fails to parse. Example: "4.2.1"
     * against "4.3.0" differs at the second part, 3 > 2, so the result is 1. Missing parts count
     * as 0, so "4.2" equals "4.2.0".
     */
    public static int compareNASFWversion(String serverFirmVersion, String apiFirmVersion){
        int compareResult = -2;
        try {
            serverFirmVersion = extractNumericNASFirmwareVersion(serverFirmVersion);
            apiFirmVersion = extractNumericNASFirmwareVersion(apiFirmVersion);

            if ((serverFirmVersion.equals("")) || (apiFirmVersion.equals(""))) {
                return compareResult;
            }

            // The extractor can leave a trailing dot, such as "4.2." from "4.2". split drops the
            // trailing empty element, so it compares as "4", "2".
            String[] thisParts = serverFirmVersion.split("\\.");
            String[] thatParts = apiFirmVersion.split("\\.");
            int length = Math.max(thisParts.length, thatParts.length);
            for(int i=0; i<length; i++) {
                int thisPart = i < thisParts.length ?
                        Integer.valueOf(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ?
                        Integer.valueOf(thatParts[i]) : 0;
                if(thatPart < thisPart) {
                    return -1;
                } else if(thatPart > thisPart) {
                    return 1;
                }
            }

            return 0;
        } catch (Exception e) {
            DebugLog.log(e);
            return compareResult;
        }
    }

    /**
     * Returns the same object when it is already an audio entry, with no copy made; any other item
     * is wrapped by the QCL_AudioEntry constructor.
     */
    public static QCL_AudioEntry convertToAudioEntry(QCL_FileItem fileItem) {
        QCL_AudioEntry audioFile = null;
        if (fileItem instanceof QCL_AudioEntry) {
            audioFile = (QCL_AudioEntry)fileItem;
        } else {
            audioFile = new QCL_AudioEntry(fileItem);
        }
        return audioFile;
    }
    /**
     * Keeps at most three dot-separated parts that parse as non-negative integers, adding a dot
     * after each of the first two kept parts. "5.0.1.2345" gives "5.0.1", and "-1" parts are
     * skipped. A non-numeric part such as "x" in "4.2.x" throws; the exception is caught and
     * "4.2." is returned.
     */
    private static String extractNumericNASFirmwareVersion(String strFirmVer) {
        String numericFirmVer = "";
        int PARTS_COUNT = 3;
        if (strFirmVer == null || strFirmVer.isEmpty()) {
            return numericFirmVer;
        }

        try {
            String[] strParts = strFirmVer.split("\\.");
            for (int i = 0; i < PARTS_COUNT; i++) {
                if (i >= strParts.length || strParts[i] == null) {
                    continue;
                }

                String part = strParts[i];
                // An empty part is tested as "0", but the original empty string is what gets
                // appended.
                if (part.equals("")) {
                    part = "0";
                }

                if (Integer.valueOf(part) > -1) {
                    numericFirmVer = numericFirmVer + strParts[i];
                    if (i < (PARTS_COUNT - 1)) {
                        numericFirmVer += ".";
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return numericFirmVer;
    }

	/**
	 * Returns false for any activity that is not a QBU_Toolbar. Otherwise it lazily installs a
	 * handler with no callback and checks permission id 200, the same id checkStoragePermission
	 * requests.
	 */
	public static boolean hasStoragePermission(Activity activity) {

        boolean hasPermission = false;

        if (activity instanceof QBU_Toolbar) {
            QBU_Toolbar toolbarActivity = (QBU_Toolbar) activity;
            if (toolbarActivity.getQbuDynamicPermission() == null) {
                toolbarActivity.setQbuDynamicPermission(new QBU_DynamicPermission(activity, null));
            }

            QBU_DynamicPermission permissionHandler = toolbarActivity.getQbuDynamicPermission();
            hasPermission = permissionHandler.hasPermission(activity, 200);
        }

        return hasPermission;
    }

    public static void checkStoragePermission(final Activity activity, PermissionCallback callback) {
        checkStoragePermission(activity, callback, "");
    }

    /**
     * Installs a new handler on every call, replacing the previous one, so only the latest
     * callback receives the result. A denial also shows a toast. For a null or non-toolbar
     * activity nothing is requested and the callback is never called.
     */
    public static void checkStoragePermission(final Activity activity, final PermissionCallback callback, String rationale) {
        if (activity != null && activity instanceof QBU_Toolbar) {
            QBU_Toolbar toolbarActivity = (QBU_Toolbar) activity;
            toolbarActivity.setQbuDynamicPermission(new QBU_DynamicPermission(activity, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    if (callback != null) {
                        callback.checkPermissionStatus(true);
                    }
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> deniedPermissionId) {
                    if (callback != null) {
                        callback.checkPermissionStatus(false);
                    }
                    CommonResource.toastMessage(activity, activity.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT);
                }
            }));

            QBU_DynamicPermission permissionHandler = toolbarActivity.getQbuDynamicPermission();
            permissionHandler.checkPermission(200, rationale, null, null);
        }
    }

    public static boolean hasDownloadFolderPermission(Object callerObj, Context context) {

        return hasDownloadFolderPermission(callerObj, context, null);
    }

    /**
     * Before Android 11 (API 30) this is always true. From API 30 on, a download folder reporting
     * -1 opens the folder chooser with the callback registered and returns false, so the caller
     * must wait for the chooser's result.
     */
    public static boolean hasDownloadFolderPermission(Object callerObj, Context context, QBW_ChooseFolderWithPermission.IChooseFolderCallback callback) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            String downloadPath = FileListManagerUtil.getDownloadPath(context);
            QCL_File folder = new QCL_File(context, downloadPath);
            if (folder.existsAndPermission() == -1) {
                QBW_ChooseFolderWithPermission.setChooseFolderCallback(callback);
                QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(callerObj, downloadPath);
                return false;
            }
        }

        return true;
    }

    /**
     * Turns auto download off both in memory and in the default shared preferences. That is a
     * different preference file from "qmusic_preferences" used elsewhere here.
     */
    public static void resetAutoDownload(Context context) {
        if (context != null) {
            SystemConfig.AUTO_DOWNLOAD = false;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean("auto_download", SystemConfig.AUTO_DOWNLOAD).commit();
        }
    }

    /**
     * Looks only at the first stored server, returning it when remember-password is not "0" and
     * the username is non-empty. Any exception, such as a null field, returns null.
     */
    public static QCL_Server getFirstServer(Context context) {
        DebugLog.log ("Android Auto - getFirstServer()");
        if (context == null) return null;
        try {
            QBW_ServerController serverController = new QBW_ServerController(context);
            ArrayList<QCL_Server> serverList = serverController.getServerList(false);
            QCL_Server server = null;

            if (serverList != null && serverList.size() > 0) {
                server = serverList.get(0);
            }

            if (server != null && !server.getDoRememberPassword().equals("0") && !server.getUsername().isEmpty()) {
                return server;
            }

        } catch (Exception ignore) {

        }

        return null;
    }

    /**
     * Only API 29 and above are affected; earlier versions leave the cursor as it is. Exceptions
     * are logged.
     */
    public static void setCursorColor(EditText editText, int droidx) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                editText.setTextCursorDrawable(0);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 16 dp at density 2.0 gives 32. A null context
     * gives 0.
     */
    public static int convertDpToPx(int dp, Context context) {
        if (context != null)
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
        else {
            return 0;
        }
    }

    /**
     * Resolves a theme attribute holding a dimension, such as an item height, into pixels with the
     * default display's metrics. An attribute that does not resolve leaves tv.data at 0 and yields
     * 0.
     */
    public static float getItemHeight(Context context, int attrId) {
        TypedValue tv = new TypedValue();
        DisplayMetrics dm = new DisplayMetrics();
        float dim = 0;
        context.getTheme().resolveAttribute(attrId, tv, true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        dim = TypedValue.complexToDimension(tv.data, dm);

        return dim;
    }

    /**
     * Entries with a missing or empty track number sort after numbered entries and compare equal
     * to each other. Non-numeric track numbers throw NumberFormatException.
     */
    public static class TrackNumberComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            int result = 0;
            QCL_AudioEntry audio1 = (QCL_AudioEntry) o1;
            QCL_AudioEntry audio2 = (QCL_AudioEntry) o2;
            String trackNum1 = audio1.getTrackNumber();
            String trackNum2 = audio2.getTrackNumber();
            boolean missing1 = trackNum1 == null || trackNum1.equals("");
            boolean missing2 = trackNum2 == null || trackNum2.equals("");
            if (missing1 != missing2) {
                result = missing1 ? 1 : -1;
            } else if (!missing1) {
                if (Integer.parseInt(trackNum1) < Integer.parseInt(trackNum2)) {
                    result = -1;
                } else if (Integer.parseInt(trackNum1) > Integer.parseInt(trackNum2)) {
                    result = 1;
                }
            }

            return result;
        }
    }

    /**
     * Posts the toast to the UI thread, so this works from worker threads. Failures are logged
     * rather than thrown.
     */
    public static void toastMessage(final Activity activity, final String msg, final int duration) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(activity, msg, duration).show();
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * A non-Activity context shows the toast on the calling thread, which therefore needs a
     * Looper. Otherwise the exception is logged.
     */
    public static void toastMessage(Context context, String msg, int duration) {
        try {
            if (context instanceof Activity) {
                toastMessage((Activity) context, msg, duration);
            } else {
                Toast.makeText(context, msg, duration).show();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Each blur helper does nothing when any argument is null. Only this one uses the
     * context-based blur; setBlurBackground uses fastBlur and needs no context.
     */
    public static void setBlurBackgroundWithSvg(Context context, Bitmap bitmap, ImageView imageView) {
        if (context != null && bitmap != null && imageView != null) {
            imageView.setImageBitmap(RenderScriptBlurImageBuilder.blur(context, bitmap));
        }
    }

    public static void setBlurBackground(Bitmap bitmap, ImageView imageView) {
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(RenderScriptBlurImageBuilder.fastBlur(bitmap));
        }
    }

    /**
     * A negative argument keeps that side's current margin, so setMargins(v, -1, 8, -1, -1)
     * changes only the top. Values are in pixels, and views without margin parameters are left
     * unchanged.
     */
    public static void setMargins (View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left < 0 ? ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin : left,
                    top < 0 ? ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin : top,
                    right < 0 ? ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin : right,
                    bottom < 0 ? ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin : bottom);
            view.requestLayout();
        }
    }

    /**
     * On API 30 and above, after a portrait or landscape change, a showing step dialog is closed.
     * The folder chooser is reopened only while the download folder still reports -1, the
     * no-permission state.
     */
    public static void downloadFolderPermissionUiOnConfigChange(Context context, Object callObj, Configuration newConfig) {
        if (context == null || callObj == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Checks the orientation of the screen
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

                Class showingDlg = QBU_DialogMgr.getInstance().getShowingDialogClass(context);
                String downloadPath = FileListManagerUtil.getDownloadPath(context);
                if (showingDlg != null) {

                    if (showingDlg == QBU_DialogDef.DialogSteps.class) {
                        QBU_DialogMgr.getInstance().closeDialog();

                        QCL_File folder = new QCL_File(context, downloadPath);
                        if (folder.existsAndPermission() == -1) {
                            QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(callObj, downloadPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without both a context and an activity. A null intent or an unresolved URI
     * leaves chosenDir as "" through the caught exception. The callback receives the chosen folder
     * only when it matches the requested target, and "" otherwise.
     */
    public static void downloadFolderPermissionActivityResult(Context context, Activity activity, DownloadFolderPermissionListener callback, int requestCode, int resultCode, Intent data) {

        if (context == null || activity == null) {
            return;
        }

        String downloadPath = "";
        String chosenDir = "";

        try {
            Uri treeUri = data.getData();
            chosenDir = QCL_SAFFunc.getAbsolutePath(context, treeUri, true);
            chosenDir = QBW_ChooseFolderWithPermission.formatDir(chosenDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (QBW_ChooseFolderWithPermission.isPermissionChooseTargetFolder(chosenDir) == false) {
            toastMessage(context, context.getString(R.string.permission_folder_not_get, QBW_ChooseFolderWithPermission.getPermissionChooseFolder()), Toast.LENGTH_LONG);
        } else {
            downloadPath = chosenDir;
            toastMessage(context, context.getString(R.string.permission_need_access_permission, chosenDir), Toast.LENGTH_SHORT);
            QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(context, downloadPath);
            // The new download path is saved before the document-folder permission is persisted
            // for this result.
            QBW_ChooseFolderWithPermission.shouldSetDocumentFolderPermission(activity, requestCode, resultCode, data);
        }

        if (callback != null) {
            callback.afterGetDownloadPermission(downloadPath);
        }
    }

    /**
     * Not rounded, unlike convertDpToPx: 1.5 dp at density 3.0 gives 4.5.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns 2 when there is no activity. Otherwise it uses the resource span count, minus a
     * second resource value when a slide menu stays fixed in landscape and isFixForSlideMenu is
     * set.
     */
    public static int getFolderViewColumns(Activity activity, boolean isFixForSlideMenu) {
        int column = 2;

        if (activity != null) {
            int span = activity.getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);

            if (activity instanceof QBU_MainFrameWithSlideMenu && isFixForSlideMenu) {
                QBU_MainFrameWithSlideMenu frameActivity = (QBU_MainFrameWithSlideMenu) activity;
                if (frameActivity.willFixSlideMenuDisplayOnLandscapeMode()) {
                    span -= activity.getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
                }
            }

            column = span;
        }
        return column;
    }

    /**
     * Highlights every case-insensitive occurrence of each whitespace-separated keyword. For
     * example, "love song" over "Love Songs" marks "Love" and "Song". Empty inputs return an empty
     * builder, not the original text.
     */
    public static SpannableStringBuilder searchAllHighlight(Context context, String keyWord, String string) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (TextUtils.isEmpty(keyWord) || TextUtils.isEmpty(string) || context == null) {
            return sb;
        }

        try {
            SpannableString spannedText = new SpannableString(string);

            String[] words = keyWord.trim().split("\\s+");
            if (words.length > 0) {
                for (int i = 0; i < words.length; i++) {
                    setHighlight(context, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, spannedText, string, words[i], 0);
                }
            }

            sb.append(spannedText);

        } catch (Exception ne){
            ne.printStackTrace();
        }
        return sb;
    }

    /**
     * Marks the first match, then recurses on the remaining text while carrying the offset.
     * Example: word "ab" in "abcab" marks 0-2, then finds "ab" at 1 in "cab" and marks 1+2 to 3+2,
     * which is 3-5. Every path returns false.
     */
    public static boolean setHighlight(Context context, int spanFlags, SpannableString spannedText, String text, String wordToSpan, int startIndex) {
        if (spannedText == null || context == null|| TextUtils.isEmpty(text) || TextUtils.isEmpty(wordToSpan)) {
            return false;
        }

        // Return if word is not present
        int start = text.toLowerCase().indexOf(wordToSpan.toLowerCase());
        if (start < 0) {
            return false;
        }

        int newStart = start + wordToSpan.length();
        BackgroundColorSpan bcs = new BackgroundColorSpan(context.getResources().getColor(R.color.highlight_color));
        spannedText.setSpan(bcs, start + startIndex, newStart + startIndex,spanFlags);
        String remainingText = text.substring(newStart);
        if(!TextUtils.isEmpty(remainingText)) {
            return setHighlight(context, spanFlags, spannedText, remainingText, wordToSpan, startIndex + newStart);
        }
        return false;
    }

    /**
     * Text fields give their first character; genre, disc, track, year, extension and rating give
     * their whole value. Missing values give "-", and so do disc, track and year values of "0".
     * Because default shares the TITLE label, an unlisted type falls through to title, while a
     * null type throws NullPointerException.
     */
    public static String getFastScrollPopupText(QCL_AudioEntry audioEntry, QtsMusicStationDefineValue.MusicSortingType type) {
        switch (type) {
            default:
            case TITLE:
                return (audioEntry.getTitle() != null && !audioEntry.getTitle().equals("")) ? getFastScrollFirstChar(audioEntry.getTitle()) : "-";
            case ARTIST:
                return (audioEntry.getArtist() != null && !audioEntry.getArtist().equals("")) ? getFastScrollFirstChar(audioEntry.getArtist()) : "-";
            case ALBUM:
                return (audioEntry.getAlbum() != null && !audioEntry.getAlbum().equals("")) ? getFastScrollFirstChar(audioEntry.getAlbum()) : "-";
            case ALBUM_ARTIST:
                return (audioEntry.getAlbumArtist() != null && !audioEntry.getAlbumArtist().equals("")) ? getFastScrollFirstChar(audioEntry.getAlbumArtist()) : "-";
            case GENRE:
                return (audioEntry.getGenre() != null && !audioEntry.getGenre().equals("")) ? audioEntry.getGenre() : "-";
            case DISC:
                return (audioEntry.getDisc() != null && !audioEntry.getDisc().equals("") && !audioEntry.getDisc().equals("0")) ? audioEntry.getDisc() : "-";
            case TRACK:
                return (audioEntry.getTrackNumber() != null && !audioEntry.getTrackNumber().equals("") && !audioEntry.getTrackNumber().equals("0")) ? audioEntry.getTrackNumber() : "-";
            case YEAR:
                return (audioEntry.getYear() != null && !audioEntry.getYear().equals("") && !audioEntry.getYear().equals("0")) ? audioEntry.getYear() : "-";
            case FILE_TYPE:
                return (audioEntry.getExtension() != null && !audioEntry.getExtension().equals("")) ? audioEntry.getExtension() : "-";
            case RATING:
                return (audioEntry.getRating() != null && !audioEntry.getRating().equals("")) ? audioEntry.getRating() : "-";
            case FILE_NAME:
                return (audioEntry.getFileName() != null && !audioEntry.getFileName().equals("")) ? getFastScrollFirstChar(audioEntry.getFileName()) : "-";
        }
    }

    // Returns the leading character of the string, keeping emoji sequences (variation selectors, keycaps, surrogate pairs) whole
    private static String getFastScrollFirstChar(String contentString) {

        int emojiLength = 0;
        for (int i=1; i<contentString.length();i++) {
            if (!Character.isHighSurrogate(contentString.charAt(0))) {
                if (contentString.charAt(i) == '\uFE0F' && contentString.length() > i+1 && contentString.charAt(i+1) == '\u20E3') {
                    emojiLength = i+2;
                    break;
                }
                else if (contentString.charAt(i) == '\uFE0F') {
                    emojiLength = i+1;
                    break;
                }
            }
        }
        if (emojiLength == 0) {
            boolean isSurrogateSurrogate = false;
            if (Character.isSurrogate(contentString.charAt(0))) {
                boolean isEmojiFinish = false;
                // U+D83C and U+D83D are the high surrogates for code points U+1F000 to U+1F7FF. A
                // later repeat of the same high surrogate plus its low surrogates is taken as one
                // unit. A regional-indicator flag, four chars of the form D83C low D83C low,
                // therefore stays whole.
                if (contentString.charAt(0) == '\uD83C' || contentString.charAt(0) == '\uD83D') {
                    isSurrogateSurrogate = true;

                    char surrogate = contentString.charAt(0);
                    for (int i=1; i<contentString.length(); i++) {
                        if (contentString.charAt(i) == surrogate) {
                            int end = i+1;
                            while (end < contentString.length() && Character.isLowSurrogate(contentString.charAt(end))) {
                                end++;
                                emojiLength = end;
                            }
                            isEmojiFinish = true;
                        }
                        if (isEmojiFinish) {
                            break;
                        }
                    }
                }
                // Without such a repeat, the length covers the first char plus the low surrogates
                // right after it. A single emoji such as D83D DE00 gives length 2, and everything
                // else falls back to one char.
                if (!isSurrogateSurrogate || (isSurrogateSurrogate && !isEmojiFinish)) {
                    for (int i=1; i<contentString.length() && Character.isLowSurrogate(contentString.charAt(i)); i++) {
                        emojiLength = i+1;
                    }
                }
            }
            if (emojiLength == 0) {
                emojiLength = 1;
            }
        }
        return contentString.substring(0, emojiLength);
    }
}
