package com.zendavel.TransferHttpServer.Common;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * A byte range "bytes=first-last" (last -1: to the end of the file). A request without a Range
 * header (or with one this server doesn't take, such as several ranges or a suffix range) gives
 * 0..-1 with isExisting() false.
 */
public class HttpRange
{
	public int mFirstBytePos = 0;
	public int mLastBytePos = -1;
	private boolean mExisting = false;

	public HttpRange(int firstBytePos, int lastBytePos)
	{
		mFirstBytePos = firstBytePos;
		mLastBytePos = lastBytePos;
	}

	private HttpRange()
	{
	}

	public static HttpRange getHttpRequestRange(HttpRequest request)
	{
		HttpRange range = new HttpRange();
		Header header = request.getFirstHeader("Range");
		if (header == null || header.getValue() == null)
			return range;
		String value = header.getValue().trim();
		if (!value.startsWith("bytes=") || value.contains(","))
			return range;
		String spec = value.substring("bytes=".length()).trim();
		int dash = spec.indexOf('-');
		if (dash <= 0)
			return range;
		try
		{
			int first = Integer.parseInt(spec.substring(0, dash).trim());
			String last = spec.substring(dash + 1).trim();
			int lastPos = last.isEmpty() ? -1 : Integer.parseInt(last);
			if (first < 0 || (lastPos >= 0 && lastPos < first))
				return range;
			range.mFirstBytePos = first;
			range.mLastBytePos = lastPos;
			range.mExisting = true;
		}
		catch (NumberFormatException e)
		{
			// not a range this server takes: treated as no Range header
		}
		return range;
	}

	public boolean isExisting()
	{
		return mExisting;
	}

	@Override
	public String toString()
	{
		return "bytes=" + mFirstBytePos + "-" + (mLastBytePos >= 0 ? String.valueOf(mLastBytePos) : "");
	}
}
