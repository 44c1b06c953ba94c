/*
 * Holds transfer summary figures as strings for display. Null constructor arguments become empty
 * strings, and getInQueueCount computes the queue size from the stored counts.
 */
package com.zendavel.qmusic.transferstatus;

public class SummaryInfo
{
	private String mTotalCount;
	private String mCompletedCount;
	private String mFailedCount;
	private String mIncompleteCount;
	private String mTransferRate;
	
	public SummaryInfo()
	{
		mTotalCount = "";
		mCompletedCount = "";
		mFailedCount = "";
		mIncompleteCount = "";
		mTransferRate = "";
	}
	
	public SummaryInfo(String totalCount, String completedCount, 
					   String failedCount, String incompleteCount,
					   String transferRate)
	{
		mTotalCount = "";
		mCompletedCount = "";
		mFailedCount = "";
		mIncompleteCount = "";
		mTransferRate = "";
		
		if (totalCount != null) {
			mTotalCount = totalCount;
		}
		
		if (completedCount != null) {
			mCompletedCount = completedCount;
		}
		
		if (failedCount != null) {
			mFailedCount = failedCount;
		}
		
		if (incompleteCount != null) {
			mIncompleteCount = incompleteCount;
		}
		
		if (transferRate != null) {
			mTransferRate = transferRate;
		}
	}
	
	public String getTotalCount()
	{
		return mTotalCount;
	}
	
	public String getCompletedCount()
	{
		return mCompletedCount;
	}
	
	public String getFailedCount()
	{
		return mFailedCount;
	}
	
	public String getIncompleteCount()
	{
		return mIncompleteCount;
	}
	
	public String getTransferRate()
	{
		return mTransferRate;
	}
	
	/**
	 * Total minus completed minus failed; the incomplete count is not used. Example: "10", "4" and
	 * "1" give "5". Empty or non-numeric counts, as the no-argument constructor leaves them, throw
	 * NumberFormatException.
	 */
	public String getInQueueCount()
	{
		return Integer.toString(Integer.valueOf(mTotalCount) - Integer.valueOf(mCompletedCount) - Integer.valueOf(mFailedCount));
	}
}
