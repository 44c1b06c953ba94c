/*
 * Keeps the transfer cache's records in three SQLite tables keyed by cache file name: the file's
 * original URL and full size, its downloaded byte ranges, and its Content-Type. Each method works
 * on a database the caller has opened, so opening and closing stay with the caller. Because ranges
 * are added only through addRange, which merges them in a transaction, a file's ranges stay
 * disjoint and non-adjacent. queryRanges then returns them in first-byte order, ready for scanning
 * for gaps.
 */
package com.zendavel.TransferHttpServer.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfer server's cache database: per cache file its original URL and full size, the byte
 * ranges already downloaded into it (kept merged), and its Content-Type.
 */
public class CacheFileDBHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "transfer_cache_file.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_FILE = "cache_file";
	private static final String TABLE_RANGE = "cache_file_range";
	private static final String TABLE_CONTENT_TYPE = "cache_file_content_type";
	private static final String COLUMN_FILE_NAME = "file_name";
	private static final String COLUMN_ORIGINAL_URL = "original_url";
	private static final String COLUMN_FILE_SIZE = "file_size";
	private static final String COLUMN_FIRST_BYTE = "first_byte";
	private static final String COLUMN_LAST_BYTE = "last_byte";
	private static final String COLUMN_CONTENT_TYPE = "content_type";

	public CacheFileDBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A size of -1 marks a file whose full length is not known yet; the file name is the
		// primary key, so there is one row per file.
		db.execSQL("CREATE TABLE " + TABLE_FILE + " (" + COLUMN_FILE_NAME + " TEXT PRIMARY KEY, "
				+ COLUMN_ORIGINAL_URL + " TEXT, " + COLUMN_FILE_SIZE + " INTEGER NOT NULL DEFAULT -1)");
		// The range table has no key: one file may have several rows, each an inclusive
		// first..last byte span.
		db.execSQL("CREATE TABLE " + TABLE_RANGE + " (" + COLUMN_FILE_NAME + " TEXT NOT NULL, "
				+ COLUMN_FIRST_BYTE + " INTEGER NOT NULL, " + COLUMN_LAST_BYTE + " INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE " + TABLE_CONTENT_TYPE + " (" + COLUMN_FILE_NAME + " TEXT PRIMARY KEY, "
				+ COLUMN_CONTENT_TYPE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops every table, so all cache records are lost and the tables are
		// recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RANGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTENT_TYPE);
		onCreate(db);
	}

	public CacheFileContentTypeInfo queryCacheFileContentTypeInfo(SQLiteDatabase db, String fileName)
	{
		Cursor cursor = db.query(TABLE_CONTENT_TYPE, new String[]{COLUMN_CONTENT_TYPE}, COLUMN_FILE_NAME + "=?",
				new String[]{fileName}, null, null, null);
		try
		{
			// With no row, the result is null rather than an empty info.
			if (!cursor.moveToFirst())
				return null;
			CacheFileContentTypeInfo info = new CacheFileContentTypeInfo();
			info.setFileName(fileName);
			info.setFileContentType(cursor.getString(0));
			return info;
		}
		finally
		{
			cursor.close();
		}
	}

	public void updateCacheFileContentTypeInfo(SQLiteDatabase db, CacheFileContentTypeInfo info)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_FILE_NAME, info.getFileName());
		values.put(COLUMN_CONTENT_TYPE, info.getFileContentType());
		// The file name is the primary key, so CONFLICT_REPLACE overwrites an earlier Content-Type
		// for the same file.
		db.insertWithOnConflict(TABLE_CONTENT_TYPE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The full size of the cached file, -1 when not known yet (or no record). */
	public long queryFileSize(SQLiteDatabase db, String fileName)
	{
		Cursor cursor = db.query(TABLE_FILE, new String[]{COLUMN_FILE_SIZE}, COLUMN_FILE_NAME + "=?",
				new String[]{fileName}, null, null, null);
		try
		{
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		}
		finally
		{
			cursor.close();
		}
	}

	/** Records the file; a null originalUrl keeps the stored one. */
	public void updateCacheFile(SQLiteDatabase db, String fileName, String originalUrl, long fileSize)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_FILE_SIZE, fileSize);
		if (originalUrl != null)
			values.put(COLUMN_ORIGINAL_URL, originalUrl);
		// The row is updated first and inserted only when no row matched, so an existing row keeps
		// its original URL when originalUrl is null.
		if (db.update(TABLE_FILE, values, COLUMN_FILE_NAME + "=?", new String[]{fileName}) == 0)
		{
			values.put(COLUMN_FILE_NAME, fileName);
			db.insert(TABLE_FILE, null, values);
		}
	}

	/** Downloaded ranges as {first, last} pairs, ordered. */
	public List<long[]> queryRanges(SQLiteDatabase db, String fileName)
	{
		List<long[]> ranges = new ArrayList<long[]>();
		// Ordering by first byte lets callers walk the ranges from the start of the file.
		Cursor cursor = db.query(TABLE_RANGE, new String[]{COLUMN_FIRST_BYTE, COLUMN_LAST_BYTE}, COLUMN_FILE_NAME + "=?",
				new String[]{fileName}, null, null, COLUMN_FIRST_BYTE);
		try
		{
			while (cursor.moveToNext())
				ranges.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
		}
		finally
		{
			cursor.close();
		}
		return ranges;
	}

	/** Adds first..last, merged with the ranges it overlaps or touches. */
	public void addRange(SQLiteDatabase db, String fileName, long first, long last)
	{
		// An empty or reversed span changes nothing.
		if (last < first)
			return;
		// The transaction keeps the read, delete and insert together, so no half-merged state is
		// stored.
		db.beginTransaction();
		try
		{
			for (long[] range : queryRanges(db, fileName))
			{
				// Spans that overlap or touch are merged: the +1 joins 0-99 with 100-199. For
				// example, with 0-99 and 200-299 stored, adding 100-199 grows to 0-199 at the
				// first row and to 0-299 at the second.
				if (range[0] <= last + 1 && range[1] + 1 >= first)
				{
					first = Math.min(first, range[0]);
					last = Math.max(last, range[1]);
				}
			}
			// Every stored span inside the merged bounds, including each one just absorbed, is
			// removed before the single merged row is inserted.
			db.delete(TABLE_RANGE, COLUMN_FILE_NAME + "=? AND " + COLUMN_FIRST_BYTE + ">=? AND " + COLUMN_LAST_BYTE + "<=?",
					new String[]{fileName, String.valueOf(first), String.valueOf(last)});
			ContentValues values = new ContentValues();
			values.put(COLUMN_FILE_NAME, fileName);
			values.put(COLUMN_FIRST_BYTE, first);
			values.put(COLUMN_LAST_BYTE, last);
			db.insert(TABLE_RANGE, null, values);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void deleteRanges(SQLiteDatabase db, String fileName)
	{
		// Removes every range of the file; its size, URL and Content-Type rows stay.
		db.delete(TABLE_RANGE, COLUMN_FILE_NAME + "=?", new String[]{fileName});
	}
}
