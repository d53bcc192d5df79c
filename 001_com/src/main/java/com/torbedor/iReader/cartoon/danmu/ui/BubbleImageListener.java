package com.torbedor.iReader.cartoon.danmu.ui;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * An error always drops the drawable to its plain background. A success applies only a live bitmap
 * cached under the requested path.
 */
class BubbleImageListener implements ImageListener {
    final BubbleLoadTask task;
    public BubbleImageListener(BubbleLoadTask task) {
        this.task = task;
    }
    @Override
    public void onErrorResponse(ErrorVolley error) {
        task.drawable.setBubbleBitmap(null, null);
    }
    @Override
    public void onResponse(ImageContainer container, boolean isImmediate) {
        if (container.mBitmap != null && !container.mBitmap.isRecycled()) {
            // Responses for other cache keys are ignored.
            if (container.mCacheKey.equals(task.cachePath)) {
                task.drawable.setBubbleBitmap(container.mBitmap, task.config);
            }
        }
    }
}
