/*
 * Shows the output-device list in a ListView, filled by a DeviceOutputAdapter whose clicks go to a
 * new DeviceOutputOnItemClickListener. The rows come from the list given to the constructor or to
 * setPopupItems. The server host and port, when given, are handed to the adapter. The fragment
 * hides every options-menu item and leaves back presses to its host.
 */
package com.zendavel.qmusic.multizone;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fragment that lists the output devices.
 */
public class MultiZoneFragment extends QBU_BaseFragment {

    /**
     * Filled in init from getActivity() and used to build the adapter.
     */
    private Activity                                                mActivity                   = null;
    private ListView                                                mListViewDeviceOutput       = null;
    private DeviceOutputAdapter                                     mDeviceOutputAdapter        = null;
    private MultiZoneManager.ServerInfo                                         mServerInfo                 = null;
    /**
     * Rows shared with whoever built the fragment. The no-argument constructor leaves this as a
     * new empty list.
     */
    private CopyOnWriteArrayList<DeviceOutputPopupItemModel>        mPopupItems                 = new CopyOnWriteArrayList<DeviceOutputPopupItemModel>();

    /**
     * The adapter passed in here is replaced by a new one in init. Only the server info and items
     * carry through.
     */
    public MultiZoneFragment(DeviceOutputAdapter deviceOutputAdapter, MultiZoneManager.ServerInfo serverInfo, CopyOnWriteArrayList<DeviceOutputPopupItemModel> items) {
        mDeviceOutputAdapter = deviceOutputAdapter;
        mServerInfo = serverInfo;
        mPopupItems = items;
    }

    /**
     * Leaves the server info null and the item list empty, so init builds an adapter over an empty
     * list and sets no server address.
     */
    public MultiZoneFragment() {
    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // Runs when the content view is set up. It styles the list with no divider, no fading edge
        // and the general background colour, then binds a new adapter with a new click listener.
        mActivity = getActivity();

        mListViewDeviceOutput = rootView.findViewById(R.id.device_list_view);
        mListViewDeviceOutput.setDivider(null);
        mListViewDeviceOutput.setFadingEdgeLength(0);
        mListViewDeviceOutput.setBackgroundColor(getResources().getColor(R.color.general_background_color));
        mDeviceOutputAdapter = new DeviceOutputAdapter(mActivity, mPopupItems);
        mDeviceOutputAdapter.setItemClickListener(new DeviceOutputOnItemClickListener());
        // The server address is set only when server info was given to the constructor.
        if (mServerInfo != null) {
            mDeviceOutputAdapter.setServerInfo(mServerInfo.hostIp, mServerInfo.hostPort);
        }
        mListViewDeviceOutput.setAdapter(mDeviceOutputAdapter);

        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden each time the menu is prepared, although
        // hasFragmentOptionsMenu returns true.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_multi_zone;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.select_output_device);
    }

    @Override
    public boolean processBackPressed() {
        // Returning false leaves back handling to the host.
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Replaces the rows and redraws the list. It relies on mDeviceOutputAdapter already being set.
     */
    public void setPopupItems(CopyOnWriteArrayList<DeviceOutputPopupItemModel> items) {
        mPopupItems = items;
        mDeviceOutputAdapter.changeItems(items);
        mDeviceOutputAdapter.notifyDataSetChanged();
    }
}
