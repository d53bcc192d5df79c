/*
 * Integer constants for the bubble display modes: normal, scrolling and fixed (hovering).
 */
package bubble;

public class BubbleMode {

    /** 普通 */
    public static final int MODE_NORMAL = 0;
    /** 滚动 */
    public static final int MODE_SCROLL = 1;
    /** 悬停 */
    public static final int MODE_FIXED = 2;

}
