/*
 * Draws four rounded bars side by side as a small "playing" indicator that can animate its bar
 * heights back and forth. The bar sizes come from dimension resources, or from tablet or custom
 * sizes. onMeasure calls layoutBars, which builds the bars, centres them in any extra space and
 * gives each its resting height. startAnim runs a TrendAnimation that moves each bar's top between
 * its min and max height on every frame, and endAnim puts the resting heights back. The
 * isAnimating flag is shared by the animation listener, the frame update, startAnim and
 * onDetachedFromWindow.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.ColorInt;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 伴有动画的播放趋势图标
 */
public class PlayTrendsView extends View implements ITitlebarMenu {

    private static final int ANIM_DURATION = 300;

    private final static float WIDTH_RATIO_0 = 0.7857f;

    private final static float HEIGHT_RATIO_0 = 0.5f;

    private final static float WIDTH_RATIO_1 = 0.4286f;
    private final static float HEIGHT_RATIO_1 = 0.8571f;

    private final static float WIDTH_RATIO_2 = 1.0f;
    private final static float HEIGHT_RATIO_2 = 0.6429f;

    private final static float WIDTH_RATIO_3 = 0.2857f;
    private final static float HEIGHT_RATIO_3 = 0.6429f;

    /**
     * 静止时第 0、2 个柱的高度比例
     */
    private final static float HEIGHT_RATIO_LAST = 0.5385f;

    /**
     * Pixel height of the tallest resting bar. Every min, max and resting height is a fraction of
     * it.
     */
    private int barHeight;
    private int itemWidth;
    private int itemPadding;

    /**
     * Corner radius used by drawRoundRect in both directions.
     */
    private float radius;

    private Context context;

    private Paint paint;

    /**
     * Set once onShown has been delivered, so setVisible reports it at most once.
     */
    private boolean notifiedVisible;

    private List<TrendBar> bars;

    /**
     * Set by the animation listener when the animation starts and cleared when it ends or the view
     * is detached. TrendAnimation stops moving bars while it is false.
     */
    private boolean isAnimating;
    /**
     * When false, updateThemeColor leaves the paint colour unchanged.
     */
    private boolean applyTheme;

    private EventListener eventListener;

    public interface EventListener {
        void onShown();

        /** The play entry was tapped. */
        void onPlayEntryClick();
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * One bar: its drawn rectangle plus the two heights the animation moves its top between, in
     * pixels. The bottom edge stays fixed and only top changes while animating.
     */
    public class TrendBar {
        private RectF bounds;
        private int minHeight;
        private int maxHeight;

        private TrendBar() {
        }
    }

    public class TrendAnimation extends Animation {

        private TrendAnimation() {
            super();
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (null == bars || !isAnimating) {
                return;
            }
            int count = bars.size();
            for (int i = 0; i < count; i++) {
                TrendBar bar = bars.get(i);
                float height = bar.minHeight + (bar.maxHeight - bar.minHeight) * interpolatedTime;
                bar.bounds.top = bar.bounds.bottom - height;
            }
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

    }

    public PlayTrendsView(Context context) {
        super(context);
        init(context);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayTrendsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Order matters: barHeight and the other sizes must be read before setViewBig can replace them
     * for tablets. setViewBig's requestLayout then sends the new sizes through onMeasure into
     * layoutBars.
     */
    private void init(Context context) {

        this.context = context;
        paint = new Paint();
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // 默认颜色
        paint.setColor(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));

        barHeight = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        itemPadding = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        itemWidth = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width);
        radius = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_radius);
        applyTheme = true;
        notifiedVisible = false;
        isAnimating = false;
        applyBackground(context);

        if (DeviceInfor.isTabletDevice())
            setViewBig();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBars(canvas);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag stops per-frame updates and lets a later startAnim start a fresh
        // animation.
        isAnimating = false;
    }

