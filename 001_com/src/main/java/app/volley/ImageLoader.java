/*
 * Loads images through a request queue into a memory cache keyed by URL plus size, and merges
 * concurrent requests for the same key into one network request. requestImage serves a cache hit
 * at once; on a miss it hands the listener an empty placeholder and then joins or creates a
 * PendingImageRequest in inFlight. When a request answers, deliverBitmap or deliverError moves its
 * entry into batchedRequests, and one delayed runnable on the main looper notifies every waiting
 * container. Synchronous helpers decode resources, assets, raw entries and files into the same
 * cache. The maps and pendingDispatch are plain fields with no locking, and requestImage and
 * isCached throw when called off the main thread.
 */
package app.volley;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.base.Response;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import app.cache.Cache;
import app.network.Request;
import app.network.RequestQueue;
import app.core.StringUtil;

public class ImageLoader implements ComponentCallbacks {

    public RequestQueue requestQueue;
    public Cache bitmapCache;
    /**
     * Milliseconds to wait after the first completion before delivering everything batched so far,
     * so that results arriving close together reach listeners in one pass.
     */
    public long batchDelayMs;

    public ImageLoader(RequestQueue requestQueue, Cache cache, long batchDelayMs) {
        this.requestQueue = requestQueue;
        this.bitmapCache = cache;
        this.batchDelayMs = batchDelayMs;
    }

    /**
     * One entry per cache key for requests sent but not yet answered; every container in an entry
     * waits on the same network request.
     */
    public final HashMap<String, PendingImageRequest> inFlight =
            new HashMap<>();

    /**
     * Requests that already hold a bitmap or an error and wait for the scheduled runnable; they
     * stay here so that cancelRequest can still detach containers before delivery.
     */
    public final HashMap<String, PendingImageRequest> batchedRequests =
            new HashMap<>();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null exactly while a delivery runnable is posted, so that further completions only add
     * to the batch instead of posting again.
     */
    public Runnable pendingDispatch;

    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    public void pauseQueue() {
        if (requestQueue != null) requestQueue.stop();
    }

    public void resumeQueue() {
        if (requestQueue != null) requestQueue.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        // Failures while trimming are swallowed so a low-memory callback can never throw.
        try {
            if (bitmapCache != null) bitmapCache.trim();
        } catch (Throwable error) {
        }
    }

    public void cacheBitmap(String url, Bitmap bitmap) {
        // Bitmaps rejected by BitmapUtils.isInvalid, such as the null results of failed decodes in
        // the helpers below, are never stored.
        if (BitmapUtils.isInvalid(bitmap)) return;
        bitmapCache.put(url, bitmap);
    }

    /**
     * Empty hook that requestImage calls on every memory-cache hit, before the listener is
     * notified; a subclass may override it.
     */
    public void onMemoryCacheHit(String tag, String source, Bitmap cachedBitmap) {

    }

