/*
 * Callback reporting completed, failed and total counts for automatic photo uploads.
 */
package com.zendavel.qmusic.transferstatus;

public interface OnAutoPhotoUploadListener
{
	public void onAutoPhotoUpload(int completedCount, int failedCount, int totalFileQuantity);
}
