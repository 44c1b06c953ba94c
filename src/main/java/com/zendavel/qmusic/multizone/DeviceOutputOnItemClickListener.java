/*
 * Reacts to taps in the output-device list: refreshing a device group, choosing a device, moving
 * the now-playing queue to a device, and disconnecting a Bluetooth device. Every path goes through
 * the MultiZoneManager and AudioPlayerManager singletons, which hold the current output mode, the
 * output device and the popup window. Choosing a device while music is queued opens a yes/no
 * dialog. Yes hands the queue to the new device through playlistOutputToAction, and No only
 * switches the output. Both paths end in switchOutputDevice, which marks the selection, calls
 * switchOutputMode on the player and sends UI messages to the manager.
 */
package com.zendavel.qmusic.multizone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;

/**
 * @class DeviceOutputOnItemClickListener
 * @brief Click on the specific location of output device list to trigger the corresponding function
 */

public class DeviceOutputOnItemClickListener implements DeviceOutputItemClickListener {

    /**
     * Dialog id passed to showDialog. It is the only type showDialog handles, so any other id
     * shows nothing.
     */
    private static final int           DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE             = 1;

    /**
     * Finds the first header whose title equals itemTitle and re-runs the device check for that
     * group. The loop stops after that one header, so at most one check runs per call. Titles
     * other than the four listed, or titles with no matching header, do nothing. "Selected output
     * device" and "NAS Audio Output" both run the NAS audio output check.
     */
    @Override
    public void refreshAction(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, String itemTitle) {

        DebugToast.show(v.getContext(), "refresh Action: " + itemTitle, Toast.LENGTH_SHORT);
        if (popupItems != null && popupItems.size() > 0) {
            for (int idx = 0; idx < popupItems.size(); idx++) {
                DeviceOutputPopupItemModel popupItem = popupItems.get(idx);
                MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
                if (popupItem.isHeader()) {
                    // The popup is refreshed with the last argument false before the check runs,
                    // so the list is redrawn first and the check's result arrives later.
                    if (popupItem.getGroupHeaderTitle().equals(itemTitle) && itemTitle.equals("Selected output device")) {
                        multizoneManager.updateDeviceOutputPopupWindows(popupItems, itemTitle, false);
                        multizoneManager.checkNasAudioOutputDeviceExist();
                        break;
                    }
                    else if (popupItem.getGroupHeaderTitle().equals(itemTitle) && itemTitle.equals("DLNA&Airplay")) {
                        multizoneManager.updateDeviceOutputPopupWindows(popupItems, itemTitle, false);
                        multizoneManager.checkDmcDeviceExist();
                        break;
                    }
                    else if (popupItem.getGroupHeaderTitle().equals(itemTitle) && itemTitle.equals("Bluetooth")) {
                        multizoneManager.updateDeviceOutputPopupWindows(popupItems, itemTitle, false);
                        multizoneManager.checkBluetoothDeviceExist();
                        break;
                    }
                    else if (popupItem.getGroupHeaderTitle().equals(itemTitle) && itemTitle.equals("NAS Audio Output")) {
                        multizoneManager.updateDeviceOutputPopupWindows(popupItems, itemTitle, false);
                        multizoneManager.checkNasAudioOutputDeviceExist();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks the tapped device, then picks one of three outcomes. If music is queued and the
     * device differs from the current one, the confirmation dialog opens. If it is the same
     * device, the popup just closes. If nothing is queued, the output is switched at once.
     */
    @Override
    public void itemSelectAction(View v, ArrayList<DeviceOutputPopupItemModel> items, int position) {
        Context context = v.getContext();
        DebugToast.show(context, "item Select Action: " + position, Toast.LENGTH_SHORT);
        // Checks run only for a valid, non-header row. With null items or an out-of-range
        // position, the flow skips them and falls through to the queue logic below.
        if (items != null && position < items.size()) {
            DeviceOutputPopupItemModel itemModel = items.get(position);
            int outputMode = getOutputMode(itemModel);
            if (!itemModel.isHeader()) {
                if (outputMode == AudioPlayerService.OUTPUTMODE_STREAMING || outputMode == AudioPlayerService.OUTPUTMODE_NAS_AUDIO_OUTPUT) {
                    // Local streaming needs no check. The NAS audio output row is refused on a TAS
                    // server with a message, and the method returns before any switch.
                    if (outputMode == AudioPlayerService.OUTPUTMODE_NAS_AUDIO_OUTPUT && CommonResource.isTASServer()) {
                        QBU_DialogManagerV2.showMessageDialog(context, null, context.getString(R.string.cannot_select_usb_output, "TAS"));
                        return;
                    }
                }
                else {
                    // Any other device type with an empty base device ID is refused with the
                    // extension-pack message and nothing is switched.
                    if (((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceID().equals("")) {
                        QBU_DialogManagerV2.showMessageDialog(context, null, context.getString(R.string.to_stream_media_via_chromecast_please_install_multimedia_extension_pack_from_app_center));
                        return;
                    }
                }
            }
        }

        MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
        AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();

        if (audioPlayerManager.getNowPlayingList() != null && audioPlayerManager.getNowPlayingList().size() > 0) {
            // The now-playing page is flagged for refresh as soon as the dialog opens, before the
            // user answers.
            if (!isSameDevice(items, position)) {
                showDialog(DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE, v, items, position);
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.NOW_PLAYING, true);
            }
            else {
                DebugToast.show(context, "The same device ", Toast.LENGTH_SHORT);
                multizoneManager.deviceOutputPopupWindowsDismiss();
            }
        }
        else {
            // Nothing is queued, so there is no list to move. The device is switched directly and
            // the UI refresh message is sent.
            switchOutputDevice(v, items, position);
            multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_REFRESH_UI);
            CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.NOW_PLAYING, true);
        }

    }

    /**
     * Moves the now-playing queue to the device at position. It snapshots the queue, the current
     * index and the current playback position. It then clears the queue, switches the output,
     * drops local files when the new mode is not local streaming, and restarts playback with
     * changePlaylistAndPlay.
     */
    @Override
    public void playlistOutputToAction(View v, ArrayList<DeviceOutputPopupItemModel> items, int position) {
        Context context = v.getContext();
        DebugToast.show(context, "playlist Output To Action: " + position, Toast.LENGTH_SHORT);

        MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
        AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();

        ArrayList<QCL_AudioEntry> nowPlayingList = audioPlayerManager.getNowPlayingList();
        if (nowPlayingList != null && nowPlayingList.size() > 0) {
            int currentPlayNowPlayingListIdx = audioPlayerManager.getCurrentAudioIndex();
            // An out-of-range current index falls back to the first entry, so the get on the
            // snapshot below cannot fail.
            if (currentPlayNowPlayingListIdx < 0 || currentPlayNowPlayingListIdx >= audioPlayerManager.getNowPlayingList().size()) {
                currentPlayNowPlayingListIdx = 0;
            }
            DebugToast.show(context, "currentPlayNowPlayingListIdx: " + currentPlayNowPlayingListIdx, Toast.LENGTH_SHORT);
            // The snapshot must be taken before clearNowPlayingList, because nowPlayingList is the
            // manager's own list and may be emptied by that call.
            ArrayList<QCL_AudioEntry> tmpNowPlayingList = new ArrayList<>();
            tmpNowPlayingList.addAll(nowPlayingList);

            int currentPosition = audioPlayerManager.getCurrentPosition();
            // A position below zero or past the track duration is reset to 0, so playback starts
            // from the beginning.
            if (currentPosition < 0 || currentPosition > audioPlayerManager.getDuration()) {
                currentPosition = 0;
            }

            // Clear the current now playing list
            audioPlayerManager.clearNowPlayingList();

            switchOutputDevice(v, items, position);

            //Set the current song
            QCL_AudioEntry currentAudio = tmpNowPlayingList.get(currentPlayNowPlayingListIdx);
            boolean isHasLocalFile = false;
            // The mode is read after switchOutputDevice, so it is the mode of the newly chosen
            // device whenever the switch took place.
            int outputMode = multizoneManager.getRenderDeviceOutputMode();
            if (outputMode != AudioPlayerService.OUTPUTMODE_STREAMING) {
                // If non-local device selected, remove all local file and re-calculate the playing song.
                ArrayList<QCL_AudioEntry> tmpNowPlayingList2 = new ArrayList<>();
                // The loop walks a second copy so that entries can be removed from
                // tmpNowPlayingList without a ConcurrentModificationException. Example: the queue
                // is [A local, B local (current), C remote, D local]. A is dropped. B is dropped
                // and currentAudio is cleared. C becomes current. D is dropped. The result is [C]
                // with C playing.
                tmpNowPlayingList2.addAll(tmpNowPlayingList);
                boolean setCurrentSong = false;
                for (QCL_AudioEntry audioEntry : tmpNowPlayingList2) {
                    if (audioEntry.isLocalFile()) {
                        if(audioEntry.equals(currentAudio)){
                            setCurrentSong = true;
                            currentAudio = null;
                        }
                        isHasLocalFile = true;
                        tmpNowPlayingList.remove(audioEntry);
                    }
                    else{
                        // If the current song was a local file, the next non-local song becomes the current one.
                        if(setCurrentSong){
                            currentAudio = audioEntry;
                            setCurrentSong = false;
                        }
                    }
                }
            }
            if (isHasLocalFile) {
                CommonResource.toastMessage(multizoneManager.getActivity(), context.getString(R.string.music_files_in_the_download_foler_cannot_be_played_using_multizone), Toast.LENGTH_SHORT);
            }

            // If every entry was local, the queue stays cleared and playback is not restarted.
            if(tmpNowPlayingList.size()==0){
                return;
            }

            // The current song was local and no non-local song followed it, so playback starts at
            // the first remaining entry.
            if(currentAudio==null){
                currentAudio = tmpNowPlayingList.get(0);
            }
            // Keep the previous playback position only for output modes 0 and 4
            if (outputMode != AudioPlayerService.OUTPUTMODE_STREAMING && outputMode != AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                currentPosition = 0;
            }
            // The filtered list replaces the now-playing list and playback begins at currentAudio
            // from currentPosition.
            audioPlayerManager.changePlaylistAndPlay(null, tmpNowPlayingList, currentAudio, currentPosition, null, false);
        }
        else {
            CommonResource.toastMessage(context, context.getString(R.string.there_is_no_music_in_now_playing), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Only a "Nas bluetooth device" row backed by a QCL_BluetoothDeviceInfo is disconnected. Any
     * other row only closes the popup.
     */
    @Override
    public void disconnectAction(View v, ArrayList<DeviceOutputPopupItemModel> items, int position) {
        MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
        AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();

        if (null != audioPlayerManager) {
            DeviceOutputPopupItemModel itemModel = items.get(position);
            String deviceType = ((QCL_BaseMultizoneInfo) items.get(position).getModel()).getBaseDeviceType();
            OutputDeviceInfo deviceInfo = new OutputDeviceInfo();
            deviceInfo.setRenderDeviceID(((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceID());
            deviceInfo.setRenderDeviceType(deviceType);
            if (deviceType.equalsIgnoreCase("Nas bluetooth device")) {
                if (itemModel.getModel() instanceof QCL_BluetoothDeviceInfo) {
                    deviceInfo.setRenderDeviceID(((QCL_BluetoothDeviceInfo) itemModel.getModel()).getDeviceID());
                    deviceInfo.setRenderAdapterID(((QCL_BluetoothDeviceInfo) itemModel.getModel()).getAdapterId());

                    // The connected flag is true only when getConnected() returns exactly "Yes".
                    boolean isConnected = ((QCL_BluetoothDeviceInfo) itemModel.getModel()).getConnected().equals("Yes") ? true : false;
                    deviceInfo.setConnected(isConnected);
                    // 5 is the same value getOutputMode returns for Bluetooth devices.
                    audioPlayerManager.disconnectDevice(5, deviceInfo);

                    // After the disconnect, the output switches to the row at index 0.
                    switchOutputDevice(v, items, 0);
                }
            }
        }

        multizoneManager.deviceOutputPopupWindowsDismiss();
    }

    /**
     * Walks every row. The row at position gets its selection set and its device info built; every
     * other row is unselected. The output changes only when that row is a different device from
     * the current one. The popup is closed on every path, including when nothing changed.
     */
    private void switchOutputDevice(View v, ArrayList<DeviceOutputPopupItemModel> items, int position) {
        Context context = v.getContext();
        MultiZoneManager multizoneManager = MultiZoneManager.getInstance();

        boolean outputDeviceUpdated = false;
        int renderDeviceOutputMode = 0;
        if (items != null && items.size() > 0) {
            for (int idx = 0; idx < items.size(); idx++) {
                DeviceOutputPopupItemModel itemModel = items.get(idx);


                if (idx == position) {
                    String deviceType = ((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceType();
                    // A row with no device type is skipped. It is neither selected nor unselected,
                    // and it triggers no switch.
                    if (deviceType == null || deviceType.equals("")) {
                        continue;
                    }
                    itemModel.setSelected(true);

                    OutputDeviceInfo deviceInfo = new OutputDeviceInfo();
                    deviceInfo.setRenderDeviceID(((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceID());
                    deviceInfo.setRenderDeviceType(deviceType);
                    deviceInfo.setRenderDeviceName(((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceName());
                    renderDeviceOutputMode = getOutputMode(itemModel);

                    // For the render-device and Bluetooth types, the device ID comes from the
                    // concrete model's getDeviceID instead of the base ID. Bluetooth rows also
                    // carry the adapter ID and connected state.
                    if (deviceType.equalsIgnoreCase("Nas dlna device") || deviceType.equalsIgnoreCase("Nas Airplay device") || deviceType.equalsIgnoreCase("Nas chromecast device")) {
                        if (itemModel.getModel() instanceof QCL_RenderDeviceInfo) {
                            deviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) itemModel.getModel()).getDeviceID());
                        }
                    }
                    else if (deviceType.equalsIgnoreCase("Nas alsa hdmi device") || deviceType.equalsIgnoreCase("Nas alsa usb device") || deviceType.equalsIgnoreCase("Nas alsa analog device")) {
                        if (itemModel.getModel() instanceof QCL_RenderDeviceInfo) {
                            deviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) itemModel.getModel()).getDeviceID());
                        }
                    }
                    else if (deviceType.equalsIgnoreCase("Nas usb device") || deviceType.equalsIgnoreCase("Nas analog device")) {
                        if (itemModel.getModel() instanceof QCL_RenderDeviceInfo) {
                            deviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) itemModel.getModel()).getDeviceID());
                        }
                    }
                    else if (deviceType.equalsIgnoreCase("Nas bluetooth device")) {
                        if (itemModel.getModel() instanceof QCL_BluetoothDeviceInfo) {
                            deviceInfo.setRenderDeviceID(((QCL_BluetoothDeviceInfo) itemModel.getModel()).getDeviceID());
                            deviceInfo.setRenderAdapterID(((QCL_BluetoothDeviceInfo) itemModel.getModel()).getAdapterId());
                            boolean isConnected = ((QCL_BluetoothDeviceInfo) itemModel.getModel()).getConnected().equals("Yes") ? true : false;
                            deviceInfo.setConnected(isConnected);
                        }
                    }

                    // Same-device test, repeated in isSameDevice, so the two must stay in step.
                    // Breaking here leaves outputDeviceUpdated false, and rows after position keep
                    // their old selected flags.
                    if (multizoneManager.getRenderDeviceOutputMode() == renderDeviceOutputMode) {
                        if (renderDeviceOutputMode == AudioPlayerService.OUTPUTMODE_STREAMING || renderDeviceOutputMode == AudioPlayerService.OUTPUTMODE_NAS_AUDIO_OUTPUT) {
                            break;

                        }
                        else if (((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceID().equals(multizoneManager.getOutputDeviceInfo().getRenderDeviceID())) {
                            break;
                        }
                    }
                    // The manager's device info is stored before the player switches, so readers
                    // of getOutputDeviceInfo already see the new device.
                    multizoneManager.setOutputDeviceInfo(deviceInfo);

                    AudioPlayerManager.getInstance().switchOutputMode(renderDeviceOutputMode, deviceInfo);
                    outputDeviceUpdated = true;
                }
                else {
                    itemModel.setSelected(false);
                }
            }
        }

        // These steps run only after a real switch. The popup is refreshed, the stored mode is
        // updated, and the icon-change and reset-player messages are sent.
        if (outputDeviceUpdated == true) {
            // Update flag and view
            multizoneManager.updateDeviceOutputPopupWindows(items);
            // Modify the view icon
            multizoneManager.setRenderDeviceOutputMode(renderDeviceOutputMode);
            multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_ICON_CHANGE);
            // Reset the player information.
            multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_RESET_PLAYER_INFO);
        }

        // Closes the MultiZonePopupWindows window
        multizoneManager.deviceOutputPopupWindowsDismiss();
    }

    /**
     * Shows the yes/no dialog on the manager's activity rather than on v's context. Yes moves the
     * queue to the device, and No only switches the output. Both answers then send the UI refresh
     * message.
     */
    private void showDialog(int dialogType, View v, final ArrayList<DeviceOutputPopupItemModel> popupItems, final int position) {
        final MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
        final Activity activity = multizoneManager.getActivity();
        if (dialogType == DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE) {
            QBU_DialogManagerV2.showMessageDialog(activity, "", activity.getString(R.string.check_playback_now_playing_list_on_the_selected_device), false, false, "", null, true, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    playlistOutputToAction(v, popupItems, position);
                    multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_REFRESH_UI);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switchOutputDevice(v, popupItems, position);
                    multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_REFRESH_UI);
                }
            });
        }
    }

    /**
     * Returns true when the row at position has the current output mode and that mode is local
     * streaming or NAS audio output, or when its base device ID equals the current render device
     * ID. An out-of-range position or null items give false.
     */
    private boolean isSameDevice(ArrayList<DeviceOutputPopupItemModel> items, int position) {
        boolean isSameDevice = false;
        MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
        if (items != null && items.size() > 0) {
            for (int idx = 0; idx < items.size(); idx++) {
                DeviceOutputPopupItemModel itemModel = items.get(idx);

                if (idx == position) {
                    int renderDeviceOutputMode = getOutputMode(itemModel);
                    if (multizoneManager.getRenderDeviceOutputMode() == renderDeviceOutputMode) {
                        if (renderDeviceOutputMode == AudioPlayerService.OUTPUTMODE_STREAMING || renderDeviceOutputMode == AudioPlayerService.OUTPUTMODE_NAS_AUDIO_OUTPUT) {
                            isSameDevice = true;
                            break;
                        }
                        else if (((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceID().equals(multizoneManager.getOutputDeviceInfo().getRenderDeviceID())) {
                            isSameDevice = true;
                            break;
                        }
                    }
                }
            }
        }

        return isSameDevice;
    }

    /**
     * The output mode conversion mapping.
     *
     * @param itemModel Multizone device
     *
     * @return the output mode of the device
     */
    private int getOutputMode(DeviceOutputPopupItemModel itemModel) {
        // A device type matching none of the strings below keeps the value 0. For example, "nas
        // dlna device" matches case-insensitively and gives 2.
        int renderDeviceOutputMode = 0;
        String deviceType = ((QCL_BaseMultizoneInfo) itemModel.getModel()).getBaseDeviceType();

        if (deviceType.equalsIgnoreCase("Nas audio output device")) {
            renderDeviceOutputMode = 1;
        }
        else if (deviceType.equalsIgnoreCase("Nas dlna device")) {
            renderDeviceOutputMode = 2;
        }
        else if (deviceType.equalsIgnoreCase("Nas Airplay device")) {
            renderDeviceOutputMode = 3;
        }
        else if (deviceType.equalsIgnoreCase("Nas bluetooth device")) {
            renderDeviceOutputMode = 5;
        }
        else if (deviceType.equalsIgnoreCase("Nas chromecast device")) {
            renderDeviceOutputMode = 6;
        }
        else if (deviceType.equalsIgnoreCase("Nas alsa hdmi device")) {
            renderDeviceOutputMode = 7;
        }
        else if (deviceType.equalsIgnoreCase("Nas alsa usb device")) {
            renderDeviceOutputMode = 8;
        }
        else if (deviceType.equalsIgnoreCase("Nas alsa analog device")) {
            renderDeviceOutputMode = 9;
        }
        else if (deviceType.equalsIgnoreCase("Nas usb device")) {
            renderDeviceOutputMode = 10;
        }
        else if (deviceType.equalsIgnoreCase("Nas analog device")) {
            renderDeviceOutputMode = 11;
        }

        return renderDeviceOutputMode;
    }
}
