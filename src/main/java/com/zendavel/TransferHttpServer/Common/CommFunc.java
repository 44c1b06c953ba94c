package com.zendavel.TransferHttpServer.Common;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;

/**
 * Shared helpers of the transfer server: where cache files live (a relative cache file name is
 * under the server's cache directory, an absolute one is used as it is; ".tmp" is the file still
 * being filled) and opening the connection to the original URL (https through the app's
 * certificate handling for the server id).
 */
public class CommFunc
{
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	/** Client request headers that belong to the client's own connection and are not forwarded. */
	private static final Set<String> NOT_FORWARDED_HEADERS = new HashSet<String>(Arrays.asList(
			"host", "connection", "keep-alive", "proxy-connection", "proxy-authorization", "te", "trailer",
			"transfer-encoding", "upgrade", "content-length"));

	private static Context sContext = null;
	private static File sCacheDirectory = null;

	public static synchronized void init(Context context, File cacheDirectory)
	{
		sContext = context.getApplicationContext();
		sCacheDirectory = cacheDirectory;
		sCacheDirectory.mkdirs();
	}

	public static synchronized File getCacheFile(String fileName)
	{
		File file = new File(fileName);
		return file.isAbsolute() || sCacheDirectory == null ? file : new File(sCacheDirectory, fileName);
	}

	public static String getTempCacheFileName(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return fileName;
		return fileName + ".tmp";
	}

	public static void deleteFile(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return;
		File file = getCacheFile(fileName);
		if (file.exists() && !file.delete())
			DebugLog.log("CommFunc - can not delete " + file);
	}

	/**
	 * Full size of the original file from a response: the total of its Content-Range, else the
	 * given Content-Length (-1 when unknown).
	 */
	public static long getFullLength(URLConnection connection, long contentLength)
	{
		String contentRange = connection.getHeaderField("Content-Range");
		if (contentRange != null)
		{
			int slash = contentRange.lastIndexOf('/');
			if (slash >= 0)
			{
				try
				{
					return Long.parseLong(contentRange.substring(slash + 1).trim());
				}
				catch (NumberFormatException e)
				{
					// "*": total unknown
				}
			}
		}
		return contentLength;
	}

	/**
	 * Opens (GET) the original URL with the client's forwardable headers and, for a range that does
	 * not start at 0 or has an end, a Range header; a server that answers a range from a later
	 * offset with anything but 206 fails with IOException (its bytes would land at the wrong place).
	 */
	public static URLConnection openConnection(String url, Header[] headers, HttpRange range, String serverId) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection)
		{
			Context context;
			synchronized (CommFunc.class)
			{
				context = sContext;
			}
			new HttpRequestSSLUtil(context, serverId, false).setConnectionInfo((HttpsURLConnection) connection);
		}
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(true);
		if (headers != null)
		{
			for (Header header : headers)
			{
				if (!NOT_FORWARDED_HEADERS.contains(header.getName().toLowerCase(Locale.US)))
					connection.addRequestProperty(header.getName(), header.getValue());
			}
		}
		if (range != null && (range.mFirstBytePos > 0 || range.mLastBytePos >= 0))
			connection.setRequestProperty("Range", range.toString());
		connection.connect();
		if (range != null && range.mFirstBytePos > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
		{
			int code = connection.getResponseCode();
			connection.disconnect();
			throw new IOException("HTTP " + code + " instead of 206 for " + range + " of " + url);
		}
		return connection;
	}
}
