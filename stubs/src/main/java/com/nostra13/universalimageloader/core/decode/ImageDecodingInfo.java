/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core.decode;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * What to decode: the URI to read (a disc-cache file for remote images), the target size, the
 * subsampling rule and the bitmap config.
 */
public class ImageDecodingInfo {

    private final String mImageUri;
    private final ImageSize mTargetSize;
    private final ImageScaleType mImageScaleType;
    private final Bitmap.Config mBitmapConfig;
    private final Context mContext;

    public ImageDecodingInfo(String imageUri, ImageSize targetSize, ImageScaleType imageScaleType,
                             Bitmap.Config bitmapConfig, Context context) {
        mImageUri = imageUri;
        mTargetSize = targetSize;
        mImageScaleType = imageScaleType;
        mBitmapConfig = bitmapConfig;
        mContext = context;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public ImageSize getTargetSize() {
        return mTargetSize;
    }

    ImageScaleType getImageScaleType() {
        return mImageScaleType;
    }

    Bitmap.Config getBitmapConfig() {
        return mBitmapConfig;
    }

    Context getContext() {
        return mContext;
    }
}
