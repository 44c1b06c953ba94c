package com.zendavel.deviceicon.imp;

/**
 * The device-icon table's notification to screens showing NAS icons.
 */
public interface IDeviceIcon {

    /** Told (on the main thread) when the icon table changed, so cached icons should be reloaded. */
    interface DataChangeCallback {
        void onDeviceIconDataChanged();
    }
}
