/*
 * Background Runnable created by ScaledImageListener that turns a delivered bitmap into the cached
 * scaled cover. It scales to width (int)(cachedHeight * aspectRatio) by cachedHeight and stores
 * the result in VolleyLoader under a key built from the listener's path and that size. It then
 * swaps the scaled bitmap into the container and posts a ListenerNotifier.
 */
package cover;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

import danmu.bubble.DanmuBubbleDrawable;
import app.volley.BitmapUtils;

public class ScaleAndCacheTask implements Runnable {
    public final ScaledImageListener scaledListener;
    public final ImageContainer container;
    public final boolean fromCache;

    public ScaleAndCacheTask(ScaledImageListener scaledImageListener, ImageContainer container, boolean fromCache) {
        this.scaledListener = scaledImageListener;
        this.container = container;
        this.fromCache = fromCache;

    }

    @Override
    public void run() {
        // 无效数据 不处理
        if (BitmapUtils.isBitmapUnusable(container.mBitmap)) return;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(container.mBitmap, (int) (DanmuBubbleDrawable.cachedHeight * DanmuBubbleDrawable.aspectRatio), DanmuBubbleDrawable.cachedHeight, true);
        String key = BitmapUtils.createCacheKey(scaledListener.path, (int) (DanmuBubbleDrawable.cachedHeight * DanmuBubbleDrawable.aspectRatio), DanmuBubbleDrawable.cachedHeight);

        // This is the same key and size that prefetchCovers and applyBackground look up with
        // getCachedBitmap.
        VolleyLoader.getInstance().addCache(key, scaledBitmap);

        // The wrapped listener receives the scaled bitmap, not the decoded original.
        container.mBitmap = scaledBitmap;
        // No listener means cache-only work. An unusable bitmap returns earlier, so the listener
        // is never told.
        if (scaledListener.listener != null) {
            PluginRely.runOnUiThread(new ListenerNotifier(this));
        }
    }
}
