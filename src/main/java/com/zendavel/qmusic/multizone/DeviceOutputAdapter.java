/*
 * Feeds the output-device popup list. The adapter keeps its own ArrayList copy of the supplied
 * items and renders each one either as a group header or as a device row. A header shows a
 * localized title plus either a refresh button or a spinning progress icon. A device row shows the
 * name, a selection check, a type-based icon and, for paired Bluetooth devices, an extra button.
 * The inner listener classes capture the shared list and a row position, and forward clicks to the
 * single DeviceOutputItemClickListener set through setItemClickListener. While no listener is set,
 * clicks do nothing. Every getView call inflates a fresh view instead of reusing convertView.
 */
package com.zendavel.qmusic.multizone;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.lanmetro.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceOutputAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private Context mContext = null;
    /**
     * Owned by the adapter. The click listeners receive this same list object, so after
     * changeItems they see the new contents at the position they captured.
     */
    private ArrayList<DeviceOutputPopupItemModel> mItems = new ArrayList<>();
    private boolean isChangingItems = false;
    private DeviceOutputItemClickListener mListener = null;
    private boolean playlistToIconShow = false;

    private String hostIp = "";
    private String hostPort = "";

    /**
     * The items are copied, so later changes to the caller's CopyOnWriteArrayList do not reach the
     * adapter until changeItems is called.
     */
    public DeviceOutputAdapter(Context ct, CopyOnWriteArrayList<DeviceOutputPopupItemModel> items) {
        mContext = ct;
        mItems.addAll(items);
        mInflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list contents in place without notifying the list view. The caller needs
     * notifyDataSetChanged for the new rows to be drawn.
     */
    public void changeItems(CopyOnWriteArrayList<DeviceOutputPopupItemModel> items) {
        isChangingItems = true;
        mItems.clear();
        mItems.addAll(items);
        isChangingItems = false;
    }

    public void setServerInfo(String ip, String prot){
        hostIp = ip;
        hostPort = prot;
    }

    @Override
    public int getCount() {
        if (mItems != null) {
            return mItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int pos) {
        if (mItems != null) {
            return mItems.get(pos);
        }
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Branches on isHeader. A null item leaves convertView as passed in, so a null item at a fresh
     * position returns null.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup arg2) {
        final DeviceOutputPopupItemModel item = mItems.get(pos);
        TextView tv = null;
        ImageView ivIcon = null;
        if (item != null) {
            if (item.isHeader()) {
                // The header layout is not clickable: its click listener is cleared and long
                // clicks are disabled, so only the refresh button reacts.
                convertView = mInflater.inflate(R.layout.widget_listitem_deviceoutput_header, null);
                convertView.setOnClickListener(null);
                convertView.setLongClickable(false);
                TextView title = (TextView) convertView.findViewById(R.id.textView_DeviceOutputListHeader);
                String titlename = "";
                // Maps the raw group title to a localized string. An unrecognised title shows an
                // empty label.
                if (item.getGroupHeaderTitle().equals("Selected output device")) {
                    titlename = mContext.getString(R.string.select_output_device);
                }else if(item.getGroupHeaderTitle().equals("DLNA&Airplay")) {
                    titlename = mContext.getString(R.string.network_media_players);
                }else if(item.getGroupHeaderTitle().equals("Bluetooth")) {
                    titlename = mContext.getString(R.string.bluetooth);
                }else if(item.getGroupHeaderTitle().equals("NAS Audio Output")) {
                    titlename = mContext.getString(R.string.nas_audio_output);
                }

                title.setText(titlename);
                ImageButton btnRefresh = (ImageButton) convertView.findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh);
                // The refresh listener receives the raw, untranslated group title, so the callback
                // can tell which group to rescan.
                btnRefresh.setOnClickListener(new BtnRefreshOnClickListener(mItems,item.getGroupHeaderTitle(),pos));
                ImageView progressbar = (ImageView) convertView.findViewById(R.id.progressBar_DeviceOutputListHeaderSearching);
                // A new animated progress drawable is built for each header. While the group is
                // searching, the refresh button is made INVISIBLE rather than GONE so the header
                // keeps its layout, and the spinner is started. Otherwise the spinner is stopped
                // and hidden.
                AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(convertView.getContext(), R.drawable.qbu_svg_ic_progress);
                progressbar.setImageDrawable(avd);
                final Animatable progressAnim = (Animatable) progressbar.getDrawable();
                if(item.isSearching()){
                    btnRefresh.setVisibility(View.INVISIBLE);
                    progressbar.setVisibility(View.VISIBLE);
                    // start animation
                    progressAnim.start();
                }else{
                    btnRefresh.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.INVISIBLE);
                    progressAnim.stop();
                }
            } else {
                // Device rows are clickable through OutputItemOnClickListener, which reports this
                // row's position.
                convertView = mInflater.inflate(R.layout.widget_listitem_deviceoutput_target, null);
                convertView.setOnClickListener(new OutputItemOnClickListener(mItems,pos));
                convertView.setLongClickable(false);
                QCL_BaseMultizoneInfo BaseMultizoneInfo = (QCL_BaseMultizoneInfo) item.getModel();
                tv = (TextView) convertView.findViewById(R.id.textView_DeviceOutputDeviceName);
                boolean itemIsVisible = true;
                String deivcename = BaseMultizoneInfo.getBaseDeviceName();
                // Some fixed device names are translated or relabeled. "Device not found" marks a
                // placeholder row that is shown as not found.
                if (deivcename.equals("Streaming mode")) {
                    deivcename = mContext.getString(R.string.streaming_mode);
                }else if (deivcename.equals("Music remote")) {
                    deivcename = "Set";
                }else if(deivcename.equals("Device not found")){
                    itemIsVisible = false;
                }else if(pos > 0){
                    final DeviceOutputPopupItemModel priviousItem = (DeviceOutputPopupItemModel) mItems.get(pos-1);
                    if(priviousItem.isHeader() && priviousItem.getGroupHeaderTitle().equals("NAS Audio Output")) {
                        String modelName = "";
                        final MusicStationAPI msAPI = CommonResource.getMusicStationAPI();
                        if(msAPI != null && msAPI.getServer() != null){
                            modelName = msAPI.getServer().getModelName();
                        }
                        if (modelName.toLowerCase().contains("tas")) { // only tas support
                            itemIsVisible = true;
                        }else{
                            itemIsVisible = false;
                        }
                    }
                }
                // A hidden row still occupies the list: it shows the localized not-found text and
                // loses its click listener, so it cannot be selected.
                if (!itemIsVisible) {
                    deivcename = mContext.getString(R.string.device_not_found);
                    convertView.setOnClickListener(null);
                }
                tv.setText(deivcename);
                tv.setTextColor(convertView.getResources().getColor(R.color.specific_song_list_title_primary_text_color));
                //Selected
                ImageView ivSelect = (ImageView) convertView.findViewById(R.id.imageView_DeviceOutputSelected);
                if (item.isSelected()) {
                    ivSelect.setVisibility(View.VISIBLE);
                } else {
                    ivSelect.setVisibility(View.INVISIBLE);
                }
                //Effect
                ivIcon = (ImageView) convertView.findViewById(R.id.imageView_DeviceOutputDeviceIcon);
                // The icon is hidden for not-found rows, and setDeviceIcon is skipped for them.
                ivIcon.setVisibility(itemIsVisible?View.VISIBLE:View.INVISIBLE);
                if (itemIsVisible) {
                    setDeviceIcon(ivIcon, BaseMultizoneInfo.getBaseDeviceType(), item.isSelected());
                }

                // BtnPlaylistOutputTo
                ImageButton btnPlaylistOutputTo = (ImageButton) convertView.findViewById(R.id.imageButton_DeviceOutputPlaylistTo);
                // The extra button is shown only for rows of type "Nas bluetooth device" that are
                // visible and paired. It is hidden with GONE in every other case, including
                // non-Bluetooth rows.
                if(btnPlaylistOutputTo != null){
                    if(BaseMultizoneInfo.getBaseDeviceType().equals("Nas bluetooth device")){
                        boolean isPaired = false;
                        if(BaseMultizoneInfo instanceof QCL_BluetoothDeviceInfo){
                            final QCL_BluetoothDeviceInfo bluetoothDeviceInfo = (QCL_BluetoothDeviceInfo) BaseMultizoneInfo;
                            // Pairing is read from a text flag: "yes" in any case counts as
                            // paired, while null or empty counts as not paired. For example, "YES"
                            // gives true and "No" gives false.
                            if(bluetoothDeviceInfo.getPaired() != null && !bluetoothDeviceInfo.getPaired().equals("")){
                                isPaired = bluetoothDeviceInfo.getPaired().equalsIgnoreCase("Yes") ? true:false;
                            }
                        }
                        if(!itemIsVisible || !isPaired){
                            btnPlaylistOutputTo.setOnClickListener(null);
                            btnPlaylistOutputTo.setVisibility(View.GONE);
                        }else{
                            // Paired rows report clicks on this button through disconnectAction.
                            // The icon is then redrawn with the paired Bluetooth variant,
                            // replacing the one set above.
                            btnPlaylistOutputTo.setOnClickListener(new BtnDisconnectOnClickListener(mItems,pos));
                            btnPlaylistOutputTo.setVisibility(View.VISIBLE);
                            setDeviceIcon(ivIcon, BaseMultizoneInfo.getBaseDeviceType(), item.isSelected(),true);
                        }
                    }else{
                        btnPlaylistOutputTo.setOnClickListener(null);
                        btnPlaylistOutputTo.setVisibility(View.GONE);
                    }
                }
            }
        }

        return convertView;
    }

    private void setDeviceIcon(ImageView ivIcon, String type, boolean isSelected) {
        setDeviceIcon(ivIcon, type, isSelected, false);
    }

    /**
     * Sets the view's selected state first and then picks a drawable from the device type string,
     * matched case-insensitively. A null type leaves the icon untouched.
     */
    private void setDeviceIcon(ImageView ivIcon, String type, boolean isSelected, boolean paired) {
        if (type != null) {
            if (isSelected) {
                ivIcon.setSelected(true);
            } else {
                ivIcon.setSelected(false);
            }
            if (type.equalsIgnoreCase("Nas dlna device")) {
                ivIcon.setImageResource(R.drawable.icon_dlna_effect);
            } else if (type.equalsIgnoreCase("Nas Airplay device")) {
                ivIcon.setImageResource(R.drawable.icon_airplay_effect);
            } else if (type.equalsIgnoreCase("Nas alsa hdmi device")) {
                ivIcon.setImageResource(R.drawable.icon_hdmi_effect);
            } else if (type.equalsIgnoreCase("Nas chromecast device")) {
                ivIcon.setImageResource(R.drawable.icon_chromecast_effect);
            }else if (type.equalsIgnoreCase("Nas audio output device")
                    || type.equalsIgnoreCase("Nas alsa analog device")
                    || type.equalsIgnoreCase("Nas analog device")) {
                ivIcon.setImageResource(R.drawable.icon_nas_output_effect);
            } else if (type.equalsIgnoreCase("Nas usb device")
                    || type.equalsIgnoreCase("Nas alsa usb device")) {
                ivIcon.setImageResource(R.drawable.icon_nas_usb_effect);
            } else if (type.equalsIgnoreCase("Nas bluetooth device")
            ) {
                if(paired)
                    ivIcon.setImageResource(R.drawable.icon_nas_bluetooth_pair_effect);
                else
                    ivIcon.setImageResource(R.drawable.icon_nas_bluetooth_effect);
            } else{
                // Any type not listed above, including the streaming-mode entry, falls back to the
                // streaming icon.
                ivIcon.setImageResource(R.drawable.icon_streaming_effect);
            }
        }
    }

    /**
     * Only one listener is held, and a new one replaces the old. Passing null makes all row and
     * button clicks no-ops.
     */
    public void setItemClickListener(DeviceOutputItemClickListener l) {
        mListener = l;
    }

    /**
     * Forwards a device row click to itemSelectAction with the row position fixed when the view
     * was built.
     */
    class OutputItemOnClickListener implements View.OnClickListener {

        private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
        private int position = 0;

        public OutputItemOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int startpoint) {
            popupItems = items;
            position = startpoint;
        }

        @Override
        public void onClick(View arg0) {
            if (mListener != null) {
                mListener.itemSelectAction(arg0, popupItems, position);
            }
        }

    }

    /**
     * Forwards a header refresh click to refreshAction with the group title. The stored position
     * is not passed on.
     */
    class BtnRefreshOnClickListener implements View.OnClickListener {

        private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
        private String title = "";
        private int position = 0;

        public BtnRefreshOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, String title, int startpoint) {
            popupItems = items;
            this.title = title;
            position = startpoint;
        }

        @Override
        public void onClick(View arg0) {
            if (mListener != null) {
                mListener.refreshAction(arg0, popupItems, title);
            }
        }

    }

    /**
     * Forwards clicks to playlistOutputToAction with the captured position.
     */
    class BtnPlaylistOutputToOnClickListener implements View.OnClickListener {

        private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
        private int position = 0;

        public BtnPlaylistOutputToOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int startpoint) {
            popupItems = items;
            position = startpoint;
        }

        @Override
        public void onClick(View arg0) {
            if (mListener != null) {
                mListener.playlistOutputToAction(arg0, popupItems, position);
            }
        }
    }

    /**
     * Attached only to the Bluetooth button of a paired, visible row, and forwards to
     * disconnectAction.
     */
    class BtnDisconnectOnClickListener implements View.OnClickListener {

        private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
        private int position = 0;

        public BtnDisconnectOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int startpoint) {
            popupItems = items;
            position = startpoint;
        }

        @Override
        public void onClick(View arg0) {
            if (mListener != null) {
                mListener.disconnectAction(arg0, popupItems, position);
            }
        }
    }

}
