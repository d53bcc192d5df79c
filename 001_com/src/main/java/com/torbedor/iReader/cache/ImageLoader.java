/*
 * Wraps a MemoryCache of bitmaps and fills it synchronously from app resources, assets, classpath
 * resources or local files. Keys come from the caller or from CacheUtils.buildKey, which appends
 * "WxH" limits, so one source decoded at two sizes makes two entries. Async requests pass through
 * requestImage, requestImageSized and requestImageConfig to requestImageFull, which must run on
 * the main thread. That method answers from memory, or else gives the listener an empty container
 * at once and a filled one later, either from a local file decode or from ZyImageLoader.
 * Downloaded results are saved as PNG at the cache-key path on the shared pool, and onLowMemory
 * empties the cache.
 */
package com.torbedor.iReader.cache;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.core.BitmapDecoder;
import app.core.MemoryCache;
import app.core.StringUtil;

public class ImageLoader implements ComponentCallbacks {
    public MemoryCache memoryCache;

    public ImageLoader(MemoryCache memoryCache) {
        this.memoryCache = memoryCache;
    }

    /**
     * 加载图片
     */
    public Bitmap loadBitmapById(Context context, final int resource) {
        Bitmap bitmap = null;
        try {
            // The resource id as decimal text is the key, so 2131165184 becomes "2131165184".
            String key = String.valueOf(resource);
            bitmap = memoryCache.getBitmap(key);

            if (CacheUtils.isInvalidBitmap(bitmap)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resource, null);
                cacheBitmap(key, bitmap);
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError a garbage collection is requested and the method returns
            // whatever bitmap it held before the failed decode. Other exceptions are swallowed.
            System.gc();
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * Works like loadBitmapById but stores under a caller key, which lets VolleyLoader keep one
     * resource separately per skin name.
     */
    public Bitmap loadBitmapByKey(Context context, int resource, String key) {
        Bitmap bitmap = null;
        try {
            bitmap = memoryCache.getBitmap(key);
            if (CacheUtils.isInvalidBitmap(bitmap)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resource, null);
                cacheBitmap(key, bitmap);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {

        }
        return bitmap;
    }

    public Bitmap loadBitmapFromPath(Context context, String path) {
        // Keyed by the bare path, with no size suffix.
        Bitmap bitmap = memoryCache.getBitmap(path);

        if (CacheUtils.isInvalidBitmap(bitmap)) {
            try {
                BitmapDecoder bitmapDecoder = new BitmapDecoder();
                // The prefix is stripped, so path "/assets/icons/a.png" opens asset "icons/a.png".
                if (path.startsWith(VolleyLoader.SUFFIX)) {
                    bitmap = bitmapDecoder.decodeStream(context.getResources().getAssets().open(path.substring(VolleyLoader.SUFFIX.length()))
                            , Bitmap.Config.RGB_565, 0, 0);
                } else if (path.startsWith(VolleyLoader.SUFFIX_RAW)) {
                    // For "/res/raw/..." paths the full path is tried first as a classpath
                    // resource. Only if that is null is the remainder after the prefix opened as
                    // an asset.
                    InputStream is = getClass().getResourceAsStream(path);
                    bitmap = bitmapDecoder.decodeStream(is != null ? is : context.getResources().getAssets().open(path.substring(VolleyLoader.SUFFIX_RAW.length()))
                            , Bitmap.Config.RGB_565, 0, 0);
                } else {
                    // loadFileBitmap also caches under path + "0x0", so a file load leaves two
                    // entries.
                    bitmap = loadFileBitmap(path, 0, 0);
                }
            } catch (Exception e) {

            } catch (OutOfMemoryError e) {

            }

            // Runs even when decoding failed; cacheBitmap then ignores the null or recycled
            // result.
            cacheBitmap(path, bitmap);
        }
        return bitmap;
    }

    public Bitmap loadBitmapFromResource(Context context, String key, int rResourceId) {
        Bitmap bitmap = null;
        try {
            bitmap = memoryCache.getBitmap(key);
            if (CacheUtils.isInvalidBitmap(bitmap)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), rResourceId, null);
                cacheBitmap(key, bitmap);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {

        }
        return bitmap;
    }


    public Bitmap loadScaledBitmap(Context context, String path, int maxAllowW, int maxAllowH) {

        // For example, "/assets/a.png" with 100 and 200 gives key "/assets/a.png100x200".
        String key = CacheUtils.buildKey(path, maxAllowW, maxAllowH);

        Bitmap bitmap = memoryCache.getBitmap(key);

        if (CacheUtils.isInvalidBitmap(bitmap)) {
            try {
                BitmapDecoder bitmapDecoder = new BitmapDecoder();

                if (path.startsWith(VolleyLoader.SUFFIX)) {
                    bitmap = bitmapDecoder.decodeStream(context.getResources().getAssets().open(path.substring(VolleyLoader.SUFFIX.length()))
                            , Bitmap.Config.RGB_565, maxAllowW, maxAllowH);
                } else if (path.startsWith(VolleyLoader.SUFFIX_RAW)) {
                    InputStream is = getClass().getResourceAsStream(path);
                    bitmap = bitmapDecoder.decodeStream(is != null ? is : context.getResources().getAssets().open(path.substring(VolleyLoader.SUFFIX_RAW.length()))
                            , Bitmap.Config.RGB_565, maxAllowW, maxAllowH);
                } else {
                    // loadFileBitmap builds the same key, so the cacheBitmap call below stores the
                    // same entry again.
                    bitmap = loadFileBitmap(path, maxAllowW, maxAllowH);
                }
            } catch (Exception e) {

            } catch (OutOfMemoryError e) {

            }

            cacheBitmap(key, bitmap);
        }
        return bitmap;
    }

    /**
     * 从本地文件加载图片，并写入内存缓存
     */
    public Bitmap loadFileBitmap(String path, int maxAllowW, int maxAllowH) {
        String key = CacheUtils.buildKey(path, maxAllowW, maxAllowH);

        Bitmap bitmap = memoryCache.getBitmap(key);

        if (!CacheUtils.isInvalidBitmap(bitmap)) {
            return bitmap;
        }

        // A missing file skips decoding. The cache lookup result is kept, and cacheBitmap drops it
        // if it is invalid.
        boolean exist = new File(path).exists();
        if (exist) {

            BitmapDecoder bitmapDecoder = new BitmapDecoder();
            bitmap = bitmapDecoder.decodeFile(path, Bitmap.Config.RGB_565, maxAllowW, maxAllowH);
        }
        cacheBitmap(key, bitmap);

        return bitmap;
    }


    /**
     * 内存缓存实例
     */
    public MemoryCache getMemoryCache() {
        return memoryCache;

    }

    public void pauseLoading() {
    }

    public void onContainerReleased(ImageContainer imageRequest) {

    }

    public boolean isDiskCached(String requestURL) {
        return false;
    }

    public void cancelPending() {

    }

    /**
     * Asks for no size limits, so the memory lookup key becomes imageName + "0x0".
     */
    public ImageContainer requestImage(String requestURL, String imageName, ImageListener listener) {
        return requestImageSized(requestURL, imageName, listener, 0, 0);
    }

    public ImageContainer requestImageSized(String requestURL, String imageName, ImageListener listener,
                                            int maxAllowW, int maxAllowH) {
        return requestImageConfig(requestURL, imageName, listener, maxAllowW, maxAllowH, Bitmap.Config.RGB_565);
    }

    public ImageContainer requestImageConfig(final String requestURL, final String cacheKey, final ImageListener listener, final int maxAllowW,
                                             final int maxAllowH, Bitmap.Config decodeConfig) {
        // With containLocal false, a file at cacheKey is never read back, so every memory miss
        // goes to ZyImageLoader.
        return requestImageFull(requestURL, cacheKey, false, listener, maxAllowW, maxAllowH, decodeConfig);
    }

    public ImageContainer requestImageFull(final String requestURL, final String cacheKey,
                                           final boolean containLocal, final ImageListener listener,
                                           final int maxAllowW, final int maxAllowH, Bitmap.Config decodeConfig) {

        // Throws IllegalStateException off the main thread. Listeners are called synchronously
        // below, so callers receive the first callbacks on the main thread.
        checkMainThread();
        final String taskCacheKey= CacheUtils.buildKey(cacheKey, maxAllowW, maxAllowH);

        Bitmap bitmap = memoryCache.getBitmap(taskCacheKey);

        // A null listener is replaced by a no-op so the later calls need no null checks.
        final ImageListener defualtImageListener = listener == null ? getDefualtImageListener():listener;

        if (!CacheUtils.isInvalidBitmap(bitmap)) {
            // On a memory hit the container has no listener, so cancelRequest does nothing for it,
            // and the listener sees isImmediate false.
            ImageContainer container = new ImageContainer(bitmap, requestURL, cacheKey, taskCacheKey, true, null);

            defualtImageListener.onResponse(container, false);
            return container;
        }
        final ImageContainer container = new ImageContainer(null, requestURL, cacheKey, taskCacheKey,true, defualtImageListener);

        // On a miss the listener gets a container with a null bitmap at once, with isImmediate
        // true, and a filled one later with false.
        defualtImageListener.onResponse(container, true);

        // With containLocal, an existing file at cacheKey is decoded on the shared pool. The
        // result is cached and delivered through the application handler, and nothing is delivered
        // when that handler is null.
        if (containLocal && FILE.isExist(cacheKey)) {
            SharedThreadPool.execute3(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapUtil.decodeFile(cacheKey, null);

                    if (IreaderApplication.getInstance().getHandler() != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                cacheBitmap(taskCacheKey, bitmap);
                                ImageContainer container = new ImageContainer(bitmap, requestURL, cacheKey, taskCacheKey, true, null);
                                defualtImageListener.onResponse(container, false);
                            }
                        });
                    }
                }
            });



