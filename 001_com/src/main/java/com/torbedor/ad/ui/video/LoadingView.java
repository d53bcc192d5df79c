/*
 * Draws a spinning arc that grows and shrinks, as a loading indicator. SpinAnimation writes its
 * interpolated time into the shared progress field and invalidates the view. onDraw turns that
 * value into a rotation and an arc length. arcRect is built only in onSizeChanged, so the view
 * must have a size before it first draws, and start restarts the animation from its beginning.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbedor.ad.util.AdUtil;

public class LoadingView extends View {
    /**
     * Serves both as the stroke width and as the inset of arcRect, so the stroke is not clipped at
     * the view's edges.
     */
    private int strokeWidth = AdUtil.dpToPx(getContext(), 3);
    private RectF arcRect;
    private Paint paint;
    private float progress;
    private SpinAnimation animation = new SpinAnimation();

    public LoadingView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(0xaaffffff);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public Animation getAnim() {
        return animation;
    }

    public void start() {
        clearAnimation();
        startAnimation(animation);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.rotate(progress * 360, getWidth() / 2, getHeight() / 2);
        // The arc grows from zero to 300 degrees over the first half and shrinks back over the
        // second. At progress 0.25 it sweeps 150 from 360, and at 0.75 it sweeps -150 from 300.
        // Both branches cover 0 to 300 degrees at 0.5, so the switch is seamless.
        if (progress < 0.5) {
            canvas.drawArc(arcRect, 360, 600 * progress, false, paint);
        } else {
            canvas.drawArc(arcRect, 300, -600 * (1 - progress), false, paint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        arcRect = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth,
                getHeight() - strokeWidth);
    }

    public class SpinAnimation extends Animation {
        private SpinAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            LoadingView.this.invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Each cycle lasts 1500 ms, restarts from zero and repeats forever, so progress keeps
            // looping from 0 to 1.
            setFillAfter(true);
            setRepeatMode(RESTART);
            setRepeatCount(INFINITE);
            setDuration(1500);
        }
    }
}
