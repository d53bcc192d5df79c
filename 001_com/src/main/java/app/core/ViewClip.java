package app.core;

import android.graphics.Region;

/**
 * 视图裁剪区域记录类。
 * 记录视图的可见性状态和裁剪区域。
 */
public class ViewClip {
    /**
     * Holds STATE_VISIBLE or STATE_HIDDEN.
     */
    public int state;
    public static final int STATE_VISIBLE = 1;
    public static final int STATE_HIDDEN = 0;
    public Region region;
}
