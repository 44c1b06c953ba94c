/*
 * Runs the app without a device under Robolectric and drives it from a script of text commands.
 * run restores the saved data folders into Robolectric's temp directory and launches the launcher
 * activity. For each script line it calls command, idles, calls settle and then report. mStack
 * mirrors the back stack with the top entry last. follow pulls the activity and service starts and
 * stops that the app queued on the shadow Application: startActivity pushes entries, finishEntry
 * pops them and hands results back, using the request codes the Requests shadow recorded.
 * startService keeps one instance per component in mServices, shared with Robolectric's real
 * bound-service records. When input ends, the stack is paused and stopped and the temp data is
 * copied back to the saved folder.
 */
package com.zendavel.qmusic.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.audioplayer.PlaybackControlsTest;
import com.zendavel.qmusic.audioplayer.PlayerHost;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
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
        shadows = {PlayerHost.Retriever.class, PlayerHost.Audio.class, PlayerHost.Binding.class, PlayerHost.Alarms.class,
                AppDriver.Requests.class})
public class AppDriver {

    // Name of the app's data folder under Robolectric's temp directory. Its parent also holds
    // external-files, and both are saved between runs.
    private static final String DATA_DIR = "com.zendavel.qmusic-dataDir";

    // Bottom of the back stack first and top last; top() reads the last entry.
    private final List<Entry> mStack = new ArrayList<>();
    // Keyed by the resolved component, so a second start of the same service reaches the same
    // instance.
    private final Map<ComponentName, Service> mServices = new HashMap<>();
    private Application mApp;
    // How many toasts report has already printed, so that only a newer toast is shown.
    private int mToastCount;
    // Start id of the last onStartCommand: it counts up from 1 over all services.
    private int mStartId;

