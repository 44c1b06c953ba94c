package com.zendavel.TransferHttpServer.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one open cache database among its users: openDatabase/closeDatabase are counted and the
 * database closes when the last user closes it. initialize (done by TransferHttpServer) must come
 * before getInstance.
 */
public class CacheFileDatabaseManager
{
	private static CacheFileDatabaseManager sInstance = null;

	private final CacheFileDBHelper mHelper;
	private SQLiteDatabase mDatabase = null;
	private int mOpenCount = 0;

	private CacheFileDatabaseManager(Context context)
	{
		mHelper = new CacheFileDBHelper(context);
	}

	public static synchronized void initialize(Context context)
	{
		if (sInstance == null)
			sInstance = new CacheFileDatabaseManager(context.getApplicationContext());
	}

	public static synchronized CacheFileDatabaseManager getInstance()
	{
		if (sInstance == null)
			throw new IllegalStateException("CacheFileDatabaseManager is not initialized, call initialize() first");
		return sInstance;
	}

	public synchronized SQLiteDatabase openDatabase()
	{
		if (mOpenCount == 0)
			mDatabase = mHelper.getWritableDatabase();
		mOpenCount++;
		return mDatabase;
	}

	public synchronized void closeDatabase()
	{
		if (mOpenCount > 0 && --mOpenCount == 0)
		{
			mDatabase.close();
			mDatabase = null;
		}
	}

	public CacheFileDBHelper getHelper()
	{
		return mHelper;
	}
}
