/*
 * Carries the outcome of a transfer task to its observers: a ReturnCode, an optional exception and
 * extra object, and the file item the task handled.
 */
package com.zendavel.qmusic.transferstatus;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class TaskResult
{
	public enum ReturnCode { 
		SUCCESS, 
		UNKNOWN,
		FAILED, // external related, login failed, error_session failed, or more.
		CANCELED, 
		SKIPPED, 
		INVALID_PARAMETER, 
		AUTHENTICATION_FAILED, 
		CONNECT_FAILED, 
		EXCEPTION_THROWN,
		INSUFFICIENT_SPACE,
		FAILED_WIFI_ONLY,
		FAILED_PERMISSION_DENIED,
		SOURCE_FILE_DELETED,
		UPLOAD_PAUSED,
		FAILED_SSLCERTIFICATE,
		PATH_NOT_EXIST
	}
	
	/**
	 * Stays UNKNOWN until setError is called; DownloadTask leaves it so when a cancelled session
	 * request returns early.
	 */
	private ReturnCode returnCode = ReturnCode.UNKNOWN;		
	private Object extraInfo = null;
	private Exception exception = null;	
	public QCL_FileItem mFileItem = null;
	
	public TaskResult() {		
	}
	
	public ReturnCode getError()
	{
		return returnCode;
	}

	public void setError(ReturnCode error)
	{
		this.returnCode = error;
	}
	
	public Object getExtraInfo()
	{
		return extraInfo;
	}
	
	public void setExtraInfo(Object extraInfo)
	{
		this.extraInfo = extraInfo;
	}
	
	public Exception getException()
	{
		return exception;
	}
	
	public void setException(Exception exception)
	{
		this.exception = exception;
	}	
}
