/*
 * ImageListener wrapper created by CoverManager.loadCover. Errors go straight to the wrapped
 * listener, if any. A usable bitmap is handed to ScaleAndCacheTask on TaskExecutor, which scales
 * it under this path.
 */
package cover;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;

import app.core.TaskExecutor;

/**
 * 实现获取封面后，调整尺寸、缓存的动作
 */
public final class ScaledImageListener implements ImageListener {

    public final String path;
    public final ImageListener listener;

    public ScaledImageListener(String scaledImage, ImageListener l) {
        this.path = scaledImage;
        this.listener = l;
    }

    @Override
    public void onErrorResponse(ErrorVolley errorVolley) {
        if (listener != null) {
            listener.onErrorResponse(errorVolley);
        }
    }

    @Override
    public void onResponse(ImageContainer response, boolean isFromCache) {
        // A null response or a missing or recycled bitmap is dropped without notifying the wrapped
        // listener.
        if (response == null || (response.mBitmap == null || response.mBitmap.isRecycled())) {
            return;
        }

        TaskExecutor.execute(new ScaleAndCacheTask(this, response, isFromCache));
    }
}
