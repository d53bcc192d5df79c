/*
 * A ProgressWebView that offers its vertical drags to a nested-scrolling parent before handling
 * them itself. onTouchEvent passes every event through onInterceptTouchEvent. There a down starts
 * a vertical nested scroll, and moves beyond the touch slop become dispatchNestedPreScroll calls.
 * An up or cancel stops the nested scroll. lastTouchY and nestedScrolling carry the gesture state
 * from one event to the next.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.ViewCompat;

import com.torbedor.iReader.online.ui.ProgressWebView;

public class NestedScrollWebView extends ProgressWebView implements NestedScrollingChild {

    /**
     * dispatchNestedPreScroll fills scrollOffset with this view's own shift in the window and
     * scrollConsumed with the pixels the parent used.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private float lastTouchY;
    private int touchSlop;

    private boolean nestedScrolling = false;

    public NestedScrollWebView(Context context) {
        super(context);
        initTouchSlop(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }


    private void initTouchSlop(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = ev.getY();
                nestedScrolling = false;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                float newTouchY = ev.getY();
                // Positive when the finger moves up.
                int dy = (int) (lastTouchY - newTouchY);
                if (!nestedScrolling) {
                    int absDy = Math.abs(dy);
                    // The slop is subtracted once so the parent doesn't get that jump. For
                    // example, with slop 16 a first dy of 30 starts nested scrolling with dy 14,
                    // and a dy of -30 gives -14.
                    if (absDy > touchSlop) {
                        nestedScrolling = true;
                        dy = dy > 0 ? dy - touchSlop : dy + touchSlop;
                    }
                }
                if (nestedScrolling && dispatchNestedPreScroll(0, dy, scrollOffset, scrollConsumed)) {
                    // The reference point is shifted by the view's own movement, so the next dy
                    // is measured from there.
                    lastTouchY = newTouchY - scrollOffset[1];
                    int deltaY = scrollOffset[1];
                    // The event is moved by the view's shift, so the WebView sees coordinates
                    // consistent with where the view now sits.
                    ev.offsetLocation(0, scrollOffset[1]);
                } else if (nestedScrolling) {
                    // When the parent takes nothing, the reference point simply follows the
                    // finger.
                    lastTouchY = newTouchY;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the parent's nested scroll; the next down starts a new one.
                stopNestedScroll();
                nestedScrolling = false;
                break;
        }
        // Whether to intercept is left to the WebView's own logic.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events that do not pass through interception still feed the parent.
        onInterceptTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
