/*
 * Turns a view's touch stream into single-tap and double-tap results. A lone short tap is
 * classified against a center rectangle and handed to APP.sendMessageDelay under 910021 with a
 * region code and a 150 ms delay. If the next ACTION_DOWN arrives within that delay,
 * cancelPendingTap removes 910021, withdrawing the single tap. Downs arriving within
 * doubleClickInterval are paired, and a pair ending near its first tap reaches the listener on the
 * second ACTION_UP. updateBounds must run with the view size first, since bounds starts as an
 * empty rectangle.
 */
package app.core;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.app.APP;

public class DoubleClickDetector {
    private final static long TAP_DELAY_MS = 150L;
    private int touchSlop;
    private long longPressTimeout;
    private int tapCount;
    private long downTime;
    private long doubleClickInterval;
    private long lastTapTime;
    private int downX, downY;
    private int moveDistance;
    private int lastTapX;
    private int lastTapY;
    private int doubleTapSlop;
    private boolean isTapping;
    private int viewWidth;
    private int viewHeight;
    private Rect bounds;
    private OnPositionChangedListener doubleClickListener;
    /**
     * Page mode and scroll mode differ only in how taps outside the center rectangle are split
     * between 910022 and 910024.
     */
    private boolean readModeByPage = true;

    public DoubleClickDetector(int touchSlop, long doubleClickInterval, int doubleTapSlop) {
        this.touchSlop = touchSlop;
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
        this.bounds = new Rect();
        this.doubleClickInterval = doubleClickInterval;
        this.doubleTapSlop = doubleTapSlop;
    }

    /**
     * Portrait 1080x1920 gives bounds 270..810 by 384..1536: in page mode (100,1000) is left and
     * (500,100) is above, both 910022, while (900,100) is 910024; in scroll mode only being above
     * the top counts as 910022.
     */
    private void postDelayedTapResult(int x, int y) {
        // 910023: 中间区域, 910022: 左侧/上方区域, 910024: 其余区域
        int what;
        if (readModeByPage) {
            if (bounds.contains(x, y)) {
                what = 910023;
            } else if (x < bounds.left || (x < bounds.right && y < bounds.top)) {
                what = 910022;
            } else {
                what = 910024;
            }
        } else {
            if (bounds.contains(x, y)) {
                what = 910023;
            } else if (y < bounds.top) {
                what = 910022;
            } else {
                what = 910024;
            }
        }
        APP.sendMessageDelay(910021, what, TAP_DELAY_MS);
    }

    public void cancelPendingTap() {
        APP.removeMessage(910021);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        int x, y;
        boolean doubleClicked;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                cancelPendingTap();
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                isTapping = true;
                long now = SystemClock.uptimeMillis();
                // downTime and moveDistance still hold the previous gesture here, so a down is a
                // repeat only if the last press began within the interval and barely moved.
                doubleClicked = (now - downTime <= doubleClickInterval && moveDistance <= touchSlop);
                if (doubleClicked) {
                    // An even count means the previous pair is complete, so this down starts a new
                    // pair and becomes the reference tap; taps 1-2 and 3-4 are each checked as a
                    // double tap.
                    if (tapCount % 2 == 0) {
                        lastTapTime = now;
                        lastTapX = downX;
                        lastTapY = downY;
                    }
                    ++tapCount;
                } else {
                    tapCount = 1;
                    lastTapTime = now;
                    lastTapX = downX;
                    lastTapY = downY;
                }
                downTime = now;
                moveDistance = 0;
                result = doubleClicked;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isTapping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Keeps the largest straight-line distance from the down point seen so far in
                // this gesture.
                moveDistance = Math.max(moveDistance, (int) Math.hypot(ev.getX() - downX, ev.getY() - downY));
                break;
            case MotionEvent.ACTION_UP:
                if (isTapping) {
                    x = (int) ev.getX();
                    y = (int) ev.getY();
                    if (moveDistance > touchSlop) {
                        isTapping = false;
                    }
                    // A single-tap result needs an unmoved press shorter than the long-press
                    // timeout that is not a repeat tap.
                    if (isTapping && SystemClock.uptimeMillis() - downTime < longPressTimeout && tapCount == 1) {
                        postDelayedTapResult(x, y);
                    }
                }

                // Runs even when isTapping is false; time is measured from the pair's first down,
                // and the position must stay within doubleTapSlop of that tap on both axes.
                if (SystemClock.uptimeMillis() - lastTapTime < doubleClickInterval && tapCount % 2 == 0) {
                    x = (int) ev.getX();
                    y = (int) ev.getY();
                    doubleClicked = Math.abs(lastTapX - x) < doubleTapSlop && Math.abs(lastTapY - y) < doubleTapSlop;
                    if (doubleClicked && doubleClickListener != null) {
                        doubleClickListener.onDoubleClick(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isTapping = false;
                break;
        }

        return result;
    }

    public void updateBounds(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // Portrait leaves a quarter of the width and a fifth of the height outside the center on
        // each side; landscape swaps the fractions.
        if (width < height) {
            bounds.left = width / 4;
            bounds.right = width - width / 4;

            bounds.top = height / 5;
            bounds.bottom = height - height / 5;
        } else {
            bounds.left = width / 5;
            bounds.right = width - width / 5;

            bounds.top = height / 4;
            bounds.bottom = height - height / 4;
        }
    }

    public void reset() {
        // Only stops the current gesture from posting a single tap; counts and timestamps are
        // kept.
        isTapping = false;
    }

    public void setDoubleClickListener(OnPositionChangedListener listener) {
        doubleClickListener = listener;
    }

    public void setReadModeByPage(boolean readModeByPage) {
        this.readModeByPage = readModeByPage;
    }
}
