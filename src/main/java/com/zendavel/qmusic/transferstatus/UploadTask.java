/*
 * Uploads one local audio file to a folder on a NAS's Music Station and keeps its queue entry's
 * transfer status in step with each outcome. Callers set the server, entry, local name, remote
 * folder, context and policies through the setters, then run call() on a worker thread. call()
 * checks the inputs, the local file, the network and the Wi-Fi-only rule, and a session from the
 * session manager before uploadFileToServer() streams the bytes. Another thread may call cancel()
 * at any time; it works through the shared mCancel flag, the login controller and the volatile
 * connection field. Progress and speed are kept in fields that the getters read while the upload
 * runs, and each speed change is passed on to the listener.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zendavel.qmusic.common.CommonResource;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Upload task for one local audio file: call() checks the file, the network rules and the session,
 * then sends the file to the NAS folder, and always notifies observers with a TaskResult.
 * <p>
 * The file goes to the Music Station as one HTTP POST of its bytes:
 * {@code <ssl><host>:<port>/musicstation/api/as_upload_file_api.php?sid=..&dest_path=..&name=..&overwrite=1|0}.
 * 200 means stored, 409 means the file exists and was skipped (overwrite=0), 401/403 means the
 * session is not accepted.
 */
public class UploadTask extends TransferTask
{
	/**
	 * Fields in order: scheme, host, port, then the URL-encoded sid, folder and file name, and 1
	 * or 0 for overwrite; Locale.US keeps the digits ASCII.
	 */
	private static final String UPLOAD_URL_FORMAT = "%s://%s:%d/musicstation/api/as_upload_file_api.php?sid=%s&dest_path=%s&name=%s&overwrite=%d";
	/**
	 * The read/write chunk; cancellation is checked once per chunk.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;
	/**
	 * The average speed is recomputed at most this often, and not on every chunk.
	 */
	private static final long SPEED_UPDATE_INTERVAL_MS = 500;
	/**
	 * Applies to both connecting and waiting for the server's reply.
	 */
	private static final int TIMEOUT_MS = 30000;

	private String mLocalFileName = "";
	private String mRemoteFolderPath = "";
	/**
	 * Volatile because cancel() reads it from another thread; it is non-null only while an upload
	 * is open.
	 */
	private volatile HttpURLConnection mHttpUrlConnection = null;
	/**
	 * Receives every value setAverageSpeed stores, including the resets to 0.
	 */
	private OnUploadTaskListener mOnUploadTaskListener = null;

	public interface OnUploadTaskListener
	{
		public void onUploadTask(float averageTransferRate);
	}

