/*
 * A Runnable, posted to the UI thread, that asks BubbleManager to preload one bubble image into
 * its cache path. The listener holds the task, so the result reaches the drawable that asked.
 */
package com.torbedor.iReader.cartoon.danmu.ui;

import com.torbedor.iReader.cartoon.danmu.Util.BubbleManager;

import app.core.DanmuConfig;

class BubbleLoadTask implements Runnable {
    final DanmuDrawable drawable; 
    /**
     * Compared with the manager's current path for the drawable's bubble, so stale results are
     * dropped.
     */
    final String cachePath; 
    final DanmuConfig config;
    final String imageUrl;
    public BubbleLoadTask(DanmuDrawable drawable, String cachePath, DanmuConfig config, String imageUrl) {
        this.drawable = drawable;
        this.cachePath = cachePath;
        this.config = config;
        this.imageUrl = imageUrl;
    }
    @Override
    public void run() {
        BubbleManager.preloadBubbleImage(imageUrl, cachePath, new BubbleImageListener(this));
    }
}
