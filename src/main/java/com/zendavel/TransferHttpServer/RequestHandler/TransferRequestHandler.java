/*
 * Serves the "/transfer" HTTP endpoint as a proxy that answers each request in one of four ways:
 * from a local file, by streaming a remote URL straight through, by serving and filling a cache
 * file for a remote URL, or by resolving a parameterless path against the last original URL seen.
 * The static make* helpers build the query strings that handle later parses back, with the same
 * parameter keys. Each instance opens the shared cache database in its constructor and must call
 * release to close it. A new request stops the previous predownload and download threads, so only
 * the latest request's downloads keep running per handler, while mPreviousOriginalURL is static
 * and shared by every instance.
 */
package com.zendavel.TransferHttpServer.RequestHandler;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.zendavel.TransferHttpServer.Database.CacheFileContentTypeInfo;
import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.zendavel.TransferHttpServer.Database.CacheFileDatabaseManager;
import com.zendavel.TransferHttpServer.Thread.DownloadFileThread;
import com.zendavel.TransferHttpServer.Thread.DownloadRangeFileThread;
import com.zendavel.TransferHttpServer.Thread.PredownloadRangeFileThread;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

public class TransferRequestHandler extends BaseHttpRequestHandler
{
	public static final String MATCH_EVERYTHING_PATTERN = "*";
	
	/**
	 * Query keys that handle reads from the map returned by getUrlRequestParams; local-file wins
	 * over original-url when both are present.
	 */
	public static final String PATTERN = "/transfer";
	public static final String PARAMS_LOCAL_FILE_PREFIX = "local-file";
	public static final String PARAMS_ORIGINAL_URL_PREFIX = "original-url";
	public static final String PARAMS_CACHE_FILE_PREFIX = "cache-file";
	public static final String PARAMS_VERIFY_CONTENT_LENGTH = "verify-length";
	public static final String PARAMS_PRE_ORIGINAL_URL_PREFIX = "pre-original-url";
	public static final String PARAMS_PRE_CACHE_FILE_PREFIX = "pre-cache-file";
	
	/**
	 * Each %s receives a UTF-8 URL-encoded value, so makeLocalFileUrlParams("/a b") yields
	 * "/transfer?local-file=%2Fa+b".
	 */
	private static final String LOCAL_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_LOCAL_FILE_PREFIX + "=%s";
	private static final String TRANSFER_URL_PARAMS_FORMAT = PATTERN + "?" + PARAMS_ORIGINAL_URL_PREFIX + "=%s";
	/**
	 * The verify-length slot carries "1" or "0"; handle treats only "0" as turning off range
	 * control.
	 */
	private static final String CACHE_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_ORIGINAL_URL_PREFIX + "=%s&" + PARAMS_CACHE_FILE_PREFIX + "=%s&" + PARAMS_VERIFY_CONTENT_LENGTH + "=%s";
	private static final String LOCAL_AND_PRE_CAHCE_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_LOCAL_FILE_PREFIX + "=%s&" + PARAMS_PRE_ORIGINAL_URL_PREFIX + "=%s&" + PARAMS_PRE_CACHE_FILE_PREFIX + "=%s";
	private static final String CACHE_AND_PRE_CAHCE_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_ORIGINAL_URL_PREFIX + "=%s&" + PARAMS_CACHE_FILE_PREFIX + "=%s&" + PARAMS_VERIFY_CONTENT_LENGTH + "=%s&" + PARAMS_PRE_ORIGINAL_URL_PREFIX + "=%s&" + PARAMS_PRE_CACHE_FILE_PREFIX + "=%s";
	
	/**
	 * Directory part of the most recent original-url, kept across requests and instances so that a
	 * later request without parameters can be resolved relative to it.
	 */
	private static String mPreviousOriginalURL;
	private SQLiteDatabase mDatabase = null;
	private CacheFileDBHelper mCacheFileDBHelper = null;
	/**
	 * Download threads of the current request; each is told the client disconnected and is dropped
	 * when the next request of the same kind arrives.
	 */
	private DownloadRangeFileThread mDownloadRangeFileThread = null;
	private DownloadFileThread mDownloadFileThread = null;
	private PredownloadRangeFileThread mPredownloadRangeFileThread = null;
	/**
	 * Passed to every connection and thread built here; stays empty unless setServerId is called
	 * before requests arrive.
	 */
	private String mServerId = "";
	
