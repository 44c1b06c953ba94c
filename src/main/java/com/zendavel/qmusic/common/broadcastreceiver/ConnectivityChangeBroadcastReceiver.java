/*
 * Reacts to connectivity broadcasts on a background thread. It reads the NetworkInfo extra to
 * decide whether a network has just connected, refreshes the shared network state, and stops or
 * restarts the transfer HTTP server to match. On a reconnection it re-checks the music-station
 * session, handing over a replay task when a remote file is playing. It then resumes incomplete
 * downloads if the Wi-Fi-only setting allows the current network.
 */
package com.zendavel.qmusic.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The work runs on a new thread, so onReceive returns right after start(); intent and
        // context are captured as finals for use inside run().
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                DebugLog.log("ConnectivityChangeBroadcastReceiver()");
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                boolean isConnected = false;
                NetworkInfo networkInfo = null;
                // If the extra is missing or is not a NetworkInfo, isConnected stays false and the
                // whole reconnection block is skipped. Whenever isConnected is true, networkInfo
                // is non-null, and the getExtraInfo and getType calls below depend on that.
                if (parcelableExtra instanceof NetworkInfo) {
                    networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    isConnected = state == NetworkInfo.State.CONNECTED;
                }

                // Refreshes the utility's stored network state before getConnectiveType reads it
                // below.
                QBW_NetworkUtil.updateNetworkInfo(context);
                // connective type 1: network is disconnected
                if (QBW_NetworkUtil.getConnectiveType() == 1) {
                    DebugLog.log("Network is disconnected");
                    CommonResource.startTransferHttpServer(context, false, "");
                }else if (CommonResource.isTransferHttpServerIPAddressChanged(context)){
                    CommonResource.startTransferHttpServer(context, false, "");
                    CommonResource.startTransferHttpServer(context, true, "");
                }

                if (isConnected) {
                    DebugLog.log(networkInfo.getExtraInfo() + "is connected");
                    // runnable stays null unless the current playback file is not local, and null
                    // is what checkSessionByLastThread receives in that case.
                    Runnable runnable = null;
                    AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
                    if(audioPlayerManager != null){
                        QCL_AudioEntry audioEntry = audioPlayerManager.getCurrentPlaybackFile();
                        if(audioEntry!=null && !audioEntry.isLocalFile()){
                            runnable = audioPlayerManager.createReplayVlcRunnable();
                        }
                    }

                    MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();
                    if(musicStationAPI!=null) {
                        musicStationAPI.checkSessionByLastThread(runnable, false);
                    }
                    // The condition reduces to: Wi-Fi-only is off, or the connected network is
                    // TYPE_WIFI. For example, with Wi-Fi-only on and a mobile connection,
                    // downloads are not resumed.
                    if (!SystemConfig.WIFI_ONLY
                            || (SystemConfig.WIFI_ONLY && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))) {
                        DownloadManager downloadManager = DownloadManager.getInstance();
                        // The incomplete count comes back as a String and is parsed here, so a
                        // non-numeric value would throw NumberFormatException on this thread.
                        if(downloadManager!=null && Integer.parseInt(downloadManager.getDownloadIncompleteCount())>0){
                            downloadManager.startAllIncompleteTasks();
                        }
                    }
                }
            }
        };
        thread.start();
    }
}
