/*
 * A gallery list that limits fling speed and, on each touch, tells the app-wide APP flags whether
 * an outer container may scroll left or right. A down event turns both flags off, and each move
 * recomputes them from the drag direction, the current index and the scrolling state. Callers
 * supply the index and scrolling state through setCurrIndex and setIsScrolling. The intercept and
 * touch handlers apply the same rule, so the flags stay current whichever handler receives the
 * event.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;

public class GalleryRecyclerView extends RecyclerView {

    /**
     * currIndex and isScrolling are set only through setCurrIndex and setIsScrolling; this class
     * never changes them itself.
     */
    private int currIndex = 0;

    private boolean isScrolling = false;

    public float lastX;

    private static final int MAX_FLING_VELOCITY = 8000;

    public GalleryRecyclerView(Context context) {
        super(context);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

    }

    private int clampVelocity(int velocity) {
        if (velocity > 0) {
            // Clamps to plus or minus 8000 pixels per second: 12000 becomes 8000, -9500 becomes
            // -8000, and 0 stays 0 through the else branch.
            return Math.min(velocity, MAX_FLING_VELOCITY);
        } else {
            return Math.max(velocity, -MAX_FLING_VELOCITY);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
       return super.fling(clampVelocity(velocityX), clampVelocity(velocityY));
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        final float x = e.getX();
        final int action = e.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);
                lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, that is when x falls: lastX 300 to x 280
                // gives 20. The int cast turns a move under one pixel into 0, which counts as not
                // dragging right.
                final int deltaX = (int) (lastX - x);
                lastX = x;
                boolean scrollRight = true;
                boolean scrollLeft = false;

                // Right is only allowed on the first item while idle and dragging right
                if (currIndex != 0 || isScrolling || deltaX >= 0) {
                    if (getAdapter() != null) {
                        int mItemCount = getAdapter().getItemCount();
                        if (mItemCount == 1) {
                            scrollLeft = true;
                        } else if (currIndex == mItemCount - 1 && !isScrolling) {
                            if (deltaX > 0) {
                                scrollLeft = true;
                            }
                        }
                    }
                    scrollRight = false;
                }
                APP.setEnableScrollToLeft(scrollLeft);
                APP.setEnableScrollToRight(scrollRight);
                break;

        }

        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final float x = e.getX();
        final int action = e.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);
                lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                final int deltaX = (int) (lastX - x);

                boolean scrollRight = true;
                boolean scrollLeft = false;

                // Right is only allowed on the first item while idle and dragging right
                if (currIndex != 0 || isScrolling || deltaX >= 0) {
                    if (getAdapter() != null) {
                        int mItemCount = getAdapter().getItemCount();
                        if (mItemCount == 1) {
                            scrollLeft = true;
                        } else if (currIndex == mItemCount - 1 && !isScrolling) {
                            if (deltaX > 0) {
                                scrollLeft = true;
                            }
                        }
                    }
                    scrollRight = false;
                }
                APP.setEnableScrollToLeft(scrollLeft);
                APP.setEnableScrollToRight(scrollRight);
                break;
        }

        // Unlike the intercept path, lastX is updated here for every action, not only for down and
        // move.
        lastX = x;
        return super.onTouchEvent(e);
    }

    public void setCurrIndex(int currIndex) {
        this.currIndex = currIndex;
    }

    public void setIsScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }
}
