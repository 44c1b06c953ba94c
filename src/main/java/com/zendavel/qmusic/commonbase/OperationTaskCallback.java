/*
 * Receives the three lifecycle events of an operation task: preparing, completion with its result,
 * and cancellation.
 */
package com.zendavel.qmusic.commonbase;

public interface OperationTaskCallback 
{
	void onPreparing();
	void onCompleted(OperationTaskResult result);
	void onCancelled();
}
