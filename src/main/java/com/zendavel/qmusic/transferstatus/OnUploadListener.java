/*
 * Callback reporting completed, failed, in-progress and total upload counts.
 */
package com.zendavel.qmusic.transferstatus;

public interface OnUploadListener
{
	public void onUpload(int completedCount, int failedCount, int inProgressCount, int totalFileQuantity);
}
