/*
 * Keeps one shared list of playback-output choices and keeps the list view, adapter and fragment
 * that show it up to date. The choices are local streaming plus NAS audio outputs,
 * DLNA/AirPlay/Chromecast renderers and Bluetooth devices. Each public check method starts at most
 * one background thread per device group. That thread marks the group header as searching, queries
 * MusicStationAPI, rebuilds the group's rows in place under the list's lock, and posts a result
 * code to resultHandler. On the main looper the handler clears the searching mark and forwards the
 * bare code to every registered listener. The UI objects exist only after the UI-thread work
 * posted by newPopupWindow has run; until then the refresh methods return without effect.
 */
package com.zendavel.qmusic.multizone;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendavel.qmusic.audioplayer.AudioPlayerActivity;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used as a single shared instance held in sInstance. All device groups, cached results and UI
 * objects belong to that one object, whichever activity currently hosts it.
 */
public class MultiZoneManager {

    /**
     * Posts refreshes to the UI thread and hosts the fragment. getInstance replaces it, through
     * checkDeviceOutputPopupWindow, when it is called from a different activity.
     */
    private Activity mActivity = null;
    /**
     * Listeners that receive each forwarded result code. setCallbackHandler keeps at most one
     * entry per handler.
     */
    private List<Handler> mResultHandlerList = new ArrayList<Handler>();

    /**
     * Stays null until the first getInstance call that passes an activity, and again after
     * destroy.
     */
    private static MultiZoneManager sInstance = null;

    /**
     * Non-null while a check of that group is running. Each check method returns at once while its
     * field is set, and the worker clears the field as its last step. Both NAS variants share the
     * first field, so only one of them runs at a time; Bluetooth scan and history share the third.
     */
    private Thread mCheckMusicRemoteAudioDeviceThread = null;
    private Thread mCheckDmcDeviceThread = null;
    private Thread mCheckBluetoothDeviceThread = null;

    /**
     * Results of the last finished check for each group, written from worker threads.
     * initDeviceOutputPopupWindow reads them to choose between device rows and a "Device not
     * found" placeholder.
     */
    private boolean mMusicRemoteAudioDeviceExist = false;
    private boolean mDmcDeviceExist = false;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean mCanShowDeviceOutputMenu = false;

    private boolean mBluetoothDeviceExist = false;

    /**
     * Starts at 0, and resetOutputModeToStreaming sets it back to 0 when it selects the local
     * streaming row. Other values arrive only through setRenderDeviceOutputMode.
     */
    private int mOutputMode = 0;
    /**
     * Fetched lazily from CommonResource, both in initDeviceOutputPopupWindow and at the start of
     * each worker. While it is null, every can...Playback method returns false and every check
     * ends in its "not found" code.
     */
    private MusicStationAPI mMusicStationAPI = null;

    private PopupWindow mPopupWindowDeviceOutput = null;

    /**
     * The one list shown by both the adapter and the fragment, which are handed this same object.
     * Workers rebuild it by clearing and refilling it while holding its own monitor. Being
     * copy-on-write lets UI code iterate it during such a rebuild without failing.
     */
    private CopyOnWriteArrayList<DeviceOutputPopupItemModel> mPopupItems = new CopyOnWriteArrayList<DeviceOutputPopupItemModel>();

    private DeviceOutputAdapter mDeviceOutputAdapter = null;
    private ListView mListViewDeviceOutput = null;

    private ArrayList<QCL_RenderDeviceInfo> mNasAudioOutputDeviceList = new ArrayList<QCL_RenderDeviceInfo>();
    /**
     * Last nonempty DLNA result, reused when the initial list is built. It is emptied whenever a
     * DLNA check finds nothing or fails.
     */
    private ArrayList<QCL_RenderDeviceInfo> mRenderDeviceList = new ArrayList<QCL_RenderDeviceInfo>();
    /**
     * Last nonempty Bluetooth result from a scan or from the history query, reused by
     * initDeviceOutputPopupWindow. It is emptied when a Bluetooth query finds nothing or fails.
     */
    private ArrayList<QCL_BluetoothDeviceInfo> mBluetoothDeviceList = new ArrayList<QCL_BluetoothDeviceInfo>();

    private OutputDeviceInfo mOutputDeviceInfo = null;
    private ServerInfo mServerInfo = null;

    /**
     * Created on the UI thread by newPopupWindow. While it is null, switchMultizoneFragment does
     * nothing.
     */
    private MultiZoneFragment mMultiZoneFragment = null;

    /**
     * Host address and port handed to the adapter and fragment when newPopupWindow builds them.
     * Both default to empty strings.
     */
    public class ServerInfo {
        public String hostIp = "";
        public String hostPort = "";
    }

    /**
     * Built without an explicit Looper, so it delivers on the looper of the thread that created
     * the manager. Codes 1/2 end the NAS audio check, 3/4 the DLNA check and 8/9 the Bluetooth
     * check; the first code of each pair means devices were found. Any other code, such as 6 from
     * checkDeviceOutputPopupWindow, is only forwarded.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A message handled on any looper other than the main one is consumed silently.
            // Neither the searching mark is cleared nor are listeners told.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // a finished device check stops the searching indicator of its group
                switch (msg.what) {
                    case 1:
                    case 2:
                        updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "NAS Audio Output", true);
                        break;
                    case 3:
                    case 4:
                        updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "DLNA&Airplay", true);
                        break;
                    case 8:
                    case 9:
                        updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "Bluetooth", true);
                        break;
                }

                // Each listener gets only msg.what in a new empty message, not the original
                // message. Null entries are skipped.
                for (Handler handler : mResultHandlerList) {
                    if (handler != null) {
                        handler.sendEmptyMessage(msg.what);
                    }
                }
            }
            return true;
        }
    });

    /**
     * Registers the first listener before the list is built, so results of the first checks
     * already reach it. mActivity is set first so that later getInstance calls can compare against
     * it.
     */
    private MultiZoneManager(Activity parentActivity, Handler handler) {
        this.mActivity = parentActivity;
        setCallbackHandler(true, handler);
        initDeviceOutputPopupWindow(parentActivity);
    }

