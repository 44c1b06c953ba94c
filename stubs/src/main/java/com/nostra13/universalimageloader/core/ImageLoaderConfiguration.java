/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;

/** Global loader settings, given once to {@link ImageLoader#init}. */
public final class ImageLoaderConfiguration {

    final Context mContext;
    final int mThreadPriority;
    final boolean mDenyCacheImageMultipleSizesInMemory;
    final FileNameGenerator mDiscCacheFileNameGenerator;
    final QueueProcessingType mTasksProcessingOrder;
    final ImageDecoder mImageDecoder;

    private ImageLoaderConfiguration(Builder builder) {
        mContext = builder.mContext;
        mThreadPriority = builder.mThreadPriority;
        mDenyCacheImageMultipleSizesInMemory = builder.mDenyCacheImageMultipleSizesInMemory;
        mDiscCacheFileNameGenerator = builder.mDiscCacheFileNameGenerator;
        mTasksProcessingOrder = builder.mTasksProcessingOrder;
        mImageDecoder = builder.mImageDecoder;
    }

    /** Defaults: priority NORM_PRIORITY - 1, FIFO, MD5 file names, {@link BaseImageDecoder}. */
    public static class Builder {
        private final Context mContext;
        private int mThreadPriority = Thread.NORM_PRIORITY - 1;
        private boolean mDenyCacheImageMultipleSizesInMemory = false;
        /**
         * This stub names disc-cache files by MD5 by default, while the library's default
         * configuration names them by the URI's hash code. Files written under one scheme are not
         * found under the other.
         */
        private FileNameGenerator mDiscCacheFileNameGenerator = new Md5FileNameGenerator();
        private QueueProcessingType mTasksProcessingOrder = QueueProcessingType.FIFO;
        private ImageDecoder mImageDecoder = new BaseImageDecoder(false);

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder threadPriority(int threadPriority) {
            mThreadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, threadPriority));
            return this;
        }

        /** Keeps only one decoded size per image in the memory cache. */
        public Builder denyCacheImageMultipleSizesInMemory() {
            mDenyCacheImageMultipleSizesInMemory = true;
            return this;
        }

        public Builder discCacheFileNameGenerator(FileNameGenerator fileNameGenerator) {
            mDiscCacheFileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder tasksProcessingOrder(QueueProcessingType tasksProcessingOrder) {
            mTasksProcessingOrder = tasksProcessingOrder;
            return this;
        }

        public Builder imageDecoder(ImageDecoder imageDecoder) {
            mImageDecoder = imageDecoder;
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
