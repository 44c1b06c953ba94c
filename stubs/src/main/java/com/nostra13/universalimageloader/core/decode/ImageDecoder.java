/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core.decode;

import android.graphics.Bitmap;

import java.io.IOException;

/** Turns the image behind {@link ImageDecodingInfo#getImageUri()} into a Bitmap (null if it can't). */
public interface ImageDecoder {
    Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException;
}
