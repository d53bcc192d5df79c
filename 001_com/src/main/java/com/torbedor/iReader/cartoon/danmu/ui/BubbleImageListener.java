/*
 * Receives the result of one BubbleLoadTask's image load and hands the bitmap and config to the
 * task's drawable, or clears the drawable's bubble on error. Both paths first check through
 * isCurrent that the drawable still shows the bubble the task was started for.
 */
package com.torbedor.iReader.cartoon.danmu.ui;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.danmu.Util.BubbleManager;

class BubbleImageListener implements ImageListener {
    final BubbleLoadTask task;
    public BubbleImageListener(BubbleLoadTask task) {
        this.task = task;
    }
    @Override
    public void onErrorResponse(ErrorVolley error) {
        if (isCurrent()) {
            task.drawable.setBubbleBitmap(null, null);
        }
    }
    @Override
    public void onResponse(ImageContainer container, boolean isImmediate) {
        if (container.mBitmap != null && !container.mBitmap.isRecycled()) {
            // A response for a different cache entry is dropped even if the drawable still wants
            // this bubble.
            if (container.mCacheKey.equals(task.cachePath) && isCurrent()) {
                task.drawable.setBubbleBitmap(container.mBitmap, task.config);
            }
        }
    }
    // A drawable reused for another bubble while the image loaded keeps its new bubble.
    private boolean isCurrent() {
        return task.cachePath.equals(BubbleManager.getInstance().getCachePath(task.drawable.bubbleId));
    }
}
