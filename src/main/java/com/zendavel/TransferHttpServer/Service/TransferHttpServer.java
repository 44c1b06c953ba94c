package com.zendavel.TransferHttpServer.Service;

import android.content.Context;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Database.CacheFileContentTypeInfo;
import com.zendavel.TransferHttpServer.Database.CacheFileDatabaseManager;
import com.zendavel.TransferHttpServer.RequestHandler.BaseHttpRequestHandler;
import com.zendavel.TransferHttpServer.RequestHandler.TransferRequestHandler;
import com.zendavel.TransferHttpServer.Thread.ClientDisconnectedListener;
import com.lanmetro.debugtools.DebugLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * The local HTTP relay of the app: a server on a free port of this device that streams an
 * original URL (e.g. an https NAS URL the player or a Chromecast can't open itself), caches it in
 * a cache file while streaming and then serves ranges from that file, or serves a local file.
 * getTransferUrl turns an original URL into the relay URL ("http://&lt;address&gt;:&lt;port&gt;/transfer?...").
 */
public class TransferHttpServer
{
	private static final String CACHE_DIRECTORY = "transfer_cache";
	private static final String LOCALHOST = "127.0.0.1";

	private final Context mContext;
	private final Set<DefaultBHttpServerConnection> mConnections = Collections.synchronizedSet(new HashSet<DefaultBHttpServerConnection>());
	private ServerSocket mServerSocket = null;
	private java.lang.Thread mListenThread = null;
	private ExecutorService mWorkers = null;
	private TransferRequestHandler mTransferRequestHandler = null;
	private String mHostAddress = LOCALHOST;

	public TransferHttpServer(Context context)
	{
		mContext = context.getApplicationContext();
		CommFunc.init(mContext, new File(mContext.getCacheDir(), CACHE_DIRECTORY));
		CacheFileDatabaseManager.initialize(mContext);
	}

	/**
	 * Starts listening (localOnly: on the loopback address only, else on every interface so other
	 * devices such as a Chromecast reach it). Already listening: only the server id changes. The
	 * server id selects the certificate handling for https originals.
	 */
	public synchronized boolean startHttpServer(boolean localOnly, String serverId)
	{
		if (isHttpServerListening())
		{
			mTransferRequestHandler.setServerId(serverId);
			return true;
		}
		try
		{
			mServerSocket = new ServerSocket();
			mServerSocket.setReuseAddress(true);
			mServerSocket.bind(localOnly ? new InetSocketAddress(InetAddress.getByName(LOCALHOST), 0) : new InetSocketAddress(0));
		}
		catch (IOException e)
		{
			DebugLog.log("TransferHttpServer - can not listen: " + e);
			closeQuietly(mServerSocket);
			mServerSocket = null;
			return false;
		}
		mHostAddress = localOnly ? LOCALHOST : getDeviceAddress();
		mTransferRequestHandler = new TransferRequestHandler();
		mTransferRequestHandler.setServerId(serverId);
		final TransferRequestHandler handler = mTransferRequestHandler;
		UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
		// Requests are handled one at a time (the handler follows the one stream being played);
		// the response bodies are streamed concurrently.
		mapper.register(TransferRequestHandler.MATCH_EVERYTHING_PATTERN, (request, response, context) -> {
			synchronized (handler)
			{
				handler.handle(request, response, context);
			}
		});
		HttpProcessor processor = HttpProcessorBuilder.create()
				.add(new ResponseDate())
				.add(new ResponseServer("TransferHttpServer/1.0"))
				.add(new ResponseContent(true))
				.add(new ResponseConnControl())
				.build();
		final HttpService httpService = new HttpService(processor, mapper);
		final ServerSocket serverSocket = mServerSocket;
		final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
			java.lang.Thread thread = new java.lang.Thread(runnable, "TransferHttpServer-connection");
			thread.setDaemon(true);
			return thread;
		});
		mWorkers = workers;
		mListenThread = new java.lang.Thread(() -> {
			while (!serverSocket.isClosed())
			{
				try
				{
					final Socket socket = serverSocket.accept();
					workers.execute(() -> serve(httpService, socket));
				}
				catch (IOException e)
				{
					if (!serverSocket.isClosed())
						DebugLog.log("TransferHttpServer - accept: " + e);
				}
				catch (java.util.concurrent.RejectedExecutionException e)
				{
					break;
				}
			}
		}, "TransferHttpServer-listen");
		mListenThread.setDaemon(true);
		mListenThread.start();
		DebugLog.log("TransferHttpServer - listening on " + mHostAddress + ":" + mServerSocket.getLocalPort());
		return true;
	}

	/** Stops listening and drops every open connection (their downloads stop); wait: until the listener thread ended. */
	public synchronized void stopHttpServer(boolean wait)
	{
		if (mServerSocket == null)
			return;
		closeQuietly(mServerSocket);
		synchronized (mConnections)
		{
			for (DefaultBHttpServerConnection connection : mConnections)
			{
				try
				{
					connection.shutdown();
				}
				catch (IOException ignored)
				{
					// already gone
				}
			}
		}
		mWorkers.shutdown();
		if (wait)
		{
			try
			{
				mListenThread.join();
			}
			catch (InterruptedException e)
			{
				java.lang.Thread.currentThread().interrupt();
			}
		}
		mTransferRequestHandler.release();
		mTransferRequestHandler = null;
		mServerSocket = null;
		mListenThread = null;
		mWorkers = null;
		DebugLog.log("TransferHttpServer - stopped");
	}

	public synchronized boolean isHttpServerListening()
	{
		return mServerSocket != null && !mServerSocket.isClosed() && mServerSocket.isBound();
	}

	/** Whether the device's address differs from the one the relay URLs were made with. */
	public synchronized boolean isIPAddressChanged(Context context)
	{
		if (!isHttpServerListening())
			return true;
		return !LOCALHOST.equals(mHostAddress) && !mHostAddress.equals(getDeviceAddress());
	}

	/** Relays an http(s) URL as it is, or serves a local file path (also "file://..."). Null if not listening. */
	public String getTransferUrl(String url)
	{
		if (url == null || url.length() == 0)
			return null;
		if (url.startsWith("http://") || url.startsWith("https://"))
			return makeUrl(TransferRequestHandler.makeTransferUrlParams(url));
		String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
		return makeUrl(TransferRequestHandler.makeLocalFileUrlParams(path));
	}

	/**
	 * Relays an http(s) URL through the cache file cacheFileName (plain relay without a name). Null
	 * when the URL needs no relay (isRequiredMiddleware false) or the server is not listening.
	 */
	public String getTransferUrl(String url, String cacheFileName, boolean isRequiredMiddleware)
	{
		if (!isRequiredMiddleware)
			return null;
		if (cacheFileName == null || cacheFileName.length() == 0)
			return getTransferUrl(url);
		return makeUrl(TransferRequestHandler.makeCacheFileUrlParams(url, cacheFileName));
	}

	/**
	 * Relays through the cache file cacheFileName; useJavaDownloader "1"/"true": download the whole
	 * file in one go (no range control, as for servers whose length can't be trusted), else with
	 * range control.
	 */
	public String getTransferUrl(String url, String cacheFileName, String useJavaDownloader)
	{
		if (url == null || cacheFileName == null || cacheFileName.length() == 0)
			return getTransferUrl(url);
		boolean wholeFile = "1".equals(useJavaDownloader) || "true".equalsIgnoreCase(useJavaDownloader);
		return makeUrl(TransferRequestHandler.makeCacheFileUrlParams(url, cacheFileName, !wholeFile));
	}

	/** As above; contentType (if given) is recorded for the cache file and sent with it. */
	public String getTransferUrl(String url, String cacheFileName, String useJavaDownloader, String contentType)
	{
		String transferUrl = getTransferUrl(url, cacheFileName, useJavaDownloader);
		if (transferUrl != null && cacheFileName != null && cacheFileName.length() > 0 && contentType != null && contentType.length() > 0)
		{
			CacheFileDatabaseManager manager = CacheFileDatabaseManager.getInstance();
			CacheFileContentTypeInfo info = new CacheFileContentTypeInfo();
			info.setFileName(CommFunc.getTempCacheFileName(cacheFileName));
			info.setFileContentType(contentType);
			try
			{
				manager.getHelper().updateCacheFileContentTypeInfo(manager.openDatabase(), info);
			}
			finally
			{
				manager.closeDatabase();
			}
		}
		return transferUrl;
	}

	private synchronized String makeUrl(String params)
	{
		if (params == null || !isHttpServerListening())
			return null;
		return String.format(Locale.US, "http://%s:%d%s", mHostAddress, mServerSocket.getLocalPort(), params);
	}

	/** One client connection: its requests in turn; when it ends, its download and stream are stopped. */
	private void serve(HttpService httpService, Socket socket)
	{
		DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8 * 1024);
		HttpContext context = new BasicHttpContext();
		mConnections.add(connection);
		try
		{
			connection.bind(socket);
			while (connection.isOpen())
				httpService.handleRequest(connection, context);
		}
		catch (ConnectionClosedException e)
		{
			// the client closed the connection
		}
		catch (IOException | HttpException e)
		{
			DebugLog.log("TransferHttpServer - connection ended: " + e);
		}
		finally
		{
			mConnections.remove(connection);
			Object listener = context.getAttribute(BaseHttpRequestHandler.CLIENT_DISCONNECTED_LISTENER_ATTR);
			if (listener instanceof ClientDisconnectedListener)
				((ClientDisconnectedListener) listener).onClientDisconnected();
			Object stream = context.getAttribute(BaseHttpRequestHandler.CLIENT_INPUT_STREAM_ATTR);
			if (stream instanceof Closeable)
				closeQuietly((Closeable) stream);
			try
			{
				connection.shutdown();
			}
			catch (IOException ignored)
			{
				// already gone
			}
		}
	}

	/** The device's IPv4 address on its network (Wi-Fi first), else the loopback address. */
	private static String getDeviceAddress()
	{
		String found = null;
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!networkInterface.isUp() || networkInterface.isLoopback())
					continue;
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				{
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
					{
						if (networkInterface.getName().startsWith("wlan"))
							return address.getHostAddress();
						if (found == null)
							found = address.getHostAddress();
					}
				}
			}
		}
		catch (SocketException | NullPointerException e)
		{
			DebugLog.log("TransferHttpServer - no network interfaces: " + e);
		}
		return found != null ? found : LOCALHOST;
	}

	private static void closeQuietly(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (IOException ignored)
		{
			// already closed
		}
	}
}
