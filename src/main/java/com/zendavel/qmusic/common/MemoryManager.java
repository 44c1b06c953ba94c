package com.zendavel.qmusic.common;

/**
 * Memory figures of the app's process, for diagnostics.
 */
public class MemoryManager {

    /**
     * The Java heap in use, in MB.
     */
    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }
}
