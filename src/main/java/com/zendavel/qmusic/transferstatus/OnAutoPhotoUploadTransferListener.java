/*
 * Callback reporting an automatic photo upload's status number and transfer speed.
 */
package com.zendavel.qmusic.transferstatus;

public interface OnAutoPhotoUploadTransferListener
{
	public void onAutoPhotoUploadTransfer(int status, float speed);
}
