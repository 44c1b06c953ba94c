/*
 * Describes one NAS entry: connection settings, login account, facts the NAS reported, cloud
 * binding fields and per-login bookkeeping of tried addresses. writeToParcel and readFromParcel
 * must stay in lockstep. The fixed order is 30 strings, an array of six ints, one long, an array
 * of 11 booleans, then four string lists: LAN IP keys, LAN IP values, DDNS names and tried keys.
 * The copy constructor reuses that round trip to build an independent copy. LAN IPs and DDNS names
 * also have a comma-joined string form for storage, and string setters map null to "".
 */
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * One NAS entry of the server list: how to reach it (host, ports, LAN/DDNS/cloud addresses),
 * the account to log in with, what the NAS reported about itself at the last login, its QID /
 * cloud-link binding, and the addresses already tried during a login. Passed between screens as
 * a Parcelable ("server", "targetServer"); the copy constructor makes an independent copy.
 * Flags stored as text ("1"/"0") are the SSL and remember-password settings.
 */
public class QCL_Server implements Parcelable {
    private String mID = "";
    private String mUniqueID = "";
    private String mName = "";
    private String mHost = "";
    private String mPort = "";
    private String mUsername = "";
    private String mPassword = "";
    /**
     * Text flag, not a boolean. Only the exact value "1" makes isSSL true, so "", "true" or " 1"
     * all count as not SSL.
     */
    private String mSSL = "0";
    /**
     * Text flag like mSSL, defaulting to "1", so a new entry keeps its password unless told
     * otherwise.
     */
    private String mRememberPassword = "1";
    private boolean mGuestLogin = false;
    private boolean mUseAutoPort = true;
    private String mUserInputInternalPort = "";
    private String mUserInputExternalPort = "";
    /**
     * Insertion order is kept so getLocalIPstring joins the values in the order they were added,
     * and the parcel round trip restores that same order.
     */
    private HashMap<String, String> mLocalIP = new LinkedHashMap<>();
    private String mMycloudnas = "";
    private ArrayList<String> mDdnsList = new ArrayList<>();
    private String mExternalIP = "";
    /**
     * These four ports are ints and stay 0 until set, unlike mPort and the system and web ports,
     * which are held as text.
     */
    private int mInternalHttpPort = 0;
    private int mInternalHttpsPort = 0;
    private int mExternalHttpPort = 0;
    private int mExternalHttpsPort = 0;
    private String mSystemPort = "";
    private String mSystemSSLPort = "";
    private String mWebPort = "";
    private String mWebSSLPort = "";
    private String mCuid = "";
    private String mMAC0 = "";
    private String mFWversion = "";
    private String mModelName = "";
    private String mDisplayModelName = "";
    private String mInternalModelName = "";
    private String mPlatform = "";
    private String mQid = "";
    private String mQtoken = "";
    private String mVlinkId = "";
    private String mDeviceId = "";
    /**
     * -1 means no QID binding; resetQIDInfo puts it back to -1.
     */
    private int mCloudDeviceBelongType = -1;
    private String mLastConnectAddr = "";
    private String mLastConnectPort = "";
    /**
     * -1 until a connection type is recorded; cleanConnectList puts it back to -1.
     */
    private int mLastConnectType = -1;
    /**
     * Milliseconds since the epoch as set by updateModifiedTime; 0 means it was never updated.
     */
    private long mModifiedTime = 0;
    private boolean mIsQGenie = false;
    private boolean mQsyncFolderEnable = false;
    private boolean mRecycle = false;
    private boolean mUserHome = false;
    private boolean mSslCertificatePass = false;
    private boolean mHasSSLLoginPass = false;
    private boolean mSystemCmdProcessFailed = false;
    private boolean mSameNasConfirmSuccess = false;
    private boolean mTVRemoteServer = false;
    /** "address:port" pairs already tried during the current login. */
    private HashSet<String> mAlreadyTryList = new HashSet<>();

    /**
     * Fields keep their declared defaults: empty strings, SSL "0", remember-password "1", auto
     * port on, and -1 for both type fields.
     */
    public QCL_Server() {
    }

