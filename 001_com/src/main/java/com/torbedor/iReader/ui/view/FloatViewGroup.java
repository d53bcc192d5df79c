/*
 * Keeps one floating child pinned to the bottom right above the content area. It animates the
 * child between a resting pose and a collapsed pose, at 80% scale and shifted right by half its
 * width, as scrolling starts and stops. With exactly one child, onLayout places it through
 * fixOffset. Any other child count falls back to FrameLayout layout, and setScrolling does
 * nothing. Scroll start collapses at once. Scroll stop posts mGoIdleStateRunnable after 700 ms to
 * restore the child. Both share one reused ValueAnimator whose value is kept in mProgress, so
 * either direction continues from the current pose.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

/**
 * 悬浮view，滚动时缩小并向右侧收起，停止滚动后恢复
 *
 */
@VersionCode(14030153)
public class FloatViewGroup extends FrameLayout {
    private BaseFragment mFragment;
    private int mOffsetBottom = IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.float_view_bottome_offset);
    private int mPicWidth = 0;
    private boolean mIsScrollingState = false;
    /**
     * 0 means resting at full size, 1 means fully collapsed.
     */
    private float mProgress = 0f;
    /**
     * Stored only. It is copied into mCurrentOffset at the next fixOffset, so it takes effect
     * after the next layout.
     */
    private int mOutsideOffset = 0;
    private int mCurrentOffset = 0;

    private ValueAnimator mAnim = null;
    private static final int ANIMATION_TIME = 250;
    private static final float SCROLL_FLOAT = 0.8f;

    public FloatViewGroup(@NonNull Context context) {
        super(context);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 只包含一个子view时，由本view自行摆放该子view
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 1) {
            // 高度减去偏移量
            fixOffset();
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * 计算偏移量
     *
     * @return 偏移量
     */
    private int getOffsetByContentView() {
        // Finds how far this view's bottom extends below the bottom of the activity's content
        // root. For example, a top at 0 with height 1920 against a root at 75 with height 1845
        // gives 0 + 1920 - 75 - 1845 = 0. Without an activity, the result is just -translationY.
        Activity activity = null;
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        } else {
            activity = APP.getCurrActivity();
        }
        float offset = 0;
        if (activity != null) {
            View rootView = activity.findViewById(android.R.id.content);
            int[] location = new int[2];
            getLocationOnScreen(location);
            offset = location[1];
            if (rootView != null) {
                rootView.getLocationOnScreen(location);
                offset = offset + getMeasuredHeight() - location[1] - rootView.getMeasuredHeight();
            }
        }
        // Screen positions include translationY, so it is taken back out so that the current
        // translation does not shift the layout.
        return (int) (offset - getTranslationY());
    }

    /**
     * 按底部偏移量和内容区域位置摆放子view
     */
    public void fixOffset() {
        if (getChildCount() == 1) {
            // The child is lifted by the fixed bottom offset plus any overhang below the content
            // root.
            int realOffset = mOffsetBottom + getOffsetByContentView();
            View child = getChildAt(0);
            mPicWidth = child.getMeasuredWidth();
            // The child is right-aligned. For example, in a 1080x1920 view with a 150x150 child
            // and realOffset 200, it spans 930..1080 horizontally and 1570..1720 vertically.
            child.layout(getWidth() - mPicWidth, getHeight() - child.getMeasuredHeight() - realOffset, getWidth(),
                    getHeight() - realOffset);
            mCurrentOffset = mOutsideOffset;
        }
    }

    public void setFragment(BaseFragment fragment) {
        mFragment = fragment;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public void setOutsideOffset(int offset) {
        mOutsideOffset = offset;
    }

    @Override
    public void setTranslationY(float translationY) {
        // Every translation is reduced by the applied outside offset. For example, 200 with an
        // offset of 50 moves the view by 150.
        super.setTranslationY(translationY - mCurrentOffset);
    }

    /**
     * Animates the child back toward the resting pose from its current progress.
     */
    private Runnable mGoIdleStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAnim != null) {
                if (mAnim.isRunning()) {
                    // Cancelling first stops any running collapse, so the two animations never
                    // update the child together.
                    mAnim.cancel();
                }
            }
            if (mAnim == null) {
                mAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
            } else {
                mAnim.setFloatValues(mProgress, 0.0f);
            }
            // The duration scales with the distance left. For example, progress 0.6 gives 150 ms.
            mAnim.setDuration((long) (ANIMATION_TIME * mProgress));
            // The same animator is reused, so old listeners are removed to keep only one writing
            // mProgress.
            mAnim.removeAllUpdateListeners();
            mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    mProgress = (float) animation.getAnimatedValue();
                    if (getChildCount() == 1) {
                        // At progress 1 with a 100px child: translationX = 10 + 40 = 50, scale =
                        // 0.8, translationY = 10. At progress 0 every value is the identity.
                        getChildAt(0).setTranslationX(mPicWidth * mProgress * (1.0f - SCROLL_FLOAT) / 2.0f + mProgress * (mPicWidth * SCROLL_FLOAT / 2.0f));
                        getChildAt(0).setScaleX(1.0f - mProgress * (1.0f - SCROLL_FLOAT));
                        getChildAt(0).setScaleY(1.0f - mProgress * (1.0f - SCROLL_FLOAT));
                        getChildAt(0).setTranslationY(mPicWidth * mProgress * (1.0f - SCROLL_FLOAT) / 2.0f);
                    }
                }
            });
            mAnim.start();
        }
    };

    /**
     * Acts only when the scrolling flag actually changes. Repeated calls with the same value do
     * nothing.
     */
    public void setScrolling(boolean isScrollingState) {
        if (getChildCount() == 1) {
            if (!isScrollingState && mIsScrollingState) {
                mIsScrollingState = isScrollingState;
                // 取消尚未执行的复位任务，延迟后重新复位
                this.removeCallbacks(mGoIdleStateRunnable);
                // Any pending restore is removed before posting, so only the last scroll stop
                // restores, 700 ms after it.
                this.postDelayed(mGoIdleStateRunnable, 700L);
            } else if (isScrollingState && !mIsScrollingState) {
                mIsScrollingState = isScrollingState;
                // A restore still waiting is dropped, so the child stays collapsed while
                // scrolling.
                this.removeCallbacks(mGoIdleStateRunnable);
                if (mAnim != null) {
                    if (mAnim.isRunning()) {
                        mAnim.cancel();
                    }
                }
                if (mAnim == null) {
                    mAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
                } else if (mProgress == 1.0f) {
                    return;
                } else {
                    mAnim.setFloatValues(mProgress, 1.0f);
                }
                // For example, progress 0.4 gives (1 - 0.4) * 250 = 150 ms.
                mAnim.setDuration((long) ((1.0f - mProgress) * ANIMATION_TIME));
                mAnim.removeAllUpdateListeners();
                mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                        mProgress = (float) animation.getAnimatedValue();
                        if (getChildCount() == 1) {
                            getChildAt(0).setTranslationX(mPicWidth * mProgress * (1.0f - SCROLL_FLOAT) / 2.0f + mProgress * (mPicWidth * SCROLL_FLOAT / 2.0f));
                            getChildAt(0).setScaleX(1.0f - mProgress * (1.0f - SCROLL_FLOAT));
                            getChildAt(0).setScaleY(1.0f - mProgress * (1.0f - SCROLL_FLOAT));
                            getChildAt(0).setTranslationY(mPicWidth * mProgress * (1.0f - SCROLL_FLOAT) / 2.0f);
                        }
                    }
                });
                mAnim.start();
            }
        }
    }

    /**
     * @return 消失剩余时间
     */
    public long getLeftTime() {
        // Estimates the milliseconds the collapse still needs from the current progress. For
        // example, progress 0.6 gives 100.
        return (long) ((1.0f - mProgress) * ANIMATION_TIME);
    }
}