    private ImageListener emptyListener() {
        return new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {

            }

            @Override
            public void onErrorResponse(ErrorVolley error) {

            }
        };
    }

    public ImageContainer get(String tag, String requestUrl,
                              ImageListener imageListener) {
        return getImage(tag, requestUrl, imageListener, 0, 0);
    }

    public ImageContainer getImage(String tag, String requestUrl,
                                   ImageListener imageListener,
                                   int maxWidth, int maxHeight) {
        // RGB_565 is the default decode config for these entry points.
        return requestImage(tag, requestUrl, imageListener, maxWidth, maxHeight,
                Bitmap.Config.RGB_565);
    }

    /**
     * Order of events: cache lookup, then an immediate listener call, then either joining an
     * in-flight request or queueing a new one. The returned container is the handle for
     * cancelRequest.
     */
    public ImageContainer requestImage(String tag, final String requestUrl,
                                       ImageListener imageListener,
                                       int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        checkMainThread();

        // The size is part of the key, so one URL requested at 100x100 and at full size yields two
        // separate cache entries and two requests.
        final String cacheKey = BitmapUtils.buildCacheKey(requestUrl, maxWidth, maxHeight);

        Bitmap cachedBitmap = bitmapCache.get(cacheKey);
        if (imageListener == null) {
            imageListener = emptyListener();
        }
        if (!BitmapUtils.isInvalid(cachedBitmap)) {
            onMemoryCacheHit(tag, "MEMORY_CACHE", cachedBitmap);
            ImageContainer imageContainer =
                    new ImageContainer(cachedBitmap, tag, requestUrl, cacheKey, null);
            imageListener.onResponse(imageContainer, false);
            return imageContainer;
        }

        ImageContainer imageContainer =
                new ImageContainer(null, tag, requestUrl, cacheKey, imageListener);
        // Placeholder call with a null bitmap and isImmediate true; imageListener uses it to show
        // the default image while loading.
        imageListener.onResponse(imageContainer, true);

        // A second caller for a key already in flight only adds its container, and both are
        // answered by the single request already queued.
        PendingImageRequest request = inFlight.get(cacheKey);
        if (request != null) {
            request.addContainer(imageContainer);
            return imageContainer;
        }

        Request newRequest =
                new ImageRequest(tag, requestUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                deliverBitmap(cacheKey, response);
                            }
                        }, maxWidth, maxHeight, decodeConfig,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                                deliverError(cacheKey, error);
                            }
                        });
        requestQueue.add(newRequest);

        // The entry starts with this caller's container; later callers for the same key are
        // appended by addContainer above.
        inFlight.put(cacheKey, new PendingImageRequest(newRequest, imageContainer));
        return imageContainer;
    }

    public Bitmap getCachedBitmap(String requestUrl) {
        // Sizes 0,0 build the same key that get() uses for an unlimited request.
        String cacheKey = BitmapUtils.buildCacheKey(requestUrl, 0, 0);
        if (BitmapUtils.isBlank(cacheKey)) {
            return null;
        }
        return bitmapCache.get(cacheKey);
    }

    public Bitmap getCachedBitmapSized(String requestUrl, int w, int h) {
        String cacheKey = BitmapUtils.buildCacheKey(requestUrl, w, h);
        if (BitmapUtils.isBlank(cacheKey)) {
            return null;
        }
        return bitmapCache.get(cacheKey);
    }


    public Cache getBitmapCache() {
        return bitmapCache;
    }

    public boolean isCached(String url) {
        checkMainThread();
        // The string is looked up directly as the key, without buildCacheKey, so it matches
        // entries stored under a plain path or resource key.
        return !BitmapUtils.isBlank(url)
                && !BitmapUtils.isInvalid(bitmapCache.get(url));
    }

    /**
     * Shares one network request among several containers and holds its bitmap or error until the
     * batch runnable hands them out; error non-null selects the failure branch.
     */
    public class PendingImageRequest {

        public final LinkedList<ImageContainer> containers = new LinkedList<>();
        public final Request<?> request;
        public Bitmap bitmap;
        public ErrorVolley error;

        public PendingImageRequest(Request<?> request, ImageContainer container) {
            this.request = request;
            containers.add(container);
        }

        public void addContainer(ImageContainer container) {
            containers.add(container);
        }

        LinkedList<ImageContainer> getContainers() {
            return containers;
        }


        public ErrorVolley getError() {
            return error;
        }

        public void setError(ErrorVolley error) {
            this.error = error;
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Cancels the shared request once its last container is gone and returns true, telling the
         * caller to drop the map entry.
         */
        public boolean removeContainer(ImageContainer container) {
            containers.remove(container);

            if (containers.size() == 0) {
                request.cancel();
                return true;
            }
            return false;
        }
    }

    /**
     * Adds the entry and, if no delivery is scheduled, posts one after batchDelayMs. For example,
     * with a 100 ms delay, two requests answering 30 ms apart are both delivered by the single
     * runnable posted for the first.
     */
    private void addToBatch(String cacheKey, PendingImageRequest request) {
        batchedRequests.put(cacheKey, request);
        if (pendingDispatch == null) {
            pendingDispatch = new Runnable() {
                @Override
                public void run() {
                    for (PendingImageRequest request : batchedRequests.values()) {
                        for (ImageContainer container : request.getContainers()) {

                            if (container.mListener == null) {
                                // skip containers without a listener
                                continue;
                            }
                            if (request.getError() == null) {
                                container.mBitmap = request.getBitmap();
                                container.mListener.onResponse(container, false);
                            } else {
                                // The shared error object gets each container's normalized key
                                // just before that container's listener is called, so each
                                // listener sees its own key at call time.
                                request.getError().mCacheKey = StringUtil.normalizeKey(container.mCacheKey);
                                container.mListener.onErrorResponse(request.getError());
                            }
                        }
                    }

                    // Clearing the map and the runnable reference together lets the next
                    // completion start a new batch.
                    batchedRequests.clear();
                    pendingDispatch = null;
                }
            };
            mainHandler.postDelayed(pendingDispatch, batchDelayMs);
        }
    }

    private void deliverError(String cacheKey, ErrorVolley error) {
        // Removing from inFlight first means a later request for the same key starts a fresh
        // network request instead of joining this failed one.
        PendingImageRequest request = inFlight.remove(cacheKey);
        if (request != null) {
            request.setError(error);
            addToBatch(cacheKey, request);
        }
    }

    private void deliverBitmap(String cacheKey, Bitmap response) {
        // The bitmap is cached before the waiters are looked up, so it stays available even when
        // every container has been cancelled.
        bitmapCache.put(cacheKey, response);
        PendingImageRequest request = inFlight.remove(cacheKey);
        if (request != null) {
            request.setBitmap(response);
            addToBatch(cacheKey, request);
        }
    }

    /**
     * Builds a listener for an ImageView. A bitmap is shown when present, and otherwise the
     * placeholder call shows defaultImageResId. A failure shows errorImageResId, and a resource id
     * of 0 leaves the view unchanged.
     */
    public static ImageListener imageListener(final ImageView view,
                                              final int defaultImageResId, final int errorImageResId) {
        return new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }
        };
    }

    /**
     * Checks inFlight first: the entry is dropped only when its last container leaves and the
     * request is cancelled. For a batched entry, the container is removed so the pending runnable
     * skips it, and an emptied entry leaves the batch.
     */
    public void cancelRequest(ImageContainer imageContainer) {
        PendingImageRequest request = inFlight.get(imageContainer.mTaskCacheKey);
        if (request != null) {
            boolean canceled = request.removeContainer(imageContainer);
            if (canceled) inFlight.remove(imageContainer.mTaskCacheKey);
        } else {
            request = batchedRequests.get(imageContainer.mTaskCacheKey);
            if (request != null) {
                request.removeContainer(imageContainer);
                if (request.getContainers().size() == 0) batchedRequests.remove(imageContainer.mTaskCacheKey);
            }
        }
    }

    /**
     * Asks every container of every in-flight entry to cancel itself; the loop stops at the first
     * entry with no containers, and batched entries are not visited.
     */
    public void cancelAll() {
        for (Map.Entry<String, PendingImageRequest> entry : inFlight.entrySet()) {
            LinkedList<ImageContainer> containers = entry.getValue() == null ? null : entry.getValue().getContainers();
            if (containers == null || containers.isEmpty()) {
                break;
            }
            for (ImageContainer c : containers) {
                c.cancelRequest();
            }
        }
    }

    /**
     * The decimal resource id is the cache key, so resource 42 is stored under "42". On a miss the
     * resource is decoded and cached, and a caught error returns the bitmap as it stood, usually
     * null.
     */
    public Bitmap getResourceBitmap(Context context, int resName) {
        Bitmap bitmap = null;
        try {
            String cacheKey = String.valueOf(resName);
            bitmap = bitmapCache.get(cacheKey);
            if (BitmapUtils.isInvalid(bitmap)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resName, null);
                cacheBitmap(cacheKey, bitmap);
                return bitmap;
            } else {
                return bitmap;
            }
        } catch (Throwable error) {
            System.gc();
        }

        return bitmap;
    }


    /**
     * Same as getResourceBitmap, but under a key chosen by the caller, so one resource can be
     * cached under several keys.
     */
    public Bitmap getResourceBitmapByKey(Context context, int resId, String cacheKey) {
        Bitmap bitmap = null;
        try {
            bitmap = bitmapCache.get(cacheKey);
            if (BitmapUtils.isInvalid(bitmap)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId, null);
                cacheBitmap(cacheKey, bitmap);
                return bitmap;
            } else {
                return bitmap;
            }
        } catch (Throwable error) {
            System.gc();
        }
        return bitmap;
    }

    public Bitmap getAssetOrFileBitmap(Context context, String path) {
        // The path itself is the cache key here, and the file branch also caches under the 0,0 key
        // built in getFileBitmap.
        Bitmap bitmap = bitmapCache.get(path);
        if (!BitmapUtils.isInvalid(bitmap)) return bitmap;
        try {
            BitmapDecoder decoder = new BitmapDecoder();
            // "/assets/" is stripped (8 characters) and the rest is opened from the asset manager,
            // so "/assets/img/a.png" opens "img/a.png".
            if (path.startsWith("/assets/")) {
                InputStream is = context.getResources().getAssets()
                        .open(path.substring(8));
                bitmap = BitmapDecoder.decodeStream(is, Bitmap.Config.RGB_565, 0, 0);

            } else if (path.startsWith("/res/raw/")) {
                // Raw paths are tried first as a class-path resource and, if that is absent, as an
                // asset with the 9-character "/res/raw/" prefix stripped.
                InputStream is = getClass().getResourceAsStream(path);
                if (is == null) {
                    is = context.getResources().getAssets().open(path.substring(9));
                }

                bitmap = BitmapDecoder.decodeStream(is, Bitmap.Config.RGB_565, 0, 0);
            } else {
                bitmap = getFileBitmap(path, 0, 0);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError error) {
        }
        // Exceptions and OutOfMemoryError leave bitmap null, and cacheBitmap then skips storing
        // it, so a failed path is tried again on the next call.
        cacheBitmap(path, bitmap);
        return bitmap;
    }

    /**
     * Same lookup-then-decode pattern as getResourceBitmapByKey, with diff as the cache key.
     */
    public Bitmap getResourceBitmapWithSize(Context context, String diff, int resId) {
        Bitmap bitmap = null;
        try {
            bitmap = bitmapCache.get(diff);
            if (BitmapUtils.isInvalid(bitmap)) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId, null);
                cacheBitmap(diff, bitmap);
                return bitmap;
            } else {
                return bitmap;
            }
        } catch (Throwable error) {
            System.gc();
        }

        return bitmap;
    }


    /**
     * Same routing as getAssetOrFileBitmap, but decoded within width by height and cached under
     * the sized key, so a zero in either dimension means full size.
     */
    public Bitmap getBitmapSized(Context context, String path, int width, int height) {
        String cacheKey = BitmapUtils.buildCacheKey(path, width, height);
        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (!BitmapUtils.isInvalid(bitmap)) return bitmap;
        try {
            BitmapDecoder decoder = new BitmapDecoder();
            if (path.startsWith("/assets/")) {
                InputStream is = context.getResources().getAssets()
                        .open(path.substring(8));
                bitmap = BitmapDecoder.decodeStream(is, Bitmap.Config.RGB_565, width,
                        height);
            } else if (path.startsWith("/res/raw/")) {
                InputStream is = getClass().getResourceAsStream(path);
                if (is == null) {
                    is = context.getResources().getAssets().open(path.substring(9));
                }

                bitmap = BitmapDecoder.decodeStream(is, Bitmap.Config.RGB_565, width,
                        height);
            } else {
                bitmap = getFileBitmap(path, width, height);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError error) {
        }
        cacheBitmap(cacheKey, bitmap);
        return bitmap;
    }

    /**
     * A missing file leaves bitmap null and nothing is cached; a sized decode is stored under the
     * key for this exact size.
     */
    public Bitmap getFileBitmap(String path, int maxWidth, int maxHeight) {
        String cacheKey = BitmapUtils.buildCacheKey(path, maxWidth, maxHeight);
        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (!BitmapUtils.isInvalid(bitmap)) return bitmap;
        File file = new File(path);
        if (file.exists()) {
            bitmap = BitmapDecoder.decodeFile(path, Bitmap.Config.RGB_565, maxWidth, maxHeight);
        }
        cacheBitmap(cacheKey, bitmap);
        return bitmap;
    }
}
