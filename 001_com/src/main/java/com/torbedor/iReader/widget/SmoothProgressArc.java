/*
 * Draws a circular progress ring with the percentage written in its centre. setProgress records a
 * target, and each draw moves the displayed value from where it last was toward that target over
 * an interpolated duration. The view keeps invalidating until the animation completes and reports
 * the displayed value to an optional listener on every frame. The thread that built the view is
 * recorded, so calls from other threads use postInvalidate.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ColorUtils;

public class SmoothProgressArc extends View {
    /**
     * -90 degrees starts the arc at the top of the circle, so progress grows clockwise from 12
     * o'clock.
     */
    private static final int START_ANGLE = -90;
    private static final float FULL_ANGLE = 360f;
    public static final int NO_COLOR = -1;
    private Paint backgroundPaint;
    private Paint progressPaint;
    /**
     * Reused every frame to build the percentage text without creating a new builder.
     */
    private StringBuilder percentText = new StringBuilder(4);
    private Paint textPaint;
    private int progressColor;
    private float sweepAngle;
    private RectF arcBounds;
    private int strokeWidth;
    private float startAngle;
    private boolean useCenter = false;
    private Interpolator interpolator;
    private float startProgress;
    private float targetProgress;
    private float displayedProgress;
    /**
     * -1 means the animation clock has not started; the first draw after setProgress sets it, so
     * timing begins when drawing does.
     */
    private long startTime;
    private long duration;
    private ProgressListener listener;
    /**
     * Thread id captured in initView, i.e. the thread that constructed the view.
     */
    private int mainThreadId;

    public SmoothProgressArc(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 不在初始化时的线程上调用时使用postInvalidate
     */
    private void postInvalidateIfNeeded() {
        if (mainThreadId != android.os.Process.myTid()) {
            this.postInvalidate();
        } else {
            this.invalidate();
        }
    }

    private void notifyProgress(float displayedProgress) {
        if (listener != null) {
            listener.onProgressChanged(displayedProgress);
        }
    }

    private void initView(Context context) {
        mainThreadId = android.os.Process.myTid();
        strokeWidth = Util.dipToPixel2(context, 3);
        backgroundPaint = new Paint();//设置进度背景
        // The track ring is the primary text colour at 10% alpha.
        backgroundPaint.setColor(ColorUtils.applyAlpha(context.getResources().getColor(R.color.color_common_text_primary), 0.10f));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();//设置进度
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        textPaint.setTextSize(Util.dipToPixel2(APP.getAppContext(), 13));
        textPaint.setTextAlign(Paint.Align.CENTER);
        this.useCenter = false;
        this.startAngle = START_ANGLE;
        this.arcBounds = new RectF();
        // A factor of 2 makes the motion start fast and slow sharply near the end.
        this.interpolator = new DecelerateInterpolator(2);

    }

    /**
     * 根据显示的进度计算动画的时长
     * 1. 显示进度为0f的时候,目标进度小于1f则动画时间为12s,否则为50ms
     * 2. 显示进度不小于0.95时,动画时间为20ms
     * 3. 显示进度不小于0.8时,动画时间为80ms
     * 4. 其余情况动画时间为100ms
     *
     * @return 动画时间
     */
    private int computeDuration() {
        //显示进度为0f的时候, 目标进度小于1f时为12s
        if (displayedProgress == 0f) {
            // displayedProgress is the value from the last drawn frame, so a new target set
            // mid-animation chooses its duration from the current on-screen position.
            return targetProgress < 1f ? 12000 : 50;
        } else if (displayedProgress >= 0.95) {
            return 20;
        } else if (displayedProgress >= 0.8) {
            return 80;
        } else {
            return 100;
        }
    }

    public void setProgressInternal(float progress, boolean isAnim) {
        this.targetProgress = progress;
        // A target of zero resets at once, so the ring jumps back to empty instead of animating
        // down.
        if (progress == 0f) {
            displayedProgress = 0f;
        }
        // The animation starts from what was last displayed, so retargeting mid-way continues
        // smoothly from the visible point.
        startProgress = displayedProgress;
        startTime = -1L;
        if (isAnim) {
            duration = computeDuration();
        } else {
            // A zero duration leaves percent at 1 in drawProgress, so the target appears on the
            // next frame.
            duration = 0L;
        }
        postInvalidateIfNeeded();
    }

    public float getProgress() {
        // Returns the target, not the value currently displayed.
        return targetProgress;
    }


    public void drawProgress(Canvas canvas) {
        long currentTime = SystemClock.uptimeMillis();
        // Stays 1 when duration is 0 or once the elapsed time reaches the duration.
        float percent = 1.0f;
        if (duration != 0L) {
            //进度开始时间
            if (startTime == -1L) {
                startTime = currentTime;
            }
            // The first frame after a restart has zero elapsed time and draws the start value.
            if (currentTime - startTime <= 0L) {
                percent = 0f;
            } else if (currentTime - startTime < duration) {
                // e.g. a duration of 100 with 40 elapsed gives 0.4, which the default interpolator
                // turns into 1 - 0.6⁴ ≈ 0.87.
                percent = (float) (currentTime - startTime) / (float) duration;
            }
        }
        float proportion = interpolator.getInterpolation(percent);//获取内插
        canvas.drawArc(arcBounds, startAngle, FULL_ANGLE, useCenter, backgroundPaint);
        // e.g. start 0.2, target 0.6 and proportion 0.87 give about 0.548.
        displayedProgress = startProgress + (targetProgress - startProgress) * proportion;
        // 0.548 of a full turn is about 197 degrees.
        sweepAngle = displayedProgress * FULL_ANGLE;

        canvas.drawArc(arcBounds, startAngle, sweepAngle, useCenter, progressPaint);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // Places the baseline so the font's full height is vertically centred in the view.
        float textOffsetY = getHeight() - (getHeight() - fontHeight) / 2 - fontMetrics.bottom;
        percentText.delete(0, percentText.length());
        // The int cast truncates, so 0.548 shows as "54%".
        percentText.append((int) (displayedProgress * 100f)).append("%");
        canvas.drawText(percentText.toString(), getWidth() / 2, textOffsetY, textPaint);
        notifyProgress(displayedProgress);
        //动画没走完, 一直刷新
        if (proportion != 1.0f) {
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        arcBounds.set(0F, 0F, getWidth(), getHeight());
        // Insets by half the stroke so the whole ring stroke fits inside the view.
        arcBounds.inset(strokeWidth / 2F, strokeWidth / 2F);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setProgress(float progress) {
        // Always animated; setProgressInternal with false shows the value at once.
        setProgressInternal(progress, true);
    }

    public void setProgressChangeListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        progressPaint.setColor(color);
    }

    /**
     * Called from drawProgress on every frame, including the last one, with the displayed value
     * rather than the target.
     */
    public interface ProgressListener {
        void onProgressChanged(float progress);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
}
