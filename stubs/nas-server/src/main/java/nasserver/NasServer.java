package nasserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the NAS the app is a client of: its system (accounts with two-step
 * verification, sessions, model and firmware, the app center that installs and enables the Music
 * Station) and its Music Station over a music folder (Station), plus the LAN discovery answer.
 * Plain JDK: com.sun.net.httpserver over HTTP, a UDP socket for discovery. The wire format is
 * README.md beside the sources.
 *
 *   new NasServer(port, musicDir, settingsFile).start() ... stop()   (port 0: a free one)
 *   java nasserver.NasServer [port] [musicdir] [--settings file] [--discovery-port n] [--host addr]
 *        [--stream-rate bytes-per-second]
 */
public final class NasServer {
    static final int ERROR_WRONG_ACCOUNT = 3;
    static final int ERROR_TWO_STEP = 49;
    static final int ERROR_MAIL_SERVICE_DISABLED = 60;
    static final int ERROR_SERVICE_NOT_ENABLED = 91;
    static final int ERROR_PERMISSION = 100;
    static final int ERROR_BAD_REQUEST = 130;
    static final int ERROR_SESSION = 131;
    static final int ERROR_NOT_FOUND = 132;
    static final int EMERGENCY_TRY_LIMIT = 5;
    /** Seconds each install step of the app center takes: queued, downloading, downloaded, installing. */
    private static final int[] INSTALL_STEPS = {1, 3, 1, 3};

    private final int mRequestedPort;
    private final Map<String, Object> mSettings;
    final Library mLibrary;
    final Devices mDevices;
    private final Station mStation;
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mDiscoveryPort;
    private String mDiscoveryHost = "";
    private HttpServer mHttp;
    private HttpServer mHttps;
    private int mRequestedSslPort;
    private volatile int mStreamRate;
    private ExecutorService mExecutor;
    private DatagramSocket mDiscovery;