    private void drawBars(Canvas canvas) {
        // Bars stay null until the first measure, so nothing is drawn before layout.
        int count = null == bars ? 0 : bars.size();
        for (int i = 0; i < count; i++) {
            TrendBar bar = bars.get(i);
            RectF bounds = bar.bounds;
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width;
        int height;

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        if (wMode == MeasureSpec.AT_MOST) {
            width = getDefaultWidth();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        if (hMode == MeasureSpec.AT_MOST) {
            height = getDefaultHeight();
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(width, height);

        layoutBars();
    }

    /**
     * On API 21 and above, uses the theme's action bar item background as this view's background.
     * Any failure, including a Throwable, is only logged, so construction carries on.
     */
    private void applyBackground(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                TypedValue outValue = new TypedValue();
                if (null != context) {
                    Resources.Theme theme = context.getTheme();
                    if (null != theme) {
                        theme.resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
                        setBackgroundResource(outValue.resourceId);
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } catch (Throwable t) {
            LOG.e(t);
        }
    }

    private void layoutBars() {
        // The four bars are created once and then reused. Each later pass only recomputes their
        // heights and positions.
        if (null == bars || 4 != bars.size()) {
            bars = new ArrayList<TrendBar>();

            int count = 4;
            for (int i = 0; i < count; i++) {
                TrendBar bar = new TrendBar();
                bar.bounds = new RectF();
                bar.minHeight = getMinBarHeight(i);
                bar.maxHeight = getMaxBarHeight(i);
                bars.add(bar);
            }
        }

        // Extra space beyond the content size is split evenly to centre the bars. For example,
        // itemWidth 4, itemPadding 3 and zero padding give a default width of 4*4+3*3=25. A
        // measured width of 35 gives dw=5, so bar i starts at x = 5+7i.
        int width = getDefaultWidth();
        int dw = 0;
        if (getMeasuredWidth() > width) {
            dw = (getMeasuredWidth() - width) / 2;
        }

        int height = getDefaultHeight();
        int dh = 0;
        if (getMeasuredHeight() > height) {
            dh = (getMeasuredHeight() - height) / 2;
        }

        int size = bars.size();
        for (int i = 0; i < size; i++) {
            TrendBar bar = bars.get(i);

            if (null == bar.bounds) {
                bar.bounds = new RectF();
            }
            bar.minHeight = getMinBarHeight(i);
            bar.maxHeight = getMaxBarHeight(i);

            bar.bounds.left = getPaddingLeft() + dw + itemWidth * i + itemPadding * i;
            bar.bounds.right = bar.bounds.left + itemWidth;

            // All bars share one bottom edge, barHeight below the top padding. Each top is then
            // set to its resting height.
            bar.bounds.bottom = dh + barHeight + getPaddingTop();
            bar.bounds.top = bar.bounds.bottom - getBarHeight(i);
        }

    }

    /**
     * Start height of the animation: barHeight times a per-bar WIDTH_RATIO_ constant, truncated by
     * the int cast. For example, barHeight 28 gives bar 1 a start height of (int)(28*0.4286)=12.
     */
    private int getMinBarHeight(int i) {
        float ratio = WIDTH_RATIO_0;
        int base = barHeight;
        switch (i) {
            case 0:
                base = barHeight;
                ratio = WIDTH_RATIO_0;
                break;
            case 1:
                base = barHeight;
                ratio = WIDTH_RATIO_1;
                break;
            case 2:
                base = barHeight;
                ratio = WIDTH_RATIO_2;
                break;
            case 3:
                base = barHeight;
                ratio = WIDTH_RATIO_3;
                break;
            default:
                break;
        }
        return (int) (base * ratio);
    }

    /**
     * End height of the animation: barHeight times the bar's HEIGHT_RATIO_ constant, truncated.
     * For example, barHeight 28 gives bar 1 (int)(28*0.8571)=(int)23.9988=23. Indexes outside 0 to
     * 3 fall back to the bar 0 ratio.
     */
    private int getMaxBarHeight(int i) {
        float ratio = HEIGHT_RATIO_0;
        int base = barHeight;
        switch (i) {
            case 0:
                base = barHeight;
                ratio = HEIGHT_RATIO_0;
                break;
            case 1:
                base = barHeight;
                ratio = HEIGHT_RATIO_1;
                break;
            case 2:
                base = barHeight;
                ratio = HEIGHT_RATIO_2;
                break;
            case 3:
                base = barHeight;
                ratio = HEIGHT_RATIO_3;
                break;
            default:
                break;
        }
        return (int) (base * ratio);
    }

    /**
     * Resting height: bars 0 and 2 stand at 0.5385 of barHeight, and bars 1 and 3 at full height.
     */
    private int getBarHeight(int i) {
        if (i == 0 || i == 2) {
            return (int) (barHeight * HEIGHT_RATIO_LAST);
        }
        return barHeight;
    }

    private int getDefaultHeight() {
        return barHeight + getPaddingTop() + getPaddingBottom();
    }

    private int getDefaultWidth() {
        return itemWidth * 4 + itemPadding * 3 + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Returns every bar to its resting height without moving it sideways. If the bars were never
     * built, a full layoutBars runs instead.
     */
    private void updateBarTops() {
        if (null == bars || bars.size() != 4) {
            layoutBars();
            return;
        }
        int count = bars.size();
        for (int i = 0; i < count; i++) {
            TrendBar item = bars.get(i);
            item.bounds.top = item.bounds.bottom - getBarHeight(i);
        }
    }

    /**
     * Removes the running animation and redraws at resting heights.
     */
    public void endAnim() {
        clearAnimation();
        updateBarTops();
        invalidate();
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public boolean getIsAniming() {
        return isAnimating;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setAnimColor(int animColor) {
        paint.setColor(animColor);
        postInvalidate();
    }

    public void setApplyTheme(boolean isApply) {
        applyTheme = isApply;
    }

    @Override
    public void setColorFilter(@ColorInt int color) {

        // SRC_ATOP tints whatever the paint draws with the given colour, on top of its own paint
        // colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        postInvalidate();

    }

    public void setDefaultPadding() {
        // The vertical padding comes from a dimension resource, and the horizontal padding is a
        // fixed 13dp on each side.
        int V = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_padding);
        int H = Util.dipToPixel(context.getResources(), 13);
        setPadding(H, V, H, V);
    }

    /**
     * Changing the sizes needs requestLayout: layoutBars reruns only from onMeasure and recomputes
     * min and max heights from the new barHeight.
     */
    public void setViewBig() {
        barHeight = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_big_long);
        itemPadding = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_big_itempad);
        itemWidth = context.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_big_item_width);
        requestLayout();
    }

    public void setViewCustom(int long_barHeight, int padding_barHeight, int barWidth) {
        barHeight = long_barHeight;
        itemPadding = padding_barHeight;
        itemWidth = barWidth;
        requestLayout();
    }

    /**
     * onShown fires on the first call made after a listener is set. Calls made while no listener
     * is set do not use up the notification.
     */
    public void setVisible() {
        setVisibility(View.VISIBLE);

        if (notifiedVisible) {
            return;
        }
        if (null != eventListener) {
            notifiedVisible = true;
            eventListener.onShown();
        }
    }

    public void startAnim() {

        // The guard depends on the flag set in onAnimationStart, so a second call is ignored while
        // an animation is running.
        if (isAnimating) {
            return;
        }
        Animation anim = new TrendAnimation();
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(ANIM_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }
        });
        startAnimation(anim);
    }

    /**
     * Replaces the colour set in init or by setAnimColor, but only while applyTheme is true.
     */
    public void updateThemeColor() {
        if (applyTheme) {
            paint.setColor(this.getResources().getColor(R.color.audio_play_entry));
        }
    }

}
