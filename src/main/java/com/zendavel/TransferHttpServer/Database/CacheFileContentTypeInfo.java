package com.zendavel.TransferHttpServer.Database;

/**
 * The Content-Type the original server gave for a cache file, kept in the cache database so a
 * response served from the cache carries it too.
 */
public class CacheFileContentTypeInfo
{
	private String mFileName = "";
	private String mFileContentType = "";

	public String getFileName()
	{
		return mFileName;
	}

	public void setFileName(String fileName)
	{
		mFileName = fileName;
	}

	public String getFileContentType()
	{
		return mFileContentType;
	}

	public void setFileContentType(String fileContentType)
	{
		mFileContentType = fileContentType;
	}
}
