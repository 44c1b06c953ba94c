/*
 * Casts media to a Cast receiver: it finds routes through MediaRouter, connects a GoogleApiClient
 * to the chosen device, launches the receiver app and drives a RemoteMediaPlayer for load, play,
 * pause, stop, seek and volume. A route selection arrives in onDeviceSelected, setSelectedDevice
 * builds and connects the client, ConnectionCallbacks.onConnected launches the app, and the launch
 * result attaches the media player and asks for its status. Player status callbacks and a
 * one-second refresh loop on the main-thread handler keep mPlaybackState current and pass each
 * event to every registered MediaCastListenerImpl, each call in its own try so one failing
 * consumer does not stop the rest. One instance is shared through initialize and deInitialize, and
 * the mOperationReady flag holds back a new media command until a result, status update or error
 * releases it.
 */
package com.zendavel.chromecast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that also acts as the DeviceSelectionListener of its own CastMediaRouterCallback, so
 * route picks in the router UI flow straight into setSelectedDevice.
 */
public class ChromeCastManager implements DeviceSelectionListener {
	public static final String TAG = "[QNAP]---";

	/**
	 * Friendly name of the connected device, reset to "" when the device is cleared; returned as
	 * is by getConnectDeviceName.
	 */
	private String mSelectedDeviceName = "";
	/**
	 * Session returned by a successful launch, passed to stopApplication and cleared when the
	 * device is dropped.
	 */
	private String mSessionId;
	private String mApplicationId = "";
	/**
	 * Bound to the main looper so Play services callbacks, which may arrive on other threads,
	 * touch state on the UI thread.
	 */
	private Handler mHandler = null;
	private Context mContext = null;

	// Fields for media router.
	private MediaRouter mMediaRouter = null;
	/**
	 * Matches only routes able to run the receiver app named by mApplicationId; shared with the
	 * route buttons and the router callback registration.
	 */
	private MediaRouteSelector mMediaRouteSelector;
	private CastMediaRouterCallback mMediaRouterCallback = null;

	// Fields for ChromeCast dongle
	private CastListener mCastListener;
	private ConnectionCallbacks mConnectionCallbacks;
	private ConnectionFailedListener mConnectionFailedListener;
	/**
	 * Rebuilt for each selected device and set to null on disconnect; isConnected, isConnecting
	 * and every command check it before use.
	 */
	private GoogleApiClient mApiClient = null;
	private CastDevice mSelectedDevice = null;

	// Fields for remote media player.
	private RemoteMediaPlayer mRemoteMediaPlayer = null;
	/**
	 * Non-null from a successful launch until the device is cleared or the app is reported as no
	 * longer running; isApplicationConnected reads only this.
	 */
	private ApplicationMetadata mAppMetadata = null;
	/**
	 * MediaInfo built by setPlayMediaContent; loadMedia sends it and getContentChange compares it
	 * with what the receiver is playing.
	 */
	private MediaInfo mSelectedMedia = null;

	// Variables for the local device id and app name.
	private String mUniqueId = "";
	/**
	 * The unique ID and package name are written into each built MediaInfo so getContentChange can
	 * tell whether the receiver's media came from this app and this device.
	 */
	private String mAppPackageName = "";

	// Media content prepare to play.
	private CastMediaItem mCurrentCastMeidaItem = null;

	// Callback is invoked when any device is selected.
	private Handler mDeviceSelectedHandler = null;

	/**
	 * Set when the connection is suspended so the next onConnected rebuilds the media channel
	 * instead of treating it as a fresh connection.
	 */
	private boolean mWaitingForReconnect = false;
	/**
	 * Passed as sendStopApp when a route change arrives, so the receiver app is stopped on
	 * deselect only after setStopOnDisconnect(true).
	 */
	private boolean mDestroyOnDisconnect = false;

	// Ask for application to take control when an error happen, in order for home brewed application.
	private boolean mHandleErrorDialogByApp = false;
	private long mStreamingTime = 0;
	/**
	 * Duration given by the app; the finished-playback check accepts either this or the player's
	 * own stream duration being non-zero.
	 */
	private long mMediaTotalDuration = 0;

	/**
	 * Local playback states reported to consumers through getPlayerState and updateMediaStatus.
	 */
	public static final int PLAYER_STATE_NONE = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;
	public static final int PLAYER_STATE_STOP = 5;
	
	public static final int CONTENT_TYPE_STREAMING =0;
	public static final int CONTENT_TYPE_LOCAL_FILE =1;
	
	/**
	 * Written by updatePlayerStatus, onRemoteMediaPlayerStatusUpdated and clearMediaState; read by
	 * the refresh loop and the isRemoteMovie checks.
	 */
	private int mPlaybackState = PLAYER_STATE_NONE;
	/**
	 * While set, the refresh loop still updates player status but skips the seek bar update.
	 */
	private boolean mSeeking = false;
	// Add operation status control to prevent user excecute to heavily
	private boolean mOperationReady = true;

	/**
	 * Guarded by the static synchronized initialize and deInitialize.
	 */
	private static ChromeCastManager sInstance;

	// Default constructor.
	private ChromeCastManager(Context context, String applicationId) {
		// Runs once per initialize that finds no instance; the field initializers for
		// mMediaConsumers and mRefreshRunnable have already run at this point, although they are
		// written further down.
		DebugLog.log(TAG+"ChromeCastManager is instantiated");
		mContext = context;
		// All posted work, including the refresh runnable, runs on this handler, so
		// startRefreshTimer and cancelRefreshTimer always address the same queue.
		mHandler = new Handler(Looper.getMainLooper());

		mApplicationId = applicationId;
		DebugLog.log(TAG+"Application ID is: " + mApplicationId);

		// Create and register the remote media router.
		mMediaRouter = MediaRouter.getInstance(context);
		// The control category is derived from the receiver app ID, so only devices able to host
		// that app are listed.
		mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(mApplicationId))
				.build();
		mMediaRouterCallback = new CastMediaRouterCallback();
		mMediaRouterCallback.setDeviceSelectionListener(this);
		// Active scanning starts at construction, before any UI asks for it; onUiVisibilityChanged
		// later removes and re-adds this same callback.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

		mConnectionCallbacks = new ConnectionCallbacks();
		mConnectionFailedListener = new ConnectionFailedListener();
		mCastListener = new CastListener();

