/*
 * Draws a touch ripple. A press shows a circle of fixed start radius at the touch point. On
 * release, an Animation drives a shared progress value from 0 to 1, and onDraw grows the circle
 * toward the farthest corner while fading it out. onTouchEvent records the touch point and sets
 * the radii; RippleAnimation only updates progress and requests a redraw, and onDraw reads both.
 * Dragging outside the view's bounds latches a flag that draws the circle at radius zero until the
 * next press clears it.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.view.ViewCompat;

public class RippleView extends View {
    private static final long	DURATION = 400L;

    /**
     * Turns the interpolated time (0..1) into progress and posts an invalidate each frame, so
     * onDraw repaints with the new value.
     */
    public class RippleAnimation extends Animation {

        private RippleAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            progress = interpolatedTime;
            ViewCompat.postInvalidateOnAnimation(RippleView.this);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // Duration and interpolator are set each time the animation is initialized before
            // running, so progress eases in and out over 400 ms.
            setDuration(DURATION);
            setInterpolator(new AccelerateDecelerateInterpolator());
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

    /**
     * Position of the ripple from 0 (just released) to 1 (fully grown and transparent); the
     * animation writes it and onDraw reads it.
     */
    private float		progress;
    private boolean		rippleEnabled;
    private Paint		paint;
    /**
     * Set once a move leaves bounds during a gesture; while set, onDraw uses radius zero and full
     * alpha.
     */
    private boolean		outside;
    private float		maxRadius;
    private float		startRadius;
    private Rect		bounds;
    private float		touchX;
    private float		touchY;
    private RippleAnimation	rippleAnimation;
    /**
     * Peak alpha on Paint's 0..255 scale; the ripple fades from this to 0 as progress reaches 1.
     */
    private float		rippleAlpha;
    private float		density;

    public RippleView(Context context) {
        this(context,null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRipple();
    }

    private void resetProgress() {
    	progress = 0F;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.75, 30 * 2.75 + 0.5 = 83.0, so dp(30)
        // is 83.
        return (int)(density * (float)value + 0.5F);
    }

    public static float setProgress(RippleView rippleView, float f) {
        rippleView.progress = f;
        return f;
    }

    public void initRipple() {
        density = getContext().getResources().getDisplayMetrics().density;
        rippleAnimation = new RippleAnimation();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        paint = new Paint(1);
        // Runs while rippleEnabled is still false, so the color is set without starting the
        // animation; setRippleEnabled(true) comes after.
        setRippleColor(Color.WHITE);
        setRippleAlpha(100F);
        setRippleEnabled(true);
    }

    public void setRippleEnabled(boolean rippleEnabled) {
        this.rippleEnabled = rippleEnabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float radius = 0F;
        if (!outside) {
            // Moves from startRadius at progress 0 to maxRadius at 1: with start 30, max 167.7 and
            // progress 0.5, radius is 167.7 - 137.7 * 0.5 = 98.85 and alpha is 100 - 50 = 50.
            radius = maxRadius - (maxRadius - startRadius) * (1.0F - progress);
            paint.setAlpha((int)(rippleAlpha - rippleAlpha * progress));
        } else {
            paint.setAlpha((int)rippleAlpha);
        }
        canvas.drawCircle(touchX, touchY, radius, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for the ACTION_MOVE containment test, in the same view-local coordinates as
        // MotionEvent.getX/getY.
        bounds = new Rect(0, 0, getWidth(), getHeight());
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rippleEnabled) {
            return super.onTouchEvent(event);
        }
        touchX = event.getX();
        touchY = event.getY();
        boolean result = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
            outside = false;
            resetProgress();
            startRadius = dp(30);   // 初始半径
            // Equal radii make the press draw a fixed dp(30) circle; the release replaces
            // maxRadius with the real value.
            maxRadius = startRadius;    // 最大半径
            invalidate();
            // Returning true for ACTION_DOWN makes this view the target of the rest of the
            // gesture; otherwise move and up events would not arrive.
            if (!result) {
                return true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled()) {
            // OR-assignment latches the flag, so moving back inside does not clear it.
            outside |= !bounds.contains((int) event.getX(), (int) event.getY());
            invalidate();
            if (!result) {
                return true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()) {
            // The branch picks the corner diagonally opposite the touch quadrant, which is the
            // farthest one. For example, in a 200x100 view a touch at (50,25) uses corner
            // (200,100), giving sqrt(150² + 75²) ≈ 167.7. A touch exactly on a center line falls
            // into the earlier branch.
            float width = getWidth();
            float height = getHeight();
            // 确保在所有情况下，点击事件的波纹效果都能完美填充View
            if (touchX <= width / 2.0F && touchY <= height / 2.0F) {
                maxRadius = (float) Math.sqrt((width-touchX)*(width-touchX) + (height-touchY)*(height-touchY));
            } else if (touchX >= width / 2.0F && touchY <= height / 2.0F) {
                maxRadius = (float) Math.sqrt(touchX*touchX + (height-touchY)*(height-touchY));
            } else if (touchX <= width / 2.0F && touchY >= height / 2.0F) {
                maxRadius = (float) Math.sqrt((width-touchX)*(width-touchX) + touchY*touchY);
            } else if (touchX >= width / 2.0F && touchY >= height / 2.0F) {
                maxRadius = (float) Math.sqrt(touchX*touchX + touchY*touchY);
            }
            // Cancelling first makes a quick second tap restart the ripple instead of continuing
            // the old run.
            rippleAnimation.cancel();
            startAnimation(rippleAnimation);
            if (!result) {
                return true;
            }
        }
        return result;
    }

    public void setRippleAlpha(float rippleAlpha) {
        this.rippleAlpha = rippleAlpha;
    }

    public void setRippleColor(int color) {
        paint.setColor(color);
        // While enabled, a color change replays the ripple from the last touch point with the
        // outside flag cleared.
        if (rippleEnabled) {
            rippleAnimation.cancel();
            outside = false;
            startAnimation(rippleAnimation);
        }
    }
}
