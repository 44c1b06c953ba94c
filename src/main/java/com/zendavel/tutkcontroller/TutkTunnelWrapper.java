package com.zendavel.tutkcontroller;

import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cloud-link tunnel: a port on the loopback address whose connections are relayed to a
 * device's relay address. One per process, shared by reference count; the tunnel closes when the
 * last holder releases it.
 */
public class TutkTunnelWrapper {

    /** Connection mode: no tunnel. */
    public static final int MODE_NONE = -1;
    /** Connection mode: through the relay. */
    public static final int MODE_RELAY = 1;

    private static TutkTunnelWrapper sInstance = null;
    private static int sReferenceCount = 0;

    private ServerSocket mServerSocket = null;

    public static synchronized TutkTunnelWrapper acquireSingletonObject() {
        if (sInstance == null) {
            sInstance = new TutkTunnelWrapper();
        }
        sReferenceCount++;
        return sInstance;
    }

    public static synchronized void releaseSingletonObject() {
        if (sReferenceCount > 0 && --sReferenceCount == 0) {
            sInstance.disconnect();
            sInstance = null;
        }
    }

    /**
     * MODE_RELAY while the tunnel is open, MODE_NONE otherwise.
     */
    public synchronized int getTUTKConnectionMode() {
        return mServerSocket != null && !mServerSocket.isClosed() ? MODE_RELAY : MODE_NONE;
    }

    /**
     * Opens (or reopens) the tunnel to relayHost:relayPort and returns the loopback port that
     * leads there; -1 when it cannot be opened.
     */
    public synchronized int connect(final String relayHost, final int relayPort) {
        disconnect();
        try {
            final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            mServerSocket = serverSocket;
            Thread acceptThread = new Thread(() -> {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket client = serverSocket.accept();
                        Socket relay = new Socket();
                        try {
                            relay.connect(new InetSocketAddress(relayHost, relayPort), 15000);
                        } catch (IOException e) {
                            DebugLog.log("tunnel: relay unreachable: " + e);
                            client.close();
                            relay.close();
                            continue;
                        }
                        AtomicInteger openDirections = new AtomicInteger(2);
                        pipe(client, relay, openDirections);
                        pipe(relay, client, openDirections);
                    } catch (IOException e) {
                        break;
                    }
                }
            }, "tunnel-accept");
            acceptThread.setDaemon(true);
            acceptThread.start();
            return serverSocket.getLocalPort();
        } catch (IOException e) {
            DebugLog.log("tunnel: cannot open: " + e);
            mServerSocket = null;
            return -1;
        }
    }

    public synchronized void disconnect() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                DebugLog.log(e);
            }
            mServerSocket = null;
        }
    }

    /**
     * Copies from one socket to the other; the end of one direction half-closes the other side,
     * and the second direction to end closes both sockets.
     */
    private static void pipe(final Socket from, final Socket to, final AtomicInteger openDirections) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            boolean failed = false;
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
                to.shutdownOutput();
            } catch (IOException e) {
                failed = true;
            } finally {
                if (openDirections.decrementAndGet() == 0 || failed) {
                    try {
                        from.close();
                        to.close();
                    } catch (IOException ignored) {
                        // already closed
                    }
                }
            }
        }, "tunnel-pipe");
        thread.setDaemon(true);
        thread.start();
    }
}
