package com.zendavel.TransferHttpServer.Thread;

import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.http.protocol.HttpContext;

/**
 * Reads one byte range from the original server, writes it at its offset into the range cache
 * file and passes it on to the client through getDownloadFileInputStream(). What was written is
 * recorded even when the client goes away; when the file is then complete and a next file is
 * given, that one is predownloaded.
 */
public class DownloadRangeFileThread extends java.lang.Thread implements ClientDisconnectedListener
{
	private static final int BUFFER_SIZE = 32 * 1024;
	private static final int PIPE_SIZE = 256 * 1024;

	private final InputStream mServerInputStream;
	private final RangeCacheFile mRangeCacheFile;
	private final HttpRange mServerRange;
	private final String mPreOriginalUrl;
	private final String mPreCacheFileName;
	private final String mServerId;
	private final PipedInputStream mClientInputStream;
	private final PipedOutputStream mClientOutputStream;
	private volatile boolean mStopped = false;

	private DownloadRangeFileThread(InputStream serverInputStream, RangeCacheFile rangeCacheFile, HttpRange serverRange,
			String preOriginalUrl, String preCacheFileName, String serverId) throws IOException
	{
		super("DownloadRangeFileThread");
		mServerInputStream = serverInputStream;
		mRangeCacheFile = rangeCacheFile;
		mServerRange = serverRange;
		mPreOriginalUrl = preOriginalUrl;
		mPreCacheFileName = preCacheFileName;
		mServerId = serverId;
		mClientInputStream = new PipedInputStream(PIPE_SIZE);
		mClientOutputStream = new PipedOutputStream(mClientInputStream);
	}

	/** context (the request's HttpContext) is not needed; null when a stream is missing. */
	public static DownloadRangeFileThread build(HttpContext context, InputStream serverInputStream, RangeCacheFile rangeCacheFile,
			HttpRange serverRange, String preOriginalUrl, String preCacheFileName, String serverId)
	{
		if (serverInputStream == null || rangeCacheFile == null || serverRange == null)
			return null;
		try
		{
			return new DownloadRangeFileThread(serverInputStream, rangeCacheFile, serverRange, preOriginalUrl, preCacheFileName, serverId);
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

	/** Bytes the client gets, -1 when the end of the range is not known. */
	public long getDownloadFileInputStreamSize()
	{
		if (mServerRange.mLastBytePos < mServerRange.mFirstBytePos)
			return -1;
		return (long) mServerRange.mLastBytePos - mServerRange.mFirstBytePos + 1;
	}

	@Override
	public void onClientDisconnected()
	{
		mStopped = true;
		closeQuietly(mServerInputStream);
		closeQuietly(mClientInputStream);
	}

	@Override
	public void run()
	{
		long first = Math.max(0, mServerRange.mFirstBytePos);
		long position = first;
		long end = mServerRange.mLastBytePos >= mServerRange.mFirstBytePos ? mServerRange.mLastBytePos + 1 : Long.MAX_VALUE;
		boolean toClient = true;
		boolean reachedEnd = false;
		byte[] buffer = new byte[BUFFER_SIZE];
		try
		{
			while (!mStopped && position < end)
			{
				int count = mServerInputStream.read(buffer, 0, (int) Math.min(buffer.length, end - position));
				if (count < 0)
				{
					// the whole file without a known size: its size is what arrived
					if (first == 0 && mRangeCacheFile.getFileSize() == 0)
						mRangeCacheFile.setFileSize(position);
					reachedEnd = true;
					break;
				}
				mRangeCacheFile.write(position, buffer, 0, count);
				position += count;
				if (toClient)
				{
					try
					{
						mClientOutputStream.write(buffer, 0, count);
					}
					catch (IOException e)
					{
						DebugLog.log("DownloadRangeFileThread - client gone: " + e);
						toClient = false;
						mStopped = true;
					}
				}
			}
			reachedEnd |= position >= end;
		}
		catch (IOException e)
		{
			if (!mStopped)
				DebugLog.log("DownloadRangeFileThread - " + e);
		}
		finally
		{
			closeQuietly(mClientOutputStream);
			closeQuietly(mServerInputStream);
			try
			{
				if (position > first)
					mRangeCacheFile.addDownloadedRange(first, position - 1);
				boolean complete = mRangeCacheFile.completeIfDownloaded();
				mRangeCacheFile.closeFile();
				if (complete && reachedEnd)
					predownloadNext();
			}
			catch (RuntimeException e)
			{
				DebugLog.log("DownloadRangeFileThread - cache bookkeeping failed: " + e);
			}
		}
	}

	private void predownloadNext()
	{
		if (mPreOriginalUrl == null || !mPreOriginalUrl.startsWith("http") || mPreCacheFileName == null || mPreCacheFileName.length() == 0)
			return;
		PredownloadRangeFileThread thread = PredownloadRangeFileThread.build(mRangeCacheFile.getDatabase(), mRangeCacheFile.getHelper(),
				mPreOriginalUrl, mPreCacheFileName, mServerId);
		if (thread != null)
			thread.start();
	}

	static void closeQuietly(java.io.Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
			// already closed or broken: nothing more to do
		}
	}
}
