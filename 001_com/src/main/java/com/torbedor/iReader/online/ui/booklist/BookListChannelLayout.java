/*
 * Hosts two children and slides the second one vertically with scrollTo to uncover the first, a
 * search area. The collapsed state has scroll 0 and the expanded state has a scroll of minus
 * getSearchHeight(). settleScroll picks the target state from scroll distance and a velocity, then
 * runs ToggleAnimation, which moves child 1 toward that target over 300 ms and stores the final
 * offset in lastScrollY. toggle and switchState change state directly, with and without animation.
 * dispatchDraw shows child 0 only while child 1 is moved, and paints a shadow strip and a fading
 * overlay over the uncovered area; getSearchHeight also keeps child 0's height in step with the
 * measured height.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 搜索框和背景的容器View,带滚动动画，背景带阴影和遮罩
 */
public class BookListChannelLayout extends FrameLayout {

    private float lastScrollY;
    private VelocityTracker velocityTracker;
    private float startX;
    private float lastTouchX;
    private float lastTouchY;
    private boolean scrolling = false;
    private float touchSlop;
    /**
     * ToggleAnimation reads this on every frame to choose its target, so it must be set before the
     * animation starts.
     */
    public int state = STATE_COLLAPSED;// 当前的状态
    /** 折叠 */
    public static final int STATE_COLLAPSED = 0xa;
    /** 展开 */
    public static final int STATE_EXPANDED = 0xb;

    public static final int DEFAULT_VALUE = 0Xe;
    private Drawable shadowDrawable;
    private float maxShadowAlpha = 0.6f;
    private int shadowSize;
    private GradientDrawable shadowGradient;
    /**
     * Drag distance in pixels, from 150 dp through Util.dipToPixel2, that decides a state change
     * in settleScroll when velocity alone does not.
     */
    private float threshold = Util.dipToPixel2(IreaderApplication.getInstance(), 150);
    /**
     * Measured height seen on the previous getSearchHeight call, used to resize child 0 only when
     * that height changes.
     */
    private int lastMeasuredHeight;

    public BookListChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BookListChannelLayout(Context context) {
        super(context);
        initView(context);
    }

    public BookListChannelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        touchSlop = ViewConfiguration.getTouchSlop();
        setAlwaysDrawnWithCacheEnabled(false);
        setBackgroundDrawable(null);
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(false);

