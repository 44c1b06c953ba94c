/*
 * Runs one audio download as a task whose call() first checks the inputs, the download folder and
 * the local space, then loads stored server settings, checks the network and the Wi-Fi-only
 * preference, gets a session, fetches the file through MusicStationAPI and, on success, stores the
 * cover image. Progress, byte count and speed come back through the inner percentage listener into
 * fields shared with TransferTask, and each speed change is passed on to an optional
 * OnDownloadTaskListener. Whichever way call() leaves its try block, the finally block sends the
 * TaskResult to observers. cancel() may be called while call() runs: it sets the flag, cancels the
 * error context and the API fetch, and drops the connection.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_PercentageListener;
import com.lanmetro.debugtools.DebugLog;

import java.net.HttpURLConnection;

public class DownloadTask extends TransferTask
{
	public String localPlaylistTitle = null;
	
	/**
	 * Cleared at the start and end of call(); cancel() disconnects it from a separate thread if it
	 * is set.
	 */
	private HttpURLConnection mHttpUrlConnection = null;
	private MusicStationAPI mMusicStationAPI = null;
	
	private OnDownloadTaskListener mOnDownloadTaskListener = null;
	
	/**
	 * Only stored and returned here; no step of the download reads it.
	 */
	private boolean mIsAutoDownload = false;
	
	public interface OnDownloadTaskListener{
		public void onDownloadTask(float averageTransferRate);
	}
	
	/**
	 * Gets callbacks from getFileFromServer and writes them into the task's shared fields, so
	 * getProgress() and getTransferedFileLengthInBytes() reflect the running fetch; speed goes
	 * through setAverageSpeed so the external listener hears it too.
	 */
	class DownloadServerPercentageListener implements QCL_PercentageListener
	{
		public void notifyProgress(int percentage)
		{
			mProcessPercentage = percentage;
		}
		
		public void notifyAverageSpeed(float averageSpeedInBytesPerSecond)
		{
			setAverageSpeed(averageSpeedInBytesPerSecond);
		}
		
		public void notifyInfo(long tranferedFileLengthInBytes)
		{
			mTransferedFileLengthInBytes = tranferedFileLengthInBytes;
		}
	}

	/**
	 * Checks run in order from cheapest to costliest: parameters, folder, space, server settings,
	 * network, Wi-Fi rule, session, and only then the fetch. Most failures set a file transfer
	 * status and a ReturnCode before returning early.
	 */
	public TaskResult call()
	{
		mCancel = false;
		
		DebugLog.log("++++++++");
		
		mErrorHandlingContext = new QBW_CommandResultController();
		
		setAverageSpeed(0);
		
		mHttpUrlConnection = null;
		
		TaskResult taskResult = null;
		
		try
		{
			taskResult = new TaskResult();
			taskResult.mFileItem = (QCL_AudioEntry)mFileItem;
		
			// A status of 6 is kept so the check after the server lookup can return SKIPPED; any
			// other status becomes 4 before the checks run.
			if (mFileItem.getTransferStatus() != 6) {
				mFileItem.setTransferStatus(4);
			}
						
			if (mServer == null) {
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}
			
			if (mFileItem == null) {
				DebugLog.log("mFileItem == null");
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}

			if (mContext == null) {				
				DebugLog.log("mContext == null");
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}			
			
			if (!FileListManagerUtil.checkDownloadFolderAvailable(mContext)){
				DebugLog.log("checkDownloadPathExist() failed");
				mFileItem.setTransferStatus(17);
				taskResult.setError(TaskResult.ReturnCode.PATH_NOT_EXIST);
				return taskResult;
			}
			
			if (!checkLocalSpace()) {
				DebugLog.log("checkLocalSpace() failed");
				mFileItem.setTransferStatus(13);
				taskResult.setError(TaskResult.ReturnCode.INSUFFICIENT_SPACE);
				return taskResult;
			}
			
			// Use the stored server settings when available
			{
				// Looks up the stored record for this server by unique ID and falls back to the
				// task's own server when none is stored. If the record does not remember the
				// password ("1"), the password typed into the task's server is copied in. mServer
				// is then replaced by a new object, so the SSL flag and cleanAlreadyConnectList
				// below act on that object, not on the one returned by the controller.
				DebugLog.log("mServer.getUniqueID(): "+mServer.getUniqueID());
				QBW_ServerController tempServerController = new QBW_ServerController(mContext);
				QCL_Server found_server = tempServerController.getServer(mServer.getUniqueID());
				if (found_server!=null) {
					//do nothing
				}else {
					DebugLog.log("server is null!!!");
					found_server = mServer;
				}
				//---
				if (found_server.getDoRememberPassword().equals("1")) {
					//do nothing (use the value from database)
				}else {
					//not remember, use users typed
					found_server.setPassword(mServer.getPassword());					
				}				
				mServer = new QCL_Server(found_server);//replace pointer
			}
			
			// A size string that is not a number throws NumberFormatException here, which the
			// catch below turns into EXCEPTION_THROWN.
			mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
						
			int status = mFileItem.getTransferStatus();
			
			if (status == 6) {
				taskResult.setError(TaskResult.ReturnCode.SKIPPED);
				return taskResult;
			}
			
			boolean checkNetworkSuccess = CommonResource.checkNetworkAvailable(mContext, mServer);
			
			if (!checkNetworkSuccess) {
				mFileItem.setTransferStatus(3);
				taskResult.setError(TaskResult.ReturnCode.FAILED);
				return taskResult;
			}
			
			// The Wi-Fi rule blocks only when the transfer is not forced, the preference is on,
			// the network policy is 1, a network is up and its type is not 2. With no network at
			// all it passes here, since the earlier network check already handled that.
			if (!mForce3GTransfer) {
				SharedPreferences mPref = mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
				boolean wifiOnly = mPref.getBoolean("wifi_only", false);					
				if ( wifiOnly && mNetworkPolicy == 1 ) {
					if (QBW_NetworkUtil.isAvailable()) {
						if (QBW_NetworkUtil.getConnectiveType() != 2) {
							mFileItem.setTransferStatus(7);
							taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
							return taskResult;
						}
					}				
				}
			}						
			
			if (mIsSSLCertificatePass) {
				mServer.setSslCertificatePass(true);
			}
			
			// mGetCloudLinkInfo is reset after use, so only the first session request after
			// retry() sets it asks for cloud link info again.
			mServer.cleanAlreadyConnectList();
			QBW_SessionManager QBW_SessionManager = com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager.getSingletonObject();
			mSession = QBW_SessionManager.acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
			mGetCloudLinkInfo = false;
			
			// Error code 3 maps to AUTHENTICATION_FAILED with status 9, code 41 to
			// FAILED_SSLCERTIFICATE with status 12, and any other failure to FAILED with status 3.
			// When cancelled, neither status nor ReturnCode is set, so the result stays UNKNOWN.
			if (mSession == null || mSession.getSid().length() <= 0 || mErrorHandlingContext.getErrorCode() != 0) {
				if (!mCancel) {
					if (mErrorHandlingContext.getErrorCode() == 3) {
						mFileItem.setTransferStatus(9);
						taskResult.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
					}else if (mErrorHandlingContext.getErrorCode() == 41){
						mFileItem.setTransferStatus(12);
						taskResult.setError(TaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
					}else{
						mFileItem.setTransferStatus(3);
						taskResult.setError(TaskResult.ReturnCode.FAILED);
					}					
				}
				return taskResult;
			}			
												
			boolean downloadSuceess = downloadFileFromServer(mSession, mFileItem);
			
			DebugLog.log("done downloading file: " + mFileItem.getName());
			
			if (downloadSuceess) {
				mFileItem.setTransferStatus(2);
				taskResult.setError(TaskResult.ReturnCode.SUCCESS);
				
				// The cover is fetched after SUCCESS is already set.
				this.downloadImage(mFileItem);//download image
							
			}else {
				// After a failed fetch that was not cancelled, a network that now breaks the
				// Wi-Fi-only rule reports FAILED_WIFI_ONLY. Every other failure reports CANCELED.
				if (!mForce3GTransfer && !mCancel) {
					if (QBW_NetworkUtil.isAvailable()) {
						if (QBW_NetworkUtil.getConnectiveType() != 2) {
							SharedPreferences mPref = mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
							boolean wifiOnly = mPref.getBoolean("wifi_only", false);					
							if ( wifiOnly && mNetworkPolicy == 1 ) {
								mFileItem.setTransferStatus(7);
								taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
								return taskResult;
							}
						}				
					}
				}
				
				taskResult.setError(TaskResult.ReturnCode.CANCELED);
				return taskResult;
			}			
		}catch (Exception e){
			DebugLog.log(e);
			taskResult.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
			taskResult.setException(e);
		}
		finally{			
			mHttpUrlConnection = null;
			
			// Runs on every exit from the try, early returns included, so observers always receive
			// the result object.
			setChanged();
			notifyObservers(taskResult);
		}
		
		return taskResult;
	}
	
	
	/**
	 * Fetches a cover only when the image path holds "imagepath=" and later "&mt=". startIndex is
	 * 9 exactly when indexOf found nothing (-1 + 10). For "?imagepath=c&mt=1", start is 11 and end
	 * is 12, so it proceeds. For "imagepath=&mt=", start and end are both 10, which also passes.
	 * The fetch is skipped if the database already holds an image for the entry, and fetch errors
	 * are printed and ignored.
	 */
	private void downloadImage(QCL_AudioEntry audioEntry) {
		if (audioEntry == null)
			return;
		
		String imagePath = audioEntry.getImagePath();
		int startIndex = imagePath.indexOf("imagepath=") + 10;
		int endIndex = imagePath.lastIndexOf("&mt=");
		
		if (startIndex != 9 && endIndex != -1 && endIndex >= startIndex) {
			
			DownloadedAudioDatabaseManager dbDownloadedAudio = new DownloadedAudioDatabaseManager(mContext);
			
			if (dbDownloadedAudio.getImageCount(audioEntry) < 1) {
			
				try {
					byte[] imageBytes = mMusicStationAPI.getAudioCoverBytes(imagePath, true);
					if (imageBytes != null) {
						dbDownloadedAudio.writeImage(audioEntry, imageBytes);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public QCL_Server getServer()
	{
		return new QCL_Server(mServer);
	}
	
	public void setServer(QCL_Server server)
	{
		mServer = new QCL_Server(server);
	}
	
	public QCL_Session getSession()
	{
		return mSession;
	}
	
	/**
	 * A null argument clears the session; otherwise a new QCL_Session is built from it.
	 */
	public void setUser(QCL_Session user){
		
		if (user != null) {
			mSession = new QCL_Session(user);
		}
		else {
			mSession = null;
		}
	}	

	/**
	 * Returns null when no server has been set.
	 */
	public String getServerHost()
	{
		String host = null;
		
		if (mServer != null) {
			host = mServer.getHost();
		}
		
		return host;
	}
	
	public String getServerName()
	{
		String name = null;
		
		if (mServer != null) {
			name = mServer.getName();
		}
		
		return name;
	}
	
	public int getProgress()
	{
		return mProcessPercentage;
	}
	
	public void setProgress(int percentage)
	{
		mProcessPercentage = percentage;
	}
	
	public QCL_AudioEntry getFileItem()
	{
		return mFileItem;
	}
	
	/**
	 * Also resets the total length from the entry's size string, so a null entry or a size that is
	 * not a number throws here.
	 */
	public void setFileItem(QCL_AudioEntry entry)
	{
		mFileItem = entry;
		
		mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
	}
	
	public long getTransferedFileLengthInBytes()
	{
		return mTransferedFileLengthInBytes;
	}
	
	public void setTransferedFileLengthInBytes(long size)
	{
		mTransferedFileLengthInBytes = size;
	}
	
	public long getTotalFileLengthBytes()
	{
		return mTotalFileLengthInBytes;
	}
	
	public void setTotalFileLengthBytes(long size)
	{
		mTotalFileLengthInBytes = size;
	}
	
	public float getAverageSpeed()
	{
		return mAverageTransferSpeedInBytesPerSecond;
	}
	
	/**
	 * Besides storing the speed, it notifies the registered listener on the calling thread, which
	 * may be the fetch's callback thread.
	 */
	public void setAverageSpeed(float speed)
	{
		mAverageTransferSpeedInBytesPerSecond = speed;
		
		if (mOnDownloadTaskListener != null) {
			mOnDownloadTaskListener.onDownloadTask(speed);
		}
	}

	public int getNetworkPolicy() {
		return mNetworkPolicy;
	}

	public void setNetworkPolicy(int mNetworkPolicy) {
		this.mNetworkPolicy = mNetworkPolicy;
	}

	public int getOverwritePolicy() {
		return mOverwritePolicy;
	}

	public void setOverwritePolicy(int mOverwritePolicy) {
		this.mOverwritePolicy = mOverwritePolicy;
	}
	
	public boolean isForce3GTransfer() {
		return mForce3GTransfer;		
	}

	public void setForce3GTransfer(boolean mForce3GTransfer) {
		this.mForce3GTransfer = mForce3GTransfer;
	}

	/**
	 * Puts the task back to status 0 with zero bytes and zero speed, and makes the next call()
	 * request cloud link info when it gets a session.
	 */
	public void retry(){
		
		mGetCloudLinkInfo = true;
		mFileItem.setTransferStatus(0);
		
		setTransferedFileLengthInBytes(0);
		setAverageSpeed(0);
	} 	
	
	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The flag is set first so call() skips its failure statuses; then any session request and the
	 * running fetch are cancelled.
	 */
	public void cancel(){
		mCancel = true;
		if (mErrorHandlingContext != null) {
			mErrorHandlingContext.cancel();
		}

		if(mMusicStationAPI != null)
			mMusicStationAPI.cancelGetFileFromServer();
		
		// The disconnect runs on its own thread, so the caller of cancel() does not wait for it.
		new Thread()
		{
			public void run()
			{
				if (mHttpUrlConnection != null) {
					mHttpUrlConnection.disconnect();
					mHttpUrlConnection = null;
				}
			}
		}.start();
	}
	
	public boolean isCancelled(){
		return mCancel;
	}
	
	/**
	 * Decides whether the file still fits. The folder limit comes from the limit_value resource
	 * array, at the index saved as "folder_size" (default 0), and a limit of 0 means no limit.
	 * Failures return false, and so does a missing download folder.
	 */
	private boolean checkLocalSpace() {
		QCL_File path = null;
		long limitSize = 0;
		
		try
		{
			path = new QCL_File(mContext, FileListManagerUtil.getDownloadPath(mContext));
			
			// An index outside the array or a value that is not a number throws and makes the
			// check fail.
			limitSize = Long.parseLong(mContext.getResources().getStringArray(R.array.limit_value)[mContext.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("folder_size", 0)]);
		}catch (Exception e){
			DebugLog.log(e);
			return false;
		}
			
		if (path.exists()) {
			DebugLog.log("path.getPath(): " + path.getPath());
			
			StatFs statFs = new StatFs(path.getPath());			
			long blockSize = statFs.getBlockSize();	
			long availableBlocks = statFs.getAvailableBlocks();
			long localFolderAvailable = blockSize * availableBlocks;	
			// available is the disk free space, lowered to the limit when a nonzero limit is
			// smaller. Example: free 500 MB and limit 200 MB give 200 MB.
			long available = (limitSize == 0 || limitSize >= localFolderAvailable) ? localFolderAvailable : limitSize;
			
			DebugLog.log("blockSize: " + blockSize + "\navailableBlocks: " + availableBlocks + 
						 "\nlocalFolderAvailable: " + localFolderAvailable + "\navailable: " + available + 
						 "\nmFileItem.getSize(): " +mFileItem.getSize());
			
			try{
				long pathSize  = QCL_FileSizeConvert.getFileListSize(path);
				
				long downloadSize = 0;
				long fileSize = Long.parseLong(mFileItem.getSize());
				DebugLog.log("pathSize: " + pathSize);
				
				// A partially downloaded file only needs its remaining bytes
				QCL_File tempDestFile = new QCL_File(mContext, mFileItem.getDownloadDestPath() + mFileItem.getName() + ".download");
				if (tempDestFile.exists()) {
					DebugLog.log("tempDestFile.exists() is true, tempDestFile.length(): "+tempDestFile.length());
					downloadSize = tempDestFile.length();
				}else{
					DebugLog.log("tempDestFile.exists() is false");
					downloadSize= 0 ;
				}
				
				// Holds the bytes still needed, not free space. Example: a 10 MB file with 4 MB
				// already in the .download file needs 6 MB.
				long freeSpace = fileSize - downloadSize;
				
				// No limit: fail if the need reaches free space. Limit at or below free space:
				// fail if folder size plus need reaches the limit, e.g. 150 + 60 ≥ 200. Limit
				// above free space: fail on either test. Equality fails in every case.
				if(limitSize == 0){
					if(freeSpace >= available)
						return false;
				}else if(limitSize <= available){
					if(freeSpace + pathSize >= limitSize)
						return false;
				}else{
					if(pathSize + freeSpace >= limitSize || freeSpace >= available)
						return false;
				}
				return true;
			}catch (Exception e){
				DebugLog.log(e);
				return false;
			}				
		}
		
		return false;
	}	
	
	private synchronized boolean resumeDownloadFileFromServer(QCL_Session user, QCL_AudioEntry fileItem)
	{
		return false;
	}
	
	/**
	 * Creates the API from the server on first use and keeps it, so cancel() can reach it.
	 * Progress is reset to 0 before the fetch. Overwrite is requested only under
	 * OVERWRITE_RULE_OVERWRITE, and only a return code of 0 counts as success.
	 */
	private boolean downloadFileFromServer(QCL_Session user, QCL_AudioEntry fileItem)
	{
		if (mFileItem == null) {
			return false;
		}
		
		boolean result = false;
		
		if (mMusicStationAPI == null) {
			mMusicStationAPI = CommonResource.getMusicStationAPIByServer(mContext, mServer);
		}
		
		String ext = fileItem.getExtention();
		String linkID = fileItem.getLinkID();
		
		mProcessPercentage = 0;
				
		QCL_File qClFile  = new QCL_File(mContext, mFileItem.getDownloadDestPath() + fileItem.getDestFileName());		
		mMusicStationAPI.setSession(user);
		DownloadServerPercentageListener downloadServerPercentageListener = new DownloadServerPercentageListener();
		int code = mMusicStationAPI.getFileFromServer(qClFile, ext, linkID, downloadServerPercentageListener, (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE));
				
		if (code == 0) {
			result = true;
		}

		return result;
	}
	
	public boolean isAutoDownload() {
		return mIsAutoDownload;
	}

	public void setAutoDownload(boolean isAutoDownload) {
		mIsAutoDownload = isAutoDownload;
	}

	/**
	 * Holds a single listener; setting a new one replaces the old, and null stops the speed
	 * callbacks.
	 */
	public void setOnDownloadTaskListener(OnDownloadTaskListener onDownloadTaskListener){
		mOnDownloadTaskListener = onDownloadTaskListener;
	}
}
