/*
 * Makes a web view act as a nested-scrolling child, so a vertical drag is shared with a parent
 * that supports nested scrolling. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper made in the constructor. onTouchEvent starts a nested scroll on
 * ACTION_DOWN. On ACTION_MOVE it offers the drag to the parent before and after the web view
 * scrolls itself. Any other action ends the nested scroll. How far the view has moved in the
 * window is tracked in touchOffset and applied to later events of the same gesture.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.torbedor.iReader.ui.view.AbsDownloadWebView;

public class NestedWebView extends AbsDownloadWebView implements NestedScrollingChild {
    /**
     * Filled by the helper with how far this view moved in the window during the last dispatch;
     * index 1 is the vertical part.
     */
    private final int[] nestedScrollOffset = new int[2];
    /**
     * Index 1 holds the vertical distance the parent took during the last pre-scroll.
     */
    private final int[] nestedScrollConsumed = new int[2];
    private NestedScrollingChildHelper scrollingChildHelper;
    /**
     * Raw y of the previous event in view coordinates, corrected for the view's own movement so
     * the next delta is not counted twice.
     */
    private int lastTouchY;
    /**
     * Sum of the vertical window shifts in the current gesture, added to every event so the web
     * view sees coordinates as if the view had not moved.
     */
    private int touchOffset;
    // the first ACTION_DOWN position is shifted up by 5 pixels
    private boolean firstTouch = true;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must exist before setNestedScrollingEnabled, which forwards to it.
        scrollingChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return scrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // Works on a copy so the shifts below never change the caller's event; the copy is
        // recycled before returning.
        MotionEvent e = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(e);
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no shift.
            touchOffset = 0;
        }

        // Read before the shift, so lastTouchY and deltaY stay in unshifted view coordinates.
        final int y = (int) e.getY();
        e.offsetLocation(0, touchOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(e);
                if(firstTouch) {
                    lastTouchY = y - 5;
                    firstTouch = false;
                } else {
                    lastTouchY = y;
                }
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastTouchY 500 and y 480 give deltaY 20.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, nestedScrollConsumed, nestedScrollOffset)) {
                    // If the parent took 12 of the 20, only 8 remain for the web view and for the
                    // scroll dispatch below.
                    deltaY -= nestedScrollConsumed[1];
                    lastTouchY = y - nestedScrollOffset[1];
                    e.offsetLocation(0, -nestedScrollOffset[1]);
                    touchOffset += nestedScrollOffset[1];
                }
                returnValue = super.onTouchEvent(e);
                // Reports the leftover deltaY as unconsumed so the parent can scroll further; any
                // resulting window shift is folded into touchOffset and lastTouchY as in the
                // pre-scroll.
                if (dispatchNestedScroll(0, nestedScrollConsumed[1], 0, deltaY, nestedScrollOffset)) {
                    e.offsetLocation(0, nestedScrollOffset[1]);
                    touchOffset += nestedScrollOffset[1];
                    lastTouchY -= nestedScrollOffset[1];
                }
                break;
            default:
                returnValue = super.onTouchEvent(e);
                // Up, cancel and every other action end the nested scroll with the parent.
                stopNestedScroll();
                break;
        }
        e.recycle();
        return returnValue;

    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollingChildHelper.stopNestedScroll();
    }
}
