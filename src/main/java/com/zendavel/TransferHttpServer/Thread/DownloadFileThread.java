package com.zendavel.TransferHttpServer.Thread;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.http.protocol.HttpContext;

/**
 * Downloads a whole file from the original server into its ".tmp" cache file and passes it on to
 * the client through getDownloadFileInputStream(). At the end of the data (of the expected size,
 * if one was given) the ".tmp" file becomes the complete cache file; a download cut short leaves
 * the ".tmp" file only when asked to keep it.
 */
public class DownloadFileThread extends java.lang.Thread implements ClientDisconnectedListener
{
	private static final int BUFFER_SIZE = 32 * 1024;
	private static final int PIPE_SIZE = 256 * 1024;

	private final InputStream mServerInputStream;
	private final int mFileSize;
	private final String mFileName;
	private final boolean mKeepIncompleteFile;
	private final PipedInputStream mClientInputStream;
	private final PipedOutputStream mClientOutputStream;
	private volatile boolean mStopped = false;

	private DownloadFileThread(InputStream serverInputStream, int fileSize, String fileName, boolean keepIncompleteFile) throws IOException
	{
		super("DownloadFileThread");
		mServerInputStream = serverInputStream;
		mFileSize = fileSize;
		mFileName = fileName;
		mKeepIncompleteFile = keepIncompleteFile;
		mClientInputStream = new PipedInputStream(PIPE_SIZE);
		mClientOutputStream = new PipedOutputStream(mClientInputStream);
	}

	/** fileSize -1 when unknown; context (the request's HttpContext) is not needed. Null when an argument is missing. */
	public static DownloadFileThread build(HttpContext context, InputStream serverInputStream, int fileSize, String fileName, boolean keepIncompleteFile)
	{
		if (serverInputStream == null || fileName == null || fileName.length() == 0)
			return null;
		try
		{
			return new DownloadFileThread(serverInputStream, fileSize, fileName, keepIncompleteFile);
		}
		catch (IOException e)
		{
			DebugLog.log(e);
			return null;
		}
	}

	public InputStream getDownloadFileInputStream()
	{
		return mClientInputStream;
	}

	@Override
	public void onClientDisconnected()
	{
		mStopped = true;
		DownloadRangeFileThread.closeQuietly(mServerInputStream);
		DownloadRangeFileThread.closeQuietly(mClientInputStream);
	}

	@Override
	public void run()
	{
		File tempFile = CommFunc.getCacheFile(CommFunc.getTempCacheFileName(mFileName));
		File completeFile = CommFunc.getCacheFile(mFileName);
		long written = 0;
		boolean reachedEnd = false;
		OutputStream fileOutputStream = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		try
		{
			File parent = tempFile.getParentFile();
			if (parent != null)
				parent.mkdirs();
			fileOutputStream = new FileOutputStream(tempFile);
			while (!mStopped)
			{
				int count = mServerInputStream.read(buffer);
				if (count < 0)
				{
					reachedEnd = true;
					break;
				}
				fileOutputStream.write(buffer, 0, count);
				written += count;
				try
				{
					mClientOutputStream.write(buffer, 0, count);
				}
				catch (IOException e)
				{
					DebugLog.log("DownloadFileThread - client gone: " + e);
					mStopped = true;
				}
			}
		}
		catch (IOException e)
		{
			if (!mStopped)
				DebugLog.log("DownloadFileThread - " + e);
		}
		finally
		{
			DownloadRangeFileThread.closeQuietly(mClientOutputStream);
			DownloadRangeFileThread.closeQuietly(mServerInputStream);
			if (fileOutputStream != null)
				DownloadRangeFileThread.closeQuietly(fileOutputStream);
		}
		if (reachedEnd && written > 0 && (mFileSize < 0 || written == mFileSize) && tempFile.renameTo(completeFile))
		{
			DebugLog.log("DownloadFileThread - complete: " + completeFile + " (" + written + " bytes)");
		}
		else if (!mKeepIncompleteFile)
		{
			tempFile.delete();
		}
	}
}
