/*
 * Draws a looping two-ball loader in which a yellow circle and a red circle move sideways around
 * the bounds center, swapping sides while their radii pulse between a minimum and a maximum.
 * onBoundsChange fixes the shared center. The inner BallAnimation's onUpdate writes each Ball's x
 * and radius from an animation fraction, then calls invalidateSelf. draw asks the animator to
 * advance before painting both balls at the common centerY. The configuration setters are ignored
 * while the animator is running, and stopBallAnimation discards the animator, so those setters do
 * nothing until startBallAnimation creates a new one.
 */
package com.torbedor.iReader.ui.extension.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.core.BaseAnimation;

public class BallProgressBarDrawable extends Drawable {

    /** 最大半径  */
    private static final int MAX_RADIUS = Util.dipToPixel(APP.getAppContext(), 10);
    /** 最小半径  */
    private static final int MIN_RADIUS = Util.dipToPixel(APP.getAppContext(), 3);
    /** 球之间的距离*/
    private static final int DISTANCE = Util.dipToPixel(APP.getAppContext(), 15);
    /** 默认动画间隔 */
    private static final int DEFAULT_DURATION = 1000;
    /** 黄色 */
    private static final int YELLOW = Color.parseColor("#F4C13A");
    /** 红色 */
    private static final int RED = Color.parseColor("#E1716A");

    private Paint paint;
    private BallAnimation animator;

    private Ball yellowBall;
    private Ball redBall;

    private float maxRadius = MAX_RADIUS;
    private float minRadius = MIN_RADIUS;
    /**
     * Average of the two radii, set in initBalls; with the default 10dp and 3dp it is 6.5dp.
     * setMaxRadius and setMinRadius do not recompute it.
     */
    private float midRadius;
    /** x中心 */
    private float centerX;
    /** y中心 */
    private float centerY;
    private int distance = DISTANCE;
    private long duration = DEFAULT_DURATION;

    /**
     * Linear interpolation used by onUpdate: fraction 0 gives startValue and 1 gives endValue. For
     * example, 0.25 between 6.5 and 10 gives 7.375. Fractions outside 0..1 extrapolate.
     */
    public float evaluate(float fraction, float startValue, float endValue) {
        return startValue + fraction * (endValue - startValue);
    }

    public BallProgressBarDrawable() {
        initBalls();
    }

    private void initBalls() {
        yellowBall = new Ball();
        redBall = new Ball();

        yellowBall.setColor(YELLOW);
        redBall.setColor(RED);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animator = new BallAnimation();
        // Field initializers have already run when the constructor calls this, so maxRadius and
        // minRadius hold their defaults here.
        midRadius = (maxRadius + minRadius) * 0.5f;
    }

    /**
     * 绘制两个球
     */
    @Override
    public void draw(Canvas canvas) {
        // 球的动画
        if (animator != null) {
            // The animator is null after stopBallAnimation, and the balls then stay where the last
            // onUpdate left them.
            animator.animate(this);
        }
        // 先画较小的球
        if (yellowBall.getRadius() > redBall.getRadius()) {
            paint.setColor(redBall.getColor());
            // Both balls share centerY; a Ball stores only its x.
            canvas.drawCircle(redBall.getCenterX(), centerY, redBall.getRadius(), paint);
            // 再画较大的球
            paint.setColor(yellowBall.getColor());
            canvas.drawCircle(yellowBall.getCenterX(), centerY, yellowBall.getRadius(), paint);
        } else {
            paint.setColor(yellowBall.getColor());
            canvas.drawCircle(yellowBall.getCenterX(), centerY, yellowBall.getRadius(), paint);

            paint.setColor(redBall.getColor());
            canvas.drawCircle(redBall.getCenterX(), centerY, redBall.getRadius(), paint);
        }
    }

    /**
     * 更新中心点
     */
    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The center comes from the width and height alone, not from bounds.left/top, and integer
        // division drops the half pixel: a width of 101 gives 50.
        centerX = bounds.width() / 2;
        centerY = bounds.height() / 2;

