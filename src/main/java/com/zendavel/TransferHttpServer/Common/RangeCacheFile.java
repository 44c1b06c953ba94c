package com.zendavel.TransferHttpServer.Common;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.http.HttpRequest;

/**
 * A cache file filled piece by piece from byte ranges of the original file. The pieces are written
 * at their offsets into the ".tmp" file and recorded in the cache database; once they cover the
 * whole file (its size is learned from a whole-file response) the ".tmp" file becomes the
 * complete cache file, which is then served directly.
 */
public class RangeCacheFile
{
	private final SQLiteDatabase mDatabase;
	private final CacheFileDBHelper mHelper;
	private final String mFileName;
	private final File mCompleteFile;
	private final File mTempFile;
	private final String mRequestLine;
	private long mFileSize;
	private RandomAccessFile mRandomAccessFile = null;

	private RangeCacheFile(SQLiteDatabase database, CacheFileDBHelper helper, String fileName, String requestLine)
	{
		mDatabase = database;
		mHelper = helper;
		mFileName = fileName;
		mCompleteFile = CommFunc.getCacheFile(fileName);
		mTempFile = CommFunc.getCacheFile(CommFunc.getTempCacheFileName(fileName));
		mRequestLine = requestLine;
	}

	/** Null without database or file name. request (may be null) is only logged. */
	public static RangeCacheFile build(SQLiteDatabase database, CacheFileDBHelper helper, HttpRequest request, String originalUrl, String fileName)
	{
		if (database == null || helper == null || fileName == null || fileName.length() == 0)
			return null;
		RangeCacheFile file = new RangeCacheFile(database, helper, fileName,
				request != null ? request.getRequestLine().toString() : "predownload");
		synchronized (RangeCacheFile.class)
		{
			file.mFileSize = helper.queryFileSize(database, fileName);
			if (!file.mTempFile.exists())
				helper.deleteRanges(database, fileName);
			helper.updateCacheFile(database, fileName, originalUrl, file.mFileSize);
		}
		return file;
	}

	public SQLiteDatabase getDatabase()
	{
		return mDatabase;
	}

	public CacheFileDBHelper getHelper()
	{
		return mHelper;
	}

	public boolean isComplete()
	{
		return mCompleteFile.isFile() && mCompleteFile.length() > 0;
	}

	/** Full size of the original file, 0 while unknown. */
	public int getFileSize()
	{
		return mFileSize > 0 ? (int) mFileSize : 0;
	}

	/** A different size than known before means the original changed: the pieces so far are dropped. */
	public synchronized void setFileSize(long fileSize)
	{
		if (fileSize <= 0 || fileSize == mFileSize)
			return;
		synchronized (RangeCacheFile.class)
		{
			if (mFileSize > 0)
			{
				DebugLog.log("RangeCacheFile - size changed " + mFileSize + " -> " + fileSize + ", restart " + mFileName);
				closeFile();
				mHelper.deleteRanges(mDatabase, mFileName);
				mTempFile.delete();
			}
			mFileSize = fileSize;
			mHelper.updateCacheFile(mDatabase, mFileName, null, fileSize);
		}
	}

	/** What to fetch from the original server to serve a client from firstBytePos to the end. */
	public HttpRange getHttpRange(int firstBytePos)
	{
		return new HttpRange(Math.max(0, firstBytePos), -1);
	}

	/** The first byte range not downloaded yet (to the end when the size is unknown), or null when none is missing. */
	public synchronized HttpRange getFirstMissingRange()
	{
		if (mFileSize <= 0)
			return new HttpRange(0, -1);
		long next = 0;
		for (long[] range : mHelper.queryRanges(mDatabase, mFileName))
		{
			if (range[0] > next)
				return new HttpRange((int) next, (int) range[0] - 1);
			next = Math.max(next, range[1] + 1);
		}
		return next < mFileSize ? new HttpRange((int) next, (int) mFileSize - 1) : null;
	}

	public synchronized void write(long position, byte[] buffer, int offset, int count) throws IOException
	{
		if (mRandomAccessFile == null)
		{
			File parent = mTempFile.getParentFile();
			if (parent != null)
				parent.mkdirs();
			mRandomAccessFile = new RandomAccessFile(mTempFile, "rw");
		}
		mRandomAccessFile.seek(position);
		mRandomAccessFile.write(buffer, offset, count);
	}

	public synchronized void addDownloadedRange(long firstBytePos, long lastBytePos)
	{
		synchronized (RangeCacheFile.class)
		{
			mHelper.addRange(mDatabase, mFileName, firstBytePos, lastBytePos);
		}
	}

	/** When every byte is there, the ".tmp" file becomes the complete cache file; returns whether it is complete. */
	public synchronized boolean completeIfDownloaded()
	{
		if (isComplete())
			return true;
		if (mFileSize <= 0 || getFirstMissingRange() != null)
			return false;
		closeFile();
		synchronized (RangeCacheFile.class)
		{
			if (mTempFile.length() != mFileSize || !mTempFile.renameTo(mCompleteFile))
			{
				DebugLog.log("RangeCacheFile - can not complete " + mFileName);
				return false;
			}
			mHelper.deleteRanges(mDatabase, mFileName);
		}
		DebugLog.log("RangeCacheFile - complete: " + mCompleteFile + " (" + mFileSize + " bytes)");
		return true;
	}

	public synchronized void closeFile()
	{
		if (mRandomAccessFile != null)
		{
			try
			{
				mRandomAccessFile.close();
			}
			catch (IOException e)
			{
				DebugLog.log(e);
			}
			mRandomAccessFile = null;
		}
	}

	public void dumpCacheFileInfo()
	{
		StringBuilder ranges = new StringBuilder();
		List<long[]> list = mHelper.queryRanges(mDatabase, mFileName);
		for (long[] range : list)
			ranges.append(' ').append(range[0]).append('-').append(range[1]);
		DebugLog.log("RangeCacheFile - " + mFileName + " [" + mRequestLine + "] size: " + mFileSize
				+ " complete: " + isComplete() + " ranges:" + ranges);
	}
}
