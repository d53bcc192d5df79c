/*
 * A FrameLayout that slides its second child (index 1) vertically by animating that child's
 * scrollY over 200 ms. A zero offset requested through setOffset animates the child back to 0. A
 * non-zero offset animates it from 0 to that value. At most one animator runs at a time.
 * scrollingToTop records its direction: a repeated request in the same direction is ignored, and
 * an opposite one cancels the running animation before starting its own. isAtTop reads the same
 * child's scrollY.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LibraryFrameLayout extends FrameLayout {
    private static final int DURATION_MS = 200;
    private ValueAnimator animator;
    /**
     * Direction of the current or most recent animation; true means it heads to scrollY 0.
     */
    private boolean scrollingToTop = true;

    public LibraryFrameLayout(Context context) {
        super(context);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isAtTop() {
        // With fewer than two children there is nothing to slide, so the layout reports that it is
        // not at top.
        if (getChildCount() < 2) {
            return false;
        }
        return getChildAt(1).getScrollY() == 0;
    }

    public void setOffset(final int mOffset) {
        if (getChildCount() < 2) {
            return;
        }
        final View child = getChildAt(1);
        if (child == null) {
            return;
        }
        if (mOffset == 0) {
            // Already at 0 means there is nothing to do. Otherwise a running upward animation is
            // left alone, and a downward one is cancelled at its current position.
            if (child.getScrollY() != 0) {
                if (animator != null && animator.isRunning()) {
                    if (scrollingToTop) {
                        return;
                    } else {
                        animator.cancel();
                    }
                }
                scrollingToTop = true;
                // Starts from the live scrollY, so a reversal continues from where the cancelled
                // animation stopped. For example, a downward animation cut at 30 is followed by
                // one running from 30 to 0.
                animator = ValueAnimator.ofInt(child.getScrollY(), 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animatedValue = (int) animation.getAnimatedValue();
                        // The listener captures the final child reference and scrolls that child's
                        // content on every frame.
                        child.scrollTo(0, animatedValue);
                    }
                });
                animator.setDuration(DURATION_MS);
                animator.start();
            }
        } else {
            // An offset is applied only from rest at 0. A child already at 80 stays there on
            // setOffset(120), and a child moving upward at 30 keeps moving up.
            if (child.getScrollY() == 0) {
                if (animator != null && animator.isRunning()) {
                    if (!scrollingToTop) {
                        return;
                    } else {
                        animator.cancel();
                    }
                }
                scrollingToTop = false;
                animator = ValueAnimator.ofInt(child.getScrollY(), mOffset);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animatedValue = (int) animation.getAnimatedValue();
                        child.scrollTo(0, animatedValue);
                    }
                });
                animator.setDuration(DURATION_MS);
                animator.start();
            }
        }
    }
}
