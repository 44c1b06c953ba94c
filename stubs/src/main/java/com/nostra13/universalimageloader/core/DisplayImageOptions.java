/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * How one display request behaves: placeholder images (resource ids, 0 = none) while loading,
 * for an empty URI and on failure; memory/disc caching; decoding config and subsampling.
 */
public final class DisplayImageOptions {

    private final int mStubImage;
    private final int mImageForEmptyUri;
    private final int mImageOnFail;
    private final boolean mCacheInMemory;
    private final boolean mCacheOnDisc;
    private final Bitmap.Config mBitmapConfig;
    private final ImageScaleType mImageScaleType;

    private DisplayImageOptions(Builder builder) {
        mStubImage = builder.mStubImage;
        mImageForEmptyUri = builder.mImageForEmptyUri;
        mImageOnFail = builder.mImageOnFail;
        mCacheInMemory = builder.mCacheInMemory;
        mCacheOnDisc = builder.mCacheOnDisc;
        mBitmapConfig = builder.mBitmapConfig;
        mImageScaleType = builder.mImageScaleType;
    }

    public int getStubImage() {
        return mStubImage;
    }

    public boolean isCacheInMemory() {
        return mCacheInMemory;
    }

    int getImageForEmptyUri() {
        return mImageForEmptyUri;
    }

    int getImageOnFail() {
        return mImageOnFail;
    }

    boolean isCacheOnDisc() {
        return mCacheOnDisc;
    }

    Bitmap.Config getBitmapConfig() {
        return mBitmapConfig;
    }

    ImageScaleType getImageScaleType() {
        return mImageScaleType;
    }

    /** Defaults: no placeholders, no caching, ARGB_8888, power-of-2 subsampling. */
    public static class Builder {
        private int mStubImage = 0;
        private int mImageForEmptyUri = 0;
        private int mImageOnFail = 0;
        private boolean mCacheInMemory = false;
        private boolean mCacheOnDisc = false;
        private Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
        private ImageScaleType mImageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;

        public Builder showStubImage(int stubImageRes) {
            mStubImage = stubImageRes;
            return this;
        }

        public Builder showImageForEmptyUri(int imageRes) {
            mImageForEmptyUri = imageRes;
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            mImageOnFail = imageRes;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            mCacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisc(boolean cacheOnDisc) {
            mCacheOnDisc = cacheOnDisc;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            mBitmapConfig = bitmapConfig;
            return this;
        }

        public Builder imageScaleType(ImageScaleType imageScaleType) {
            mImageScaleType = imageScaleType;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