		// Read once and reused for every MediaInfo built later.
		mUniqueId = CastUtils.getUniqueID(context);
		mAppPackageName = mContext.getApplicationContext().getPackageName();
		DebugLog.log(TAG+"ChromeCastManager deviceId:"+mUniqueId);
		DebugLog.log(TAG+"ChromeCastManager AppPackageName:"+mAppPackageName);
	}

	/**
	 * Create singleton object.  Check if Google Play Service is available.
	 * Should call at the MainActivity onCreate method.
	 * @param context this activity context.
	 * @param applicationId ChromeCast application ID.
	 * @return ChromeCastManager object.
	 */
	public synchronized static ChromeCastManager initialize(Context context, String applicationId) {
		// Later calls return the existing instance and ignore their context and applicationId
		// arguments.
		if (sInstance == null) {
			DebugLog.log(TAG+"New instance of ChromeCastManager is created");
			// Check to see if the appropriate version of Goolge Play Services are available
			if ( !(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)== ConnectionResult.SUCCESS) ) {
				DebugLog.log(TAG+"Couldn't find the appropriate version of Goolge Play Services");
				// The flag is static and stays false for the process; the instance is still
				// created below either way.
				SUPPORT_GOOGLE_PLAYSERVICE = false;
			}

			sInstance = new ChromeCastManager(context, applicationId);
		}
		return sInstance;
	}

	/**
	 * The listener is unhooked and the client is disconnected, so route events no longer reach
	 * the dropped instance. The next initialize builds a new one.
	 */
	public synchronized static void deInitialize() {
		// The refresh task is removed first so it cannot run against a detached player, then the
		// player channel is removed before the client it belongs to is disconnected.
		if (sInstance != null) {
			sInstance.cancelRefreshTimer();
			sInstance.clearMediaState();
			sInstance.detachMediaPlayer();
			sInstance.mMediaRouterCallback.setDeviceSelectionListener(null);
			if (sInstance.mApiClient != null) {
				sInstance.mApiClient.disconnect();
				sInstance.mApiClient = null;
			}
			sInstance = null;	
		}
	}

	/**
	 * Only sets the selector when the menu item carries a MediaRouteActionProvider; the item is
	 * returned either way.
	 */
	public MenuItem addMediaRouterButton(Menu menu, int resId) {
		MenuItem mRouteMediaButton = menu.findItem(resId); 
		MediaRouteActionProvider mMediaRouterActionProvider = (MediaRouteActionProvider)MenuItemCompat.getActionProvider(mRouteMediaButton);
		if( mMediaRouterActionProvider != null) {
			mMediaRouterActionProvider.setRouteSelector(mMediaRouteSelector);
		}
		return mRouteMediaButton;
	}

	/**
	 * Same as addMediaRouterButton but for a menu item whose action view is a MediaRouteButton.
	 */
	public MenuItem addCustomMediaRouterButton(Menu menu, int resId) {
		DebugLog.log(TAG+"addCustomMediaRouterButton");
		MenuItem mItem = menu.findItem(resId);
		MediaRouteButton mMediaRouteButton = (MediaRouteButton)mItem.getActionView();
		if (mMediaRouteButton != null) {
			mMediaRouteButton.setRouteSelector(mMediaRouteSelector);
		}
		return mItem;
	}

	/**
	 * Showing the UI resets the router count and re-registers the callback with active scanning;
	 * hiding it unregisters the callback so scanning stops.
	 */
	public void onUiVisibilityChanged(boolean visible){
		if(visible){
			if(mMediaRouter!=null && mMediaRouterCallback !=null){
				DebugLog.log(TAG+"onUiVisibilityChanged() addCallback called");
				// Cleared before re-adding so getRouteCount reflects only routes found after the
				// UI became visible again.
				CastMediaRouterCallback.resetCount();
				mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
			}
		}else{
			if (mMediaRouter != null) {
				DebugLog.log(TAG+"onUiVisibilityChanged() removeCallback called");
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
	}

	/**
	 * The context is used for client building, string lookup and error dialogs, so callers replace
	 * it as activities change.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public void clearContext() {
		// Clear application context.
		mContext = null;
	}

	/**
	 * Clears only when the given context is the one held, so a finishing activity cannot wipe a
	 * newer context set by another.
	 */
	public void clearContext(Context context) {
		if ((mContext != null) && (mContext == context)) {
			mContext = null;
		}
	}

	/**
	 * Receives an empty message with what = 0 each time a non-null device is selected.
	 */
	public void setDeviceSelectedHandler(Handler handler) {
		mDeviceSelectedHandler = handler;
	}

	public Handler getDeviceSelectedHandler() {
		return mDeviceSelectedHandler;
	}

	/**
	 * Null device tears the session down; a non-null device notifies consumers and starts a new
	 * client connection whose result continues in ConnectionCallbacks.
	 */
	private void setSelectedDevice(CastDevice device, boolean sendStopApp) {
		DebugLog.log(TAG+"setSelectedDevice()");
		if (device != null) {
			DebugLog.log(TAG+"------device name:" + device.getFriendlyName());
		}

		mSelectedDevice = device;
		if (mSelectedDevice == null) {
			try {
				// Stopping the receiver app needs a live client, so it runs before the client is
				// disconnected below.
				if (isConnected() && sendStopApp) {
					DebugLog.log(TAG+"Calling stopApplication");
					stopApplication();
				}
			} catch (IllegalStateException e) {
				DebugLog.log(TAG+"Failed to stop the application after disconnecting route" + e);
			}
			catch(Exception e){
				DebugLog.log(TAG+"Failed to stop the application after disconnecting route" + e);
			}
			mSelectedDeviceName = "";
			// The media channel is removed and the refresh task cancelled before the client goes,
			// since both use mApiClient.
			detachMediaPlayer();
			cancelRefreshTimer();
			// The client is dropped whether it is connected or still connecting.
			if (mApiClient != null) {
				// Disconnect the client connection.
				mApiClient.disconnect();
				mApiClient = null;
			}
			mAppMetadata = null;
			mSessionId = null;

			// Clear the local route as the current MediaRouter selected route.
			if (mMediaRouter != null) {
				// Selecting the default route moves the router back to local playback so the route
				// UI no longer shows a cast device.
				mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
			}

			// Iteration over a synchronizedSet must hold the set's own lock, which is why every
			// consumer loop in this class is wrapped this way.
			synchronized (mMediaConsumers) {
				for (MediaCastListenerImpl consumer : mMediaConsumers) {
					try {
						consumer.onDeviceDisconnected();	// Inform to disconnect device.
					}
					catch (Exception e) {
						DebugLog.log(TAG+"onDeviceDisconnected(): Failed to inform" + e);
					} // end of catch
				} // end of for-loop
			} // end of synchronized
		} else {
			mSelectedDeviceName = device.getFriendlyName();
			// Add operation status control
			mOperationReady = true;		//reset operation status to true
			
			// Consumers hear onDeviceConnected as soon as the device is chosen, before the client
			// has connected or the app has launched.
			synchronized (mMediaConsumers) {
				for (MediaCastListenerImpl consumer : mMediaConsumers) {
					try {
						consumer.onDeviceConnected(mSelectedDevice);
					}
					catch (Exception e) {
						DebugLog.log(TAG+"onDeviceConnected(): Failed to inform" + e);
					} // end of catch
				} // end of for-loop
			} // end of synchronized
			try {
				// Start connection between GoogleApiClient and Google Play, it will considers 
				//    to need to launch application or not when the connection is established.
				 Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastListener);
				 apiOptionsBuilder.setVerboseLoggingEnabled(true);
				 mApiClient = new GoogleApiClient.Builder(mContext)
				 .addApi(Cast.API, apiOptionsBuilder.build())
				 .addConnectionCallbacks(mConnectionCallbacks)
				 .addOnConnectionFailedListener(mConnectionFailedListener)
				 .build();
				 // Returns at once; success arrives in ConnectionCallbacks.onConnected and failure
				 // in ConnectionFailedListener.
				 mApiClient.connect();	// Move to ConnectionCallbacks.onConnected()
			} catch (IllegalStateException e) {
				// mContext must be non-null here because the message string is read from it.
				DebugLog.log(TAG+"error while creating a device controller e:" + e);
				// Add launch failure inform
				showErrorDialog(mContext.getString(R.string.error_app_launch_failed), CAST_ERROR_IOEXCEPTION, OPERATION_APPLICATION_CONNECTION);
			}
		} // end of else
	}

	@Override
	public void onDeviceSelected(CastDevice device) {
		DebugLog.log(TAG+"onDeviceSelected()");
		// The handler is told only about selections, not about deselections, which arrive with a
		// null device.
		if(device != null && mDeviceSelectedHandler != null){
			mDeviceSelectedHandler.sendEmptyMessage( 0);
		}
		// Deselection stops the receiver app only when setStopOnDisconnect(true) was called.
		setSelectedDevice(device, mDestroyOnDisconnect);
	}

	@Override
	public void onCastDeviceDetected(MediaRouter.RouteInfo info, int sz) {
		DebugLog.log(TAG+"onCastDeviceDetected()");
		// Passes the route count reported by the router callback to every consumer.
		synchronized (mMediaConsumers) {
			for (MediaCastListenerImpl consumer : mMediaConsumers) {
				try {
					consumer.onMediaRouterCount(sz);
				}
				catch (Exception e) {
					DebugLog.log(TAG+"onMediaRouterCount(): Failed to inform" + e);
				} // end of catch
			}
		}
	}

	/**
	 * Creates the RemoteMediaPlayer and registers it on the client so receiver media messages
	 * reach it; needs a connected mApiClient.
	 */
	private void attachMediaPlayer() {
		DebugLog.log(TAG+"attachMediaPlayer()");
		// Returning early keeps a single player and a single set of listeners when called again
		// after reconnect or relaunch.
		if (mRemoteMediaPlayer != null) {
			return;
		}
		mRemoteMediaPlayer = new RemoteMediaPlayer();
		mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
			@Override
			public void onStatusUpdated() {
				DebugLog.log(TAG+"MediaControlChannel.onStatusUpdated()");
				// The player may have been detached between posting and delivery of this update.
				if (mRemoteMediaPlayer == null) {
					return;
				}
				MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
				if (mediaStatus != null) {
					DebugLog.log(TAG+"MediaControlChannel status:" + mediaStatus.getPlayerState());
					DebugLog.log(TAG+"MediaControlChannel idle reason:" + mediaStatus.getIdleReason());
				}
				// Notify the media player status.
				onRemoteMediaPlayerStatusUpdated();
				// Media finished playing on the remote player.
				if (mediaStatus != null 
						&& mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
						&& (mMediaTotalDuration != 0 || getMediaDuration() != 0) ) {
					// Playback end is reported only when the player is idle and some duration is
					// known; with both durations 0 the idle state is treated as not having played
					// yet. Only IDLE_REASON_FINISHED is handled; other idle reasons fall through.
					switch (mediaStatus.getIdleReason()) {
					case MediaStatus.IDLE_REASON_FINISHED:
						// State is set to idle and the refresh loop stopped before consumers hear
						// onMediaPlayEnd.
						clearMediaState();
						cancelRefreshTimer();
						
						synchronized (mMediaConsumers) {
							for (MediaCastListenerImpl consumer : mMediaConsumers) {
								try {
									consumer.onMediaPlayEnd();
								}
								catch (Exception e) {
									DebugLog.log(TAG+"onMediaPlayEnd(): Failed to inform" + e);
								} // end of catch
							} // end of for-loop
						} // end of synchronized
						break;
					} // end of switch
				}
			} // end of onStatusUpdate
		});

		// Metadata changes are only logged here; content comparison happens through
		// onRemoteMediaPlayerMetadataUpdated after each status update.
		mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
			@Override
			public void onMetadataUpdated() {
				DebugLog.log(TAG+"MediaControlChannel.onMetadataUpdated");
			}
		});

		try {
			// Routes messages on the player's namespace from the receiver to mRemoteMediaPlayer;
			// failures are logged and the player stays assigned.
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(),
					mRemoteMediaPlayer);
		} catch (IOException e) {
			DebugLog.log(TAG+"Exception while launching application e:" + e);
		} catch (NullPointerException e) {
			DebugLog.log(TAG+"error null pointer:" + e);
		} catch(IllegalStateException e){
			DebugLog.log(TAG+"error requesting status" + e);
		}
	}

	/**
	 * Unregisters the media namespace callback and drops the player; safe to call when no player
	 * exists.
	 */
	private void detachMediaPlayer() {
		if (mRemoteMediaPlayer != null) {
			if (Cast.CastApi != null) {
				try {
					Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
				} catch (IOException e) {
					DebugLog.log(TAG+"Exception while detaching media player e:" + e);
				}
			}
		}
		// Cleared even when removal threw, so later calls see no player.
		mRemoteMediaPlayer = null;
	}

	/**
	 * Both callbacks post to mHandler so the shared fields are changed on the main thread.
	 */
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnectionSuspended(int cause) {
			DebugLog.log(TAG+"ConnectionCallbacks.onConnectionSuspended");
			// On suspend the player and refresh loop are dropped and the reconnect flag set;
			// onConnected then restores them.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWaitingForReconnect = true;
					cancelRefreshTimer();
					detachMediaPlayer();
				}
			});
		}

		@Override
		public void onConnected(final Bundle connectionHint) {
			DebugLog.log(TAG+"ConnectionCallbacks.onConnected");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A client that has already disconnected again by the time this runs is
					// ignored.
					if ( (mApiClient != null) && !mApiClient.isConnected() ) {
						return;
					}

					if (Cast.CastApi == null) {
						return;
					}

					try {
						// Launch is requested on every connect, including reconnects;
						// launchApplication joins a running instance of the app or starts it.
						Cast.CastApi.requestStatus(mApiClient);
						launchApp();
					} catch (IOException e) {
						DebugLog.log(TAG+"error requesting status:" + e);
					} catch (NullPointerException e) {
						DebugLog.log(TAG+"error null pointer:" + e);					    
					} catch(IllegalStateException e){
						DebugLog.log(TAG+"error requesting status" + e);
					}

					// Reconnect case: the hint tells whether the receiver app survived the
					// interruption.
					if (mWaitingForReconnect) {
						mWaitingForReconnect = false;
						// Check if the receiver app is still running
						if ((connectionHint != null)
								&& connectionHint
								.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
							DebugLog.log(TAG+"App is no longer running");
							
										// The app is gone, so the channel, app metadata and
										// playback state are all discarded.
										detachMediaPlayer();
										mAppMetadata = null;
										clearMediaState();
										cancelRefreshTimer();
									
						} else {
							// Re-create the custom message channel.
							attachMediaPlayer();
							// Status is requested and the refresh loop restarted so the UI catches
							// up with what played while disconnected.
							requestMediaStatus();
							startRefreshTimer();
						}
					}
				}
			});
		}
	}

	/**
	 * An outdated Play services version is handed to the library's own update dialog; every other
	 * failure is reported through showErrorDialog.
	 */
	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			DebugLog.log(TAG + "onConnectionFailed");
			// Playback state is reset in both branches, since no session exists after a failed
			// connection.
			if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				clearMediaState();
				cancelRefreshTimer();
				// Let Google Play services offer the update through its error dialog.
				if(mContext instanceof Activity){
					// The error dialog needs an Activity, so it is shown only when the held
					// context is one; the request code passed is 1.
					GoogleApiAvailability.getInstance().getErrorDialog((Activity)mContext, result.getErrorCode(), 1).show();	
				}else{
					DebugLog.log("onConnectionFailed - mContext is null or not Activity");
				}
			} else {
				// Posted to the main thread because showErrorDialog reads mContext and may build a
				// dialog.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						clearMediaState();
						cancelRefreshTimer();
						showErrorDialog(mContext.getString(R.string.error_no_device_connection), CAST_ERROR_IOEXCEPTION, OPERATION_CHROMECAST_CONNECTION);
					} // end of run
				});
			}
		}
	}

	/**
	 * Receiver-side events from the Cast API, passed on to consumers.
	 */
	private class CastListener extends Cast.Listener {

		@Override
		public void onApplicationDisconnected(int statusCode) {
			DebugLog.log(TAG + "onApplicationDisconnected: statusCode=" + statusCode);

			// Consumers get the status code before the router falls back to the local route.
			synchronized (mMediaConsumers) {
				for (MediaCastListenerImpl consumer : mMediaConsumers) {
					try {
						// Inform to statusCode, the reason for application disconnected.
						consumer.onApplicationDisconnected(statusCode);
					}
					catch (Exception e) {
						DebugLog.log(TAG+"onApplicationDisconnected(): Failed to inform" + e);
					} // end of catch
				} // end of for-loop
			} // end of synchronized

			if (mMediaRouter != null) {
				// Clear the local route as the current MediaRouter selected route.
				mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
			}
		}

		@Override
		public void onApplicationStatusChanged() {
			DebugLog.log(TAG+"onApplicationStatusChanged");
			// Both are needed to query the receiver's status text; without them the event is
			// dropped.
			if ( (Cast.CastApi == null) || (mApiClient == null) ) {
				return;
			}

			try {
				String status = Cast.CastApi.getApplicationStatus(mApiClient);
				DebugLog.log(TAG+"onApplicationStatusChanged; status=" + status);

				// Inform the consumers' event.
				synchronized (mMediaConsumers) {
					for (MediaCastListenerImpl consumer : mMediaConsumers) {
						try {
							consumer.onApplicationStatusChanged();
						}
						catch (Exception e) {
							DebugLog.log(TAG+"onApplicationStatusChanged(): Failed to inform" + e);
						} // end of catch
					} // end of for-loop
				} // end of synchronized
			} catch (IllegalStateException e) {
				DebugLog.log(TAG+"error IllegalStateException status:" + e);
			} catch (NullPointerException e) {
				DebugLog.log(TAG+"error null pointer:" + e);
			}
		} // end of onApplicationStatusChanged

		@Override
		public void onVolumeChanged() {
			// Volume is read in percent, 0 to 100, and is 0.0 when no client is connected.
			double volLevel = getDeviceVolume();
			DebugLog.log(TAG+"onVolumeChanged() volume:" + volLevel);
			// Event for sending to listener for consumers.
			synchronized (mMediaConsumers) {
				for (MediaCastListenerImpl consumer : mMediaConsumers) {
					try {
						consumer.onVolumeChanged(volLevel);
					}
					catch (Exception e) {
						DebugLog.log(TAG+"onVolumeChanged(): Failed to inform" + e);
					} // end of catch
				} // end of for-loop
			} // end of synchronized

		}
	}

	/**
	 * Result of launchApplication; success prepares the media channel, failure is reported as an
	 * application connection error.
	 */
	private class ApplicationConnectionResultCallback
	implements ResultCallback<Cast.ApplicationConnectionResult> {
		private final String mClassTag;

		public ApplicationConnectionResultCallback(String classTag) {
			// The given tag is appended to TAG for log lines from this callback.
			mClassTag = TAG + "_" + classTag;
		}

		@Override
		public void onResult(Cast.ApplicationConnectionResult result) {
			Status status = result.getStatus();
			DebugLog.log(TAG+"onResult statusCode:" + status.getStatusCode());
			if (status.isSuccess()) {
				ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
				String sessionId = result.getSessionId();
				String applicationStatus = result.getApplicationStatus();
				boolean wasLaunched = result.getWasLaunched();
				DebugLog.log(mClassTag
						+ "application name: "
						+ applicationMetadata.getName()
						+ ", status: "
						+ applicationStatus
						+ ", sessionId: "
						+ sessionId
						+ ", wasLaunched: "
						+ wasLaunched);

				DebugLog.log(TAG+"onResult name:"+applicationMetadata.getName()); 

				// The player must be attached before requestMediaStatus below, which returns early
				// without it.
				attachMediaPlayer();

				mAppMetadata = applicationMetadata;
				mSessionId = sessionId;

				requestMediaStatus();
			} else {
				// The receiver's status code, not CAST_ERROR_IOEXCEPTION, is passed to consumers
				// here.
				showErrorDialog(mContext.getString(R.string.error_app_launch_failed), status.getStatusCode(), OPERATION_APPLICATION_CONNECTION);
			}
		}
	} // end of class ApplicationConnectionResultCallback

	/**
	 * Try to launch the application on the platform.
	 */
	private void launchApp() {
		// Called from onConnected; does nothing unless the client is connected.
		DebugLog.log(TAG+"onLaunchAppClicked()");
		if (!isConnected()) {
			DebugLog.log(TAG + "launchApp() client is not connect");
			return;
		}

		try {
			// The result arrives in ApplicationConnectionResultCallback with the tag "LaunchApp".
			Cast.CastApi.launchApplication(mApiClient, mApplicationId)
			.setResultCallback(new ApplicationConnectionResultCallback("LaunchApp"));
		} catch (IllegalStateException e) {
			DebugLog.logE(TAG+"Problem occurred with media during loading e:" + e);
		} catch (NullPointerException e) {
			DebugLog.log(TAG+"error null pointer:" + e);
		} catch (Exception e) {
			DebugLog.logE(TAG+"Problem opening media during loading e:" + e);
		} 
	}

	/**
	 * Stop the receiver application of the current session.
	 */
	public void stopApplication() {
		// Asks the receiver to stop the session in mSessionId; only a failure is passed to
		// consumers, through onApplicationStopFailed.
		DebugLog.log(TAG+"stopApplication()");
		if (!isConnected()) {
			DebugLog.log(TAG + "stopApplication() client is not connect");
			return;
		}

		try {
			// mSessionId is null when no launch has succeeded on this client.
			Cast.CastApi.stopApplication(mApiClient, mSessionId)
			.setResultCallback(
					new ResultCallback<Status>() {
						@Override
						public void onResult(Status result) {
							if (!result.isSuccess()) {
								DebugLog.log(TAG+"stopApplication -> onResult: stopping application failed");
								
								// inform application the result 
								synchronized (mMediaConsumers) {
									for (MediaCastListenerImpl consumer : mMediaConsumers) {
										try{
											consumer.onApplicationStopFailed(result.getStatusCode());
										}catch(Exception e){
											DebugLog.log(TAG+"onApplicationStopFailed(): Failed to inform" +e);
										}
									}
								}
								
							} else {
								DebugLog.log(TAG+"stopApplication -> onResult Stopped application successfully");
							}
						}
					});
		} catch (IllegalStateException e) {
			DebugLog.logE(TAG+"Problem occurred with media during loading e:" + e);
		} catch (NullPointerException e) {
			DebugLog.log(TAG+"error null pointer:" + e);
		} catch (Exception e) {
			DebugLog.logE(TAG+"Problem opening media during loading e:" + e);
		} // end of try ~ catch 
	} // end of stopApplication method
	
	/**
	 * Asks the receiver to resend media status; a successful reply makes consumers get
	 * onRemoteMediaInvoke, and the status itself arrives through the player's status listener.
	 */
	private void requestMediaStatus(){
		DebugLog.log(TAG+"requestMediaStatus()");
		if( mRemoteMediaPlayer == null){
			DebugLog.log(TAG+"requestMediaStatus() mRemoteMediaPlayer == null");
			return;
		}
		try {
			// mApiClient may be disconnected by now; the call then throws and the catches below
			// apply.
			mRemoteMediaPlayer.requestStatus(mApiClient)
			.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
					DebugLog.log(TAG+"requestStatus onResult()");
					Status status = result.getStatus();
					if (!status.isSuccess()) {
						DebugLog.log(TAG + "Unable to request status: " + status.getStatusCode());
					}else{
						// notify to receiver
						synchronized (mMediaConsumers) {
							for (MediaCastListenerImpl consumer : mMediaConsumers) {
								try{
									consumer.onRemoteMediaInvoke();
								}catch(Exception e){
									DebugLog.log(TAG+"onRemoteMediaInvoke(): Failed to inform" +e);
								}
							}
						}
					}
				}
			});
		}catch (IllegalStateException e) {
			// Only this exception type is shown to the user; the others are just logged.
			DebugLog.logE( TAG+"Problem occurred with media during loading e:" + e);
			showErrorDialog(mContext.getString(R.string.failed_status_request), CAST_ERROR_IOEXCEPTION, OPERATION_SYNC_MEDIA_STATUS);
		} catch (NullPointerException e) {
			DebugLog.log(TAG+"error null pointer:" + e);
		}		catch (Exception e) {
			DebugLog.logE(TAG+"Problem opening media during loading e:" + e);
		} // end of try ~ catch 
		
	}
	
	/**
	 * Sets IDLE, not NONE, so isRemoteMovieIdle is true after a reset.
	 */
	public void clearMediaState(){
		mPlaybackState = PLAYER_STATE_IDLE;
	}
	
	/**
	 * Sends mSelectedMedia to the receiver and returns true once the request is sent; false when
	 * not connected, no media or player is set, a command is still pending, or the send throws.
	 */
	public boolean loadMedia(boolean autoPlay, long startPosition ) {
		DebugLog.log(TAG+"loadMedia()");
		if (!isConnected()) {
			DebugLog.log(TAG + "loadMedia() client is not connect");
			return false;
		}
		// Negative start positions are clamped, so -500 becomes 0.
		if( startPosition < 0){
			DebugLog.log(TAG+"Set position with negative value would cause remote player act abnormally, reset to zero!");
			startPosition = 0;
		}


		// Needs both setPlayMediaContent and a launched app, which attaches the player.
		if ((mSelectedMedia == null) || (mRemoteMediaPlayer == null)) {
			DebugLog.log(TAG + "Trying to play a video with no active media session");
			showErrorDialog(mContext.getString(R.string.failed_to_load), CAST_ERROR_IOEXCEPTION, OPERATION_LOAD);
			return false;
		}

		DebugLog.log(TAG+"loadMedia start to load id:"+ mSelectedMedia.getContentId());
		// The gate stays closed after a sent load until a status update or an error opens it
		// again.
		if (mOperationReady) {
			mOperationReady = false;		//set operation status false when command send out
		} else {
			DebugLog.log(TAG+"loadMedia command is processing, wait for status update callback.");
			return false;
		} // end of if - else
		
		try {
			// A failed result is reported with the receiver's status code; success is left to the
			// status listener.
			mRemoteMediaPlayer
			.load(mApiClient, mSelectedMedia, autoPlay, startPosition )
			.setResultCallback(
					new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
						@Override
						public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
							Status status = result.getStatus();
							if (!status.isSuccess()) {
								String message = mContext.getString(R.string.failed_to_load);
								DebugLog.log(TAG + message + " failed: " + status.getStatusCode());
								showErrorDialog(message, status.getStatusCode(), OPERATION_LOAD);
							}
						}
					});
		} catch (IllegalStateException e) {
			DebugLog.logE(TAG+"Problem occurred with media during loading e:" + e);
			showErrorDialog(mContext.getString(R.string.failed_to_load), CAST_ERROR_IOEXCEPTION, OPERATION_LOAD);
			return false;
		} catch (Exception e) {
			DebugLog.logE(TAG+"Problem opening media during loading e:" + e);
			showErrorDialog(mContext.getString(R.string.failed_to_load), CAST_ERROR_IOEXCEPTION, OPERATION_LOAD);
			return false;
		} // end of try ~ catch

		// True means only that the request was sent, not that the receiver loaded the media.
		return true;
	}


	/**
	 * Sends play unless the receiver already reports playing; the result callback opens the gate
	 * again whatever the outcome.
	 */
	public void play(){
		DebugLog.log(TAG+"play()");
		if (!isConnected()) {
			DebugLog.log(TAG + "Trying to play a content but client is not connect");
			return;
		}
		if (mRemoteMediaPlayer == null) {
			DebugLog.log(TAG + "Trying to play a video with no active media session");
			showErrorDialog(mContext.getString(R.string.mediaop_play), CAST_ERROR_IOEXCEPTION, OPERATION_PLAY);
			return;
		}

		// Skip when the remote player is already playing.
		if (mRemoteMediaPlayer.getMediaStatus() != null 
				&& mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
			// Returns before the gate is touched, so a redundant play leaves any pending command
			// undisturbed.
			return;
		}

		// A second play while one is pending is dropped rather than queued.
		if (mOperationReady) {
			mOperationReady = false;		//set operation status false when command send out
		}
		else {
			DebugLog.log(TAG+"Play command is processing, wait for status update callback.");
			return;
		}
		try {
			mRemoteMediaPlayer.play(mApiClient)
			.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
					DebugLog.log(TAG+"play() onResult");
					Status status = result.getStatus();
					if (!status.isSuccess()) {
						String message = mContext.getString(R.string.mediaop_play);
						DebugLog.log(TAG + message + " failed: " + status.getStatusCode());
						showErrorDialog(message, status.getStatusCode(), OPERATION_PLAY);
					}
					// Reset after both success and failure; on failure showErrorDialog has already
					// done so too.
					mOperationReady = true;
				}
			});
		} catch (IllegalStateException e) {
			showErrorDialog(mContext.getString(R.string.mediaop_play), CAST_ERROR_IOEXCEPTION, OPERATION_PLAY);
		} catch (Exception e) {
			showErrorDialog(mContext.getString(R.string.mediaop_play), CAST_ERROR_IOEXCEPTION, OPERATION_PLAY);
		} // end of try ~ catch 
	} // end of play method

	/**
	 * Sends pause unless the receiver already reports paused; on success the gate reopens through
	 * the next status update rather than in this callback.
	 */
	public void pause(){
		DebugLog.log(TAG+"pause()");
		if (!isConnected()) {
			DebugLog.log(TAG + "Trying to pause a content but client is not connect");
			return;
		}
		if (mRemoteMediaPlayer == null) {
			DebugLog.log(TAG + "Trying to pause a video with no active media session");
			showErrorDialog(mContext.getString(R.string.mediaop_pause), CAST_ERROR_IOEXCEPTION, OPERATION_PAUSE);
			return;
		}

		// Skip when the remote player is already paused.
		if (mRemoteMediaPlayer.getMediaStatus() != null 
				&& mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
			return;
		}
		DebugLog.log(TAG+"pause() befiore mOperationReady:"+mOperationReady);
		// Pending check shared with the other media commands through the same flag.
		if (mOperationReady) {
			mOperationReady = false;		//set operation status false when command send out
		}
		else {
			DebugLog.log(TAG+"Pause command is processing, wait for status update callback.");
			return;
		}
		try {
			// Only a failure is handled here, through showErrorDialog, which also reopens the
			// gate.
			mRemoteMediaPlayer.pause(mApiClient)
			.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
					DebugLog.log(TAG+"pause() onResult");
					Status status = result.getStatus();
					if (!status.isSuccess()) {
						String message = mContext.getString(R.string.mediaop_pause);
						DebugLog.log(TAG + message + " failed: " + status.getStatusCode());
						showErrorDialog(message, status.getStatusCode(), OPERATION_PAUSE);
					}
				}
			});
		} catch (IllegalStateException e) {
			showErrorDialog(mContext.getString(R.string.mediaop_pause), CAST_ERROR_IOEXCEPTION, OPERATION_PAUSE);
		} catch (Exception e) {
			showErrorDialog(mContext.getString(R.string.mediaop_pause), CAST_ERROR_IOEXCEPTION, OPERATION_PAUSE);
		} // end of try ~ catch 
	} // end of pause method
	


	/**
	 * Unlike play and pause, stop is sent whatever the current player state.
	 */
	public void stop(){
		DebugLog.log(TAG+"stop()");
		if (!isConnected()) {
			DebugLog.log(TAG + "Trying to stop a content but client is not connect");
			return;
		}
		if (mRemoteMediaPlayer == null) {
			DebugLog.logE(TAG + "Trying to stop a video with no active media session");
			showErrorDialog(mContext.getString(R.string.mediaop_stop), CAST_ERROR_IOEXCEPTION, OPERATION_STOP);
			return;
		}
		if (mOperationReady) {
			mOperationReady = false;		//set operation status false when command send out
		}
		else {
			DebugLog.log(TAG+"Stop command is processing, wait for status update callback.");
			return;
		}
		try {
			mRemoteMediaPlayer.stop(mApiClient)
			.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
					Status status = result.getStatus();
					if (!status.isSuccess()) {
						String message = mContext.getString(R.string.mediaop_stop);
						DebugLog.log(TAG + message + " failed: " + status.getStatusCode());
						showErrorDialog(message, status.getStatusCode(), OPERATION_STOP);
					}
					// Reopens the gate so stop can be followed immediately by a new load.
					mOperationReady = true;
				}
			});
		} catch (IllegalStateException e) {
			showErrorDialog(mContext.getString(R.string.mediaop_stop), CAST_ERROR_IOEXCEPTION, OPERATION_STOP);
		} catch (Exception e) {
			showErrorDialog(mContext.getString(R.string.mediaop_stop), CAST_ERROR_IOEXCEPTION, OPERATION_STOP);
		} // end of try ~ catch 
	} // end of stop method
	
	/**
	 * Seeks to a position in milliseconds and asks the receiver to play afterwards.
	 */
	public void seekAndPlay(long position){
		DebugLog.log(TAG+"seekAndPlay attempting to seek media");
		if (!isConnected()) {
			DebugLog.log(TAG + "Trying to seek And Play a content but client is not connect");
			return;
		}

		if (mRemoteMediaPlayer == null) {
			DebugLog.log(TAG + "Trying to seekAndPlay a video with no active media session");
			showErrorDialog(mContext.getString(R.string.mediaop_seek), CAST_ERROR_IOEXCEPTION, OPERATION_SEEK);
			return;
		}
		if (mOperationReady) {
			mOperationReady = false;		//set operation status false when command send out
		}
		else {
			DebugLog.log(TAG+"seekAndPlay command is processing, wait for status update callback.");
			return;
		}
		try {
			// RESUME_STATE_PLAY makes the receiver resume playback after the seek even if it was
			// paused.
			mRemoteMediaPlayer.seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_PLAY).setResultCallback(
					new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

						@Override
						public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
							Status status = result.getStatus();
							if (!status.isSuccess()) {
								String message = mContext.getString(R.string.mediaop_seek);
								DebugLog.log(TAG + message + " failed: " + status.getStatusCode());
								showErrorDialog(message, status.getStatusCode(), OPERATION_SEEK);
							}
						}
					});
		} catch (IllegalStateException e) {
			showErrorDialog(mContext.getString(R.string.mediaop_seek), CAST_ERROR_IOEXCEPTION, OPERATION_SEEK);
		} catch (Exception e) {
			showErrorDialog(mContext.getString(R.string.mediaop_seek), CAST_ERROR_IOEXCEPTION, OPERATION_SEEK);
		} // end of try ~ catch 
	} // end of seekAndPlay method
	
	/**
	 * Seeks while keeping the current play or pause state; with no player it returns silently,
	 * with no error dialog.
	 */
	public void seek(long position){
		DebugLog.log(TAG+"seek attempting to seek media");
		if (!isConnected()) {
			DebugLog.log(TAG + "Trying to seek a content but client is not connect");
			return;
		}

		if (mRemoteMediaPlayer == null) {
			DebugLog.log(TAG + "Trying to seek a video with no active media session");
			return;
		}
		if (mOperationReady) {
			mOperationReady = false;		//set operation status false when command send out
		}
		else {
			DebugLog.log(TAG+"seek command is processing, wait for status update callback.");
			return;
		}
		try {
			// RESUME_STATE_UNCHANGED leaves the playing or paused state as it was.
			mRemoteMediaPlayer.seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_UNCHANGED).setResultCallback(
					new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
						@Override
						public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
							Status status = result.getStatus();
							if (!status.isSuccess()) {
								String message = mContext.getString(R.string.mediaop_seek);
								DebugLog.log(TAG + message + " failed: " + status.getStatusCode());
								showErrorDialog(message, status.getStatusCode(), OPERATION_SEEK);
							}
						}
					});
		} catch (IllegalStateException e) {
			showErrorDialog(mContext.getString(R.string.mediaop_seek), CAST_ERROR_IOEXCEPTION, OPERATION_SEEK);
		} catch (Exception e) {
			showErrorDialog(mContext.getString(R.string.mediaop_seek), CAST_ERROR_IOEXCEPTION, OPERATION_SEEK);
		} // end of try ~ catch 
	} // end of seek method
	
	/**
	 * Seeks to the stream duration the player reports, for example 120000 for a two-minute stream,
	 * keeping play or pause state.
	 */
	public void seekToEnd(){
		DebugLog.log(TAG+"seek attempting to seek media");
		if (!isConnected()) {
			DebugLog.log(TAG + "Trying to seek a content but client is not connect");
			return;
		}

		if (mRemoteMediaPlayer == null) {
			DebugLog.log(TAG + "Trying to seek a video with no active media session");
			return;
		}
		if (mOperationReady) {
			mOperationReady = false;		//set operation status false when command send out
		}
		else {
			DebugLog.log(TAG+"seek command is processing, wait for status update callback.");
			return;
		}
		try {
			// getMediaDuration returns 0 when the player or client is missing, which would seek to
			// the start.
			mRemoteMediaPlayer.seek(mApiClient, getMediaDuration(), RemoteMediaPlayer.RESUME_STATE_UNCHANGED).setResultCallback(
					new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
						@Override
						public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
							// Reopens the gate whatever the result, without showing an error.
							mOperationReady = true;
						}
					});
		} catch (Exception e) {
			// A failed send also reopens the gate so the user is not locked out.
			mOperationReady = true;
		} 
	} // end of seekToEnd method

	/**
	 * Takes volume in percent and sends the library's 0.0 to 1.0 scale; this call does not use the
	 * command gate.
	 */
	public void setVolume(double value) {
		DebugLog.log(TAG+"setVolume() volume:"+value);
		// Scaled before the connection check, for example 50 becomes 0.5.
		value = value / 100;
		if (!isConnected()) {
			DebugLog.log(TAG + "Trying to setVolume but client is not connect");
			return;
		}

		try {
			Cast.CastApi.setVolume(mApiClient, value);
		} catch (IOException e) {
			DebugLog.logE(TAG+"Unable to change volume e:" + e);
		} catch (IllegalStateException e) {
			showErrorDialog(e.getMessage(), CAST_ERROR_IOEXCEPTION, OPERATION_VOLUME);
		}
	}

	/**
	 * Inverse of setVolume: a device level of 0.5 is returned as 50.0.
	 */
	public final double getDeviceVolume() {
		if (!isConnected()) {
			return 0.0;
		}
		double volume = Cast.CastApi.getVolume(mApiClient);
		return volume * 100;
	}

	/**
	 * Sends position and duration to consumers for the seek bar; skipped while buffering, when
	 * disconnected, or while the duration is 0.
	 */
	private void refreshSeekBarStatus() {
			// Buffering positions are not pushed, so the bar holds its last value until playback
			// resumes.
			if(mPlaybackState ==PLAYER_STATE_BUFFERING){
				return;
			}
			if (isConnected()) {
				// Both values are narrowed to int milliseconds before going to consumers, for
				// example 95000 of 180000.
				int duration = (int) getMediaDuration();
				if ((duration > 0) ) {
					try {
						int position = (int) getCurrentMediaPosition();
						// Event for sending to listener for consumers.
						synchronized (mMediaConsumers) {
							for (MediaCastListenerImpl consumer : mMediaConsumers) {
								try {
									consumer.updateSeekbar(position, duration);
								}
								catch (Exception e) {
									DebugLog.log(TAG+"updateSeekbar(): Failed to inform" +e );
								} // end of catch
							} // end of for-loop
						} // end of synchronized
					} catch (Exception e) {
						DebugLog.log(TAG+"Failed to get current media position e:" + e);
					}
				} // end of if
			} // end of if
	}

	/**
	 * Called from each refresh tick; copies the receiver's player state into mPlaybackState and
	 * reports it to consumers.
	 */
	private void updatePlayerStatus() {
		if (!checkRemoteMediaPlayerAvailable()) {
			return;
		}

		if (mSelectedMedia == null) {
			DebugLog.log(TAG+"media content is null, so will not proceed");
			return;
		}

		MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
		if (mediaStatus == null) {
			DebugLog.log(TAG+"mediaStatus is null, so will not proceed");
			return;
		}
		int mediaStatusCode = mediaStatus.getPlayerState();

		// Each case maps the library's state to the matching local constant.
		switch (mediaStatusCode) {
		case MediaStatus.PLAYER_STATE_PLAYING:
			if (mPlaybackState != PLAYER_STATE_PLAYING) {
				mPlaybackState = PLAYER_STATE_PLAYING;
			}
			break;
		case MediaStatus.PLAYER_STATE_PAUSED:
			if (mPlaybackState != PLAYER_STATE_PAUSED) {
				mPlaybackState = PLAYER_STATE_PAUSED;
			}
			break;
		case MediaStatus.PLAYER_STATE_IDLE:
			if (mPlaybackState != PLAYER_STATE_IDLE) {
				mPlaybackState = PLAYER_STATE_IDLE;
			}
			break;
		case MediaStatus.PLAYER_STATE_BUFFERING:
			if (mPlaybackState != PLAYER_STATE_BUFFERING) {
				mPlaybackState = PLAYER_STATE_BUFFERING;
			}

			break;
		// Any other receiver state leaves mPlaybackState as it was, but consumers are still
		// notified below.
		default:
		} // end of switch

		// update the event listener.
		synchronized (mMediaConsumers) {
			// Consumers hear updateMediaStatus on every tick, even when the state did not change.
			for (MediaCastListenerImpl consumer : mMediaConsumers) {
				try {
					consumer.updateMediaStatus(mPlaybackState);
				}
				catch (Exception e) {
					DebugLog.log(TAG+"updateMediaStatus(): Failed to inform" + e);
				} // end of catch
			} // end of for-loop
		} // end of synchronized

	} // end of updatePlayerStatus

	/**
	 *  Syncs the playback state with the remote player and informs the consumers.
	 */
	private void onRemoteMediaPlayerStatusUpdated() {
		// Runs on every player status update; sets mPlaybackState, may reopen the command gate,
		// then checks for a content change.
		DebugLog.log(TAG+"onRemoteMediaPlayerStatusUpdated() reached");
		if (mApiClient == null) {
			DebugLog.log(TAG+"mApiClient is null, so will not proceed");
			return;
		}
		if (mRemoteMediaPlayer == null) {
			DebugLog.log(TAG+"RemoteMediaPlayer is null, so will not proceed");
			return;
		}
		if (mRemoteMediaPlayer.getMediaStatus() == null) {
			DebugLog.log(TAG+"RemoteMediaPlayer.getMediaStatus() is null, so will not proceed");
			// No status means no media session on the receiver, reported as PLAYER_STATE_NONE.
			mPlaybackState = PLAYER_STATE_NONE;
			return;
		}

		// The library's player state code is stored directly here, whereas updatePlayerStatus maps
		// it case by case.
		mPlaybackState = mRemoteMediaPlayer.getMediaStatus().getPlayerState();
		// Any non-idle state means the last command has taken effect, so the gate reopens.
		if ( mPlaybackState != MediaStatus.PLAYER_STATE_IDLE) {
			mOperationReady = true;
		} else {
			// Idle normally means a load is still in progress, but image items stay idle on the
			// receiver, so the gate reopens for them too.
			if (mCurrentCastMeidaItem != null && mCurrentCastMeidaItem.getMimeType().startsWith("image/")) {
				mOperationReady = true;
			}
		}
		// Add synchronized to avoid consumer be changed.
		synchronized (mMediaConsumers) {
			for (MediaCastListenerImpl consumer : mMediaConsumers) {
				try {
					consumer.onRemoteMediaPlayerStatusUpdated(mPlaybackState);
				}
				catch (Exception e) {
					DebugLog.log(TAG+"onRemoteMediaPlayerStatusUpdated(): Failed to inform" + e);
				} // end of catch
			} // end of for-loop
		} // end of synchronized

		// Every status update is followed by a content check, since status updates are the only
		// trigger for it here.
		onRemoteMediaPlayerMetadataUpdated();
	} // end of onRemoteMediaPlayerStatusUpdated method

	/**
	 * Passes the getContentChange result to every consumer.
	 */
	private void onRemoteMediaPlayerMetadataUpdated() {
		DebugLog.log(TAG+"onRemoteMediaPlayerMetadataUpdated() reached");
		// Computed once before the lock so the comparison is not repeated per consumer.
		int contentChanged = getContentChange();
		// Add synchronized to avoid consumer be changed.
		synchronized (mMediaConsumers) {
				for (MediaCastListenerImpl consumer : mMediaConsumers) {
					try {
						consumer.onRemoteMediaPlayerMetadataUpdated(contentChanged);
					}catch (Exception e){
						DebugLog.log(TAG+"onRemoteMediaPlayerMetadataUpdated(): Failed to inform" + e);
					} // end of catch
				} // end of for-loop
		} // end of synchronized

	} 
	
	/**
	 * Compares the local MediaInfo with the one the receiver reports and returns one of the
	 * CONTENT_CHANGE_ values. Missing media or metadata on either side leaves that side's strings
	 * empty.
	 */
	private int getContentChange() { 
		String localContentId = "";
		String remoteContentId = "";
		String localUniqueID = "";
		String remoteUniqueID = "";
		String localPackageName = "";
		String remotePackageName = "";
		int ret =CONTENT_CHANGE_NONE;
		if (mSelectedMedia != null) {
			localContentId = mSelectedMedia.getContentId();
			DebugLog.log(TAG+"onMetadataUpdated local media contentId:" + localContentId);
			if ((mSelectedMedia.getMetadata() != null)) {
				DebugLog.log(TAG+"onMetadataUpdated local media title:" + mSelectedMedia.getMetadata().getString(MediaMetadata.KEY_TITLE));
				localUniqueID = mSelectedMedia.getMetadata().getString("uniqueID");
				DebugLog.log(TAG + "onMetadataUpdated local media uniqueID:" + localUniqueID);

				localPackageName = mSelectedMedia.getMetadata().getString("appPackageName");
				DebugLog.log(TAG + "onMetadataUpdated local media appPackageName:" + localPackageName);
			}
		}

		// Null when disconnected or no player is attached; the remote strings then stay empty.
		MediaInfo mediaInfo = getRemoteMediaInformation();
		if (mediaInfo != null) {
			remoteContentId = mediaInfo.getContentId();
			MediaMetadata metadata = mediaInfo.getMetadata();
			DebugLog.log(TAG+"onMetadataUpdated remote media contentId:" + remoteContentId);
			if ((metadata != null)) {
				DebugLog.log(TAG+"onMetadataUpdated remote media title:" + metadata.getString(MediaMetadata.KEY_TITLE));
				remoteUniqueID = metadata.getString("uniqueID");
				DebugLog.log(TAG + "onMetadataUpdated remote media uniqueID:" + remoteUniqueID);

				remotePackageName = metadata.getString("appPackageName");
				DebugLog.log(TAG + "onMetadataUpdated remote media appPackageName:" + remotePackageName);
			}
		}

		// Handle the case when the media content is changed; check the package name, then the unique ID.
		if (localContentId.equals(remoteContentId) == false ) {
			// An empty remote content ID means the receiver has nothing loaded, so the result
			// stays CONTENT_CHANGE_NONE.
			if (remoteContentId.length() > 0) {
				// Example: local ID "a", remote ID "b", package names differ: another app has
				// taken the receiver, so the result is 1.
				if (localPackageName.equals(remotePackageName) == false) {
					ret = CONTENT_CHANGE_BY_OTHER_APP;
				} else {
					// Same package but a different device ID, such as another phone with this app,
					// gives 3; same package and same ID gives 2.
					if (localUniqueID.equals(remoteUniqueID) == false) {
						ret = CONTENT_CHANGE_BY_OWNER_APP_AND_DIFF_DEVICE ;
					} else {
						ret = CONTENT_CHANGE_BY_OWNER_APP;
					}
				} 
			} 
		} 
		return ret;
	}

	/**
	 * True only while the client exists and is connected; false while it is still connecting.
	 */
	public boolean isConnected() {
		boolean bRet = false;
		if( mApiClient!=null){
			if ( mApiClient.isConnected() ) {
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * True between connect() and the connection result.
	 */
	public boolean isConnecting(){
		boolean bRet = false;
		if( mApiClient != null && mApiClient.isConnecting()){
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Tracks the receiver app launch, not the client connection.
	 */
	public boolean isApplicationConnected() {
		boolean bRet = false;
		if (mAppMetadata != null) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Tears down only an active connection and always asks the receiver app to stop.
	 */
	public void disconnect() {
		if (isConnected()) {
			setSelectedDevice(null, true);
		}
	}

	/**
	 * True when a RemoteMediaPlayer is attached, that is after a successful launch or a reconnect.
	 */
	private boolean checkRemoteMediaPlayerAvailable() {
		if (mRemoteMediaPlayer == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the last state the refresh loop or status listener stored.
	 */
	public final int getPlayerState() {
		return mPlaybackState;
	}

	/**
	 * One second, so the seek bar and status refresh once per second.
	 */
	private static final int REFRESH_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(1);

	/**
	 * Starts a timer task that will refresh the seek bar. By default, it will
	 * check the receiver application status every REFRESH_INTERVAL_MS seconds
	 * to check for updates in the status. 
	 */
	public void startRefreshTimer() {
		// Removing first keeps at most one refresh task queued however often this is called.
		cancelRefreshTimer();

		// Post delay the refresh task on the main thread.
		mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
	}

	/**
	 * Cancels the refresh timer.
	 */
	public void cancelRefreshTimer() {
		// Only the refresh task is removed; work posted by ConnectionCallbacks and
		// ConnectionFailedListener stays queued.
		mHandler.removeCallbacks(mRefreshRunnable);
	}

	/**
	 * A runnable to update the seekbar during media playback.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Status is updated before the seek bar so a buffering state stops the bar update in
			// the same tick.
			updatePlayerStatus();
			if (!mSeeking) {
				refreshSeekBarStatus();
			}
			// Re-posting at the end makes the task repeat until cancelRefreshTimer removes it.
			startRefreshTimer();
		} // end of run
	}; // end of Runnable

	/**
	 * Empty string when no device is selected.
	 */
	public String getConnectDeviceName(){
		return mSelectedDeviceName;
	}

	/**
	 * Only affects route-driven deselection through onDeviceSelected; disconnect always stops the
	 * app.
	 */
	public final void setStopOnDisconnect(boolean isAppExit) {
		mDestroyOnDisconnect = isAppExit;
	}


	/**
	 * Replaces the media used by the next loadMedia and by getContentChange. The local device ID
	 * and package name are passed into the built MediaInfo.
	 */
	public void setPlayMediaContent(CastMediaItem castMediaItem, int imagePlayMode){
		// The item is kept for its MIME type, which decides whether an idle status reopens the
		// command gate.
		mCurrentCastMeidaItem = castMediaItem;
		// Needs mContext to be set; the result replaces any earlier media even if a load is still
		// pending.
		mSelectedMedia = CastUtils.buildMediaInfo(mContext, mCurrentCastMeidaItem, imagePlayMode, mUniqueId, mAppPackageName);
	}
	
	/**
	 * Duration in the same unit as the player's stream duration, used only by the
	 * finished-playback check.
	 */
	public void setMediaDuration(long duration){
		mMediaTotalDuration = duration;
	}
	
	/**
	 * Stored for the app; not read by the code in this class.
	 */
	public void setStreamingTime(long streamingTime){
		mStreamingTime = streamingTime;
	}
	
	/**
	 * The receiver's stream duration, or 0 when disconnected or no player is attached.
	 */
	public long getMediaDuration() {
		if (!isConnected()) {
			return 0;
		}
		if (!checkRemoteMediaPlayerAvailable()) {
			return 0;
		}
		// Comes from the last status the player received; may be 0 before the media has loaded.
		return mRemoteMediaPlayer.getStreamDuration();
	}

	/**
	 * Returns the approximate current position of the remote player in the stream.
	 * @return position (long) current media position.
	 */
	public long getCurrentMediaPosition() {
		if (!isConnected()) {
			return 0;
		}
		if (!checkRemoteMediaPlayerAvailable()) {
			return 0;
		}
		// The library extrapolates this value from the last status, so it moves between status
		// updates.
		return mRemoteMediaPlayer.getApproximateStreamPosition();
	}
	
	/**
	 * Null when disconnected or no player is attached, and otherwise the player's last known
	 * media.
	 */
	public MediaInfo getRemoteMediaInformation() {
		if (!isConnected()) {
			return null;
		}
		if (!checkRemoteMediaPlayerAvailable()) {
			return null;
		}
		return mRemoteMediaPlayer.getMediaInfo();
	}

	/**
	 * Both checks return false when disconnected, whatever state was last stored.
	 */
	public boolean isRemoteMoviePlaying(){
		if (!isConnected()) {
			return false;
		}
		return (mPlaybackState == PLAYER_STATE_PLAYING);
	}
	public boolean isRemoteMovieIdle() {
		if (!isConnected()) {
			return false;
		}
		return (mPlaybackState == PLAYER_STATE_IDLE);
	}

	public final RemoteMediaPlayer getRemoteMediaPlayer() {
		return mRemoteMediaPlayer;
	}

	/**
	 * When true, errors go only to consumers through onFailed and no dialog is shown.
	 */
	public void updateFailControl(boolean bByApp){
		mHandleErrorDialogByApp = bByApp;
	}
	
	/**
	 * Reads the static counter kept by CastMediaRouterCallback, shared by all instances.
	 */
	public int getRouteCount() {
		return CastMediaRouterCallback.getRounterCount();
	}

	/** error code passed to the consumers on local failures */
	private static final int CAST_ERROR_IOEXCEPTION = 1;
	
	/**
	 * Operation codes passed to consumers' onFailed to say which command failed.
	 */
	public static final int OPERATION_LOAD = 0;
	public static final int OPERATION_PLAY = 1;
	public static final  int OPERATION_PAUSE = 2;
	public static final int OPERATION_STOP = 3;
	public static final int OPERATION_SEEK = 4;
	public static final int OPERATION_VOLUME = 5;
	public static final int OPERATION_CHROMECAST_CONNECTION = 6;
	public static final int OPERATION_APPLICATION_CONNECTION = 7;
	public static final int OPERATION_SYNC_MEDIA_STATUS = 8;
	
	/**
	 * Values returned by getContentChange.
	 */
	public static final int CONTENT_CHANGE_NONE = 0;
	/**
	 * Values 1 and 3 mean the receiver now plays media from another app or another device.
	 */
	public static final int CONTENT_CHANGE_BY_OTHER_APP = 1;			//Severe
	public static final int CONTENT_CHANGE_BY_OWNER_APP = 2;
	public static final int CONTENT_CHANGE_BY_OWNER_APP_AND_DIFF_DEVICE = 3;		// Severe

	public static final int STATUS_FAILURE = 1;
	public static final int STATUS_SUCCESS = 0;
	
	/**
	 * Listeners keyed by equals and hashCode, so adding the same one twice keeps one entry.
	 */
	private Set<MediaCastListenerImpl> mMediaConsumers = Collections.synchronizedSet(new HashSet<MediaCastListenerImpl>()); 
	/**
	 * Set false by initialize when Play services is not usable; never reset to true by this class.
	 */
	public static boolean SUPPORT_GOOGLE_PLAYSERVICE = true;
	
	/**
	 * Opens the command gate, reports the failure to every consumer, then shows a dialog unless
	 * the app has asked to handle errors itself.
	 */
	private void showErrorDialog(final String message, int errorCode, int operationType) {
		// Force to reset key after error occurred, 
		// avoid app only allow user change once, but deice has moved to normal state. 
		mOperationReady = true;
		synchronized (mMediaConsumers) {
			for (MediaCastListenerImpl consumer : mMediaConsumers) {
				try{
					consumer.onFailed(message, errorCode, operationType);
				}catch(Exception e){
					DebugLog.log(TAG+"showErrorDialog(): Failed to inform" +e);
				}
			}
		}
						
		// The dialog path casts mContext to Activity, so a non-Activity context must not be held
		// when this runs.
		if( mHandleErrorDialogByApp == false ){
			if(mContext != null){
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override 
					public void run() {
						// Any failure while building or showing the dialog is printed and dropped
						// so the UI thread keeps running.
						try{
							// A dialog needs the activity's window token.
							Context activityContext = mContext;
							// create alert dialog
							 AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		    
							 // Title and button text come from app resources; the message is the
							 // text passed in.
							 builder.setTitle(R.string.error);
							 builder.setMessage(message);
							 builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									 dialog.cancel();
								 }
							 });
		    
							 // create and show the alert dialog
							 AlertDialog errorDialog = builder.create();
							 errorDialog.show();
						}	
						catch(Exception e){
							e.printStackTrace();
						}
					}
				});
            }
		}
	}
	
	/**
	 * Null is ignored; consumers begin receiving events from the next notification on.
	 */
	public synchronized void setCastListener(MediaCastListenerImpl media_cast_listener) {
		DebugLog.log(TAG+"setCastListener");
		if (media_cast_listener != null) {
			synchronized (mMediaConsumers) {
				// Locks the set itself as well, matching the loops that iterate it.
				mMediaConsumers.add(media_cast_listener);
			} 

			DebugLog.log(TAG + "Successfully added the new CastConsumer, now listener size:" + mMediaConsumers.size());
		} // end of if
	}

	/**
	 * Removes the specified listener from the cast through this remote media manager.
	 *
	 * @param media_cast_listener The listener to be removed.
	 */
	public synchronized void removeCastListener(MediaCastListenerImpl media_cast_listener) {
		DebugLog.log(TAG + "removeCastListener");
		if (media_cast_listener != null) {
			synchronized (mMediaConsumers) {
				// Removing a listener not in the set leaves it unchanged.
				mMediaConsumers.remove(media_cast_listener);
			} 
			DebugLog.log(TAG + "Successfully remove CastConsumer, now listener size:" + mMediaConsumers.size());
		} // end of if
	}
}
