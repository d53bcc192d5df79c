/*
 * Horizontal pager that swaps in a custom scroller, so page scrolls animate over 400 ms with a
 * decelerate curve, and that reports edge drags to app-wide flags. On touch-down both APP flags
 * are cleared. On move a flag is set when the pager is already at its first or last page and the
 * finger drags further past that edge. The intercept switch chooses between this edge tracking and
 * plain ViewPager handling.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.lang.reflect.Field;

public class ZYViewPager extends ViewPager {
    /**
     * When false, both touch handlers return false, so the pager neither intercepts nor consumes
     * gestures and swiping is off.
     */
    private boolean canScroll = true;
    private ZYViewPagerScroller scroller;
    private boolean intercept;
    /**
     * X of an earlier touch event, which the move branches compare against to learn the drag
     * direction.
     */
    public float mLastMotionX;

    public ZYViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    public ZYViewPager(Context context) {
        super(context);
        initScroller(context);
    }

    private void initScroller(Context context) {
        Class<ViewPager> viewpager = ViewPager.class;
        try {
            // ViewPager keeps its scroller in a private field, so it is replaced by reflection; if
            // the field cannot be found or set, the error is logged and the default scroller and
            // timing stay.
            Field mScroller = viewpager.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new ZYViewPagerScroller(context, AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
            scroller.setZYDuration(400);
            mScroller.set(this, scroller);
        } catch (Exception e) {
            LOG.e(e);
        }
        // Edge tracking is enabled whether or not the scroller swap succeeded.
        intercept = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            return false;
        }
        if (!intercept) {
            return super.onInterceptTouchEvent(ev);
        }
        float x = ev.getX();
        boolean isLastPart = false;
        boolean isFirstPart = false;
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            isFirstPart = false;
            isLastPart = false;
            APP.setEnableScrollToRight(isFirstPart);
            APP.setEnableScrollToLeft(isLastPart);
            mLastMotionX = x;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Example: on the last page, a move from x=300 to x=250 gives -50 with no room to the
            // right, so scrolling left is flagged.
            isLastPart = !canScrollHorizontally(1) && x - mLastMotionX < 0;
            isFirstPart = !canScrollHorizontally(-1) && x - mLastMotionX > 0;
            APP.setEnableScrollToRight(isFirstPart);
            APP.setEnableScrollToLeft(isLastPart);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            return false;
        }
        if (!intercept) {
            return super.onTouchEvent(ev);
        }
        float x = ev.getX();
        boolean isLastPart = false;
        boolean isFirstPart = false;
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            isFirstPart = false;
            isLastPart = false;
            APP.setEnableScrollToRight(isFirstPart);
            APP.setEnableScrollToLeft(isLastPart);
        } else if (action == MotionEvent.ACTION_MOVE) {
            isLastPart = !canScrollHorizontally(1) && x - mLastMotionX < 0;
            isFirstPart = !canScrollHorizontally(-1) && x - mLastMotionX > 0;
            APP.setEnableScrollToRight(isFirstPart);
            APP.setEnableScrollToLeft(isLastPart);
        }
        // Unlike the intercept path, which records X only on down, the reference point is updated
        // on every event, so each move compares against the one before it.
        mLastMotionX = x;
        return super.onTouchEvent(ev);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    public void setScrollIndex(int index) {
    }
}