    public QCL_Server(QCL_Server other) {
        // Copies by writing the source into a fresh Parcel and reading it back, so every parcelled
        // field is copied, the tried set included, and every container is new. A field added to
        // the class must be added to both writeToParcel and readFromParcel, or copies and parcels
        // lose it. A null source throws at writeToParcel.
        Parcel parcel = Parcel.obtain();
        try {
            other.writeToParcel(parcel, 0);
            // Rewinds to the start; without this, reading would begin where writing ended.
            parcel.setDataPosition(0);
            readFromParcel(parcel);
        } finally {
            // Returns the Parcel to the pool even when reading throws.
            parcel.recycle();
        }
    }

    /**
     * Used by CREATOR. It reads fields in exactly the order writeToParcel wrote them.
     */
    protected QCL_Server(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android needs this static field to rebuild an instance from a Parcel, for example when an
     * entry is passed between screens.
     */
    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return new QCL_Server(in);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new QCL_Server[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written first, in the same order readFromParcel reads them. If two are
        // swapped here but not there, values land silently in the wrong fields.
        for (String value : new String[]{mID, mUniqueID, mName, mHost, mPort, mUsername, mPassword, mSSL,
                mRememberPassword, mUserInputInternalPort, mUserInputExternalPort, mMycloudnas, mExternalIP,
                mSystemPort, mSystemSSLPort, mWebPort, mWebSSLPort, mCuid, mMAC0, mFWversion, mModelName,
                mDisplayModelName, mInternalModelName, mPlatform, mQid, mQtoken, mVlinkId, mDeviceId,
                mLastConnectAddr, mLastConnectPort}) {
            dest.writeString(value);
        }
        // Ints go out as one array; readFromParcel reads it back by index 0 to 5 in this order.
        dest.writeIntArray(new int[]{mInternalHttpPort, mInternalHttpsPort, mExternalHttpPort, mExternalHttpsPort,
                mCloudDeviceBelongType, mLastConnectType});
        dest.writeLong(mModifiedTime);
        // Booleans go out as one array of 11; readFromParcel maps index 0 to 10 back in this
        // order.
        dest.writeBooleanArray(new boolean[]{mGuestLogin, mUseAutoPort, mIsQGenie, mQsyncFolderEnable, mRecycle,
                mUserHome, mSslCertificatePass, mHasSSLLoginPass, mSystemCmdProcessFailed, mSameNasConfirmSuccess,
                mTVRemoteServer});
        // The LAN map is split into parallel key and value lists. Both are taken from the same map
        // in the same iteration order, so index i of one pairs with index i of the other.
        dest.writeStringList(new ArrayList<>(mLocalIP.keySet()));
        dest.writeStringList(new ArrayList<>(mLocalIP.values()));
        dest.writeStringList(mDdnsList);
        // The tried set is written in HashSet iteration order. That order does not matter, because
        // it is read back into a set.
        dest.writeStringList(new ArrayList<>(mAlreadyTryList));
    }

    private void readFromParcel(Parcel in) {
        mID = in.readString();
        mUniqueID = in.readString();
        mName = in.readString();
        mHost = in.readString();
        mPort = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mSSL = in.readString();
        mRememberPassword = in.readString();
        mUserInputInternalPort = in.readString();
        mUserInputExternalPort = in.readString();
        mMycloudnas = in.readString();
        mExternalIP = in.readString();
        mSystemPort = in.readString();
        mSystemSSLPort = in.readString();
        mWebPort = in.readString();
        mWebSSLPort = in.readString();
        mCuid = in.readString();
        mMAC0 = in.readString();
        mFWversion = in.readString();
        mModelName = in.readString();
        mDisplayModelName = in.readString();
        mInternalModelName = in.readString();
        mPlatform = in.readString();
        mQid = in.readString();
        mQtoken = in.readString();
        mVlinkId = in.readString();
        mDeviceId = in.readString();
        mLastConnectAddr = in.readString();
        mLastConnectPort = in.readString();
        // createIntArray sizes the array from the length writeIntArray wrote, so the indexes below
        // rely on exactly six ints.
        int[] ints = in.createIntArray();
        mInternalHttpPort = ints[0];
        mInternalHttpsPort = ints[1];
        mExternalHttpPort = ints[2];
        mExternalHttpsPort = ints[3];
        mCloudDeviceBelongType = ints[4];
        mLastConnectType = ints[5];
        mModifiedTime = in.readLong();
        boolean[] flags = in.createBooleanArray();
        mGuestLogin = flags[0];
        mUseAutoPort = flags[1];
        mIsQGenie = flags[2];
        mQsyncFolderEnable = flags[3];
        mRecycle = flags[4];
        mUserHome = flags[5];
        mSslCertificatePass = flags[6];
        mHasSSLLoginPass = flags[7];
        mSystemCmdProcessFailed = flags[8];
        mSameNasConfirmSuccess = flags[9];
        mTVRemoteServer = flags[10];
        ArrayList<String> keys = in.createStringArrayList();
        ArrayList<String> values = in.createStringArrayList();
        // Rebuilds the map by pairing keys and values by index, which restores the original
        // insertion order.
        mLocalIP = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            mLocalIP.put(keys.get(i), values.get(i));
        }
        mDdnsList = in.createStringArrayList();
        // A new set is built, so the copy's tried list is separate from the source's.
        mAlreadyTryList = new HashSet<>(in.createStringArrayList());
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String toListString(Iterable<String> values) {
        return TextUtils.join(",", values);
    }

    /**
     * Reverse of toListString. It splits on commas, trims each piece and drops blank ones, so " a,
     * ,b " gives [a, b] and null gives an empty list.
     */
    private static ArrayList<String> fromListString(String value) {
        ArrayList<String> list = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    public String getID() { return mID; }
    public void setID(String id) { mID = nonNull(id); }

    public String getUniqueID() { return mUniqueID; }
    public void setUniqueID(String uniqueID) { mUniqueID = nonNull(uniqueID); }

    public String getName() { return mName; }
    public void setName(String name) { mName = nonNull(name); }

    public String getHost() { return mHost; }
    public void setHost(String host) { mHost = nonNull(host); }

    public String getPort() { return mPort; }
    public void setPort(String port) { mPort = nonNull(port); }

    /** The port as a number, 0 when it is empty or not a number. */
    public int getPortInt() {
        try {
            // Trims first, so " 8080 " gives 8080. An empty port, "abc", or a value too large for
            // an int throws NumberFormatException and gives 0.
            return Integer.parseInt(mPort.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = nonNull(username); }

    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = nonNull(password); }

    /** "1" when the NAS is reached over HTTPS, "0" otherwise. */
    public String getSSL() { return mSSL; }
    public void setSSL(String ssl) { mSSL = nonNull(ssl); }
    public boolean isSSL() { return "1".equals(mSSL); }

    /** "1" when the password is kept, "0" when it must be asked for. */
    public String getDoRememberPassword() { return mRememberPassword; }
    public void setRememberPassword(String rememberPassword) { mRememberPassword = nonNull(rememberPassword); }

    public boolean isGuestLogin() { return mGuestLogin; }
    public void setGuestLogin(boolean guestLogin) { mGuestLogin = guestLogin; }

    public boolean isUseAutoPort() { return mUseAutoPort; }
    public void setUseAutoPort(boolean useAutoPort) { mUseAutoPort = useAutoPort; }

    public String getUserInputInternalPort() { return mUserInputInternalPort; }
    public void setUserInputInternalPort(String port) { mUserInputInternalPort = nonNull(port); }

    public String getUserInputExternalPort() { return mUserInputExternalPort; }
    public void setUserInputExternalPort(String port) { mUserInputExternalPort = nonNull(port); }

    /** LAN addresses of the NAS, keyed by address. */
    public void setLocalIP(HashMap<String, String> localIP) {
        // Stores a LinkedHashMap copy in the given map's iteration order, so later changes to the
        // caller's map do not reach this entry. Null gives an empty map.
        mLocalIP = localIP == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(localIP);
    }

    /** The LAN addresses as one comma-separated string (the stored form). */
    public String getLocalIPstring() { return toListString(mLocalIP.values()); }
    public void setLocalIPstring(String localIP) {
        mLocalIP = new LinkedHashMap<>();
        for (String address : fromListString(localIP)) {
            mLocalIP.put(address, address);
        }
    }

    public String getMycloudnas() { return mMycloudnas; }
    public void setMycloudnas(String mycloudnas) { mMycloudnas = nonNull(mycloudnas); }

    public void setDdnsList(ArrayList<String> ddnsList) {
        // Stores a copy, so the caller's list can change without affecting this entry; null gives
        // an empty list.
        mDdnsList = ddnsList == null ? new ArrayList<String>() : new ArrayList<>(ddnsList);
    }

    /** The DDNS names as one comma-separated string (the stored form). */
    public String getDdnsListString() { return toListString(mDdnsList); }
    /**
     * Parsed with fromListString, so blanks are dropped and duplicates are kept.
     */
    public void setDdnsListString(String ddns) { mDdnsList = fromListString(ddns); }

    public String getExternalIP() { return mExternalIP; }
    public void setExternalIP(String externalIP) { mExternalIP = nonNull(externalIP); }

    public int getInternalHttpPort() { return mInternalHttpPort; }
    public void setInternalHttpPort(int port) { mInternalHttpPort = port; }

    public int getInternalHttpsPort() { return mInternalHttpsPort; }
    public void setInternalHttpsPort(int port) { mInternalHttpsPort = port; }

    public int getExternalHttpPort() { return mExternalHttpPort; }
    public void setExternalHttpPort(int port) { mExternalHttpPort = port; }

    public int getExternalHttpsPort() { return mExternalHttpsPort; }
    public void setExternalHttpsPort(int port) { mExternalHttpsPort = port; }

    public String getSystemPort() { return mSystemPort; }
    public void setSystemPort(String port) { mSystemPort = nonNull(port); }

    public String getSystemSSLPort() { return mSystemSSLPort; }
    public void setSystemSSLPort(String port) { mSystemSSLPort = nonNull(port); }

    public String getWebPort() { return mWebPort; }
    public void setWebPort(String port) { mWebPort = nonNull(port); }

    public String getWebSSLPort() { return mWebSSLPort; }
    public void setWebSSLPort(String port) { mWebSSLPort = nonNull(port); }

    public String getCuid() { return mCuid; }
    public void setCuid(String cuid) { mCuid = nonNull(cuid); }

    public String getMAC0() { return mMAC0; }
    public void setMAC0(String mac0) { mMAC0 = nonNull(mac0); }

    public String getFWversion() { return mFWversion; }
    public void setFWversoin(String fwVersion) { mFWversion = nonNull(fwVersion); }

    public String getModelName() { return mModelName; }
    public void setModelName(String modelName) { mModelName = nonNull(modelName); }

    public String getDisplayModelName() { return mDisplayModelName; }
    public void setDisplayModelName(String displayModelName) { mDisplayModelName = nonNull(displayModelName); }

    public String getInternalModelName() { return mInternalModelName; }
    public void setInternalModelName(String internalModelName) { mInternalModelName = nonNull(internalModelName); }

    public String getPlatform() { return mPlatform; }
    public void setPlatform(String platform) { mPlatform = nonNull(platform); }

    public String getQid() { return mQid; }
    public void setQid(String qid) { mQid = nonNull(qid); }

    public String getQtoken() { return mQtoken; }
    public void setQtoken(String qtoken) { mQtoken = nonNull(qtoken); }

    public String getVlinkId() { return mVlinkId; }
    public void setVlinkId(String vlinkId) { mVlinkId = nonNull(vlinkId); }

    public String getDeviceId() { return mDeviceId; }
    public void setDeviceId(String deviceId) { mDeviceId = nonNull(deviceId); }

    /** How the server belongs to a QID's cloud device list; -1 when it is not bound to a QID. */
    public int getCloudDeviceBelongType() { return mCloudDeviceBelongType; }
    public void setCloudDeviceBelongType(int type) { mCloudDeviceBelongType = type; }

    /** Drops the QID binding (QID, token, cloud-link ids). */
    public void resetQIDInfo() {
        // Clears only the binding fields; host, account, CUID and the reported NAS facts are kept.
        mQid = "";
        mQtoken = "";
        mVlinkId = "";
        mDeviceId = "";
        mCloudDeviceBelongType = -1;
    }

    public String getLastConnectAddr() { return mLastConnectAddr; }
    public void setLastConnectAddr(String addr) { mLastConnectAddr = nonNull(addr); }

    public String getLastConnectPort() { return mLastConnectPort; }
    public void setLastConnectPort(String port) { mLastConnectPort = nonNull(port); }

    public int getLastConnectType() { return mLastConnectType; }
    public void setLastConnectType(int type) { mLastConnectType = type; }

    public long getModifiedTime() { return mModifiedTime; }
    public void updateModifiedTime() { mModifiedTime = System.currentTimeMillis(); }

    public boolean isQGenie() { return mIsQGenie; }
    public void setIsQGenie(boolean isQGenie) { mIsQGenie = isQGenie; }

    public boolean isQsyncFolderEnable() { return mQsyncFolderEnable; }
    public void setQsyncFolderEnable(boolean enable) { mQsyncFolderEnable = enable; }

    public boolean isRecycle() { return mRecycle; }
    public void setRecycle(boolean recycle) { mRecycle = recycle; }

    public boolean isUserHome() { return mUserHome; }
    public void setUserHome(boolean userHome) { mUserHome = userHome; }

    /** Whether the user accepted this NAS's certificate. */
    public boolean isSslCertificatePass() { return mSslCertificatePass; }
    public void setSslCertificatePass(boolean pass) { mSslCertificatePass = pass; }

    public boolean isHasSSLLoginPass() { return mHasSSLLoginPass; }
    public void setHasSSLLoginPass(boolean pass) { mHasSSLLoginPass = pass; }

    public boolean isSystemCmdProcessFailed() { return mSystemCmdProcessFailed; }
    public void setSystemCmdProcessFailed(boolean failed) { mSystemCmdProcessFailed = failed; }

    public boolean isSameNasConfirmSuccess() { return mSameNasConfirmSuccess; }
    public void setSameNasConfirmSuccess(boolean success) { mSameNasConfirmSuccess = success; }

    /** A TV-remote (TAS box) server. */
    public boolean isTVRemoteServer() { return mTVRemoteServer; }
    public void setTVRemoteServer(boolean tvRemoteServer) { mTVRemoteServer = tvRemoteServer; }

    /** A TV-remote server reached on this very box (its own loopback address). */
    public boolean isTVRemoteByAuto() {
        return mTVRemoteServer && ("127.0.0.1".equals(mHost) || "localhost".equalsIgnoreCase(mHost));
    }

    private static String tryKey(String address, String port) {
        // Only the address is lower-cased, so ("NAS.Local", "8080") and ("nas.local", "8080")
        // share the key "nas.local:8080". Null parts become "", so (null, "443") gives ":443".
        return nonNull(address).toLowerCase() + ":" + nonNull(port);
    }

    public void addAlreadyTryAddress(String address, String port) {
        mAlreadyTryList.add(tryKey(address, port));
    }

    public boolean isAlreadyTry(String address, String port) {
        return mAlreadyTryList.contains(tryKey(address, port));
    }

    /** Forgets every port tried on the address. */
    public void removeAlreadyTryAddress(String address) {
        String prefix = nonNull(address).toLowerCase() + ":";
        // Matches are collected first and removed afterwards, because removing from a HashSet
        // while a for-each loop walks it throws ConcurrentModificationException.
        ArrayList<String> toRemove = new ArrayList<>();
        for (String key : mAlreadyTryList) {
            if (key.startsWith(prefix)) {
                toRemove.add(key);
            }
        }
        mAlreadyTryList.removeAll(toRemove);
    }

    public void cleanAlreadyConnectList() {
        // Clears the tried set only; the last connection fields stay.
        mAlreadyTryList.clear();
    }

    /** Forgets where the last login connected (address, port, connection type). */
    public void cleanConnectList() {
        mLastConnectAddr = "";
        mLastConnectPort = "";
        mLastConnectType = -1;
    }

    /** Forgets everything a login attempt recorded: tried addresses and the last connection. */
    public void cleanLoginRelatedList() {
        // Leaves the account, address settings and QID binding as they are.
        cleanAlreadyConnectList();
        cleanConnectList();
    }
}
