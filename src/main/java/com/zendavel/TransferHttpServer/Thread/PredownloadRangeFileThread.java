package com.zendavel.TransferHttpServer.Thread;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Fills a range cache file in the background (the file likely to be played next) by fetching its
 * missing byte ranges one after the other until it is complete. Only one runs at a time: starting
 * one stops the previous.
 */
public class PredownloadRangeFileThread extends java.lang.Thread implements ClientDisconnectedListener
{
	private static final int BUFFER_SIZE = 32 * 1024;
	private static final int MAX_FAILURES = 3;
	private static PredownloadRangeFileThread sCurrent = null;

	private final RangeCacheFile mRangeCacheFile;
	private final String mOriginalUrl;
	private final String mServerId;
	private volatile boolean mStopped = false;
	private volatile InputStream mInputStream = null;

	private PredownloadRangeFileThread(RangeCacheFile rangeCacheFile, String originalUrl, String serverId)
	{
		super("PredownloadRangeFileThread");
		mRangeCacheFile = rangeCacheFile;
		mOriginalUrl = originalUrl;
		mServerId = serverId;
	}

	/** Null when there is nothing to do (no database, or the file is already cached completely). */
	public static PredownloadRangeFileThread build(SQLiteDatabase database, CacheFileDBHelper helper, String originalUrl, String fileName, String serverId)
	{
		RangeCacheFile rangeCacheFile = RangeCacheFile.build(database, helper, null, originalUrl, fileName);
		if (rangeCacheFile == null || rangeCacheFile.isComplete())
			return null;
		return new PredownloadRangeFileThread(rangeCacheFile, originalUrl, serverId);
	}

	@Override
	public synchronized void start()
	{
		synchronized (PredownloadRangeFileThread.class)
		{
			if (sCurrent != null && sCurrent != this)
				sCurrent.onClientDisconnected();
			sCurrent = this;
		}
		super.start();
	}

	@Override
	public void onClientDisconnected()
	{
		mStopped = true;
		InputStream inputStream = mInputStream;
		if (inputStream != null)
			DownloadRangeFileThread.closeQuietly(inputStream);
	}

	@Override
	public void run()
	{
		int failures = 0;
		try
		{
			HttpRange range;
			while (!mStopped && failures < MAX_FAILURES && (range = mRangeCacheFile.getFirstMissingRange()) != null)
			{
				try
				{
					fetch(range);
					failures = 0;
				}
				catch (IOException e)
				{
					if (!mStopped)
						DebugLog.log("PredownloadRangeFileThread - " + e);
					failures++;
				}
				if (mRangeCacheFile.completeIfDownloaded())
					break;
			}
		}
		catch (RuntimeException e)
		{
			DebugLog.log("PredownloadRangeFileThread - stopped: " + e);
		}
		finally
		{
			mRangeCacheFile.closeFile();
			synchronized (PredownloadRangeFileThread.class)
			{
				if (sCurrent == this)
					sCurrent = null;
			}
		}
	}

	/** Fetches one range into the cache file, recording what arrived even when cut short. */
	private void fetch(HttpRange range) throws IOException
	{
		URLConnection connection = CommFunc.openConnection(mOriginalUrl, null, range, mServerId);
		long first = range.mFirstBytePos;
		long position = first;
		try
		{
			if (range.mFirstBytePos == 0 && range.mLastBytePos == -1)
			{
				long fileSize = CommFunc.getFullLength(connection, connection.getContentLengthLong());
				mRangeCacheFile.setFileSize(fileSize);
			}
			long end = range.mLastBytePos >= 0 ? range.mLastBytePos + 1L : Long.MAX_VALUE;
			mInputStream = connection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!mStopped && position < end)
			{
				int count = mInputStream.read(buffer, 0, (int) Math.min(buffer.length, end - position));
				if (count < 0)
				{
					// the whole file without a known size: its size is what arrived
					if (first == 0 && mRangeCacheFile.getFileSize() == 0)
						mRangeCacheFile.setFileSize(position);
					if (position == first)
						throw new IOException("no data received for range starting at " + first);
					break;
				}
				mRangeCacheFile.write(position, buffer, 0, count);
				position += count;
			}
		}
		finally
		{
			if (mInputStream != null)
				DownloadRangeFileThread.closeQuietly(mInputStream);
			mInputStream = null;
			if (position > first)
				mRangeCacheFile.addDownloadedRange(first, position - 1);
		}
	}
}