	public TransferRequestHandler()
	{
		// Opens the database through the shared manager; release must be called once per instance
		// to balance this open.
		mDatabase = CacheFileDatabaseManager.getInstance().openDatabase();
		mCacheFileDBHelper = CacheFileDatabaseManager.getInstance().getHelper();
	}
	
	public void release()
	{
		// The predownload thread is stopped before the database it uses is closed.
		stopPredownloadCacheFile();
		CacheFileDatabaseManager.getInstance().closeDatabase();
	}
	
	public static String makeTransferUrlParams(String url)
	{
		try 
		{
			// Returns null only if UTF-8 encoding is reported unsupported, which the Java platform
			// always supports.
			return String.format(Locale.US, TRANSFER_URL_PARAMS_FORMAT, URLEncoder.encode(url, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	public static String makeLocalFileUrlParams(String path)
	{
		try 
		{
			return String.format(Locale.US, LOCAL_FILE_PARAMS_FORMAT, URLEncoder.encode(path, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String makeLocalFileUrlParams(String path, String nextOriginalUrl, String nextCacheFileName)
	{
		try 
		{
			// Builds a local-file request that also asks handle to predownload the next URL into
			// the next cache file.
			return String.format(Locale.US, LOCAL_AND_PRE_CAHCE_FILE_PARAMS_FORMAT, URLEncoder.encode(path, "UTF-8"), URLEncoder.encode(nextOriginalUrl, "UTF-8"), URLEncoder.encode(nextCacheFileName, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFileName)
	{
		// Defaults to verify-length=1, which selects the range-caching path in handle.
		return makeCacheFileUrlParams(originalUrl, cacheFileName, true);
	}
	
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFileName, boolean bVerifyContentLength)
	{
		try 
		{
			return String.format(Locale.US, CACHE_FILE_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8"), URLEncoder.encode(cacheFileName, "UTF-8"), URLEncoder.encode((bVerifyContentLength ? "1" : "0"), "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFileName, String nextOriginalUrl, String nextCacheFileName)
	{
		try 
		{
			// Verify-length is always "1" here, so requests built this way always take the
			// range-caching path.
			return String.format(Locale.US, CACHE_AND_PRE_CAHCE_FILE_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8"), URLEncoder.encode(cacheFileName, "UTF-8"), URLEncoder.encode("1", "UTF-8"), URLEncoder.encode(nextOriginalUrl, "UTF-8"), URLEncoder.encode(nextCacheFileName, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean doPredownloadCacheFile(String nextOriginalUrl, String nextCacheFileName)
	{
		// Requires a URL starting with "http" (which also admits "https") and a non-empty cache
		// name; otherwise returns false without touching any running predownload.
		if(nextOriginalUrl != null && (nextOriginalUrl.startsWith("http") || nextOriginalUrl.startsWith("https")) && nextCacheFileName != null && nextCacheFileName.length() > 0)
		{
			// Only one predownload runs per handler: the old one is stopped before a new one is
			// built.
			stopPredownloadCacheFile();
			
			mPredownloadRangeFileThread = PredownloadRangeFileThread.build( mDatabase, mCacheFileDBHelper, nextOriginalUrl, nextCacheFileName, mServerId);
			if(mPredownloadRangeFileThread == null)
				return false ;
			mPredownloadRangeFileThread.start();		
			return true;
		}
		return false;
	}
	
	private void stopPredownloadCacheFile()
	{
		// Stopping signals the thread through onClientDisconnected and drops the reference, so a
		// second call does nothing.
		if(mPredownloadRangeFileThread != null)
		{
			mPredownloadRangeFileThread.onClientDisconnected();
			mPredownloadRangeFileThread = null;
		}
	}
	
	public PredownloadRangeFileThread getPredownloadCacheFileThread()
	{
		return mPredownloadRangeFileThread;
	}
	
	public void handle( HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException 
	{
		DebugLog.log("request: getRequestLine = "+request.getRequestLine().getUri());
		// Every new client request cancels a predownload left over from an earlier request.
		stopPredownloadCacheFile();
		
		HashMap<String,String> urlParams = getUrlRequestParams(request);
		
		if(urlParams != null && urlParams.size() > 0)
		{
			String requestUrl = urlParams.get(PARAMS_ORIGINAL_URL_PREFIX);
			if(requestUrl != null && requestUrl.length() >= 0)
			{
				// save the directory of the original URL for later relative requests
				int position = 0;
				requestUrl = URLDecoder.decode(requestUrl, "UTF-8");
				position = requestUrl.indexOf("?");
				if(position > 0)
					requestUrl = requestUrl.substring(0, position);
				position = requestUrl.lastIndexOf("/");
				// A slash at index 0 is not accepted as a directory boundary, so a URL like "/a"
				// leaves the previous value unchanged.
				if(position > 0 && position < requestUrl.length())
				{
					mPreviousOriginalURL = requestUrl.substring(0, position);
					DebugLog.log("0630 save Previous Original-URL: "+mPreviousOriginalURL);
				}
			}
			if(urlParams.containsKey(PARAMS_LOCAL_FILE_PREFIX))
			{
				// If the local file cannot be served, the original-url branch is not tried and the
				// request ends in 404.
				if(responseFileInputStream( request, response, context, urlParams.get(PARAMS_LOCAL_FILE_PREFIX), true, this, urlParams.get(PARAMS_PRE_ORIGINAL_URL_PREFIX), urlParams.get(PARAMS_PRE_CACHE_FILE_PREFIX)))
				{
					// The Content-Type recorded when the file was cached is added after the file
					// response has been set up.
					CacheFileContentTypeInfo typeInfo = getCacheFileContentTypeInfo(urlParams.get(PARAMS_LOCAL_FILE_PREFIX));
					if(typeInfo != null)
					{
						String contentType = typeInfo.getFileContentType();
						if(contentType != null)
							response.addHeader("Content-Type", contentType);
					}
					return;
				}
			}
			else if(urlParams.containsKey(PARAMS_ORIGINAL_URL_PREFIX))
			{
				String originalUrl = urlParams.get(PARAMS_ORIGINAL_URL_PREFIX);
				// A lone original-url parameter means plain pass-through with no caching.
				if(urlParams.size() == 1)
				{
					if(transferUrl( request, response, context, originalUrl))
						return;
				}
				else
				{
					String fileName = urlParams.get(PARAMS_CACHE_FILE_PREFIX);
					// With extra parameters but no non-empty cache-file name, nothing is served
					// and the request falls through to 404.
					if(fileName != null && fileName.length() > 0)
					{
						HttpRange httpRequestRange = HttpRange.getHttpRequestRange(request);
						// verify-length=0 means the server response length is not checked, so no range control
						boolean bUseRangeControl = true;
						if(urlParams.get(PARAMS_VERIFY_CONTENT_LENGTH) != null && urlParams.get(PARAMS_VERIFY_CONTENT_LENGTH).equals("0"))
						{
							// Without range control a client Range cannot be satisfied from the
							// cache, so the request is proxied directly, and a proxy failure is
							// answered with 404.
							if(httpRequestRange.isExisting())
							{
								DebugLog.log("Can not cache file because httpRequest with Range !!");
								if(transferUrl( request, response, context, originalUrl ))
									return;
								responseError( response, 404 );
								return;
							}
							bUseRangeControl = false;
						}
						
						if(bUseRangeControl)
						{
							if( cacehFileWithRange( request, response, context, originalUrl, fileName, urlParams.get(PARAMS_PRE_ORIGINAL_URL_PREFIX), urlParams.get(PARAMS_PRE_CACHE_FILE_PREFIX), httpRequestRange ) )
								return;	
						}
						else
						{
							if(cacehFileWithoutRange( request, response, context, originalUrl, fileName))
								return;
						}
					}					
				}
			}
		}
		else
		{
			// relative request without parameters:
			// make URL: TransferRequestHandler.mPreviousOriginalURL + request.getRequestLine().getUri()
			if(mPreviousOriginalURL != null && mPreviousOriginalURL.length() > 0)
			{
				String url = mPreviousOriginalURL + request.getRequestLine().getUri();
				DebugLog.log("0630 make URL: "+url);
				if(transferUrl( request, response, context, url))
					return;
			}
		}
		// Every branch that fails to produce a response ends here with 404.
		responseError( response, 404 );
	}
	public void setServerId(String serverId)
	{
		mServerId = serverId;
	}
	private boolean transferUrl( HttpRequest request, HttpResponse response, HttpContext context, String originalUrl )
	{
		InputStream inputStream = null;
		try 
		{
			// All client headers are forwarded to the remote server.
			URLConnection urlConnection = createURLConnection(originalUrl, request.getAllHeaders(), mServerId);
			if(urlConnection != null)
			{
				inputStream = urlConnection.getInputStream();
				// The remote stream is published in the context under "ClientInputStreamAttrName"
				// so other connection code can reach it.
				if(context != null)
					context.setAttribute( "ClientInputStreamAttrName", inputStream );

				long contentLength = -1;
		        // Stays -1 when the header is missing; a non-numeric value makes parseLong throw
		        // NumberFormatException, which the IllegalArgumentException catch below handles.
		        if(urlConnection.getHeaderField("Content-Length") != null)
		        	contentLength = Long.parseLong(urlConnection.getHeaderField("Content-Length"));

		        // Remote headers are copied to the response and the length may be adjusted by that
		        // helper before the status is copied.
		        contentLength = responseHeadersFromURLConnection(response, urlConnection, contentLength);
		        
		        DebugLog.log("contentLength: "+contentLength);
		        response.setStatusCode(getResponseCodeFromURLConnection(urlConnection));
		        InputStreamEntity entity = null;
		        // Any length other than exactly 1, including -1 for unknown, streams the remote
		        // body directly. A length of 1 reads that single byte into memory and serves it
		        // with the count actually read.
		        if(contentLength != 1)
		        	entity = new InputStreamEntity( inputStream, contentLength );	
		        else if(contentLength == 1)
		        {
        			byte[] buf = new byte[(int) contentLength];
        			try 
        			{
						int readBuf = inputStream.read(buf, 0, (int) contentLength);
						InputStream byteInputStream = new ByteArrayInputStream(buf);
						entity = new InputStreamEntity( byteInputStream, readBuf );							
					} 
        			catch (IndexOutOfBoundsException e) 
        			{
        				e.printStackTrace();
					}
        			catch (IOException e)
        			{
        				e.printStackTrace();
        			}
		        }
	        	if(entity != null)
	        		response.setEntity(entity);
	        	// Reports success even when the one-byte read failed and no entity was set.
	        	return true;        	
			}
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (ArrayIndexOutOfBoundsException e) 
		{
			e.printStackTrace();
		}

		// Reached only on failure; the remote stream is closed and false lets handle answer 404.
		if(inputStream != null)
		{
			try 
			{
				inputStream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
        return false;
	}
	
	private CacheFileContentTypeInfo getCacheFileContentTypeInfo(String fileName)
	{
		// The database key is the temp cache name derived from fileName, the same key
		// updateCacheFileContentTypeInfo writes, so lookups and updates meet on one row.
		if(mCacheFileDBHelper != null && mDatabase != null && fileName != null && fileName.length() > 0)
			return mCacheFileDBHelper.queryCacheFileContentTypeInfo(mDatabase, CommFunc.getTempCacheFileName(fileName));
		return null;
	}
	
	private void updateCacheFileContentTypeInfo(String fileName, String contentType)
	{
		if(mCacheFileDBHelper != null && mDatabase != null && fileName != null && fileName.length() > 0 
				&& contentType != null && contentType.length() > 0)
		{
			// Reuses the existing record when present so only its name and type are overwritten.
			CacheFileContentTypeInfo typeInfo = getCacheFileContentTypeInfo(fileName);
			if(typeInfo == null)
				typeInfo = new CacheFileContentTypeInfo();
			typeInfo.setFileName(CommFunc.getTempCacheFileName(fileName));
			typeInfo.setFileContentType(contentType);
			mCacheFileDBHelper.updateCacheFileContentTypeInfo(mDatabase, typeInfo);
		}
	}

	private boolean cacehFileWithRange( HttpRequest request, HttpResponse response, HttpContext context, String originalUrl, String fileName, String preOriginalUrl, String preCacheFileName, HttpRange httpRequestRange ) 
	{
		// Only caught exceptions use up one of the five attempts; each break leaves the loop at
		// once and the method returns false.
		int tryCount = 5;
		InputStream inputStream = null;

		if(mDownloadRangeFileThread != null)
		{
			DebugLog.log("call DownloadRangeFileThread.onClientDisconnected()");
			// Stops the previous range download before the cache file is read or rebuilt for this
			// request.
			mDownloadRangeFileThread.onClientDisconnected();
			mDownloadRangeFileThread = null;
		}
		// A cache file that can already be served answers the request without contacting the
		// server.
		if(responseFileInputStream( request, response, context, fileName, false, this, preOriginalUrl, preCacheFileName))
		{
			CacheFileContentTypeInfo typeInfo = getCacheFileContentTypeInfo(fileName);
			if(typeInfo != null)
			{
				String contentType = typeInfo.getFileContentType();
				if(contentType != null)
					response.addHeader("Content-Type", contentType);
			}
			return true;
		}
		
		// each caught exception counts as a failed try
		do
		{
			DownloadRangeFileThread downloadRangeFileThread = null;
			try 
			{
				// Rebuilds the cache file's state from the database on every attempt; a null
				// result ends the attempts.
				RangeCacheFile rangeCacheFile = RangeCacheFile.build( mDatabase, mCacheFileDBHelper, request, originalUrl, fileName);
				if(rangeCacheFile == null)
					break;
				
				// range still missing from the cache file, requested from the server
				HttpRange serverRange = rangeCacheFile.getHttpRange(httpRequestRange.mFirstBytePos);
				
				// A start past the known size cannot be served: with a 1000-byte file, a request
				// from byte 1000 breaks out and handle returns 404.
				if( rangeCacheFile.getFileSize() > 0 && httpRequestRange.mFirstBytePos >= rangeCacheFile.getFileSize() )
				{
					DebugLog.log("firstBytePos >= fileSize: "+ httpRequestRange.mFirstBytePos + "," + rangeCacheFile.getFileSize());
					break;
				}
				
				// Client headers are not forwarded here; only the computed serverRange is
				// requested.
				URLConnection urlConnection = createURLConnection(originalUrl, null, serverRange, mServerId);
				if(urlConnection == null)
					break;
				
				inputStream = urlConnection.getInputStream();
		        
				long contentLength = -1;
				try
				{
					// A missing header gives parseLong(null), which throws NumberFormatException
					// and leaves the length at -1.
					contentLength = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
				// a request for the whole file tells the full file size
			    if(serverRange.mFirstBytePos <= 0)
			    {
			    	// Only an open-ended request from the start describes the whole file, so only
			    	// then is the full size recorded and the cache info written out.
			    	if(serverRange.mLastBytePos == -1)
			        {
			    		long fileSize = getContentLengthFromURLConnection(urlConnection, contentLength);
			    		rangeCacheFile.setFileSize(fileSize);
			    		rangeCacheFile.dumpCacheFileInfo();
			        }
			    }
				// Normalizes the range for the thread: with a 1000-byte file, (-1, -1) becomes (0,
				// 999).
				if(serverRange.mFirstBytePos < 0)
				{
					serverRange.mFirstBytePos = 0;
				}
			    
				if(serverRange.mLastBytePos == -1)
				{
					serverRange.mLastBytePos = rangeCacheFile.getFileSize() - 1;
				}
				
				// The thread copies the server stream into the cache file and supplies the stream
				// the client reads. It is kept in the field so the next request can stop it, and
				// registered in the context so a client disconnect reaches it.
				downloadRangeFileThread = DownloadRangeFileThread.build( context, inputStream, rangeCacheFile, serverRange, preOriginalUrl, preCacheFileName, mServerId);
				mDownloadRangeFileThread = downloadRangeFileThread;
				if(mDownloadRangeFileThread == null)
					break;
				if(context != null)
					context.setAttribute( "ClientDisconnectedListenerAttrName", downloadRangeFileThread );
				mDownloadRangeFileThread.start();
				// A fresh Content-Type is both sent and stored so later cache hits can replay it.
				String contentType = getContentTypeFromURLConnection(urlConnection);
				if(contentType != null && contentType.length() > 0)
				{
					response.addHeader("Content-Type", contentType);
					updateCacheFileContentTypeInfo(fileName, contentType);
				}
				// The entity length comes from the thread. The status is 206 when the client sent
				// a Range and 200 otherwise.
				InputStreamEntity entity = new InputStreamEntity( mDownloadRangeFileThread.getDownloadFileInputStream(), mDownloadRangeFileThread.getDownloadFileInputStreamSize() );
				response.setEntity(entity);
				
				// for forward data request otherwise normal request
				if( httpRequestRange.isExisting() )
					response.setStatusCode( HttpStatus.SC_PARTIAL_CONTENT );
				else
					response.setStatusCode( HttpStatus.SC_OK );
				
				DebugLog.log("response.setStatusCode = " + (httpRequestRange.isExisting() ? HttpStatus.SC_PARTIAL_CONTENT : HttpStatus.SC_OK));
				
				return true;
			}
			catch (IOException e) 
			{
				DebugLog.log("HttpRequest handle - stop ( IOException ):" + e.toString());
				e.printStackTrace();
				// A failed attempt retries from a fresh RangeCacheFile build.
				tryCount--;
			}
			catch (NullPointerException e)
			{
				DebugLog.log("TransferRequestHandler - " + e.toString());
				tryCount--;
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				DebugLog.log("TransferRequestHandler - " + e.toString());
				tryCount--;
			}
		}
		while(tryCount > 0);

		// After all attempts fail, only the last opened remote stream is closed here.
		if(inputStream != null)
		{
			try 
			{
				inputStream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}

	private boolean cacehFileWithoutRange( HttpRequest request, HttpResponse response, HttpContext context, String originalUrl, String fileName )
	{
		InputStream inputStream = null;

		// Stops the previous whole-file download before this request reuses the cache.
		if(mDownloadFileThread != null)
		{
			DebugLog.log("call DownloadFileThread.onClientDisconnected()");
			mDownloadFileThread.onClientDisconnected();
			mDownloadFileThread = null;
		}
		// Unlike the range path, no predownload parameters are passed when serving an existing
		// cache file.
		if(responseFileInputStream( request, response, context, fileName, false ))
		{
			CacheFileContentTypeInfo typeInfo = getCacheFileContentTypeInfo(fileName);
			if(typeInfo != null)
			{
				String contentType = typeInfo.getFileContentType();
				if(contentType != null)
					response.addHeader("Content-Type", contentType);
			}
			return true;
		}
		
		try 
		{
			// Deletes the temp cache file first so the new download starts from an empty file.
			CommFunc.deleteFile(CommFunc.getTempCacheFileName(fileName));
			URLConnection urlConnection = createURLConnection(originalUrl, request.getAllHeaders(), mServerId);
			if(urlConnection != null)
			{
				inputStream = urlConnection.getInputStream();
				
				// Length -1 is passed because the size is not checked on this path.
				mDownloadFileThread = DownloadFileThread.build( context, inputStream, -1, fileName, false );
				
				if(mDownloadFileThread != null)
				{
					if(context != null)
						context.setAttribute( "ClientDisconnectedListenerAttrName", mDownloadFileThread );
					
					mDownloadFileThread.start();
					String contentType = getContentTypeFromURLConnection(urlConnection);
					if(contentType != null && contentType.length() > 0)
					{
						response.addHeader("Content-Type", contentType);
						updateCacheFileContentTypeInfo(fileName, contentType);
					}
					// Length -1 marks the body as of unknown size, so it streams until the
					// download stream ends.
					InputStreamEntity entity = new InputStreamEntity( mDownloadFileThread.getDownloadFileInputStream(), -1 );
					response.setEntity(entity);
					response.setStatusCode(HttpStatus.SC_OK);
					return true;
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		if(inputStream != null)
		{
			try 
			{
				inputStream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		// Reached when the connection or thread could not be created or an IOException occurred;
		// handle then answers 404.
		return false;
	}
}