    /**
     * One activity of the back stack, with the request code it was started for (-1: none) and the
     * activity (and its part, e.g. a fragment's "who") that asked for its result.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        /**
         * -1 when the activity was started without asking for a result.
         */
        int requestCode;
        /**
         * Null when no activity on the stack asked for the result.
         */
        Entry requester;
        /**
         * Null when the activity itself asked; otherwise the part's id, passed back when the
         * result is dispatched.
         */
        String who;
        Entry(ActivityController<? extends Activity> controller, int requestCode, Entry requester, String who) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.requester = requester;
            this.who = who;
        }
        Activity get() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        // Set before anything binds, so Robolectric creates real bound services; startService
        // relies on their record map.
        System.setProperty("robolectric.bindRealServices", "true");
        // what a device's media framework knows of a stream: its length (PlayerHost)
        PlayerHost.install();
        // driver.data defaults to "run-data", relative to the working directory and made absolute.
        Path persisted = Paths.get(System.getProperty("driver.data", "run-data")).toAbsolutePath();
        // createIfNotExists makes sure the folder exists, so its parent is the temp root that
        // holds both saved folders.
        Path tempRoot = RuntimeEnvironment.getTempDirectory().createIfNotExists(DATA_DIR).getParent();
        // The app is loaded lazily and first touched by getApplication below. Copying here lets
        // the app find the last run's data on its first start.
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
        // The usable bytes are turned into blocks and capped at Integer.MAX_VALUE because
        // registerStats takes ints. The same free, available and total counts are given to the
        // shared storage and to the temp root, where the app's own files live.
        ShadowStatFs.registerStats(storage.toFile(), blocks, blocks, blocks);
        ShadowStatFs.registerStats(tempRoot.toFile(), blocks, blocks, blocks);
        mApp = RuntimeEnvironment.getApplication();
        try {
            // The package's launch intent, with the launcher category added as a home screen sends
            // it.
            Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            // -1 and two nulls: the first activity has no request code and no requester.
            startActivity(launch, -1, null, null);
            // Runs what the launch posted and follows any activity or service started during it
            // before the first report.
            settle();
            report("start");
            String script = System.getProperty("driver.script", "");
            // An empty property or "-" reads commands from stdin; anything else is a script file
            // path.
            try (BufferedReader in = script.isEmpty() || script.equals("-")
                    ? new BufferedReader(new InputStreamReader(System.in))
                    : new BufferedReader(new FileReader(script))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    // Blank lines and lines starting with # are skipped silently, with no report.
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    System.out.println("> " + line);
                    try {
                        command(line);
                    } catch (Throwable t) {
                        // Any failure of one command, the app's included, is printed with "!" and
                        // the run goes on to the next line; the report still follows.
                        System.out.println("! " + t);
                        t.printStackTrace(System.out);
                    }
                    // An idle command has already advanced the clock as asked, so no extra wait is
                    // added after it.
                    if (!line.startsWith("idle")) {
                        // lets the command's animations (page scrolls, dialogs) finish
                        idle(600);
                    }
                    settle();
                    report(line);
                }
            }
        } finally {
            // Pausing and stopping every remaining activity gives the app its onPause and onStop
            // before the data is copied out.
            for (Entry e : mStack) {
                try {
                    e.controller.pause().stop();
                } catch (Throwable ignored) {
                    // the app's own error; the data is saved below anyway
                }
            }
            // Runs what those callbacks posted, such as pending writes, before copying.
            shadowOf(Looper.getMainLooper()).idle();
            // The saved folders are deleted first, so files the app removed during the run do not
            // come back, since copyTree only adds and overwrites.
            deleteTree(persisted.resolve(DATA_DIR));
            deleteTree(persisted.resolve("external-files"));
            copyTree(tempRoot.resolve(DATA_DIR), persisted.resolve(DATA_DIR));
            copyTree(tempRoot.resolve("external-files"), persisted.resolve("external-files"));
        }
    }

    // ---------------------------------------------------------------- commands

    private void command(String line) throws Exception {
        // Splits off the command word: "type search hello world" gives parts[0] "type" and arg
        // "search hello world", and type later splits arg into the id "search" and the text "hello
        // world".
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "click":
                click(find(arg));
                break;
            case "longclick":
                // A long click needs a view that takes long clicks, so clickable() also accepts
                // isLongClickable ancestors, unlike click().
                clickable(find(arg)).performLongClick();
                break;
            case "type": {
                // type <view-id-name|*> <text>: "*" is the first shown edit field (one a dialog
                // made without an id)
                String[] a = arg.split("\\s+", 2);
                // A dialog's field often has no id name, hence "*" for the first shown EditText
                // under the dialog or activity root.
                View v = "*".equals(a[0]) ? firstOf(rootView(), EditText.class) : find(a[0]);
                ((EditText) v).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "menu": {
                Activity top = top();
                int id = idOf(arg);
                // clickMenuItem returns false when no menu item with that id handles the click;
                // this is printed rather than thrown, so the report still follows.
                if (!shadowOf(top).clickMenuItem(id)) {
                    System.out.println("! menu item " + arg + " not handled");
                }
                break;
            }
            case "back": {
                // A shown dialog takes back first, as on a device; only without one does the
                // activity get it.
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
                // Mode 0 is MODE_PRIVATE. commit writes before returning, so the next command
                // already sees the value.
                android.content.SharedPreferences.Editor editor = mApp.getSharedPreferences(a[0], 0).edit();
                // A missing value becomes "": a string setting is stored empty, while int and long
                // parsing throws and is reported by run's catch.
                String value = a.length > 3 ? a[3] : "";
                // Any type word other than int, long or bool is stored as a string.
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
                // Keeps only the action bits of imeOptions. An unspecified action (0) is sent as
                // DONE, so a plain field still gets an action.
                int action = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "pick": {
                // pick <spinner-id-name> <choice text>: chooses a spinner's entry;
                // pick <rating-bar-id-name> <stars>: sets a rating bar as a finger would
                String[] a = arg.split("\\s+", 2);
                // A rating bar is set directly from the parsed float; any other view is taken to
                // be an AdapterView such as a spinner.
                if (find(a[0]) instanceof android.widget.RatingBar) {
                    android.widget.RatingBar bar = (android.widget.RatingBar) find(a[0]);
                    bar.setRating(Float.parseFloat(a[1]));
                    break;
                }
                android.widget.AdapterView<?> spinner = (android.widget.AdapterView<?>) find(a[0]);
                // Each entry is compared through String.valueOf. Every match is selected in turn,
                // so with duplicate texts the last one stays selected.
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
                // The two sides are split on a ">" with whitespace around it, as in "Song A > Song
                // B"; each side is found by id or text.
                drag(find(a[0]), find(a[1]));
                break;
            }
            case "seek": {
                // seek <seek-bar-id-name> <value>: drags the bar's thumb to that value
                String[] a = arg.split("\\s+", 2);
                // The value is in the bar's own units between getMin and getMax, not pixels.
                seek((android.widget.AbsSeekBar) find(a[0]), Integer.parseInt(a[1]));
                break;
            }
            case "notification":
                notification(arg);
                break;
            case "key":
                key(arg);
                break;
            case "noisy":
                // headphones unplugged: the system's broadcast that audio becomes noisy
                mApp.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                break;
            case "auto":
                auto(arg);
                break;
            case "idle":
                // Without an argument, idles 1000 ms of app time.
                idle(arg.isEmpty() ? 1000 : Long.parseLong(arg));
                break;
            case "shot":
                shot(arg.isEmpty() ? "screen.png" : arg);
                break;
            case "dump":
                dump(rootView(), "");
                break;
            default:
                // An unknown word is printed rather than thrown, and the run reports and goes on.
                System.out.println("! unknown command: " + parts[0]);
        }
    }

    // For each watch node, how many of its received messages are already printed, so each "device
    // watch" prints only the new ones.
    private final Map<String, Integer> mWatchSeen = new HashMap<>();
    // Data items already printed; new items are told apart with contains, which uses the items'
    // equals.
    private final List<com.google.android.gms.wearable.DataItem> mWatchItems = new ArrayList<>();

    /**
     * Devices of the host's network: "cast <name>" puts a Chromecast on it; "watch <node> [<path>
     * [<text>]]" connects a watch (which sends the phone that message), then prints what the phone
     * has sent the watch since: messages and data items.
     */
    private void device(String arg) throws InterruptedException {
        // At most four parts, so the message text after the path may contain spaces.
        String[] a = arg.split("\\s+", 4);
        if (a[0].equals("cast") && a.length > 1) {
            // substring(4) drops "cast", keeping spaces in the name: "cast Living Room TV" adds
            // "Living Room TV".
            com.google.android.gms.cast.SimulatedCastNetwork.addDevice(mApp, arg.substring(4).trim());
        } else if (a[0].equals("watch") && a.length > 1) {
            // The node id is also used as its display name.
            com.google.android.gms.wearable.SimulatedWearNetwork.connectNode(mApp, a[1], a[1]);
            if (a.length > 2) {
                com.google.android.gms.wearable.SimulatedWearNetwork.sendToPhone(mApp, a[1], a[2], (a.length > 3 ? a[3] : "").getBytes());
            }
            // Gives the app one second of app time to answer before the sent messages are read.
            idle(1000);
            List<com.google.android.gms.wearable.MessageEvent> sent = com.google.android.gms.wearable.SimulatedWearNetwork.messagesSentTo(a[1]);
            // Starts after the last printed message: with 2 already seen and 5 sent, messages 3 to
            // 5 are printed.
            for (int i = mWatchSeen.getOrDefault(a[1], 0); i < sent.size(); i++) {
                System.out.println("  watch got " + sent.get(i).getPath() + " " + new String(sent.get(i).getData()));
            }
            mWatchSeen.put(a[1], sent.size());
            for (com.google.android.gms.wearable.DataItem item : com.google.android.gms.wearable.SimulatedWearNetwork.dataItems()) {
                if (!mWatchItems.contains(item)) {
                    mWatchItems.add(item);
                    String map = com.google.android.gms.wearable.DataMap.fromByteArray(item.getData()).toString();
                    // Long data maps are cut to their first 300 chars and marked with "…".
                    System.out.println("  watch data " + item.getUri().getPath() + " " + (map.length() > 300 ? map.substring(0, 300) + "…" : map));
                }
            }
        } else {
            System.out.println("! device cast <name> | device watch <node> [<path> [<text>]]");
        }
    }

    /**
     * The app's notifications: with no argument lists them (their texts and buttons); "<n|text>"
     * taps the n-th (or the one showing the text), "<n|text> <button>" taps its button (its view
     * id name or the name's last part, e.g. next), "<n|text> clear" swipes it away.
     */
    private void notification(String arg) throws Exception {
        // Splits only before the last word: "Now playing next" gives ["Now playing", "next"], and
        // a single word gives one element.
        String[] a = arg.split("\\s+(?=\\S+$)");
        android.app.NotificationManager manager = mApp.getSystemService(android.app.NotificationManager.class);
        android.service.notification.StatusBarNotification[] shown = manager.getActiveNotifications();
        for (int i = 0; i < shown.length; i++) {
            android.app.Notification n = shown[i].getNotification();
            List<String> texts = new ArrayList<>();
            Map<String, View> buttons = new java.util.LinkedHashMap<>();
            // Only a custom content view is inflated to read texts and buttons. A notification
            // without one has none, so it can be tapped or cleared but not matched by text.
            if (n.contentView != null) {
                parts(n.contentView.apply(mApp, new android.widget.FrameLayout(mApp)), texts, buttons);
            }
            // Without an argument every notification is listed and none is acted on.
            if (arg.isEmpty()) {
                System.out.println("  notification " + (i + 1) + " (" + n.getChannelId() + "): " + String.join(" | ", texts)
                        + "  buttons: " + String.join(", ", buttons.keySet()));
                continue;
            }
            // Matched by its 1-based number, by the text before the last word, or by the whole
            // argument when that is itself a shown text such as a title with spaces.
            if (!a[0].equals(String.valueOf(i + 1)) && !texts.contains(a[0]) && !texts.contains(arg)) {
                continue;
            }
            // When the whole argument is a shown text, the notification itself is tapped and the
            // last word is not read as a button.
            String button = texts.contains(arg) || a.length < 2 ? null : a[1];
            // Ongoing or no-clear notifications cannot be swiped away on a device, so "clear"
            // leaves them in place.
            boolean ongoing = (n.flags & (android.app.Notification.FLAG_ONGOING_EVENT | android.app.Notification.FLAG_NO_CLEAR)) != 0;
            if (button == null || button.equals("clear")) {
                // A tap sends the content intent and "clear" sends the delete intent; either may
                // be absent.
                android.app.PendingIntent tap = button == null ? n.contentIntent : n.deleteIntent;
                if (tap != null) {
                    tap.send();
                }
                // A tap removes the notification only with FLAG_AUTO_CANCEL; a clear removes it
                // unless it is ongoing.
                if (button == null ? (n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0 : !ongoing) {
                    manager.cancel(shown[i].getTag(), shown[i].getId());
                }
                return;
            }
            for (Map.Entry<String, View> b : buttons.entrySet()) {
                // A button matches by its full id name or by the part after its last "_", so
                // "next" finds an id ending in "_next".
                if (b.getKey().equals(button) || b.getKey().endsWith("_" + button)) {
                    b.getValue().performClick();
                    return;
                }
            }
            // The notification matched but has no such button.
            throw new IllegalArgumentException("notification " + (i + 1) + " has no button " + button);
        }
        // Nothing matched an argument that was given.
        if (!arg.isEmpty()) {
            throw new IllegalArgumentException("no notification " + arg);
        }
    }

    /** The shown texts and the buttons (by id name) of a notification's content. */
    private void parts(View v, List<String> texts, Map<String, View> buttons) {
        // A view that is invisible or gone hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        // Any view with a click listener counts as a button, keyed by its id name. A later view
        // with the same id replaces an earlier one, and views with no id share the key "-".
        if (v.hasOnClickListeners()) {
            buttons.put(name(v.getId()), v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            parts(((ViewGroup) v).getChildAt(i), texts, buttons);
        }
    }

    /**
     * A media key pressed and let go as a headset sends it (play_pause, play, pause, next,
     * previous, stop): to the app's active media session, else to its media button receiver.
     */
    private void key(String arg) throws Exception {
        // "play_pause" becomes KEYCODE_MEDIA_PLAY_PAUSE. A name with no such constant gives
        // KEYCODE_UNKNOWN and is refused.
        int code = KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + arg.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("key play_pause|play|pause|next|previous|stop");
        }
        android.support.v4.media.session.MediaSessionCompat session = MediaSessionHelper.getInstance().getMediaSession();
        long now = android.os.SystemClock.uptimeMillis();
        // A press and a release with the same event time, as one headset button press sends them.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, code, 0));
            // With an active session the event goes straight to the session's callback; otherwise
            // it goes as a broadcast.
            if (session != null && session.isActive()) {
                PlaybackControlsTest.sessionCallback().onMediaButtonEvent(button);
            } else {
                // setPackage limits the broadcast to this app's receivers.
                mApp.sendBroadcast(button.setPackage(mApp.getPackageName()));
            }
        }
    }

    // Connected on the first "auto" command and reused by later ones.
    private android.support.v4.media.MediaBrowserCompat mCar;
    // Title to media id from every listing printed so far, so later commands can name an item by
    // the title they showed.
    private final Map<String, String> mCarIds = new HashMap<>();

    /**
     * Android Auto: connects to the app's media browser service as a car does; "auto [<media id or
     * title>]" lists the children of the root (or of that item), "auto play <media id or title>"
     * plays it through the media session.
     */
    private void auto(String arg) throws Exception {
        if (mCar == null) {
            // The app's service that answers the media browser action is the one a car connects
            // to.
            ResolveInfo info = mApp.getPackageManager().resolveService(
                    new Intent("android.media.browse.MediaBrowserService").setPackage(mApp.getPackageName()), 0);
            mCar = new android.support.v4.media.MediaBrowserCompat(mApp, new ComponentName(mApp, info.serviceInfo.name),
                    new android.support.v4.media.MediaBrowserCompat.ConnectionCallback(), null);
            mCar.connect();
            // Waits up to 500 steps of 20 ms, ten seconds of app time, for the connection.
            for (int i = 0; i < 500 && !mCar.isConnected(); i++) {
                idle(20);
            }
        }
        if (arg.startsWith("play ")) {
            String item = arg.substring(5).trim();
            // A title seen in a listing is turned into its media id; anything else is used as an
            // id as given.
            PlaybackControlsTest.sessionCallback().onPlayFromMediaId(mCarIds.getOrDefault(item, item), null);
            return;
        }
        // No argument lists the root; otherwise a known title or a raw media id.
        String parent = arg.isEmpty() ? mCar.getRoot() : mCarIds.getOrDefault(arg, arg);
        List<List<android.support.v4.media.MediaBrowserCompat.MediaItem>> got = new ArrayList<>();
        mCar.subscribe(parent, new android.support.v4.media.MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<android.support.v4.media.MediaBrowserCompat.MediaItem> children) {
                got.add(children);
            }
        });
        // Up to 1500 steps of 20 ms, thirty seconds of app time, for the children to load.
        for (int i = 0; i < 1500 && got.isEmpty(); i++) {
            idle(20);
        }
        // Unsubscribing keeps this one-time listing from getting later updates, and a new listing
        // starts with a fresh subscription.
        mCar.unsubscribe(parent);
        if (got.isEmpty() || got.get(0).isEmpty()) {
            System.out.println("  car: no items");
        }
        // Only the first delivery is printed; nothing loaded prints "no items".
        for (android.support.v4.media.MediaBrowserCompat.MediaItem item : got.isEmpty() ? List.<android.support.v4.media.MediaBrowserCompat.MediaItem>of() : got.get(0)) {
            String title = String.valueOf(item.getDescription().getTitle());
            mCarIds.put(title, item.getMediaId());
            System.out.println("  car: " + title + " [" + item.getMediaId() + "]" + (item.isBrowsable() ? " (browsable)" : "") + (item.isPlayable() ? " (playable)" : ""));
        }
    }

    /** Touches the seek bar's thumb, drags it in steps to where the value lies and lifts, as a finger does. */
    private void seek(android.widget.AbsSeekBar bar, int value) throws InterruptedException {
        View root = rootView();
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The thumb's x is the track's left edge plus its share of the range. With a 300 px track,
        // min 0, max 100 and progress 20, from is left + padding + 60, and a value of 50 gives to
        // = left + padding + 150.
        float from = at[0] + bar.getPaddingLeft() + width * (bar.getProgress() - bar.getMin()) / (bar.getMax() - bar.getMin());
        float to = at[0] + bar.getPaddingLeft() + width * (value - bar.getMin()) / (bar.getMax() - bar.getMin());
        // The touch runs through the bar's vertical middle.
        float y = at[1] + bar.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        touch(root, down, android.view.MotionEvent.ACTION_DOWN, from, y);
        // Ten moves 20 ms of app time apart, so listeners see a drag rather than a jump.
        for (int step = 1; step <= 10; step++) {
            idle(20);
            touch(root, down, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * step / 10f, y);
        }
        touch(root, down, android.view.MotionEvent.ACTION_UP, to, y);
        // Prints the progress the bar ended at, which may differ from the value asked for.
        System.out.println("  seek bar: " + bar.getProgress() + " of " + bar.getMin() + ".." + bar.getMax());
    }

    /** Advances the clock in small steps, giving the app's real threads (network) real time. */
    private void idle(long ms) throws InterruptedException {
        // Advances in 20 ms steps, so a time that is not a multiple of 20 rounds up: 30 ms takes
        // two steps, 40 ms.
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            frame();
            // Ten real milliseconds per step let the app's own threads get on; idle(1000)
            // therefore takes at least half a real second.
            Thread.sleep(10);
            // Activities and services started during the wait join the stack at once rather than
            // after it.
            follow();
        }
    }

    /**
     * Draws the screen as a device does each frame (recorded, not turned into pixels, over the
     * whole window, so that no view is passed over as outside the canvas): views that animate in
     * their draw pass (a drawer sliding, a pager's scroller) move on.
     */
    private void frame() {
        // top() throws on an empty stack, so nothing is drawn once the app has closed.
        if (!mStack.isEmpty()) {
            frame(top().getWindow().getDecorView());
        }
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            frame(dialog.getWindow().getDecorView());
        }
    }

    private static void frame(View window) {
        android.graphics.Picture picture = new android.graphics.Picture();
        // At least 1×1, so a window not yet laid out still gets a canvas.
        window.draw(picture.beginRecording(Math.max(1, window.getWidth()), Math.max(1, window.getHeight())));
        picture.endRecording();
    }

    /** Touches the drag handle of the row holding from, moves it in steps onto the row holding to and lifts. */
    private void drag(View from, View to) throws InterruptedException {
        View root = top().getWindow().getDecorView();
        // The row's drag handle is touched when it is shown; otherwise the dragged view's own
        // center is.
        View handle = rowOf(from).findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_drag);
        int[] start = centerOf(handle != null && handle.isShown() ? handle : from);
        int[] end = centerOf(rowOf(to));
        long down = android.os.SystemClock.uptimeMillis();
        touch(root, down, android.view.MotionEvent.ACTION_DOWN, start[0], start[1]);
        // Twenty moves 20 ms of app time apart. There is a pause before lifting, and 500 ms after
        // it for the drop to settle.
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
        // Every event of one gesture carries the same down time, with metaState 0.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first shown view of the class under v. */
    private static View firstOf(View v, Class<?> cls) {
        if (!shown(v)) {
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
        // Climbs until the parent is a RecyclerView. Outside any list, the view under the window's
        // root is returned.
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
        // The key is tried as an id name in the app's package, then among the platform's ids.
        int id = mApp.getResources().getIdentifier(key, "id", mApp.getPackageName());
        if (id == 0) {
            id = mApp.getResources().getIdentifier(key, "id", "android");
        }
        // An id whose view is not on screen falls through to the text search.
        if (id != 0) {
            View v = findShownById(root, id);
            if (v != null) {
                return v;
            }
        }
        View v = scrollTo(root, key, 1);
        // "<text> <n>": the n-th (1-based) of the shown views with that text
        java.util.regex.Matcher indexed = java.util.regex.Pattern.compile("(.+)\\s+(\\d+)").matcher(key);
        // "Play 2" means the second shown "Play". It is tried only after the whole key fails as a
        // text, so texts ending in a number still match as written.
        if (v == null && indexed.matches()) {
            v = scrollTo(root, indexed.group(1), Integer.parseInt(indexed.group(2)));
        }
        if (v == null) {
            throw new IllegalArgumentException("no view shown with id or text '" + key + "'");
        }
        return v;
    }

    /** The n-th shown view with the text; not on screen: the shown lists are scrolled down (then up) to it, as a user would. */
    private static View scrollTo(View root, String text, int n) {
        View v = findByText(root, text, n);
        List<View> lists = new ArrayList<>();
        collectLists(root, lists);
        for (View list : lists) {
            for (int direction : new int[] {1, -1}) {
                // Each list is scrolled down by up to 20 half-heights, then up the same way, until
                // the view appears. Half a height per scroll keeps rows from being skipped, and
                // max(1, ...) still moves a list of height 0. Lists searched earlier stay where
                // they were scrolled.
                for (int scrolls = 0; v == null && scrolls < 20 && list.canScrollVertically(direction); scrolls++) {
                    list.scrollBy(0, direction * Math.max(1, list.getHeight() / 2));
                    // The whole root is searched again, because the view may sit in another list
                    // than the one scrolled.
                    v = findByText(root, text, n);
                }
            }
        }
        return v;
    }

    /** On screen: shown and not outside its parents (e.g. a pager's page kept off screen). */
    private static boolean shown(View v) {
        // getGlobalVisibleRect is false when the view is clipped away entirely, as for a pager
        // page held off screen.
        return v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static void collectLists(View v, List<View> lists) {
        if (!shown(v)) {
            return;
        }
        // Only RecyclerViews and ScrollViews are scrolled in search of a text.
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
        if (!shown(v)) {
            return null;
        }
        if (v.getId() == id) {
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

    /** The n-th (1-based) shown view with this text, else with this content description. */
    private static View findByText(View v, String text, int n) {
        // Texts are searched first; content descriptions only when no view shows the text, each
        // with its own count.
        View found = findShown(v, text, false, new int[] {n});
        return found != null ? found : findShown(v, text, true, new int[] {n});
    }

    private static View findShown(View v, String text, boolean byDescription, int[] n) {
        if (!shown(v)) {
            return null;
        }
        CharSequence seen = byDescription ? v.getContentDescription() : v instanceof TextView ? ((TextView) v).getText() : null;
        // n is one array shared by the whole walk, with parents checked before their children. For
        // n = 2, the first match lowers it to 1 and the second to 0, which returns that view.
        if (seen != null && text.contentEquals(seen) && --n[0] == 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShown(g.getChildAt(i), text, byDescription, n);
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
        // Walks from the view towards the root and clicks the first view that is clickable or has
        // a click listener.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.hasOnClickListeners()) {
                p.performClick();
                return;
            }
            // A plain row inside an AdapterView, such as a dialog's choice list, is clicked
            // through the list so its item listener gets the position and id.
            if (p.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Reached only when no view up to the root matched.
        v.performClick();
    }

    /** The view itself when it takes clicks, else its nearest ancestor that does. */
    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            // Long-clickable views count too, because the caller sends a long click.
            if (p.isClickable() || p.isLongClickable() || p.hasOnClickListeners()) {
                return p;
            }
        }
        return v;
    }

    private int idOf(String name) {
        // A number string is used as the id itself.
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
        // At most 50 rounds; it stops at the first round in which follow changes nothing.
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
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            // Looked up by identity: a request is found only when the queued intent is the same
            // object Requests recorded, and removing it keeps the map from growing.
            Requests.Request r = Requests.ASKED.remove(next);
            Entry requester = null;
            for (Entry e : mStack) {
                // A requester counts only when a result was asked for (code >= 0) and the asking
                // activity is still on the stack.
                if (r != null && r.code >= 0 && e.get() == r.activity) {
                    requester = e;
                }
            }
            try {
                startActivity(next, requester == null ? -1 : r.code, requester, requester == null ? null : r.who);
            } catch (Throwable t) {
                // the app's own crash: reported, and the run goes on with the screens left
                System.out.println("! crash starting " + next.getComponent() + ": " + t);
                t.printStackTrace(System.out);
                // The entry was pushed before its setup ran, so a crash there leaves it on the
                // stack; it is found by its intent and taken off.
                for (int i = mStack.size() - 1; i >= 0; i--) {
                    if (mStack.get(i).get().getIntent() == next) {
                        mStack.remove(i);
                    }
                }
            }
            changed = true;
        }
        // Walks down from the top, so removing index i does not shift the entries still to be
        // checked.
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
            // Only services this driver started are destroyed here; an unknown stop just counts as
            // a change.
            Service s = mServices.remove(resolveService(next));
            if (s != null) {
                s.onDestroy();
            }
            changed = true;
        }
        return changed;
    }

    private void startActivity(Intent intent, int requestCode, Entry requester, String who) {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        // The permission request is answered in place: all names are granted, and an all-zero
        // array is PERMISSION_GRANTED for each.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && !mStack.isEmpty()) {
            // the system's permission dialog: the user allows what the app asks for
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(mApp).grantPermissions(names);
            (requester != null ? requester.get() : top()).onRequestPermissionsResult(requestCode, names, new int[names.length]);
            System.out.println("~ permissions allowed: " + String.join(", ", names));
            return;
        }
        // Activities of other packages, such as a browser or share sheet, are only printed, never
        // started.
        if (info == null || info.activityInfo == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("~ outside activity not started: " + intent);
            return;
        }
        String name = info.activityInfo.name;
        // The resolved class is set as the component, so the controller builds that exact
        // activity.
        intent.setComponent(new ComponentName(mApp.getPackageName(), name));
        int flags = intent.getFlags();
        // CLEAR_TASK destroys the whole stack, top first, before the new activity starts.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                destroy(mStack.remove(mStack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // The nearest existing instance of the same class, counted from the top.
            int found = -1;
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().getClass().getName().equals(name)) {
                    found = i;
                    break;
                }
            }
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            // CLEAR_TOP acts on any found instance; SINGLE_TOP alone acts only when that instance
            // is on top. Everything above the found instance is destroyed first.
            if (found >= 0 && (clearTop || found == mStack.size() - 1)) {
                while (mStack.size() > found + 1) {
                    destroy(mStack.remove(mStack.size() - 1));
                }
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    Entry e = mStack.get(found);
                    // SINGLE_TOP keeps the instance and delivers the intent to it through
                    // onNewIntent, between a pause and a resume, instead of starting another.
                    e.controller.pause().newIntent(intent).resume();
                    System.out.println("~ new intent to " + name);
                    return;
                }
                // CLEAR_TOP without SINGLE_TOP also replaces the found instance with a fresh one.
                destroy(mStack.remove(found));
            }
        }
        if (!mStack.isEmpty()) {
            // The old top pauses before the new activity is created, as on a device.
            mStack.get(mStack.size() - 1).controller.pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            Entry entry = new Entry(c, requestCode, requester, who);
            // Pushed before setup, so a crash during setup can be undone in follow by finding the
            // entry through its intent.
            mStack.add(entry);
            System.out.println("~ start " + name + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
            c.setup();
            c.visible();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Once the new top is visible, every live activity below it is stopped; a controller that
        // has already stopped may throw, which is ignored.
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
        // The finished activity is destroyed before its result is handed back.
        destroy(e);
        // the result goes to the activity (and its part) that asked for it, wherever it stands in the stack
        if (e.requestCode >= 0 && mStack.contains(e.requester)) {
            // The result goes to the requester through its part id, so a fragment that asked
            // receives it too.
            ShadowActivity shadow = shadowOf(finished);
            shadowOf(e.requester.get()).internalCallDispatchActivityResult(e.who, e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        // index equal to the new size means the top entry finished: the entry below is restarted
        // and resumed. A finish further down changes nothing on screen.
        if (index == mStack.size() && !mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).controller.restart().resume();
        }
    }

    /**
     * Notes which activity starts each activity, with its request code and part, as a device's
     * activity manager keeps them: Robolectric keeps one queue of them for the whole app.
     */
    @Implements(Instrumentation.class)
    public static class Requests extends ShadowInstrumentation {
        /**
         * An identity map, so two equal intents stay separate entries. It is synchronized because
         * any thread that starts an activity reaches execStartActivity.
         */
        static final Map<Intent, Request> ASKED = Collections.synchronizedMap(new IdentityHashMap<>());

        static final class Request {
            final Activity activity;
            final String who;
            final int code;
            Request(Context activity, String who, int code) {
                // A start from a non-activity context records no activity, so follow finds no
                // requester for it.
                this.activity = activity instanceof Activity ? (Activity) activity : null;
                this.who = who;
                this.code = code;
            }
        }

        /** From an activity (who and target are the activity) or from its part (target names it). */
        @Implementation
        protected ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target, Intent intent, int code, Bundle options) {
            // The activity form records no part id; the string form below records the part's
            // target name.
            ASKED.put(intent, new Request(who, null, code));
            // super still queues the intent as usual, which follow then reads through
            // getNextStartedActivity.
            return super.execStartActivity(who, thread, token, target, intent, code, options);
        }

        @Implementation
        protected ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, String target, Intent intent, int code, Bundle options) {
            ASKED.put(intent, new Request(who, target, code));
            return super.execStartActivity(who, thread, token, target, intent, code, options);
        }
    }

    private void destroy(Entry e) {
        try {
            Activity a = e.get();
            // An activity that is already destroyed is left alone; any failure while closing is
            // printed rather than thrown.
            if (!a.isDestroyed()) {
                e.controller.pause().stop().destroy();
            }
        } catch (Throwable t) {
            System.out.println("! while closing " + e.get().getClass().getName() + ": " + t);
        }
    }

    private ComponentName resolveService(Intent intent) {
        ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
        // Null when no service matches the intent; callers treat that as a service outside the
        // app.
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
                // A service bound before it is started already lives in Robolectric's real
                // bound-service records, and that instance is reused.
                Map<ComponentName, Object> records = boundRecords();
                Object record = records.get(cn);
                if (record != null) {
                    service = (Service) field(record, "service");
                }
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
                    // Built and created once; later starts only get another onStartCommand.
                    service = Robolectric.buildService(cls, new Intent().setComponent(cn)).create().get();
                    if (record == null) {
                        // Without a record, one is made through reflection on Robolectric's
                        // private record class and stored, so a later bind finds this same
                        // instance.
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
            // Flags 0, with a start id that grows by one on each start of any service.
            service.onStartCommand(intent, 0, ++mStartId);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + cn, e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<ComponentName, Object> boundRecords() throws Exception {
        // The map is reached through Robolectric's instrumentation shadow and its
        // realBoundServices field, by field name.
        Object instrumentation = shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        Object real = field(instrumentation, "realBoundServices");
        return (Map<ComponentName, Object>) field(real, "records");
    }

    private static Object field(Object o, String name) throws Exception {
        // Searches the class and then each superclass, because the field may be declared higher
        // up.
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
        // Only the most recent dialog counts; if it has closed, any earlier dialog still showing
        // is not seen.
        return latest != null && latest.isShowing() ? latest : null;
    }

    private View rootView() {
        Dialog dialog = shownDialog();
        // A shown dialog is searched and clicked instead of the activity under it.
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
        // The shadow's options menu is used, unless a shown toolbar has items, in which case its
        // menu is listed instead.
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
                    // Each visible item is printed as its id name with its title in brackets,
                    // which is also the name "menu" accepts.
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
        // Compared with the count already reported: only the latest toast's text is printed, even
        // when several were shown since.
        int toasts = ShadowToast.shownToastCount();
        if (toasts > mToastCount) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            mToastCount = toasts;
        }
    }

    private static androidx.appcompat.widget.Toolbar toolbar(View v) {
        // Returns the first shown toolbar in a depth-first walk.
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
            // Only visible fragments are listed, with their visible child fragments right after
            // them.
            if (f.isVisible()) {
                out.add(f.getClass().getSimpleName());
                fragments(f.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    private static void texts(View v, List<String> out) {
        if (!shown(v)) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                // Newlines become spaces so each text stays on one report line. An empty EditText
                // shows its hint in square brackets, and a non-text view with a description shows
                // it in angle brackets.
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
            // Views without an id print "-", and ids with no resource name print as numbers.
            return id == View.NO_ID ? "-" : mApp.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Unlike report, the dump lists hidden views too, marked "(hidden)".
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
            // Alpha 0x66 (102 of 255, about 40%) dims the screen, and the dialog is then drawn
            // centered over it.
            canvas.drawARGB(0x66, 0, 0, 0);
            canvas.save();
            // Centers the dialog: a 720×1280 window with a 600×400 dialog draws it at (60, 440).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File out = new File(file);
        // The parent folders of the output path are created as needed; a bare file name writes
        // into the working directory.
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
        // A source that is missing or not a directory copies nothing.
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> s = Files.walk(from)) {
            // walk yields each directory before its contents, so target directories exist before
            // files are copied into them.
            for (Path p : (Iterable<Path>) s::iterator) {
                // Resolving the relative path as a string lets the source and target sit on
                // different file systems.
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else {
                    // Existing files are overwritten; files found only in the target are left,
                    // which is why run deletes the target first.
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
            // Reverse order puts children before their parents: a/b/c.txt goes before a/b, which
            // goes before a, so each directory is empty when deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
