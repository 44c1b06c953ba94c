/*
 * Runs the now-playing screen: a cover and transport-control panel in grid mode, or a selectable
 * list of the queued tracks in list mode, all driven by AudioPlayerManager. Player status codes
 * arrive through mAudioPlayerStatusListener and are posted to playbackStatusHandler and mHandler,
 * whose callbacks act only on the main looper and refresh buttons, seek bar, titles, cover and
 * list. The queue comes from an OperationAsyncTask result fed into setFileList, or straight from
 * the player manager when every entry is local. Selection lives in mIsSelected keyed by list
 * position and is reset when action mode ends. init(ViewGroup) must run first, since the other UI
 * methods use views it finds under mRootView.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.multizone.MultiZoneUtil;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_GridListView;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AudioPlayerFragment extends AudioPlayerBaseFragment implements View.OnTouchListener {
	private static final String TAG = "AudioPlayerFragment - ";
	/**
	 * What codes for messages posted to mHandler; its handleMessage switch decides which of them
	 * do anything.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int SURFACE_SIZE = 3;
	private static final int FADE_OUT_INFO = 4;
	private static final int SEEK_TIME_PROGRESS = 5;
	private static final int UPDATE_PLAYER_STATUS_BUTTON = 6;
	private static final int UPDATE_LIST_ITEM = 7;
	private static final int UPDATE_SINGLE_LIST_ITEM = 8;

	/**
	 * showOverlay with OVERLAY_INFINITE (0) only cancels a pending FADE_OUT, so the overlay stays
	 * up; a nonzero value such as OVERLAY_TIMEOUT's 8000 reschedules FADE_OUT that many
	 * milliseconds later.
	 */
	private static final int OVERLAY_INFINITE = 0;
	private static final int OVERLAY_TIMEOUT = 8000;

	protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
	private View mRootView = null;
	private View mVolumeCtrl = null;
	private LinearLayout mOverlayProgress = null;
	private TextView mNumberofFiles = null;
	private TextView mTextViewCurrentPosition = null;
	private TextView mTextViewAudioDuration = null;
	private TextView mInfo = null;
	private TextView mTitle = null;
	private TextView mSongTitle = null;
	private TextView mArtistTitle = null;
	private TextView mSongTitleLandscape = null;
	private TextView mArtistTitleLandscape = null;
	private TextView mDeviceNameTextView = null;
	private RelativeLayout mNoticeTextViewLayout = null;
	private RelativeLayout mPanelLayout = null;
	private FrameLayout mDisplayPanelLayout = null;
	private LinearLayout mPanelOverlay = null;
	private SeekBar mSeekTimeBar = null;
	private SeekBar mVolumnSeekbar = null;
	private ImageView mBackgroundBlurImageView = null;
	private Dialog mPlayerStatusProgressDialog = null;
	/**
	 * Set by the first init(); on later view recreation init(ViewGroup) takes the lighter path
	 * that rebinds views and reuses mFileList and mFileCount instead of rebuilding the player
	 * controls and volume dialog.
	 */
	private boolean mInit = false;
	private boolean mShowingOverlay = false;
	private boolean mChromecastConnected = false;
	private boolean mDeviceConnecting = false;
	private boolean mIsAllDownloadFile = false;
	/**
	 * Total count reported with the list, as distinct from mFileList.size(); setNumberOfFilesText
	 * shows both as "loaded/total", and doPrepareOptionsMenu treats a total of 0 or less as an
	 * empty queue.
	 */
	private int mFileCount = 0;
	/**
	 * Number of selected non-folder entries in action mode, kept in step with mIsSelected by the
	 * select listener, onSelectAllButtonClcik and initSelectedMap.
	 */
	private int mSelectCount = 0;
	private int mTouchAction = 0;

	/**
	 * List position of the entry whose detail panel was opened, so the detail panel's play button
	 * can notify the list with the right index.
	 */
	private int mDetailSelectedFileItemPosition = 0;

	// OVERLAY TOUCH STATUS
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_VOLUME = 1;
	private static final int TOUCH_BRIGHTNESS = 2;
	private static final int TOUCH_SEEK = 3;

	private ImageButton mImageButtonPlay = null;
	private ImageButton mImageButtonPause = null;
	private ImageButton mImageButtonPrevious = null;
	private ImageButton mImageButtonNext = null;
	private ImageButton mImageButtonShuffle = null;
	private ImageButton mImageButtonVolume = null;
	private ImageButton mImageButtonLoop = null;
	private ImageView mVolumeImg = null;
	private ImageView mAudioCover = null;
	private ImageView mAudioCoverLandscape = null;
	private ImageLoader mImageLoader = null;
	private AudioPlayerManager mPlayerManager = null;
	private ActionMode mActionMode = null;
	private QCL_AudioEntry mCurrentFile = null;
	/**
	 * Link ID of the entry whose cover was last loaded; setAudioCover returns early when the
	 * current file has the same ID, so repeated status messages do not reload the same images.
	 * Empty means no cover has been loaded yet.
	 */
	private String mCoverLinkId = "";
	/**
	 * Static, so it is shared by every instance; NowPlayingExtraDataHolder writes it when it binds
	 * the current track, and notifyCurrentPlayingItemChange compares against it to skip a full
	 * list refresh when the playing index has not moved.
	 */
	private static int mCurrentPlayingIndex;
	private AudioManager mAudioManager = null;
	private AlertDialog mVolumeDialog = null;
	private PlayerCallbackInterface mPlayerCallback = null;
	private QCL_Server mServer = null;
	private QCL_AudioEntry mDetailSelectedFileItem = null;
	private Menu mMenu = null;
	private MultiZoneManager mMultiZoneManager = null;
	private ChromeCastManager mCastManager = null;
	private FragmentCallback mFragmentCallback = null;
	private OperationTaskInitInfo mTaskInitInfo = null;
	private OperationAsyncTask mOperationTask = null;
	/**
	 * Position-to-selected map; initSelectedMap fills it with one entry per mFileList index, and
	 * getCheckedItemList reads it back by index.
	 */
	private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
	/**
	 * Entries held while download folder permission is missing; onActivityResult resubmits them
	 * once permission for request 102 comes back with a non-empty result.
	 */
	private ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();

	/**
	 * Set in onPause so onResume refreshes the list only when returning from a pause, not on the
	 * first resume after creation.
	 */
	private boolean isEnterPause = false;

	/**
	 * Bottom sheet items carry their MenuItem as data; the fragment tries its own handler first
	 * and forwards only items it reports as unhandled to the activity.
	 */
	private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
		@Override
		public void onItemClickListener(int position, Drawable drawable, View view, int columns, Object data) {
			if (!doOptionsItemSelected((MenuItem) data)) {
				mActivity.onOptionsItemSelected((MenuItem) data);
			}
		}
	};
	/**
	 * Keeps the dialog shown by showColorfulProgressDialog so later status changes in
	 * setPlayerCtrlBtnStatus can dismiss it.
	 */
	private QBU_DialogBuilderBase.OnDialogInstCallback mPlayerStatusProgressCallback = new QBU_DialogBuilderBase.OnDialogInstCallback() {
		@Override
		public void onShowDialog(Dialog dialog) {
			mPlayerStatusProgressDialog = dialog;
		}
	};
	/**
	 * Feeds the blurred background: a loaded cover is blurred directly, and a failed load falls
	 * back to the current track's filter icon rendered from SVG.
	 */
	private ImageLoadingListener mBackgroundBlurListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			try {
				// use cover layout default icon for audio player background
				Bitmap bitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(mActivity, IconUtil.getIconFilterDrawableResId(mPlayerManager.getCurrentPlaybackFile(), 4));
				CommonResource.setBlurBackgroundWithSvg(mActivity, bitmap, (ImageView) view);
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			try {
				CommonResource.setBlurBackground(loadedImage, (ImageView) view);
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};
	/**
	 * Enters multi-select mode. It is also called from the action_multi_select menu item with
	 * position -1 and null data; null data skips the folder check, so that path always starts
	 * action mode.
	 */
	protected QBU_RecycleView.OnItemLongClickListener pickModeEvent = new QBU_RecycleView.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(int position, Object data) {
			// Clears any previous selection and resets mSelectCount before a new action mode
			// starts.
			initSelectedMap(false);
			QCL_AudioEntry longTapFile = (QCL_AudioEntry) data;
			//If is folder then not into select mode
			if (longTapFile != null && longTapFile.getFileType().equals("folder")) {
				return;
			}
			mFileListView.setActionMode(true);
			mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
			((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.GONE);
		}
	};

	/**
	 * Plays the tapped entry from the queue. The guard rejects any position outside either the
	 * adapter count or mFileList; for example position 5 on a 5-entry list returns without
	 * playing.
	 */
	private QBU_RecycleView.OnItemClickListener singleEvent = new QBU_RecycleView.OnItemClickListener() {
		@Override
		public void onItemClick(int position, Object data) {
			if (!(position >= 0
					&& mFileListView.getAdapter() != null
					&& position < mFileListView.getAdapter().getItemCount()
					&& mFileList != null
					&& mFileList.size() >= 1
					&& position < mFileList.size())) {
				return;
			}
			QCL_AudioEntry file = mFileList.get(position);
			if (file == null) {
				return;
			}
			DebugLog.log("fileItem.getName(): " + file.getName());
			mCurrentFile = file;
			// Playback is started through the now-playing list so the player keeps its queue
			// position; the list is refreshed only if the new index differs from the last one
			// recorded.
			mPlayerManager.playbackFileFromNowPlayingList(mCurrentFile, null);
			notifyCurrentPlayingItemChange(position);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		if (mActivity instanceof BaseActionBarActivity) {
			mServer = ((BaseActionBarActivity) mActivity).getServer();
		}
		// Starts in grid (cover) mode; the view-mode action toggles this.
		mListViewType = false;
		mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
		mPlayerManager.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
		if (!mPlayerManager.hasAudioService()) {
			// When the audio service is not bound yet, this one-shot listener removes itself on
			// connect and then reloads the list, so the reload happens once per connection wait.
			mPlayerManager.setAudioServiceConnectionListener(new AudioPlayerManager.AudioServiceConnectionListener() {
				@Override
				public void onServiceDisconnect() {}

				@Override
				public void onServiceConnect() {
					mPlayerManager.removeAudioServiceConnectionListener();
					updateListItem();
				}
			});
		}
		mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		mMultiZoneManager = MultiZoneManager.getInstance(mActivity, multiZoneResultHandler);
		mCastManager = UILApplication.getCastManager(mActivity.getApplicationContext(), false);
		// The cast manager lookup may return null; the fail-control flag is only set when one
		// exists.
		if (mCastManager != null) {
			mCastManager.updateFailControl(true);
		}
		mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
		if (mActivity != null) {
			mImageLoader = CommonResource.getImageLoaderInstance(mActivity);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
		return new QBU_Base.ToolbarDefaultLayout(true, R.color.qbu_color_transparent, R.drawable.ic_icon_nav_menu_dark);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mActivity instanceof BaseActionBarActivity) {
			((BaseActionBarActivity) mActivity).enableActionBarOverlay2(true);
		}
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		if (mActivity instanceof BaseActionBarActivity) {
			((BaseActionBarActivity) mActivity).enableActionBarOverlay2(true);
			((QBU_Base) mActivity).setActionBarDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.log("onResume");
		try {
			setAudioCover();
			if (mPlayerManager != null) {
				setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());

			}
			if (isEnterPause) {
				isEnterPause = false;
				updateListItem();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isEnterPause = true;
	}


	@Override
	protected boolean init(ViewGroup rootView) {
		mRootView = rootView;
		if (!mInit) {
			init();
		} else {
			initUI();
			setFileList(mFileList, mFileCount, false);
			initListener();
			updateTitleInfo();
		}
		initSelectedMap(false);
		initDownloadStatusCallback();
		return false;
	}

	@Override
	protected void deinit() {
		if (mMultiZoneManager != null) {
			mMultiZoneManager.release(multiZoneResultHandler);
		}
		if (mPlayerManager != null) {
			mPlayerManager.removePlayerStatusChangeListener(mAudioPlayerStatusListener);
			mPlayerManager.removeAudioErrorListener(mAudioErrorListener);
		}
		if (mOperationTask != null) {
			mOperationTask.cancel(true);
		}
		resultHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		playbackStatusHandler.removeCallbacksAndMessages(null);
		if (mActionMode != null) {
			mActionMode.finish();
		}
		DownloadStatusManager.getInstance().removeCallback(mDownloadStatusCallback);
	}

	@Override
	public String getActionBarTitleString() {
		return mActivity.getString(R.string.str_now_playing);
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {
		displayFilesByViewType(newConfig);
		if (mFileList == null || mFileList.size() <= 0) {
			initNoFileNoticeView(true);
		}
		updateTitleInfo();
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.audio_player_menu, menu);
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
		if (mActivity != null && mActionMode == null) {
			QCL_AudioEntry file = null;
			boolean isRadio = false;
			if (mPlayerManager != null) {
				file = mPlayerManager.getCurrentPlaybackFile();
			}
			if (file != null) {
				String type = file.getFileType();
				if (type != null && type.equals("radio")) {
					isRadio = true;
				}
			}
			mMenu = menu;
			// The output device item stays only when the multizone manager allows it and this is
			// not a TAS device; its icon then reflects the current render output mode.
			if (mMultiZoneManager.isCanShowDeviceOutputMenu() && !QCL_BoxServerUtil.isTASDevice()) {
				outputModeIconChange(mMultiZoneManager.getRenderDeviceOutputMode());
			} else {
				mMenu.findItem(R.id.action_select_output_device).setVisible(false);
			}
			// Emptiness is judged by mFileCount, the reported total, not by how many entries are
			// loaded.
			boolean isListEmpty = mFileCount <= 0;

			ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetList = new ArrayList<>();
			for (int i = 0; i < mMenu.size(); i++) {
				MenuItem item = mMenu.getItem(i);
				if (item.isVisible()) {
					switch (item.getItemId()) {
						case R.id.action_add_to_playlist:
						case R.id.action_delete:
						case R.id.action_multi_select:
						case R.id.action_refresh:
							//Show this if this is list view
							item.setVisible(mListViewType ? !isListEmpty : false);
							break;
						case R.id.action_view_mode:
							item.setVisible(!isListEmpty);
							item.setIcon(mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
							break;
						case R.id.action_custom_more:
							item.setVisible(!isListEmpty);
							break;
						case R.id.action_download:
							// For a radio stream the download item stays in its current visibility
							// but is disabled, so it can still reach the bottom sheet in a
							// disabled state.
							if (isRadio) {
								item.setEnabled(false);
							} else {
								item.setVisible(!isListEmpty);
							}
							break;
						case R.id.action_remove_from_now_playing:
							//Only shown in grid view, where it removes the current item
							item.setVisible(mListViewType ? false : !isListEmpty);
							break;
					}
					// Items moved into the bottom sheet are hidden from the toolbar so each action
					// appears in one place only.
					if (item.isVisible() && item.getItemId() != R.id.media_route_menu_item && item.getItemId() != R.id.action_select_output_device && item.getItemId() != R.id.action_custom_more) {
                        bottomSheetList.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item));
                        if (item.getItemId() != R.id.action_custom_more) {
                            item.setVisible(false);
                        }
                    }
				}
			}
			mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetList, mBottomSheetOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
		}
	}

	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		QCL_AudioEntry file = null;
		boolean isRadio = false;
		if (mPlayerManager != null) {
			file = mPlayerManager.getCurrentPlaybackFile();
		}
		if (file != null) {
			String type = file.getFileType();
			if (type != null && type.equals("radio")) {
				isRadio = true;
			}
		}
		int id = item.getItemId();
		switch (id) {
			case R.id.action_add_to_playlist:
				doSaveToPlaylist();
				return true;

			case R.id.action_custom_more:
				if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
					mBottomSheetDialogFragment.show(getFragmentManager(), "");
				}
				return true;
			case R.id.action_view_mode:
				viewTypeChanged(!mListViewType);
				return true;
			case R.id.action_refresh:
				// The refresh listener ignores its view argument, so passing null is fine here.
				enterRefreshEvent.onClick(null);
				return true;
			case R.id.action_multi_select:
				if (mActionMode != null) {
					break;
				} else {
					pickModeEvent.onItemLongClick(-1, null);
				}
				return true;
			case R.id.action_select_output_device:
				// The toolbar view with the output device item's id is used as the anchor for the
				// multizone chooser.
				deviceOutputDeviceOnClickListener.onClick(mActivity.findViewById(R.id.action_select_output_device));
				return true;
			case R.id.action_download:
				if (mPlayerManager != null) {
					// List view downloads the whole queue; grid view downloads only the current
					// track, and nothing for radio.
					if (mListViewType) {
						doDownloadMultiFile(mPlayerManager.getNowPlayingList());
					} else {
						if (file != null && !isRadio) {
							doDownload(file);
						}
					}
				}
				return true;
			case R.id.action_delete:
				String message = getResources().getString(R.string.str_delete_nowplayinglist);
				// Asks for confirmation first; doDeleteOperation with null clears the whole
				// now-playing list.
				QBU_DialogManagerV2.showAlertDialog(mActivity, message, android.R.drawable.ic_dialog_alert,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								doDeleteOperation(null);
							}
						}, null);
				return true;
			case R.id.action_remove_from_now_playing:
				// Removes only the track currently playing, as shown in grid view.
				if (mPlayerManager != null && file != null) {
					doDelete(file);
				}
				return true;

			default:
				break;
		}
		return false;
	}

	@Override
	public boolean processBackPressed() {
		if (mActionMode != null) {
			mActionMode.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof PlayerCallbackInterface)) {
			throw new ClassCastException(activity.toString() + " must implement PlayerCallbackInterface");
		}
		mPlayerCallback = (PlayerCallbackInterface) activity;
		try {
			mFragmentCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
		}
	}

	/**
	 * View holder registered as custom type 1 for list rows. It shows title and extra info with
	 * download status, hides the media image, and animates a four-frame now-playing icon on the
	 * row of the current track, stepping one frame every 400 ms until paused, unbound or detached.
	 */
	public static class NowPlayingExtraDataHolder extends QBU_GraphViewHolder {
		private ImageView nowplayingIcon = null;
		private TextView fileExtraData = null;
		private AudioPlayerManager playerManager = null;
		private String downloadPath = "";
		private boolean isDownloadFolderAvailable = true;
		private int mNowPlayingNum = 0;
		private boolean mIsChangingPlayingIcon = false;
		/**
		 * Each message draws the next frame and schedules another message 400 ms later; the posted
		 * messages have what 0, so removeMessages(0) stops the chain and hasMessages(0) tells
		 * whether it is running.
		 */
		private Handler mUpdateNowPlayingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				updateNowPlayingIcon(false);
				Message newMsg = new Message();
				//0.4 sec for one running icon
				mUpdateNowPlayingHandler.sendMessageDelayed(newMsg, 400);
				return true;
			}
		});

		public NowPlayingExtraDataHolder(View v) {
			super(v);
			// Detaching the row stops the frame loop; reattaching restarts it only when the row is
			// still flagged as animating and no frame message is pending, so a second parallel
			// chain never starts.
			v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View view) {
					if (mIsChangingPlayingIcon && !mUpdateNowPlayingHandler.hasMessages(0)) {
						mUpdateNowPlayingHandler.sendEmptyMessage(0);
					}
				}

				@Override
				public void onViewDetachedFromWindow(View view) {
					mUpdateNowPlayingHandler.removeMessages(0);
				}
			});
			nowplayingIcon = (ImageView) v.findViewById(R.id.view_currentItemPlaying);
			fileExtraData = (TextView) v.findViewById(R.id.qbu_base_item_media_extra_info);
			if (fileExtraData != null) {
				fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
			}
			if (mTittle != null) {
				mTittle.setEllipsize(TextUtils.TruncateAt.END);
			}
			View mediaImgLayout = v.findViewById(R.id.qbu_base_file_item_img_layout);
			View mediaDescriptionLayout = v.findViewById(R.id.qbu_base_file_item_description_layout);
			View itemDescriptionLayout = v.findViewById(R.id.item_description_layout);
			if (mediaImgLayout != null) {
				//Media image do not show in playlist
				mediaImgLayout.setVisibility(View.GONE);
			}
			if (mediaDescriptionLayout != null) {
				mediaDescriptionLayout.setPadding(0, mediaDescriptionLayout.getPaddingTop(), mediaDescriptionLayout.getPaddingRight(), mediaDescriptionLayout.getPaddingBottom());
			}
			if (itemDescriptionLayout != null) {
				CommonResource.setMargins(itemDescriptionLayout, 0, -1, -1, -1);
			}
			// Player manager and download folder state are read once when the holder is created,
			// not on each bind.
			playerManager = AudioPlayerManager.getInstance();
			downloadPath = FileListManagerUtil.getDownloadPath(v.getContext());
			isDownloadFolderAvailable = FileListManagerUtil.checkDownloadFolderAvailable(v.getContext());
		}

		@Override
		public QBU_BaseViewHolder createNewHolder(View v) {
			return new NowPlayingExtraDataHolder(v);
		}

		@Override
		public void extraDataBind(Object data) {
			if (data instanceof QCL_AudioEntry) {
				QCL_AudioEntry fileItem = (QCL_AudioEntry) data;
				if (mTittle != null) {
					if (fileItem.getFileType().equals("folder")) {
						mTittle.setText(fileItem.getFileName());
					} else {
						String title = fileItem.getTitle().equals("") ? fileItem.getName() : fileItem.getTitle();
						title = StringUtil.cvtEmptyString(mTittle.getContext(), title);
						mTittle.setText(title);
					}
				}
				if (fileExtraData != null) {
					fileExtraData.setVisibility(View.VISIBLE);
					fileExtraData.setText(CommonResource.getSlaveInfo(itemView.getContext(), fileItem));
					if (!fileItem.getFileType().equals("folder")) {
						// Download status text is applied only to non-folder entries, using the
						// download path and folder availability captured in the constructor.
						TransferStatusUtil.updateTextViewDownloadStatus(isDownloadFolderAvailable, downloadPath, fileExtraData, fileItem);
					}
				}
				if (nowplayingIcon != null && playerManager != null) {
					// The current track is recognised by equality with the player's current
					// playback file, and its queue index is stored in the fragment's static field
					// for notifyCurrentPlayingItemChange.
					boolean isCurrentPlayingItem = fileItem != null && fileItem.equals(playerManager.getCurrentPlaybackFile());
					if (isCurrentPlayingItem) {
						AudioPlayerFragment.setCurrentPlayingIndex(playerManager.getCurrentAudioIndex());
						nowplayingIcon.setVisibility(View.VISIBLE);
						//Start the icon animation if it is not running and the player is not paused
						if (!mIsChangingPlayingIcon && playerManager.getPlayerStatus() != 2) {
							Message newMsg = Message.obtain();
							mUpdateNowPlayingHandler.sendMessage(newMsg);
							mIsChangingPlayingIcon = true;
						}
						//When paused, stop the animation and show the default icon
						if (playerManager.getPlayerStatus() == 2) {
							mUpdateNowPlayingHandler.removeMessages(0);
							updateNowPlayingIcon(true);
							//Notify can send message again
							mIsChangingPlayingIcon = false;
						}
					} else {
						// Rows are recycled, so a row bound to any other entry hides the icon and
						// stops a chain it may have started for a previous item.
						nowplayingIcon.setVisibility(View.INVISIBLE);
						mUpdateNowPlayingHandler.removeMessages(0);
						mIsChangingPlayingIcon = false;
					}
				}
			}
		}

		/**
		 * With setDefaultIcon true the static queue icon is shown; otherwise the counter picks one
		 * of four frames and advances, wrapping 4 back to 0 before drawing, so the sequence is 01,
		 * 02, 03, 04, 01 and so on.
		 */
		private void updateNowPlayingIcon(boolean setDefaultIcon) {
			if (nowplayingIcon != null) {
				if (setDefaultIcon) {
					nowplayingIcon.setImageResource(R.drawable.ic_icon_queue_now);
				} else {
					if (mNowPlayingNum > 3) {
						mNowPlayingNum = 0;
					}
					switch (mNowPlayingNum) {
						case 0:
							nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_01);
							break;
						case 1:
							nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_02);
							break;
						case 2:
							nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_03);
							break;
						case 3:
							nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_04);
							break;
					}
					mNowPlayingNum++;
				}
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (mListViewType) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				DebugLog.log(TAG + "ACTION_DOWN");
				break;
			case MotionEvent.ACTION_UP:
				DebugLog.log(TAG + "ACTION_UP");
				return true;
			case MotionEvent.ACTION_MOVE:
				DebugLog.log(TAG + "ACTION_MOVE");
				break;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 102) {
			CommonResource.downloadFolderPermissionActivityResult(mActivity, this.getActivity(), new DownloadFolderPermissionListener() {
				@Override
				public void afterGetDownloadPermission(String result) {
					if (result != null && !result.isEmpty()) {
						doDownloadMultiFile(mDownloadFileList);
					}
				}
			}, requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
	}

	/**
	 * Handles the detail panel's buttons; each view tag is one of the codes passed to addButton in
	 * the info-click listener (0 play, 3 download, 4 add to playlist, 9 delete) and acts on the
	 * entry saved when the panel opened.
	 */
	protected View.OnClickListener onDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int action = (Integer) v.getTag();
			switch (action) {
				case 0:
					mCurrentFile = mDetailSelectedFileItem;
					mPlayerManager.playbackFileFromNowPlayingList(mCurrentFile, null);
					notifyCurrentPlayingItemChange(mDetailSelectedFileItemPosition);
					break;
				case 3:
					doDownload(mDetailSelectedFileItem);
					break;
				case 4:
					ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<>();
					fileItemList.add(mDetailSelectedFileItem);
					doSaveToPlaylist(fileItemList);
					break;
				case 9:
					doDelete(mDetailSelectedFileItem);
					break;
			}
		}
	};

	/**
	 * Called from the static view holder, which has no fragment reference.
	 */
	public static void setCurrentPlayingIndex(int currentPlayingIndex) {
		AudioPlayerFragment.mCurrentPlayingIndex = currentPlayingIndex;
	}

	/**
	 * Does nothing until doPrepareOptionsMenu has stored the menu.
	 */
	public void outputModeIconChange(int mode) {
		if (mMenu != null) {
			MenuItem deviceSelectMenu = mMenu.findItem(R.id.action_select_output_device);
			MultiZoneUtil.menuItemIconChange(deviceSelectMenu, mode);

		}
	}

	/**
	 * On a single update the entry is found by link ID, its transfer status copied, and the first
	 * match refreshed through mHandler; an entry not in the list is ignored. Exceptions are
	 * printed rather than thrown.
	 */
	protected DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {
		@Override
		public void onDownloadStatusUpdated(DownloadTask task,
											TaskResult result, QCL_AudioEntry fileItem) {
			int position = -1;
			try {
				for (int i = 0; i < mFileList.size(); i++) {
					if (mFileList.get(i).getLinkID().equals(fileItem.getLinkID())) {
						mFileList.get(i).setTransferStatus(fileItem.getTransferStatus());
						position = i;
						break;
					}
				}
				if (position != -1) {
					Message msg = new Message();
					msg.what = UPDATE_SINGLE_LIST_ITEM;
					msg.arg1 = position;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAllDownloadStatusUpdated() {
			for (QCL_AudioEntry fileItem : mFileList) {
				fileItem.setTransferStatus(0);
			}
			mHandler.sendEmptyMessage(UPDATE_LIST_ITEM);
		}
	};

	public boolean keyDownEvent(int keyCode, KeyEvent event) {
		// Swallow the menu key while in action mode
		if (keyCode == KeyEvent.KEYCODE_MENU && mActionMode != null)
			return true;

		if (mPlayerManager != null) {
			return mPlayerManager.keyDownEvent(keyCode, event);
		}

		return false;
	}

	private void init() {
		// Views, listeners, the volume dialog and player controls come before the list refresh and
		// progress update, because the messages those post end in setPlayerCtrlBtnStatus,
		// setLoopStatusButton and setShuffleButton, which use the buttons found by initPlayerCtrl.
		mInit = true;
		initUI();
		initListener();
		initVolumeCtrl();
		initPlayerCtrl();
		// The all-local flag must be known before updateListItem, which uses it to choose between
		// the player's list and a network fetch.
		if (mPlayerManager != null)
			checkIsAllDownloadFile(mPlayerManager.getNowPlayingList());

		updateListItem();
		seekTimeProgressUpdate();
		if (mPlayerManager != null) {
			// The player's cached queue is shown immediately; a fetched list replaces it when the
			// task completes.
			ArrayList<QCL_AudioEntry> tmpFileList = mPlayerManager.getNowPlayingList();
			if (tmpFileList == null) {
				tmpFileList = new ArrayList<QCL_AudioEntry>();
			}
			setFileList(tmpFileList, tmpFileList.size(), false);
		}
		try {
			NowPlayingExtraDataHolder.class.getDeclaredConstructor(View.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void initUI() {
		// Finds every view under mRootView, sizes the toolbar spacer, lays out panels for the
		// current orientation and registers the row layout with NowPlayingExtraDataHolder as view
		// type 1. The blur image options are built once and reused.
		mFileListView = (QBU_GridListView) mRootView.findViewById(R.id.player_now_playing_recyclerview);
		mAudioCoverLayout = (LinearLayout) mRootView.findViewById(R.id.player_audio_cover_layout);
		mAudioCoverLayoutLandscape = (LinearLayout) mRootView.findViewById(R.id.player_audio_cover_layout_landscape);
		mAudioCover = (ImageView) mRootView.findViewById(R.id.imageView_AudioCover);
		mAudioCoverLandscape = (ImageView) mRootView.findViewById(R.id.imageView_AudioCover_landscape);
		mNowPlayingListLayout = (LinearLayout) mRootView.findViewById(R.id.player_now_playing_list_layout);
		mBackgroundBlurImageView = (ImageView) mRootView.findViewById(R.id.bg_blur_img);
		initEmptyActionBarHeight();
		displayFilesByViewType(mActivity.getResources().getConfiguration());
		mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
		mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

		mPanelLayout = (RelativeLayout) mRootView.findViewById(R.id.panelLayout);
		mPanelLayout.setOnTouchListener(this);
		mDisplayPanelLayout = (FrameLayout) mRootView.findViewById(R.id.displayPanelLayout);
		mPanelOverlay = (LinearLayout) mRootView.findViewById(R.id.panel_overlay);
		// Consumes every touch on the overlay so it never reaches the views beneath.
		mPanelOverlay.setOnTouchListener(panelOverlayTouchEvent);
		mOverlayProgress = (LinearLayout) mRootView.findViewById(R.id.progress_overlay);
		mSongTitle = (TextView) mRootView.findViewById(R.id.player_song_title);
		mArtistTitle = (TextView) mRootView.findViewById(R.id.player_artist_title);
		mSongTitleLandscape = (TextView) mRootView.findViewById(R.id.player_song_title_landscape);
		mArtistTitleLandscape = (TextView) mRootView.findViewById(R.id.player_artist_title_landscape);
		mInfo = (TextView) mRootView.findViewById(R.id.player_overlay_info);
		mFileListView.prepare();
		mFileListView.setDisPlayMode(1);
		mFileListView.registerCustomViewType(1, R.layout.element_nowplaying_list_item, NowPlayingExtraDataHolder.class);
		if (mImageBlurOption == null) {
			mImageBlurOption = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.build();
		}
	}

	private View.OnTouchListener panelOverlayTouchEvent = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	private void initPlayerCtrl() {
		// Binds all transport buttons to playerCtrlEvent, sets shuffle and loop icons from the
		// player modes, and syncs enabled states with the current player status.
		mImageButtonPlay = (ImageButton) mRootView.findViewById(R.id.player_overlay_play);
		mImageButtonPlay.setOnClickListener(playerCtrlEvent);
		mImageButtonPause = (ImageButton) mRootView.findViewById(R.id.player_overlay_pause);
		mImageButtonPause.setOnClickListener(playerCtrlEvent);
		mImageButtonPrevious = (ImageButton) mRootView.findViewById(R.id.player_overlay_previous);
		mImageButtonPrevious.setOnClickListener(playerCtrlEvent);
		mImageButtonNext = (ImageButton) mRootView.findViewById(R.id.player_overlay_next);
		mImageButtonNext.setOnClickListener(playerCtrlEvent);
		mImageButtonShuffle = (ImageButton) mRootView.findViewById(R.id.player_overlay_shuffle);
		mImageButtonShuffle.setOnClickListener(playerCtrlEvent);
		setShuffleButton();
		mImageButtonLoop = (ImageButton) mRootView.findViewById(R.id.player_overlay_loop);
		mImageButtonLoop.setOnClickListener(playerCtrlEvent);
		setLoopStatusButton();
		mImageButtonVolume = (ImageButton) mRootView.findViewById(R.id.player_volume_setting);
		mImageButtonVolume.setOnClickListener(playerCtrlEvent);
		mSeekTimeBar = (SeekBar) mRootView.findViewById(R.id.player_overlay_seekbar);
		mSeekTimeBar.setOnSeekBarChangeListener(seekBarChangeEvent);
		checkSeekbarEnableDisable(true);
		mTextViewCurrentPosition = (TextView) mRootView.findViewById(R.id.player_overlay_time);
		mTextViewAudioDuration = (TextView) mRootView.findViewById(R.id.player_overlay_length);
		setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
	}

	private void checkVolumeMute(int progress) {
		// A progress of 0 or less shows the volume-off icon, anything higher the volume-up icon.
		if (progress <= 0) {
			//Volume off
			mVolumeImg.setBackgroundResource(R.drawable.ic_icon_volume_off);
		} else {
			//Volume up
			mVolumeImg.setBackgroundResource(R.drawable.ic_icon_volume_up);
		}
	}

	private void updateVolumeCtrl() {
		// Re-reads the volume each time before showing the dialog, since it may have changed since
		// the dialog was built.
		if (mVolumeDialog != null) {
			initVolumeBar();
			mVolumeDialog.show();
		}
	}

	private void initVolumeCtrl() {

		mVolumeCtrl = getActivity().getLayoutInflater().inflate(R.layout.element_player_volume_ctrl, null);
		mVolumeImg = (ImageView) mVolumeCtrl.findViewById(R.id.volume_img);

		mVolumeDialog = new AlertDialog.Builder(getActivity(), QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0).setView(mVolumeCtrl).create();
		mVolumeDialog.setCanceledOnTouchOutside(true);
		mVolumeDialog.setOwnerActivity(getActivity());
		initVolumeBar();

	}

	private void initVolumeBar() {
		// Reads current and maximum volume from the player manager when present, else from the
		// system music stream, and writes them into the dialog's seek bar.
		int current;
		int maxVolumn;
		if (mPlayerManager != null) {
			current = mPlayerManager.getCurrentVolume();
			maxVolumn = mPlayerManager.getMaxVolume();
		} else {
			current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			maxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		mVolumnSeekbar = (SeekBar) mVolumeCtrl.findViewById(R.id.volumeSeekBar);
		// The listener is detached while the range changes, so only setProgress fires
		// volumnChangeEvent and writes the volume back to the player or stream.
		mVolumnSeekbar.setOnSeekBarChangeListener(null);
		mVolumnSeekbar.setMax(maxVolumn);
		mVolumnSeekbar.setOnSeekBarChangeListener(volumnChangeEvent);
		mVolumnSeekbar.setProgress(current);
		checkVolumeMute(current);
		// Chromecast and AirPlay output modes disable the volume bar; every other mode enables it.
		if (mPlayerManager != null && (mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_NAS_CHROMECAST || mPlayerManager.getOutputMode() == AudioPlayerService.OUTPUTMODE_DMC_DEVICE_AIRPLAY)) {
			mVolumeCtrl.findViewById(R.id.volumeSeekBar).setEnabled(false);
		} else {
			mVolumeCtrl.findViewById(R.id.volumeSeekBar).setEnabled(true);
		}
	}

	private void initListener() {
		// Sets the list's tap, long-press, image loading, selection and info callbacks.
		mFileListView.setOnItemClickListener(singleEvent);
		mFileListView.setOnItemLongClickListener(pickModeEvent);
		mFileListView.setOnImageLoadingListener(new QBU_RecycleView.OnImageLoadingListener() {
			@Override
			public void onImageLoadingRequest(int position, ImageView view, Object data) {
				QCL_AudioEntry fileItem = (QCL_AudioEntry) data;
				CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, fileItem, view, false, 4);
			}
		});

		mFileListView.setOnItemSelectListener(new QBU_RecycleView.OnItemSelectListener() {
			@Override
			public void onItemSelect(int position, boolean checked, Object data) {
				// Folders cannot be selected; the toast is shown and the selection state is left
				// as it was.
				if (((QCL_AudioEntry) data).getType().equals("folder")) {
					CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
					return;
				}
				// Only real transitions change the count, so a repeated callback with the same
				// state is not counted twice; for example position 2 going false to true adds one,
				// and a second true for it changes nothing.
				if (mIsSelected.get(position) && !checked) {
					mSelectCount--;
				} else if (!mIsSelected.get(position) && checked) {
					mSelectCount++;
				}
				mIsSelected.put(position, checked);
				selectCountChanged(mSelectCount);
			}
		});

		mFileListView.setOnItemInfoClickListener(new QBU_RecycleView.OnItemInfoClickListener() {
			// Opens the detail panel for the tapped entry. Play (0) and delete (9) are always
			// offered; download (3) and add to playlist (4) only for entries that are not local
			// files.
			@Override
			public void OnItemInfoClick(int position, View view, Object data) {
				mDetailSelectedFileItem = (QCL_AudioEntry) data;
				mDetailSelectedFileItemPosition = position;
				if (mFragmentCallback != null) {
					DetailFragment detailFragment = new DetailFragment(mServer, mDetailSelectedFileItem, onDetailClickListener);
					detailFragment.addButton(Integer.valueOf(0));
					if (!mDetailSelectedFileItem.isLocalFile()) {
						detailFragment.addButton(Integer.valueOf(3));
						detailFragment.addButton(Integer.valueOf(4));
					}
					detailFragment.addButton(Integer.valueOf(9));
					mFragmentCallback.onDetailClicked(detailFragment);
					if (mActivity instanceof BaseActionBarActivity) {
						((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
					}
				}
			}
		});
	}

	private void initSelectedMap(boolean isKeepStatus) {
		// Rebuilds the map with one entry per mFileList index. With isKeepStatus old values are
		// kept for indexes still present and mSelectCount is left alone; otherwise all are false
		// and the count resets. For example old {0:true, 1:false, 2:true} with a two-entry list
		// becomes {0:true, 1:false}. A null list leaves the map empty.
		Map<Integer, Boolean> selectedItems = null;
		if (isKeepStatus) {
			selectedItems = new HashMap<Integer, Boolean>(mIsSelected);
		} else {
			mSelectCount = 0;
		}
		mIsSelected.clear();

		if (mFileList == null) {
			return;
		}
		for (int i = 0; i < mFileList.size(); i++) {
			boolean selected = selectedItems != null && selectedItems.containsKey(i) ? selectedItems.get(i) : false;
			mIsSelected.put(i, selected);
		}
	}

	private void initDownloadStatusCallback() {
		// Paired with the removeCallback in deinit.
		DownloadStatusManager manager = DownloadStatusManager.getInstance();
		manager.addCallback(mDownloadStatusCallback);
	}

	private void selectCountChanged(int count) {
		// Title and menu updates are posted to the main looper; the title is cleared when the
		// count is 0 or less, and invalidate makes onPrepareActionMode re-evaluate which actions
		// to show.
		if (mActionMode == null) {
			return;
		}
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mSelectCount = count;
				mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
				mActionMode.invalidate();
			}
		});
	}

	private void processDownloadMultiFile() {
		// With nothing selected this returns early and leaves action mode open; otherwise it
		// downloads and closes action mode.
		ArrayList<QCL_AudioEntry> fileList = getCheckedItemList();
		if (fileList.size() <= 0) {
			return;
		}

		doDownloadMultiFile(fileList);

		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	private void processSaveToPlaylistMultiFile() {
		// Same pattern as the download path: no-op on an empty selection, otherwise save to a
		// playlist and close action mode.
		ArrayList<QCL_AudioEntry> fileList = getCheckedItemList();
		if (fileList.size() <= 0) {
			return;
		}
		doSaveToPlaylist(fileList);
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	private void showRemoveMultiFileFromNowPlayingDialog() {
		// The confirmation names the file for a single selection and shows the count for several;
		// the list is captured before the dialog so the deletion uses the selection as it was when
		// asked.
		ArrayList<QCL_AudioEntry> checkedItemList = getCheckedItemList();
		if (checkedItemList.size() <= 0) {
			return;
		}
		String dialog_msg;
		if (checkedItemList.size() == 1) {
			dialog_msg = getString(R.string.really_delete, checkedItemList.get(0).getName());
		} else {
			dialog_msg = getString(R.string.really_delete_multiselect, checkedItemList.size());
		}
		QBU_DialogManagerV2.showAlertDialog(mActivity, dialog_msg, android.R.drawable.ic_dialog_alert,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteMultiFile(checkedItemList);
					}
				}, null);
	}

	private void deleteMultiFile(ArrayList<QCL_AudioEntry> fileList) {
		// Deletes the entries and closes action mode, which also clears the selection map.
		if (fileList == null || fileList.size() <= 0) {
			return;
		}
		doDeleteOperation(fileList);
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	private void checkIsAllDownloadFile(ArrayList<QCL_AudioEntry> fileList) {
		// True only for a non-empty list whose every entry is a local file; an empty or null list
		// gives false, so updateListItem then fetches from the network.
		if ((fileList == null) || fileList.isEmpty()) {
			mIsAllDownloadFile = false;
			return;
		}

		mIsAllDownloadFile = true;
		if ((fileList != null) && !fileList.isEmpty()) {
			for (int i = 0; i < fileList.size(); i++) {
				QCL_AudioEntry fileItem = fileList.get(i);
				if (!fileItem.isLocalFile()) {
					mIsAllDownloadFile = false;
					break;
				}
			}
		}
	}

	private void checkSeekbarEnableDisable(boolean flag) {
		// The flag can only be lowered: when the player cannot seek, a request to enable still
		// disables the bar.
		if (mSeekTimeBar != null) {
			if (mPlayerManager != null) {
				if (!mPlayerManager.canSeek()) {
					flag = false;
				}
			}
			mSeekTimeBar.setEnabled(flag);
		}
	}

	private void hideOverlay() {
		// Fades out the progress overlay, hides the action bar, dims the system bars and closes
		// the volume dialog; it does nothing when the overlay is not showing.
		if (getActivity() == null) {
			return;
		}
		if (mShowingOverlay) {
			mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			mOverlayProgress.setVisibility(View.INVISIBLE);
			mPlayerCallback.hideActionBar(true);
			((QBU_Toolbar) getActivity()).fullscreenOnSystemBarDimmedMode(true);
			mVolumeDialog.dismiss();
			showActionBar(false);
			mShowingOverlay = false;
		}
	}

	private void hidingStatusBar(boolean isHide) {
		// Adds or clears the window's fullscreen flag; without an attached activity it does
		// nothing.
		if (getActivity() == null) {
			return;
		}
		if (isHide) {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void showActionBar(boolean isShow) {
		// Uses the support action bar for AppCompat hosts and the platform action bar otherwise.
		if (mActivity instanceof AppCompatActivity) {
			if (isShow) {
				((AppCompatActivity) mActivity).getSupportActionBar().show();
			} else {
				((AppCompatActivity) mActivity).getSupportActionBar().hide();
			}
		} else {
			if (isShow) {
				mActivity.getActionBar().show();
			} else {
				mActivity.getActionBar().hide();
			}
		}

	}

	private void showOverlay() {
		// Shows the overlay with no auto-hide.
		showOverlay(OVERLAY_INFINITE);
	}

	private void showOverlay(int timeout) {
		// Restores normal system bars on every call, but makes the overlay and action bar visible
		// only on the first call while hidden; the FADE_OUT message is always cleared first, then
		// rescheduled only for a nonzero timeout.
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof QBU_Toolbar) {
			((QBU_Toolbar) getActivity()).fullscreenOnSystemBarDimmedMode(false);
		}
		if (!mShowingOverlay) {
			mShowingOverlay = true;
			mPlayerCallback.hideActionBar(false);
			mOverlayProgress.setVisibility(View.VISIBLE);
			showActionBar(true);
		}
		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		} else {
			mHandler.removeMessages(FADE_OUT);
		}
	}

	private void fadeOutInfo() {
		// The fade animation runs only when the info text is visible; it ends invisible in both
		// cases.
		if (getActivity() == null) {
			return;
		}
		if (mInfo.getVisibility() == View.VISIBLE) {
			mInfo.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		}
		mInfo.setVisibility(View.INVISIBLE);
	}

	private View.OnClickListener playerCtrlEvent = new View.OnClickListener() {
		// Routes each transport button to the player manager, or to the loop, shuffle and volume
		// helpers.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.player_overlay_play:
					mPlayerManager.play();
					break;
				case R.id.player_overlay_pause:
					mPlayerManager.pause();
					break;
				case R.id.player_overlay_previous:
					mPlayerManager.previous();
					break;
				case R.id.player_overlay_next:
					mPlayerManager.next();
					break;
				case R.id.player_overlay_loop:
					changeLoopStatus();
					break;
				case R.id.player_overlay_shuffle:
					changeShuffleStatus();
					break;
				case R.id.player_volume_setting:
					// Output modes other than streaming use the in-app volume dialog; streaming
					// shows the system volume panel through ADJUST_SAME with FLAG_SHOW_UI, which
					// changes nothing but displays the panel.
					if (mPlayerManager.getOutputMode() != AudioPlayerService.OUTPUTMODE_STREAMING) {
						updateVolumeCtrl();
					} else {
						//Local output: show the system volume panel
						AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
					}
					break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChangeEvent = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mPlayerManager != null) {
				mPlayerManager.seek(seekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	private final SeekBar.OnSeekBarChangeListener volumnChangeEvent = new SeekBar.OnSeekBarChangeListener() {
		// Every progress change, including the setProgress call in initVolumeBar, writes the
		// volume to the player manager or, without one, to the system music stream, and updates
		// the mute icon.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			DebugLog.log("VolumeBarChange: " + progress);
			if (mPlayerManager != null) {
				mPlayerManager.setVolume(progress);
			} else {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
			checkVolumeMute(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private final Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
					case FADE_OUT:
						hideOverlay();
						break;
					case UPDATE_PLAYER_STATUS_BUTTON:
						setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
						break;
					case UPDATE_LIST_ITEM:
						updateListItem();
						break;
					case UPDATE_SINGLE_LIST_ITEM:
						int position = msg.arg1;
						if (position != -1 && mFileListView != null) {
							mFileListView.notifyItemChanged(position);
						}
						break;
					case FADE_OUT_INFO:
						fadeOutInfo();
						break;
					// Not reposted from here; the time display advances only when another message,
					// such as status 5, 11, 12 or 13, posts this code again.
					case SEEK_TIME_PROGRESS:
						if (mPlayerManager != null) {
							int duration = mPlayerManager.getDuration();
							int current_time = mPlayerManager.getCurrentPosition();

							// A duration of exactly 0 means there is nothing to show: both labels
							// get the -1 placeholder and seeking is disabled.
							if (duration == 0 && current_time >= 0) {
								// no duration: show placeholders and disable seeking
								setAudioDuration(-1);
								setCurrentPosition(-1);
								checkSeekbarEnableDisable(false);
							} else {
								// A negative duration falls back to the entry's play time string.
								// Position is then clamped to duration: with duration -1, play
								// time "215000" and position 216000, both labels show 215000.
								if (duration <= 0 && mPlayerManager != null && mPlayerManager.getCurrentPlaybackFile() != null) {
									String time = mPlayerManager.getCurrentPlaybackFile().getAudioPlayTime();
									duration = time.equals("") ? 0 : Integer.parseInt(time);
								}
								int currentPos = current_time > duration ? duration : current_time;
								setAudioDuration(duration);
								setCurrentPosition(currentPos);
								checkSeekbarEnableDisable(true);
							}
							setLoopStatusButton();
							setShuffleButton();
						}
						break;
				}
			}
			return true;
		}
	});

	private void setAudioDuration(int duration) {
		// A duration of -1 sets the bar maximum to 100 so it still renders; the text is formatted
		// from the raw value, and the right margin depends on the length.
		if (mSeekTimeBar != null) {
			mSeekTimeBar.setMax(duration>-1?duration:100);
			setSeekBarMargin(duration, false, true);
		}
		if (mTextViewAudioDuration != null) {
			String transformedAudioDuration = CommonResource.getTransformAudioDuration(Integer.toString(duration));
			mTextViewAudioDuration.setText(transformedAudioDuration);
		}
	}

	private void setCurrentPosition(int currentPos) {
		// Negative positions show the bar at 0 while the text is formatted from the raw value, as
		// setAudioDuration does for the end label.
		if(mSeekTimeBar!=null) {
			mSeekTimeBar.setProgress(currentPos>-1?currentPos:0);
			setSeekBarMargin(currentPos, true, false);
		}
		if (mTextViewCurrentPosition != null) {
			String currentTime = CommonResource.getTransformAudioDuration(Integer.toString(currentPos));
			mTextViewCurrentPosition.setText(currentTime);
		}
	}

	private void setSeekBarMargin(final int duration, boolean left, boolean right) {
		// At 1000 * 60 * 60 = 3,600,000 (one hour in milliseconds) or more the margin is 40 dp,
		// otherwise 25 dp; left and right pick which sides change, and -1 leaves a side as it is.
		if (duration >= (1000 * 60 * 60)) {
			CommonResource.setMargins(mSeekTimeBar, (left ? CommonResource.convertDpToPx(40, mActivity) : -1), -1, (right ? CommonResource.convertDpToPx(40, mActivity) : -1), -1);
		} else {
			CommonResource.setMargins(mSeekTimeBar, (left ? CommonResource.convertDpToPx(25, mActivity) : -1), -1, (right ? CommonResource.convertDpToPx(25, mActivity) : -1), -1);
		}
	}

	private void setCurrentPosition(int currentPos, final int duration) {
		mSeekTimeBar.setProgress(currentPos > -1 ? currentPos : 0);
		String currentTime = CommonResource.getTransformAudioDuration(Integer.toString(currentPos));
		// When the track lasts an hour or more but the position is under an hour, "00:" is
		// prefixed so both labels have the same number of fields; for example duration 3,700,000
		// with position 120,000.
		if (duration / 1000 / 3600 > 0 && currentPos / 1000 / 3600 == 0) {
			currentTime = "00:" + currentTime;
		}
		mTextViewCurrentPosition.setText(currentTime);
	}

	private void setPlayerCtrlBtnStatus(int status) {
		// Maps a player status to play/pause visibility and enabled states, then next/previous,
		// then the progress dialog. Status 21 and 4 show the dialog (4 also clears both time
		// labels); 22, 23 and 0, 1, 2, 3, 5 dismiss it if showing. Preparing disables both buttons
		// and re-reads the volume bar; paused leaves the seek bar as it was.
		switch (status) {
			case MusicPlayerInterface.PLAYER_STATUS_PLAYING:
			case MusicPlayerInterface.PLAYER_STATUS_PREPARED:
				mImageButtonPlay.setEnabled(true);
				mImageButtonPause.setEnabled(true);
				checkSeekbarEnableDisable(true);
				mImageButtonPlay.setVisibility(View.GONE);
				mImageButtonPause.setVisibility(View.VISIBLE);
				break;
			case MusicPlayerInterface.PLAYER_STATUS_STOP:
			case MusicPlayerInterface.PLAYER_STATUS_NONE:
				mImageButtonPlay.setEnabled(true);
				mImageButtonPause.setEnabled(true);
				checkSeekbarEnableDisable(false);
				mImageButtonPlay.setVisibility(View.VISIBLE);
				mImageButtonPause.setVisibility(View.GONE);
				break;
			case MusicPlayerInterface.PLAYER_STATUS_PAUSED:
				mImageButtonPause.setEnabled(true);
				mImageButtonPlay.setEnabled(true);
				mImageButtonPlay.setVisibility(View.VISIBLE);
				mImageButtonPause.setVisibility(View.GONE);
				break;
			case MusicPlayerInterface.PLAYER_STATUS_OPERATION_PROCESSING:
				checkSeekbarEnableDisable(false);
				break;
			case MusicPlayerInterface.PLAYER_STATUS_PREPARING:
				mImageButtonPause.setEnabled(false);
				mImageButtonPlay.setEnabled(false);
				checkSeekbarEnableDisable(false);
				mImageButtonPlay.setVisibility(View.GONE);
				mImageButtonPause.setVisibility(View.VISIBLE);
				initVolumeBar();
		}
		checkPlayerButtonStatus();
		if (status == 21) {
			QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, mPlayerStatusProgressCallback);
		} else if (status == 22 || status == 23) {
			if (mPlayerStatusProgressDialog != null && mPlayerStatusProgressDialog.isShowing()) {
				mPlayerStatusProgressDialog.dismiss();
			}
		} else if (status == 4) {
			setCurrentPosition(-1);
			setAudioDuration(-1);
			QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, mPlayerStatusProgressCallback);
		}
		if (status == 0 || status == 1 || status == 2 || status == 3 || status == 5) {
			if (mPlayerStatusProgressDialog != null && mPlayerStatusProgressDialog.isShowing()) {
				mPlayerStatusProgressDialog.dismiss();
			}
		}
	}

	private void initNoFileNoticeView(boolean show_notice) {
		// Showing the notice hides the list and both cover layouts and still refreshes the cover;
		// hiding it restores the layouts for the current orientation.
		TextView mNoticeTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
		mNoticeTextView.setText(R.string.there_is_no_music_in_now_playing);
		if (show_notice) {
			mNowPlayingListLayout.setVisibility(View.GONE);
			mAudioCoverLayout.setVisibility(View.GONE);
			mAudioCoverLandscape.setVisibility(View.GONE);
			setAudioCover();
			mNoticeTextViewLayout.setVisibility(View.VISIBLE);
		} else {
			displayFilesByViewType(mActivity.getResources().getConfiguration());
			mNoticeTextViewLayout.setVisibility(View.GONE);
		}
	}

	private void resetProgress() {
		// Zeroes the position and sets the duration from the current entry's play time string,
		// with an empty or missing value giving 0.
		setCurrentPosition(0);
		String playTime = "";
		if (mPlayerManager != null && mPlayerManager.getCurrentPlaybackFile() != null) {
			playTime = mPlayerManager.getCurrentPlaybackFile().getAudioPlayTime();
		}
		setAudioDuration(playTime.equals("") ? 0 : Integer.parseInt(playTime));
		if (mSeekTimeBar != null) {
			mSeekTimeBar.setProgress(0);
		}
	}

	private void setLoopStatusButton() {
		// Repeat modes 0, 1 and 2 each get their own loop icon; next/previous are re-checked
		// because the repeat mode can change whether they are available.
		if (mPlayerManager != null) {
			switch (mPlayerManager.getRepeatMode()) {
				case 0:
					mImageButtonLoop.setBackgroundResource(R.drawable.ic_icon_mc_loop_off);
					break;
				case 1:
					mImageButtonLoop.setBackgroundResource(R.drawable.ic_icon_mc_loopsingle);
					break;
				case 2:
					mImageButtonLoop.setBackgroundResource(R.drawable.ic_icon_mc_loop_on);
					break;
			}
			checkPlayerButtonStatus();
		}
	}

	private void changeLoopStatus() {
		// Cycles repeat mode 0 → 1 → 2 → 0; for example mode 2 becomes (2 + 1) % 3 = 0.
		if (mPlayerManager != null) {
			int status = mPlayerManager.getRepeatMode();
			status = (status + 1) % 3;
			switch (status) {
				case 0:
					mPlayerManager.setRepeatMode(0);
					break;
				case 1:
					mPlayerManager.setRepeatMode(1);
					break;
				case 2:
					mPlayerManager.setRepeatMode(2);
					break;
			}
			setLoopStatusButton();
		}
	}

	private void setShuffleButton() {
		// Shuffle modes 0 and 1 pick the sequence or shuffle icon; other values leave the icon
		// unchanged.
		if (mPlayerManager != null) {
			switch (mPlayerManager.getShuffleMode()) {
				case 0:
					mImageButtonShuffle.setBackgroundResource(R.drawable.ic_icon_mc_sequence);
					break;
				case 1:
					mImageButtonShuffle.setBackgroundResource(R.drawable.ic_icon_mc_shuffle);
					break;
			}
			checkPlayerButtonStatus();
		}
	}

	private void changeShuffleStatus() {
		// Toggles shuffle between 0 and 1, then refreshes the icon and reloads the list so the
		// shown queue is re-read after the change.
		if (mPlayerManager != null) {
			int status = mPlayerManager.getShuffleMode();
			status = (status + 1) % 2;
			switch (status) {
				case 0:
					mPlayerManager.setShuffleMode(0);
					break;
				case 1:
					mPlayerManager.setShuffleMode(1);
					break;
			}
			setShuffleButton();
			updateListItem();
		}
	}

	private void checkPlayerButtonStatus() {
		// Enables next and previous according to what the player reports for the current queue
		// position and modes.
		if (mPlayerManager != null) {
			mImageButtonNext.setEnabled(mPlayerManager.hasNext());
			mImageButtonPrevious.setEnabled(mPlayerManager.hasPrevious());
		}
	}

	private void setFileList(ArrayList<QCL_AudioEntry> fileList, int fileCount, boolean keepSelection) {
		// Does nothing once the fragment is detached. keepSelection with an existing list appends
		// the new entries; otherwise the list is replaced, and null becomes an empty list. Count
		// text, action bar and notice update only on the main thread. A null argument returns
		// before the all-local check and adapter update.
		if (!isAdded()) {
			return;
		}
		if (keepSelection && mFileList != null)
			mFileList.addAll(fileList);
		else
			mFileList = fileList;

		if (mFileList == null)
			mFileList = new ArrayList<>();

		mFileCount = fileCount;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setNumberOfFilesText(mFileList != null ? mFileList.size() : 0, mFileCount, false);
			if (mActionMode == null)
				updateActionbarStatus();
			if (fileList == null || fileList.size() <= 0) {
				initNoFileNoticeView(true);
			} else {
				initNoFileNoticeView(false);
				initSelectedMap(keepSelection);
			}
		}
		if (fileList == null) {
			return;
		}
		checkIsAllDownloadFile(mFileList);
		updateFileListView();
	}


	private void setNumberOfFilesText(int nowCount, int totalCount, boolean isLoading) {
		// Produces text such as "3/10 items", or the loading string instead when isLoading is set.
		String fileCountStr = nowCount + "/" + totalCount + " " + mActivity.getResources().getString(R.string.items);
		if (isLoading)
			fileCountStr = mActivity.getResources().getString(R.string.str_loading);
		mNumberofFiles.setText(fileCountStr);
	}

	public void updateFileListLayout() {
		// Only acts on the main thread and once a list exists.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (mFileList == null) {
				return;
			}
			updateFileListView();
		}
	}

	private void updateActionbarStatus() {
		updateActionbarIcon();
	}

	private void updateListItem() {
		// An all-local queue is read directly from the player manager; otherwise the list is
		// fetched by an async task and arrives through mOperationTaskCallback. When the player's
		// list is ready, status 11 is posted to refresh the empty notice and progress.
		if (mIsAllDownloadFile && mPlayerManager != null) {
			setFileList(mPlayerManager.getNowPlayingList(), mPlayerManager.getNowPlayingList().size(), false);
		} else {
			doGetOperationTask();
		}

		if (mPlayerManager.isNowPlayinglistReady()) {
			DebugLog.log("EmptyListCheck - onUpdateListItem");
			playbackStatusHandler.sendEmptyMessage(11);
		}
	}

	/**
	 * Result codes from player manager operations; 26 and 27 each show a toast, and any other code
	 * is ignored.
	 */
	private Handler resultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
					case 26:
						CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_error_selection), Toast.LENGTH_SHORT);
						break;
					case 27:
						CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_you_have_set_to_wifi_only), Toast.LENGTH_SHORT);
						break;
				}
			}
			return true;
		}
	});

	/**
	 * Receives raw status codes forwarded by mAudioPlayerStatusListener, plus 11 posted by this
	 * fragment. Every message except 13 also refreshes the title labels; unknown codes fall to
	 * default, which applies status 0's buttons and resets progress.
	 */
	private Handler playbackStatusHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
					case 1:
						setPlayerCtrlBtnStatus(1);
						notifyPlaylistDataSetChanged();
						break;
					case 2:
						setPlayerCtrlBtnStatus(2);
						notifyPlaylistDataSetChanged();
						break;
					case 3:
						refreshUI();
						setPlayerCtrlBtnStatus(MusicPlayerInterface.PLAYER_STATUS_STOP);
						resetProgress();
						break;
					// Passes 4 to setPlayerCtrlBtnStatus, which clears both time labels and shows
					// the progress dialog, then loads the new cover and refreshes the list if the
					// index moved.
					case 4:
						setPlayerCtrlBtnStatus(msg.what);
						setAudioCover();
						notifyCurrentPlayingItemChange(mPlayerManager.getCurrentAudioIndex());
						break;
					case 5:
						setPlayerCtrlBtnStatus(5);
						mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
						break;
					case 8:
						setAudioCover();
						notifyCurrentPlayingItemChange(mPlayerManager.getCurrentAudioIndex());
						break;
					case 9:
						setPlayerCtrlBtnStatus(9);
						break;
					case 11:
						// An empty or null queue shows the notice; otherwise the list is shown and
						// the player is queried for its status.
						ArrayList<QCL_AudioEntry> nowPlayList = mPlayerManager.getNowPlayingList();
						if (nowPlayList == null || nowPlayList != null && nowPlayList.size() == 0) {
							initNoFileNoticeView(true);
						} else {
							initNoFileNoticeView(false);
							mPlayerManager.isPlayerStatusReady();
						}
						updateActionbarStatus();
						mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
						break;
					case 12:
						setAudioCover();
						setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
						mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
						break;
					case 13:
						mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
						break;
					// The connecting flag cleared here and by 22 and 23 is set by 21, which also
					// re-applies the button state.
					case 17:
						mDeviceConnecting = false;
						CommonResource.showBluetoothConnectionFailedDialog(mActivity);
						break;
					case 21:
						mDeviceConnecting = true;
						setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
						break;
					case 22:
					case 23:
						mDeviceConnecting = false;
						break;
					default:
						setPlayerCtrlBtnStatus(0);
						resetProgress();
						break;
				}
				if (msg.what != 13) {
					updateTitleInfo();
				}
			}
			return true;
		}
	});


	/**
	 * Bridges player callbacks to the handlers so UI work runs there. notifyChange reacts only to
	 * 65536, by refreshing the list, the readiness state and the buttons; other values are
	 * ignored.
	 */
	private AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener() {

		@Override
		public void onPlayerStatusChanged(int status) {
			playbackStatusHandler.sendEmptyMessage(status);
		}

		@Override
		public void notifyChange(int msg) {
			switch (msg) {
				case 65536:
					mHandler.sendEmptyMessage(UPDATE_LIST_ITEM);
					if (mPlayerManager.isNowPlayinglistReady()) {
						playbackStatusHandler.sendEmptyMessage(11);
					}
					mHandler.sendEmptyMessage(UPDATE_PLAYER_STATUS_BUTTON);
					break;
			}
		}
	};

	private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {
		// Only opCode -1 gives feedback (a no-network toast); every error is reported as handled.
		@Override
		public boolean onAudioError(int opCode, int errorCode) {
			if (opCode == -1) {
				CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_noNetwork), Toast.LENGTH_SHORT);
			}
			return true;
		}
	};

	private View.OnClickListener deviceOutputDeviceOnClickListener = new View.OnClickListener() {
		// Opens the output device chooser and turns off the action bar overlay while it is shown.
		@Override
		public void onClick(View v) {
			mMultiZoneManager.switchMultizoneFragment(v);
			if (mActivity instanceof BaseActionBarActivity) {
				((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
			}
		}
	};

	/**
	 * Multizone result handler: 7 resets the player display, 5 reloads the list and 6 refreshes
	 * the action bar; other codes are ignored.
	 */
	private Handler multiZoneResultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
					case 7:
						playerInitDefaultInfo();
						break;
					case 5:
						updateListItem();
						break;
					case 6:
						updateActionbarStatus();
						break;
				}
			}
			return true;
		}
	});

	public void playerInitDefaultInfo() {
		// Clears both time labels, reloads the list, then applies status 0's button layout and
		// dialog dismissal before the player's real status, so the final state reflects the
		// player.
		setCurrentPosition(-1);
		setAudioDuration(-1);
		if (mPlayerManager != null) {
			refreshUI();
		}
		setPlayerCtrlBtnStatus(0);
		setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
		updateActionbarStatus();
	}

	public void refreshUI() {
		// Reloads the list by the same route as updateListItem.
		updateListItem();
	}

	private void updateTitleInfo() {
		// Does nothing when detached or when nothing is playing. The second line shows the artist,
		// else the album, else empty; for example an empty artist with album "B" shows "B".
		// Portrait and landscape labels get the same text.
		if (!isAdded()) {
			return;
		}

		QCL_AudioEntry fileItem = mPlayerManager.getCurrentPlaybackFile();
		if (fileItem != null) {
			String title = StringUtil.getAudioTitle(fileItem);
			String artistTitle;
			String artist = fileItem.getArtist();
			String album = fileItem.getAlbum();
			if (artist != null && !artist.equals(""))
				artistTitle = artist;
			else if (album != null && !album.equals(""))
				artistTitle = album;
			else
				artistTitle = "";

			if (mSongTitle != null)
				mSongTitle.setText(title);
			if (mArtistTitle != null)
				mArtistTitle.setText(artistTitle);
			if (mSongTitleLandscape != null)
				mSongTitleLandscape.setText(title);
			if (mArtistTitleLandscape != null)
				mArtistTitleLandscape.setText(artistTitle);
		}
	}

	private ArrayList<QCL_AudioEntry> getCheckedItemList() {
		// Walks indexes 0 to map size minus one in order, relying on initSelectedMap keying the
		// map by the same positions as mFileList.
		ArrayList<QCL_AudioEntry> result = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < mIsSelected.size(); i++) {
			if (mIsSelected.get(i)) {
				result.add(mFileList.get(i));
			}
		}
		return result;
	}

	private void setAudioCover() {
		// Views are looked up again if missing. Both covers load the current entry's image, and
		// the blur background uses the filter icon when the cover URL is null, empty or contains
		// "imagepath=image/", else loads the URL. The link ID is stored last, so a later call for
		// the same track returns early.
		if (mAudioCover == null) {
			mAudioCover = (ImageView) mRootView.findViewById(R.id.imageView_AudioCover);
		}
		if (mAudioCoverLandscape == null) {
			mAudioCoverLandscape = (ImageView) mRootView.findViewById(R.id.imageView_AudioCover_landscape);
		}
		if (mPlayerManager != null) {
			QCL_AudioEntry file = mPlayerManager.getCurrentPlaybackFile();
			if (file != null) {
				if (!mCoverLinkId.isEmpty() && mCoverLinkId.equals(file.getLinkID())) {
					return;
				}
				CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, file, mAudioCover, true, 5);
				CommonResource.imageLoaderDisplayImage(mActivity, mImageLoader, file, mAudioCoverLandscape, true, 5);
				if (mBackgroundBlurImageView != null) {
					String coverImgURL = CommonResource.generateCoverUrl(mActivity, file, true);
					if (coverImgURL == null || coverImgURL.equals("") || coverImgURL.contains("imagepath=image/")) {
						//use svg filter drawable
						Bitmap bitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(mActivity, IconUtil.getIconFilterDrawableResId(file, 4));
						CommonResource.setBlurBackgroundWithSvg(mActivity, bitmap, mBackgroundBlurImageView);
					} else {
						mImageLoader.displayImage(coverImgURL, CommonResource.getCahceFileNameImageThumbSha256(file, true), mBackgroundBlurImageView, mImageBlurOption, mBackgroundBlurListener);
					}
				}

				mCoverLinkId = file.getLinkID();
			}
		}
	}

	private void initEmptyActionBarHeight() {
		// Sizes the spacer under the toolbar to action bar size plus status bar height, for
		// example 168 + 72 = 240 px, so content starts below both bars.
		View scaledView = mRootView.findViewById(R.id.empty_action_bar);
		if (scaledView != null && mActivity instanceof QBU_Toolbar) {
			int statusHeight = QCL_ScreenUtil.getStatusBarHeight(mActivity);
			float scaledViewHeight = ((QBU_Toolbar) mActivity).getAttrActionBarSize() + statusHeight;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scaledView.getLayoutParams();
			layoutParams.height = (int) scaledViewHeight;
			scaledView.setLayoutParams(layoutParams);
		}
	}

	protected void showChromecastDeviceName(boolean showOnOff) {
		// Uses the connected cast device name, or "Chromecast" when it is empty, formatted through
		// the remote device name string.
		if (mCastManager != null) {
			String deviceName = mCastManager.getConnectDeviceName().length() > 0 ? mCastManager.getConnectDeviceName() : "Chromecast";
			deviceName = mActivity.getResources().getString(R.string.remote_device_name, deviceName);
			showMultizoneDeviceName(showOnOff, deviceName);
		}
	}

	protected void showRemoteDeviceName(boolean showOnOff) {
		// The label is shown only for a nonzero output mode; with no device info the name part is
		// empty.
		String deviceName = "";
		String showDeviceName = "";
		if (mMultiZoneManager != null && mMultiZoneManager.getOutputDeviceInfo() != null) {
			deviceName = mMultiZoneManager.getOutputDeviceInfo().getRenderDeviceName();
		}
		showDeviceName = mActivity.getResources().getString(R.string.remote_device_name, deviceName);
		int playMode = mPlayerManager != null ? mPlayerManager.getOutputMode() : 0;
		if (playMode != 0) {
			showMultizoneDeviceName(showOnOff, showDeviceName);
		}
	}


	private void showMultizoneDeviceName(boolean showOnOff, String deviceName) {
		// An empty or null name keeps the previous text; the label is visible only when asked for
		// and in grid view.
		if (mDeviceNameTextView == null) {
			mDeviceNameTextView = (TextView) mRootView.findViewById(R.id.textView_remoteDeviceName);
		}
		if (mDeviceNameTextView != null) {
			if (deviceName != null && !deviceName.equals("")) {
				mDeviceNameTextView.setText(deviceName);
			}

			if (showOnOff && !mListViewType) {
				mDeviceNameTextView.setVisibility(View.VISIBLE);
			} else {
				mDeviceNameTextView.setVisibility(View.GONE);
			}
		}
	}

	private void seekTimeProgressUpdate() {
		// Status 1 or 2 triggers one progress refresh, and a ready queue posts status 11 for the
		// empty-notice and progress update.
		if (mPlayerManager == null) {
			return;
		}
		if (mPlayerManager.getPlayerStatus() == 1 || mPlayerManager.getPlayerStatus() == 2) {
			mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
		}
		if (mPlayerManager.isNowPlayinglistReady()) {
			playbackStatusHandler.sendEmptyMessage(11);
		}
	}

	private void notifyCurrentPlayingItemChange(int currentAudio) {
		// Skips the full list refresh when the index equals the last index recorded by the view
		// holder; otherwise every row is rebound so the playing icon moves.
		if (mCurrentPlayingIndex != currentAudio && mFileListView != null) {
			mFileListView.notifyDataSetChanged();
		}
	}

	private void notifyPlaylistDataSetChanged() {
		if (mFileListView != null) {
			mFileListView.notifyDataSetChanged();
		}
	}

	public MultiZoneManager getMultiZoneManager() {
		return mMultiZoneManager;
	}

	private void onSelectAllButtonClcik() {
		// Toggles select-all over non-folder entries. If every non-folder entry is already
		// selected, all are cleared and the count stays 0; otherwise every non-folder entry is
		// selected and counted. For example three entries with one folder and both others selected
		// are cleared.
		if (mFileList != null && mFileList.size() > 0) {
			int count = mFileList.size();
			mSelectCount = 0;
			boolean isAllSelected = true;
			for (int i = 0; i < count; i++) {
				QCL_AudioEntry item = mFileList.get(i);
				if (!mIsSelected.get(i) && !item.getFileType().equals("folder")) {
					isAllSelected = false;
				}
			}
			if (isAllSelected) {
				mFileListView.selectAll(false);
				for (int i = 0; i < count; i++) {
					mIsSelected.put(i, false);
				}
			} else {
				mFileListView.selectAll(true);
				for (int i = 0; i < count; i++) {
					if (mFileList.get(i).getFileType().equals("folder")) {
						continue;
					}
					mIsSelected.put(i, true);
					mSelectCount++;
				}
			}
			selectCountChanged(mSelectCount);
		}
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}

	/**
	 * Contextual menu for multi-select, whose actions work on the entries in mIsSelected.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.audio_player_multi_select_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int counter = 0;
			ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetList = new ArrayList<>();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				switch (item.getItemId()) {
					case R.id.action_download:
					case R.id.action_add_to_playlist:
					case R.id.action_remove_from_now_playing:
					case R.id.action_custom_more:
						boolean isSelected = mIsSelected.containsValue(true);
						item.setVisible(isSelected);
						break;
				}
				counter++;
				if (counter >= 2) {
					// from the second item on, visible items go to the bottom sheet
					if (item.isVisible() && item.getItemId() != R.id.action_custom_more) {
						bottomSheetList.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item));
						if (item.getItemId() != R.id.action_custom_more) {
							item.setVisible(false);
						}
					}

				}
			}
			mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetList, mBottomSheetActionModeOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_select_all:
					onSelectAllButtonClcik();
					break;
				case R.id.action_add_to_playlist:
					processSaveToPlaylistMultiFile();
					break;
				case R.id.action_download:
					processDownloadMultiFile();
					break;
				case R.id.action_remove_from_now_playing:
					showRemoveMultiFileFromNowPlayingDialog();
					break;
				case R.id.action_custom_more:
					if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
						mBottomSheetDialogFragment.show(getFragmentManager(), "");
					}
					break;
				default:
					return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (mActionMode != mode) {
				return;
			}

			initSelectedMap(false);
			mFileListView.setActionMode(false);
			mActionMode = null;
			((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.VISIBLE);
			mActivity.invalidateOptionsMenu();
		}

		// Sheet taps are routed back into onActionItemClicked so they behave like the bar buttons.
		private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
			@Override
			public void onItemClickListener(int position, Drawable drawable, View view, int columns, Object data) {
				onActionItemClicked(mActionMode, (MenuItem) data);
			}
		};
	};

	private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
		// Always fetches the queue from the network, even for an all-local queue.
		@Override
		public void onClick(View v) {
			doGetOperationTask();
		}
	};

	private void audioVolumeUp() {
		// Volume changes here apply only in streaming output mode; other modes are left alone.
		int outputMode = mPlayerManager != null ? mPlayerManager.getOutputMode() : AudioPlayerService.OUTPUTMODE_STREAMING;
		if (outputMode == AudioPlayerService.OUTPUTMODE_STREAMING) {
			mPlayerManager.volumeUp();
		}
	}

	private void audioVolumeDown() {
		int outputMode = mPlayerManager != null ? mPlayerManager.getOutputMode() : AudioPlayerService.OUTPUTMODE_STREAMING;
		if (outputMode == AudioPlayerService.OUTPUTMODE_STREAMING) {
			mPlayerManager.volumeDown();
		}
	}

	private DialogInterface.OnKeyListener volumeSeekBarKeyListener = new DialogInterface.OnKeyListener() {
		// Maps the hardware volume keys to the streaming volume helpers and consumes them; other
		// keys are not consumed.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					audioVolumeUp();
					return true;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					audioVolumeDown();
					return true;
			}
			return false;
		}
	};

	/**
	 * Any key on the dialog it is attached to resets the buttons to the stopped layout; returning
	 * false lets the key continue to normal handling.
	 */
	private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			setPlayerCtrlBtnStatus(MusicPlayerInterface.PLAYER_STATUS_STOP);
			return false;
		}
	}

	private OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
		@Override
		public void onPreparing() {
		}

		@Override
		public void onCompleted(OperationTaskResult result) {
			if (!isAdded()) {
				return;
			}
			if (result.getActionResult() == 0) {
				QCL_AudioListInfo audioListInfo = result.getAudioListInfo();
				ArrayList<QCL_AudioEntry> fileList = audioListInfo.getAudioEntryList();
				int totalFileCount = audioListInfo.getTotalCounts();
				if (fileList.size() > 0 && totalFileCount > 0) {
					setFileList(fileList, totalFileCount, false);
				} else {
					setFileList(null, 0, false);
				}
				updateTitleInfo();
			}
		}

		@Override
		public void onCancelled() {
		}
	};

	private void doDelete(QCL_AudioEntry fileItem) {
		// A null entry clears the whole now-playing list instead of removing one item.
		ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<>();

		if (fileItem != null) {
			fileItemList.add(fileItem);
			doDeleteOperation(fileItemList);
		} else {
			// no item given: clear the whole now playing list
			doDeleteOperation(null);
		}
	}

	private void doDownload(QCL_AudioEntry fileItem) {
		// Wraps one entry in a list; a missing player manager or entry does nothing.
		if (mPlayerManager == null || fileItem == null) return;
		ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<>();
		fileItemList.add(fileItem);
		doDownloadMultiFile(fileItemList);
	}

	private void doDownloadMultiFile(ArrayList<QCL_AudioEntry> fileItemList) {
		// Without download folder permission the list is kept for onActivityResult and nothing
		// else happens. Otherwise the folder is created if needed and, once storage permission is
		// granted, local entries are removed from a copy before the rest are queued for download.
		if (fileItemList == null) {
			return;
		}
		if (fileItemList.size() == 0) {
			return;
		}
		if (!CommonResource.hasDownloadFolderPermission(this, mActivity)) {
			//No download folder permission yet: keep the list and retry after it is granted
			mDownloadFileList = fileItemList;
			return;
		}
		FileListManagerUtil.ensureDownloadFolderExist(mActivity);
		CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
			@Override
			public void checkPermissionStatus(boolean isPermissionGrant) {
				if (isPermissionGrant) {
					if (mPlayerManager != null) {
						// The copy keeps the caller's list unchanged when local entries are
						// removed.
						final ArrayList<QCL_AudioEntry> downloadList = new ArrayList<>(fileItemList);
						// When local entries were removed: if none remain only a warning is shown,
						// otherwise the warning's confirm button queues the rest. With nothing
						// removed the list is queued directly.
						if (CommonResource.checkAndRemoveLocalFile(downloadList)) {
							String mTitle = getString(R.string.warning);
							if (downloadList.isEmpty()) {
								String message = mActivity.getString(R.string.all_downloading_music_are_download_files);
								QBU_DialogManagerV2.showAlertDialog3(mActivity, mTitle, message,
										android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
							} else {
								String message = mActivity.getString(R.string.str_skip_the_music_which_located_at_the_local_folder);
								QBU_DialogManagerV2.showAlertDialog3(mActivity, mTitle, message,
										android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (downloadList != null && downloadList.size() > 0) {
													mPlayerManager.addToDownload(mActivity, downloadList, resultHandler, true);
												}
											}
										}, null, null, true, false);
							}

						} else {
							if (downloadList.size() > 0) {
								mPlayerManager.addToDownload(mActivity, downloadList, resultHandler, true);
							}
						}
					}
				}
			}
		});


	}

	private void doDeleteOperation(ArrayList<QCL_AudioEntry> fileItemList) {
		// A list removes those entries with resultHandler reporting the outcome; null clears the
		// queue and refreshes the time display. Both paths then reload the list and action bar.
		if (mPlayerManager != null) {
			if (fileItemList != null) {
				mPlayerManager.deleteNowPlayingListItems(fileItemList, resultHandler);
			} else {
				mPlayerManager.clearNowPlayingList();
				mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
			}
			updateListItem();
			updateActionbarStatus();
		}
	}

	private void doGetOperationTask() {
		// Each call starts a new task and replaces mOperationTask, so deinit cancels only the
		// latest one.
		doGetNowPlayingListOperation();
	}

	private void doGetNowPlayingListOperation() {
		// No parameters are needed for the now-playing list action.
		OperationTaskParam taskParam = new OperationTaskParam.Builder().build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_NOW_PLAYING_LIST);
	}

	private void doSaveToPlaylist() {
		// Copies the whole queue so the playlist step works on its own list.
		if (mPlayerManager != null) {
			ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<>();
			fileItemList.addAll(mPlayerManager.getNowPlayingList());
			doSaveToPlaylist(fileItemList);
		}
	}

	private void doSaveToPlaylist(final ArrayList<QCL_AudioEntry> fileItemList) {
		// Local entries are removed from a copy first. If all were local only a warning is shown
		// and the method returns; if some were, the warning's confirm button saves the rest;
		// otherwise the list is saved at once. The action bar overlay is then turned off for the
		// playlist UI.
		if (mPlayerManager == null || fileItemList == null) {
			return;
		}

		final ArrayList<QCL_AudioEntry> saveList = new ArrayList<>(fileItemList);
		if (CommonResource.checkAndRemoveLocalFile(saveList)) {
			String mTitle = mActivity.getString(R.string.warning);
			if (saveList.isEmpty()) {
				String message = mActivity.getString(R.string.all_music_add_to_playlist_are_download_files);
				QBU_DialogManagerV2.showAlertDialog3(mActivity, mTitle, message, android.R.drawable.ic_dialog_alert, true,
						null, null, null, true, false);
				return;
			} else {
				String message = getResources().getString(R.string.str_skip_the_music_which_located_at_the_local_folder);
				QBU_DialogManagerV2.showAlertDialog3(mActivity, mTitle, message,
						android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (saveList != null && saveList.size() > 0) {
									mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
								}
							}
						}, null, null, true, false);
			}

		} else {
			if (saveList.size() > 0) {
				mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
			}
		}


		if (mActivity instanceof BaseActionBarActivity) {
			((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
		}
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.fragment_player;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}

}
