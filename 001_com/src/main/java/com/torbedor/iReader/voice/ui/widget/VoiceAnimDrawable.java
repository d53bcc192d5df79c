/*
 * Shows a voice cover bitmap that, while running, switches to a background bitmap overlaid with
 * five white vertical bars whose heights oscillate. onBoundsChange lays out each bar's left edge,
 * centre and base height from the drawable size, and it must run before draw does anything. start
 * and stop flip the shared running flag and start or cancel a repeating ValueAnimator. On each
 * tick the animator's listener recomputes every bar rectangle from a sine offset and invalidates
 * the weakly held parent view, whose redraw calls draw.
 */
package com.torbedor.iReader.voice.ui.widget;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 正在播放状态的Drawable
 */
public class VoiceAnimDrawable extends Drawable {
    /**
     * Animated fraction in the range 0 to 1; it is turned into an angle of 2π·phase for the sine
     * offset.
     */
    private float phase = 0F;
    private float barWidth = 0F;
    /**
     * Peak pixel change added to a bar's height, set to a fifth of the inner height in
     * onBoundsChange.
     */
    private int amplitude = 0;

    /**
     * Gates both drawing the bars and the tick handlers, so a late tick after stop changes
     * nothing.
     */
    private boolean running;

    private Paint paint;

    private List<Bar> bars;

    private Rect bounds;
    private ValueAnimator animator;

    /**
     * Held weakly so the drawable does not keep the view alive; every entry point returns early
     * once it is cleared.
     */
    private WeakReference<View> viewRef;
    private Bitmap coverBitmap;
    private Bitmap bgBitmap;

