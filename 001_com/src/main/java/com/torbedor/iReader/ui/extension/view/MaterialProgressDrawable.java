package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/** A spinning ring drawn on a round background, for places that draw a drawable themselves. */
public class MaterialProgressDrawable extends Drawable implements Animatable {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float centerRadius;
    private float rotation;
    private int alpha = 255;
    private ValueAnimator animator;

    public MaterialProgressDrawable(Context context) {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setAlpha(0);
    }

    /** The background circle gets this color at a low alpha, so the ring stays visible. */
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        backgroundPaint.setAlpha(40);
    }

    /** Only the first color is used. */
    public void setColorSchemeColors(int... colors) {
        if (colors != null && colors.length > 0) {
            ringPaint.setColor(colors[0]);
        }
    }

    public void setSizeParameters(double width, double height, double centerRadius, double strokeWidth,
                                  float arrowWidth, float arrowHeight) {
        this.centerRadius = (float) centerRadius;
        ringPaint.setStrokeWidth((float) strokeWidth);
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float r = centerRadius > 0 ? centerRadius : Math.min(bounds.width(), bounds.height()) / 2f - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, r + ringPaint.getStrokeWidth(), backgroundPaint);
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        ringPaint.setAlpha(alpha);
        canvas.drawArc(arcRect, rotation - 90, 270, false, ringPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
