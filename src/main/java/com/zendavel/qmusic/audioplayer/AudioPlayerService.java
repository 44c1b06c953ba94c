/*
 * Runs as the app's background music service. It owns one controller per output target (the local
 * player, NAS remote output, DMC renderers, Chromecast and NAS Bluetooth) and sends every playback
 * call to whichever controller mPlayerCtrl currently points at, as chosen by switchOutputMode.
 * Controller callbacks come back through per-controller status listeners that check mOutputMode,
 * so only the active target's events reach the registered UI listeners, the media session, the
 * foreground notification and a paired watch. Status changes also drive a one-second progress
 * ticker, audio focus, wake and Wi-Fi locks, and a sleep timer armed on every play. Commands
 * arrive from bound callers, from start intents sent by notification buttons, from watch messages
 * through the Wearable message client, and from a shake gesture on the accelerometer.
 */
package com.zendavel.qmusic.audioplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.HeadsetControlManager;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.common.WatchDefineValue;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.zendavel.qmusic.multizone.OutputDeviceInfo;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.watch.DeleteDataItemThread;
import com.zendavel.qmusic.watch.GetListTaskForWatchCallback;
import com.zendavel.qmusic.watch.SendListToWatchThread;
import com.zendavel.qmusic.watch.SendMessageThread;
import com.zendavel.qmusic.watch.UpdateWatchPlayStatusThread;
import com.lanmetro.base.ui.widget.notification.QBU_RemoteView_AudioPlayer;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Extends AndroidAutoService, whose onBind, onStartCommand and setSessionToken this class calls
 * into, and implements the legacy SensorListener so that onSensorChanged receives raw
 * accelerometer values for shake detection.
 */
public class AudioPlayerService extends AndroidAutoService implements SensorListener {

    /**
     * Intent action name exposed for outside callers; onStartCommand itself never compares against
     * it and reads only the CMD_NAME extra and the intent's action.
     */
    public static final String SERVICECMD = "com.zendavel.qmusic.mediacenter.audioplayer.servicecommand";
    /**
     * Key of the string extra that onStartCommand matches against the CMD_* values below.
     * CMD_PAUSE, CMD_PLAY and the two volume commands can only be sent this way, because no
     * ACTION_* constant corresponds to them.
     */
    public static final String CMD_NAME = "command";
    public static final String CMD_TOGGLE_PLAY_PAUSE = "toggleplaypause";
    public static final String CMD_STOP = "stop";
    public static final String CMD_PAUSE = "pause";
    public static final String CMD_PREVIOUS = "previous";
    public static final String CMD_PLAY = "play";
    public static final String CMD_NEXT = "next";
    public static final String CMD_CLEAR_NOWPLAYING_LIST = "clear_nowplaying_list";
    public static final String CMD_VOLUME_DOWN = "volume_down";
    public static final String CMD_VOLUME_UP = "volume_up";

    /**
     * Actions that generatePendingIntentByAction attaches to the notification buttons;
     * onStartCommand accepts each one as an alternative to the matching CMD_* extra.
     */
    public static final String ACTION_STOP = "com.zendavel.qmusic.audioplayer.stop";
    public static final String ACTION_PLAY_PAUSE = "com.zendavel.qmusic.audioplayer.play_pause";
    public static final String ACTION_PREVIOUS = "com.zendavel.qmusic.audioplayer.previous";
    public static final String ACTION_NEXT = "com.zendavel.qmusic.audioplayer.next";
    public static final String ACTION_CLEAR_NOWPLAYING_LIST = "com.zendavel.qmusic.audioplayer.clear_nowplaying_list";

    /**
     * Speed limit in the scaled units computed by onSensorChanged; one accepted sample above it
     * counts as one shake.
     */
    private static final int SHAKE_THRESHOLD = 1500;
    private static final String NOTIFICATION_CHANNEL_NAME = "AudioPlayerService_channel";
    private static final String TAG = "AudioPlayerService";

    /**
     * Output-mode codes stored in mOutputMode. switchOutputMode, stop, reset, clearPlaylist,
     * connectDevice and disconnectDevice all group them the same way: 1, 10 and 11 go to
     * mMusicRemoteCtrl; 2, 3, 6, 7, 8 and 9 go to mDmcController; 5 goes to mBluetoothController;
     * 4 goes to mChromecastController; 0 goes to mAudioPlayerCtrl.
     */
    public static final int OUTPUTMODE_STREAMING = 0;
    public static final int OUTPUTMODE_NAS_AUDIO_OUTPUT = 1;
    public static final int OUTPUTMODE_DMC_DEVICE_DLNA = 2;
    public static final int OUTPUTMODE_DMC_DEVICE_AIRPLAY = 3;
    public static final int OUTPUTMODE_CHROMECAST = 4;
    public static final int OUTPUTMODE_NAS_BLUETOOTH = 5;
    public static final int OUTPUTMODE_NAS_CHROMECAST = 6;
    public static final int OUTPUTMODE_NAS_ALSA_HDMI = 7;
    public static final int OUTPUTMODE_NAS_ALSA_USB = 8;
    public static final int OUTPUTMODE_NAS_ALSA_ANALOG = 9;
    public static final int OUTPUTMODE_NAS_USB = 10;
    public static final int OUTPUTMODE_NAS_ANALOG = 11;

    private boolean mResumeRequired = false;

    /**
     * The sets are synchronizedSet wrappers, which only guard single calls. For that reason
     * doOnPlayerStatusChanged and notifyPlayerStatusChange lock the status set themselves while
     * they iterate it.
     */
    private Set<AudioPlayerStatusListener> mPlayerStatusListenerList = Collections.synchronizedSet(
            new HashSet<AudioPlayerStatusListener>());
    private Set<AudioErrorListener> mAudioErrorListenerList = Collections.synchronizedSet(
            new HashSet<AudioErrorListener>());

    /**
     * Shake-detection state: the time of the last accepted accelerometer sample (-1 before the
     * first one), the current and previous axis readings, and the number of shakes counted since
     * the last pair that was acted on.
     */
    private long lastUpdate = -1;
    private float x, y, z;
    private float last_x, last_y, last_z;
    private long mShakerCount = 0;
    /**
     * Set while the background random-list fetch runs, so that another shake does not start a
     * second fetch.
     */
    private boolean mShakerThreadRunning = false;
    private SensorManager sensorMgr;
    /**
     * True between startForeground in updateForegroundStatues and stopForeground in
     * stoppingForground. It decides whether the next notification starts foreground mode or
     * updates the one already shown.
     */
    private boolean isForegroundStarted = false;
    /**
     * Static, and computed in onCreate. The same number, as a string, is the notification channel
     * ID, so initChannel and initNotification must both read the value set there.
     */
    private static int mAudioNotificationID = 1;
    private SleepManager mSleepManager = null;

    /**
     * Mode chosen by the last switchOutputMode, or set back to streaming by resetAll. Each status
     * listener compares against it to drop events from controllers that are not active.
     */
    private int mOutputMode = OUTPUTMODE_STREAMING;
    /**
     * Volume saved before ducking on a transient focus loss and restored when focus returns; -1
     * until the first duck.
     */
    private int mCurrentVolume = -1;
    /**
     * Whether this service holds audio focus right now; changeAudioFocus uses it to skip duplicate
     * requests and duplicate releases.
     */
    private boolean mHasAudioFocus = false;

    private AudioPlayerController mAudioPlayerCtrl = null;
    private MusicRemoteController mMusicRemoteCtrl = null;
    private DmcController mDmcController = null;
    private ChromecastController mChromecastController = null;
    private BluetoothController mBluetoothController = null;
    private Handler mHandlerCallback = null;
    private Context mContext = null;
    /**
     * The active controller. Every delegating method below acts on it and returns a default (0,
     * false, an empty string or an empty list) when it is null.
     */
    private MusicPlayerInterface mPlayerCtrl = null;
    private AudioNoisyEventReceiver mAudioNoisyEventReceiver = null;
    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLock = null;
    private MediaButtonIntentReceiver mBtnReceiver = null;

    private Thread mCheckMediaSessionStatusThread = null;
    private Thread mUpdateWatchPlayStatusThread = null;
    private Handler mSaveNowPlayingListHandler = new Handler();

    /**
     * Last server read from the API. doSaveNowPlayingList keys its preferences by this server's
     * unique ID, and the last known server is kept when the API has none.
     */
    private QCL_Server mServer = null;

    /**
     * Built only on Froyo or later. On older releases it stays null and changeAudioFocus passes
     * that null to the AudioManager calls.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = QCL_AndroidVersion.isFroyoOrLater() ?
            createOnAudioFocusChangeListener() : null;

    private static AudioPlayerService sInstance = null;

    /**
     * The running service, as its onCreate registered it; null while none runs.
     */
    static synchronized AudioPlayerService getInstance() {
        return sInstance;
    }

    /**
     * Media-browser clients, identified by the MediaBrowserService action, get their binder from
     * AndroidAutoService. Every other bind gets ServiceBinder, which lets callers reach this
     * service's public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Initialized together with the instance, so it is already set by the time onBind can run.
     */
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Sets the service up in a fixed order: notification ID and channel, accelerometer, sleep
     * manager, the three controllers created up front, streaming as the first output, status
     * listeners and handler hooks, and finally the receivers, locks, media session and watch
     * listener. The Bluetooth and DMC controllers are not built here; switchOutputMode or
     * connectDevice creates them on demand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Published at the start of setup, so getInstance returns this object from here on, even
        // before the remaining steps have run.
        sInstance = this;

