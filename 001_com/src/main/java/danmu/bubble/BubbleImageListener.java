/*
 * Applies the result of an icon load started by BubbleIconLoader to the loader's drawable. It acts
 * only while that drawable still shows the same bubble, which it checks by comparing the loader's
 * path with the cover path for the drawable's current bubbleId.
 */
package danmu.bubble;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;

import cover.CoverManager;

/**
 * 气泡图标加载结果回调
 */
public class BubbleImageListener implements ImageListener {
    public final BubbleIconLoader loader;

    public BubbleImageListener(BubbleIconLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onErrorResponse(ErrorVolley error) {
        // A failed load falls back to the plain background, unless the drawable has moved on to
        // another bubble.
        if (isCurrent()) {
            loader.drawable.setIcon(null, null);
        }
    }

    @Override
    public void onResponse(ImageContainer response, boolean isImmediate) {
        Bitmap bitmap = response.mBitmap;
        // A bitmap is used only if it is present, not recycled and returned under the path that
        // was requested. Any other response is ignored, so the drawable keeps whatever it showed
        // before.
        if (bitmap != null && !bitmap.isRecycled() && response.mCacheKey.equals(loader.path) && isCurrent()) {
            loader.drawable.setIcon(response.mBitmap, loader.base);
        }
    }

    private boolean isCurrent() {
        return loader.path.equals(CoverManager.getInstance().getCoverPath(loader.drawable.bubbleId));
    }
}
