/*
 * A ListView with two pull effects, both driven from onTouchEvent using the raw-Y delta that
 * dispatchTouchEvent records per move. Dragging down at the top shifts the whole list through
 * translationY, capped at topOffset. Dragging up at the bottom over-scrolls the content through
 * scrollY, with resistance that grows with distance. On release, the inner Flinger animates the
 * translation back to topOffset or the scroll back to 0. overScrollBy hands the list's own fling
 * velocity to Flinger by reading ListView internals through reflection. A scrollMode of
 * OVER_SCROLL_NEVER turns off the bottom over-scroll and its background.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListView;
import android.widget.OverScroller;

import androidx.annotation.Px;
import androidx.core.view.ViewCompat;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Method;

public class OverScrollListView extends ListView {
    /**
     * Looked up by reflection in initFling. If the lookup fails, the exception is logged and the
     * remaining fields stay null.
     */
    private Method startFlingMethod, endFlingMethod, overFlingMethod;
    private Drawable overScrollDrawable;
    private Object flingRunnable;
    private Flinger flinger;
    /**
     * lastRawY is the previous event's raw screen Y. deltaY is the previous value minus the
     * current one, so it is positive when the finger moves up.
     */
    private int lastRawY, deltaY;
    private int scrollMode;
    private Interpolator interpolator;
    /**
     * Set in onMeasure; it is the scroll distance at which the resistance in
     * computeOverScrollDelta reaches its end.
     */
    private float halfHeight;
    private OverScroller scroller;
    private Object scrollerYValue;
    /**
     * True from an up or cancel until the next down or move; overScrollBy only passes a fling on
     * after release.
     */
    private boolean released;
    /**
     * The translation the list rests at, set through setPaddingTop.
     */
    private int topOffset;

    public OverScrollListView(Context context) {
        super(context);
        initFling();
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFling();
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFling();
    }

    private void initFling() {
        interpolator = new DecelerateInterpolator(0.8f);
        flinger = new Flinger();
        // Called so the list's internal fling runnable exists before it is read by reflection
        // below.
        smoothScrollBy(0, 0);
        // The built-in edge glow is turned off; this class draws its own over-scroll background in
        // dispatchDraw.
        setOverScrollMode(OVER_SCROLL_NEVER);
        try {
            flingRunnable = Util.getField(this, "mFlingRunnable");
            startFlingMethod = Util.getMethod(flingRunnable.getClass(), "start", int.class);
            endFlingMethod = Util.getMethod(flingRunnable.getClass(), "endFling");
            scroller = (OverScroller) Util.getField(flingRunnable, "mScroller");
            scrollerYValue = Util.getField(scroller, "mScrollerY");
            overFlingMethod = Util.getMethod(flingRunnable.getClass(), "startOverfling");
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Adds offset to the current translation; the first argument has no effect.
     */
    private void offsetTranslationY(int origin, int offset) {
        setTranslationY(getTranslationY() + offset);
    }


    /**
     * Moving back toward 0 costs half the finger distance. Moving further out is also scaled by
     * one minus the decelerated fraction of halfHeight. For example, with halfHeight 400, scrollY
     * 200 and deltaY 30: 30/2 = 15, times 1 - (1 - 0.5^1.6) ≈ 0.33, gives 4.95, truncated to 4.
     */
    private int computeOverScrollDelta(int deltaY) {
        if (deltaY > 0 && getScrollY() < 0 || deltaY < 0 && getScrollY() > 0) {
            return deltaY / 2;
        } else {
            return (int) (deltaY / 2 * (1 - interpolator.getInterpolation(Math.abs(getScrollY()) * 1.0f / halfHeight)));
        }
    }

    public static Interpolator getInterpolator(OverScrollListView listView) {
        return listView.interpolator;
    }


    /**
     * Also true when there are no children. Otherwise the adapter must be set, and the last
     * child's bottom must equal the height exactly.
     */
    public boolean isAtBottom() {
        int position = getLastVisiblePosition();
        return getChildCount() == 0 || position == getAdapter().getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() == getHeight();
    }

    public boolean isAtTop() {
        int position = getFirstVisiblePosition();
        return getChildCount() == 0 || position == 0 && getChildAt(0).getTop() == 0;
    }

    /**
     * Cancels the list's own fling through the reflected endFling; any failure, including a failed
     * lookup, is logged.
     */
    public void stopFling() {
        try {
            endFlingMethod.invoke(flingRunnable);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (overScrollDrawable != null && OVER_SCROLL_NEVER != scrollMode && getChildCount() > 0) {
            canvas.save();
            // The clip covers the strip below the last child down to the visible bottom, which
            // grows with scrollY while over-scrolled.
            canvas.clipRect(0, getChildAt(getChildCount() - 1).getBottom(), getWidth(), getHeight() + getScrollY());
            overScrollDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int currentY = (int) ev.getRawY();
        // Runs before onTouchEvent for the same event, so the move handler sees this move's
        // deltaY.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                deltaY = lastRawY - currentY;
                lastRawY = currentY;
                break;
            case MotionEvent.ACTION_DOWN: {
                released = false;
                lastRawY = currentY;
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void layoutChildren() {
        super.layoutChildren();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // halfHeight uses the full height. The reported height is then reduced by the translation,
        // so 800 measured with a translation of 100 reports 700.
        halfHeight = getMeasuredHeight() >> 1;
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredHeight() - getTranslationY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                released = false;
                // Translation branch. With topOffset 100 and translation 50, a deltaY of -20 moves
                // it to 70, while -60 would pass 100 and snaps it to 100. Once the translation
                // equals topOffset this branch is skipped.
                if (getTranslationY() != topOffset && ((isAtTop() && deltaY < 0) || getTranslationY() > 0)) {
                    offsetTranslationY(0, -(getTranslationY() - deltaY > topOffset ? (int) (getTranslationY() - topOffset) : deltaY));
                    return true;
                }
                if (scrollMode != OVER_SCROLL_NEVER) {
                    // Bottom over-scroll branch, which needs scrollMode set to something other
                    // than OVER_SCROLL_NEVER.
                    if ((isAtBottom() && deltaY > 0) || getScrollY() > 0) {
                        int yOffset = computeOverScrollDelta(deltaY);
                        // Stops at 0 rather than crossing into negative scroll: with scrollY 5 and
                        // an offset of -8, it scrolls by -5.
                        scrollBy(0, getScrollY() + yOffset < 0 ? -getScrollY() : yOffset);
                        return true;
                    }
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                released = true;
                // A pending translation is animated back first. Otherwise any over-scroll is
                // animated back to 0.
                if (getTranslationY() != topOffset) {
                    flinger.animateTranslationTo((int) getTranslationY(), topOffset);
                    return true;
                }
                if (getScrollY() != 0 && scrollMode != OVER_SCROLL_NEVER) {
                    flinger.animateScrollTo(getScrollY(), 0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean over = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        // When the list's own scroller reaches the edge after release with no over-scroll in
        // progress, its current velocity becomes an over-scroll fling. Flinger.fling ignores
        // velocities that are not positive.
        if (scroller != null && scrollY == 0 && scrollRangeY == 0 && released && getScrollY() == 0 && scrollMode != ListView.OVER_SCROLL_NEVER) {
            flinger.fling((Float) Util.getField(scrollerYValue, "mCurrVelocity"));
        }
        return over;
    }

    @Override
    public void scrollTo(@Px int x, @Px int y) {
        super.scrollTo(x, y);
    }

    public void setOverScrollBackground(Drawable drawable) {
        overScrollDrawable = drawable;
    }

    public void setPaddingTop(int topOffset) {
        this.topOffset = topOffset;
    }

    public void setScrollMode(int scrollMode) {
        this.scrollMode = scrollMode;
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        // Reaching topOffset triggers a layout, so onMeasure recomputes the height with the final
        // translation.
        if (translationY == topOffset) {
            requestLayout();
        }
    }

    /**
     * One OverScroller drives both the translation and the scroll animations, so starting one
     * replaces any that is running. mode picks which property each frame writes.
     */
    public class Flinger implements Runnable {

        private static final int MODE_SCROLL = 1;
        private static final int MODE_FLING = 2;
        private static final int MODE_TRANSLATION = 3;
        private OverScroller scroller;
        private int mode;

        Flinger() {
            scroller = new OverScroller(getContext(), getInterpolator(OverScrollListView.this));
        }

        @Override
        public void run() {
            // Reposts itself on every animation frame until the scroller finishes.
            if (!scroller.isFinished() && scroller.computeScrollOffset()) {
                switch (mode) {
                    case MODE_FLING:
                    case MODE_SCROLL:
                        setScrollY(scroller.getCurrY());
                        break;
                    case MODE_TRANSLATION:
                        setTranslationY(scroller.getCurrY());
                        break;
                }
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        public void fling(float velocity) {
            if (velocity > 0) {
                mode = MODE_FLING;
                // The Y range is pinned at 0 with an over-fling limit of a quarter of the height,
                // so the content overshoots and springs back to 0.
                scroller.fling(0, getScrollY(), 0, (int) velocity, 0, 0, 0, 0, 0, getHeight() / 4);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        public void animateTranslationTo(int from, int to) {
            if (to != from) {
                mode = MODE_TRANSLATION;
                // Over 500ms using the list's decelerate interpolator passed to this scroller.
                scroller.startScroll(0, from, 0, to - from, 500);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }

        public void animateScrollTo(int from, int to) {
            if (to != from) {
                mode = MODE_SCROLL;
                scroller.startScroll(0, from, 0, to - from, 500);
                ViewCompat.postOnAnimation(OverScrollListView.this, this);
            }
        }
    }
}