        // Must be assigned before initChannel runs below, because the channel ID is taken from
        // this value.
        mAudioNotificationID = CommonResource.generateNotificationID(getApplication().getPackageName() + "audio");
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        // the headset control the player turns on and off (checkHeadsetControlOnOff) needs a context
        HeadsetControlManager.getSingletonObject().init(this);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//After Android 8.0.0 ( API 26 ),use the Notification Channel
            initChannel(nm, this);
        }
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        // registerListener returns false when the device has no accelerometer; in that case the
        // listener is removed again, so nothing stays registered.
        boolean accelSupported = sensorMgr.registerListener(this,
                SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);

        if (!accelSupported) {
            // no accelerometer on this device
            sensorMgr.unregisterListener(this,
                    SensorManager.SENSOR_ACCELEROMETER);
        }

        // The sleep manager is shared through SleepManagerSingleton. create runs only when the
        // manager does not exist yet and mContext has been set, and it receives
        // mSleepHandlerMessage, whose message 1 pauses playback.
        mSleepManager = SleepManagerSingleton.getSleepManager();
        if (!mSleepManager.isCreated())
            if (mContext != null)
                mSleepManager.create(mContext, mSleepHandlerMessage);

        mAudioPlayerCtrl = new AudioPlayerController(getApplicationContext());
        mMusicRemoteCtrl = new MusicRemoteController(getApplicationContext());

        mChromecastController = new ChromecastController(getApplicationContext());

        // Runs the full switch with default device info. This deinitializes every controller and
        // makes mAudioPlayerCtrl the active one with the error listener attached; the status
        // listeners are attached only in the lines that follow.
        switchOutputMode(OUTPUTMODE_STREAMING, new OutputDeviceInfo());

        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
        }

        if (mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.setPlayerStatusListener(mMusicRemoteCtrlStatusListener);
        }

        if (mChromecastController != null) {
            // The Chromecast controller shares the local player's status listener, and that
            // listener accepts events in both streaming and Chromecast modes.
            mChromecastController.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
        }

        // Start with local playback
        mPlayerCtrl = mAudioPlayerCtrl;

        // Sends controller handler messages to serviceHandlerCallback. Only the controllers that
        // exist at this point get the handler.
        setInternalHandlerCallback();

        // The transfer HTTP server is started on a separate thread with the server ID captured
        // now; onDestroy calls the same method with false.
        final String serverId = mMusicStationAPI != null ? mMusicStationAPI.getServerId() : "";
        Thread thread = new Thread() {
            @Override
            public void run() {
                CommonResource.startTransferHttpServer(AudioPlayerService.this, true, serverId);
            }
        };
        thread.start();

        // Receives AUDIO_BECOMING_NOISY broadcasts until onDestroy unregisters it.
        mAudioNoisyEventReceiver = new AudioNoisyEventReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mAudioNoisyEventReceiver, intentFilter);

        // Both locks are only created here. They are acquired and released through switchWakeLock
        // and switchWifiLock as playback starts and stops.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "AudioPlayerService Wake lock for audio player");

        mWifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                "AudioPlayerService Wifi lock for audio player");

        // The media session must exist before its token is handed to AndroidAutoService below;
        // MediaButtonIntentReceiver is the class it is given for media-button handling.
        MediaSessionHelper.getInstance().initializeSession(this, MediaButtonIntentReceiver.class);
        // Read again so that setUIActivity gets the current server; mServer stays null when the
        // API has none.
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mMusicStationAPI != null && mMusicStationAPI.getServer() != null) {
            mServer = mMusicStationAPI.getServer();
        }
        MediaSessionHelper.getInstance().setUIActivity(AudioPlayerActivity.class, this, mServer);
        setSessionToken(MediaSessionHelper.getInstance().getMediaSession().getSessionToken());
        //try to delete data first
        new DeleteDataItemThread(this).start();
        // From here on, watch messages reach mWatchMessageReceived until onDestroy removes the
        // listener.
        Wearable.getMessageClient(this).addListener(mWatchMessageReceived);
    }

    /**
     * Tears the service down. The transfer server is stopped on a background thread, but the watch
     * data cleanup uses run() rather than start(), so onDestroy waits for it. Stopping the
     * progress ticker sends one last progress update before the controllers are released.
     */
    @Override
    public void onDestroy() {
        sInstance = null;

        final String serverId = mMusicStationAPI != null ? mMusicStationAPI.getServerId() : "";
        Thread thread = new Thread() {
            @Override
            public void run() {
                CommonResource.startTransferHttpServer(AudioPlayerService.this, false, serverId);
            }
        };
        thread.start();

        Log.i(TAG, "onDestroy() call DeleteData");
        new DeleteDataItemThread(this).run();
        // Passing false removes any pending progress tick and sends one final progress status to
        // the listeners.
        doUpdatePlayProgress(false);

        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this,
                    SensorManager.SENSOR_ACCELEROMETER);
            sensorMgr = null;
        }

        internalControllerRelease();
        // Automatically turn off headset controller
        HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(false);
        mSleepManager.destroy();
        // Removes the notification and gives up audio focus and both locks before the media
        // session is released.
        stoppingForground();
        MediaSessionHelper.getInstance().release();
        unregisterReceiver(mAudioNoisyEventReceiver);
        Wearable.getMessageClient(this).removeListener(mWatchMessageReceived);
        super.onDestroy();
    }

    /**
     * Turns start intents into player calls. Each command is recognized either by the CMD_NAME
     * extra or by the intent action, so notification buttons (actions) and other senders (extras)
     * share one path. Commands are ignored while no controller is active. START_REDELIVER_INTENT
     * asks the system to deliver the last intent again if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent is not handled, and the same redelivery mode is returned.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }

        String action = intent.getAction();
        String cmd = intent.getStringExtra(AudioPlayerService.CMD_NAME);

        if (mPlayerCtrl != null) {
            if (AudioPlayerService.CMD_NEXT.equals(cmd) || AudioPlayerService.ACTION_NEXT.equals(action)) {
                mPlayerCtrl.next();
                // Every command that can start playback also takes audio focus and sends message
                // 2, which starts the sleep timer when sleep mode is on and the timer is not
                // already running.
                changeAudioFocus(true);
                mSleepHandlerMessage.sendEmptyMessage(2);
            } else if (AudioPlayerService.CMD_PREVIOUS.equals(cmd) || AudioPlayerService.ACTION_PREVIOUS.equals(action)) {
                mPlayerCtrl.previous();
                changeAudioFocus(true);
                mSleepHandlerMessage.sendEmptyMessage(2);
            } else if (AudioPlayerService.CMD_TOGGLE_PLAY_PAUSE.equals(cmd) || AudioPlayerService.ACTION_PLAY_PAUSE.equals(action)) {
                // Pausing keeps audio focus. Focus is released only by stop, stoppingForground or
                // a permanent focus loss.
                if (mPlayerCtrl.isPlaying()) {
                    mPlayerCtrl.pause();
                } else {
                    mPlayerCtrl.play();
                    changeAudioFocus(true);
                    mSleepHandlerMessage.sendEmptyMessage(2);
                }
            } else if (AudioPlayerService.CMD_PAUSE.equals(cmd)) {
                mPlayerCtrl.pause();
            } else if (AudioPlayerService.CMD_PLAY.equals(cmd)) {
                // Unlike the toggle, CMD_PLAY does nothing while the player is already playing, so
                // focus and the sleep timer stay as they are.
                if (!mPlayerCtrl.isPlaying()) {
                    mPlayerCtrl.play();
                    changeAudioFocus(true);
                    mSleepHandlerMessage.sendEmptyMessage(2);
                }
            } else if (AudioPlayerService.CMD_STOP.equals(cmd) || AudioPlayerService.ACTION_STOP.equals(action)) {
                mPlayerCtrl.stop();
                // Besides stopping the controller, this removes the notification and releases
                // focus and the wake and Wi-Fi locks.
                stoppingForground();
            } else if (AudioPlayerService.CMD_CLEAR_NOWPLAYING_LIST.equals(cmd) || AudioPlayerService.ACTION_CLEAR_NOWPLAYING_LIST.equals(action)) {
                // Runs before clearPlaylist, so the entries written to preferences are the queue
                // as it stood just before it was emptied; true selects the save branch rather than
                // the remove branch.
                doSaveNowPlayingList(true);
                mPlayerCtrl.clearPlaylist();
                // Sends status 14 through the local player's status listener. In streaming or
                // Chromecast mode the UI listeners receive it. In every mode the listener then
                // refreshes the queue and rebuilds or removes the notification, based on the
                // controller's own status.
                hideMiniPlayer();
                stoppingForground();
            } else if (AudioPlayerService.CMD_VOLUME_DOWN.equals(cmd)){
                mPlayerCtrl.volumeDown();
            } else if (AudioPlayerService.CMD_VOLUME_UP.equals(cmd)){
                mPlayerCtrl.volumeUp();
            }
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * Makes outputMode the active target. First every existing controller is deinitialized and
     * loses its error listener, and remote mode on the API is turned off. Then the branch for the
     * new mode sets device info, attaches mAudioErrorListener, calls initStatus and points
     * mPlayerCtrl at that controller. An unlisted mode, or a matching controller that is null,
     * runs the teardown but leaves mPlayerCtrl where it was. The mode is stored first, so the
     * status listeners filter by the new value while the teardown runs.
     */
    public void switchOutputMode(int outputMode, OutputDeviceInfo deviceInfo) {
        mOutputMode = outputMode;

        // Switching might take time.
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        // Deinitialize the current player
        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.deinitStatus();
            mAudioPlayerCtrl.setErrorListener(null);
        }

        // Deinitialize remote controller
        if (mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.deinitStatus();
            mMusicRemoteCtrl.setErrorListener(null);
        }
        if (mMusicStationAPI != null) {
            mMusicStationAPI.setMusicRemoteMode(false);
        }

        // Deinitialize DMC device
        if (mDmcController != null) {
            mDmcController.deinitStatus();
            mDmcController.setErrorListener(null);
            // The DMC controller is dropped here, while the other controllers are kept and reused.
            mDmcController = null;
        }

        if (mChromecastController != null) {
            mChromecastController.deinitStatus();
            mChromecastController.setErrorListener(null);
        }

        if (mBluetoothController != null) {
            mBluetoothController.deinitStatus();
            mBluetoothController.setErrorListener(null);
        }


        ////////////////////////////////////////////////
        // Switch to the specified output mode
        switch (outputMode) {
            case OUTPUTMODE_NAS_AUDIO_OUTPUT:
            case OUTPUTMODE_NAS_ANALOG:
            case OUTPUTMODE_NAS_USB: {
                if (mMusicRemoteCtrl != null) {
                    // Only the analog and USB NAS outputs call setDeviceInfo; plain NAS audio
                    // output skips it.
                    if (outputMode == OUTPUTMODE_NAS_ANALOG
                            || outputMode == OUTPUTMODE_NAS_USB)
                        mMusicRemoteCtrl.setDeviceInfo(deviceInfo.getRenderDeviceID(), deviceInfo.getRenderDeviceType());
                    mMusicRemoteCtrl.setErrorListener(mAudioErrorListener);
                    mMusicRemoteCtrl.initStatus();
                    mPlayerCtrl = mMusicRemoteCtrl;
                }

                // Remote mode on the API is switched back on only for these NAS outputs, after
                // every switch above turned it off.
                if (mMusicStationAPI != null)
                    mMusicStationAPI.setMusicRemoteMode(true);
            }
            break;

            case OUTPUTMODE_DMC_DEVICE_DLNA:
            case OUTPUTMODE_DMC_DEVICE_AIRPLAY:
            case OUTPUTMODE_NAS_ALSA_HDMI:
            case OUTPUTMODE_NAS_CHROMECAST:
            case OUTPUTMODE_NAS_ALSA_USB:
            case OUTPUTMODE_NAS_ALSA_ANALOG: {
                if(mDmcController == null) {
                    mDmcController = new DmcController(this, deviceInfo.getRenderDeviceID(), deviceInfo.getRenderDeviceType());
                } else {
                    mDmcController.setDeviceInfo(deviceInfo.getRenderDeviceID(), deviceInfo.getRenderDeviceType());
                }
                if (mDmcController != null) {
                    mDmcController.setErrorListener(mAudioErrorListener);
                    mDmcController.initStatus();
                    // The DMC controller gets its status listener here rather than in onCreate,
                    // because it is created in this branch.
                    mDmcController.setPlayerStatusListener(mDmcCtrlStatusListener);
                    mPlayerCtrl = mDmcController;
                }
            }
            break;

            case OUTPUTMODE_STREAMING: {
                if (mAudioPlayerCtrl != null) {
                    mAudioPlayerCtrl.setErrorListener(mAudioErrorListener);
                    mAudioPlayerCtrl.initStatus();
                    mPlayerCtrl = mAudioPlayerCtrl;
                }
            }
            break;

            case OUTPUTMODE_CHROMECAST: {
                if (mChromecastController != null) {
                    mChromecastController.setErrorListener(mAudioErrorListener);
                    mChromecastController.initStatus();
                    mPlayerCtrl = mChromecastController;
                }
            }
            break;
        // The Bluetooth controller is kept across switches. When it already exists, only its
        // adapter and device IDs are replaced.
        case OUTPUTMODE_NAS_BLUETOOTH: {
            if(mBluetoothController ==null)
                mBluetoothController =new BluetoothController(getApplicationContext(),deviceInfo.getRenderAdapterID(),deviceInfo.getRenderDeviceID());
            else
                mBluetoothController.setDeviceInfo(deviceInfo.getRenderAdapterID(),deviceInfo.getRenderDeviceID());

            if (mBluetoothController != null) {
                mBluetoothController.setErrorListener(mAudioErrorListener);
                mBluetoothController.initStatus();
                mBluetoothController.setPlayerStatusListener(mBluetoothCtrlStatusListener);
                mPlayerCtrl = mBluetoothController;
            }
        }
            break;
            default:
                break;
        }

        // Progress update, then the current status
        doOnPlayerStatusChanged(13);
        // Listeners first get a progress update (13) and then the new controller's current status,
        // so both position and play state refresh for the new target. A current status of 1 also
        // starts the progress ticker.
        doOnPlayerStatusChanged(getCurrentPlayerStatus());
    }

    public int getOutputMode() {
        return mOutputMode;
    }

    /**
     * Only audio focus is released here. The notification and the locks are left for the status
     * callbacks to handle.
     */
    public void stop() {
        if (mPlayerCtrl != null)
            mPlayerCtrl.stop();
        changeAudioFocus(false);

        DebugLog.log("status: Stop");
    }
    
    public boolean isPlaying() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.isPlaying();
        }
        return false;    	
    }
    
    /**
     * Stops the controller for the given mode whether or not it is the active one, using the same
     * mode grouping as switchOutputMode. Audio focus is left unchanged, and an unlisted mode only
     * logs.
     */
    public void stop(int outputMode) {
        if (outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null)
                mAudioPlayerCtrl.stop();
        } else if (outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT ||
                outputMode == OUTPUTMODE_NAS_ANALOG ||
                outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null)
                mMusicRemoteCtrl.stop();
        } else if (outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST ||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null)
                mDmcController.stop();
        } else if (outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if (mBluetoothController != null) {
                mBluetoothController.stop();
            }
        } else if (outputMode == OUTPUTMODE_CHROMECAST) {
            if (mChromecastController != null) {
                mChromecastController.stop();
            }
        }

        DebugLog.log("status: Stop outputMode: " + outputMode);
    }

    /**
     * After the controller is updated, the media session gets a custom-action state built from the
     * new shuffle mode and the controller's current repeat mode. Nothing is sent while no
     * controller is active.
     */
    public void setShuffleMode(int shuffleMode) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.setShuffleMode(shuffleMode);
            MediaSessionHelper mSessionHelper = MediaSessionHelper.getInstance();
            mSessionHelper.updatePlayerState(mSessionHelper.makeCustomActionState(this, null, shuffleMode, getRepeatMode()));
        }
    }

    /**
     * Queries mAudioPlayerCtrl directly, even while another output is active.
     */
    public boolean isPlayingLocally() {
        if (mAudioPlayerCtrl != null) {
            return mAudioPlayerCtrl.isPlaying();
        }
        return false;
    }

    /**
     * Pauses the local player only, without touching audio focus or the active controller.
     */
    public void pauseLocally() {
        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.pause();
        }
    }

    /**
     * Mirrors setShuffleMode: the session state combines the current shuffle mode with the new
     * repeat mode.
     */
    public void setRepeatMode(int repeatMode) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.setRepeatMode(repeatMode);
            MediaSessionHelper mSessionHelper = MediaSessionHelper.getInstance();
            mSessionHelper.updatePlayerState(mSessionHelper.makeCustomActionState(this, null, getShuffleMode(), repeatMode));
        }
    }

    /**
     * Adds a UI listener once; null is ignored and duplicates are skipped. Each listener receives
     * every status passed through doOnPlayerStatusChanged and every argument passed through
     * notifyPlayerStatusChange.
     */
    public void setOnPlayerStatusChangeListener(AudioPlayerStatusListener listener) {
        if (listener != null) {
            synchronized(mPlayerStatusListenerList) {
                if (!mPlayerStatusListenerList.contains(listener)) {
                    mPlayerStatusListenerList.add(listener);
                }
            }
            DebugLog.log("AudioPlayerService" + "Successfully added the new AudioPlayerStatusListener listener");
        }
    }

    public void removePlayerStatusChangeListener(AudioPlayerStatusListener listener) {
        if (listener != null) {
            synchronized(mPlayerStatusListenerList) {
                mPlayerStatusListenerList.remove(listener);
            }
        }
    }

    /**
     * Adds to a set, so registering the same listener twice keeps a single entry. doOnAudioError
     * calls every listener registered here.
     */
    public void setOnAudioErrorListener(AudioErrorListener listener) {
        if (listener != null) {
            synchronized(mAudioErrorListenerList) {
                mAudioErrorListenerList.add(listener);
            }
            DebugLog.log("AudioPlayerService" + "Successfully added the new Audio Error Listener");
        }
    }

    public void removeAudioErrorListener(AudioErrorListener listener) {
        if (listener != null) {
            synchronized(mAudioErrorListenerList) {
                mAudioErrorListenerList.remove(listener);
            }
        }
    }

    /**
     * Returns the controller's seek result, or -1 when no controller is active. Whatever the
     * result, listeners get a progress update and the session and watch get the current status.
     */
    public int seek(int position) {
        int result = -1;

        if (mPlayerCtrl != null) {
            result = mPlayerCtrl.seek(position);
        }

        // Inform the status change manually.
        doOnPlayerStatusChanged(13/*PlayerStatus.PLAYER_STATUS_PROGRESS_UPDATE*/);

        updateRemotePlaybackStatus(getCurrentPlayerStatus());

        return result;
    }

    /**
     * Like the other play paths, it takes audio focus after delegating and sends message 2 to arm
     * the sleep timer. Without a controller nothing happens.
     */
    public void playPrevious() {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.previous();
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    public void playNext() {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.next();
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    public void playFile(QCL_AudioEntry item) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.play(item);
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    public void play() {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.play();
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    /**
     * Leaves audio focus and the sleep timer as they are. The locks are released when the
     * resulting pause status reaches updateForegroundStatues.
     */
    public void pause() {
        if (mPlayerCtrl != null)
            mPlayerCtrl.pause();
    }

    public boolean hasNext() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.hasNext();
        }
        return false;
    }

    public boolean hasPrevious() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.hasPrevious();
        }
        return false;
    }

    /**
     * Shuffle, repeat, duration and position all fall back to 0 when no controller is active.
     */
    public int getShuffleMode() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.getShuffleMode();
        }
        return 0;
    }

    public int getRepeatMode() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.getRepeatMode();
        }
        return 0;
    }

    public int getDuration() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns 0 without a controller. doOnPlayerStatusChanged treats 0 as a stop of the progress
     * ticker, and updateRemotePlaybackStatus maps it to STATE_NONE.
     */
    public int getCurrentPlayerStatus() {
        int status = 0;
        if (mPlayerCtrl != null) {
            status = mPlayerCtrl.getPlayerStatus();
        }
        return status;
    }

    /**
     * Returns an empty string rather than null when no file is current or the field is missing;
     * getArtistName, getFileName and getImagePath follow the same rule.
     */
    public String getAlbumName() {
        String title = "";
        QCL_AudioEntry item = getCurrentPlaybackFile();
        if (item != null && item.getAlbum() != null) {
            title = item.getAlbum();
        }
        return title;
    }

    public String getArtistName() {
        String title = "";
        QCL_AudioEntry item = getCurrentPlaybackFile();
        if (item != null && item.getArtist() != null) {
            title = item.getArtist();
        }
        return title;
    }

    /**
     * The title text comes from StringUtil.getAudioTitle, and the entry passed to it is null when
     * nothing is current.
     */
    public String getTitleName() {
        return StringUtil.getAudioTitle(getCurrentPlaybackFile());
    }

    public String getFileName() {
        String fileName = "";
        QCL_AudioEntry item = getCurrentPlaybackFile();
        if (item != null && item.getFileName() != null) {
            fileName = item.getFileName();
        }
        return fileName;
    }

    /**
     * True only when the entry's favorite field equals "1" exactly. A missing entry or a missing
     * field gives false.
     */
    public boolean isFavorite() {
        boolean isFavorites = false;
        QCL_AudioEntry item = getCurrentPlaybackFile();
        if (item != null && item.getFavorite() != null) {
            isFavorites = item.getFavorite().equals("1");
        }
        return isFavorites;
    }

    /**
     * Searches the active playlist linearly for the current file using equals. Duplicates report
     * the earliest index: with list [A, B, A] and A current, the result is 0. Returns -1 when the
     * list is null or empty, no file is current, or the list does not contain it.
     */
    public int getCurrentAudioIndex() {
        int result = -1;
        ArrayList<QCL_AudioEntry> playlist = null;
        QCL_AudioEntry currentAudio = null;

        if (mPlayerCtrl != null) {
            playlist = mPlayerCtrl.getPlaylist();
            currentAudio = mPlayerCtrl.getCurrentPlaybackFile();
        }

        if (playlist != null && playlist.size() > 0 && currentAudio != null) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).equals(currentAudio)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Clears the active controller's playlist, then deletes the watch data items for the playing
     * list and the playback status. The deletion runs on the calling thread because run() is used
     * instead of start().
     */
    public void clearPlaylist() {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.clearPlaylist();
        }
        new DeleteDataItemThread(this, "/music_playing_list_path", "/music_playback_status").run();
    }

    /**
     * Clears the playlist of the controller chosen by mode, active or not, and leaves the watch
     * data untouched.
     */
    public void clearPlaylist(int outputMode) {
        if (outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null)
                mAudioPlayerCtrl.clearPlaylist();
        } else if (outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT ||
                outputMode == OUTPUTMODE_NAS_ANALOG ||
                outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null)
                mMusicRemoteCtrl.clearPlaylist();
        } else if (outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST ||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null)
                mDmcController.clearPlaylist();
        } else if (outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if (mBluetoothController != null) {
                mBluetoothController.clearPlaylist();
            }
        } else if (outputMode == OUTPUTMODE_CHROMECAST) {
            if (mChromecastController != null) {
                mChromecastController.clearPlaylist();
            }
        }
    }

    public String getImagePath() {
        String imagePath = "";
        QCL_AudioEntry item = getCurrentPlaybackFile();
        if (item != null && item.getImagePath() != null) {
            imagePath = item.getImagePath();
        }
        return imagePath;
    }

    public QCL_AudioEntry getCurrentFile() {
        return getCurrentPlaybackFile();
    }

    /**
     * A null item is only logged. With a valid item and an active controller, the item plays,
     * focus is taken and the sleep timer is armed.
     */
    public void play(QCL_AudioEntry item) {
        if (item != null) {
            if (mPlayerCtrl != null) {
                mPlayerCtrl.play(item);
                changeAudioFocus(true);
                mSleepHandlerMessage.sendEmptyMessage(2);
            }
        } else {
            DebugLog.log("play(): file item is null");
        }
    }

    /**
     * requestOption is passed to the controller unchanged; otherwise this behaves like
     * play(QCL_AudioEntry).
     */
    public void play(QCL_AudioEntry item, int requestOption) {
        if (item != null) {
            if (mPlayerCtrl != null) {
                mPlayerCtrl.play(item, requestOption);
                changeAudioFocus(true);
                mSleepHandlerMessage.sendEmptyMessage(2);
            }
        } else {
            DebugLog.log("play(): file item is null");
        }
    }

    /**
     * For a real item, the session metadata is built and applied on the main looper through a
     * one-shot handler; that handler also updates the artwork and records the entry as the last
     * one shown. A null item instead clears the metadata right away on the calling thread, using a
     * builder made from null.
     */
    private void updateRemoteMetaData(final QCL_AudioEntry item) {
        final MediaSessionHelper helper = MediaSessionHelper.getInstance();
        if (item != null) {
            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    MediaMetadataCompat.Builder builder = helper.makeMetaDataBuilder(item);
                    if (builder != null) {
                        helper.updateMetaData(builder.build());
                        helper.updateMetadataImage(getApplicationContext(),item, builder);
                    }
                    helper.setLastAudioEntry(item);
                    return true;
                }
            }).sendEmptyMessage(0);

        } else {
            helper.updateMetaData(helper.makeMetaDataBuilder(null).build());
        }
    }
    /**
     * Both the media session queue and the watch receive the current queue; the watch copy is sent
     * on its own thread.
     */
    private void updateRemoteQueue(){
        MediaSessionHelper mSessionHelper = MediaSessionHelper.getInstance();
        mSessionHelper.updateQueue(getApplicationContext(), getQueue());
        new SendListToWatchThread(getApplicationContext(), "/music_playing_list_path", getQueue()).start();
    }

    /**
     * The new volume is also sent to the watch on the "/music_volume" path as a decimal string, so
     * 7 is sent as "7".
     */
    public void setVolume(int volume) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.setVolume(volume);
            new SendMessageThread(this, "/music_volume", Long.toString(volume)).start();
        }
    }

    /**
     * Negative values from the controller are raised to 0, so -1 is reported as 0.
     */
    public int getCurrentVolume() {
        int currentVolume = 0;

        if (mPlayerCtrl != null) {
            currentVolume = mPlayerCtrl.getCurrentVolume();
        }

        if(currentVolume < 0){
            currentVolume = 0;
        }
        return currentVolume;
    }

    public int getMaxVolume(){
        int maxVloume = 0;
        if (mPlayerCtrl != null) {
            maxVloume = mPlayerCtrl.getMaxVolume();
        }
        return maxVloume;
    }

    /**
     * Stores the UI handler that serviceHandlerCallback forwards controller messages to. With
     * null, those messages are dropped.
     */
    public void setHandlerCallback(Handler handlerCallback) {
        mHandlerCallback = handlerCallback;
    }

    /**
     * Adds items to the active playlist without starting playback, taking focus or arming the
     * sleep timer.
     */
    public void enqueue(ArrayList<QCL_AudioEntry> audioList, int requestOption) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.addPlaylistItems(audioList, requestOption);
        }
    }

    /**
     * Replaces the playlist and starts currentItem, then takes audio focus and arms the sleep
     * timer.
     */
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> audioList, QCL_AudioEntry currentItem, int requestOption) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.changePlaylistAndPlay(audioList, currentItem, requestOption);
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    /**
     * A null or empty list skips the controller, but the session queue and the watch are refreshed
     * in every case.
     */
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> deleteList) {
        if (deleteList != null && deleteList.size() > 0) {
            if (mPlayerCtrl != null) {
                mPlayerCtrl.deletePlaylistItems(deleteList);
            }
        }
        updateRemoteQueue();
    }

    /**
     * Locks on the service instance around the read. Without a controller it returns a new empty
     * list rather than null.
     */
    public ArrayList<QCL_AudioEntry> getQueue() {
        synchronized (this) {
            ArrayList<QCL_AudioEntry> result = new ArrayList<QCL_AudioEntry>();
            if (mPlayerCtrl != null) {
                result = mPlayerCtrl.getPlaylist();
            }
            return result;
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    /**
     * Detects shakes from the accelerometer. For each accepted sample, speed is the change in
     * x+y+z since the previous accepted sample, divided by the milliseconds elapsed and multiplied
     * by 10000. For example, a change of 40 over 200 ms gives 40 / 200 * 10000 = 2000, which is
     * above the 1500 threshold. When the shaker setting is on, every second shake triggers an
     * action.
     */
    @Override
    public void onSensorChanged(int sensor, float[] values) {
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {

            long curTime = System.currentTimeMillis();
            // only allow one update every 150ms.
            if ((curTime - lastUpdate) > 150) {
                // On the first sample lastUpdate is -1, so diffTime is the whole clock value and
                // the computed speed is close to zero; the first reading therefore cannot count as
                // a shake.
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                x = values[SensorManager.DATA_X];
                y = values[SensorManager.DATA_Y];
                z = values[SensorManager.DATA_Z];
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed > SHAKE_THRESHOLD) {
                    // shake detected
                    DebugLog.log("sensorshake detected w/ speed: " + speed);
                    mShakerCount += 1;
                    if (SystemConfig.MUSIC_SHAKER) {
                        // Acting only on even counts means two shakes are needed per action, after
                        // which the counter goes back to 0.
                        if (mShakerCount % 2 == 0) {
                            mShakerCount = 0;
                            final ArrayList<QCL_AudioEntry> audioList = new ArrayList<QCL_AudioEntry>();
                            // Shakes act only while the local player is playing. A non-empty local
                            // playlist skips to the next track, and an empty one starts a fetch of
                            // a random list.
                            if (mAudioPlayerCtrl != null && mAudioPlayerCtrl.isPlaying()) {
                                audioList.addAll(mAudioPlayerCtrl.getPlaylist());

                                if (audioList.size() <= 0) {
                                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                                    // mShakerThreadRunning is checked here and set by the fetch
                                    // thread, so only one fetch runs at a time.
                                    if (mMusicStationAPI != null && !mShakerThreadRunning) {
                                        // Created on the thread that runs onSensorChanged. It acts
                                        // only when a message is handled on the main looper;
                                        // message 0 plays the first fetched entry and sends
                                        // notifyChange 65536 to the listeners.
                                        final Handler mShakerHandler = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                                    switch (msg.what) {
                                                        case 0:
                                                            if (audioList.size() > 0) {
                                                                play(audioList.get(0));
                                                                // queue changed
                                                                notifyPlayerStatusChange(65536);
                                                                DebugLog.log("playAudio() and notifyChange(NOTIFY_QUEUE_CHANGED)");
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }

                                            }
                                        };

                                        // Tries up to three times, with timeouts of 120000, 180000
                                        // and 240000 ms. On the first call that returns 0, the
                                        // fetched entries are added to the local player with
                                        // option 2 and the handler is told to play the first one.
                                        // If all three attempts fail, nothing plays.
                                        Thread shakerThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mShakerThreadRunning = true;
                                                int retryTime = 3;
                                                int initialTimeout = 120000;
                                                int timeout = initialTimeout;
                                                DebugLog.log("mMusicStationAPI.getRandomList");
                                                for (int i = 0; i < retryTime; i++, timeout += 60000) {
                                                    if (mMusicStationAPI.getRandomList(audioList, 4, 20, timeout) == 0) {
                                                        mAudioPlayerCtrl.addPlaylistItems(audioList, 2);
                                                        mShakerHandler.sendEmptyMessage(0);
                                                        break;
                                                    }
                                                }
                                                mShakerThreadRunning = false;
                                            }
                                        });

                                        shakerThread.start();
                                    }
                                } else {
                                    mAudioPlayerCtrl.next();
                                }
                            }

                        }
                    }
                }

                // The previous readings are updated only for accepted samples, so each speed is
                // measured against the last sample that passed the 150 ms gate.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    /**
     * Forwards the status and item to the active controller's changeAudioListData; nothing happens
     * without a controller.
     */
    public void changeAudioListStatus(int status, QCL_AudioEntry item) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.changeAudioListData(status, item);
        }
    }

    public void reset() {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.reset();
        }
    }

    /**
     * Resets the controller chosen by mode, whether or not it is active; an unlisted mode does
     * nothing.
     */
    public void reset(int outputMode) {
        if (outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null)
                mAudioPlayerCtrl.reset();
        } else if (outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT ||
                outputMode == OUTPUTMODE_NAS_ANALOG ||
                outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null)
                mMusicRemoteCtrl.reset();
        } else if (outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST ||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null)
                mDmcController.reset();
        } else if (outputMode == OUTPUTMODE_CHROMECAST) {
            if (mChromecastController != null) {
                mChromecastController.reset();
            }
        } else if (outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if (mBluetoothController != null) {
                mBluetoothController.reset();
            }
        }
    }

    /**
     * Resets every controller that exists and stores streaming as the mode; mPlayerCtrl itself is
     * not reassigned here.
     */
    public void resetAll() {
        mOutputMode = OUTPUTMODE_STREAMING;
        if (mAudioPlayerCtrl != null)
            mAudioPlayerCtrl.reset();
        if (mMusicRemoteCtrl != null)
            mMusicRemoteCtrl.reset();
        if (mDmcController != null)
            mDmcController.reset();
        if (mChromecastController != null)
            mChromecastController.reset();
        if (mBluetoothController != null)
            mBluetoothController.reset();
    }

    /**
     * Returned by onBind to clients that are not media browsers; getService hands them the running
     * service instance.
     */
    public class ServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /*
     * It is a callback for any status change within the audio player
     */
    private AudioPlayerStatusListener mAudioPlayerCtrlStatusListener = new AudioPlayerStatusListener() {
        // Receives status from the local and Chromecast controllers, and the other controllers'
        // listeners also call it. It notifies UI listeners only in streaming or Chromecast mode;
        // the other listeners do that themselves before calling in, so no status reaches the UI
        // twice. In every mode it then updates the session and the notification.
        @Override
        public void onPlayerStatusChanged(int status) {
            if (mOutputMode == OUTPUTMODE_STREAMING || mOutputMode == OUTPUTMODE_CHROMECAST) {
                doOnPlayerStatusChanged(status);
            }

            // Update Android Auto
            if (mPlayerCtrl != null) {
                // Because of operator precedence, this reads as (status is neither 0 nor 3) or
                // (queue not empty). With status 3 and an empty queue, the else branch removes the
                // notification and clears the session metadata. With status 0 and songs queued,
                // the first branch runs, and initNotification, which reads the controller's own
                // status, returns null if that status is 0, so the notification is removed anyway.
                if (status != 0 && status != 3 || mPlayerCtrl.getPlaylist().size() > 0) {
                    //There are song for playing in playing queue.
                    if (status == 1) {
                        if (mPlayerCtrl != null) {
                            QCL_AudioEntry fileItem = mPlayerCtrl.getCurrentPlaybackFile();
                            updateRemoteMetaData(fileItem);
                        }
                    }
                    updateRemoteQueue();
                    updateForegroundStatues(status);
                } else {
                    //There are no song for paying in play queue.
                    stoppingForground();
                    updateRemoteMetaData(null);
                }
            }
        }

        // notifyChange arguments reach the UI listeners only while streaming or Chromecast output
        // is active.
        @Override
        public void notifyChange(int arg) {
            if (mOutputMode == OUTPUTMODE_STREAMING || mOutputMode == OUTPUTMODE_CHROMECAST) {
                notifyPlayerStatusChange(arg);
            }
        }
    };

    private AudioPlayerStatusListener mMusicRemoteCtrlStatusListener = new AudioPlayerStatusListener() {
        // Accepts events only in the three NAS remote modes. It notifies the UI listeners itself
        // and then hands the status to the local listener, which skips its own UI dispatch in
        // these modes and handles the session and notification updates.
        @Override
        public void onPlayerStatusChanged(int status) {
            if (mOutputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT || mOutputMode == OUTPUTMODE_NAS_ANALOG || mOutputMode == OUTPUTMODE_NAS_USB) {
                doOnPlayerStatusChanged(status);
                mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(status);
            }
        }

        @Override
        public void notifyChange(int arg) {
            if (mOutputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT || mOutputMode == OUTPUTMODE_NAS_ANALOG || mOutputMode == OUTPUTMODE_NAS_USB) {
                notifyPlayerStatusChange(arg);
            }
        }
    };

    /*
     * It is a callback for any audio error
     */
    private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {
        // Installed on whichever controller switchOutputMode activates; returns whether any
        // registered error listener handled the error.
        @Override
        public boolean onAudioError(int what, int extra) {
            return doOnAudioError(what, extra);
        }
    };

    private AudioPlayerStatusListener mDmcCtrlStatusListener = new AudioPlayerStatusListener() {
        // Follows the same pattern as the remote listener, for the six DMC modes.
        @Override
        public void onPlayerStatusChanged(int status) {
            if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                    mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                    mOutputMode == OUTPUTMODE_NAS_ALSA_ANALOG ||
                    mOutputMode == OUTPUTMODE_NAS_ALSA_USB ||
                    mOutputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                    mOutputMode == OUTPUTMODE_NAS_CHROMECAST) {
                doOnPlayerStatusChanged(status);
                mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(status);
            }
        }

        @Override
        public void notifyChange(int arg) {
            if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                    mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                    mOutputMode == OUTPUTMODE_NAS_ALSA_ANALOG ||
                    mOutputMode == OUTPUTMODE_NAS_ALSA_USB ||
                    mOutputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                    mOutputMode == OUTPUTMODE_NAS_CHROMECAST) {
                notifyPlayerStatusChange(arg);
            }
        }
    };

    private AudioPlayerStatusListener mBluetoothCtrlStatusListener = new AudioPlayerStatusListener() {
        // Follows the same pattern, for the Bluetooth mode only.
        @Override
        public void onPlayerStatusChanged(int status) {
            if (mOutputMode == OUTPUTMODE_NAS_BLUETOOTH) {
                doOnPlayerStatusChanged(status);
                mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(status);
            }
        }

        @Override
        public void notifyChange(int arg) {
            if (mOutputMode == OUTPUTMODE_NAS_BLUETOOTH) {
                notifyPlayerStatusChange(arg);
            }
        }
    };


    /**
     * Both readiness checks report false while no controller is active.
     */
    public boolean isNowPlayinglistReady() {
        boolean result = false;

        if (mPlayerCtrl != null) {
            result = mPlayerCtrl.isNowPlayinglistReady();
        }

        return result;
    }

    public boolean isPlayerStatusReady() {
        boolean result = false;

        if (mPlayerCtrl != null) {
            result = mPlayerCtrl.isPlayerStatusReady();
        }
        return result;
    }

    /**
     * onCreate checks the stored context before creating the sleep manager. Only an Activity
     * context is passed on to the Chromecast controller.
     */
    public void setContext(Context context) {
        mContext = context;
        if (context != null && context instanceof Activity) {
            if (mChromecastController != null) {
                mChromecastController.setContext(context);
            }
        }
    }

    /**
     * Reads the API fresh on each call and returns false when none is set.
     */
    public boolean isCloudlinkConnection() {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mMusicStationAPI != null)
            return mMusicStationAPI.isCloudlinkConnection();
        else
            return false;
    }

    public boolean canEnableChromecastFunction() {
        // TAS devices do not support the Chromecast function.
        if (QCL_BoxServerUtil.isTASDevice())
            return false;

        // Apart from the device check above, this is allowed only while the output mode is
        // streaming or Chromecast.
        if (mOutputMode == OUTPUTMODE_STREAMING || mOutputMode == OUTPUTMODE_CHROMECAST)
            return true;
        else
            return false;
    }

    /**
     * True only in streaming mode, and only when the local player reports that its current file
     * supports RTT; every other mode returns false.
     */
    public boolean isRTTPlayback() {
        if (mOutputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null) {
                QCL_AudioEntry item = mAudioPlayerCtrl.getCurrentPlaybackFile();
                return mAudioPlayerCtrl.isSupportRTT(item);
            }
        }

        return false;
    }

    /**
     * Goes straight to the local player, whatever output is active.
     */
    public void replayVlc(boolean playWhenReady, QCL_AudioEntry file, int seekPosition) {
        if (mAudioPlayerCtrl != null)
            mAudioPlayerCtrl.replayVlc(playWhenReady, file, seekPosition);
    }

    /**
     * Status 14 reaches the UI listeners only in streaming or Chromecast mode; in the other modes
     * only the queue and notification refresh.
     */
    public void hideMiniPlayer() {
        if (mAudioPlayerCtrlStatusListener != null)
            mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(14/*PlayerStatus.STATUS_HIDE_MINI_PLAYER*/);
    }

    /**
     * Calls initController on each controller that exists; the DMC and Bluetooth controllers are
     * skipped until they have been created.
     */
    public void initController() {
        if (mAudioPlayerCtrl != null)
            mAudioPlayerCtrl.initController();
        if (mMusicRemoteCtrl != null)
            mMusicRemoteCtrl.initController();
        if (mDmcController != null)
            mDmcController.initController();
        if (mChromecastController != null)
            mChromecastController.initController();
        if (mBluetoothController != null) {
            mBluetoothController.initController();
        }
    }

    /**
     * Builds the playback URL for a file. A remote entry whose path contains "http" uses the API's
     * play URL; anything else uses the local path from getLocalFileURL. If the local player
     * reports RTT support for the file, the transcode format is applied: an existing "&mode=dl" is
     * replaced, otherwise a suffix is appended. With format 0, "...&id=5&mode=dl" becomes
     * "...&id=5&tt=mp3". Returns an empty string when the file or the API is null.
     */
    public String getPlayUrl(QCL_AudioEntry file) {
        String fileURL = "";

        if (file != null) {
            mMusicStationAPI = CommonResource.getMusicStationAPI();
            if (mMusicStationAPI != null) {
                if (!file.isLocalFile() && file.getPath().contains("http")) {
                    fileURL = mMusicStationAPI.getPlayURL(file);
                } else {
                    fileURL = getLocalFileURL(file);
                }
                // Realtime transcode format: 0 = mp3, 1 = wav, 2 = original
                if (mAudioPlayerCtrl.isSupportRTT(file)) {
                    if (fileURL.contains("&mode=dl")) {
                        if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                            fileURL = fileURL.replace("&mode=dl", "&tt=mp3");
                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                            fileURL = fileURL.replace("&mode=dl", "&tt=wav");
                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                            fileURL = fileURL.replace("&mode=dl", "");
                        }
                    } else {
                        if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                            fileURL += "&tt=mp3";
                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                            fileURL += "&tt=wav";
                        } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                            fileURL += "";
                        }
                    }
                }
            }
        }

        return fileURL;
    }

    /**
     * Defaults to true when no controller is active, while most other queries here default to
     * false.
     */
    public boolean canSeek() {
        boolean result = true;
        if (mPlayerCtrl != null) {
            result = mPlayerCtrl.canSeek();
        }

        return result;
    }

    /**
     * Connects the controller for the given mode using empty IDs. The exception is Bluetooth: its
     * controller is created on first use, and it receives the adapter and device IDs only when the
     * device type is "Nas bluetooth device"; any other type connects with empty IDs.
     */
    public void connectDevice(int outputMode, OutputDeviceInfo deviceInfo) {
        if (outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null)
                mAudioPlayerCtrl.connectDevice("", "");
        } else if (outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT ||
                outputMode == OUTPUTMODE_NAS_ANALOG ||
                outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null) {
                mMusicRemoteCtrl.connectDevice("", "");
            }
        } else if (outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST ||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null)
                mDmcController.connectDevice("", "");
        } else if (outputMode == OUTPUTMODE_CHROMECAST) {
            if (mChromecastController != null) {
                mChromecastController.connectDevice("", "");
            }
        } else if (outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if (mBluetoothController == null)
                mBluetoothController = new BluetoothController(getApplicationContext(),
                        deviceInfo.getRenderAdapterID(), deviceInfo.getRenderDeviceID());
            if (mBluetoothController != null) {
                String renderAdapterID = "";
                String renderDeviceId = "";
                if (deviceInfo != null) {
                    if ("Nas bluetooth device".equals(deviceInfo.getRenderDeviceType())) {
                        renderAdapterID = deviceInfo.getRenderAdapterID();
                        renderDeviceId = deviceInfo.getRenderDeviceID();
                    }
                }
                mBluetoothController.connectDevice(renderAdapterID, renderDeviceId);
            }
        }
    }

    /**
     * Mirrors connectDevice for disconnecting, with the same rule for Bluetooth IDs.
     */
    public void disconnectDevice(int outputMode, OutputDeviceInfo deviceInfo) {
        if (outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null)
                mAudioPlayerCtrl.disconnectDevice("", "");
        } else if (outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT ||
                outputMode == OUTPUTMODE_NAS_ANALOG ||
                outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null)
                mMusicRemoteCtrl.disconnectDevice("", "");
        } else if (outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST ||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null)
                mDmcController.disconnectDevice("", "");
        } else if (outputMode == OUTPUTMODE_CHROMECAST) {
            if (mChromecastController != null) {
                mChromecastController.disconnectDevice("", "");
            }
        } else if (outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if (mBluetoothController == null)
                mBluetoothController = new BluetoothController(getApplicationContext(),
                        deviceInfo.getRenderAdapterID(), deviceInfo.getRenderDeviceID());
            if (mBluetoothController != null) {
                String renderAdapterID = "";
                String renderDeviceId = "";
                if (deviceInfo != null) {
                    if ("Nas bluetooth device".equals(deviceInfo.getRenderDeviceType())) {
                        renderAdapterID = deviceInfo.getRenderAdapterID();
                        renderDeviceId = deviceInfo.getRenderDeviceID();
                    }
                }
                mBluetoothController.disconnectDevice(renderAdapterID, renderDeviceId);
            }
        }
    }

    /**
     * Every button intent uses request code 0 and differs only in its action. Intent matching
     * compares actions, so each action still gets its own PendingIntent; FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing one.
     */
    private PendingIntent generatePendingIntentByAction(String action) {
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens AudioPlayerActivity and adds the current server as the "server" extra when one is set.
     */
    private PendingIntent getAudioPlayerPendingIntent() {
        Intent notificationIntent = new Intent(this, AudioPlayerActivity.class);
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mMusicStationAPI != null && mMusicStationAPI.getServer() != null) {
            notificationIntent.putExtra("server", mMusicStationAPI.getServer());
        }
        return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the player notification, or returns null when none should show: no controller, status
     * 0, status 3 with an empty queue, or an exception during building. The content view shows the
     * current file's title, file name and artist (empty strings when missing), the buffering and
     * playing flags, and the four button intents.
     */
    private Notification initNotification() {
        Notification notification = null;
        try {
            if (mPlayerCtrl != null) {
                int status = mPlayerCtrl.getPlayerStatus();
                // The queue counts as present only when it is non-null and non-empty.
                boolean hasPlaylist = (mPlayerCtrl.getPlaylist() == null || mPlayerCtrl.getPlaylist().size() <= 0) ? false : true;
                // For example, status 3 with three queued songs still gets a notification, status
                // 3 with an empty queue does not, and status 0 never does.
                if (status != 0 && (status != 3 || hasPlaylist)) {
                    PendingIntent pendingIntent = getAudioPlayerPendingIntent();
                    PendingIntent pendingIntentPrevious = generatePendingIntentByAction(ACTION_PREVIOUS);
                    PendingIntent pendingIntentPlayPause = generatePendingIntentByAction(ACTION_PLAY_PAUSE);
                    PendingIntent pendingIntentNext = generatePendingIntentByAction(ACTION_NEXT);
                    // The stop button sends the clear-now-playing action. That action saves and
                    // then clears the queue and removes the notification, rather than only
                    // stopping playback.
                    PendingIntent pendingIntentStop = generatePendingIntentByAction(ACTION_CLEAR_NOWPLAYING_LIST);

                    String title = "";
                    String fileName = "";
                    String artist = "";
                    if (mPlayerCtrl.getCurrentPlaybackFile() != null) {
                        if (mPlayerCtrl.getCurrentPlaybackFile().getTitle() != null) {
                            title = mPlayerCtrl.getCurrentPlaybackFile().getTitle();
                        }
                        if (mPlayerCtrl.getCurrentPlaybackFile().getFileName() != null) {
                            fileName = mPlayerCtrl.getCurrentPlaybackFile().getFileName();
                        }
                        if (mPlayerCtrl.getCurrentPlaybackFile().getArtist() != null) {
                            artist = mPlayerCtrl.getCurrentPlaybackFile().getArtist();
                        }
                    }

                    // Status 4 is buffering, status 1 is playing
                    RemoteViews remoteViews = QBU_RemoteView_AudioPlayer.createRemoteView(
                            this,
                            status == 4,
                            status == 1,
                            R.drawable.ic_notification_qmusic,
                            title, fileName, artist,
                            pendingIntentPrevious,
                            pendingIntentNext,
                            pendingIntentPlayPause,
                            pendingIntentStop);

                    // On API 26 and later the builder must name a channel; this ID matches the
                    // channel initChannel created from the same number.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        Notification.Builder mBuilder = new Notification.Builder(this, Integer.toString(mAudioNotificationID));
                        mBuilder.setSmallIcon(R.drawable.ic_launcher_qmusic);
                        mBuilder.setContentIntent(pendingIntent);
                        mBuilder.setOnlyAlertOnce(true);
                        mBuilder.setContent(remoteViews);
                        notification = mBuilder.build();
                    } else {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                        mBuilder.setSmallIcon(R.drawable.ic_launcher_qmusic);
                        mBuilder.setContentIntent(pendingIntent);
                        mBuilder.setOnlyAlertOnce(true);
                        mBuilder.setContent(remoteViews);
                        notification = mBuilder.build();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return notification;
    }

    /**
     * Called for each status from the local status listener. The first non-null notification moves
     * the service into the foreground, and later ones update it in place under the same ID. Status
     * 1 takes focus, the wake lock and the Wi-Fi lock (with the local player, only for non-local
     * files); status 2 releases both locks. A null notification drops foreground state entirely.
     */
    private void updateForegroundStatues(int status) {
        Notification notification = initNotification();
        if (notification != null) {
            if (isForegroundStarted) {
                // Fire a notification to update the existing one
                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.notify(mAudioNotificationID, notification);
            } else {
                // Start forground and show the notification
                startForeground(mAudioNotificationID, notification);
                isForegroundStarted = true;
            }
            // Any other status, such as buffering or a progress update, leaves the locks and focus
            // as they are.
            switch (status) {
                case 1: { // play
                    changeAudioFocus(true);
                    switchWakeLock(true);
                    if (mPlayerCtrl instanceof AudioPlayerController)
                        updateWifiLockByEntry(mAudioPlayerCtrl.getCurrentPlaybackFile());
                    else
                        switchWifiLock(true);
                }
                break;

                case 2: { // pause
                    switchWakeLock(false);
                    switchWifiLock(false);
                }
                break;

                default:
                    break;
            }
        } else {
            stoppingForground();
        }
    }

    private void initChannel(NotificationManager nm, final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//After Android 8.0.0 ( API 26 ),Notification Channel must be added.
            if (nm != null && context != null) {
                // The channel ID is the notification ID as a string, and the channel uses default
                // importance.
                NotificationChannel channel = new NotificationChannel(Integer.toString(mAudioNotificationID), NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * stopForeground(true) also removes the notification. Clearing the flag makes the next
     * non-null notification start foreground mode again, and focus and both locks are released
     * here too.
     */
    private void stoppingForground() {
        stopForeground(true);
        isForegroundStarted = false;
        changeAudioFocus(false);
        switchWakeLock(false);
        switchWifiLock(false);
    }

    public void volumeUp() {
        if (mPlayerCtrl != null)
            mPlayerCtrl.volumeUp();
    }

    public void volumeDown() {
        if (mPlayerCtrl != null)
            mPlayerCtrl.volumeDown();
    }

    /**
     * Only the local and Chromecast controllers take this setting; with any other controller
     * active, the call is ignored.
     */
    public void setPauseAfterPlayOnce(boolean need){
        if(mPlayerCtrl instanceof AudioPlayerController || mPlayerCtrl instanceof ChromecastController)
            mPlayerCtrl.setPauseAfterPlayOnce(need);
    }

    /**
     * Central status dispatch. Status 1 starts the one-second progress ticker; 0, 2 and 3 stop it,
     * and stopping sends a final 13 back through this method. After that, the session and watch
     * are updated, and each UI listener receives the status while the set is locked. Status 13
     * falls into the default case, so the nested call goes no deeper.
     */
    private void doOnPlayerStatusChanged(int status) {
        switch (status) {
            case 1: {
                doUpdatePlayProgress(true);
            }
            break;

            case 2:
            case 3: {
                doUpdatePlayProgress(false);
            }
            break;

            case 0: {
                doUpdatePlayProgress(false);
            }
            break;

            default:
                break;
        }
        updateRemotePlaybackStatus(status);
        synchronized(mPlayerStatusListenerList) {
            for (AudioPlayerStatusListener listener : mPlayerStatusListenerList) {
                listener.onPlayerStatusChanged(status);
            }
        }
    }

    /**
     * The isHeld checks keep at most one acquire outstanding, so repeated play or pause statuses
     * do not throw off the reference-counted wake lock.
     */
    private void switchWakeLock(boolean on) {
        if (on) {
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
                DebugLog.log("AudioPlayerService - WakeLock on");
            }
        } else {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                DebugLog.log("AudioPlayerService - WakeLock off");
            }
        }
    }

    /**
     * A null entry or a local file releases the Wi-Fi lock; only remote entries hold it.
     */
    private void updateWifiLockByEntry(QCL_AudioEntry item) {
        if (item == null)
            switchWifiLock(false);
        else {
            if (!item.isLocalFile())
                switchWifiLock(true); //For Streaming mode only. Using wifi for local music is unnecessary
            else
                switchWifiLock(false);
        }
    }

    /**
     * Uses the same held check as the wake lock; when the lock is null, the call is only logged.
     */
    private void switchWifiLock(boolean on) {
        if (mWifiLock == null) {
            DebugLog.log("WifiLock is null!!!");
        } else {
            if (on) {
                if (!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                    DebugLog.log("AudioPlayerService - WifiLock on");
                }
            } else {
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                    DebugLog.log("AudioPlayerService - WifiLock off");
                }
            }
        }
    }

    /**
     * Statuses 0 to 3 map to session states and trigger a media-session update. Statuses 0 to 3, 5
     * and 13 also produce a watch update, and any other status does nothing. For status 13 the
     * watch gets the remaining time; every other watch status sends a full snapshot on its own
     * thread.
     */
    private void updateRemotePlaybackStatus(int status) {
        // Update Android Auto
        int playerState = -1;
        int watchPlayerState = -1;
        switch (status) {
            case 0:
                playerState = PlaybackStateCompat.STATE_NONE;
                watchPlayerState = 0;
                break;
            case 1:
                playerState = PlaybackStateCompat.STATE_PLAYING;
                watchPlayerState = 3;
                break;
            case 2:
                playerState = PlaybackStateCompat.STATE_PAUSED;
                watchPlayerState = 2;
                break;
            case 3:
                playerState = PlaybackStateCompat.STATE_STOPPED;
                watchPlayerState = 1;
                break;
            case 5:
                watchPlayerState = 3;
                break;
            case 13://PlayerStatus.PLAYER_STATUS_PROGRESS_UPDATE
                watchPlayerState = 3;
                break;
        }

        if (playerState != -1) {
            // Index and state are captured as final values for use by the delayed recheck thread
            // below.
            final int currentAudioIndex = getCurrentAudioIndex();
            final int lastPlayerState = playerState;

            MediaSessionHelper mSessionHelper = MediaSessionHelper.getInstance();
            // The position is read from the active controller at this moment, and the shuffle and
            // repeat modes are added as custom actions.
            PlaybackStateCompat state = mSessionHelper.makePlayState(playerState, mPlayerCtrl.getCurrentPosition(), currentAudioIndex);
            state = mSessionHelper.makeCustomActionState(this, state, getShuffleMode(), getRepeatMode());
            DebugLog.log("updateRemotePlaybackStatus playerState :" + playerState + ",duration :" + state.getPosition());
            mSessionHelper.updatePlayerState(state);
            // A pending recheck from an earlier status is interrupted, so only the newest state is
            // sent again.
            if (mCheckMediaSessionStatusThread != null)
                mCheckMediaSessionStatusThread.interrupt();
            // Re-send the state after 2 seconds if the session has not picked it up
            mCheckMediaSessionStatusThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(2000);
                        MediaSessionHelper sessionHelper = MediaSessionHelper.getInstance();
                        PlaybackStateCompat curState = sessionHelper.getPlaybackState();
                        // Sends the state again when the session reports a position under 3000 ms
                        // or a state different from the one just set. For example, a session still
                        // at 1200 ms gets the state rebuilt with the controller's current
                        // position.
                        if(curState != null && (curState.getPosition() < 3000 || curState.getState() != lastPlayerState)) {
                            PlaybackStateCompat state = sessionHelper.makePlayState(lastPlayerState, mPlayerCtrl.getCurrentPosition(), currentAudioIndex);
                            state = sessionHelper.makeCustomActionState(getApplicationContext(), state, getShuffleMode(), getRepeatMode());
                            DebugLog.log("updateRemotePlaybackStatus again playerState :" + lastPlayerState + ",duration :" + state.getPosition());
                            // Covers an interrupt that arrives after sleep has returned, so a
                            // state that is no longer current is not sent again.
                            if (!isInterrupted())
                                sessionHelper.updatePlayerState(state);
                        }
                        mCheckMediaSessionStatusThread = null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };

            mCheckMediaSessionStatusThread.start();
        }

        if (watchPlayerState != -1) {
            try {
                int currentAudioIndex = getCurrentAudioIndex();
                String currentAudioReport = getTitleName();
                QCL_AudioEntry audioInfo = getCurrentFile();
                if (mUpdateWatchPlayStatusThread != null)
                    mUpdateWatchPlayStatusThread.interrupt();
                //Play progress should be an immediate message type
                if (status == 13/*PlayerStatus.PLAYER_STATUS_PROGRESS_UPDATE*/) {
                    long duration = mPlayerCtrl.getDuration() - mPlayerCtrl.getCurrentPosition();//Only send the remaining time to watch then let watch update the play progress by itself.
                    // For example, a duration of 240000 and a position of 60000 send "180000" on
                    // the progress path.
                    new SendMessageThread(this, "/music_play_progress_path", Long.toString(duration)).start();
                }else{
                    // The snapshot carries the watch state, queue index, next and previous
                    // availability, current volume, a fixed 0, maximum volume, position and the
                    // current entry.
                    mUpdateWatchPlayStatusThread = new UpdateWatchPlayStatusThread(getApplicationContext(), watchPlayerState, currentAudioIndex, mPlayerCtrl.hasNext(), mPlayerCtrl.hasPrevious(), getCurrentVolume(), 0, getMaxVolume(), getCurrentPosition(), audioInfo);
                    mUpdateWatchPlayStatusThread.start();
                    mUpdateWatchPlayStatusThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Calls notifyChange on every UI listener; a listener that throws is logged and the remaining
     * listeners are still called.
     */
    private void notifyPlayerStatusChange(int arg) {
        synchronized(mPlayerStatusListenerList) {
            for (AudioPlayerStatusListener listener : mPlayerStatusListenerList) {
                try {
                    listener.notifyChange(arg);
                } catch (Exception e) {
                    DebugLog.log("AudioPlayerService" + "notifyChange(): Failed to inform" + e);
                }
            }
        }
    }

    /**
     * Every listener is called, even after one has returned true; the result is true if any of
     * them handled the error.
     */
    private boolean doOnAudioError(int what, int extra) {
        boolean result = false;
        for (AudioErrorListener listener : mAudioErrorListenerList) {
            if (listener.onAudioError(what, extra)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves or removes the queue in the "qmusic_preferences" file, under keys suffixed with the
     * server's unique ID so each server keeps its own list. With isPlaying true and a non-empty
     * queue, it writes a comma-joined list, the current index and the position; otherwise it
     * removes all three keys. Nothing happens when no server is known.
     */
    public void doSaveNowPlayingList(boolean isPlaying) {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mMusicStationAPI != null && mMusicStationAPI.getServer() != null) {
            mServer = mMusicStationAPI.getServer();
        }
        if (mServer != null) {
            try {
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                ArrayList<QCL_AudioEntry> nowPlayingList = getQueue();
                int songIndex = getCurrentAudioIndex();
                int songPosition = getCurrentPosition();

                if (isPlaying == true && nowPlayingList != null && !nowPlayingList.isEmpty()) {
                    String saveSongsList = "";
                    for (int i = 0; i < nowPlayingList.size(); i++) {
                        QCL_AudioEntry temp = nowPlayingList.get(i);
                        String tempString = "";
                        if (temp.isLocalFile()) {
                            // Local entries are stored as path plus file name, remote ones as
                            // their song ID. For example, a local "/sdcard/Music" with "a.mp3" and
                            // a remote song "42" give "/sdcard/Music/a.mp3,42" once the trailing
                            // comma is cut.
                            tempString += temp.getPath() + "/" + temp.getFileName();
                        } else {
                            tempString = temp.getSongID();
                        }
                        saveSongsList += (tempString + ",");
                    }
                    if (saveSongsList.endsWith(",")) {
                        saveSongsList = saveSongsList.substring(0, saveSongsList.length() - 1);
                    }
                    editor.putString("now_playing_list_" + mServer.getUniqueID(), saveSongsList);
                    editor.putInt("now_playing_song_index_" + mServer.getUniqueID(), songIndex);
                    editor.putInt("now_playing_song_position_" + mServer.getUniqueID(), songPosition);
                    DebugLog.log("doSaveNowPlayingList Save!");
                } else {
                    editor.remove("now_playing_list_" + mServer.getUniqueID());
                    editor.remove("now_playing_song_index_" + mServer.getUniqueID());
                    editor.remove("now_playing_song_position_" + mServer.getUniqueID());
                    DebugLog.log("doSaveNowPlayingList Reset!");
                }
                // commit writes synchronously on the calling thread.
                editor.commit();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    private Handler mHandler = new Handler();
    /**
     * Sends a progress status (13) once per second while playing, re-posting itself until
     * doUpdatePlayProgress(false) removes it.
     */
    private Runnable mUpdatePlayProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Inform the status change manually.
            doOnPlayerStatusChanged(13/*PlayerStatus.PLAYER_STATUS_PROGRESS_UPDATE*/);

            mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000);
        }
    };

    private Handler mSleepHandlerMessage = new Handler(new Handler.Callback() {
        // Messages handled off the main looper are consumed and ignored.
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return true;
            }

            switch (msg.what) {
                case 2: // start the sleep timer
                    if (SystemConfig.SLEEP_MODE == true
                            && mSleepManager.isRunning() == false) {
                        // SLEEP_TIME is in minutes and is converted to milliseconds here, so 30
                        // becomes 1,800,000.
                        mSleepManager
                                .start(SystemConfig.SLEEP_TIME * 1000 * 60);
                    }
                    break;

                case 1: // sleep timer expired
                    pause();
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Starting posts the first tick one second ahead. Stopping removes any pending tick and sends
     * one progress update, so listeners see the final position.
     */
    private void doUpdatePlayProgress(boolean start) {
        if (start) {
            mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000);
        } else {
            mHandler.removeCallbacks(mUpdatePlayProgressRunnable);

            // Inform the status change manually.
            doOnPlayerStatusChanged(13/*PlayerStatus.PLAYER_STATUS_PROGRESS_UPDATE*/);
        }
    }

    /**
     * Only the controllers that exist when this runs receive the handler.
     */
    private void setInternalHandlerCallback() {
        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.setHandlerCallback(serviceHandlerCallback);
        }
        if (mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.setHandlerCallback(serviceHandlerCallback);
        }
        if (mDmcController != null) {
            mDmcController.setHandlerCallback(serviceHandlerCallback);
        }
        if (mChromecastController != null) {
            mChromecastController.setHandlerCallback(serviceHandlerCallback);
        }
        if (mBluetoothController != null) {
            mBluetoothController.setHandlerCallback(serviceHandlerCallback);
        }
    }

    private void internalControllerRelease() {
        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.release();
        }

        if (mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.release();
        }

        if (mDmcController != null) {
            mDmcController.release();
        }

        if (mChromecastController != null) {
            mChromecastController.release();
        }

        if (mBluetoothController != null) {
            mBluetoothController.release();
        }
    }

    private Handler serviceHandlerCallback = new Handler(new Handler.Callback() {
        // Forwards controller messages to the UI handler set by setHandlerCallback. Messages are
        // dropped when that handler is null or when they are handled off the main looper.
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return true;
            }
            if (mHandlerCallback != null) {
                mHandlerCallback.dispatchMessage(msg);
            }
            return true;
        }
    });

    private QCL_AudioEntry getCurrentPlaybackFile() {
        QCL_AudioEntry item = null;

        if (mPlayerCtrl != null) {
            item = mPlayerCtrl.getCurrentPlaybackFile();
        }
        return item;
    }

    /**
     * Builds a local file URL. When the path already ends with the extension (given with or
     * without a leading dot), the path is used as is and no file name is added. Otherwise the file
     * name is appended to the path, with exactly one slash between them. For example,
     * "/sdcard/Music/a.mp3" with extension "mp3" stays unchanged, and "/sdcard/Music" with "a.mp3"
     * becomes "/sdcard/Music/a.mp3".
     */
    private String getLocalFileURL(QCL_AudioEntry file) {
        String fileURL = "";
        String fileExtension = "";
        String fileBrowserURL = "";
        String fileName = "";
        if (file != null) {
            fileExtension = file.getExtension();
            if (fileExtension.contains(".")) {
                if (file.getPath().endsWith(fileExtension)) {
                    fileExtension = "";
                    fileURL = file.getPath();
                }
            } else {
                if (file.getPath().endsWith("." + fileExtension)) {
                    fileExtension = "";
                    fileURL = file.getPath();
                }
            }

            if (fileURL.equals("")) {
                fileBrowserURL = file.getPath();
                fileName = file.getFileName();

                if (!fileBrowserURL.endsWith("/")) {
                    fileBrowserURL += "/";
                }
                fileURL = fileBrowserURL;
            }
            fileURL += fileName;
        }
        return fileURL;
    }

    // Call the function if audio focus is needed/unfocused
    private void changeAudioFocus(boolean focus) {
        // Focus is requested only in streaming mode and only when it is not already held;
        // short-circuit evaluation means requestAudioFocus is not even called in the other cases.
        // Release happens whenever focus is held, in any mode, and the "bgm_state" parameter is
        // set with each grant and each release.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) {
            return;
        }

        if (focus) {
            // If we already have the audio focus, do nothing
            if (mHasAudioFocus == false && mOutputMode == OUTPUTMODE_STREAMING
                    && (am.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)) {
                am.setParameters("bgm_state=true");
                mHasAudioFocus = true;
            }
        } else {
            // If we already lost the audio focus, do nothing
            if (mHasAudioFocus == true) {
                am.abandonAudioFocus(mAudioFocusListener);
                am.setParameters("bgm_state=false");
                mHasAudioFocus = false;
            }
        }
    }

    /**
     * With storage permission, plays the download folder's audio from its first file using option
     * 0, or tells the watch the folder is empty; both cases return true. Without permission, it
     * asks the watch to show a message and returns false.
     */
    private boolean playOfflineSongList() {
        if (EasyPermissions.hasPermissions(getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            ArrayList<QCL_AudioEntry> audioList = FileListManagerUtil.getAudioListInFolder(FileListManagerUtil.getDownloadPath(this), this, false);
            if (audioList != null && !audioList.isEmpty()) {
                changePlaylistAndPlay(audioList, audioList.get(0), 0);
            } else {
                new SendListToWatchThread(getApplicationContext(), "/music_playing_list_path", WatchDefineValue.Error_NoContent, null).start();
            }
            return true;
        } else {
            new SendMessageThread(getApplicationContext(), "/show_message", "watch_no_permission").start();
            return false;
        }
    }

    private void loadOnlineChildList(String path, MusicStationAPI musicStationAPI) {
        loadOnlineChildList(path, musicStationAPI, -1);
    }

    /**
     * Maps the known watch paths to list types; any other value, such as a playlist link ID, is
     * passed through unchanged. loadChildList gets a callback that answers the watch with
     * requestId, which the two-argument overload sets to -1.
     */
    private void loadOnlineChildList(String path, MusicStationAPI musicStationAPI, int requestId) {
        musicStationAPI.checkSession();
        String type = "";
        switch (path){
            case "/update_playlist_collection":
                type = "QMUSIC_ANDROID_AUTO_PLAYLIST";
                break;
            case "default_playlist_random_100":
                type = "QMUSIC_ANDROID_AUTO_RANDOM_100";
                break;
            case "default_playlist_frequently_play":
                type = "QMUSIC_ANDROID_AUTO_FREQUENTLY_PLAY";
                break;
            case "default_playlist_recently_add":
                type = "QMUSIC_ANDROID_AUTO_RECENTLY_ADD";
                break;
            default:
                type = path;
        }
        loadChildList(type, musicStationAPI, new GetListTaskForWatchCallback(getApplicationContext(), requestId), requestId);
    }

    private MessageClient.OnMessageReceivedListener mWatchMessageReceived = new MessageClient.OnMessageReceivedListener(){
        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            String path = messageEvent.getPath();
            if(path.equals("/music_play_default_playlist")) {
                final byte[] playlist = messageEvent.getData();
                String playlistString = new String(playlist);
                DebugLog.log("Wearable message:"+playlistString);
                switch (playlistString){
                    case "default_playlist_frequently_play":
                    case "default_playlist_recently_add":
                    case "default_playlist_random_100":
                        mMusicStationAPI = CommonResource.getMusicStationAPI();
                        if (mMusicStationAPI != null && mMusicStationAPI.getSession() !=null) {
                            loadOnlineChildList(playlistString, mMusicStationAPI, messageEvent.getRequestId());
                        } else {
                            new SendMessageThread(AudioPlayerService.this, "/show_message", "watch_not_login").start();
                        }
                        break;
                    case "default_playlist_downloaded_song":
                        if(playOfflineSongList())
                            new SendMessageThread(AudioPlayerService.this, "/phone_get_msg_with_request_id", Integer.toString(messageEvent.getRequestId())).start();
                        break;
                }
            }else if(path.equals("/update_playlist_collection")){
                mMusicStationAPI = CommonResource.getMusicStationAPI();
                if (mMusicStationAPI != null && mMusicStationAPI.getSession() !=null) {
                    loadOnlineChildList(path, mMusicStationAPI, messageEvent.getRequestId());
                } else {
                    new SendListToWatchThread(getApplicationContext(),"/music_play_list_collection_path",WatchDefineValue.Error_NeedLoginQmuisc,null).start();
                }
            } else if(path.equals("/play_selected_playlist")){
                byte[] linkIdByte = messageEvent.getData();
                String linkId = new String(linkIdByte);
                DebugLog.log("Wearable selected playlist linkId:"+linkId);
                if (mMusicStationAPI != null && mMusicStationAPI.getSession() !=null) {
                    loadOnlineChildList(linkId, mMusicStationAPI,messageEvent.getRequestId());
                }else{
                    new SendMessageThread(AudioPlayerService.this, "/show_message", "watch_not_login").start();
                }
            } else if(path.equals("/music_control")){
                byte[] command = messageEvent.getData();
                String commandString = new String(command);
                switch (commandString){
                    case "do_play":
                        play();
                        break;
                    case "do_pause":
                        pause();
                        break;
                    case "do_next":
                        playNext();
                        break;
                    case "do_previous":
                        playPrevious();
                        break;
                }
            }else if (path.equals("/volume_control")){
                byte[] commandInt = messageEvent.getData();
                // Volume payloads that are not numbers are ignored.
                try {
                    String commandString = new String(commandInt);
                    int volume = Integer.parseInt(commandString);
                    setVolume(volume);
                }catch (Exception e){}
            }else if(path.equals("/update_volume")){
                // Reads the controller's raw volume, without the clamp to 0 that getCurrentVolume
                // applies.
                String currentVolume = Integer.toString(mPlayerCtrl.getCurrentVolume()) ;
                new SendMessageThread(AudioPlayerService.this,"/music_volume",currentVolume).start();
            }else if(path.equals("/update_watch_play_status")){
                // The status is read on the listener thread, and the update itself runs on a new
                // thread.
                final int lastPlayerStatus = getCurrentPlayerStatus();
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        updateRemotePlaybackStatus(lastPlayerStatus);
                    }
                }.start();

            } else if (path.equals("/update_watch_playing_list")){
                new SendListToWatchThread(getApplicationContext(), "/music_playing_list_path", getQueue()).start();
            } else if (path.equals("/play_selected_audio")){
                try {
                    byte[] commandInt = messageEvent.getData();
                    String commandString = new String(commandInt);
                    int position = Integer.parseInt(commandString);
                    ArrayList<QCL_AudioEntry> playingList = getQueue();
                    // Only an index below the queue size plays; the watch is asked to open the
                    // player screen in either case.
                    if(position < playingList.size()){
                        QCL_AudioEntry audio = playingList.get(position);
                        play(audio);
                    }
                    new SendMessageThread(getApplicationContext(),"/start_player_activity","").start();
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
            } else{
                DebugLog.log("Unknown wearable message:"+messageEvent.toString());
            }
        }
    };

    /**
     * Handles focus changes for the local player only. A permanent loss releases focus and pauses
     * playback. A transient loss pauses and marks playback for resume. A duckable loss lowers the
     * volume to 30 percent, so 15 becomes floor(4.5) = 4, and keeps 15 for the restore. When focus
     * returns, a duck is undone and a transient pause is resumed, each flag being cleared after
     * use.
     */
    private AudioManager.OnAudioFocusChangeListener createOnAudioFocusChangeListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            private boolean mLossTransient = false;
            private boolean mLossTransientCanDuck = false;

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        DebugLog.log("AUDIOFOCUS_GAIN: "
                                + mLossTransientCanDuck + ", " + mLossTransient);
                        if (mLossTransientCanDuck) {
                            // We duck the volume during the signal comes from AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                            // We recover the volume after we get the AUDIOFOCUS_GAIN
                            if (mCurrentVolume != -1 && mAudioPlayerCtrl != null)
                                mAudioPlayerCtrl.setVolume(mCurrentVolume);
                            mLossTransientCanDuck = false;
                        }
                        if (mLossTransient) {
                            // Resume playback after getting back the audio focus.
                            mAudioPlayerCtrl.play();
                            mLossTransient = false;
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        DebugLog.log("AUDIOFOCUS_LOSS");
                        // Releasing focus here means the next play path has to request it again
                        // through changeAudioFocus.
                        changeAudioFocus(false);
                        if (mAudioPlayerCtrl != null
                                && mAudioPlayerCtrl.isPlaying()) {
                            mAudioPlayerCtrl.pause();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        DebugLog.log("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        if (mAudioPlayerCtrl != null
                                && mAudioPlayerCtrl.isPlaying()) {
                            mCurrentVolume = mAudioPlayerCtrl
                                    .getCurrentVolume();
                            mAudioPlayerCtrl.setVolume((int) Math.floor(mCurrentVolume * 0.3));
                            mLossTransientCanDuck = true;
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        DebugLog.log("AUDIOFOCUS_LOSS_TRANSIENT");
                        if (mAudioPlayerCtrl != null
                                && mAudioPlayerCtrl.isPlaying()) {
                            mLossTransient = true;
                            mAudioPlayerCtrl.pause();
                        }
                        break;
                }
            }
        };
    }
}
