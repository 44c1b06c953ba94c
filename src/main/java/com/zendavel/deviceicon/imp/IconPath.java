package com.zendavel.deviceicon.imp;

/**
 * Where a device icon picture is stored (a file path) and the key under which image caches keep
 * it (starting with "DI_").
 */
public class IconPath {
    public final String path;
    public final String cacheName;

    public IconPath(String path, String cacheName) {
        this.path = path;
        this.cacheName = cacheName;
    }
}
