package com.zendavel.qmusic.audioplayer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the player when the app runs under Robolectric (the driver and the player
 * tests), where Robolectric's shadows differ from a device: what a device's media code knows of a
 * stream or file, its length, read from the media's own header (RIFF/WAVE: the data chunk size
 * over the byte rate), for the metadata retriever (which the VLC stand-in asks) and the Android
 * MediaPlayer's shadow; an AudioManager that takes "key=value" parameters without the trailing
 * ';'; wall-clock alarms fired when due (with setAutoSchedule); and a bind without
 * BIND_AUTO_CREATE to a service whose start is pending, which a device connects once the service
 * is created (Robolectric drops it).
 */
public final class PlayerHost {

    private PlayerHost() {
    }

    /**
     * Lets ShadowMediaPlayer prepare any URI or path whose length can be read, and fires alarms
     * when they are due (the sleep timer's), as a device does.
     */
    public static void install() {
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long ms = durationMs(uriOf(source));
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
        });
    }

    /** The length in ms of a WAV at an http(s) URL, a file:// URI or a path; -1 when unknown. */
    static long durationMs(String uri) {
        if (uri == null) {
            return -1;
        }
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
                c.setRequestProperty("Range", "bytes=0-4095");
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                try (InputStream in = c.getInputStream()) {
                    return c.getResponseCode() < 300 ? wavLength(in) : -1;
                } finally {
                    c.disconnect();
                }
            }
            File file = new File(uri.startsWith("file://") ? android.net.Uri.parse(uri).getPath() : uri);
            try (InputStream in = new FileInputStream(file)) {
                return wavLength(in);
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static long wavLength(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[12];
        in.readFully(head);
        if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
            return -1;
        }
        long byteRate = 0;
        byte[] chunk = new byte[8];
        while (true) {
            in.readFully(chunk);
            String id = new String(chunk, 0, 4, "US-ASCII");
            long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (id.equals("data")) {
                return byteRate > 0 ? size * 1000 / byteRate : -1;
            }
            byte[] body = new byte[(int) (size + (size & 1))];
            in.readFully(body);
            if (id.equals("fmt ")) {
                byteRate = ByteBuffer.wrap(body, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            }
        }
    }

    private static String uriOf(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The metadata retriever: what was registered, else the length read from the media. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private String mUri;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            mUri = path;
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            mUri = uri;
            super.setDataSource(uri, headers);
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            String value = super.extractMetadata(keyCode);
            if (value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) {
                long ms = durationMs(mUri);
                value = ms < 0 ? null : String.valueOf(ms);
            }
            return value;
        }
    }

    /** A bind without auto-create connects when the service the app started is created. */
    @Implements(className = "android.app.ContextImpl")
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            return super.bindService(service, conn, startPending(service) ? flags | Context.BIND_AUTO_CREATE : flags);
        }

        private static boolean startPending(Intent bind) {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo target = app.getPackageManager().resolveService(bind, 0);
            if (target == null || target.serviceInfo == null) {
                return false;
            }
            for (Intent started : Shadows.shadowOf(app).getAllStartedServices()) {
                ResolveInfo info = app.getPackageManager().resolveService(started, 0);
                if (info != null && info.serviceInfo != null && info.serviceInfo.name.equals(target.serviceInfo.name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A device fires a wall-clock (RTC) alarm when the clock reaches it; Robolectric's clock only
     * runs the elapsed time, so such an alarm is set that far ahead on the elapsed clock.
     */
    @Implements(AlarmManager.class)
    public static class Alarms extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void set(int type, long triggerAtTime, PendingIntent operation) {
            if (type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP) {
                triggerAtTime = SystemClock.elapsedRealtime() + triggerAtTime - System.currentTimeMillis();
                type = type == AlarmManager.RTC ? AlarmManager.ELAPSED_REALTIME : AlarmManager.ELAPSED_REALTIME_WAKEUP;
            }
            super.set(type, triggerAtTime, operation);
        }
    }

    /** A device's AudioManager takes "key=value" without the trailing ';'. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }
}
