/*
 * Shows the list of download tasks and a summary of the incomplete count and transfer rate, and
 * offers bulk start, stop and remove actions. On resume it makes sure the DownloadManager's
 * service is alive. It then posts to mUpdateUiHandler, which builds the list adapter and registers
 * the download listener. startProcessSummaryInfo schedules summaryInfoHandler to register the
 * transfer listener and refresh the summary. mUpdateTotalHandler rewrites the total text and
 * invalidates the menu, so menu visibility follows the task count. onPause unregisters both
 * listeners and drops pending messages. Each bulk action asks for confirmation and then calls the
 * manager on a new background thread.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.AlertDialogProcess;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.FailedReason;
import com.zendavel.qmusic.common.ItemProcessListenerInterface;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class DownloadCenterActivity extends BaseActionBarActivity{
	private ListView mListView = null;

	private TransferListItemAdapter mAdapter = null;
	private TextView mTextViewTotal = null;
	/**
	 * Shown by mProcessListener while incomplete tasks are moved to the current download folder,
	 * and dismissed when that work fails, completes or is cancelled; the user can cancel it with
	 * back but not by touching outside.
	 */
	private ProgressDialog mProcessDialog = null;
	private DownloadManager mDownloadManager = null;

	private TextView mTextViewIncompleteCount_Download;
	private TextView mTextViewTransferRate_Download;
	private DownloadService mDownloadService = null;
	/**
	 * Read by mUpdateUiHandler, so a service connection that arrives after onPause does not
	 * rebuild the list.
	 */
	private boolean mIsResumed = false;

	/**
	 * Message codes for summaryInfoHandler; only MSG_WHAT_INIT_UI also registers the transfer
	 * listener.
	 */
	private final int MSG_WHAT_INIT_UI = 0;
	private final int MSG_WHAT_UPDATE_DOWNLOAD_TRANSFER = 1;
	/**
	 * Finds the list, total and summary views, creates the manager without a connection callback
	 * and prepares the loading dialog; onResume re-creates the manager with a callback if its
	 * service is not alive.
	 */
	@Override
	protected boolean initMainFrameControl(final Bundle savedInstanceState) {
		DebugLog.log("onCreate() called");
		super.initMainFrameControl(savedInstanceState);
		mListView = (ListView) findViewById(R.id.listView_commonlist);
		if (mListView != null)
			mListView.setDivider(null);
		mTextViewTotal = (TextView) findViewById(R.id.textView_Total);
		mTextViewIncompleteCount_Download = (TextView) findViewById(R.id.textView_IncompleteCount);
		mTextViewTransferRate_Download = (TextView) findViewById(R.id.textView_TransferRate);


		mDownloadManager = DownloadManager.initialize(this, mSelServer);

		mProcessDialog = new ProgressDialog(this);
		mProcessDialog.setMessage(getString(R.string.loading));
		mProcessDialog.setIndeterminate(true);
		mProcessDialog.setCancelable(true);
		mProcessDialog.setCanceledOnTouchOutside(false);

		setActionBarDisplayHomeAsUpEnabled(true);
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.qbu_background_task);
		}

		return true;
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_download_center;
	}

	@Override
	protected void onPause() {
		DebugLog.log("onPause() called");
		DebugLog.log("mService.setDownloadCenterActivityOn(false)");
		mIsResumed = false;
		// mUpdateUiHandler is only ever sent what 0, so this drops a pending list rebuild.
		mUpdateUiHandler.removeMessages(0);
		if (mAdapter != null)
			mAdapter.stopUpdateProgress();
		stopUpdateProgress();
		startProcessSummaryInfo(false);
		super.onPause();
	}


	@Override
	protected void onResume() {
		mIsResumed = true;
		// When the service is missing or dead, the list is rebuilt only after onServiceConnected
		// fires; otherwise the rebuild is posted at once.
		if (mDownloadManager == null || !mDownloadManager.isServiceAlive()) {
			mDownloadManager = DownloadManager.initialize(mContext, mSelServer, new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder service) {
					mUpdateUiHandler.sendEmptyMessage(0);
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {

				}
			});
		} else {
			mUpdateUiHandler.sendEmptyMessage(0);
		}
		QBW_NetworkUtil.updateNetworkInfo(mContext);
		startProcessSummaryInfo(true);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		DebugLog.log("onDestroy() called");
		super.onDestroy();
	}

	@Override
	protected boolean processBackPressed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.download_center_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Menu visibility follows the total count: if it is null or "0", every item except the media
	 * route item is hidden. Visible items other than media route, output device and custom-more
	 * are copied into a bottom sheet list and then hidden from the action bar. Example: with a
	 * total of "5", remove-all stays visible, goes into the sheet and is hidden from the bar. The
	 * bottom sheet fragment is rebuilt on every call, and mUpdateTotalHandler triggers that
	 * through invalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String totalCount = mDownloadManager.getDownloadTotalCount();
		boolean hasCompleteTask = true;
		if (totalCount == null || "0".equals(totalCount))
			hasCompleteTask = false;

		ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetItemList = new ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem>();

		for(int i = 0; i < menu.size(); ++i)
		{
			MenuItem mi = menu.getItem(i);
			if(mi.getItemId() != R.id.media_route_menu_item)
				mi.setVisible(hasCompleteTask);
			if(mi.isVisible())
			{
				if(mi.getItemId() != R.id.media_route_menu_item &&
				   mi.getItemId() != R.id.action_select_output_device &&
				   mi.getItemId() != R.id.action_custom_more)
				{
					bottomSheetItemList.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(mi.getTitle().toString(), mi.getIcon(), mi));
					if (mi.getItemId() != R.id.action_custom_more) {
						mi.setVisible(false);
					}
				}
			}
		}

		mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItemList, mBottomSheetOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each bulk action opens a confirmation dialog; start-all first needs storage permission, and
	 * nothing happens if it is denied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.action_remove_all:
				showRemoveAllConfirmDB();
				return true;
			case R.id.action_remove_completed:
				showRemoveCompleteConfirmDB();
				return true;
			case R.id.action_start_all_incomplete:
				CommonResource.checkStoragePermission(mActivity, new PermissionCallback(){
					@Override
					public void checkPermissionStatus(boolean isAccess) {
						if (isAccess == false) {
							return;
						}
						boolean isNetworkAvailable = CommonResource.checkNetworkAvailable(mContext, mSelServer);
						if(isNetworkAvailable == false || QBW_NetworkUtil.getConnectiveType() != 3) {
							// Not on a mobile connection
							showStartAllConfirmDB();
						} else {
							// On a mobile connection, check the Wi-Fi only setting in preferences
							SharedPreferences sharedPreferences = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
							// wifi_only defaults to false, so without the setting the ordinary
							// confirmation is used on this branch too.
							boolean isWifiOnly = sharedPreferences.getBoolean("wifi_only", false);
							if (isWifiOnly)
								showStartAllForce3GConfirm();
							else
								showStartAllConfirmDB();
						}
					}

				});

				return true;
			case R.id.action_stop_all:
				showStopAllConfirmDB();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On OK a new thread checks whether any task's folder differs from the current download path.
	 * If one does, all incomplete tasks are moved there through AlertDialogProcess, with
	 * mProcessListener showing progress; otherwise they are started directly. The try only covers
	 * creating and starting the thread, not exceptions thrown inside run.
	 */
	protected void showStartAllConfirmDB() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadCenterActivity.this, (QCL_AndroidDevice.isSupportUiRounded())?R.style.qbu_round_corners_dialog:0);
		dialog.setTitle(R.string.str_start_all_incomplete);
		dialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (mDownloadManager != null) {
								boolean isDownloadFolderPathChanged = isDownloadFolderPathChanged();
								if (isDownloadFolderPathChanged){
									String folderPath = FileListManagerUtil.getDownloadPath(mContext);
									AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mContext, folderPath, mSelServer,
											mDownloadManager.getDownloadService(), mProcessListener, true);
								} else {
									mDownloadManager.startAllIncompleteTasks();
								}
							}
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}
	/**
	 * Only non-null entries with list type 0 are checked. Their destination path is split on "/"
	 * and rejoined with a trailing "/", and the first non-empty result that differs from the
	 * current path returns true. Example: "/sdcard/Music" splits into "", "sdcard", "Music" and
	 * becomes "/sdcard/Music/", so it matches only a current path of exactly that form. Entries of
	 * other list types give "" and never count as changed; an empty list returns false.
	 */
	private boolean isDownloadFolderPathChanged(){
		boolean isDownloadFolderPathChanged = false;
		char divide = '/';
		if (mDownloadManager != null ) {
			ArrayList<QCL_AudioEntry> list = mDownloadManager.getDownloadList();
			String curPath = FileListManagerUtil.getDownloadPath(DownloadCenterActivity.this);
			for(QCL_AudioEntry entry:list){
				if(entry != null){
					String path = "";
					StringBuffer buf = new StringBuffer();
					String[] dirs = entry.getDownloadDestPath().split("/");
					int listType = entry.getListType();
					if (listType == 0) {
						int length = dirs.length;
						for (int i = 0; i < length; ++i) {
							buf.append(dirs[i]).append(divide);
						}
					}
					path = buf.toString().trim();
					if(!path.equals("") && ! curPath.equals(path)){
						isDownloadFolderPathChanged = true;
						break;
					}
				}
			}
		}
		return isDownloadFolderPathChanged;
	}
	/**
	 * Starting fetches the service and asks the manager to start it if absent, then schedules the
	 * first refresh 500 ms later. Stopping unregisters the transfer listener and clears both
	 * message codes, so no refresh runs while paused.
	 */
	private void startProcessSummaryInfo(boolean start) {
		if (start) {
			// Read on each resume; while it is null, refreshDownloadStatus fetches it again.
			mDownloadService = mDownloadManager.getDownloadService();
			if (mDownloadService == null) {
				mDownloadManager.startDownloadService(this);
			}
			summaryInfoHandler.sendEmptyMessageDelayed(MSG_WHAT_INIT_UI, 500);
		} else {
			registerProcessListener(false);
			int[] messageArray = {MSG_WHAT_INIT_UI, MSG_WHAT_UPDATE_DOWNLOAD_TRANSFER};
			for (int messageId : messageArray) {
				summaryInfoHandler.removeMessages(messageId);
			}
		}
	}

	private void registerProcessListener(boolean enable) {
		if (enable) {
			if (mDownloadManager != null) {
				mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, true);
			}

		} else {
			if (mDownloadManager != null) {
				mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, false);
			}
		}
	}

	/**
	 * Throttles refreshes: while an update message is pending, further callbacks are dropped, so
	 * the summary is redrawn at most once per 250 ms window. The refresh runs on
	 * summaryInfoHandler's thread rather than the callback's.
	 */
	private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener() {
		@Override
		public void onDownloadTransfer(int postion, float transferRate) {
			DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
			if (summaryInfoHandler.hasMessages(MSG_WHAT_UPDATE_DOWNLOAD_TRANSFER))
				return;
			summaryInfoHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_DOWNLOAD_TRANSFER, 250);
		}
	};

	private Handler summaryInfoHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_WHAT_INIT_UI:
					registerProcessListener(true);
					refreshDownloadStatus();
					break;
				case MSG_WHAT_UPDATE_DOWNLOAD_TRANSFER:
					refreshDownloadStatus();
					break;
			}
			// Clears any copies of the same message queued while this one ran, so a burst
			// collapses into one refresh.
			summaryInfoHandler.removeMessages(msg.what);
			return true;
		}
	});

	/**
	 * Fetches the service lazily, because it may still have been null when startProcessSummaryInfo
	 * ran. It returns without touching the views if either the service or its summary is null.
	 */
	private void refreshDownloadStatus() {
		if (mDownloadService == null) {
			mDownloadService = mDownloadManager.getDownloadService();
		}
		if (mDownloadService == null) {
			return;
		}
		SummaryInfo summaryInfo = mDownloadService.getDownloadStatusInfo();
		if (summaryInfo == null) {
			return;
		}
		mTextViewIncompleteCount_Download.setText(summaryInfo.getIncompleteCount());
		mTextViewTransferRate_Download.setText(summaryInfo.getTransferRate());

	}

    /**
     * Builds the total text as the total-task label, a comma string and the manager's count. It
     * then invalidates the menu so onPrepareOptionsMenu recomputes item visibility from the new
     * count.
     */
    private Handler mUpdateTotalHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mTextViewTotal != null) {
                String totalText = getString(R.string.str_total_task) + getString(R.string.comma) + mDownloadManager.getDownloadTotalCount();
                mTextViewTotal.setText(totalText);
            }
            ActivityCompat.invalidateOptionsMenu(DownloadCenterActivity.this);
            return true;
        }
    });

	/**
	 * Each download event first posts a total update, then on the UI thread empties the adapter
	 * and refills it from the service's list; if the service is gone, the list stays empty.
	 */
	private OnDownloadListener mOnDownloadListener = new OnDownloadListener() {
		@Override
		public void onDownload(int Id, int curCount, int totalCount, int progress) {
			mUpdateTotalHandler.sendEmptyMessage(0);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						mAdapter.setViewList(new ArrayList<QCL_AudioEntry>());
						if(mDownloadManager != null && mDownloadManager.getDownloadService() != null ) {
							mAdapter.setViewList(mDownloadManager.getDownloadService().getDownloadList());
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});

        }
    };
    /**
     * Drives mProcessDialog for the folder change started in showStartAllConfirmDB, and is passed
     * to AlertDialogProcess from a background thread. Each callback therefore switches to the UI
     * thread before touching the dialog.
     */
    private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface() {
        @Override
        public void onProcessingStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mProcessDialog != null && !mProcessDialog.isShowing()) {
						mProcessDialog.show();
					}
                }
            });
        }

        @Override
        public void onProcessingFailed(FailedReason reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					if(mProcessDialog != null) {
						mProcessDialog.dismiss();
					}
                }
            });
        }

        @Override
        public void onProcessingComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					if(mProcessDialog != null) {
						mProcessDialog.dismiss();
					}
                }
            });
        }

		// Cancelling the folder change falls back to the same startAllIncompleteTasks call used
		// when no folder changed.
		@Override
		public void onProcessingCancelled() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mProcessDialog != null) {
						mProcessDialog.dismiss();
					}
					if(mDownloadManager != null) {
						mDownloadManager.startAllIncompleteTasks();
					}
				}
			});
		}
	};

	/**
	 * Used when wifi_only is set on the branch chosen by the connection type check; OK starts the
	 * tasks through startAllIncompletedTasksForce3G on a new thread.
	 */
	protected void showStartAllForce3GConfirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadCenterActivity.this, (QCL_AndroidDevice.isSupportUiRounded())?R.style.qbu_round_corners_dialog:0);
		dialog.setTitle(R.string.str_start_all_incomplete);
		dialog.setMessage(R.string.str_dialog_message_use_3G);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (mDownloadManager != null) {
								mDownloadManager.startAllIncompletedTasksForce3G();
							}
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * OK calls stopAllTasks on a new thread, keeping the manager call off the UI thread.
	 */
	protected void showStopAllConfirmDB() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadCenterActivity.this, (QCL_AndroidDevice.isSupportUiRounded())?R.style.qbu_round_corners_dialog:0);
		dialog.setTitle(R.string.str_stop_all);
		dialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (mDownloadManager != null) {
								mDownloadManager.stopAllTasks();
							}
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * OK calls removeAllTasks on a new thread; the try only guards creating and starting that
	 * thread.
	 */
	protected void showRemoveAllConfirmDB() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadCenterActivity.this, (QCL_AndroidDevice.isSupportUiRounded())?R.style.qbu_round_corners_dialog:0);
		dialog.setTitle(R.string.str_remove_all);
		dialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (mDownloadManager != null) {
								mDownloadManager.removeAllTasks();
							}
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Same confirmation pattern as the other bulk actions; OK calls removeAllCompletedTasks on a
	 * new thread.
	 */
	protected void showRemoveCompleteConfirmDB() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadCenterActivity.this, (QCL_AndroidDevice.isSupportUiRounded())?R.style.qbu_round_corners_dialog:0);
		dialog.setTitle(R.string.str_remove_completed);
		dialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (mDownloadManager != null)
								mDownloadManager.removeAllCompletedTasks();
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		// A null listener still lets the button dismiss the dialog, with no further action.
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * Registers the download listener and posts an immediate total update, so the total text and
	 * menu reflect the current count before the first download event.
	 */
	public void startUpdateProgress() {
		mDownloadManager.setOnDownloadListener(mOnDownloadListener, true);
		mUpdateTotalHandler.sendEmptyMessage(0);

	}

	/**
	 * Called from onPause to undo the registration made in startUpdateProgress.
	 */
	public void stopUpdateProgress() {
		mDownloadManager.setOnDownloadListener(mOnDownloadListener, false);
	}

	/**
	 * Ignores messages once paused. Otherwise it builds a new adapter from the manager's list on
	 * every message, and the adapter's own progress updates run only while the service is working.
	 * After that, startUpdateProgress registers the download listener.
	 */
	private Handler mUpdateUiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!mIsResumed)
				return true;
			if (mDownloadManager != null && mListView != null) {
				mAdapter = new TransferListItemAdapter(mActivity, mDownloadManager.getDownloadList(), 2, mSelServer);
				if (mAdapter != null) {
					if (mDownloadManager.isServiceWorking())
						mAdapter.startUpdateProgress();
					else
						mAdapter.stopUpdateProgress();
					mListView.setAdapter(mAdapter);
				}
			}

			startUpdateProgress();
			return true;
		}
	});

	/**
	 * Left empty, so no cast device name is shown on this screen.
	 */
	@Override
	protected void showChromecastDeviceName(boolean show) {

	}
}
