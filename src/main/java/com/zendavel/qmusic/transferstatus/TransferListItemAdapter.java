/*
 * Backs a transfer list with upload or download entries, drawing group header rows and per-file
 * swipe rows whose status, progress, speed and sizes are read from the upload or download service
 * chosen by mMode. startUpdateProgress registers service listeners that post to one Handler.
 * List-change events copy the service's list, drop entries of collapsed groups and call
 * notifyDataSetChanged, while progress events update only the on-screen swipe views that are still
 * transferring. Each swipe row is wired to remove, retry, stop, play and (for downloads) open
 * actions, which call the matching service, sometimes after a confirmation dialog.
 * stopUpdateProgress unregisters the same listeners, so the two calls are meant to be paired.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.AlertDialogProcess;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.FailedReason;
import com.zendavel.qmusic.common.ItemProcessListenerInterface;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListener;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferItemSelectedListener;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferSwipeView;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_FileListDefineValue;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openintent.filemanager.util.MimeTypeParser;
import org.openintent.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class TransferListItemAdapter extends BaseAdapter{
	/**
	 * Mode values compared against mMode everywhere; any other mode value makes the mode-specific
	 * branches in this class do nothing.
	 */
	public static final int MODE_UPLOAD   = 1;
	public static final int MODE_DOWNLOAD = 2;

	/**
	 * What codes for mNotifyDataSetChangedHandler. Only MSG_REFRESH_PROGRESS is tested explicitly;
	 * every other what value, including this one and the 0 sent by the stop actions, takes the
	 * list-rebuild branch.
	 */
	private static final int MSG_REFRESH_ITEM      = -1;
	private static final int MSG_REFRESH_PROGRESS  = -2;
	private Activity activity;
	private QCL_Server mSelServer;
	/**
	 * Public and defaulting to upload; the four-argument constructor overwrites it. Changing it
	 * after startUpdateProgress leaves the previously registered mode's listeners in place,
	 * because stopUpdateProgress unregisters only the current mode's pair.
	 */
	public int mMode = MODE_UPLOAD;
	private int mStatus;
	/**
	 * Backing list of the adapter, holding header entries and task entries together. Starts null
	 * and is created by enqueue, so getCount would throw if enqueue had never run; both
	 * constructors reach enqueue only through the four-argument path or setViewList.
	 */
	private ArrayList<QCL_AudioEntry>  mItemList = null;
	private LayoutInflater             mInflater;
	private Map<Integer,Boolean> mIsSelectedItem = new HashMap<Integer,Boolean>();

	public Handler mHandler = new Handler();
	private boolean mStopUpdateProgress = false;
	private DownloadService     mDownloadService = null;
	private UploadService       mUploadService = null;
	/**
	 * Set by the download retry action before a possible download-path change, because
	 * processListener has no item argument and retries whatever entry is stored here once the path
	 * change ends.
	 */
	private QCL_AudioEntry        mCurrentRetryDownloadFileItem = null;
	private Thread        updateProcessThread = null;


	private DownloadManager mDownloadManager = null;
	private AudioPlayerManager mPlayerManager = null;
	/**
	 * Every task swipe view handed out by showTask, kept so progress messages can update visible
	 * rows without rebinding the list. Recycled views are added only once, and remove actions drop
	 * their view from it.
	 */
	private List<QBU_TransferSwipeView> mSwipeViewList = null;

	/**
	 * Expansion state of the three groups; true means the group's task rows are kept when the list
	 * is rebuilt. Header clicks flip them and the arrow icon mirrors them.
	 */
	private boolean isShowManualDlItems = true;
	private boolean isShowAutoDlItems = true;
	private boolean isShowCompleteDlItems = true;

	/**
	 * Loads the file-type icons once, binds the shared download manager, upload service and player
	 * manager to this server, and parses the MIME table. The item list is not created here, so
	 * callers that use this constructor must call setViewList before the adapter is attached.
	 */
	public TransferListItemAdapter(Activity activity, QCL_Server authInfoManager) {
		this.activity = activity;
		mInflater     = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(activity!=null) {
			mDocDrawable   = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_doc);
			mXlsDrawable   = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_excel);
			mHtmlDrawable  = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_html);
			mPdfDrawable   = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_pdf);
			mPptDrawable   = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_ppt);
			mTxtDrawable   = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_text);
			mPhotoDrawable = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_image);
			mAudioDrawable = activity.getResources().getDrawable(R.drawable.ic_icon_catagory_music);
			mVideoDrawable = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_video);
			mSubtitleDrawable = activity.getResources().getDrawable(R.drawable.ico_file_subtitle);
			mUndefinedDrawable= activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_unknow);
			mFolderDrawable    = activity.getResources().getDrawable(R.drawable.qbu_ic_filetype_folder);
		}
		// The download service is taken from the manager once; later listener registration in
		// download mode goes through the manager, while progress and item actions call the service
		// directly.
		mDownloadManager = DownloadManager.initialize(activity, authInfoManager);
		mDownloadService = mDownloadManager.getDownloadService();
		mUploadService = TransferStatusUtil.getUploadService();
		mPlayerManager = AudioPlayerManager.initialize(activity, authInfoManager);
		mSwipeViewList = new ArrayList<QBU_TransferSwipeView>();
		mSelServer=authInfoManager;
		// Must run after activity is stored, since it reads resources through it; a parse failure
		// turns into a RuntimeException that aborts construction.
		getMimeTypes();
	}

	/**
	 * Chains to the two-argument constructor, then sets the mode and appends the non-null entries
	 * of itemList; passing null leaves an empty list, so getCount returns 0.
	 */
	public TransferListItemAdapter(Activity activity, ArrayList<QCL_AudioEntry> itemList, int mode, QCL_Server authInfoManager ){
		this(activity, authInfoManager);
		this.mMode = mode;
		enqueue(itemList);
	}

	private volatile Drawable mFolderDrawable;
	private volatile Drawable mDocDrawable;
	private volatile Drawable mXlsDrawable;
	private volatile Drawable mHtmlDrawable;
	private volatile Drawable mPdfDrawable;
	private volatile Drawable mPptDrawable;
	private volatile Drawable mTxtDrawable;
	private volatile Drawable mPhotoDrawable;
	private volatile Drawable mAudioDrawable;
	private volatile Drawable mVideoDrawable;
	private volatile Drawable mSubtitleDrawable;
	private volatile Drawable mUndefinedDrawable;
	private volatile Drawable mPicDrawable;
	/**
	 * Maps a lower-case extension to one of the icons loaded in the constructor; the extension
	 * must not be null, since equals is called on it first.
	 */
	public Drawable iconfilter(String extension)
	{
		Drawable tempDrawable = null;
		// Document formats are matched by literal extensions first; only when none matches are the
		// shared photo, audio, video and subtitle tables consulted in that order, and anything
		// left gets the unknown-type icon.
		if(extension.equals("doc") || extension.equals("docx"))
			tempDrawable= mDocDrawable;
		else if(extension.equals("xls")|| extension.equals("xlsx"))
			tempDrawable = mXlsDrawable;
		else if(extension.equals("htm") || extension.equals("html"))
			tempDrawable = mHtmlDrawable;
		else if(extension.equals("pdf"))
			tempDrawable = mPdfDrawable;
		else if(extension.equals("ppt")|| extension.equals("pptx"))
			tempDrawable = mPptDrawable;
		else if(extension.equals("txt"))
			tempDrawable = mTxtDrawable;
		else {
			// A table hit is any non-null value for the key, so the first table containing the
			// extension wins even if a later one also lists it.
			if(QCL_FileListDefineValue.PHOTO_TYPE_LIST.get(extension) != null)
				tempDrawable = mPhotoDrawable;
			else if(QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extension) != null)
				tempDrawable = mAudioDrawable;
			else if(QCL_FileListDefineValue.VIDEO_TYPE_LIST.get(extension) != null)
				tempDrawable = mVideoDrawable;
			else if(QCL_FileListDefineValue.SUBTITLE_TYPE_LIST.get(extension) != null)
				tempDrawable = mSubtitleDrawable;
			else
				tempDrawable = mUndefinedDrawable;
		}
		return tempDrawable;
	}


	/**
	 * Registers this adapter's list-change and progress listeners for the current mode only. The
	 * whole body is skipped when mDownloadManager is null, even in upload mode. The retry,
	 * overwrite and remove actions call it again after starting or removing items.
	 */
	public void startUpdateProgress(){
		if(mDownloadManager != null){
			if(mMode == TransferListItemAdapter.MODE_UPLOAD) {
				// Upload list changes are delivered through TransferStatusUtil while per-item
				// progress comes from the upload service itself.
				TransferStatusUtil.setOnUploadListener(mOnUploadListener,true);
				mUploadService.setOnUploadTransferListener(mOnRefreshUploadProgressListener,true);
			}else if(mMode == TransferListItemAdapter.MODE_DOWNLOAD) {
				mDownloadManager.setOnDownloadListener(mOnDownloadListener, true);
				mDownloadManager.setOnDownloadTransferListener(mOnRefreshDownloadProgressListener, true);
			}
		}
	}

	/**
	 * Mirror of startUpdateProgress passing false for the same listener objects; call it before
	 * the adapter is dropped, or the services keep posting to this adapter's handler.
	 */
	public void stopUpdateProgress(){
		if(mDownloadManager != null){
			if(mMode == TransferListItemAdapter.MODE_UPLOAD) {
				TransferStatusUtil.setOnUploadListener(mOnUploadListener,false);
				mUploadService.setOnUploadTransferListener(mOnRefreshUploadProgressListener,false);
			}else if(mMode == TransferListItemAdapter.MODE_DOWNLOAD) {
				mDownloadManager.setOnDownloadListener(mOnDownloadListener, false);
				mDownloadManager.setOnDownloadTransferListener(mOnRefreshDownloadProgressListener, false);
			}
		}
	}

	/**
	 * Appends rather than replaces: with 3 entries already held and a list of 2 non-null entries,
	 * the adapter holds 5. Only an empty list clears what is held.
	 */
	public void setViewList(ArrayList<QCL_AudioEntry> itemList) {
		enqueue(itemList);
	}

	public ArrayList<QCL_AudioEntry> getList()
	{
		return mItemList;
	}

	/**
	 * Single entry point for refreshes. The Handler is created without an explicit Looper, so it
	 * runs messages on the looper of the thread that builds the adapter, which lets service
	 * callbacks from other threads touch views safely through it.
	 */
	private Handler mNotifyDataSetChangedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Progress path: updates views in place and never calls notifyDataSetChanged, so row
			// layout and header counts stay as they were.
			if (msg.what == MSG_REFRESH_PROGRESS) {
				for(QBU_TransferSwipeView swipeview : mSwipeViewList){
					// Rows that are not transferring keep the values bound in showTask.
					if( !swipeview.isTransfering())
						continue;
					QCL_AudioEntry item = CommonResource.convertToAudioEntry(swipeview.getData());
					// For a completed entry the transferred size shows the full file length, so
					// the row reads e.g. 5 MB of 5 MB instead of the last partial count.
					boolean isTotalTransferedSize = false;
					// 2: transfer completed
					if(item.getTransferStatus()==2)
						isTotalTransferedSize = true;
					if(mMode == MODE_DOWNLOAD){
						swipeview.setProgress(mDownloadService.getProgress(item));
						swipeview.setAverageSpeed(mDownloadService.getAverageSpeed(item));
						if(isTotalTransferedSize)
							swipeview.setTextTransferedSize(mDownloadService.getTotalFileLengthInBytes(item));
						else
							swipeview.setTextTransferedSize(mDownloadService.getTransferedFileLengthInBytes(item));
					}
					else if(mMode == MODE_UPLOAD){
						swipeview.setProgress(mUploadService.getProgress(item));
						swipeview.setAverageSpeed(mUploadService.getAverageSpeed(item));
						if(isTotalTransferedSize)
							swipeview.setTextTransferedSize(mUploadService.getTotalFileLengthInBytes(item));
						else
							swipeview.setTextTransferedSize(mUploadService.getTransferedFileLengthInBytes(item));
					}
				}
			} else {
				// With a list in obj (the snapshot from a service listener) the adapter's list is
				// replaced by a fresh copy, so removing hidden entries below never alters the
				// caller's list. With no obj the current list is filtered again in place.
				if (msg.obj != null) {
					mItemList = new ArrayList<QCL_AudioEntry>((Collection<QCL_AudioEntry>)msg.obj);
				}

				// Hide the items of the collapsed groups: 0 manual, 3 completed, 4 auto download items
				Iterator<QCL_AudioEntry> it = mItemList.iterator();
				while(it.hasNext()) {
					QCL_AudioEntry fileItem = it.next();
					// Header entries (types 1, 2 and 5) have no case here and are always kept, so
					// a collapsed group still shows its header to reopen it.
					int type = fileItem.getListType();
					switch (type) {
						case 0:
							if (!isShowManualDlItems) {
								it.remove();
							}
							break;
						case 4:
							if (!isShowAutoDlItems) {
								it.remove();
							}
							break;
						case 3:
							if (!isShowCompleteDlItems) {
								it.remove();
							}
						default:
							break;
					}
				}
				notifyDataSetChanged();
			}
			return true;
		}
	});

	/**
	 * Called by the download manager when the download list changes; it snapshots the service list
	 * into a new ArrayList and hands it to the handler, which rebuilds and filters mItemList on
	 * the handler's thread. The arguments are ignored, so the header clicks call it with zeros to
	 * force a rebuild.
	 */
	private OnDownloadListener mOnDownloadListener = new OnDownloadListener(){
		@Override
		public void onDownload(int model,int event, int status, int progress) {
			Message message = Message.obtain();
			if(message != null){
				ArrayList<QCL_AudioEntry> itemList = new ArrayList<QCL_AudioEntry>();
				itemList.addAll(mDownloadService.getDownloadList());
				message.obj = itemList;
				mNotifyDataSetChangedHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Upload counterpart of mOnDownloadListener, taking its snapshot from the upload service's
	 * list.
	 */
	private OnUploadListener mOnUploadListener = new OnUploadListener(){
		@Override
		public void onUpload(int model, int event, int status, int progress) {
			Message message = Message.obtain();
			if(message != null){
				ArrayList<QCL_AudioEntry> itemList = new ArrayList<QCL_AudioEntry>();
				itemList.addAll(mUploadService.getUploadList());
				message.obj = itemList;
				mNotifyDataSetChangedHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Posts a list rebuild rather than a progress update for each transfer tick.
	 */
	private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener(){

		@Override
		public void onDownloadTransfer(int precent, float averageSpeed) {
			DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
			mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
		}

	};

	/**
	 * Registered by startUpdateProgress in download mode; each transfer tick only posts
	 * MSG_REFRESH_PROGRESS, and the handler reads current values from the service instead of using
	 * the percent and speed passed here.
	 */
	private DownloadService.OnDownloadTransferListener mOnRefreshDownloadProgressListener = new DownloadService.OnDownloadTransferListener(){
		@Override
		public void onDownloadTransfer(int precent, float averageSpeed) {
			DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
			mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
		}
	};

	/**
	 * Posts a list rebuild for each upload transfer tick.
	 */
	private UploadService.OnUploadTransferListener mOnUploadTransferListener = new UploadService.OnUploadTransferListener(){
		@Override
		public void onUploadTransfer(int percent, float averageSpeed) {
			DebugLog.log("TransferStatusSummary: onUploadTransfer");
			mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
		}
	};

	/**
	 * Upload counterpart of mOnRefreshDownloadProgressListener, used by startUpdateProgress in
	 * upload mode.
	 */
	private UploadService.OnUploadTransferListener mOnRefreshUploadProgressListener = new UploadService.OnUploadTransferListener(){
		@Override
		public void onUploadTransfer(int percent, float averageSpeed) {
			DebugLog.log("TransferStatusSummary: onUploadTransfer");
			mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
		}
	};

	/**
	 * Restarts one download, first asking the user when its status needs a decision. Status 7 asks
	 * whether to use mobile data, status 6 asks whether to overwrite, and status 12 warns about an
	 * unconfirmed secure connection; any other status restarts at once. Each dialog is
	 * asynchronous, so the restart happens in its button handler after this method has returned.
	 */
	private void retryDownloadItemProcess(QCL_AudioEntry item ) {
		// 7: paused, Wi-Fi only
		if(item.getTransferStatus() == 7)
		{
			int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.str_dialog_message_use_3G);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						DownloadTask task = mDownloadService.getTask(item);
						if(task != null){
							// Confirming clears the task's network policy and forces mobile
							// transfer before restarting; without these the restarted task would
							// be held back again by the Wi-Fi-only rule. Cancel does nothing, so
							// the item stays paused.
							task.setNetworkPolicy(0);
							task.setForce3GTransfer(true);
						}
						mDownloadService.startItem(item);

					} catch (Exception e) {
						DebugLog.log(e);
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
				}
			});
			builder.show();
		} else if(item.getTransferStatus() == 6) // 6: file already exists
		{
			int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						DownloadTask task = mDownloadService.getTask(item);
						if(task != null){
							// Overwrite is set on the task itself, so only this retry overwrites;
							// progress listeners are re-registered before the start so the row
							// refreshes while it runs.
							task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						}
						startUpdateProgress();
						mDownloadService.startItem(item);
					} catch (Exception e) {
						DebugLog.log(e);
					}
				}
			});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
				}
			});
			builder.show();
		} else if(item.getTransferStatus() == 12) // 12: SSL certificate failure
		{
			String string = String.format(activity.getResources()
					.getString(R.string.cannot_confirm_if_this_connection_is_secure), activity.getResources().getString(R.string.app_name));
			// Both buttons restart the item; only confirm marks the task's certificate as accepted
			// first, so cancel starts it with the certificate check unchanged.
			QBU_DialogManagerV2.showMessageDialog2(activity, activity.getResources().getString(R.string.app_name), string, false, "", null,
					activity.getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DownloadTask task = mDownloadService.getTask(item);
							if(task != null){
								task.setSSLCertificatePass(true);
							}
							// If the item has no task in the service, the restart still runs but
							// without the accepted certificate.
							if(mDownloadService !=null)
								mDownloadService.startItem(item);
						}
					}, activity.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(mDownloadService !=null)
								mDownloadService.startItem(item);
						}
					});
		}
		else
		{
			mDownloadService.startItem(item);
		}
	};


	/**
	 * Row ids are positions, so an id does not follow its entry when the list is rebuilt.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	/**
	 * Chooses the row builder from the entry's list type: 0, 3 and 4 are task rows and 1, 2 and 5
	 * are the manual, completed and auto download headers. A null entry or any other type returns
	 * convertView unchanged, which may be null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QCL_AudioEntry item = mItemList.get(position);
		View view=convertView;
		if(item != null){
			int type = item.getListType();
			switch (type) {
				case 3:
				case 0:
					view = showTask(position, convertView, item);
					break;
				case 1:
					view = showManualDlTaskHeader(position, convertView, item);
					break;
				case 2:
					view = showCompletedTaskHeader(position, convertView, item);
					break;
				case 5:
					view = showAutoDlTaskHeader(position, convertView, item);
					break;
				case 4:
					view = showTask(position, convertView, item);
					break;
				default:
					break;
			}
		}
		return view;
	}

	/**
	 * Shortens server paths for display: "/home/.Qsync/Music" becomes "/Qsync/Music", and the
	 * leading slash is optional in the match. The dot in the pattern matches any single character
	 * and only the first match is replaced; null gives an empty string.
	 */
	public String replaceQsync(String string){
		if(string == null)
			return "";

		String PATTERN = "(\\/){0,1}home\\/.Qsync";
		String REPLACEMENT = "/Qsync";
		return string.replaceFirst(PATTERN, REPLACEMENT);
	}

	// Maps an index to the same position counted from the end of the list
	private int reversePosition(int arrayIndex) {
		if (mItemList != null && mItemList.size()>0 && arrayIndex<mItemList.size()){
			return mItemList.size() - 1 - arrayIndex;
		}
		return 0;
	}

	/**
	 * Creates the list on first use. A null argument changes nothing, an empty one clears the held
	 * entries, and otherwise the non-null entries are appended in order.
	 */
	private void enqueue(ArrayList<QCL_AudioEntry> itemList) {
		if(mItemList == null)
			mItemList = new ArrayList<QCL_AudioEntry>();
		if (itemList != null) {
			if(itemList == null || itemList.size()==0) {
				mItemList.clear();
				return;
			}
			for( QCL_AudioEntry attach : itemList) {
				if (attach != null)
					mItemList.add(attach);
			}
		}
	}

	private MimeTypes mMimeTypes;
	/**
	 * Parses the MIME table from the XML resource into mMimeTypes once per adapter; the parser is
	 * closed in finally whether parsing succeeds or throws.
	 */
	private void getMimeTypes(){
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in =activity.getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException(
					"PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException(
					"PreselectedChannelsActivity: IOException");
		} finally {
			in.close();
		}
	}

	/**
	 * Builds the auto download header. Headers are inflated fresh on every call and convertView is
	 * ignored; the tag 5 stops showTask from reusing this view as a swipe row.
	 */
	private View showAutoDlTaskHeader(int position, View convertView, QCL_AudioEntry item) {
		View v = mInflater.inflate(R.layout.element_listview_item_summary_header, null, false);
		v.setTag(5);
		TextView textView = (TextView)v.findViewById(R.id.textView_Summary);
		final ImageView arrowImage = (ImageView)v.findViewById(R.id.arrowImageView);
		if(textView != null){
			String header = activity.getString(R.string.auto_download)+activity.getString(R.string.comma)+" ";
			// The count shown is the manager's number of incomplete auto downloads, read when the
			// row is bound, so it changes only when the list is redrawn.
			textView.setText(header+mDownloadManager.getAutoDownloadIncompleteCount());
		}
		setArrowImage(arrowImage, isShowAutoDlItems);

		// Clicking flips the group's visibility, swaps the arrow at once and then rebuilds the
		// list from the service's current download list so the group's rows appear or disappear.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowAutoDlItems = !isShowAutoDlItems;
				setArrowImage(arrowImage, isShowAutoDlItems);

				Message message = Message.obtain();
				mOnDownloadListener.onDownload(0, 0, 0, 0);
			}
		});
		return v;
	}

	/**
	 * Manual download header, tag 1; it shows the manager's incomplete manual download count and
	 * follows the same click flow as the auto header.
	 */
	private View showManualDlTaskHeader(int position, View convertView, QCL_AudioEntry item) {
		View v = mInflater.inflate(R.layout.element_listview_item_summary_header, null, false);
		v.setTag(1);
		TextView textView = (TextView)v.findViewById(R.id.textView_Summary);
		final ImageView arrowImage = (ImageView)v.findViewById(R.id.arrowImageView);
		if(textView != null){
			String header = activity.getString(R.string.manual_download)+activity.getString(R.string.comma)+" ";
			textView.setText(header+mDownloadManager.getManualDownloadIncompleteCount());
		}
		setArrowImage(arrowImage, isShowManualDlItems);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowManualDlItems = !isShowManualDlItems;
				setArrowImage(arrowImage, isShowManualDlItems);
				mOnDownloadListener.onDownload(0, 0, 0, 0);
			}
		});
		return v;
	}


	/**
	 * Completed tasks header, tag 2; the count and the rebuild source follow mMode, taking upload
	 * figures from TransferStatusUtil and download figures from the manager.
	 */
	private View showCompletedTaskHeader(int position, View convertView, QCL_AudioEntry item) {
		View v = mInflater.inflate(R.layout.element_listview_item_summary_header, null, false);
		v.setTag(2);
		TextView textView = (TextView)v.findViewById(R.id.textView_Summary);
		final ImageView arrowImage = (ImageView)v.findViewById(R.id.arrowImageView);
		if(textView != null){
			String header = activity.getString(R.string.str_completed_tasks)+activity.getString(R.string.comma)+" ";
			if (mMode == MODE_UPLOAD) {
				textView.setText(header+TransferStatusUtil.getUploadCompletedCount());
			}else if (mMode == MODE_DOWNLOAD) {
				textView.setText(header+mDownloadManager.getDownloadCompletedCount());
			}
		}

		setArrowImage(arrowImage, isShowCompleteDlItems);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowCompleteDlItems = !isShowCompleteDlItems;
				setArrowImage(arrowImage, isShowCompleteDlItems);
				if (mMode == MODE_UPLOAD) {
					mOnUploadListener.onUpload(0, 0, 0, 0);
				} else {
					mOnDownloadListener.onDownload(0, 0, 0, 0);
				}
			}
		});
		return v;
	}

	/**
	 * The close arrow marks an expanded group and the open arrow a collapsed one.
	 */
	private void setArrowImage(ImageView arrowImage, boolean isShow) {
		if (arrowImage != null) {
			if (isShow) {
				arrowImage.setImageResource(R.drawable.ic_icon_arrow_close);
			}else {
				arrowImage.setImageResource(R.drawable.ic_icon_arrow_open);
			}
		}

	}

	/**
	 * Binds one task entry to a swipe row. A convertView is reused only if tagged 0, since header
	 * views share the recycler but are a different layout and would fail the cast. The row is then
	 * filled with status text and colors, size, speed, progress and start time read from the
	 * mode's service, along with the mode's action listeners and a file-type icon.
	 */
	private View showTask(int position, View convertView, QCL_AudioEntry item) {
		final QCL_AudioEntry attach = item;
		QBU_TransferSwipeView swipeView = null;
		if (convertView == null) {
			swipeView = (QBU_TransferSwipeView) mInflater.inflate(R.layout.qbu_transfer_list_swipeview, null, false);
		}else {
			// Reuse only views that were tagged as task items
			if ((Integer)convertView.getTag() == 0) {
				swipeView = (QBU_TransferSwipeView)convertView;
			}else {
				swipeView = (QBU_TransferSwipeView) mInflater.inflate(R.layout.qbu_transfer_list_swipeview, null, false);
			}
		}

		// Recycled rows may still be swiped open or pressed from the entry they showed before, so
		// both states are reset before new data is bound.
		if (swipeView instanceof QBU_SwipeView) {
			((QBU_SwipeView) swipeView).closeSwipeView();
			((QBU_SwipeView) swipeView).getSwipeFrontView().setPressed(false);
		}
		swipeView.setTag(0);
		swipeView.setData(attach, position, mStatus);
		swipeView.setTextTargetPath(replaceQsync(attach.getTargetPath()));
		// A non-empty destination name, for example a renamed download, is shown in place of the
		// source file name.
		String fileName = attach.getDestFileName();
		if(fileName.isEmpty())
			fileName = attach.getFileName();
		swipeView.setFileName(fileName);

		// The item-selected listener, which opens a finished download, is attached only in
		// download mode; a recycled upload row keeps whatever it had.
		if(mMode==MODE_DOWNLOAD) {
			swipeView.setSelectedListener(new ListItemSelectedListener());
		}


		// Status codes pick the text, icon state and color. Upload and download use different
		// codes for the transferring state (1 and 4), failures share one failed icon state, and
		// unknown codes fall back to the waiting look.
		switch(attach.getTransferStatus()) {
			case 0: // waiting
				swipeView.setTextStatus(R.string.wating);
				swipeView.showWaitingStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_waiting);
				break;
			case 1: // uploading
				swipeView.setTextStatus(R.string.uploading);
				swipeView.showTransferringStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_transferring);
				swipeView.setTextTransferColor(R.color.transfer_status_transferring);
				swipeView.setTextAverageSpeedColor(R.color.transfer_status_transferring);
				break;
			case 2: // completed
				if(mMode==MODE_UPLOAD) {
					swipeView.setTextStatus(R.string.uploaded);
					swipeView.showUploadSuccessStatus();
				} else if(mMode==MODE_DOWNLOAD) {
					swipeView.setTextStatus(R.string.downloaded);
					swipeView.showDownloadSuccessStatus();
				}
				swipeView.setTextStatusColor(R.color.transfer_status_completed);
				break;
			case 3: // failed, waiting for retry
				if(mMode==MODE_UPLOAD) {
					swipeView.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
				} else if(mMode==MODE_DOWNLOAD) {
					swipeView.setTextStatus(R.string.str_download_failed_waiting_for_retry);
				}
				swipeView.showTransferFailedStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_failed);
				break;
			case 4: // downloading
				swipeView.setTextStatus(R.string.downloading);
				swipeView.showTransferringStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_transferring);
				swipeView.setTextTransferColor(R.color.transfer_status_transferring);
				swipeView.setTextAverageSpeedColor(R.color.transfer_status_transferring);
				break;
			case 5: // stopped
				swipeView.setTextStatus(R.string.str_stopped);
				swipeView.showTransferStoppedStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_stopped);
				break;
			case 7: // paused, Wi-Fi only
				// The message text is a format string that takes the app name.
				swipeView.setTextStatus(String.format(activity.getString(R.string.str_paused_wifi_only), activity.getString(R.string.app_name)));
				swipeView.showTransferFailedWifiOnlyStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_stopped);
				break;
			case 9: // authentication failure
				if(mMode==MODE_UPLOAD) {
					swipeView.setTextStatus(R.string.str_failed_authentication_failure);
				} else if(mMode==MODE_DOWNLOAD) {
					swipeView.setTextStatus(R.string.str_failed_authentication_failure);
				}
				swipeView.showTransferFailedStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_failed);
				break;
			case 12: // SSL certificate failure
				if(mMode==MODE_UPLOAD) {
					swipeView.setTextStatus(R.string.str_failed_sslcertificate_failure);
				} else if(mMode==MODE_DOWNLOAD) {
					swipeView.setTextStatus(R.string.str_failed_sslcertificate_failure);
				}
				swipeView.showTransferFailedStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_failed);
				break;
			case 17: // folder does not exist
				if(mMode==MODE_DOWNLOAD) {
					// Failure reasons 17 and 13 set text only in download mode; an upload row in
					// these states keeps its previous status text and shows only the failed icon
					// and color.
					swipeView.setTextStatus(activity.getString(R.string.str_failed).replace(":"," ")+"("+activity.getString(R.string.folder_does_not_exist)+")");
				}
				swipeView.showTransferFailedStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_failed);
				break;
			case 13: // out of space
				if(mMode==MODE_DOWNLOAD) {
					swipeView.setTextStatus(activity.getString(R.string.str_failed).replace(":"," ")+"("+activity.getString(R.string.str_out_of_space)+")");
				}
				swipeView.showTransferFailedStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_failed);
				break;
			// Skipped rows set no status color, so a recycled row keeps the color of its previous
			// status.
			case 6: // skipped
				if(mMode==MODE_UPLOAD) {
					swipeView.setTextStatus(R.string.str_upload_skipped);
				} else if(mMode==MODE_DOWNLOAD) {
					swipeView.setTextStatus(String.format(activity.getString(R.string.download_skipped), activity.getString(R.string.app_name)));
				}
				swipeView.showTransferSkippedStatus();
				break;
			default:
				swipeView.setTextStatus(R.string.wating);
				swipeView.showWaitingStatus();
				swipeView.setTextStatusColor(R.color.transfer_status_waiting);
				break;
		}

		if(mMode == MODE_UPLOAD){
			swipeView.setNasName(mUploadService.getServerName(attach));
			swipeView.setAverageSpeed(mUploadService.getAverageSpeed(attach));
			swipeView.setProgress(mUploadService.getProgress(attach));
			swipeView.setTextTotalSize(mUploadService.getTotalFileLengthInBytes(attach));
			swipeView.setTextStartTime(mUploadService.getInsertTime(attach));
			// A completed upload shows the total length as the transferred size, matching the
			// progress refresh path.
			if(attach.getTransferStatus()==2)
				swipeView.setTextTransferedSize(mUploadService.getTotalFileLengthInBytes(attach));
			else
				swipeView.setTextTransferedSize(mUploadService.getTransferedFileLengthInBytes(attach));

			// New listener objects are created on every bind; each one reads the row's current
			// data when fired, so a recycled view acts on the entry it now shows.
			swipeView.setTransferItemRemoveActionNotifyListener(new RemoveUploadItemActionNotifyListener());
			swipeView.setTransferItemRetryActionNotifyListener(new RetryUploadItemActionNotifyListener());
			swipeView.setTransferItemPauseActionNotifyListener(new StopUploadItemActionNotifyListener());
			swipeView.setTransferItemPlayActionNotifyListener(new PlayUploadItemActionNotifyListener());
		}
		else if(mMode == MODE_DOWNLOAD){
			swipeView.setNasName(mDownloadService.getServerName(attach));
			swipeView.setAverageSpeed(mDownloadService.getAverageSpeed(attach));
			swipeView.setProgress(mDownloadService.getProgress(attach));
			swipeView.setTextTotalSize(mDownloadService.getTotalFileLengthInBytes(attach));
			swipeView.setTextStartTime(mDownloadService.getInsertTime(attach));

			if(attach.getTransferStatus()==2)
				swipeView.setTextTransferedSize(mDownloadService.getTotalFileLengthInBytes(attach));
			else
				swipeView.setTextTransferedSize(mDownloadService.getTransferedFileLengthInBytes(attach));

			swipeView.setTransferItemRemoveActionNotifyListener(new RemoveDownloadItemActionNotifyListener());
			swipeView.setTransferItemRetryActionNotifyListener(new RetryDownloadItemActionNotifyListener());
			swipeView.setTransferItemOpenActionNotifyListener(new OpenDownloadItemActionNotifyListener());
			swipeView.setTransferItemPauseActionNotifyListener(new StopDownloadItemActionNotifyListener());
			swipeView.setTransferItemPlayActionNotifyListener(new PlayDownloadItemActionNotifyListener());

		}

		// The extension is taken after the last dot, and a name with no dot yields the whole name:
		// "Track.FLAC" gives "flac", while "README" gives "readme", which usually falls to the
		// unknown icon.
		String path = attach.getName();
		//change icon by file type
		String extension = path.substring(path.lastIndexOf(".")+1);
		//icon filter
		if (attach.getType().equals("Folder")) {
			//show folder icon
			swipeView.setImage(mFolderDrawable);
		}
		else{
			swipeView.setImage(iconfilter(extension.toLowerCase()));
		}

		// contains compares by equals over the whole list, which keeps a recycled view from being
		// added twice.
		if (!mSwipeViewList.contains(swipeView)) {
			mSwipeViewList.add(swipeView);
		}
		return swipeView;
	}


	/**
	 * Returns true when the entry's stored destination folder differs from the current download
	 * folder, after starting a dialog flow that moves all incomplete tasks to the current folder.
	 * In that case the retry is not started here; processListener retries
	 * mCurrentRetryDownloadFileItem once that flow reports back.
	 */
	private boolean checkDownloadPathAndChange(QCL_AudioEntry item){
		boolean isChange = false;
		if(item != null){

			String saveFolder = FileListManagerUtil.getDownloadPath(activity);
			String oldFolder = "";

			// Rebuild the destination folder with a trailing slash
			oldFolder = item.getDownloadDestPath();
			String[] temp = null;
			// Splitting and re-joining normalizes the folder to end with one slash:
			// "/sdcard/Music" and "/sdcard/Music/" both become "/sdcard/Music/", since split drops
			// trailing empty parts. The compared download folder must use the same form to match.
			temp = oldFolder.split("/");
			oldFolder = "";
			if(temp != null){
				int len = temp.length;
				for(int i=0;i<len;i++){
					oldFolder += temp[i]+"/";
				}
			}

			// A blank server object is passed when no server was given, so the path-change helper
			// always receives a non-null server.
			QCL_Server server = new QCL_Server();
			if(mSelServer != null)
				server = mSelServer;
			oldFolder = oldFolder.trim();
			if(!oldFolder.equals("") && !saveFolder.equals(oldFolder)) {
				AlertDialogProcess.changeAllIncompletedTaskDownloadPath(activity, saveFolder, server, mDownloadService, processListener, false);
				isChange = true;
			}
		}
		return isChange;
	}

	/**
	 * Completion callback for the path-change flow; completion, failure and cancellation all
	 * continue with the stored item's retry, so the user's retry is not lost when the path change
	 * is declined or fails.
	 */
	private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface(){

		@Override
		public void onProcessingStarted() {
		}

		@Override
		public void onProcessingFailed(FailedReason reason) {
			retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
		}

		@Override
		public void onProcessingComplete() {
			retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
		}

		@Override
		public void onProcessingCancelled() {
			retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
		}
	};

	/**
	 * Download retry action: runs only after storage permission is granted. It stores the item for
	 * processListener, lets checkDownloadPathAndChange decide whether the retry waits for the
	 * path-change flow, and re-registers progress listeners.
	 */
	private class RetryDownloadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			final QCL_AudioEntry item = CommonResource.convertToAudioEntry(v.getData());
			CommonResource.checkStoragePermission(activity, new PermissionCallback() {
				@Override
				public void checkPermissionStatus(boolean isGranted) {
					if(isGranted) {
						if(item != null){
							mCurrentRetryDownloadFileItem = item;
							if(!checkDownloadPathAndChange(item)){
								retryDownloadItemProcess(item);
							}
						}
						startUpdateProgress();
					}
				}
			});
		}
	}

	/**
	 * Upload retry action with the same three confirmation cases as the download retry but no
	 * permission or folder check, since it reads no local download folder. Progress listeners are
	 * re-registered even when the row had no entry.
	 */
	private class RetryUploadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			final QCL_AudioEntry item = CommonResource.convertToAudioEntry(v.getData());
			if(item != null) {
				if(item.getTransferStatus() == 7)
				{
					int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.str_dialog_message_use_3G);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Clearing the network policy and forcing mobile transfer lets the
								// paused upload run without Wi-Fi; cancel leaves it paused.
								UploadTask task = mUploadService.getTask(item);
								if(task != null){
									task.setNetworkPolicy(0);
									task.setForce3GTransfer(true);
								}
								mUploadService.startItem(item);

							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					});
					builder.show();
				} else if(item.getTransferStatus() == 6)
				{
					int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								UploadTask task = mUploadService.getTask(item);
								if(task != null){
									task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								}
								startUpdateProgress();
								mUploadService.startItem(item);
							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					});
					builder.show();
				} else if(item.getTransferStatus() == 12)
				{
					String string = String.format(activity.getResources()
							.getString(R.string.cannot_confirm_if_this_connection_is_secure), activity.getResources().getString(R.string.app_name));
					// Both buttons restart the upload; only confirm marks the certificate as
					// accepted first.
					QBU_DialogManagerV2.showMessageDialog2(activity, activity.getResources().getString(R.string.app_name), string, false, "", null,
							activity.getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									UploadTask task = mUploadService.getTask(item);
									if(task != null){
										task.setSSLCertificatePass(true);
									}
									mUploadService.startItem(item);
								}
							}, activity.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mUploadService.startItem(item);
								}
							});
				}
				else
				{
					mUploadService.startItem(item);
				}
			}
			startUpdateProgress();
		}
	}

	/**
	 * Stops the row's download, then sends what 0, which takes the rebuild branch with no list and
	 * re-filters and redraws the current entries so the row is rebound.
	 */
	private class StopDownloadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			QCL_AudioEntry item = CommonResource.convertToAudioEntry(v.getData());
			mDownloadService.stopItem(item);
			mNotifyDataSetChangedHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Upload counterpart of the stop action, with the same redraw step.
	 */
	private class StopUploadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			QCL_AudioEntry item = CommonResource.convertToAudioEntry(v.getData());
			mUploadService.stopItem(item);
			mNotifyDataSetChangedHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Download resume action: the same status-based dialogs as retryDownloadItemProcess but gated
	 * on storage permission and without the download-folder check. Progress listeners are
	 * re-registered only in the overwrite branch.
	 */
	private class PlayDownloadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			final QCL_AudioEntry fileItem = CommonResource.convertToAudioEntry(v.getData());
			if(fileItem != null) {
				CommonResource.checkStoragePermission(activity, new PermissionCallback() {
					@Override
					public void checkPermissionStatus(boolean isGranted) {
						if(isGranted) {
							if(fileItem.getTransferStatus() == 7)
							{
								int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
								builder.setTitle(R.string.app_name);
								builder.setMessage(R.string.str_dialog_message_use_3G);
								builder.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											DownloadTask task = mDownloadService.getTask(fileItem);
											if(task != null){
												task.setNetworkPolicy(0);
												task.setForce3GTransfer(true);
											}
											mDownloadService.startItem(fileItem);

										} catch (Exception e) {
											DebugLog.log(e);
										}
									}
								});
								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
									}
								});
								builder.show();
							} else if(fileItem.getTransferStatus() == 6)
							{
								int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
								builder.setTitle(R.string.app_name);
								builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
								builder.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											DownloadTask task = mDownloadService.getTask(fileItem);
											if(task != null){
												task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
											}
											startUpdateProgress();
											mDownloadService.startItem(fileItem);
										} catch (Exception e) {
											DebugLog.log(e);
										}
									}
								});

								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
									}
								});
								builder.show();
							} else if(fileItem.getTransferStatus() == 12)
							{
								String string = String.format(activity.getResources()
										.getString(R.string.cannot_confirm_if_this_connection_is_secure), activity.getResources().getString(R.string.app_name));
								QBU_DialogManagerV2.showMessageDialog2(activity, activity.getResources().getString(R.string.app_name), string, false, "", null,
										activity.getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												DownloadTask task = mDownloadService.getTask(fileItem);
												if(task != null){
													task.setSSLCertificatePass(true);
												}
												if(mDownloadService !=null)
													mDownloadService.startItem(fileItem);
											}
										}, activity.getResources().getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												if(mDownloadService !=null)
													mDownloadService.startItem(fileItem);
											}
										});
							}
							else
							{
								if(mDownloadService !=null)
									mDownloadService.startItem(fileItem);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Upload resume action: the same three dialog cases as the upload retry, without a permission
	 * check and without re-registering progress listeners.
	 */
	private class PlayUploadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			final QCL_AudioEntry fileItem = CommonResource.convertToAudioEntry(v.getData());
			if(fileItem != null) {
				if(fileItem.getTransferStatus() == 7)
				{
					int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.str_dialog_message_use_3G);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										UploadTask task = mUploadService.getTask(fileItem);
										if(task != null){
											task.setNetworkPolicy(0);
											task.setForce3GTransfer(true);
										}
										mUploadService.startItem(fileItem);

									} catch (Exception e) {
										DebugLog.log(e);
									}
								}
							});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
								}
							});
					builder.show();
				}
				else if(fileItem.getTransferStatus() == 6)
				{
					int dialogStyle = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;//default background
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, dialogStyle);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										UploadTask task = mUploadService.getTask(fileItem);
										if(task != null){
											task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
										}
										startUpdateProgress();
										mUploadService.startItem(fileItem);
									} catch (Exception e) {
										DebugLog.log(e);
									}
								}
							});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
								}
							});
					builder.show();
				}
				else if(fileItem.getTransferStatus() == 12)
				{
					String string = String.format(activity.getResources()
							.getString(R.string.cannot_confirm_if_this_connection_is_secure), activity.getResources().getString(R.string.app_name));
					QBU_DialogManagerV2.showMessageDialog2(activity, activity.getResources().getString(R.string.app_name), string, false, "", null,
							activity.getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									UploadTask task = mUploadService.getTask(fileItem);
									if(task != null){
										task.setSSLCertificatePass(true);
									}
									mUploadService.startItem(fileItem);
								}
							}, activity.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mUploadService.startItem(fileItem);
								}
							});
				}
				else
				{
					mUploadService.startItem(fileItem);
				}
			}

		}

	}

	/**
	 * Removes the entry from the download service and stops tracking its view, so later progress
	 * ticks no longer write to a row that may be recycled for another entry. Re-registering
	 * listeners lets the list refresh follow.
	 */
	private class RemoveDownloadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			QCL_AudioEntry item = CommonResource.convertToAudioEntry(v.getData());
			mDownloadService.removeItem(item);
			mSwipeViewList.remove(v);
			startUpdateProgress();
		}
	}

	/**
	 * Upload counterpart of the remove action.
	 */
	private class RemoveUploadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView v) {
			QCL_AudioEntry item = CommonResource.convertToAudioEntry(v.getData());
			mUploadService.removeItem(item);
			mSwipeViewList.remove(v);
			startUpdateProgress();
		}
	}

	/**
	 * Plays a downloaded file in the app's player after storage permission is granted. The local
	 * path is built from the destination folder and the destination name, or the entry name when
	 * that is empty, and metadata is filled from the downloaded-audio database or else from the
	 * file's ID3 tags. Unlike the row tap, it does not check that the file exists first.
	 */
	private class OpenDownloadItemActionNotifyListener implements QBU_TransferActionNotifyListener {

		@Override
		public void actionExecuted(int parent, int child, QBU_TransferSwipeView item) {
			if (mMode==MODE_DOWNLOAD) {
				CommonResource.checkStoragePermission(activity, new PermissionCallback() {
					@Override
					public void checkPermissionStatus(boolean isGranted) {
						if(isGranted) {
							ArrayList<QCL_AudioEntry> nowPlayingList = new ArrayList<QCL_AudioEntry>();
							String filePath = item.getData().getDownloadDestPath();
							String fileName = "";

							// Remove the trailing slash of the folder path
							if (filePath.endsWith("/")) {
								filePath = filePath.substring(0, filePath.length()-1);
							}

							if (item.getData().getDestFileName().isEmpty()){
								fileName = item.getData().getName();
							}else{
								fileName = item.getData().getDestFileName();
							}

							// A new entry is built from the row data and switched to local-file
							// paths, so the row's own data keeps its server paths.
							QCL_AudioEntry playItem = new QCL_AudioEntry((QCL_FileItem) item.getData());
							playItem.setFileName(fileName);
							playItem.setLocalFile(true);
							playItem.setPath(filePath);
							playItem.setOriginalPath(filePath);
							playItem.setFilePath(filePath+"/"+fileName);
							// A true result from the database lookup means the metadata is already
							// filled; only on false is the file read for ID3 tags.
							if(new DownloadedAudioDatabaseManager(activity).updateFileItemFromDB(playItem));
							else
								FileListManagerUtil.getID3Info(filePath+"/"+fileName, playItem);

							nowPlayingList.add(playItem);
							// Starts playback of a one-item list at index 0 and shows the mini
							// player.
							mPlayerManager.playbackFileList(activity, nowPlayingList, 0, null, true);
							mPlayerManager.setMiniPlayerVisibility(activity, View.VISIBLE);

						}
					}
				});
			}
		}

	}

	/**
	 * Row tap handler attached in download mode. Only entries with status 2 (downloaded) or 6
	 * (file already exists) open the local file, so both states play what is on disk.
	 */
	class ListItemSelectedListener implements QBU_TransferItemSelectedListener {
		@Override
		public void notifyItemSelected(QBU_TransferSwipeView v) {

			// 2: downloaded, 6: file already exists
			if (mMode==MODE_DOWNLOAD && (v.getData().getTransferStatus() == 2 || v.getData().getTransferStatus() == 6)) {
				// Unlike the open action, the file is checked before any permission prompt, and a
				// missing file shows an error toast instead of playing.
				try{
					ArrayList<QCL_AudioEntry> nowPlayingList = new ArrayList<QCL_AudioEntry>();
					String filePath = v.getData().getDownloadDestPath();
					String fileName = v.getData().getDestFileName();
					if (filePath.endsWith("/")) {
						filePath = filePath.substring(0, filePath.length() - 1);
					}

					if(fileName.isEmpty()) {
						fileName = v.getData().getName();
					}

					final QCL_File file = new QCL_File(activity, filePath, fileName);
					final String finalFolderPath = filePath;
					final String finalFileName=fileName;
					if(file.exists()) {
						CommonResource.checkStoragePermission(activity, new PermissionCallback() {
							@Override
							public void checkPermissionStatus(boolean isGranted) {
								if(isGranted) {
									// Same local entry construction as the open action:
									// destination folder without its trailing slash, destination
									// name or entry name, then database metadata or else ID3 tags.
									QCL_AudioEntry item = new QCL_AudioEntry((QCL_FileItem) v.getData());
									item.setFileName(finalFileName);
									item.setLocalFile(true);
									item.setPath(finalFolderPath);
									item.setOriginalPath(finalFolderPath);
									item.setFilePath(finalFolderPath+"/"+finalFileName);
									if (new DownloadedAudioDatabaseManager(activity).updateFileItemFromDB(item)) ;
										else FileListManagerUtil.getID3Info(finalFolderPath + "/" + finalFileName, item);

									nowPlayingList.add(item);
									mPlayerManager.playbackFileList(activity, nowPlayingList, 0, null, true);
									if(nowPlayingList!=null && nowPlayingList.size()>0){
										mPlayerManager.setMiniPlayerVisibility(activity, View.VISIBLE);
									}

								}
							}
						});

					}
					else
					{
						if(activity != null) {
							CommonResource.toastMessage(activity, activity.getString(R.string.str_error_file_does_not_exists), Toast.LENGTH_LONG);
						}
					}
				}catch (Exception e) {
					DebugLog.log(e);
					// A failure whose message says no activity handles the intent is shown as a
					// hint to install a suitable app; every failure is logged.
					if(e.getMessage() != null && e.getMessage().contains("No Activity found to handle Intent")) {
						CommonResource.toastMessage(activity, activity.getString(R.string.str_please_check_you_have_appropriate_application_to_open_it), Toast.LENGTH_LONG);
					}
					DebugLog.logE("error: "+e.getMessage());
				}
			}else{
				if (mMode == MODE_UPLOAD) {
					v.getData().getTransferStatus();
				}
			}
		}
	}

	public void setTransferItemActionNotifyListener(QBU_TransferActionNotifyListener listener){

	}

}
