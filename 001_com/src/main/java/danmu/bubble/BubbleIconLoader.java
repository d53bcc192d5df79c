/*
 * Holds one bubble icon request: the target drawable, the cache path, the bubble style and the
 * image URL. When run, it starts CoverManager.loadCover with a BubbleImageListener that reads
 * these same fields back when the image arrives.
 */
package danmu.bubble;

import bubble.BubbleBase;
import cover.CoverManager;

/**
 * 加载气泡图标的任务
 */
public class BubbleIconLoader implements Runnable {
    public final DanmuBubbleDrawable drawable;
    public final String path;
    public final BubbleBase base;
    public final String url;

    public BubbleIconLoader(DanmuBubbleDrawable drawable, String path, BubbleBase base, String url) {
        this.drawable = drawable;
        this.path = path;
        this.base = base;
        this.url = url;
    }

    @Override
    public void run() {
        BubbleImageListener l = new BubbleImageListener(this);
        CoverManager.loadCover(url, path, l);
    }
}