    public VoiceAnimDrawable(final View parent, float animateProgress) {

        viewRef = new WeakReference<View>(parent);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        bars = new ArrayList<Bar>();
        for (int i = 0; i < 5; i++) {
            Bar bar = new Bar();
            bar.rect = new RectF();
            // The angle is truncated to a whole number from 0 to 6, so each bar starts its wave at
            // one of seven offsets.
            bar.phase = (int) (2 * Math.PI * Math.random());
            bars.add(bar);
        }

        bgBitmap = VolleyLoader.getInstance().get(parent.getContext(), R.drawable
                .cover_voice_bg);
        coverBitmap = VolleyLoader.getInstance().get(parent.getContext(), R.drawable
                .cover_voice);

        animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setInterpolator(new LinearInterpolator());
        // A repeat count of -1 is ValueAnimator.INFINITE, so one cycle of 0 to 1 every 500 ms
        // repeats until stop cancels it.
        animator.setRepeatCount(-1);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if (!running) {
                    return;
                }

                phase = (Float) animation.getAnimatedValue();

                for (int i = 0; i < bars.size(); i++) {
                    final Bar bar = bars.get(i);
                    // Example: for a base height of 56 and an amplitude of 16, the offset swings
                    // from -16 to 16, so the bar spans 40 to 72 pixels around centerY.
                    int offset = computeBarOffset((float) (2 * Math.PI * phase), (int) bar.phase);
                    bar.rect.set(bar.left, bar.centerY - (bar.height + offset) / 2, bar.left + barWidth, bar.centerY + (bar.height + offset) / 2);
                }
                if (viewRef != null && viewRef.get() != null) {
                    // Errors from invalidate are logged rather than thrown so they cannot
                    // propagate out of the animator's update callback.
                    try {
                        viewRef.get().invalidate();
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                }

            }
        });
    }

    private void drawBitmap(Canvas canvas, boolean bg) {

        // The background bitmap is shown while playing and the cover bitmap while idle.
        Bitmap bp = bg ? bgBitmap : coverBitmap;
        canvas.drawBitmap(bp, null, bounds, null);
    }

    private void drawBars(Canvas canvas) {

        for (int i = 0; i < bars.size(); i++) {
            final Bar bar = bars.get(i);
            canvas.drawRoundRect(bar.rect, bar.radiusX, bar.centerY, paint);
        }
    }

    /**
     * Gives a symmetric profile of 30%, 50%, 70%, 50% and 30% of the given height; any other index
     * gets 0.
     */
    private int barHeightFor(int index, int drawableHeight) {

        switch (index) {
            case 0:
                return (int) (0.3 * drawableHeight);
            case 1:
                return (int) (1 * drawableHeight / 2);
            case 2:
                return (int) (0.7 * drawableHeight);
            case 3:
                return (int) (1 * drawableHeight / 2);
            case 4:
                return (int) (0.3 * drawableHeight);
            default:
                return 0;
        }
    }

    private int computeBarOffset(float angle, int phaseOffset) {
        // The phase offset is an int, so only whole-radian shifts apply.
        return (int) (amplitude * Math.sin(angle + phaseOffset));
    }

    @Override
    public void draw(Canvas canvas) {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        if (viewRef.get().getVisibility() != View.VISIBLE) {
            return;
        }
        // A height of 0 means onBoundsChange has not laid out a real area yet.
        if (bounds.height() == 0) {
            return; // not yet initialized
        }
        drawBitmap(canvas, running);
        if (running) {
            drawBars(canvas);
        }
    }

    public void setAlpha(int alpha) {
    }

    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public void stop() {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        running = false;
        animator.cancel();
    }

    public void start() {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        // Calling start again while running does not restart the animator.
        if (running) {
            return;
        }
        running = true;
        animator.start();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int drawableWidth = bounds.right - bounds.left;
        int drawableHeight = bounds.bottom - bounds.top;
        // Stored at origin 0,0, so drawing uses local coordinates whatever the offset of the
        // incoming bounds.
        this.bounds = new Rect(0, 0, drawableWidth, drawableHeight);
        int mainWidth = (int) (drawableWidth * 0.8F);
        int mainHeight = (int) (drawableHeight * 0.8F);
        // Example at 100×100: inner area 80×80, gap 10, bar width 5, start x (100−25−40)/2 = 17,
        // amplitude 16, so the bars sit at x 17, 32, 47, 62 and 77.
        final int barGap = mainWidth / 8;
        barWidth = mainWidth / 16;
        int left = (int) ((drawableWidth - bars.size() * barWidth - (bars.size() - 1) * barGap) / 2.0f);
        amplitude = mainHeight / 5;
        // On an empty area the bars keep their old layout.
        if (mainWidth > 0 && mainHeight > 0) {
            for (int i = 0; i < bars.size(); i++) {
                final Bar bar = bars.get(i);
                bar.height = barHeightFor(i, mainHeight);
                bar.left = left;
                bar.radiusX = left;
                bar.centerY = bounds.height() / 2;
                left += barGap + barWidth;
            }
        }
    }

    public class Bar {
        /**
         * 竖条距本view左侧的距离
         */
        private float left;
        /**
         * 竖条中心的纵坐标
         */
        private float centerY;
        /**
         * 圆角的半径。
         */
        private float radiusX;
        /**
         * 竖条的位置
         */
        private RectF rect;
        /**
         * Whole-number start angle in radians, read back as an int in computeBarOffset.
         */
        private float phase;

        /**
         * 竖条的高度
         */
        private int height;

        private Bar() {
        }
    }

    public class WaveAnimation extends Animation {

        private WaveAnimation() {
        }

        /**
         * Recomputes the bars from Animation time the same way the ValueAnimator listener does,
         * but without catching errors from invalidate.
         */
        public void applyTransformation(float interpolatedTime, Transformation interpolator) {
            super.applyTransformation(interpolatedTime, interpolator);

            if (!running) {
                return;
            }

            phase = interpolatedTime;

            for (int i = 0; i < bars.size(); i++) {
                final Bar bar = bars.get(i);
                int offset = computeBarOffset((float) (2 * Math.PI * phase), (int) bar.phase);
                bar.rect.set(bar.left, bar.centerY - (bar.height + offset) / 2, bar.left + barWidth, bar.centerY + (bar.height + offset) / 2);
            }
            if (viewRef != null && viewRef.get() != null) {
                viewRef.get().invalidate();
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }
}
