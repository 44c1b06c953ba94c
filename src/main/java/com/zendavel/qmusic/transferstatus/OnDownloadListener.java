/*
 * Callback reporting completed, failed, in-progress and total download counts.
 */
package com.zendavel.qmusic.transferstatus;

public interface OnDownloadListener
{
	public void onDownload(int completedCount, int failedCount, int inProgressCount, int totalFileQuantity);
}
