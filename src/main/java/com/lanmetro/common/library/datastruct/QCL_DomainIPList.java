/*
 * Gathers the addresses and text ports a NAS reports about itself. setDomainIPList takes over
 * another instance's values using fresh copies of its map and list. getDomainIPList flattens LAN
 * IPs, external IP, cloud name and DDNS names into one array, leaving out empty entries. Setters
 * turn null strings into "" through QCL_FileItem.nonNull and null containers into empty ones, so
 * no getter returns null.
 */
package com.lanmetro.common.library.datastruct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashMap;

/**
 * Every address a NAS reports for itself: LAN IPs (by interface), external IP, myQNAPcloud
 * name, DDNS names, and its internal/external HTTP and HTTPS ports (as text).
 */
public class QCL_DomainIPList {
    /**
     * The default here and the copy in setDomainIPList are LinkedHashMaps, so LAN IPs come out in
     * insertion order. A map passed to setLanIPsHashMap is stored as given, with its own order.
     */
    private HashMap<String, String> mLanIPs = new LinkedHashMap<>();
    private String mExtIP = "";
    private String mMyCloudNas = "";
    private ArrayList<String> mDdnsList = new ArrayList<>();
    private String mInnerPort = "";
    private String mInnerPortSsl = "";
    private String mExternalPort = "";
    private String mExternalPortSsl = "";

    /** Takes over all addresses and ports of the other list. */
    public void setDomainIPList(QCL_DomainIPList other) {
        // A null source leaves this list unchanged rather than clearing it.
        if (other == null) {
            return;
        }
        // The map and list are new copies rather than the source's own containers, so later edits
        // to either instance's containers stay separate.
        mLanIPs = new LinkedHashMap<>(other.mLanIPs);
        mExtIP = other.mExtIP;
        mMyCloudNas = other.mMyCloudNas;
        mDdnsList = new ArrayList<>(other.mDdnsList);
        mInnerPort = other.mInnerPort;
        mInnerPortSsl = other.mInnerPortSsl;
        mExternalPort = other.mExternalPort;
        mExternalPortSsl = other.mExternalPortSsl;
    }

    /** All non-empty addresses and names: LAN IPs, external IP, cloud name, DDNS names. */
    public String[] getDomainIPList() {
        ArrayList<String> all = new ArrayList<>();
        for (String ip : mLanIPs.values()) {
            if (!ip.isEmpty()) {
                all.add(ip);
            }
        }
        if (!mExtIP.isEmpty()) {
            all.add(mExtIP);
        }
        if (!mMyCloudNas.isEmpty()) {
            all.add(mMyCloudNas);
        }
        for (String ddns : mDdnsList) {
            if (!ddns.isEmpty()) {
                all.add(ddns);
            }
        }
        return all.toArray(new String[0]);
    }

    /**
     * Returns the stored map itself, so edits through it change this object.
     */
    public HashMap<String, String> getLanIPsHashMap() { return mLanIPs; }
    public void setLanIPsHashMap(HashMap<String, String> lanIPs) { mLanIPs = lanIPs == null ? new LinkedHashMap<String, String>() : lanIPs; }

    public String getExtIP() { return mExtIP; }
    public void setExtIP(String extIP) { mExtIP = QCL_FileItem.nonNull(extIP); }

    public String getMyCloudNas() { return mMyCloudNas; }
    public void setMyCloudNas(String myCloudNas) { mMyCloudNas = QCL_FileItem.nonNull(myCloudNas); }

    public ArrayList<String> getDdnsList() { return mDdnsList; }
    public void setDdnsList(ArrayList<String> ddnsList) { mDdnsList = ddnsList == null ? new ArrayList<String>() : ddnsList; }

    public String getInnerPort() { return mInnerPort; }
    public void setInnerPort(String port) { mInnerPort = QCL_FileItem.nonNull(port); }

    public String getInnerPortSsl() { return mInnerPortSsl; }
    public void setInnerPortSsl(String port) { mInnerPortSsl = QCL_FileItem.nonNull(port); }

    public String getExternalPort() { return mExternalPort; }
    public void setExternalPort(String port) { mExternalPort = QCL_FileItem.nonNull(port); }

    public String getExternalPortSsl() { return mExternalPortSsl; }
    public void setExternalPortSsl(String port) { mExternalPortSsl = QCL_FileItem.nonNull(port); }
}
