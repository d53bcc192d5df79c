/*
 * Turns touch input into horizontal scrolling of a view group and animates settling with a
 * Scroller that computeScroll advances. onInterceptTouchEvent records the down point and claims
 * the gesture once a move is long and steep enough, or at once if a settle animation is still
 * running. onTouchEvent then scrolls by each move's delta when the subclass's canScroll agrees,
 * and hands the final delta to onSwipeEnd on up or cancel. lastX, touchState and the scroll limits
 * are public and shared with subclasses.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Base class for horizontally scrolling view groups; subclasses decide whether a drag may scroll
 * and what happens when the finger is lifted.
 */
public abstract class AbsHScroller extends ViewGroup {

    /**
     * Values held in touchState; any value other than STATE_IDLE makes onInterceptTouchEvent claim
     * the gesture.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 3;
    private static final int DP_BASE = 16;
    // Quintic ease-out curve.
    private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // Computes (t-1)^5 + 1, so motion is fast early and slows to a stop: t=0 gives 0,
            // t=0.5 gives 0.96875, t=1 gives 1.
            --t;
            return t * t * t * t * t + 1.0F;
        }
    };
    public int screenWidth;
    public int screenHeight;
    public int scrollerMaxWidth;
    public int scrollerVMaxLength;
    public int dp16Px;
    /**
     * Finger X of the last handled event; move deltas and the swipe-end delta are measured from
     * it.
     */
    public float lastX;
    public Scroller scroller;
    public int touchState;
    public int flags;
    private int touchSlop;
    private Point downPoint;
    private Point movePoint;

    public AbsHScroller(Context context) {
        super(context);
        init(context);
    }

    public AbsHScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsHScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, SCROLL_INTERPOLATOR);
        touchState = STATE_IDLE;
        ViewConfiguration.get(context);
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        // Minimum move distance in pixels before onInterceptTouchEvent may start a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 16 dp in pixels, truncated; a density of 2 gives 32.
        dp16Px = (int) (DP_BASE * density);
        downPoint = new Point();
        movePoint = new Point();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    private float slope(Point from, Point to) {
        // Horizontal over vertical change; when the y values are equal, the float division gives
        // an infinite value, whose magnitude passes the steepness test in onInterceptTouchEvent.
        return (float) (from.x - to.x) / (float) (from.y - to.y);
    }

    private int distance(Point from, Point to) {
        int dis = (from.x - to.x) * (from.x - to.x) + (from.y - to.y) * (from.y - to.y);
        // Euclidean distance truncated to int; an offset of (30, 40) gives 50.
        return (int) Math.sqrt(dis);
    }

    public abstract boolean canScroll(int x, int y, float mEndX, float mEndY, int dx);

    public abstract void onSwipeEnd(int action, int endX, int endY, int dx);

    public void startScrollX(int startX, int dx, int duration) {
        scroller.startScroll(startX, 0, dx, 0, duration);
        // invalidate schedules a draw, which calls computeScroll to move the view along the
        // animation.
        invalidate();
    }

    public void resetTouchState() {
        touchState = STATE_IDLE;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while the animation runs; postInvalidate requests the
        // next frame, so this repeats until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        // Runs on every call, so any child drawing cache enabled by setScrollingCacheEnabled(true)
        // is switched off again here.
        setScrollingCacheEnabled(false);
    }

    public void startScrollY(int startY, int dy, int duration) {
        scroller.startScroll(0, startY, 0, dy, duration);
        invalidate();
    }

    public void stopScroll() {
        if (scroller != null && !scroller.isFinished()) scroller.abortAnimation();
    }

    @Override
    public void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean result = false;
        // Once a drag or settle is under way, every later move is taken by this view without
        // checking again.
        if (action == MotionEvent.ACTION_MOVE && touchState != STATE_IDLE) {
            return true;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) x;
                movePoint.y = (int) event.getY();
                int dis = distance(downPoint, movePoint);
                // k is dx/dy of the move so far: 30 px across and 5 px down gives k=6 and starts a
                // drag when the touch slop is under 30, while 30 across and 15 down gives 2 and
                // leaves the event to the children.
                float k = slope(downPoint, movePoint);
                // Only a long enough, mostly horizontal move starts a drag.
                if (dis < touchSlop || Math.abs(k) <= 3) break;
                touchState = STATE_DRAGGING;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = STATE_IDLE;
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                downPoint.x = (int) x;
                downPoint.y = (int) y;
                // Touching while an animation is still running claims the gesture at once as a
                // drag.
                touchState = scroller.isFinished() ? STATE_IDLE : STATE_DRAGGING;
                break;
            case MotionEvent.ACTION_UP:
                touchState = STATE_IDLE;
                break;
        }
        result = (touchState == STATE_IDLE ? false : true);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // lastX was updated on every move, so dx is only the change since the last move
                // event, positive when the finger went right.
                final int dx = (int) (x - lastX);
                onSwipeEnd(action, (int) x, (int) y, dx);
                resetTouchState();
                break;
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta, so the content scrolls toward a
                // higher scrollX.
                final int scrollDlt = (int) (lastX - x);
                if (canScroll(getScrollX(), getScrollY(), x, y, scrollDlt)) scrollBy(scrollDlt, 0);
                lastX = x;
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Setting either limit zeroes the other.
     */
    public void setScrollerMaxWidth(int maxWidth) {
        scrollerVMaxLength = 0;
        scrollerMaxWidth = maxWidth;
    }

    public void setScrollerVMaxLength(int max) {
        scrollerVMaxLength = max;
        scrollerMaxWidth = 0;
    }

    public void setScrollingCacheEnabled(boolean enabled) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.setDrawingCacheEnabled(enabled);
            }
        }
    }

}
