package com.zendavel.shareserverinfo.controller;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Holds server profiles that parts of the app updated while logging in in the background (new
 * address, firmware, ports) until the server store writes them back. Kept per process.
 */
public class ShareServerProfileController {

    private static final LinkedHashMap<String, QCL_Server> sPendingProfiles = new LinkedHashMap<>();

    /**
     * Records the latest profile of a server; a newer one replaces an older one not yet written.
     */
    public static void share(QCL_Server server) {
        synchronized (sPendingProfiles) {
            sPendingProfiles.put(server.getUniqueID(), new QCL_Server(server));
        }
    }

    /**
     * Returns the profiles recorded since the last call and forgets them.
     */
    public static ArrayList<QCL_Server> takeSharedProfiles() {
        synchronized (sPendingProfiles) {
            ArrayList<QCL_Server> profiles = new ArrayList<>(sPendingProfiles.values());
            sPendingProfiles.clear();
            return profiles;
        }
    }

    /**
     * Drops the profiles not written yet; called when the app process ends.
     */
    public static void deinit() {
        synchronized (sPendingProfiles) {
            sPendingProfiles.clear();
        }
    }
}
