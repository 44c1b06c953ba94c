/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.cache.disc.naming;

/** Turns an image's cache identity into a disc-cache file name. */
public interface FileNameGenerator {
    String generate(String imageUri);
}
