/*
 * Stand-in for Google Play services com.google.android.gms.cast.CastDevice: written from the app's
 * callers.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

/** A cast device on the network, as carried in a MediaRouter route's extras. */
public final class CastDevice {

    static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private static final String KEY_ID = "deviceId";
    private static final String KEY_NAME = "friendlyName";

    private final String mDeviceId;
    private final String mFriendlyName;

    CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /** The device a route's extras describe, or null for a route that is no cast device. */
    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA_CAST_DEVICE);
        if (device == null) {
            return null;
        }
        return new CastDevice(device.getString(KEY_ID), device.getString(KEY_NAME));
    }

    void putInto(Bundle extras) {
        Bundle device = new Bundle();
        device.putString(KEY_ID, mDeviceId);
        device.putString(KEY_NAME, mFriendlyName);
        extras.putBundle(EXTRA_CAST_DEVICE, device);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CastDevice && ((CastDevice) o).mDeviceId.equals(mDeviceId);
    }

    @Override
    public int hashCode() {
        return mDeviceId.hashCode();
    }

    @Override
    public String toString() {
        return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
    }
}
