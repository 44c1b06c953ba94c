/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the image stream with BitmapFactory: reads the bounds first, then decodes subsampled
 * towards the target size. Returns null when the stream is not an image.
 */
public class BaseImageDecoder implements ImageDecoder {

    private static final String TAG = "ImageLoader";
    private final boolean mLoggingEnabled;

    public BaseImageDecoder(boolean loggingEnabled) {
        mLoggingEnabled = loggingEnabled;
    }

    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = ImageDownloader.openStream(decodingInfo.getContext(), decodingInfo.getImageUri())) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            if (mLoggingEnabled) {
                Log.d(TAG, "Not an image: " + decodingInfo.getImageUri());
            }
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight,
                decodingInfo.getTargetSize(), decodingInfo.getImageScaleType());
        options.inPreferredConfig = decodingInfo.getBitmapConfig();
        if (mLoggingEnabled) {
            Log.d(TAG, "Decode " + bounds.outWidth + "x" + bounds.outHeight + " / " + options.inSampleSize
                    + ": " + decodingInfo.getImageUri());
        }
        try (InputStream in = ImageDownloader.openStream(decodingInfo.getContext(), decodingInfo.getImageUri())) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Largest sample size that still leaves the image at least as big as the target on both sides. */
    private static int computeSampleSize(int width, int height, ImageSize target, ImageScaleType scaleType) {
        int targetWidth = Math.max(1, target.getWidth());
        int targetHeight = Math.max(1, target.getHeight());
        if (scaleType == ImageScaleType.IN_SAMPLE_INT) {
            return Math.max(1, Math.min(width / targetWidth, height / targetHeight));
        }
        int scale = 1;
        while (width / (scale * 2) >= targetWidth && height / (scale * 2) >= targetHeight) {
            scale *= 2;
        }
        return scale;
    }
}
