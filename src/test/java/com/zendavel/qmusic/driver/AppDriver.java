package com.zendavel.qmusic.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.audioplayer.PlayerHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part when the app runs without a device (README "Start"): launches the launcher
 * activity under Robolectric, follows the activities the app starts and finishes, starts and binds
 * the services it starts and binds, and takes one command a line from a script file or stdin.
 * After each command it prints the foreground activity, its visible fragments, the dialog and the
 * texts on screen. The app's data folder is kept in {@code driver.data} between runs.
 * Not a test: surefire's name patterns leave it out; {@link Start} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class, PlayerHost.Alarms.class})
public class AppDriver {

    private static final String DATA_DIR = "com.zendavel.qmusic-dataDir";

    private final List<Entry> mStack = new ArrayList<>();
    private final Map<ComponentName, Service> mServices = new HashMap<>();
    private Application mApp;
    private int mToastCount;
    private int mStartId;

    /** One activity of the back stack, with the request code it was started for (-1: none). */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        int requestCode;
        Entry requester;
        Entry(ActivityController<? extends Activity> controller, int requestCode, Entry requester) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.requester = requester;
        }
        Activity get() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // what a device's media framework knows of a stream: its length (PlayerHost)
        PlayerHost.install();
        Path persisted = Paths.get(System.getProperty("driver.data", "run-data")).toAbsolutePath();
        Path tempRoot = RuntimeEnvironment.getTempDirectory().createIfNotExists(DATA_DIR).getParent();
        copyTree(persisted.resolve(DATA_DIR), tempRoot.resolve(DATA_DIR));
        copyTree(persisted.resolve("external-files"), tempRoot.resolve("external-files"));
        // the shared storage (Download/, Music/, ...) keeps its path from launch to launch, as on a
        // device (the app's databases keep the downloaded files' folders): it stays in the data folder
        Path storage = Files.createDirectories(persisted.resolve("storage"));
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // a device with its shared storage mounted, as the app expects for its download folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // and the free space of its storage, as a device's StatFs reports it
        int blocks = (int) Math.min(Integer.MAX_VALUE, storage.toFile().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage.toFile(), blocks, blocks, blocks);
        ShadowStatFs.registerStats(tempRoot.toFile(), blocks, blocks, blocks);
        mApp = RuntimeEnvironment.getApplication();
        try {
            Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(launch, -1, null);
            settle();
            report("start");
            String script = System.getProperty("driver.script", "");
            try (BufferedReader in = script.isEmpty() || script.equals("-")
                    ? new BufferedReader(new InputStreamReader(System.in))
                    : new BufferedReader(new FileReader(script))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    System.out.println("> " + line);
                    try {
                        command(line);
                    } catch (Throwable t) {
                        System.out.println("! " + t);
                        t.printStackTrace(System.out);
                    }
                    if (!line.startsWith("idle")) {
                        // lets the command's animations (page scrolls, dialogs) finish
                        idle(600);
                    }
                    settle();
                    report(line);
                }
            }
        } finally {
            for (Entry e : mStack) {
                try {
                    e.controller.pause().stop();
                } catch (Throwable ignored) {
                    // the app's own error; the data is saved below anyway
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            deleteTree(persisted.resolve(DATA_DIR));
            deleteTree(persisted.resolve("external-files"));
            copyTree(tempRoot.resolve(DATA_DIR), persisted.resolve(DATA_DIR));
            copyTree(tempRoot.resolve("external-files"), persisted.resolve("external-files"));
        }
    }

    // ---------------------------------------------------------------- commands

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "click":
                click(find(arg));
                break;
            case "longclick":
                clickable(find(arg)).performLongClick();
                break;
            case "type": {
                // type <view-id-name|*> <text>: "*" is the first shown edit field (one a dialog
                // made without an id)
                String[] a = arg.split("\\s+", 2);
                View v = "*".equals(a[0]) ? firstOf(rootView(), EditText.class) : find(a[0]);
                ((EditText) v).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "menu": {
                Activity top = top();
                int id = idOf(arg);
                if (!shadowOf(top).clickMenuItem(id)) {
                    System.out.println("! menu item " + arg + " not handled");
                }
                break;
            }
            case "back": {
                Dialog dialog = shownDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            case "pref": {
                // pref <file> <key> <string|int|long|bool> <value>: a setting, e.g. a server address
                String[] a = arg.split("\\s+", 4);
                android.content.SharedPreferences.Editor editor = mApp.getSharedPreferences(a[0], 0).edit();
                String value = a.length > 3 ? a[3] : "";
                switch (a[2]) {
                    case "int":
                        editor.putInt(a[1], Integer.parseInt(value));
                        break;
                    case "long":
                        editor.putLong(a[1], Long.parseLong(value));
                        break;
                    case "bool":
                        editor.putBoolean(a[1], Boolean.parseBoolean(value));
                        break;
                    default:
                        editor.putString(a[1], value);
                }
                editor.commit();
                break;
            }
            case "device":
                device(arg);
                break;
            case "submit": {
                // submit <view-id-name|*>: the keyboard's action key (search, done, ...) in that edit field
                TextView field = (TextView) ("*".equals(arg) ? firstOf(rootView(), EditText.class) : find(arg));
                int action = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "pick": {
                // pick <spinner-id-name> <choice text>: chooses a spinner's entry;
                // pick <rating-bar-id-name> <stars>: sets a rating bar as a finger would
                String[] a = arg.split("\\s+", 2);
                if (find(a[0]) instanceof android.widget.RatingBar) {
                    android.widget.RatingBar bar = (android.widget.RatingBar) find(a[0]);
                    bar.setRating(Float.parseFloat(a[1]));
                    break;
                }
                android.widget.AdapterView<?> spinner = (android.widget.AdapterView<?>) find(a[0]);
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (String.valueOf(spinner.getItemAtPosition(i)).equals(a[1])) {
                        spinner.setSelection(i);
                    }
                }
                break;
            }
            case "drag": {
                // drag <row text> > <row text>: in a list's drag-sort mode, the first row's handle
                // is held and moved onto the second row, then let go
                String[] a = arg.split("\\s+>\\s+", 2);
                drag(find(a[0]), find(a[1]));
                break;
            }
            case "idle":
                idle(arg.isEmpty() ? 1000 : Long.parseLong(arg));
                break;
            case "shot":
                shot(arg.isEmpty() ? "screen.png" : arg);
                break;
            case "dump":
                dump(rootView(), "");
                break;
            default:
                System.out.println("! unknown command: " + parts[0]);
        }
    }

    private final Map<String, Integer> mWatchSeen = new HashMap<>();
    private final List<com.google.android.gms.wearable.DataItem> mWatchItems = new ArrayList<>();

    /**
     * Devices of the host's network: "cast <name>" puts a Chromecast on it; "watch <node> [<path>
     * [<text>]]" connects a watch (which sends the phone that message), then prints what the phone
     * has sent the watch since: messages and data items.
     */
    private void device(String arg) throws InterruptedException {
        String[] a = arg.split("\\s+", 4);
        if (a[0].equals("cast") && a.length > 1) {
            com.google.android.gms.cast.SimulatedCastNetwork.addDevice(mApp, arg.substring(4).trim());
        } else if (a[0].equals("watch") && a.length > 1) {
            com.google.android.gms.wearable.SimulatedWearNetwork.connectNode(mApp, a[1], a[1]);
            if (a.length > 2) {
                com.google.android.gms.wearable.SimulatedWearNetwork.sendToPhone(mApp, a[1], a[2], (a.length > 3 ? a[3] : "").getBytes());
            }
            idle(1000);
            List<com.google.android.gms.wearable.MessageEvent> sent = com.google.android.gms.wearable.SimulatedWearNetwork.messagesSentTo(a[1]);
            for (int i = mWatchSeen.getOrDefault(a[1], 0); i < sent.size(); i++) {
                System.out.println("  watch got " + sent.get(i).getPath() + " " + new String(sent.get(i).getData()));
            }
            mWatchSeen.put(a[1], sent.size());
            for (com.google.android.gms.wearable.DataItem item : com.google.android.gms.wearable.SimulatedWearNetwork.dataItems()) {
                if (!mWatchItems.contains(item)) {
                    mWatchItems.add(item);
                    String map = com.google.android.gms.wearable.DataMap.fromByteArray(item.getData()).toString();
                    System.out.println("  watch data " + item.getUri().getPath() + " " + (map.length() > 300 ? map.substring(0, 300) + "…" : map));
                }
            }
        } else {
            System.out.println("! device cast <name> | device watch <node> [<path> [<text>]]");
        }
    }

    /** Advances the clock in small steps, giving the app's real threads (network) real time. */
    private void idle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            frame();
            Thread.sleep(10);
            follow();
        }
    }

    private Canvas mFrameCanvas;

    /**
     * Draws the screen as a device does each frame (into a one-pixel canvas): views that animate
     * in their draw pass (a drawer sliding, a scroller) move on.
     */
    private void frame() {
        if (mFrameCanvas == null) {
            mFrameCanvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        if (!mStack.isEmpty()) {
            top().getWindow().getDecorView().draw(mFrameCanvas);
        }
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().draw(mFrameCanvas);
        }
    }

    /** Touches the drag handle of the row holding from, moves it in steps onto the row holding to and lifts. */
    private void drag(View from, View to) throws InterruptedException {
        View root = top().getWindow().getDecorView();
        View handle = rowOf(from).findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_drag);
        int[] start = centerOf(handle != null && handle.isShown() ? handle : from);
        int[] end = centerOf(rowOf(to));
        long down = android.os.SystemClock.uptimeMillis();
        touch(root, down, android.view.MotionEvent.ACTION_DOWN, start[0], start[1]);
        for (int step = 1; step <= 20; step++) {
            idle(20);
            touch(root, down, android.view.MotionEvent.ACTION_MOVE, start[0] + (end[0] - start[0]) * step / 20f,
                    start[1] + (end[1] - start[1]) * step / 20f);
        }
        idle(100);
        touch(root, down, android.view.MotionEvent.ACTION_UP, end[0], end[1]);
        idle(500);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first shown view of the class under v. */
    private static View firstOf(View v, Class<?> cls) {
        if (!v.isShown()) {
            return null;
        }
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (the child of a RecyclerView) that holds the view. */
    private static View rowOf(View v) {
        while (v.getParent() instanceof View && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static int[] centerOf(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new int[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    private View find(String key) {
        View root = rootView();
        int id = mApp.getResources().getIdentifier(key, "id", mApp.getPackageName());
        if (id == 0) {
            id = mApp.getResources().getIdentifier(key, "id", "android");
        }
        if (id != 0) {
            View v = findShownById(root, id);
            if (v != null) {
                return v;
            }
        }
        View v = findByText(root, key);
        // not on screen: scroll the shown lists down (then up) to it, as a user would
        List<View> lists = new ArrayList<>();
        collectLists(root, lists);
        for (View list : lists) {
            for (int direction : new int[] {1, -1}) {
                for (int scrolls = 0; v == null && scrolls < 20 && list.canScrollVertically(direction); scrolls++) {
                    list.scrollBy(0, direction * Math.max(1, list.getHeight() / 2));
                    v = findByText(root, key);
                }
            }
        }
        if (v == null) {
            throw new IllegalArgumentException("no view shown with id or text '" + key + "'");
        }
        return v;
    }

    private static void collectLists(View v, List<View> lists) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof androidx.recyclerview.widget.RecyclerView || v instanceof android.widget.ScrollView) {
            lists.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectLists(((ViewGroup) v).getChildAt(i), lists);
            }
        }
    }

    private static View findShownById(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShownById(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A shown view with this text, else one with this content description. */
    private static View findByText(View v, String text) {
        View found = findShown(v, text, false);
        return found != null ? found : findShown(v, text, true);
    }

    private static View findShown(View v, String text, boolean byDescription) {
        if (!v.isShown()) {
            return null;
        }
        if (!byDescription && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (byDescription && v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShown(g.getChildAt(i), text, byDescription);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view or its nearest ancestor that takes clicks; a row of a list (a dialog's
     * choices) with nothing clickable on the way is clicked through its list, as a tap is.
     */
    private static void click(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.hasOnClickListeners()) {
                p.performClick();
                return;
            }
            if (p.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    /** The view itself when it takes clicks, else its nearest ancestor that does. */
    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.isLongClickable() || p.hasOnClickListeners()) {
                return p;
            }
        }
        return v;
    }

    private int idOf(String name) {
        if (name.matches("-?\\d+")) {
            return Integer.parseInt(name);
        }
        int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
        if (id == 0) {
            id = mApp.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        return id;
    }

    // ---------------------------------------------------------------- activities and services

    private Activity top() {
        if (mStack.isEmpty()) {
            throw new IllegalStateException("no activity is running");
        }
        return mStack.get(mStack.size() - 1).get();
    }

    /** Runs what is due on the main looper and follows the app until nothing changes. */
    private void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) {
                return;
            }
        }
    }

    /** Starts what the app started, finishes what it finished; true when anything changed. */
    private boolean follow() {
        boolean changed = false;
        Map<Intent, Integer> forResult = new HashMap<>();
        Map<Intent, Entry> requesters = new HashMap<>();
        for (Entry e : new ArrayList<>(mStack)) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(e.get()).getNextStartedActivityForResult()) != null) {
                forResult.put(r.intent, r.requestCode);
                requesters.put(r.intent, e);
            }
        }
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            Integer code = null;
            Entry requester = null;
            for (Map.Entry<Intent, Integer> f : forResult.entrySet()) {
                if (f.getKey() == next || f.getKey().filterEquals(next)) {
                    code = f.getValue();
                    requester = requesters.get(f.getKey());
                }
            }
            try {
                startActivity(next, code == null ? -1 : code, requester);
            } catch (Throwable t) {
                // the app's own crash: reported, and the run goes on with the screens left
                System.out.println("! crash starting " + next.getComponent() + ": " + t);
                t.printStackTrace(System.out);
                for (int i = mStack.size() - 1; i >= 0; i--) {
                    if (mStack.get(i).get().getIntent() == next) {
                        mStack.remove(i);
                    }
                }
            }
            changed = true;
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry e = mStack.get(i);
            if (e.get().isFinishing() || e.get().isDestroyed()) {
                finishEntry(i);
                changed = true;
            }
        }
        while ((next = shadowOf(mApp).getNextStartedService()) != null) {
            startService(next);
            changed = true;
        }
        while ((next = shadowOf(mApp).getNextStoppedService()) != null) {
            Service s = mServices.remove(resolveService(next));
            if (s != null) {
                s.onDestroy();
            }
            changed = true;
        }
        return changed;
    }

    private void startActivity(Intent intent, int requestCode, Entry requester) {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && !mStack.isEmpty()) {
            // the system's permission dialog: the user allows what the app asks for
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(mApp).grantPermissions(names);
            top().onRequestPermissionsResult(requestCode, names, new int[names.length]);
            System.out.println("~ permissions allowed: " + String.join(", ", names));
            return;
        }
        if (info == null || info.activityInfo == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("~ outside activity not started: " + intent);
            return;
        }
        String name = info.activityInfo.name;
        intent.setComponent(new ComponentName(mApp.getPackageName(), name));
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                destroy(mStack.remove(mStack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            int found = -1;
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().getClass().getName().equals(name)) {
                    found = i;
                    break;
                }
            }
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (found >= 0 && (clearTop || found == mStack.size() - 1)) {
                while (mStack.size() > found + 1) {
                    destroy(mStack.remove(mStack.size() - 1));
                }
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    Entry e = mStack.get(found);
                    e.controller.pause().newIntent(intent).resume();
                    System.out.println("~ new intent to " + name);
                    return;
                }
                destroy(mStack.remove(found));
            }
        }
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).controller.pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            Entry entry = new Entry(c, requestCode, requester);
            mStack.add(entry);
            System.out.println("~ start " + name + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
            c.setup();
            c.visible();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < mStack.size() - 1; i++) {
            Activity below = mStack.get(i).get();
            if (!below.isFinishing() && !below.isDestroyed()) {
                try {
                    mStack.get(i).controller.stop();
                } catch (Throwable ignored) {
                    // already stopped
                }
            }
        }
    }

    private void finishEntry(int index) {
        Entry e = mStack.remove(index);
        Activity finished = e.get();
        System.out.println("~ finish " + finished.getClass().getName());
        destroy(e);
        // the result goes to the activity that asked for it, wherever it stands in the stack
        Entry requester = e.requester != null ? e.requester : (index > 0 && index == mStack.size() ? mStack.get(index - 1) : null);
        if (e.requestCode >= 0 && requester != null && mStack.contains(requester)) {
            ShadowActivity shadow = shadowOf(finished);
            shadowOf(requester.get()).callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (index == mStack.size() && !mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).controller.restart().resume();
        }
    }

    private void destroy(Entry e) {
        try {
            Activity a = e.get();
            if (!a.isDestroyed()) {
                e.controller.pause().stop().destroy();
            }
        } catch (Throwable t) {
            System.out.println("! while closing " + e.get().getClass().getName() + ": " + t);
        }
    }

    private ComponentName resolveService(Intent intent) {
        ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /**
     * Creates the service once (sharing the instance with Robolectric's real binding, so a
     * service both started and bound is one object) and delivers the start command.
     */
    private void startService(Intent intent) {
        ComponentName cn = resolveService(intent);
        if (cn == null || !mApp.getPackageName().equals(cn.getPackageName())) {
            System.out.println("~ outside service not started: " + intent);
            return;
        }
        Service service = mServices.get(cn);
        try {
            if (service == null) {
                Map<ComponentName, Object> records = boundRecords();
                Object record = records.get(cn);
                if (record != null) {
                    service = (Service) field(record, "service");
                }
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
                    service = Robolectric.buildService(cls, new Intent().setComponent(cn)).create().get();
                    if (record == null) {
                        Constructor<?> ctor = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord")
                                .getDeclaredConstructor(ComponentName.class);
                        ctor.setAccessible(true);
                        record = ctor.newInstance(cn);
                        records.put(cn, record);
                    }
                    Field f = record.getClass().getDeclaredField("service");
                    f.setAccessible(true);
                    f.set(record, service);
                }
                mServices.put(cn, service);
                System.out.println("~ service " + cn.getShortClassName());
            }
            service.onStartCommand(intent, 0, ++mStartId);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + cn, e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<ComponentName, Object> boundRecords() throws Exception {
        Object instrumentation = shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        Object real = field(instrumentation, "realBoundServices");
        return (Map<ComponentName, Object>) field(real, "records");
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ---------------------------------------------------------------- output

    private Dialog shownDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    private View rootView() {
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private void report(String step) {
        if (mStack.isEmpty()) {
            System.out.println("= no activity (the app closed)");
            return;
        }
        Activity a = top();
        System.out.println("= activity: " + a.getClass().getName());
        if (a instanceof FragmentActivity) {
            List<String> names = new ArrayList<>();
            fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), names);
            if (!names.isEmpty()) {
                System.out.println("  fragments: " + String.join(", ", names));
            }
        }
        Menu menu = shadowOf(a).getOptionsMenu();
        androidx.appcompat.widget.Toolbar toolbar = toolbar(a.getWindow().getDecorView());
        if (toolbar != null && toolbar.getMenu().size() > 0) {
            menu = toolbar.getMenu();
        }
        if (menu != null) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    items.add(name(item.getItemId()) + (item.getTitle() != null ? "(" + item.getTitle() + ")" : ""));
                }
            }
            if (!items.isEmpty()) {
                System.out.println("  menu: " + String.join(", ", items));
            }
        }
        List<String> texts = new ArrayList<>();
        texts(a.getWindow().getDecorView(), texts);
        System.out.println("  texts: " + String.join(" | ", texts));
        Dialog dialog = shownDialog();
        if (dialog != null) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("  dialog " + dialog.getClass().getSimpleName() + ": " + String.join(" | ", dialogTexts));
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > mToastCount) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            mToastCount = toasts;
        }
    }

    private static androidx.appcompat.widget.Toolbar toolbar(View v) {
        if (v instanceof androidx.appcompat.widget.Toolbar && v.isShown()) {
            return (androidx.appcompat.widget.Toolbar) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                androidx.appcompat.widget.Toolbar t = toolbar(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void fragments(List<Fragment> list, List<String> out) {
        for (Fragment f : list) {
            if (f.isVisible()) {
                out.add(f.getClass().getSimpleName());
                fragments(f.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString().replace('\n', ' '));
            } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
                out.add("[" + ((EditText) v).getHint() + "]");
            }
        } else if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            out.add("<" + v.getContentDescription() + ">");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }

    private String name(int id) {
        try {
            return id == View.NO_ID ? "-" : mApp.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " #" + name(v.getId())
                + (v.isShown() ? "" : " (hidden)") + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private void shot(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x66, 0, 0, 0);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File out = new File(file);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  shot: " + out.getAbsolutePath());
    }

    // ---------------------------------------------------------------- data folder

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else {
                    Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
