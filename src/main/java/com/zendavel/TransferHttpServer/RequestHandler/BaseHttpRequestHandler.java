package com.zendavel.TransferHttpServer.RequestHandler;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Shared parts of the transfer server's request handlers: reading the request's parameters,
 * answering from a local or cached file (with Range support), and relaying the original server's
 * connection (opening it, copying its status and headers).
 */
public abstract class BaseHttpRequestHandler implements HttpRequestHandler
{
	/** Request context attribute: the stream the response reads, closed when the client goes away. */
	public static final String CLIENT_INPUT_STREAM_ATTR = "ClientInputStreamAttrName";
	/** Request context attribute: the download to tell when the client goes away. */
	public static final String CLIENT_DISCONNECTED_LISTENER_ATTR = "ClientDisconnectedListenerAttrName";

	/** Response headers of the original server that describe its own connection or are set by this server. */
	private static final Set<String> NOT_RELAYED_HEADERS = new HashSet<String>(Arrays.asList(
			"connection", "keep-alive", "proxy-connection", "transfer-encoding", "content-length", "te", "trailer",
			"upgrade", "server", "date"));

	/** The decoded query parameters of a request to the transfer path; empty for any other path. */
	protected HashMap<String, String> getUrlRequestParams(HttpRequest request)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		String uri = request.getRequestLine().getUri();
		int question = uri.indexOf('?');
		String path = question >= 0 ? uri.substring(0, question) : uri;
		if (question < 0 || !TransferRequestHandler.PATTERN.equals(path))
			return params;
		for (String pair : uri.substring(question + 1).split("&"))
		{
			if (pair.length() == 0)
				continue;
			int equals = pair.indexOf('=');
			try
			{
				String name = URLDecoder.decode(equals >= 0 ? pair.substring(0, equals) : pair, "UTF-8");
				String value = equals >= 0 ? URLDecoder.decode(pair.substring(equals + 1), "UTF-8") : "";
				params.put(name, value);
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e)
			{
				DebugLog.log("BaseHttpRequestHandler - bad parameter " + pair + ": " + e);
			}
		}
		return params;
	}

	protected void responseError(HttpResponse response, int statusCode)
	{
		response.setStatusCode(statusCode);
		response.setEntity(new StringEntity("Error " + statusCode, "UTF-8"));
	}

	/**
	 * Answers with a file: a local file path, or else the complete cache file of that name. A
	 * Range request gets 206 with Content-Range. False when the file is not there (or the range is
	 * past its end).
	 */
	protected boolean responseFileInputStream(HttpRequest request, HttpResponse response, HttpContext context, String fileName, boolean isLocalFile)
	{
		if (fileName == null || fileName.length() == 0)
			return false;
		File file = isLocalFile ? new File(fileName) : CommFunc.getCacheFile(fileName);
		if (!file.isFile() || file.length() <= 0)
			return false;
		long length = file.length();
		HttpRange range = HttpRange.getHttpRequestRange(request);
		long first = range.isExisting() ? range.mFirstBytePos : 0;
		long last = range.isExisting() && range.mLastBytePos >= 0 ? Math.min(range.mLastBytePos, length - 1) : length - 1;
		if (first >= length)
			return false;
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(file);
			long skipped = 0;
			while (skipped < first)
			{
				long n = inputStream.skip(first - skipped);
				if (n <= 0)
					throw new IOException("can not skip to " + first + " in " + file);
				skipped += n;
			}
			if (context != null)
				context.setAttribute(CLIENT_INPUT_STREAM_ATTR, inputStream);
			response.addHeader("Accept-Ranges", "bytes");
			if (range.isExisting())
			{
				response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
				response.addHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
			}
			else
			{
				response.setStatusCode(HttpStatus.SC_OK);
			}
			if (isLocalFile)
			{
				String contentType = URLConnection.guessContentTypeFromName(file.getName());
				if (contentType != null)
					response.addHeader("Content-Type", contentType);
			}
			response.setEntity(new InputStreamEntity(inputStream, last - first + 1));
			DebugLog.log("BaseHttpRequestHandler - serve " + file + " bytes " + first + "-" + last + "/" + length);
			return true;
		}
		catch (IOException e)
		{
			DebugLog.log(e);
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ignored)
				{
					// nothing more to free
				}
			}
			return false;
		}
	}

	/** As above; once the file is being served, the next file (if given) is predownloaded. */
	protected boolean responseFileInputStream(HttpRequest request, HttpResponse response, HttpContext context, String fileName, boolean isLocalFile,
			TransferRequestHandler handler, String preOriginalUrl, String preCacheFileName)
	{
		if (!responseFileInputStream(request, response, context, fileName, isLocalFile))
			return false;
		if (handler != null)
			handler.doPredownloadCacheFile(preOriginalUrl, preCacheFileName);
		return true;
	}

	/** Opens the original URL with the client's headers (GET). */
	protected URLConnection createURLConnection(String url, Header[] headers, String serverId) throws IOException
	{
		return CommFunc.openConnection(url, headers, null, serverId);
	}

	/** Opens a byte range of the original URL (GET). */
	protected URLConnection createURLConnection(String url, Header[] headers, HttpRange range, String serverId) throws IOException
	{
		return CommFunc.openConnection(url, headers, range, serverId);
	}

	/** Full size of the original file (from Content-Range, else contentLength). */
	protected long getContentLengthFromURLConnection(URLConnection urlConnection, long contentLength)
	{
		return CommFunc.getFullLength(urlConnection, contentLength);
	}

	protected String getContentTypeFromURLConnection(URLConnection urlConnection)
	{
		return urlConnection.getContentType();
	}

	protected int getResponseCodeFromURLConnection(URLConnection urlConnection) throws IOException
	{
		return ((HttpURLConnection) urlConnection).getResponseCode();
	}

	/**
	 * Copies the original server's response headers that concern the content; returns the length of
	 * the body to relay (the given Content-Length, -1 when unknown).
	 */
	protected long responseHeadersFromURLConnection(HttpResponse response, URLConnection urlConnection, long contentLength)
	{
		for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet())
		{
			String name = header.getKey();
			if (name == null || NOT_RELAYED_HEADERS.contains(name.toLowerCase(Locale.US)))
				continue;
			for (String value : header.getValue())
				response.addHeader(name, value);
		}
		return contentLength;
	}
}