            return container;
        }

         ZyImageLoaderListener mBitmapLoaderListener = new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap result, String url, boolean fromCache) {
                // Writes the downloaded bitmap to the cacheKey path, so later containLocal
                // requests can find it.
                writeBitmapFile(cacheKey, result);

                ImageContainer container = new ImageContainer(result, requestURL,
                        cacheKey, taskCacheKey, fromCache, null);
                defualtImageListener.onResponse(container, false);
            }

            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {
                // Errors are wrapped in ErrorVolley before they reach the listener.
                ErrorVolley error = new ErrorVolley(e);

                defualtImageListener.onErrorResponse(error);
            }

        };

        ZyImageLoader.getInstance().get(requestURL, mBitmapLoaderListener, maxAllowW, maxAllowH, decodeConfig);

        return container;
    }

    /**
     * Returns a listener that ignores every callback.
     */
    private ImageListener getDefualtImageListener() {
        return new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley volleyError) {

            }

            @Override
            public void onResponse(ImageContainer imageContainer, boolean isImmediate) {

            }
        };
    }

    public void resumeLoading() {
    }

    /**
     * 从内存缓存读取图片，不存在则返回null
     *
     * @param key
     */
    public Bitmap getMemoryBitmap(String key) {
        // Appends "0x0", so it finds only entries stored with no size limit. A null key becomes
        // "null0x0", not empty.
        key = CacheUtils.buildKey(key, 0, 0);

        if (CacheUtils.isEmpty(key))
            return null;
        return memoryCache.getBitmap(key);
    }

    /**
     * 按尺寸从内存缓存读取图片，不存在则返回null
     *
     * @param key
     * @param maxAllowW
     * @param maxAllowH
     */
    public Bitmap getMemoryBitmapSized(String key, int maxAllowW, int maxAllowH) {
        // For example, "cover" with 120 and 160 looks up "cover120x160", the same task key
        // requestImageFull builds.
        String cacheKey = CacheUtils.buildKey(key, maxAllowW, maxAllowH);

        if (CacheUtils.isEmpty(cacheKey))
            return null;
        return memoryCache.getBitmap(cacheKey);
    }

    /**
     * 写入文件
     *
     * @param cacheKey
     * @param bitmap
     */
    private void writeBitmapFile(final String cacheKey, final Bitmap bitmap) {

        // Skips empty keys and null or recycled bitmaps before any work is scheduled.
        if (StringUtil.isEmpty(cacheKey)) {
            return;
        }
        if (bitmap == null || BitmapUtil.isRecycled(bitmap)) {
            return;
        }

        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                File file = new File(cacheKey);
                // An existing file is never overwritten, so the first bitmap saved for a key
                // stays.
                if (file.exists())
                    return;

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Throwable e) {
                    LOG.e(e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }

            }
        });
    }

    /**
     * Invalid bitmaps are dropped here, so callers can pass decode results without checking them
     * first.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        if (CacheUtils.isInvalidBitmap(bitmap)) {
            return;
        }

        memoryCache.put(key, bitmap);
    }

    private void checkMainThread() {
        // A thread without a Looper has a null myLooper, so it fails this check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {
        // Any error while clearing the cache is ignored.
        try {
            if (memoryCache != null)
                memoryCache.clearMemory();
        } catch (Throwable e) {

        }
    }
}