    public NasServer(int port, File musicDir, File settingsFile) throws IOException {
        mRequestedPort = port;
        mSettings = Json.obj(Json.parse(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8)));
        mDiscoveryPort = (int) Json.num(mSettings, "discoveryPort", 8097);
        mRequestedSslPort = (int) Json.num(mSettings, "sslPort", 0) > 0 ? (int) Json.num(mSettings, "sslPort", 0) : -1;
        mLibrary = new Library(musicDir);
        mDevices = new Devices(mLibrary, mSettings);
        mStation = new Station(this);
        Map<String, Object> station = mLibrary.state("station");
        if (!station.containsKey("installed")) {
            Map<String, Object> configured = Json.obj(mSettings.get("station"));
            station.put("installed", Json.bool(configured, "installed", true));
            station.put("enabled", Json.bool(configured, "enabled", true));
            mLibrary.save();
        }
    }

    /** UDP port of the discovery answer; 0 or less turns it off. Set before start(). */
    public NasServer setDiscoveryPort(int port) {
        mDiscoveryPort = port;
        return this;
    }

    /** The address the discovery answer names; "" for the one the answer leaves from. */
    public NasServer setDiscoveryHost(String host) {
        mDiscoveryHost = host == null ? "" : host;
        return this;
    }

    /** Bytes per second a song is sent at (as_get_file_api.php); 0 or less: as fast as it goes. */
    public NasServer setStreamRate(int bytesPerSecond) {
        mStreamRate = bytesPerSecond;
        return this;
    }

    int streamRate() {
        return mStreamRate;
    }

    /** HTTPS port beside the HTTP one (0: a free one; below 0: none). Set before start(). */
    public NasServer setSslPort(int port) {
        mRequestedSslPort = port;
        return this;
    }

    public NasServer start() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(mRequestedPort), 0);
        mExecutor = Executors.newCachedThreadPool();
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        if (mRequestedSslPort >= 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(mRequestedSslPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            https.setExecutor(mExecutor);
            https.createContext("/", this::handle);
            https.start();
            mHttps = https;
        }
        if (mDiscoveryPort > 0) {
            try {
                mDiscovery = new DatagramSocket(mDiscoveryPort);
                Thread thread = new Thread(this::discover, "nas-discovery");
                thread.setDaemon(true);
                thread.start();
            } catch (SocketException e) {
                System.err.println("nas-server: no discovery on UDP " + mDiscoveryPort + ": " + e.getMessage());
            }
        }
        return this;
    }

    public void stop() {
        if (mDiscovery != null) {
            mDiscovery.close();
        }
        if (mHttps != null) {
            mHttps.stop(0);
        }
        if (mHttp != null) {
            mHttp.stop(0);
            mExecutor.shutdownNow();
        }
        mLibrary.save();
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** The HTTPS port; 0 when there is none. */
    public int getSslPort() {
        return sslPort();
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File music = new File("music");
        File settings = new File("settings.json");
        int discovery = -1;
        int sslPort = -1;
        int streamRate = 0;
        String host = "";
        int plain = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--settings": settings = new File(args[++i]); break;
                case "--discovery-port": discovery = Integer.parseInt(args[++i]); break;
                case "--ssl-port": sslPort = Integer.parseInt(args[++i]); break;
                case "--host": host = args[++i]; break;
                case "--stream-rate": streamRate = Integer.parseInt(args[++i]); break;
                default:
                    if (plain++ == 0) {
                        port = Integer.parseInt(args[i]);
                    } else {
                        music = new File(args[i]);
                    }
            }
        }
        NasServer server = new NasServer(port, music, settings);
        if (discovery >= 0) {
            server.setDiscoveryPort(discovery);
        }
        if (sslPort >= 0) {
            server.setSslPort(sslPort);
        }
        server.setStreamRate(streamRate).setDiscoveryHost(host).start();
        System.out.println("nas-server: \"" + Json.str(server.mSettings, "name", "NAS") + "\" on http port " + server.getPort()
                + (server.mHttps != null ? ", https port " + server.sslPort() : "") + ", music " + server.mLibrary.getRoot() + ", discovery UDP " + (server.mDiscovery != null ? server.mDiscoveryPort : "off"));
    }

    // ---- HTTP --------------------------------------------------------------------------------

    /** One request: path, method and the query and form parameters together. */
    static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        /** The body of an application/octet-stream POST (an upload); else empty. */
        byte[] body = new byte[0];

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            path = exchange.getRequestURI().getPath();
            decode(exchange.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                if ("application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                    body = exchange.getRequestBody().readAllBytes();
                } else {
                    decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }

        private void decode(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        String get(String key) {
            return params.getOrDefault(key, "");
        }

        int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            String path = request.path;
            // as web servers do: a client that asks to close gets its connection closed, not kept
            if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
                exchange.getResponseHeaders().set("Connection", "close");
            }
            if (path.equals("/cgi-bin/authLogin.cgi")) {
                send(exchange, 200, "text/xml; charset=utf-8", ping().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/system/api/")) {
                Map<String, Object> reply;
                synchronized (mLibrary) {
                    reply = system(path.substring("/system/api/".length()), request);
                }
                sendJson(exchange, reply);
            } else if (path.startsWith("/musicstation/api/")) {
                mStation.handle(path.substring("/musicstation/api/".length()), request);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, error(ERROR_BAD_REQUEST, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> ok() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", true);
        return reply;
    }

    static Map<String, Object> error(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", false);
        reply.put("error", code);
        reply.put("message", message);
        return reply;
    }

    /** The reachability check the app makes before a login (QBW_LoginHelper): firmware and cuid. */
    private String ping() {
        // Firmware version, build, cuid, host name and model come from the settings file, with
        // fixed defaults, rather than from a running system as a NAS reports them; authPassed is
        // always 0 in this reply.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QDocRoot version=\"1.0\"><authPassed>0</authPassed>"
                + "<firmware><version>" + Json.str(mSettings, "firmware", "4.3.6") + "</version><build>"
                + Json.str(mSettings, "firmwareBuild", "20200101") + "</build></firmware><cuid>" + Json.str(mSettings, "cuid", "")
                + "</cuid><hostname>" + Json.str(mSettings, "name", "NAS") + "</hostname><model><modelName>"
                + Json.str(mSettings, "model", "") + "</modelName></model></QDocRoot>";
    }

    // ---- accounts and sessions ---------------------------------------------------------------

    Map<String, Object> account(String user) {
        for (Object account : Json.list(mSettings.get("accounts"))) {
            if (Json.str(Json.obj(account), "user", "").equalsIgnoreCase(user)) {
                return Json.obj(account);
            }
        }
        return null;
    }

    boolean isAdmin(String user) {
        Map<String, Object> account = account(user);
        return account != null && Json.bool(account, "admin", false);
    }

    String uid(String user) {
        Map<String, Object> account = account(user);
        return account == null ? "" : Json.str(account, "uid", "");
    }

    /** The user of the session id, or null. */
    String user(String sid) {
        return sid == null || sid.isEmpty() ? null : mSessions.get(sid);
    }

    private String newSession(String user) {
        String sid = token(8);
        mSessions.put(sid, Json.str(account(user), "user", user));
        return sid;
    }

    void endSession(String sid) {
        mSessions.remove(sid);
    }

    private String token(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private boolean passwordOk(Map<String, Object> account, String password) {
        return account != null && Json.str(account, "password", "").equals(password);
    }

    /** Whether the token was given to this user by a remembered two-step login. */
    private boolean qtokenOk(String user, String qtoken) {
        return !qtoken.isEmpty() && user.equalsIgnoreCase(Json.str(mLibrary.state("qtokens"), qtoken, ""));
    }

    private int emergencyTries(String user) {
        return (int) Json.num(mLibrary.state("emergencyTries"), user.toLowerCase(), 0);
    }

    // ---- system API ------------------------------------------------------------------------

    private Map<String, Object> systemInfo(Map<String, Object> reply) {
        for (String key : new String[]{"name", "model", "displayModel", "internalModel", "deviceModel", "platform", "firmware"}) {
            reply.put(key, Json.str(mSettings, key, key.endsWith("odel") ? Json.str(mSettings, "model", "") : ""));
        }
        reply.put("hal", true);
        reply.put("zfs", Json.bool(mSettings, "zfs", false));
        reply.put("systemPort", String.valueOf(getPort()));
        reply.put("systemSSLPort", sslPort() > 0 ? String.valueOf(sslPort()) : "");
        reply.put("webPort", String.valueOf(getPort()));
        reply.put("webSSLPort", sslPort() > 0 ? String.valueOf(sslPort()) : "");
        return reply;
    }

    int sslPort() {
        return mHttps != null ? mHttps.getAddress().getPort() : 0;
    }

    /**
     * The TLS identity of the HTTPS port: a self-signed certificate in the state folder
     * (.musicstation/tls.p12), made once with the JDK's keytool - like a NAS's own certificate,
     * no client trusts it until its user accepts it.
     */
    private SSLContext tlsContext() throws IOException {
        File store = new File(new File(mLibrary.getRoot(), ".musicstation"), "tls.p12");
        char[] password = "musicnas".toCharArray();
        try {
            if (!store.isFile()) {
                store.getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "musicnas",
                        "-alias", "nas", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + Json.str(mSettings, "name", "NAS")).redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make the certificate");
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("no TLS identity: " + e, e);
        }
    }

    boolean mediaLibraryOn() {
        return Json.bool(mSettings, "mediaLibrary", true);
    }

    Map<String, Object> settings() {
        return mSettings;
    }

    private Map<String, Object> system(String call, Request r) {
        String user = r.get("user");
        Map<String, Object> account = account(user);
        switch (call) {
            case "info":
                return systemInfo(ok());
            case "device_id": {
                Map<String, Object> reply = ok();
                reply.put("cuid", Json.str(mSettings, "cuid", ""));
                reply.put("mac0", Json.str(mSettings, "mac", ""));
                return reply;
            }
            case "login":
                return systemLogin(r, account);
            case "auth_info": {
                if (!passwordOk(account, r.get("pwd")) && !qtokenOk(user, r.get("qtoken"))) {
                    return error(ERROR_WRONG_ACCOUNT, "wrong user name or password");
                }
                Map<String, Object> reply = systemInfo(ok());
                reply.put("isAdmin", isAdmin(user) ? "1" : "0");
                return reply;
            }
            case "security_question": {
                if (!passwordOk(account, r.get("pwd"))) {
                    return error(ERROR_WRONG_ACCOUNT, "wrong user name or password");
                }
                Map<String, Object> reply = ok();
                reply.put("question", Json.str(account, "question", ""));
                return reply;
            }
            case "emergency_mail": {
                if (!passwordOk(account, r.get("pwd"))) {
                    return error(ERROR_WRONG_ACCOUNT, "wrong user name or password");
                }
                Map<String, Object> reply = Json.str(account, "email", "").isEmpty()
                        ? error(ERROR_MAIL_SERVICE_DISABLED, "no mail address for the account") : ok();
                if (Json.bool(reply, "ok", false)) {
                    // This stub sends no mail. The line holding the account's fixed "code" from
                    // the settings file is only printed to standard output, where a NAS would mail
                    // the verification code to that address.
                    System.out.println("nas-server: mail to " + Json.str(account, "email", "") + ": your verification code is "
                            + Json.str(account, "code", ""));
                }
                reply.put("emergencyTryCount", String.valueOf(emergencyTries(user)));
                reply.put("emergencyTryLimit", String.valueOf(EMERGENCY_TRY_LIMIT));
                return reply;
            }
            default:
                break;
        }
        String sessionUser = user(r.get("sid"));
        if (sessionUser == null) {
            return error(ERROR_SESSION, "not logged in");
        }
        switch (call) {
            case "logout":
                endSession(r.get("sid"));
                return ok();
            case "qpkg_status":
                return qpkgStatus(r.getInt("type", 0));
            case "qpkg_install":
            case "qpkg_enable": {
                if (!isAdmin(sessionUser)) {
                    return error(ERROR_PERMISSION, "only an administrator can do this");
                }
                if (r.getInt("type", 0) != 2) {
                    return error(ERROR_NOT_FOUND, "no such package");
                }
                Map<String, Object> station = mLibrary.state("station");
                if (call.equals("qpkg_enable")) {
                    if (!Json.bool(station, "installed", false)) {
                        return error(ERROR_NOT_FOUND, "the package is not installed");
                    }
                    station.put("enabled", true);
                } else if (!Json.bool(station, "installed", false) && !station.containsKey("installStarted")) {
                    station.put("installStarted", System.currentTimeMillis());
                    station.put("volume", r.get("volume"));
                }
                mLibrary.save();
                return ok();
            }
            case "apps": {
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("name", "MusicStation");
                app.put("installToVolumeSelectable", 1);
                Map<String, Object> reply = ok();
                reply.put("apps", Collections.singletonList(app));
                return reply;
            }
            case "volumes": {
                Map<String, Object> reply = ok();
                reply.put("volumes", Json.list(mSettings.get("volumes")));
                return reply;
            }
            case "pools": {
                Map<String, Object> reply = ok();
                reply.put("pools", Json.list(mSettings.get("pools")));
                return reply;
            }
            case "multimedia_console": {
                Map<String, Object> reply = ok();
                reply.put("hf_enable", mediaLibraryOn() ? 1 : 0);
                return reply;
            }
            default:
                return error(ERROR_NOT_FOUND, "no system call " + call);
        }
    }

    private Map<String, Object> systemLogin(Request r, Map<String, Object> account) {
        String user = r.get("user");
        boolean tokenOk = qtokenOk(user, r.get("qtoken"));
        Map<String, Object> tries = mLibrary.state("emergencyTries");
        if (!passwordOk(account, r.get("pwd")) && !tokenOk) {
            Map<String, Object> reply = error(ERROR_WRONG_ACCOUNT, "wrong user name or password");
            reply.put("emergencyTryCount", String.valueOf(account == null ? 0 : emergencyTries(user)));
            reply.put("emergencyTryLimit", String.valueOf(EMERGENCY_TRY_LIMIT));
            return reply;
        }
        String qtoken = "";
        if (Json.bool(account, "twoStep", false) && !tokenOk) {
            String code = r.get("code");
            String answer = r.get("answer");
            // The code is compared for equality with the fixed "code" string stored with the
            // account in the settings, so the same code passes on every login. This differs from
            // the time-based one-time codes that two-step verification apps produce.
            boolean passed = (!code.isEmpty() && code.equals(Json.str(account, "code", "")))
                    || (!answer.isEmpty() && answer.trim().equalsIgnoreCase(Json.str(account, "answer", "").trim()));
            if (!passed) {
                if (!code.isEmpty() || !answer.isEmpty()) {
                    tries.put(user.toLowerCase(), emergencyTries(user) + 1L);
                    mLibrary.save();
                }
                Map<String, Object> reply = error(ERROR_TWO_STEP, code.isEmpty() && answer.isEmpty()
                        ? "two-step verification needed" : "wrong verification code or answer");
                reply.put("lostPhone", false);
                reply.put("emergencyTryCount", String.valueOf(emergencyTries(user)));
                reply.put("emergencyTryLimit", String.valueOf(EMERGENCY_TRY_LIMIT));
                return reply;
            }
            tries.remove(user.toLowerCase());
            if (r.get("remember").equals("1")) {
                qtoken = token(16);
                mLibrary.state("qtokens").put(qtoken, Json.str(account, "user", user));
            }
            mLibrary.save();
        }
        Map<String, Object> reply = systemInfo(ok());
        reply.put("sid", newSession(user));
        reply.put("isAdmin", isAdmin(user) ? "1" : "0");
        reply.put("qtoken", qtoken);
        reply.put("emergencyTryCount", String.valueOf(emergencyTries(user)));
        reply.put("emergencyTryLimit", String.valueOf(EMERGENCY_TRY_LIMIT));
        return reply;
    }

    /**
     * The Music Station package (type 2) as the app center sees it. An install runs through its
     * steps by the clock and ends installed and enabled.
     */
    private Map<String, Object> qpkgStatus(int type) {
        // Only package type 2 exists in this stub, and any other type is answered with not found.
        // The "apps" call likewise lists just this one app.
        if (type != 2) {
            return error(ERROR_NOT_FOUND, "no such package");
        }
        Map<String, Object> station = mLibrary.state("station");
        int status = Json.bool(station, "installed", false) ? 5 : -1;
        int download = -1;
        int install = -1;
        if (station.containsKey("installStarted")) {
            // No package is downloaded or installed here. Progress comes only from the seconds
            // since installStarted, walked through INSTALL_STEPS. For example, 4.5 s elapsed
            // passes step 0 (1 s) and leaves 3.5 s, which passes step 1 (3 s) and leaves 0.5 s
            // inside step 2 (1 s). That gives status 2, download 100 and install -1.
            double elapsed = (System.currentTimeMillis() - Json.num(station, "installStarted", 0)) / 1000.0;
            status = 5;
            for (int step = 0; step < INSTALL_STEPS.length; step++) {
                if (elapsed < INSTALL_STEPS[step]) {
                    status = step;
                    int percent = (int) (100 * elapsed / INSTALL_STEPS[step]);
                    download = step == 1 ? percent : step > 1 ? 100 : -1;
                    install = step == 3 ? percent : -1;
                    break;
                }
                elapsed -= INSTALL_STEPS[step];
            }
            if (status == 5) {
                station.remove("installStarted");
                station.put("installed", true);
                station.put("enabled", true);
                mLibrary.save();
            }
        }
        Map<String, Object> reply = ok();
        reply.put("name", "MusicStation");
        reply.put("status", status);
        reply.put("installed", Json.bool(station, "installed", false));
        reply.put("enabled", Json.bool(station, "enabled", false));
        reply.put("downloadPercent", download);
        reply.put("installPercent", install);
        return reply;
    }

    boolean stationRunning() {
        Map<String, Object> station = mLibrary.state("station");
        return Json.bool(station, "installed", false) && Json.bool(station, "enabled", false);
    }

    /**
     * The station's answer to a login: status 1 with a session, 0 for a wrong account, 2 for an
     * account that may not use the station, 3 when two-step verification is needed (a remembered
     * token stands in for it).
     */
    Map<String, Object> stationLogin(Request r) {
        String user = r.get("user");
        Map<String, Object> account = account(user);
        Map<String, Object> station = Json.obj(mSettings.get("station"));
        Map<String, Object> reply = ok();
        reply.put("appVersion", Json.str(station, "appVersion", "5.1.0"));
        reply.put("apiVersion", Json.str(station, "apiVersion", "2.1"));
        reply.put("builtinFirmwareVersion", Json.str(mSettings, "firmware", "4.3.6"));
        reply.put("mediaLibraryEnable", mediaLibraryOn() ? "1" : "0");
        boolean tokenOk = qtokenOk(user, r.get("qtoken"));
        if (!passwordOk(account, r.get("pwd")) && !tokenOk) {
            reply.put("status", "0");
        } else if (!Json.bool(account, "station", true)) {
            reply.put("status", "2");
        } else if (Json.bool(account, "twoStep", false) && !tokenOk) {
            reply.put("status", "3");
        } else {
            reply.put("status", "1");
            reply.put("sid", newSession(user));
            reply.put("userId", Json.str(account, "uid", ""));
            reply.put("isAdmin", Json.bool(account, "admin", false) ? "1" : "0");
            reply.put("homes", "1");
            reply.put("qsync", new File(mLibrary.getRoot(), Library.QSYNC_DIR).isDirectory() ? "1" : "0");
            reply.put("recycle", "1");
            for (String right : new String[]{"playlistManager", "localPlayback", "id3TagEditor", "dlna", "bluetooth"}) {
                reply.put(right, Json.bool(account, right, true) ? "1" : "0");
            }
        }
        return reply;
    }

    /** The NAS's addresses: IPv4 of each LAN interface (by its name) and the ports. */
    Map<String, Object> domainIpList() throws SocketException {
        Map<String, Object> lan = new LinkedHashMap<>();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    lan.put(nic.getName(), address.getHostAddress());
                }
            }
        }
        Map<String, Object> reply = ok();
        reply.put("lanIPs", lan);
        reply.put("extIP", Json.str(mSettings, "externalIP", ""));
        reply.put("myCloudNas", "");
        reply.put("ddns", Json.list(mSettings.get("ddns")));
        reply.put("innerPort", String.valueOf(getPort()));
        reply.put("innerPortSsl", sslPort() > 0 ? String.valueOf(sslPort()) : "");
        reply.put("externalPort", "");
        reply.put("externalPortSsl", "");
        return reply;
    }

    // ---- discovery ---------------------------------------------------------------------------

    /**
     * Answers each "QMUSIC-DISCOVER" datagram with one JSON datagram describing this NAS, sent
     * back to the sender.
     */
    private void discover() {
        byte[] buffer = new byte[512];
        while (!mDiscovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mDiscovery.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
                if (!text.equals("QMUSIC-DISCOVER")) {
                    continue;
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("name", Json.str(mSettings, "name", "NAS"));
                answer.put("model", Json.str(mSettings, "model", ""));
                answer.put("host", mDiscoveryHost.isEmpty() ? localAddressTowards(packet.getAddress()) : mDiscoveryHost);
                answer.put("port", getPort());
                if (sslPort() > 0) {
                    answer.put("sslPort", sslPort());
                }
                answer.put("firmware", Json.str(mSettings, "firmware", ""));
                answer.put("mac", Json.str(mSettings, "mac", ""));
                byte[] reply = Json.write(answer).getBytes(StandardCharsets.UTF_8);
                mDiscovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!mDiscovery.isClosed()) {
                    System.err.println("nas-server: discovery: " + e);
                }
            }
        }
    }

    /** The local address a datagram to the peer leaves from. */
    private static String localAddressTowards(InetAddress peer) {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(peer, 9);
            InetAddress local = probe.getLocalAddress();
            return local == null || local.isAnyLocalAddress() ? peer.getHostAddress() : local.getHostAddress();
        } catch (IOException e) {
            return peer.getHostAddress();
        }
    }
}
