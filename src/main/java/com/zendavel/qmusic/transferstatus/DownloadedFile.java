package com.zendavel.qmusic.transferstatus;

import android.content.Context;

import com.lanmetro.common.library.sdcard.QCL_File;

/**
 * A downloaded audio file on local storage, together with its row id ("_id") in the
 * downloaded-audio database.
 */
public class DownloadedFile extends QCL_File
{
	private int mId = -1;

	public DownloadedFile(Context context, String path)
	{
		super(context, path);
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}
}
