/*
 * A Drawable that paints two filled wave bands of one color, an opaque front wave and a
 * translucent back wave, and shifts them sideways as it animates. onBoundsChange places control
 * points a quarter wavelength apart, alternating between a middle, low and high y around baseY
 * near the bottom. The back points are offset and mirrored. Each draw paints the current paths and
 * then passes the drawable to the animator. While animating, onUpdate moves every point by speed,
 * rebuilds both paths with buildWavePath, and resets the points after one wavelength so the motion
 * loops. The paths stay empty until the first update builds them.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import app.core.BaseAnimation;

@SuppressWarnings("deprecation")
public class WaveDrawable extends Drawable {
    /**
     * These type values select the per-update speed in the constructor's switch, which matches the
     * same literals 1, 3 and 5.
     */
    private static final int WAVE_TYPE_SMALL = 1;
    private static final int WAVE_TYPE_MEDIUM = 3;
    private static final int WAVE_TYPE_LARGE = 5;
    private static final int ANIMATION_DURATION = 2000;
    private static final int DEFAULT_WAVE_COLOR = Color.parseColor("#ffddebe5");
    private static final int DEFAULT_HEIGHT_DP = 14;

    private float waveWidth;
    private Paint backPaint;
    private Paint frontPaint;
    private boolean animating;
    private WaveAnimator animator;
    private Path backPath;
    private Path frontPath;
    private int waveColor;
    private List<WavePoint> backPoints;
    private List<WavePoint> frontPoints;
    private float waveOffsetX;
    private float progress;
    private float baseY;
    private float speed;
    private int boundsWidth;
    private int boundsHeight;
    private int waveHeight;

    public WaveDrawable() {
        this(DEFAULT_WAVE_COLOR);
    }

    public WaveDrawable(boolean animating, int waveColor, int waveHeight, int waveType) {
        this.animating = animating;
        this.waveColor = waveColor;
        this.waveHeight = waveHeight;
        // Speed is the x distance moved per update: 5 dp for type 1, 1 dp for type 3, a raw 2 px
        // for type 5, and 1 px for any other value.
        switch (waveType) {
            case 1:
                this.speed = Util.dipToPixel(APP.getAppContext(),
                        5);
                break;
            case 3:
                this.speed = Util.dipToPixel(APP.getAppContext(),
                        1);
                break;
            case 5:
                this.speed = 2f;
                break;
            default:
                this.speed = 1f;
                break;
        }
        initPaints();
    }

    public WaveDrawable(int waveColor) {
        this(true, waveColor, Util.dipToPixel2(APP.getAppContext(),
                DEFAULT_HEIGHT_DP), WAVE_TYPE_LARGE);
    }

    private Path buildWavePath(Path frontPath, List<WavePoint> points) {
        // The check tests the fields rather than the parameter. When it returns null, the caller
        // stores null, draw skips painting, and the next update recreates both paths.
        if (points == null || points.size() == 0 || this.frontPath == null || backPath == null) {
            return null;
        }
        frontPath.reset();
        frontPath.moveTo(points.get(0).getX(), points.get(0).getY());
        int i;
        // Each quadTo uses an odd point as the control and the next even point as the end. With 9
        // points, i takes the values 0, 2, 4 and 6, giving four curves. Because the point count is
        // always odd, i ends on the last index.
        for (i = 0; i < points.size() - 2; i += 2) {
            frontPath.quadTo(points.get(i + 1).getX(), points.get(i + 1).getY(),
                    points.get(i + 2).getX(), points.get(i + 2).getY());
        }
        // The path closes along y = 0, so the filled area runs from the wave line up to the top
        // edge of the bounds.
        frontPath.lineTo(points.get(i).getX(), 0);
        frontPath.lineTo(waveOffsetX, 0);
        frontPath.close();
        return frontPath;
    }

    private void initPaints() {
        this.frontPoints = new ArrayList<>();
        this.backPoints = new ArrayList<>();
        this.frontPaint = new Paint();
        frontPaint.setAntiAlias(true);
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setColor(waveColor);
        backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setColor(waveColor);
        // Alpha 76 of 255 makes the back wave about 30% opaque.
        backPaint.setAlpha(76);
        frontPath = new Path();
        backPath = new Path();
        animator = new WaveAnimator();
        animator.setDuration(ANIMATION_DURATION);
    }

    private void resetPoints() {
        // Only x is reset. The back points are placed a quarter wavelength plus one speed step
        // after the front points.
        waveOffsetX = -waveWidth;
        for (int i = 0; i < frontPoints.size(); i++) {
            frontPoints.get(i).setX(i * waveWidth / 4 - waveWidth);
        }
        for (int i = 0; i < backPoints.size(); i++) {
            backPoints.get(i).setX(frontPoints.get(i).getX() + speed + waveWidth / 4);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (frontPath != null && backPath != null) {
            canvas.drawPath(frontPath, frontPaint);
            canvas.drawPath(backPath, backPaint);
        }
        animator.animate(this);
    }

    public int getWaveColor() {
        return waveColor;
    }

    public int getWaveHeight() {
        return waveHeight;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // For 400×100 bounds and a wave height of 28, baseY is 72 and waveWidth is 400*3/2 = 600
        // (integer math). count is round(0.667 + 0.5) = 1, giving 9 points at x = -600, -450, …,
        // 600 with y cycling 72, 100, 72, 44.
        boundsWidth = Math.abs(bounds.width());
        boundsHeight = Math.abs(bounds.height());
        baseY = boundsHeight - waveHeight;

        waveWidth = boundsWidth * 3 / 2;
        waveOffsetX = -waveWidth;
        // Adding 0.5 before rounding rounds the wave count up. Together with the extra points
        // starting one wavelength to the left, this keeps the width covered as the points slide
        // right.
        int count = (int) Math.round(boundsWidth / waveWidth + 0.5);
        frontPoints.clear();
        backPoints.clear();
        for (int i = 0; i < 4 * count + 5; i++) {
            frontPoints.add(new WavePoint(i * waveWidth / 4 - waveWidth,
                    0 == i % 4 ? baseY : (1 == i % 4 ?
                            baseY + waveHeight : (3 == i % 4 ? baseY - waveHeight : baseY))));
        }
        for (int i = 0; i < 4 * count + 5; i++) {
            // The back points start a further third of a wavelength to the left, and their high
            // and low y values are swapped, so the two waves run out of phase.
            backPoints.add(new WavePoint(i * waveWidth / 4 - waveWidth - waveWidth / 3,
                    0 == i % 4 ? baseY : (1 == i % 4 ?
                            baseY - waveHeight : (3 == i % 4 ? baseY + waveHeight : baseY))));
        }
    }

    public void setAlpha(int alpha) {
        // The same alpha goes to both paints, which replaces the back wave's translucency until
        // setWaveColor restores it.
        frontPaint.setAlpha(alpha);
        backPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setWaveColor(int color) {
        waveColor = color;
        frontPaint.setColor(color);
        backPaint.setColor(color);
        // setColor takes the alpha from the color, so the back paint's translucency is applied
        // again afterwards.
        backPaint.setAlpha(76);
        invalidateSelf();
    }

    public void setWaveHeight(int waveHeight) {
        this.waveHeight = waveHeight;
        // Rebuilding through onBoundsChange also moves the points and waveOffsetX back to their
        // starting positions.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void startWave() {
        if (!animator.shouldAnimate()) {
            animator.start();
        }
        // When animating is false the animator may still start, but onUpdate changes nothing.
        if (animating) {
            animator.resetStartTime();
            invalidateSelf();
        }
    }

    /**
     * The private constructor means only the enclosing drawable creates this animator. As an inner
     * class it reads and updates the drawable's fields directly.
     */
    public class WaveAnimator extends BaseAnimation {
        private WaveAnimator() {
        }

        @Override
        public void onUpdate(float value) {
            if (animating) {
                // progress counts the distance moved since the last reset. With waveWidth 600 and
                // speed 2, the points reset after 300 updates.
                progress = progress + speed;

                if (baseY < 0) {
                    baseY = 0;
                }


                waveOffsetX = waveOffsetX + speed;

                for (int i = 0; i < frontPoints.size(); i++) {
                    frontPoints.get(i).setX(frontPoints.get(i).getX() + speed);
                }
                for (int i = 0; i < backPoints.size(); i++) {
                    // The back points are recomputed from the front points plus a quarter
                    // wavelength and one speed step, so they follow the front wave rather than
                    // moving on their own.
                    backPoints.get(i).setX(frontPoints.get(i).getX() + speed + waveWidth / 4);
                }

                if (progress >= waveWidth) {
                    progress = 0;
                    resetPoints();
                }
                // This recreates the paths after an earlier buildWavePath returned null.
                if (frontPath == null) {
                    frontPath = new Path();
                    backPath = new Path();
                }

                frontPath = buildWavePath(frontPath, frontPoints);
                backPath = buildWavePath(backPath, backPoints);
            }
        }
    }

    /**
     * A mutable control point. During animation only x changes, and y keeps the crest or trough
     * value set in onBoundsChange.
     */
    public class WavePoint {
        private float x;
        private float y;

        public WavePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
}