    /**
     * The first call builds the instance and its list. Later calls add the handler and run
     * checkDeviceOutputPopupWindow, which rebuilds the views if the activity changed and sends
     * code 6. The passed activity is not used otherwise once the instance exists.
     */
    public static MultiZoneManager getInstance(Activity parentActivity, Handler handler) {
        if (sInstance == null) {
            sInstance = new MultiZoneManager(parentActivity, handler);
        } else {
            sInstance.initDeviceOutputWindow(parentActivity, handler);
        }
        return sInstance;
    }

    /**
     * Returns null until getInstance has been called with an activity, and again after destroy.
     */
    public static MultiZoneManager getInstance() {
        return sInstance;
    }

    /**
     * Only drops the static reference. Threads, listeners and views stay with the old object, and
     * the next getInstance with an activity builds a fresh list from scratch.
     */
    public void destroy() {
        sInstance = null;
    }

    /**
     * Removing a handler that was never registered changes nothing.
     */
    public void release(Handler handler) {
        setCallbackHandler(false, handler);
    }

    public void clearActivity() {
        this.mActivity = null;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    public void setRenderDeviceOutputMode(int outputMode) {
        mOutputMode = outputMode;
    }

    public int getRenderDeviceOutputMode() {
        return mOutputMode;
    }

    public void setCanShowDeviceOutputMenu(boolean enable) {
        mCanShowDeviceOutputMenu = enable;
    }

    public boolean isCanShowDeviceOutputMenu() {
        return mCanShowDeviceOutputMenu;
    }

    /**
     * Starts a fresh check for each group the NAS reports as supported, then shows the fragment.
     * From the navigation drawer activity the fragment replaces the main container content; from
     * the audio player activity it is added on top; for any other activity nothing is shown. Both
     * branches cast the activity to QBU_Toolbar. Because the checks run in the background, the
     * fragment first shows the current rows with searching marks.
     */
    public void switchMultizoneFragment(View view) {
        if (mMultiZoneFragment != null) {
            if (canNasAudioOutputPlayback()) {
                checkNasAudioOutputDeviceExist();
            }
            if (canNetworkMediaPlayerPlayback()) {
                checkDmcDeviceExist();
            }
            if (canBluetoothPlayback()) {
                checkBluetoothDeviceHistory();
            }
            if(mActivity instanceof MainNavigationDrawerActivity){
                ((QBU_Toolbar) mActivity).replaceFragmentToMainContainer(mMultiZoneFragment, true);
            }else if(mActivity instanceof AudioPlayerActivity){
                ((QBU_Toolbar) mActivity).addFragmentToMainContainer(mMultiZoneFragment, true);
            }
        }
    }

    /**
     * Refreshes every supported group before showing the output list, as switchMultizoneFragment
     * does. The window is anchored at the top-right of the given view's window, with horizontal
     * offset x.
     */
    public void deviceOutputPopupWindowsShowAsDropDown(View view, int x, int y) {
        if (mPopupWindowDeviceOutput != null) {
            if (canNasAudioOutputPlayback()) {
                checkNasAudioOutputDeviceExist();
            }
            if (canNetworkMediaPlayerPlayback()) {
                checkDmcDeviceExist();
            }
            if (canBluetoothPlayback()) {
                checkBluetoothDeviceHistory();
            }
            // The vertical offset is y plus the theme's action bar height in pixels. For example,
            // y = 10 with a 56dp bar at density 3.0 gives 10 + 168 = 178. If there is no activity
            // or the attribute does not resolve, y is used alone.
            int actionBarHeight = y;
            TypedValue tv = new TypedValue();

            if (mActivity != null && mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight += TypedValue.complexToDimensionPixelSize(tv.data, mActivity.getResources().getDisplayMetrics());
            }
            mPopupWindowDeviceOutput.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, x, actionBarHeight);
        }
    }

    /**
     * With isAdd false the handler is removed. With isAdd true it is added unless an equal one is
     * already present, so registering twice still delivers each code once.
     */
    public void setCallbackHandler(boolean isAdd, Handler handler) {
        if (!isAdd) {
            mResultHandlerList.remove(handler);
        } else if (!mResultHandlerList.contains(handler)) {
            mResultHandlerList.add(handler);
        }
    }

    /**
     * A checkAPPVersionSupport result of 1 selects the list-based query, which can show several
     * NAS outputs. Any other result uses the single playback-status query. The two share one
     * thread field, so a request made while either runs is ignored.
     */
    public void checkNasAudioOutputDeviceExist() {
        int nAppVersionStatus = CommonResource.checkAPPVersionSupport(11, mMusicStationAPI);
        if (nAppVersionStatus == 1) {
            checkNasAudioOutputDeviceExistInternal();
        } else {
            checkMusicRemoteAudioDeviceExistInternal();
        }
    }

    /**
     * Status-based NAS check. It adds or removes no rows; it only renames the first non-header row
     * typed as the NAS audio output placeholder to "Music remote" or "Device not found". If no
     * such row exists, the list stays as it is and only the result code is posted.
     */
    private void checkMusicRemoteAudioDeviceExistInternal() {
        if (mCheckMusicRemoteAudioDeviceThread != null) {
            return;
        }

        mCheckMusicRemoteAudioDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Marks the NAS header as searching before the query. The mark is cleared when
                // code 1 or 2 reaches resultHandler on the main looper.
                updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "NAS Audio Output", false);

                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                QCL_MusicRemotePlaybackStatus status = new QCL_MusicRemotePlaybackStatus();

                // Without an API the value stays -1, which takes the failure branch: not found,
                // code 2.
                int ret = -1;
                if (mMusicStationAPI != null) {
                    ret = mMusicStationAPI.getMusicRemotePlaybackStatus(status, null);
                }

                Message msg = Message.obtain();
                if (ret == 0) {
                    // A successful query that reports sound disabled also counts as not found.
                    if (status.isSoundEnabled()) {
                        MultiZoneManager.this.mMusicRemoteAudioDeviceExist = true;
                        msg.what = 1;
                    } else {
                        MultiZoneManager.this.mMusicRemoteAudioDeviceExist = false;
                        msg.what = 2;
                    }
                } else {
                    MultiZoneManager.this.mMusicRemoteAudioDeviceExist = false;
                    msg.what = 2;
                }

