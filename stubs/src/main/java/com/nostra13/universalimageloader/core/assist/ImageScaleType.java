/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core.assist;

/** How an image is subsampled towards its target size while decoding. */
public enum ImageScaleType {
    /** Sample size is a power of 2 (the default). */
    IN_SAMPLE_POWER_OF_2,
    /** Sample size is any whole number. */
    IN_SAMPLE_INT
}
