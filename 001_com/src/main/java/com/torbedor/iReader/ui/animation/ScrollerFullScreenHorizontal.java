/*
 * Lays its visible children side by side, one page each, and lets a horizontal drag move between
 * them. Drags scroll the view within canScroll's edge checks. On lift, the X velocity from a
 * VelocityTracker picks the previous page, the next page or a snap to the nearest, and
 * scrollToIndex animates there, updates scrollIndex and notifies the OnChangeViewListener.
 * visibleCount, set in onLayout, bounds the page index, and onMeasure keeps the current page in
 * view after a re-measure. Touch events also update the flag passed to APP.setEnableScrollToRight.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.torbedor.iReader.app.APP;


/**
 * Pages horizontally between full-width children, settling on one child at a time.
 */
public class ScrollerFullScreenHorizontal extends AbsHScroller {

    private OnChangeViewListener onChangeViewListener;

    /**
     * Page index that scrollToIndex last moved toward; only scrollToIndex assigns it.
     */
    private int scrollIndex;
    /**
     * Count of non-GONE children from the last onLayout; drags and swipe ends are ignored while it
     * is 1 or less.
     */
    private int visibleCount;
    private VelocityTracker velocityTracker;

    public ScrollerFullScreenHorizontal(Context context) {
        super(context);
    }

    public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canScroll(int x, int y, float mEndX, float mEndY, int dx) {
        boolean result = false;
        // x is the current scrollX. At the left edge (0) only dx >= 0 is allowed, and at the right
        // edge (screenWidth times childCount-1, with GONE children counted) only dx <= 0 is
        // allowed; between the edges either direction passes. With 3 children and width 1080,
        // scrollX 2160 with dx 20 is refused.
        if ((x > 0 || dx >= 0) && (x < screenWidth * (getChildCount() - 1) || dx <= 0)) {
            result = true;
        }
        return result;
    }

    @Override
    public void onSwipeEnd(int action, int endX, int endY, int dx) {
        // From onTouchEvent, dx is the X velocity in pixels per second, compared against
        // scrollerMaxWidth as it stands. With a limit of 540 on page 2, a velocity of 800 goes to
        // page 1, -800 goes to page 3 if it exists, and 300 snaps.
        if (dx > scrollerMaxWidth && scrollIndex > 0) {
            scrollToIndex(scrollIndex - 1);
        } else if (dx < -scrollerMaxWidth && scrollIndex < (visibleCount - 1)) {
            scrollToIndex(scrollIndex + 1);
        } else {
            snapToNearest();
        }
    }

    public void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public int getScrollIndex() {
        return scrollIndex;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public void snapToNearest() {
        // Adding scrollerMaxWidth before the integer divide rounds to the nearest page when it is
        // half the width: with width 1080 and limit 540, scrollX 1700 gives page 2 and 1500 gives
        // page 1.
        scrollToIndex((getScrollX() + scrollerMaxWidth) / screenWidth);
    }

    public void scrollToIndex(int index) {
        // Clamped to the visible pages; with no visible children the result is 0.
        index = Math.max(0, Math.min(index, visibleCount - 1));
        int deltaIndex = index;
        int startX = getScrollX();
        if (startX != deltaIndex * screenWidth) {
            // The duration equals the pixel distance in milliseconds, so a 540 px move takes 540
            // ms.
            int endX = getWidth() * deltaIndex;
            int dx = endX - startX;
            startScrollX(startX, dx, Math.abs(dx));
            // onChangeView fires whenever a move is needed, including a snap back to the page
            // already shown.
            scrollIndex = deltaIndex;
            if (onChangeViewListener != null) {
                onChangeViewListener.onChangeView(deltaIndex, getChildAt(deltaIndex));
            }
        } else {
            // Already in place: onViewUnchanged is reported unless the view sits at scrollX 0, so
            // resting on the first page reports nothing.
            if (onChangeViewListener != null && startX != 0) {
                onChangeViewListener.onViewUnchanged(getChildAt(scrollIndex));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToRight(false);
                lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                final int dx = (int) (lastX - x);
                lastX = x;
                // True only while on page 0 and the finger moves right (dx < 0).
                APP.setEnableScrollToRight(scrollIndex == 0 && dx < 0);
                break;
        }
        // lastX is updated here before the base class decides whether to take the gesture.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        int left = 0;
        visibleCount = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child != null) {
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                final int childWidth = child.getMeasuredWidth();
                // Defaults the swipe limit to half the first laid-out child's width (1080 gives
                // 540); it stays until something sets it back to 0.
                if (scrollerMaxWidth == 0) scrollerMaxWidth = childWidth >> 1;
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
                ++visibleCount;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // Each child is measured against this view's full size rather than a share of it.
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Re-pins the scroll to the current page for the new width; page 2 at width 1080 gives
        // scrollX 2160.
        scrollTo(scrollIndex * width, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int velocity = 0;
        final float x = event.getX();
        final float y = event.getY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down event is recorded only when a new tracker is obtained.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                if (!scroller.isFinished()) stopScroll();

                lastX = x;
                APP.setEnableScrollToRight(false);
                break;

            case MotionEvent.ACTION_MOVE:
                final int dx = (int) (lastX - x);
                // Drawing caches are switched on for the drag; the base computeScroll switches
                // them off again.
                setScrollingCacheEnabled(true);
                if (visibleCount > 1 && canScroll(getScrollX(), getScrollY(), x, y, dx)) {
                    if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    // lastX moves only when the scroll is accepted, so after a refused move the
                    // next delta is still measured from the last accepted point.
                    lastX = x;
                    scrollBy(dx, 0);
                }

                APP.setEnableScrollToRight(scrollIndex == 0 && dx < 0);
                break;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // A unit of 1000 gives pixels per second, positive when the finger moves
                    // right.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = (int) velocityTracker.getXVelocity();
                }
                if (visibleCount > 1) {
                    // The velocity is passed as dx, so onSwipeEnd thresholds a speed rather than a
                    // distance.
                    onSwipeEnd(action, (int) x, (int) y, velocity);
                }
                resetTouchState();
                // Recycled after each gesture, so the next down obtains a fresh tracker.
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (visibleCount > 1) {
                    // Cancel skips the velocity rule and snaps to the nearest page.
                    snapToNearest();
                }
                resetTouchState();
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    public void setOnChangeViewListener(OnChangeViewListener onChangeViewListener) {
        this.onChangeViewListener = onChangeViewListener;
    }

    /** Told when a swipe settles on another page, or back on the same one. */
    public interface OnChangeViewListener {
        void onChangeView(int index, View view);

        void onViewUnchanged(View view);
    }
}
