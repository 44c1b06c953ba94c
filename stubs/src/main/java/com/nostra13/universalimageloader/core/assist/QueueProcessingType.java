/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core.assist;

/** Order in which queued image loads run: oldest request first, or newest first. */
public enum QueueProcessingType {
    FIFO, LIFO
}
