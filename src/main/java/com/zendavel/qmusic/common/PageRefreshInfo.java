package com.zendavel.qmusic.common;

import android.util.SparseBooleanArray;

/**
 * Per-page "needs a reload" flags, keyed by the slot numbers CommonResource gives each page.
 */
public class PageRefreshInfo {

    private final SparseBooleanArray mFlags = new SparseBooleanArray();

    public synchronized void setRefreshFlag(int page, boolean state) {
        mFlags.put(page, state);
    }

    /**
     * The stored flag of the page, or defaultValue while none was set since the last reset; a read
     * takes the flag down (the page reloads once per request, and a page shown again keeps its
     * list and any dialog just opened on it).
     */
    public synchronized boolean getRefreshFlag(int page, boolean defaultValue) {
        boolean flag = mFlags.get(page, defaultValue);
        mFlags.put(page, false);
        return flag;
    }

    public synchronized void resetAll() {
        mFlags.clear();
    }
}
