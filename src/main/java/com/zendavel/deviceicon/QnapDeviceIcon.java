package com.zendavel.deviceicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.deviceicon.imp.IconPath;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device icons of NAS models. The icons are the app's own drawables "ic_nas_<n>b_t1", one per bay
 * count n; a model name ("TS-453D", "TS-1685", "TVS-h1288X") gives its bay count (the first digit
 * of its number, the first two for four-digit numbers) and gets the icon of that count, or of the
 * largest smaller count the app has. Icons are written once as PNG files for image loaders; the
 * table of available icons is rebuilt by checkUpdate, and screens that observe it are told when
 * it changed. Nothing is downloaded.
 */
public class QnapDeviceIcon {
    private static final String PREFS_NAME = "deviceicon_preferences";
    private static final String KEY_LAST_CHECK = "last_check_time";
    private static final String KEY_TABLE = "icon_table";
    private static final String ICON_DIR = "deviceicon";
    private static final String CACHE_PREFIX = "DI_";
    private static final int MAX_BAYS = 24;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern MODEL_NUMBER = Pattern.compile("^[a-z]+-[a-z]?(\\d+)");

    private static Context mContext = null;
    private static boolean mChina = false;
    /** Bay count to drawable resource of the current table. */
    private static final TreeMap<Integer, Integer> mIcons = new TreeMap<>();
    private static final WeakHashMap<Object, IDeviceIcon.DataChangeCallback> mObservers = new WeakHashMap<>();

    public static void initContext(Context context) {
        mContext = context.getApplicationContext();
        synchronized (mIcons) {
            mIcons.clear();
            mIcons.putAll(scanIcons());
        }
    }

    /** The region the app serves (kept for the debug summary; icons are the same everywhere). */
    public static void setChina(boolean china) {
        mChina = china;
    }

    /**
     * Rebuilds the icon table when it was last checked more than the given number of days ago (0:
     * always) and tells the observers when the set of icons differs from the one stored at the
     * previous check.
     */
    public static void checkUpdate(final int days) {
        if (mContext == null) {
            return;
        }
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (days > 0 && now - prefs.getLong(KEY_LAST_CHECK, 0) < days * DAY_MS) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                TreeMap<Integer, Integer> icons = scanIcons();
                String table = icons.toString();
                String stored = prefs.getString(KEY_TABLE, null);
                boolean changed = stored != null && !table.equals(stored);
                synchronized (mIcons) {
                    mIcons.clear();
                    mIcons.putAll(icons);
                }
                if (changed) {
                    deleteIconFiles();
                }
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).putString(KEY_TABLE, table).apply();
                if (changed) {
                    DebugLog.log("Device icon table changed: " + table);
                    notifyObservers();
                }
            }
        }, "DeviceIconCheck").start();
    }

    /**
     * Tells the callback about table changes for as long as the owner (an activity) lives; a new
     * callback of the same owner replaces its earlier one.
     */
    public static void observeDataChange(final Object owner, IDeviceIcon.DataChangeCallback callback) {
        synchronized (mObservers) {
            boolean known = mObservers.containsKey(owner);
            mObservers.put(owner, callback);
            if (!known && owner instanceof LifecycleOwner) {
                ((LifecycleOwner) owner).getLifecycle().addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            synchronized (mObservers) {
                                mObservers.remove(owner);
                            }
                            source.getLifecycle().removeObserver(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * The icon file of the model (lower-case model name), or null when the app has no icon for it.
     */
    public static IconPath getPath(String model) {
        if (mContext == null || model == null) {
            return null;
        }
        Integer resId = null;
        Matcher matcher = MODEL_NUMBER.matcher(model.trim().toLowerCase());
        if (matcher.find()) {
            String digits = matcher.group(1);
            int bays = Integer.parseInt(digits.length() >= 4 ? digits.substring(0, 2) : digits.substring(0, 1));
            synchronized (mIcons) {
                Map.Entry<Integer, Integer> entry = mIcons.floorEntry(bays);
                if (entry != null && entry.getKey() > 0) {
                    resId = entry.getValue();
                }
            }
        }
        if (resId == null) {
            return null;
        }
        String name = mContext.getResources().getResourceEntryName(resId);
        File file = new File(new File(mContext.getFilesDir(), ICON_DIR), name + ".png");
        if (!file.exists() && !writeIcon(resId, file)) {
            return null;
        }
        return new IconPath(file.getAbsolutePath(), CACHE_PREFIX + name);
    }

    /** The icon tint of the theme ("dark" or "light") as "#AARRGGBB". */
    public static String getColor(String theme) {
        int resId = mContext == null ? 0 : mContext.getResources().getIdentifier("qdi_icon_color_" + theme, "color", mContext.getPackageName());
        if (resId == 0 && mContext != null) {
            resId = mContext.getResources().getIdentifier("qdi_icon_color_dark", "color", mContext.getPackageName());
        }
        int color = resId == 0 ? 0xFF000000 : ContextCompat.getColor(mContext, resId);
        return String.format("#%08X", color);
    }

    /** A summary of the icon table for the debug page; null before initContext. */
    public static String getDebugConfig() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (mIcons) {
            return "icons by bay count " + mIcons + ", region " + (mChina ? "China" : "global")
                    + ", last check " + prefs.getLong(KEY_LAST_CHECK, 0);
        }
    }

    private static TreeMap<Integer, Integer> scanIcons() {
        TreeMap<Integer, Integer> icons = new TreeMap<>();
        for (int bays = 0; bays <= MAX_BAYS; bays++) {
            int resId = mContext.getResources().getIdentifier("ic_nas_" + bays + "b_t1", "drawable", mContext.getPackageName());
            if (resId != 0) {
                icons.put(bays, resId);
            }
        }
        return icons;
    }

    private static boolean writeIcon(int resId, File file) {
        Drawable drawable = ContextCompat.getDrawable(mContext, resId);
        if (drawable == null) {
            return false;
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 96;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 96;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            DebugLog.log(e);
            file.delete();
            return false;
        }
    }

    private static void deleteIconFiles() {
        File[] files = new File(mContext.getFilesDir(), ICON_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static void notifyObservers() {
        final ArrayList<IDeviceIcon.DataChangeCallback> callbacks;
        synchronized (mObservers) {
            callbacks = new ArrayList<>(mObservers.values());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceIcon.DataChangeCallback callback : callbacks) {
                    callback.onDeviceIconDataChanged();
                }
            }
        });
    }
}
