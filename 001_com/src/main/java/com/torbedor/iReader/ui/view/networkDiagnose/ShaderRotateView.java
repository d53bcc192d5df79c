/*
 * Draws a status drawable with a rotating sweep-gradient ring and a white center dot while a
 * diagnosis runs, then fades in a success or error drawable. An inner Animation subclass writes
 * its 0-to-1 progress into the rotation field, and onDraw turns that into a rotation of the
 * gradient's local matrix. pause and resume set a flag that the animation reads to hold its
 * progress still, so the animation and the outer view share rotation, paused and pausedOffset.
 * startAnimation clears the finished flag and showResult sets it, and onDraw chooses what to draw
 * from that flag.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.torbedor.read.edu.R;

import app.core.MeasureUtil;

public class ShaderRotateView extends View {
    private Drawable statusDrawable;
    private static final int FULL_ANGLE = 360;
    private static final float DOT_RADIUS = 3;
    private static final int ALPHA_STEP = 5;
    private static final int MAX_ALPHA = 255;
    private static final int ANIMATION_DURATION = 3000;
    private Paint centerPaint, ringPaint;
    private Shader sweepShader;
    private RotateAnimation animation;
    private Matrix rotateMatrix;

    private int drawableWidth, drawableHeight;
    private float rotation, centerX, centerY;
    private boolean paused;
    /**
     * Milliseconds already elapsed when the current pause began; 0 means it has not yet been
     * recorded for this pause.
     */
    private long pausedOffset = 0;
    private boolean finished;
    /**
     * Opacity of the result drawable, raised by ALPHA_STEP each frame once finished.
     */
    private int alpha = 0;

    public ShaderRotateView(Context context) {
        this(context, null);
    }

    public ShaderRotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderRotateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        animation = new RotateAnimation();
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint = new Paint();
        centerPaint.setColor(Color.WHITE);
        rotateMatrix = new Matrix();

        statusDrawable = getResources().getDrawable(R.drawable.diagnose_bg);
        drawableWidth = statusDrawable.getIntrinsicWidth();
        drawableHeight = statusDrawable.getIntrinsicHeight();
        statusDrawable.setBounds(0, 0, drawableWidth, drawableHeight);

        // Integer division: a 101-pixel-wide drawable puts the center at 50. The sweep gradient is
        // centered here, and onDraw uses centerY as the ring radius.
        centerX = drawableWidth / 2;
        centerY = drawableHeight / 2;

        sweepShader = new SweepGradient(centerX, centerY,
                new int[]{getResources().getColor(R.color.colorOther4), Color.TRANSPARENT}, null);
        ringPaint.setShader(sweepShader);
    }

    public void showResult(boolean success) {
        finished = true;
        stopAnimation();
        if (success) {
            statusDrawable = getResources().getDrawable(R.drawable.diagnose_finish);
        } else {
            statusDrawable = getResources().getDrawable(R.drawable.diagnose_error);
        }
        // The new drawable reuses the size of the first one, so it is drawn over the same area.
        statusDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        invalidate();
    }


    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        // Resetting the offset makes the next animation frame record the elapsed time anew for
        // this pause.
        pausedOffset = 0;
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void startAnimation() {
        finished = false;
        // Restarting clears the opacity, so a later showResult fades in from transparent again.
        alpha = 0;
        if (animation == null) {
            animation = new RotateAnimation();
        }
        animation.setDuration(ANIMATION_DURATION);
        setAnimation(animation);
        animation.start();
        postInvalidate();
    }

    public void stopAnimation() {
        clearAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (finished) {
            // The fade adds 5 per frame and asks for another frame until alpha reaches 255, which
            // takes 51 frames from 0. After that, the drawable is drawn at full opacity with no
            // further invalidation.
            if (alpha <= MAX_ALPHA) {
                if (alpha >= MAX_ALPHA) {
                    statusDrawable.draw(canvas);
                } else {
                    alpha += ALPHA_STEP;
                    statusDrawable.setAlpha(alpha);
                    statusDrawable.draw(canvas);
                    invalidate();
                }
            }
        }
        if (!finished) {
            statusDrawable.draw(canvas);
            // rotation runs from 0 to 1 over each 3000 ms turn. At 750 ms the linear progress is
            // 0.25, which gives 90 degrees about the center.
            rotateMatrix.setRotate(FULL_ANGLE * rotation, centerX, centerY);
            sweepShader.setLocalMatrix(rotateMatrix);
            canvas.drawCircle(centerX, centerY, centerY, ringPaint);
            canvas.drawCircle(centerX, centerY, DOT_RADIUS, centerPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each spec is passed to MeasureUtil.measureSize together with the drawable's intrinsic
        // size on that axis.
        int width = MeasureUtil.measureSize(widthMeasureSpec, drawableWidth);
        int height = MeasureUtil.measureSize(heightMeasureSpec, drawableHeight);
        setMeasuredDimension(width, height);
    }

    public class RotateAnimation extends Animation {

        private RotateAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            rotation = interpolatedTime;
            // While paused, the progress is still stored, but no redraw is requested from here.
            if (!isPaused()) {
                postInvalidate();
            }
        }

        @Override
        public boolean getTransformation(long currentTime, Transformation outTransformation) {
            // While paused, keep shifting the start time so the rotation stays put
            if (isPaused() && pausedOffset == 0) {
                // Records how far into the turn the animation was when the pause started, for
                // example 1200 ms.
                pausedOffset = currentTime - getStartTime();
            }
            if (isPaused()) {
                // Shifting the start time keeps that elapsed span fixed, so the progress computed
                // below stays the same for the whole pause. After resume the turn continues from
                // that point instead of jumping.
                setStartTime(currentTime - pausedOffset);
            }
            return super.getTransformation(currentTime, outTransformation);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // A linear interpolator keeps the angular speed constant, and the infinite repeat
            // keeps the ring turning until stopAnimation clears it.
            setInterpolator(new LinearInterpolator());
            setRepeatMode(-1);
            setRepeatCount(Animation.INFINITE);
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }
}
