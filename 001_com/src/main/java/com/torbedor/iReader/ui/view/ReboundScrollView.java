/*
 * A ScrollView that lets its single child be pulled past the top or bottom scroll limit and then
 * snaps it back with a short animation when the finger lifts. onFinishInflate takes the first
 * child as contentView. onInterceptTouchEvent records the down position and may claim vertical
 * drags when the content exactly fills the view. onTouchEvent passes each event to
 * handleTouchEvent before the normal scrolling runs. During a pull, the child's starting bounds
 * are kept in originalRect, and a non-empty rect doubles as the "rebounding" flag that rebound
 * clears.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ReboundScrollView extends ScrollView {
    public static final String TAG = "ReboundScrollView";
    private View contentView;
    private Rect originalRect = new Rect();

    private float lastY;
    private GestureDetector gestureDetector;
    /**
     * onScroll reports true only for drags that are more vertical than horizontal, so the detector
     * acts as a vertical-drag test for interception.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return Math.abs(distanceX) < Math.abs(distanceY);
                }
            };

    public ReboundScrollView(Context context) {
        super(context);
        initGestureDetector();
    }


    private boolean isContentFitting() {
        // When the content height equals the view height there is no scroll range, so a drag in
        // either direction counts as a pull.
        return contentView.getMeasuredHeight() == getHeight();
    }

    /**
     * A positive vy means the finger moves down. For example, with content 1500 px and view 1000
     * px the range is 500, so at scrollY 500 an upward drag (vy < 0) is at the edge.
     */
    private boolean isAtEdge(int vy) {
        int scrollRange = contentView.getMeasuredHeight() - getHeight();
        int curPos = getScrollY();
        return (curPos == 0 && vy > 0) || (curPos == scrollRange && vy < 0);
    }

    private void initGestureDetector() {
        this.gestureDetector = new GestureDetector(this.getContext(), gestureListener);
    }


    public boolean isRebounding() {
        return !originalRect.isEmpty();
    }

    public void handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int vy = (int) (event.getY() - lastY);
                if (Math.abs(vy) != 0) {
                    boolean direction = isAtEdge(vy);
                    if (direction || isContentFitting()) {
                        // Bounds are saved only on the first move of a pull, so later moves cannot
                        // overwrite the untouched position with an already shifted one.
                        if (originalRect.isEmpty()) {
                            originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
                        }
                        // The child moves a third of the finger distance, so 30 px of finger
                        // travel shifts it 10 px. Because of integer division, moves of 1 or 2 px
                        // do not shift it.
                        contentView.layout(contentView.getLeft(), contentView.getTop() + vy / 3, contentView.getRight(), contentView.getBottom() + vy / 3);
                    }
                }
                // lastY is updated on every move so vy is always the change since the previous
                // event, not since the down.
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (isRebounding()) {
                    rebound();
                }
                break;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }
        // && binds tighter than ||, so this intercepts a vertical scroll when the content fills
        // the view, and otherwise defers to ScrollView.
        return gestureDetector.onTouchEvent(event) && contentView != null && contentView.getMeasuredHeight() == getHeight() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // contentView is set only in onFinishInflate, so an instance built in code without
        // inflation skips all rebound handling.
        if (contentView != null) {
            handleTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    public void rebound() {
        // The animation changes only how the child is drawn for 200 ms. The layout call below
        // restores the real bounds at once, and clearing the rect ends the pull so the next one
        // captures fresh bounds.
        TranslateAnimation anim = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);
        anim.setDuration(200);
        contentView.startAnimation(anim);

        contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
        originalRect.setEmpty();
    }



    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    public ReboundScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector();
    }
}