                // Headers are skipped, and the loop stops at the first matching row, so at most
                // one row is renamed. The shared list is changed in place; the refresh comes later
                // from the posted code.
                synchronized (mPopupItems) { if (mPopupItems != null && mPopupItems.size() > 0) {
                    for (int i = 0; i < mPopupItems.size(); i++) {
                        DeviceOutputPopupItemModel compareItem = (DeviceOutputPopupItemModel) mPopupItems.get(i);
                        if (compareItem.isHeader()) {
                            continue;
                        } else {
                            QCL_BaseMultizoneInfo mzBase = (QCL_BaseMultizoneInfo) compareItem.getModel();
                            if (mzBase.getBaseDeviceType() == "Nas audio output device") {

                                if (mMusicRemoteAudioDeviceExist) {
                                    mzBase.setBaseDeviceName("Music remote");
                                } else {
                                    mzBase.setBaseDeviceName("Device not found");
                                }
                                break;
                            }
                        }
                    }
                }}

                if (resultHandler != null) {
                    resultHandler.sendMessage(msg);
                }
                // The field is cleared only after the code is posted. A check requested while that
                // code is being handled can still find the field set and return without starting.
                mCheckMusicRemoteAudioDeviceThread = null;
            }

        });

        mCheckMusicRemoteAudioDeviceThread.start();
    }

    /**
     * List-based NAS check. It replaces the rows of the "NAS Audio Output" group with the outputs
     * the NAS reports and keeps a previous selection by device ID. It posts code 1 when at least
     * one output came back and code 2 otherwise.
     */
    private void checkNasAudioOutputDeviceExistInternal() {

        if (mCheckMusicRemoteAudioDeviceThread != null) {
            return;
        }

        mCheckMusicRemoteAudioDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {

                updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "NAS Audio Output", false);

                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                ArrayList<QCL_RenderDeviceInfo> nasAudioOutputList = new ArrayList<QCL_RenderDeviceInfo>();

                int ret = -1;
                if (mMusicStationAPI != null) {
                    ret = mMusicStationAPI.getNasAudioOutputList(nasAudioOutputList);
                }

                Message msg = Message.obtain();
                if (ret == 0) {
                    // A successful call that returns an empty list is treated like a failure: code
                    // 2.
                    if (nasAudioOutputList.size() > 0) {
                        MultiZoneManager.this.mMusicRemoteAudioDeviceExist = true;
                        msg.what = 1;
                    } else {
                        MultiZoneManager.this.mMusicRemoteAudioDeviceExist = false;
                        msg.what = 2;
                    }
                } else {
                    MultiZoneManager.this.mMusicRemoteAudioDeviceExist = false;
                    msg.what = 2;
                }

                // When the shared list is empty the rebuild is skipped entirely, but the result
                // code is still posted below.
                synchronized (mPopupItems) { if (mPopupItems != null && mPopupItems.size() > 0) {
                    ArrayList<DeviceOutputPopupItemModel> oldDataItems = new ArrayList<DeviceOutputPopupItemModel>();
                    int audioSelectIndex = -1;
                    String selectedAudioOutputDeviceId = "";
                    // keep everything except the previous audio output entries, remembering the selected one
                    for (int i = 0; i < mPopupItems.size(); i++) {
                        DeviceOutputPopupItemModel compareItem = (DeviceOutputPopupItemModel) mPopupItems.get(i);
                        boolean matched = false;
                        if (compareItem.isHeader()) {
                            String headerTitle = compareItem.getGroupHeaderTitle();
                            if (headerTitle.equalsIgnoreCase("NAS Audio Output")) {
                                audioSelectIndex = i;
                            }
                        } else if (audioSelectIndex > -1 && i > audioSelectIndex) {
                            QCL_BaseMultizoneInfo mzBase = (QCL_BaseMultizoneInfo) ((DeviceOutputPopupItemModel) mPopupItems.get(i)).getModel();
                            if (mzBase.getBaseDeviceType() == "Nas alsa analog device" || mzBase.getBaseDeviceType() == "Nas alsa hdmi device" || mzBase.getBaseDeviceType() == "Nas alsa usb device" || mzBase.getBaseDeviceType() == "Nas usb device" || mzBase.getBaseDeviceType() == "Nas analog device" || mzBase.getBaseDeviceType() == "Nas audio output device") {
                                if (((DeviceOutputPopupItemModel) mPopupItems.get(i)).isSelected()) {
                                    selectedAudioOutputDeviceId = mzBase.getBaseDeviceID();
                                }
                                matched = true;
                            }
                        }
                        if (!matched) {
                            oldDataItems.add(compareItem);
                        }
                    }

                    // Without a NAS header the group is appended at the end of the list, and the
                    // new header's position becomes the insertion point.
                    if (audioSelectIndex == -1) {
                        DeviceOutputPopupItemModel newModel = new DeviceOutputPopupItemModel("NAS Audio Output", false);
                        oldDataItems.add(newModel);
                        audioSelectIndex = oldDataItems.indexOf(newModel);
                    }

                    if (audioSelectIndex != -1) {
                        boolean noDevice = true;
                        DeviceOutputPopupItemModel newItem;
                        // Each accepted output is inserted directly after the header, so outputs
                        // appear in reverse order. For example, a returned list A, B ends up as
                        // header, B, A.
                        if (nasAudioOutputList.size() > 0) {
                            // noDevice becomes false only when an output of one of the five
                            // accepted types is inserted. A nonempty list holding only other types
                            // still gets the placeholder.
                            noDevice = true;

                            for (int i = 0; i < nasAudioOutputList.size(); i++) {
                                boolean isSelected = false;

                                // An empty remembered ID means nothing in this group was selected,
                                // so every new row starts unselected.
                                if (selectedAudioOutputDeviceId.equals("") != true) {
                                    if (selectedAudioOutputDeviceId.equals(nasAudioOutputList.get(i).getDeviceID())) {
                                        isSelected = true;
                                    }
                                }

                                newItem = new DeviceOutputPopupItemModel(nasAudioOutputList.get(i), isSelected, false);

                                if (nasAudioOutputList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas usb device")
                                        || nasAudioOutputList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas analog device")
                                        || nasAudioOutputList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas alsa hdmi device")
                                        || nasAudioOutputList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas alsa analog device")
                                        || nasAudioOutputList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas alsa usb device")) {

                                    oldDataItems.add(audioSelectIndex + 1, newItem);
                                    noDevice = false;
                                }
                            }
                        }
                        // The placeholder uses the same type as the initial list, so the
                        // status-based check can find and rename it later.
                        if (noDevice == true) {
                            QCL_BaseMultizoneInfo noDeviceItem = new QCL_BaseMultizoneInfo();
                            noDeviceItem.setBaseDeviceName("Device not found");
                            noDeviceItem.setBaseDeviceType("Nas audio output device");

                            newItem = new DeviceOutputPopupItemModel(noDeviceItem, false, false);
                            oldDataItems.add(audioSelectIndex + 1, newItem);
                        }
                    }
                    // Cleared and refilled in place, so the adapter and fragment, which hold this
                    // same list object, see the new rows at the next refresh.
                    mPopupItems.clear();
                    mPopupItems.addAll(oldDataItems);
                }}

                if (resultHandler != null) {
                    resultHandler.sendMessage(msg);
                }
                mCheckMusicRemoteAudioDeviceThread = null;
            }

        });

        mCheckMusicRemoteAudioDeviceThread.start();
    }

    /**
     * Runs the DLNA/AirPlay/Chromecast check on a worker thread, following the same steps as the
     * list-based NAS check. It posts code 3 when devices are found and 4 otherwise. A successful
     * nonempty result is also cached in mRenderDeviceList for the next initial list build.
     */
    public void checkDmcDeviceExist() {

        if (mCheckDmcDeviceThread != null) {
            return;
        }

        mCheckDmcDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sets the searching mark on the "DLNA&Airplay" header until code 3 or 4 is
                // handled on the main looper.
                updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "DLNA&Airplay", false);

                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                ArrayList<QCL_RenderDeviceInfo> renderDeviceList = new ArrayList<QCL_RenderDeviceInfo>();

                int ret = -1;
                if (mMusicStationAPI != null) {
                    ret = mMusicStationAPI.getDmcRenderList(renderDeviceList);
                }

                Message msg = Message.obtain();
                // Failure and an empty result are treated alike: the flag is cleared, the cache is
                // emptied and code 4 is posted.
                if (ret == 0) {
                    if (renderDeviceList.size() > 0) {
                        MultiZoneManager.this.mDmcDeviceExist = true;
                        msg.what = 3;

                        mRenderDeviceList.clear();
                        mRenderDeviceList.addAll(renderDeviceList);
                    } else {
                        MultiZoneManager.this.mDmcDeviceExist = false;
                        msg.what = 4;
                        mRenderDeviceList.clear();
                    }
                } else {
                    MultiZoneManager.this.mDmcDeviceExist = false;
                    msg.what = 4;
                    mRenderDeviceList.clear();
                }

                synchronized (mPopupItems) { if (mPopupItems != null && mPopupItems.size() > 0) {
                    ArrayList<DeviceOutputPopupItemModel> oldDataItems = new ArrayList<DeviceOutputPopupItemModel>();
                    int dlnaSelectIndex = -1;
                    String selectedDLNADeviceIdOrName = "";
                    DeviceOutputPopupItemModel compareItem;
                    for (int i = 0; i < mPopupItems.size(); i++) {
                        compareItem = (DeviceOutputPopupItemModel) mPopupItems.get(i);
                        boolean matched = false;
                        if (compareItem.isHeader()) {
                            String headerTitle = compareItem.getGroupHeaderTitle();
                            if (headerTitle.equalsIgnoreCase("DLNA&Airplay")) {
                                dlnaSelectIndex = i;
                            }
                        } else if (dlnaSelectIndex > -1 && i > dlnaSelectIndex) {
                            QCL_BaseMultizoneInfo mzBase = (QCL_BaseMultizoneInfo) ((DeviceOutputPopupItemModel) mPopupItems.get(i)).getModel();
                            // Rows of AirPlay, DLNA or Chromecast type after the header are
                            // dropped, and the ID of a selected one is kept. A selected
                            // placeholder row would also be remembered, with whatever ID it holds.
                            if (mzBase.getBaseDeviceType() == "Nas Airplay device" || mzBase.getBaseDeviceType() == "Nas dlna device" || mzBase.getBaseDeviceType() == "Nas chromecast device") {
                                if (((DeviceOutputPopupItemModel) mPopupItems.get(i)).isSelected()) {
                                    selectedDLNADeviceIdOrName = mzBase.getBaseDeviceID();
                                }
                                matched = true;
                            }
                        }
                        if (!matched) {
                            oldDataItems.add(compareItem);
                        }
                    }

                    // A missing header is appended at the end, and its index becomes the insertion
                    // point.
                    if (dlnaSelectIndex == -1) {
                        compareItem = new DeviceOutputPopupItemModel("DLNA&Airplay", false);
                        oldDataItems.add(compareItem);
                        dlnaSelectIndex = oldDataItems.indexOf(compareItem);
                    }

                    // Devices are inserted right after the header, so they appear in reverse
                    // order. A nonempty result with no device of an accepted type leaves the group
                    // with neither rows nor placeholder.
                    if (renderDeviceList.size() > 0) {
                        DeviceOutputPopupItemModel newItem;
                        for (int i = 0; i < renderDeviceList.size(); i++) {
                            boolean isSelected = false;

                            if (selectedDLNADeviceIdOrName.equals("") != true) {
                                if (selectedDLNADeviceIdOrName.equals(renderDeviceList.get(i).getDeviceID())) {
                                    isSelected = true;
                                }
                            }

                            newItem = new DeviceOutputPopupItemModel(renderDeviceList.get(i), isSelected, false);

                            if (renderDeviceList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas chromecast device") || renderDeviceList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas dlna device") || renderDeviceList.get(i).getBaseDeviceType().equalsIgnoreCase("Nas Airplay device")) {
                                oldDataItems.add(dlnaSelectIndex + 1, newItem);
                            }
                        }
                    } else {
                        QCL_BaseMultizoneInfo noDeviceItem = new QCL_BaseMultizoneInfo();
                        noDeviceItem.setBaseDeviceName("Device not found");
                        noDeviceItem.setBaseDeviceType("Nas dlna device");

                        DeviceOutputPopupItemModel newItem = new DeviceOutputPopupItemModel(noDeviceItem, false, false);
                        // With an empty or failed result, a single "Device not found" row of DLNA
                        // type sits under the header.
                        oldDataItems.add(dlnaSelectIndex + 1, newItem);
                    }
                    mPopupItems.clear();
                    mPopupItems.addAll(oldDataItems);
                }}

                if (resultHandler != null) {
                    resultHandler.sendMessage(msg);
                }
                mCheckDmcDeviceThread = null;
            }

        });

        mCheckDmcDeviceThread.start();
    }

    /**
     * Scans for Bluetooth devices on a worker thread and rebuilds the "Bluetooth" group. It posts
     * code 8 when devices are found and 9 otherwise. A nonempty result is cached in
     * mBluetoothDeviceList.
     */
    public void checkBluetoothDeviceExist() {

        if (mCheckBluetoothDeviceThread != null) {
            return;
        }

        mCheckBluetoothDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "Bluetooth", false);

                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                ArrayList<QCL_BluetoothDeviceInfo> bluetoothDeviceList = new ArrayList<QCL_BluetoothDeviceInfo>();

                int ret = -1;
                if (mMusicStationAPI != null) {
                    ret = mMusicStationAPI.getBluetoothScanDevice(bluetoothDeviceList);
                }

                Message msg = Message.obtain();
                if (ret == 0) {
                    if (bluetoothDeviceList.size() > 0) {
                        MultiZoneManager.this.mBluetoothDeviceExist = true;
                        msg.what = 8;

                        mBluetoothDeviceList.clear();
                        mBluetoothDeviceList.addAll(bluetoothDeviceList);
                    } else {
                        MultiZoneManager.this.mBluetoothDeviceExist = false;
                        msg.what = 9;
                        mBluetoothDeviceList.clear();
                    }
                } else {
                    MultiZoneManager.this.mBluetoothDeviceExist = false;
                    msg.what = 9;
                    mBluetoothDeviceList.clear();
                }

                synchronized (mPopupItems) { if (mPopupItems != null && mPopupItems.size() > 0) {
                    ArrayList<DeviceOutputPopupItemModel> oldDataItems = new ArrayList<DeviceOutputPopupItemModel>();
                    int bluetoothSelectIndex = -1;
                    String selectedBluetoothDeviceName = "";
                    DeviceOutputPopupItemModel compareItem;
                    for (int i = 0; i < mPopupItems.size(); i++) {
                        compareItem = (DeviceOutputPopupItemModel) mPopupItems.get(i);
                        boolean matched = false;
                        if (compareItem.isHeader()) {
                            String headerTitle = compareItem.getGroupHeaderTitle();
                            if (headerTitle.equalsIgnoreCase("Bluetooth")) {
                                bluetoothSelectIndex = i;
                            }
                        } else if (bluetoothSelectIndex > -1 && i > bluetoothSelectIndex) {
                            QCL_BaseMultizoneInfo mzBase = (QCL_BaseMultizoneInfo) ((DeviceOutputPopupItemModel) mPopupItems.get(i)).getModel();
                            // Only rows typed as NAS Bluetooth devices are dropped. The selection
                            // is remembered by device name, not ID, so a new device with the same
                            // name becomes selected.
                            if (mzBase.getBaseDeviceType() == "Nas bluetooth device") {
                                if (((DeviceOutputPopupItemModel) mPopupItems.get(i)).isSelected()) {
                                    selectedBluetoothDeviceName = mzBase.getBaseDeviceName();
                                }
                                matched = true;
                            }
                        }
                        if (!matched) {
                            oldDataItems.add(compareItem);
                        }
                    }

                    if (bluetoothSelectIndex == -1) {
                        compareItem = new DeviceOutputPopupItemModel("Bluetooth", false);
                        oldDataItems.add(compareItem);
                        bluetoothSelectIndex = oldDataItems.indexOf(compareItem);
                    }

                    // Every scanned device is inserted with no type filter, each directly after
                    // the header, so they end up in reverse scan order.
                    if (bluetoothDeviceList.size() > 0) {
                        DeviceOutputPopupItemModel newItem;
                        for (int i = 0; i < bluetoothDeviceList.size(); i++) {
                            boolean isSelected = false;

                            if (selectedBluetoothDeviceName.equals("") != true) {
                                if (selectedBluetoothDeviceName.equals(bluetoothDeviceList.get(i).getBaseDeviceName())) {
                                    isSelected = true;
                                }
                            }

                            newItem = new DeviceOutputPopupItemModel(bluetoothDeviceList.get(i), isSelected, false);
                            oldDataItems.add(bluetoothSelectIndex + 1, newItem);
                        }
                    } else {
                        QCL_BaseMultizoneInfo noDeviceItem = new QCL_BaseMultizoneInfo();
                        noDeviceItem.setBaseDeviceName("Device not found");
                        noDeviceItem.setBaseDeviceType("Nas bluetooth device");

                        DeviceOutputPopupItemModel newItem = new DeviceOutputPopupItemModel(noDeviceItem, false, false);
                        // An empty or failed scan leaves one "Device not found" row under the
                        // Bluetooth header.
                        oldDataItems.add(bluetoothSelectIndex + 1, newItem);
                    }
                    mPopupItems.clear();
                    mPopupItems.addAll(oldDataItems);
                }}

                if (resultHandler != null) {
                    resultHandler.sendMessage(msg);
                }
                mCheckBluetoothDeviceThread = null;
            }

        });

        mCheckBluetoothDeviceThread.start();
    }

    /**
     * Asks the NAS for previously known Bluetooth devices instead of scanning. With a nonempty
     * history it rebuilds the Bluetooth group the same way checkBluetoothDeviceExist does.
     * Otherwise it hands over to a scan. Both supported-group refresh paths in this class call
     * this method rather than the scan.
     */
    public void checkBluetoothDeviceHistory() {

        if (mCheckBluetoothDeviceThread != null) {
            return;
        }

        mCheckBluetoothDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "Bluetooth", false);

                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                ArrayList<QCL_BluetoothDeviceInfo> bluetoothDeviceList = new ArrayList<QCL_BluetoothDeviceInfo>();

                int ret = -1;
                if (mMusicStationAPI != null) {
                    ret = mMusicStationAPI.getBluetoothDeviceHistory(bluetoothDeviceList);
                }

                Message msg = Message.obtain();
                // As in the scan, the flag and the cache are set only for a successful nonempty
                // result.
                if (ret == 0) {
                    if (bluetoothDeviceList.size() > 0) {
                        MultiZoneManager.this.mBluetoothDeviceExist = true;
                        msg.what = 8;

                        mBluetoothDeviceList.clear();
                        mBluetoothDeviceList.addAll(bluetoothDeviceList);
                    } else {
                        MultiZoneManager.this.mBluetoothDeviceExist = false;
                        msg.what = 9;
                        mBluetoothDeviceList.clear();
                    }
                } else {
                    MultiZoneManager.this.mBluetoothDeviceExist = false;
                    msg.what = 9;
                    mBluetoothDeviceList.clear();
                }

                // without any known device fall back to a fresh scan
                if (!mBluetoothDeviceExist) {
                    // The field must be cleared first, because checkBluetoothDeviceExist returns
                    // early while it is set. The scan then runs on its own new thread and posts
                    // its own code; the code 9 prepared here is never sent. The searching mark
                    // stays on until the scan's code is handled.
                    mCheckBluetoothDeviceThread = null;
                    checkBluetoothDeviceExist();
                } else {
                    // This branch runs only with a nonempty history, so every known device is
                    // inserted after the header in reverse order.
                    synchronized (mPopupItems) { if (mPopupItems != null && mPopupItems.size() > 0) {
                        ArrayList<DeviceOutputPopupItemModel> oldDataItems = new ArrayList<DeviceOutputPopupItemModel>();
                        int bluetoothSelectIndex = -1;
                        String selectedBluetoothDeviceName = "";
                        DeviceOutputPopupItemModel compareItem;
                        for (int i = 0; i < mPopupItems.size(); i++) {
                            compareItem = (DeviceOutputPopupItemModel) mPopupItems.get(i);
                            boolean matched = false;
                            if (compareItem.isHeader()) {
                                String headerTitle = compareItem.getGroupHeaderTitle();
                                if (headerTitle.equalsIgnoreCase("Bluetooth")) {
                                    bluetoothSelectIndex = i;
                                }
                            } else if (bluetoothSelectIndex > -1 && i > bluetoothSelectIndex) {
                                QCL_BaseMultizoneInfo mzBase = (QCL_BaseMultizoneInfo) ((DeviceOutputPopupItemModel) mPopupItems.get(i)).getModel();
                                if (mzBase.getBaseDeviceType() == "Nas bluetooth device") {
                                    if (((DeviceOutputPopupItemModel) mPopupItems.get(i)).isSelected()) {
                                        selectedBluetoothDeviceName = mzBase.getBaseDeviceName();
                                    }
                                    matched = true;
                                }
                            }
                            if (!matched) {
                                oldDataItems.add(compareItem);
                            }
                        }

                        if (bluetoothSelectIndex == -1) {
                            compareItem = new DeviceOutputPopupItemModel("Bluetooth", false);
                            oldDataItems.add(compareItem);
                            bluetoothSelectIndex = oldDataItems.indexOf(compareItem);
                        }

                        if (bluetoothDeviceList.size() > 0) {
                            DeviceOutputPopupItemModel newItem;
                            for (int i = 0; i < bluetoothDeviceList.size(); i++) {
                                boolean isSelected = false;

                                if (selectedBluetoothDeviceName.equals("") != true) {
                                    if (selectedBluetoothDeviceName.equals(bluetoothDeviceList.get(i).getBaseDeviceName())) {
                                        isSelected = true;
                                    }
                                }

                                newItem = new DeviceOutputPopupItemModel(bluetoothDeviceList.get(i), isSelected, false);
                                oldDataItems.add(bluetoothSelectIndex + 1, newItem);
                            }
                        } else {
                            QCL_BaseMultizoneInfo noDeviceItem = new QCL_BaseMultizoneInfo();
                            noDeviceItem.setBaseDeviceName("Device not found");
                            noDeviceItem.setBaseDeviceType("Nas bluetooth device");

                            DeviceOutputPopupItemModel newItem = new DeviceOutputPopupItemModel(noDeviceItem, false, false);
                            oldDataItems.add(bluetoothSelectIndex + 1, newItem);
                        }
                        mPopupItems.clear();
                        mPopupItems.addAll(oldDataItems);
                    }}

                    if (resultHandler != null) {
                        resultHandler.sendMessage(msg);
                    }
                    // Cleared only on this branch; the fallback branch already cleared it before
                    // starting the scan.
                    mCheckBluetoothDeviceThread = null;
                }
            }

        });

        mCheckBluetoothDeviceThread.start();
    }


    public boolean isMusicRemoteAudioDeviceExist() {
        return mMusicRemoteAudioDeviceExist;
    }

    public boolean isDmcDeviceExist() {
        return mDmcDeviceExist;
    }

    public boolean isBluetoothDeviceExist() {
        return mBluetoothDeviceExist;
    }

    /**
     * Asks the NAS whether this output kind is supported. It returns false while no API has been
     * obtained, which leaves the group out of the initial list and skips its check in both show
     * methods.
     */
    public boolean canNasAudioOutputPlayback() {
        if (mMusicStationAPI != null) {
            return mMusicStationAPI.canMusicRemotePlayback();
        }

        return false;
    }

    /**
     * Gates the DLNA&Airplay group in the initial list and the DLNA check in both show methods.
     */
    public boolean canNetworkMediaPlayerPlayback() {
        if (mMusicStationAPI != null) {
            return mMusicStationAPI.canNetworkMediaPlayerPlayback();
        }

        return false;
    }

    /**
     * Gates the Bluetooth group in the initial list and the Bluetooth history check in both show
     * methods.
     */
    public boolean canBluetoothPlayback() {
        if (mMusicStationAPI != null) {
            return mMusicStationAPI.canBluetoothPlayback();
        }

        return false;
    }

    /**
     * Builds the starting list. It opens with the local streaming row, created selected. For each
     * supported group it then adds a header followed by cached rows or a "Device not found"
     * placeholder. The NAS group shows only "Music remote" or the placeholder here, never
     * individual outputs. Building the views is then posted to the UI thread.
     */
    private void initDeviceOutputPopupWindow(final Activity context) {
        mPopupItems.clear();

        QCL_BaseMultizoneInfo deviceTypeModel = new QCL_BaseMultizoneInfo();
        deviceTypeModel.setBaseDeviceName("Streaming mode");
        deviceTypeModel.setBaseDeviceType("The machine device");

        DeviceOutputPopupItemModel item = new DeviceOutputPopupItemModel(deviceTypeModel, true, false);
        mPopupItems.add(item);

        // Fetched here because the capability checks below return false without an API.
        if (mMusicStationAPI == null) {
            mMusicStationAPI = CommonResource.getMusicStationAPI();
        }

        if (canNasAudioOutputPlayback()) {
            item = new DeviceOutputPopupItemModel("NAS Audio Output", false);
            mPopupItems.add(item);

            if (mMusicRemoteAudioDeviceExist) {
                QCL_BaseMultizoneInfo musicRemoteDeviceModel = new QCL_BaseMultizoneInfo();
                musicRemoteDeviceModel.setBaseDeviceName("Music remote");
                musicRemoteDeviceModel.setBaseDeviceType("Nas audio output device");

                item = new DeviceOutputPopupItemModel(musicRemoteDeviceModel, false, false);
                mPopupItems.add(item);
            } else {
                QCL_BaseMultizoneInfo deviceItem = new QCL_BaseMultizoneInfo();
                deviceItem.setBaseDeviceName("Device not found");
                deviceItem.setBaseDeviceType("Nas audio output device");

                item = new DeviceOutputPopupItemModel(deviceItem, false, false);
                mPopupItems.add(item);
            }
        }

        if (canNetworkMediaPlayerPlayback()) {
            item = new DeviceOutputPopupItemModel("DLNA&Airplay", false);
            mPopupItems.add(item);

            // Cached renderers are added unselected and in cached order, unlike the reversed order
            // produced by a rebuild.
            if (mDmcDeviceExist && mRenderDeviceList.size() > 0) {
                for (QCL_RenderDeviceInfo info : mRenderDeviceList) {
                    DeviceOutputPopupItemModel optionModel = new DeviceOutputPopupItemModel(info, false, false);
                    mPopupItems.add(optionModel);
                }
            } else {
                QCL_BaseMultizoneInfo deviceItem = new QCL_BaseMultizoneInfo();
                deviceItem.setBaseDeviceName("Device not found");
                deviceItem.setBaseDeviceType("Nas dlna device");

                item = new DeviceOutputPopupItemModel(deviceItem, false, false);
                mPopupItems.add(item);
            }
        }

        if (canBluetoothPlayback()) {
            item = new DeviceOutputPopupItemModel("Bluetooth", false);
            mPopupItems.add(item);

            // Cached Bluetooth devices are added the same way, unselected and in cached order.
            if (mBluetoothDeviceExist && mBluetoothDeviceList.size() > 0) {
                for (QCL_BluetoothDeviceInfo info : mBluetoothDeviceList) {
                    DeviceOutputPopupItemModel optionModel = new DeviceOutputPopupItemModel(info, false, false);
                    mPopupItems.add(optionModel);
                }
            } else {
                QCL_BaseMultizoneInfo deviceItem = new QCL_BaseMultizoneInfo();
                deviceItem.setBaseDeviceName("Device not found");
                deviceItem.setBaseDeviceType("Nas bluetooth device");

                item = new DeviceOutputPopupItemModel(deviceItem, false, false);
                mPopupItems.add(item);
            }
        }


        newPopupWindow(context);
    }

    /**
     * Runs when getInstance is called again. A different activity gets fresh views built on it and
     * becomes mActivity; the same activity keeps its views. In both cases code 6 is sent, which
     * resultHandler only forwards to listeners.
     */
    private void checkDeviceOutputPopupWindow(final Activity context) {

        if (this.mActivity != context) {
            newPopupWindow(context);
            this.mActivity = context;
        }

        // The code goes through resultHandler, so listeners see it only once it is handled on the
        // main looper.
        resultHandler.sendEmptyMessage(6);
    }

    /**
     * Posts the view construction to the UI thread, so the list view, adapter and fragment are
     * replaced only after this returns and the UI thread runs the task. The adapter and fragment
     * both receive mPopupItems itself, which is why later in-place rebuilds reach them. A failure
     * in either stage is logged, and the earlier views stay in place.
     */
    private void newPopupWindow(final Activity context) {

        try {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mListViewDeviceOutput = new ListView(context);
                        mListViewDeviceOutput.setDivider(null);
                        mListViewDeviceOutput.setFadingEdgeLength(0);
                        mListViewDeviceOutput.setBackgroundColor(0x00FFFFFF);

                        // Gets the application context, while the ListView above uses the activity
                        // itself.
                        mDeviceOutputAdapter = new DeviceOutputAdapter(context.getApplicationContext(), mPopupItems);

                        mDeviceOutputAdapter.setItemClickListener(new DeviceOutputOnItemClickListener());

                        // Server info is applied only if setServerInfo ran before this task. A
                        // later change does not reach an adapter or fragment that is already
                        // built.
                        if (mServerInfo != null){
                            mDeviceOutputAdapter.setServerInfo(mServerInfo.hostIp, mServerInfo.hostPort);
                        }

                        mListViewDeviceOutput.setAdapter(mDeviceOutputAdapter);

                        // Any earlier fragment is replaced. The fragment shown from then on is
                        // built on the same adapter and list as the list view.
                        mMultiZoneFragment =   new MultiZoneFragment(mDeviceOutputAdapter, mServerInfo, mPopupItems);

                    } catch (Exception e1) {
                        DebugLog.log(e1);
                    }

                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Replaces the whole shared list with newItems under its lock, then posts a refresh of the
     * adapter and fragment to the UI thread. It returns without change while newItems is null or
     * the adapter has not yet been built. With no activity the post throws, the exception is
     * logged and no refresh happens.
     */
    public void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> newItems) {
        if (mPopupItems == null || mDeviceOutputAdapter == null) {
            return;
        } else if (newItems == null) {
            return;
        } else {
            synchronized (mPopupItems) {
                mPopupItems.clear();
                mPopupItems.addAll(newItems);
            }

            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // changeItems gets the shared list itself, not newItems, so the
                            // adapter keeps following later in-place rebuilds.
                            mDeviceOutputAdapter.changeItems(mPopupItems);
                            mDeviceOutputAdapter.notifyDataSetChanged();
                            if (mMultiZoneFragment != null){
                                mMultiZoneFragment.setPopupItems(mPopupItems);
                            }

                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Sets or clears the searching mark on the header titled deviceTitle and refreshes the views.
     * The list itself is left as it is: newItems is a copy, and writing it back would undo a
     * group's rebuild made since the copy was taken.
     */
    public void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> newItems, String deviceTitle, boolean stopSearchAnim) {
        if (mPopupItems == null || mDeviceOutputAdapter == null) {
            return;
        } else if (newItems == null) {
            return;
        } else {
            // Only the first header whose title equals deviceTitle exactly is changed: searching
            // is set when stopSearchAnim is false and cleared when it is true. The change reaches
            // the shared list because the snapshot from getDeviceOutputPopupItems holds the same
            // item objects.
            synchronized (mPopupItems) {
                if (newItems != null && newItems.size() > 0) {
                    for (int i = 0; i < newItems.size(); i++) {
                        DeviceOutputPopupItemModel compareItem = newItems.get(i);
                        if (compareItem.isHeader() && compareItem.getGroupHeaderTitle().equals(deviceTitle) == true) {
                            compareItem.setSearching((stopSearchAnim) ? false : true);
                            break;
                        }
                    }
                }
            }

            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The refresh reads the shared list on the UI thread, so it shows
                            // whatever rows a worker has written by then.
                            mDeviceOutputAdapter.changeItems(mPopupItems);
                            mDeviceOutputAdapter.notifyDataSetChanged();
                            if (mMultiZoneFragment != null){
                                mMultiZoneFragment.setPopupItems(mPopupItems);
                            }

                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Closes the fragment through the activity's back handling, and only while the fragment is
     * attached. Otherwise it does nothing.
     */
    public void deviceOutputPopupWindowsDismiss() {
        if (mMultiZoneFragment != null && mMultiZoneFragment.isAdded()) {
            mActivity.onBackPressed();
        }
    }

    /**
     * Returns a new list holding the same item objects, taken under the list lock. Adding to or
     * removing from the result leaves mPopupItems unchanged, but changing an item changes the
     * shared row.
     */
    public ArrayList<DeviceOutputPopupItemModel> getDeviceOutputPopupItems() {
        synchronized (mPopupItems) {
            ArrayList<DeviceOutputPopupItemModel> items = new ArrayList<DeviceOutputPopupItemModel>();
            items.addAll(mPopupItems);
            return items;
        }
    }

    public void setOutputDeviceInfo(OutputDeviceInfo outputDeviceInfo) {
        mOutputDeviceInfo = outputDeviceInfo;
    }

    public OutputDeviceInfo getOutputDeviceInfo() {
        return mOutputDeviceInfo;
    }

    /**
     * Feeds a code through resultHandler as if a check had finished. Codes 1 to 4, 8 and 9
     * therefore also clear their group's searching mark before being forwarded.
     */
    public void sendEmptyMessage(int what) {
        resultHandler.sendEmptyMessage(what);
    }

    /**
     * Only stored here. It takes effect the next time newPopupWindow builds the adapter and
     * fragment.
     */
    public void setServerInfo(ServerInfo serverInfo){
        mServerInfo = serverInfo;
    }

    /**
     * Deselects every row, headers included, then selects each row typed as the local streaming
     * device and sets the output mode back to 0. It runs without taking the list lock, and it
     * returns at once while the adapter has not been built.
     */
    public void resetOutputModeToStreaming(){

        if (mPopupItems == null || mDeviceOutputAdapter == null) {
            return;
        }else{

            for(int i = 0; i < mPopupItems.size(); i++ ){
                mPopupItems.get(i).setSelected(false);

                if (!mPopupItems.get(i).isHeader()) {

                    QCL_BaseMultizoneInfo mzBase = (QCL_BaseMultizoneInfo) mPopupItems.get(i).getModel();
                    if (mzBase.getBaseDeviceType() == "The machine device") {
                        mPopupItems.get(i).setSelected(true);
                        mOutputMode = 0;
                    } else {
                        mPopupItems.get(i).setSelected(false);
                    }
                }
            }

            // Posted to the UI thread so the adapter and fragment redraw with the new selection,
            // just as the update methods do.
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDeviceOutputAdapter.changeItems(mPopupItems);
                            mDeviceOutputAdapter.notifyDataSetChanged();

                            if (mMultiZoneFragment != null){
                                mMultiZoneFragment.setPopupItems(mPopupItems);
                            }

                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }


        }
    }

    /**
     * Adds the listener before the view check, so the listener already receives the code 6 that
     * the check sends.
     */
    private void initDeviceOutputWindow(Activity context, Handler handler) {
        setCallbackHandler(true, handler);
        checkDeviceOutputPopupWindow(context);
    }
}
