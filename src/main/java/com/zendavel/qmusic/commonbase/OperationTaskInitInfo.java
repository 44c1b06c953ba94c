/*
 * Bundles the context, server and MusicStationAPI that an operation task needs. The constructor
 * reuses the API held by CommonResource and creates a new one for the given context and server
 * only when none is available.
 */
package com.zendavel.qmusic.commonbase;

import android.content.Context;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class OperationTaskInitInfo {
    private Context context;
    private QCL_Server server;
    private MusicStationAPI musicStationAPI;

    /**
     * Both arguments are stored as given, without null checks.
     */
    public OperationTaskInitInfo(Context context, QCL_Server server) {
        this.context = context;
        this.server = server;

        musicStationAPI = CommonResource.getMusicStationAPI();
        if (musicStationAPI == null) {
            musicStationAPI = CommonResource.createMusicStationAPI(context, server);
        }
    }

    public Context getContext() {
        return context;
    }

    public QCL_Server getServer() {
        return server;
    }

    public MusicStationAPI getMusicStationAPI() {
        return musicStationAPI;
    }
}
