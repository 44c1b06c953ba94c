/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls, among them the cacheName overloads and clearMemoryCache(prefix)):
 * written from the app's callers.
 */
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images (http(s)/file/content/drawable URIs) on a small thread pool, decodes them with the
 * configured decoder and shows them in ImageViews on the main thread.
 * <p>
 * A request's cache identity is its {@code cacheName} when given (not empty), else its URI: the
 * memory-cache key is {@code identity + "_" + width + "x" + height} and the disc-cache file is the
 * configured file-name generator applied to the identity. So an image whose URL changes per
 * session is still found by its cacheName.
 */
public class ImageLoader {

    private static final int THREAD_POOL_SIZE = 3;
    private static volatile ImageLoader sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, LoadTask> mViewTasks = new WeakHashMap<>();
    private ImageLoaderConfiguration mConfig;
    private ExecutorService mExecutor;
    private LruCache<String, Bitmap> mMemoryCache;
    private File mDiscCacheDir;

    public static ImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    protected ImageLoader() {
    }

    /** Only the first configuration counts; later calls are ignored. */
    public synchronized void init(final ImageLoaderConfiguration config) {
        if (mConfig != null) {
            return;
        }
        mConfig = config;
        // A null config fails here with a NullPointerException, and mConfig stays null. The
        // library throws IllegalArgumentException for a null configuration.
        BlockingQueue<Runnable> queue = config.mTasksProcessingOrder == QueueProcessingType.LIFO
                ? new LinkedBlockingDeque<Runnable>() {
                    @Override
                    public boolean offer(Runnable runnable) {
                        return offerFirst(runnable);
                    }
                }
                : new LinkedBlockingDeque<Runnable>();
        mExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, queue,
                runnable -> {
                    Thread thread = new Thread(runnable, "uil-loader");
                    thread.setPriority(config.mThreadPriority);
                    // Loader threads are daemons in this stub, while the library's default thread
                    // factory makes its pool threads non-daemon.
                    thread.setDaemon(true);
                    return thread;
                });
        mMemoryCache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        // This stub always caches in a "uil-images" folder of the app's internal cache dir and
        // never trims it. The library's default disc cache uses a folder of that name in the cache
        // dir from its storage utility, which prefers the external app cache dir when it is
        // writable.
        mDiscCacheDir = new File(config.mContext.getCacheDir(), "uil-images");
    }

    public boolean isInited() {
        return mConfig != null;
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, null, imageView, options, null);
    }

    public void displayImage(String uri, String cacheName, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, cacheName, imageView, options, null);
    }

    /** Shows the image in imageView; a pending load for the same view is superseded. */
    public void displayImage(String uri, String cacheName, ImageView imageView, DisplayImageOptions options,
                             ImageLoadingListener listener) {
        checkInited();
        if (imageView == null) {
            throw new IllegalArgumentException("Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
        }
        if (options == null) {
            options = new DisplayImageOptions.Builder().build();
        }
        if (listener == null) {
            listener = EMPTY_LISTENER;
        }
        if (uri == null || uri.isEmpty()) {
            cancelDisplayTask(imageView);
            listener.onLoadingStarted(uri, imageView);
            if (options.getImageForEmptyUri() != 0) {
                imageView.setImageResource(options.getImageForEmptyUri());
            } else {
                imageView.setImageDrawable(null);
            }
            listener.onLoadingComplete(uri, imageView, null);
            return;
        }
        ImageSize targetSize = getTargetSize(imageView);
        LoadTask task = new LoadTask(uri, cacheName, targetSize, options, listener, imageView);
        synchronized (mViewTasks) {
            mViewTasks.put(imageView, task);
        }
        listener.onLoadingStarted(uri, imageView);
        Bitmap cached = mMemoryCache.get(task.mMemoryKey);
        if (cached != null && !cached.isRecycled()) {
            synchronized (mViewTasks) {
                mViewTasks.remove(imageView);
            }
            imageView.setImageBitmap(cached);
            listener.onLoadingComplete(uri, imageView, cached);
            return;
        }
        if (options.getStubImage() != 0) {
            imageView.setImageResource(options.getStubImage());
        }
        mExecutor.execute(task);
    }

    /** Loads the image at screen size without a view; the listener gets the bitmap (view is null). */
    public void loadImage(String uri, String cacheName, DisplayImageOptions options, ImageLoadingListener listener) {
        checkInited();
        if (options == null) {
            options = new DisplayImageOptions.Builder().build();
        }
        if (listener == null) {
            listener = EMPTY_LISTENER;
        }
        DisplayMetrics metrics = mConfig.mContext.getResources().getDisplayMetrics();
        LoadTask task = new LoadTask(uri, cacheName, new ImageSize(metrics.widthPixels, metrics.heightPixels),
                options, listener, null);
        listener.onLoadingStarted(uri, null);
        Bitmap cached = uri == null || uri.isEmpty() ? null : mMemoryCache.get(task.mMemoryKey);
        if (cached != null && !cached.isRecycled()) {
            listener.onLoadingComplete(uri, null, cached);
            return;
        }
        mExecutor.execute(task);
    }

    /** The pending load for this view (if any) no longer shows its result there. */
    public void cancelDisplayTask(ImageView imageView) {
        synchronized (mViewTasks) {
            mViewTasks.remove(imageView);
        }
    }

    /** Drops every memory-cached image whose cache key starts with prefix. */
    public void clearMemoryCache(String prefix) {
        if (mMemoryCache == null) {
            return;
        }
        for (String key : mMemoryCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                mMemoryCache.remove(key);
            }
        }
    }

    private void checkInited() {
        if (mConfig == null) {
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
    }

    /** The view's laid-out size, else its layout size, else the screen size. */
    private ImageSize getTargetSize(ImageView imageView) {
        DisplayMetrics metrics = mConfig.mContext.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int width = imageView.getWidth();
        if (width <= 0 && params != null) {
            width = params.width;
        }
        int height = imageView.getHeight();
        if (height <= 0 && params != null) {
            height = params.height;
        }
        return new ImageSize(width > 0 ? width : metrics.widthPixels, height > 0 ? height : metrics.heightPixels);
    }

    private boolean isCurrentTask(LoadTask task, ImageView imageView) {
        synchronized (mViewTasks) {
            return mViewTasks.get(imageView) == task;
        }
    }

    /** Reads (or downloads into the disc cache) and decodes one image, then hands it to the main thread. */
    private final class LoadTask implements Runnable {
        final String mUri;
        final String mCacheIdentity;
        final String mMemoryKey;
        final ImageSize mTargetSize;
        final DisplayImageOptions mOptions;
        final ImageLoadingListener mListener;
        final WeakReference<ImageView> mViewRef;
        final boolean mHasView;

        LoadTask(String uri, String cacheName, ImageSize targetSize, DisplayImageOptions options,
                 ImageLoadingListener listener, ImageView imageView) {
            mUri = uri;
            mCacheIdentity = cacheName != null && !cacheName.isEmpty() ? cacheName : uri;
            mMemoryKey = mCacheIdentity + "_" + targetSize.getWidth() + "x" + targetSize.getHeight();
            mTargetSize = targetSize;
            mOptions = options;
            mListener = listener;
            mViewRef = new WeakReference<>(imageView);
            mHasView = imageView != null;
        }

        private boolean isActual() {
            if (!mHasView) {
                return true;
            }
            ImageView view = mViewRef.get();
            return view != null && isCurrentTask(this, view);
        }

        @Override
        public void run() {
            if (!isActual()) {
                mMainHandler.post(() -> mListener.onLoadingCancelled(mUri, mViewRef.get()));
                return;
            }
            Bitmap bitmap = mMemoryCache.get(mMemoryKey);
            FailReason failReason = null;
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = null;
                try {
                    bitmap = loadBitmap();
                    if (bitmap == null) {
                        failReason = new FailReason(FailReason.FailType.DECODING_ERROR, null);
                    }
                } catch (IOException e) {
                    failReason = new FailReason(FailReason.FailType.IO_ERROR, e);
                } catch (OutOfMemoryError e) {
                    failReason = new FailReason(FailReason.FailType.OUT_OF_MEMORY, e);
                } catch (Throwable e) {
                    failReason = new FailReason(FailReason.FailType.UNKNOWN, e);
                }
                if (bitmap != null && mOptions.isCacheInMemory()) {
                    putInMemoryCache(mMemoryKey, bitmap);
                }
            }
            final Bitmap result = bitmap;
            final FailReason reason = failReason;
            mMainHandler.post(() -> deliver(result, reason));
        }

        private Bitmap loadBitmap() throws IOException {
            if (!ImageDownloader.isRemote(mUri)) {
                return decode(mUri);
            }
            File discFile = new File(mDiscCacheDir, mConfig.mDiscCacheFileNameGenerator.generate(mCacheIdentity));
            if (mOptions.isCacheOnDisc() && discFile.length() > 0) {
                Bitmap bitmap = decode(fileUri(discFile));
                if (bitmap != null) {
                    return bitmap;
                }
            }
            File target = mOptions.isCacheOnDisc() ? discFile
                    : new File(mDiscCacheDir, "tmp-" + Thread.currentThread().getId() + "-" + System.nanoTime());
            download(target);
            Bitmap bitmap = null;
            try {
                bitmap = decode(fileUri(target));
            } finally {
                if (!mOptions.isCacheOnDisc() || bitmap == null) {
                    target.delete();
                }
            }
            return bitmap;
        }

        private Bitmap decode(String imageUri) throws IOException {
            return mConfig.mImageDecoder.decode(new ImageDecodingInfo(imageUri, mTargetSize,
                    mOptions.getImageScaleType(), mOptions.getBitmapConfig(), mConfig.mContext));
        }

        private void download(File target) throws IOException {
            mDiscCacheDir.mkdirs();
            File part = new File(target.getPath() + ".part");
            try (InputStream in = ImageDownloader.openStream(mConfig.mContext, mUri);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                part.delete();
                throw e;
            }
            if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("Can't store " + target);
            }
        }

        /** Main thread: shows the result if the view still wants this image, else reports a cancel. */
        private void deliver(Bitmap bitmap, FailReason failReason) {
            ImageView view = mViewRef.get();
            if (mHasView) {
                if (view == null || !isCurrentTask(this, view)) {
                    mListener.onLoadingCancelled(mUri, view);
                    return;
                }
                cancelDisplayTask(view);
            }
            if (bitmap != null) {
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
                mListener.onLoadingComplete(mUri, view, bitmap);
            } else {
                if (view != null && mOptions.getImageOnFail() != 0) {
                    view.setImageResource(mOptions.getImageOnFail());
                }
                mListener.onLoadingFailed(mUri, view, failReason);
            }
        }
    }

    private static String fileUri(File file) {
        return "file://" + file.getAbsolutePath();
    }

    /** With denyCacheImageMultipleSizesInMemory, other sizes of the same image are dropped first. */
    private void putInMemoryCache(String key, Bitmap bitmap) {
        if (mConfig.mDenyCacheImageMultipleSizesInMemory) {
            String identity = key.substring(0, key.lastIndexOf('_') + 1);
            for (String other : mMemoryCache.snapshot().keySet()) {
                if (!other.equals(key) && other.startsWith(identity) && other.lastIndexOf('_') + 1 == identity.length()) {
                    mMemoryCache.remove(other);
                }
            }
        }
        mMemoryCache.put(key, bitmap);
    }

    private static final ImageLoadingListener EMPTY_LISTENER = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
}