	/**
	 * Each early return still passes through finally, so observers get exactly one TaskResult per
	 * call.
	 */
	public TaskResult call()
	{
		// Clears any cancel raised before the run, and the new controller is the one cancel()
		// aborts during login.
		mCancel = false;
		mErrorHandlingContext = new QBW_CommandResultController();
		setAverageSpeed(0);
		mHttpUrlConnection = null;

		TaskResult taskResult = new TaskResult();
		try
		{
			taskResult.mFileItem = mFileItem;
			// Fails before any status change, so the entry keeps the status it had.
			if (mServer == null || mFileItem == null || mContext == null) {
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}
			mFileItem.setTransferStatus(4);

			File localFile = getLocalFile();
			if (localFile == null || !localFile.isFile()) {
				DebugLog.log("UploadTask - source file is gone: " + mLocalFileName);
				mFileItem.setTransferStatus(3);
				taskResult.setError(TaskResult.ReturnCode.SOURCE_FILE_DELETED);
				return taskResult;
			}
			// The real file length replaces the size taken from the entry in setFileItem; it sets
			// the streaming length and the percentage base.
			mTotalFileLengthInBytes = localFile.length();

			// Use the stored server settings when available, with the typed password when the
			// password is not remembered.
			QCL_Server found_server = new QBW_ServerController(mContext).getServer(mServer.getUniqueID());
			if (found_server == null) {
				found_server = mServer;
			}
			if (!found_server.getDoRememberPassword().equals("1")) {
				found_server.setPassword(mServer.getPassword());
			}
			mServer = new QCL_Server(found_server);

			if (!CommonResource.checkNetworkAvailable(mContext, mServer)) {
				mFileItem.setTransferStatus(3);
				taskResult.setError(TaskResult.ReturnCode.FAILED);
				return taskResult;
			}

			if (isBlockedByWifiOnly()) {
				mFileItem.setTransferStatus(7);
				taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
				return taskResult;
			}

			if (mIsSSLCertificatePass) {
				mServer.setSslCertificatePass(true);
			}
			mServer.cleanAlreadyConnectList();
			// After retry() the session is acquired with cloud link info once, then the flag is
			// cleared for later runs.
			mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
			mGetCloudLinkInfo = false;
			// A session is refused even when one is returned, if its sid is empty or the
			// controller reports any error.
			if (mSession == null || mSession.getSid().length() <= 0 || mErrorHandlingContext.getErrorCode() != 0) {
				// On cancel the result is returned without an error code and the entry status is
				// left unchanged.
				if (!mCancel) {
					if (mErrorHandlingContext.getErrorCode() == 3) {
						mFileItem.setTransferStatus(9);
						taskResult.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
					} else if (mErrorHandlingContext.getErrorCode() == 41) {
						mFileItem.setTransferStatus(12);
						taskResult.setError(TaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
					} else {
						mFileItem.setTransferStatus(3);
						taskResult.setError(TaskResult.ReturnCode.FAILED);
					}
				}
				return taskResult;
			}

			TaskResult.ReturnCode code = uploadFileToServer(mSession, localFile);
			DebugLog.log("UploadTask - " + localFile.getName() + ": " + code);
			if (code == TaskResult.ReturnCode.SUCCESS) {
				mFileItem.setTransferStatus(2);
			} else if (code == TaskResult.ReturnCode.SKIPPED) {
				mFileItem.setTransferStatus(6);
			} else if (code == TaskResult.ReturnCode.AUTHENTICATION_FAILED) {
				mFileItem.setTransferStatus(9);
			} else if (code == TaskResult.ReturnCode.CANCELED || code == TaskResult.ReturnCode.FAILED_WIFI_ONLY) {
				// A failed send on a network that now breaks the Wi-Fi-only rule reports that rule.
				if (code == TaskResult.ReturnCode.FAILED_WIFI_ONLY) {
					mFileItem.setTransferStatus(7);
				}
			} else {
				mFileItem.setTransferStatus(3);
			}
			// The upload's code becomes the result's error, SUCCESS included.
			taskResult.setError(code);
		}
		catch (Exception e)
		{
			// Unmapped failures from the upload end here; the entry keeps the status set before
			// the upload.
			DebugLog.log(e);
			taskResult.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
			taskResult.setException(e);
		}
		finally
		{
			// Cleared so a later cancel() does not disconnect a finished connection.
			mHttpUrlConnection = null;
			setChanged();
			notifyObservers(taskResult);
		}
		return taskResult;
	}

	/** The Wi-Fi-only preference blocks tasks with network policy 1 on a non-Wi-Fi connection, unless forced. */
	private boolean isBlockedByWifiOnly()
	{
		if (mForce3GTransfer || mNetworkPolicy != 1) {
			return false;
		}
		SharedPreferences preferences = mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
		// All three conditions must hold; with no network available the task is not reported as
		// Wi-Fi blocked.
		return preferences.getBoolean("wifi_only", false) && QBW_NetworkUtil.isAvailable()
				&& QBW_NetworkUtil.getConnectiveType() != 2;
	}

	/** The local file: the local file name itself, or the entry's file inside it when it is a folder. */
	private File getLocalFile()
	{
		// A null or empty name makes call() report SOURCE_FILE_DELETED.
		if (mLocalFileName == null || mLocalFileName.length() == 0) {
			return null;
		}
		File file = new File(mLocalFileName);
		// For example, a local name of "/sdcard/Music" that is a folder and an entry named "a.mp3"
		// gives "/sdcard/Music/a.mp3".
		if (file.isDirectory()) {
			file = new File(file, mFileItem.getName());
		}
		return file;
	}

	/** Sends the file's bytes in one POST, updating progress and speed as they go. */
	private TaskResult.ReturnCode uploadFileToServer(QCL_Session session, File localFile) throws Exception
	{
		boolean isSSL = session.getSSL().equals("https://");
		// URLEncoder escapes the slashes and spaces, so a folder "/My Music" is sent as
		// "%2FMy+Music".
		String url = String.format(Locale.US, UPLOAD_URL_FORMAT, isSSL ? "https" : "http", session.getServerHost(),
				session.getPortInt(), URLEncoder.encode(session.getSid(), "UTF-8"), URLEncoder.encode(mRemoteFolderPath, "UTF-8"),
				URLEncoder.encode(localFile.getName(), "UTF-8"),
				mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (isSSL) {
			// The TLS settings must be applied before the connection opens, so they come before
			// any request setup.
			new HttpRequestSSLUtil(mContext, mServer.getUniqueID(), mIsSSLCertificatePass).setConnectionInfo((HttpsURLConnection) connection);
		}
		// Published before the body is written, so cancel() can break a write that is blocked.
		mHttpUrlConnection = connection;
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("User-Agent", QCL_CommandHelper.getAPPUserAgentName(mContext));
		// The body is streamed rather than buffered, and exactly this many bytes must be written.
		connection.setFixedLengthStreamingMode(mTotalFileLengthInBytes);

		// Reset so the progress getters start from zero for this attempt.
		mProcessPercentage = 0;
		mTransferedFileLengthInBytes = 0;
		long startTime = SystemClock.elapsedRealtime();
		long lastSpeedUpdate = startTime;
		try (InputStream in = new FileInputStream(localFile); OutputStream out = connection.getOutputStream()) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Returning here closes both streams through try-with-resources without reading a
				// response.
				if (mCancel) {
					return TaskResult.ReturnCode.CANCELED;
				}
				out.write(buffer, 0, count);
				mTransferedFileLengthInBytes += count;
				// Integer percentage: 3,000,000 of 10,000,000 bytes gives 30; the zero-length
				// guard avoids a division by zero.
				mProcessPercentage = mTotalFileLengthInBytes > 0 ? (int) (mTransferedFileLengthInBytes * 100 / mTotalFileLengthInBytes) : 100;
				long now = SystemClock.elapsedRealtime();
				if (now - lastSpeedUpdate >= SPEED_UPDATE_INTERVAL_MS) {
					lastSpeedUpdate = now;
					// Average since the start, not for the last interval: 2,000,000 bytes after
					// 1,000 ms gives 2,000,000 bytes/s; the max(1, ...) guards a zero interval.
					setAverageSpeed(mTransferedFileLengthInBytes * 1000f / Math.max(1, now - startTime));
				}
			}
		} catch (Exception e) {
			// A write broken by cancel()'s disconnect reports CANCELED instead of an exception.
			if (mCancel) {
				return TaskResult.ReturnCode.CANCELED;
			}
			if (isBlockedByWifiOnly()) {
				return TaskResult.ReturnCode.FAILED_WIFI_ONLY;
			}
			// Rethrown to call(), which reports EXCEPTION_THROWN.
			throw e;
		}

		// Blocks until the server answers, within the read timeout.
		int responseCode = connection.getResponseCode();
		connection.disconnect();
		// Tells the listener the transfer has stopped, whatever the answer.
		setAverageSpeed(0);
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Progress is forced to 100 only on success.
			mProcessPercentage = 100;
			return TaskResult.ReturnCode.SUCCESS;
		} else if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
			return TaskResult.ReturnCode.SKIPPED;
		} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
			return TaskResult.ReturnCode.AUTHENTICATION_FAILED;
		}
		DebugLog.log("UploadTask - server answered " + responseCode);
		// Any other status code, such as 500, becomes FAILED after it is logged.
		return TaskResult.ReturnCode.FAILED;
	}

	public QCL_Server getServer()
	{
		return new QCL_Server(mServer);
	}

	public void setServer(QCL_Server server)
	{
		mServer = new QCL_Server(server);
	}

	public String getServerHost()
	{
		// Null while no server has been set.
		return mServer != null ? mServer.getHost() : null;
	}

	public String getServerName()
	{
		return mServer != null ? mServer.getName() : null;
	}

	public int getProgress()
	{
		return mProcessPercentage;
	}

	public QCL_AudioEntry getFileItem()
	{
		return mFileItem;
	}

	/** The total length comes from the entry's size, 0 when it has none. */
	public void setFileItem(QCL_AudioEntry entry)
	{
		mFileItem = entry;
		try {
			// call() later replaces this with the real file length; a null entry also gives 0
			// here.
			mTotalFileLengthInBytes = Long.parseLong(entry.getSize());
		} catch (NumberFormatException | NullPointerException e) {
			mTotalFileLengthInBytes = 0;
		}
	}

	public void setLocalFileName(String localFileName)
	{
		mLocalFileName = localFileName;
	}

	public void setRemoteFolderPath(String remoteFolderPath)
	{
		mRemoteFolderPath = remoteFolderPath;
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

	public float getAverageSpeed()
	{
		return mAverageTransferSpeedInBytesPerSecond;
	}

	public void setAverageSpeed(float speed)
	{
		mAverageTransferSpeedInBytesPerSecond = speed;
		// Read once into a local, so a listener that is cleared at the same time is not called on
		// null.
		OnUploadTaskListener listener = mOnUploadTaskListener;
		if (listener != null) {
			listener.onUploadTask(speed);
		}
	}

	public int getNetworkPolicy()
	{
		return mNetworkPolicy;
	}

	public void setNetworkPolicy(int networkPolicy)
	{
		mNetworkPolicy = networkPolicy;
	}

	public int getOverwritePolicy()
	{
		return mOverwritePolicy;
	}

	public void setOverwritePolicy(int overwritePolicy)
	{
		mOverwritePolicy = overwritePolicy;
	}

	public boolean isForce3GTransfer()
	{
		return mForce3GTransfer;
	}

	public void setForce3GTransfer(boolean force3GTransfer)
	{
		mForce3GTransfer = force3GTransfer;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	/**
	 * Resets the entry for a new run.
	 */
	public void retry()
	{
		// The next call() asks again for cloud link info when acquiring its session.
		mGetCloudLinkInfo = true;
		// Requires an entry to have been set; the status goes back to 0 for the next run.
		mFileItem.setTransferStatus(0);
		setTransferedFileLengthInBytes(0);
		setAverageSpeed(0);
	}

	/**
	 * Raises the flag first so call() sees it, cancels the login and drops the connection being
	 * written to (on its own thread, so cancel() does not wait).
	 */
	public void cancel()
	{
		mCancel = true;
		if (mErrorHandlingContext != null) {
			mErrorHandlingContext.cancel();
		}
		final HttpURLConnection connection = mHttpUrlConnection;
		if (connection != null) {
			new Thread() {
				public void run() {
					connection.disconnect();
				}
			}.start();
		}
	}

	public boolean isCancelled()
	{
		return mCancel;
	}

	public void setOnUploadTaskListener(OnUploadTaskListener onUploadTaskListener)
	{
		mOnUploadTaskListener = onUploadTaskListener;
	}
}