        // Both balls sit at the center until the first onUpdate spreads them apart.
        yellowBall.setCenterX(centerX);
        redBall.setCenterX(centerX);
    }

    /**
     * 0-255
     * @param alpha
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the circles are painted and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * 最大半径
     * @param maxRadius
     */
    public void setMaxRadius(float maxRadius) {
        // 动画未运行时
        if (animator != null && !animator.isRunning()){
            // Ignored while the animator runs, and also ignored once stopBallAnimation has set the
            // animator to null; the other guarded setters behave the same way.
            this.maxRadius = maxRadius;
        }
    }

    /**
     * 最小半径
     * @param minRadius
     */
    public void setMinRadius(float minRadius) {
        // 动画未运行时
        if (animator != null && !animator.isRunning()){
            this.minRadius = minRadius;
        }
    }

    /**
     * 第一个球的颜色
     * @param color
     */
    public void setOneBallColor(int color) {
        // 动画未运行时
        if (animator != null && !animator.isRunning()){
            yellowBall.setColor(color);
        }
    }

    /**
     * 球之间的距离
     * @param distance
     */
    public void setmDistance(int distance) {
        // 动画未运行时
        if (animator != null && !animator.isRunning()){
            this.distance = distance;
        }
    }

    /**
     * 动画间隔
     * @param duration
     */
    public void setmDuration(long duration) {
        // Unlike the other setters, this one always stores the value, so startBallAnimation
        // reapplies it even to a newly created animator.
        this.duration = duration;
        if (animator != null){
            animator.setDuration(duration);
        }
    }

    /**
     * 第二个球的颜色
     * @param color
     */
    public void setmTwoBallColor(int color) {
        // 动画未运行时
        if (animator != null && !animator.isRunning()){
            redBall.setColor(color);
        }
    }

    /**
     * 动画开始
     */
    public void startBallAnimation() {
        // Recreates the animator that stopBallAnimation discarded; a call made while it is running
        // returns without restarting.
        if (animator == null){
            animator = new BallAnimation();
        }
        if (animator.isRunning()){
            return;
        }
        animator.setDuration(duration);
        animator.resetStartTime();
        // Requests a draw, and draw is where animator.animate is called.
        invalidateSelf();
    }

    /**
     * 结束
     */
    public void stopBallAnimation() {
        if (animator != null){
            // With the animator null, draw skips animation and the guarded setters do nothing.
            animator.stop();
            animator = null;
        }
    }

    /**
     * Maps one animation fraction to both balls' radii and x positions; the private constructor
     * means only this drawable creates it.
     */
    public class BallAnimation extends BaseAnimation {

        private BallAnimation() {
        }

        @Override
        public void start() {
            // start reapplies the repeat settings and a DecelerateInterpolator each time before
            // delegating.
            setRepeatMode(-1);
            setRepeatCount(-1);
            setInterpolator(new DecelerateInterpolator());

            super.start();
        }

        @Override
        public void onUpdate(float fraction) {
            // These defaults survive only if the fraction lies outside 0..1, where no branch
            // matches.
            float yellowRadius = 0;
            float redRadius = 0;
            // The fractions are offsets in units of distance: -1 is one distance left of center
            // and 1 is one distance right.
            float yellowBallFraction = 1;
            float redBallFraction = -1;

            // 0~25%
            if (fraction < 0.25){
                float progress = fraction * 4; // 0~1
                // 圆变大
                yellowRadius = evaluate(progress, midRadius, maxRadius);
                redRadius = evaluate(progress, midRadius, minRadius);
                redBallFraction = evaluate(progress, -1, 0);
                yellowBallFraction = evaluate(progress, 1, 0);
            }

            // 25%~50%
            if (fraction >= 0.25 && fraction < 0.5){
                // Example: fraction 0.3 gives progress 0.2. With the default sizes, yellow shrinks
                // to 9.3dp and red grows to 3.7dp, and the balls sit 0.2 distance (3dp) right and
                // left of center.
                float progress = (fraction - 0.25f) * 4;
                yellowRadius = evaluate(progress, maxRadius, midRadius);
                redRadius = evaluate(progress, minRadius, midRadius);
                redBallFraction = evaluate(progress, 0, 1);
                yellowBallFraction = evaluate(progress, 0, -1);
            }

            // 50%~75%
            if (fraction >= 0.5 && fraction < 0.75){
                float progress = (fraction - 0.5f) * 4;
                yellowRadius = evaluate(progress, midRadius, minRadius);
                redRadius = evaluate(progress, midRadius, maxRadius);
                redBallFraction = evaluate(progress, 1, 0);
                yellowBallFraction = evaluate(progress, -1, 0);
            }

            // 75%~100%
            if (fraction >= 0.75 && fraction <= 1){
                float progress = (fraction - 0.75f) * 4;
                yellowRadius = evaluate(progress, minRadius, midRadius);
                redRadius = evaluate(progress, maxRadius, midRadius);
                redBallFraction = evaluate(progress, 0, -1);
                yellowBallFraction = evaluate(progress, 0, 1);
            }

            // Yellow's x uses redBallFraction and red's x uses yellowBallFraction; the two
            // fractions trace opposite paths, which keeps the balls mirrored about centerX.
            float yellowBallX = getCenterX2(BallProgressBarDrawable.this) + getDistance(BallProgressBarDrawable.this) * redBallFraction;
            float redBallX = getCenterX2(BallProgressBarDrawable.this) + getDistance(BallProgressBarDrawable.this) * yellowBallFraction;

            getYellowBall(BallProgressBarDrawable.this).setCenterX(yellowBallX);
            getYellowBall(BallProgressBarDrawable.this).setRadius(yellowRadius);

            getRedBall(BallProgressBarDrawable.this).setCenterX(redBallX);
            getRedBall(BallProgressBarDrawable.this).setRadius(redRadius);

            // 重绘
            invalidateSelf();
        }
    }

    /**
     * Static accessors through which the inner animation reads the outer drawable's private state.
     */
    public static float getCenterX2(BallProgressBarDrawable drawable) {
        return drawable.centerX;
    }

    public static int getDistance(BallProgressBarDrawable drawable) {
        return drawable.distance;
    }

    public static BallProgressBarDrawable.Ball getYellowBall(BallProgressBarDrawable drawable) {
        return drawable.yellowBall;
    }

    public static BallProgressBarDrawable.Ball getRedBall(BallProgressBarDrawable drawable) {
        return drawable.redBall;
    }

    public static float getMinRadius(BallProgressBarDrawable drawable) {
        return drawable.minRadius;
    }

    public static float getMaxRadius(BallProgressBarDrawable drawable) {
        return drawable.maxRadius;
    }

    public static float getMidRadius(BallProgressBarDrawable drawable) {
        return drawable.midRadius;
    }

    /**
     * Mutable per-ball state written by onUpdate and read by draw; no y is kept because every ball
     * is drawn at the drawable's centerY.
     */
    public class Ball {

        private float centerX;
        private float radius;
        private int color;

        public float getCenterX() {
            return centerX;
        }

        public int getColor() {
            return color;
        }

        public float getRadius() {
            return radius;
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }
    }
}