        // The shadow drawables exist only on API 14 and later; dispatchDraw guards their use with
        // the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shadowDrawable = getResources().getDrawable(R.drawable.main_right_frontground);
            shadowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00BBBBBB, 0x77BBBBBB});
            shadowSize = Util.dipToPixel2(getContext(), 10);
        }
    }

    public class ToggleAnimation extends Animation {

        private ToggleAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame reads the current scroll again, so it moves a fraction of what remains:
            // collapsing from -200 at interpolated time 0.5 gives -100, and time 1 lands exactly
            // on the target.
            if (state == STATE_COLLAPSED) {
                getChildAt(1).scrollTo(0, (int) (getChildAt(1).getScrollY() * (1 - interpolatedTime)));
            } else {
                getChildAt(1).scrollTo(
                        0,
                        (int) (getChildAt(1).getScrollY() + (-getSearchHeight() - getChildAt(1).getScrollY())
                                * interpolatedTime));
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Records the settled offset of child 1 in lastScrollY, as switchState also
                    // does after its jump.
                    lastScrollY = getChildAt(1).getScrollY();
                }
            });
        }

    }

    /**
     * 判断ListView是否滑动到顶部
     */
    public boolean isListAtTop() {
        // Child 1 is cast to a ViewGroup whose first child is cast to a ListView, so these casts
        // throw if the layout differs.
        ListView listView = (ListView) ((ViewGroup) this.getChildAt(1)).getChildAt(0);

        if (listView.getFirstVisiblePosition() == 0) {
            // With the first visible position at 0 this is the list's first child; an empty list,
            // giving null, counts as at the top.
            View topChildView = listView.getChildAt(listView.getFirstVisiblePosition());
            if (topChildView == null || topChildView.getTop() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断ScrollView是否滑动到底部
     */
    public boolean isScrollAtBottom() {
        ScrollView scrollView = (ScrollView) this.getChildAt(0);
        // True once the scroll offset plus the search height reaches the measured height of the
        // ScrollView's content child.
        if (scrollView.getScrollY() + getSearchHeight() >= scrollView.getChildAt(0).getMeasuredHeight()) {
            return true;
        }
        return false;

    }

    private void settleScroll(int velocity, int duration) {
        if (state == STATE_COLLAPSED) {
            // From collapsed, expand when the drag passed threshold or velocity exceeds 1000;
            // otherwise snap back to collapsed.
            if (Math.abs(getChildAt(1).getScrollY()) > threshold || velocity > 1000) {
                state = STATE_EXPANDED;
            } else {
                state = STATE_COLLAPSED;
            }
        } else if (Math.abs(getChildAt(1).getScrollY()) <= getSearchHeight() - threshold || velocity < -1000) {
            state = STATE_COLLAPSED;
        } else {
            state = STATE_EXPANDED;
        }

        Animation animation = new ToggleAnimation();
        animation.setDuration(300);
        startAnimation(animation);
    }

    public void toggle() {
        // 传入超过阈值的速度，强制切换状态
        if (state == STATE_COLLAPSED) {
            settleScroll(1001, 1);

        } else {
            settleScroll(-1001, 1);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Child 0 stays invisible while child 1 covers it at scroll 0, so it is not drawn
        // underneath.
        if (Math.abs(getChildAt(1).getScrollY()) > 0) {
            getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            getChildAt(0).setVisibility(View.INVISIBLE);
        }

        super.dispatchDraw(canvas);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A gradient strip shadowSize high ends exactly at the moved edge of child 1,
            // darkening toward it.
            shadowGradient.setBounds(0, Math.abs(getChildAt(1).getScrollY()) - shadowSize, getWidth(),
                    Math.abs(getChildAt(1).getScrollY()));
            shadowGradient.draw(canvas);

            shadowDrawable.setBounds(0, 0, getWidth(), Math.abs(getChildAt(1).getScrollY()));
            // Overlay alpha falls linearly from 0.6 at no scroll to 0 at the full search height:
            // 215 px of a 430 px search height gives (0.6 - 0.3) * 255 = 76.
            float frac = Math.abs(getChildAt(1).getScrollY()) / getSearchHeight();
            shadowDrawable.setAlpha((int) ((maxShadowAlpha - frac * maxShadowAlpha) * 255));
            shadowDrawable.draw(canvas);
        }

    }

    public void switchState() {
        if (state == STATE_COLLAPSED) {
            state = BookListChannelLayout.STATE_EXPANDED;
            // Jumps straight to the target offset with no animation, then records it in
            // lastScrollY.
            getChildAt(1).scrollTo(0, (int) -getSearchHeight());
        } else {
            state = BookListChannelLayout.STATE_COLLAPSED;
            getChildAt(1).scrollTo(0, 0);
        }
        lastScrollY = getChildAt(1).getScrollY();
        invalidate();
    }

    public float getSearchHeight() {
        float height;
        // Before the first measure the fallback is 430 dp; afterwards it is the measured height
        // less 50 dp, e.g. 1920 px less 150 px gives 1770 if 50 dp converts to 150 px.
        height = Util.dipToPixel2(IreaderApplication.getInstance(), 430);
        if (getMeasuredHeight() > 0) {
            height = getMeasuredHeight() - Util.dipToPixel2(this.getContext(), 50);
        }

        // Child 0 is resized only when the measured height changed since the last call, so
        // setLayoutParams does not request a layout on every draw.
        if (lastMeasuredHeight != getMeasuredHeight()) {
            FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
            lp.height = (int) height;
            getChildAt(0).setLayoutParams(lp);
        }

        lastMeasuredHeight = getMeasuredHeight();

        return height;
    }

    public void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        // Nulling the field makes a second call do nothing.
        velocityTracker = null;
    }

}
