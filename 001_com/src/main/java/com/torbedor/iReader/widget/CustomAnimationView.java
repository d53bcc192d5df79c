/*
 * Base view that fades a cover drawable in over 500 ms. startAnimation replaces any running
 * CoverAnimation and requests a redraw. As the animation updates, it stores its progress in
 * animationProgress and invalidates the cover, and drawCover turns that progress into the cover's
 * alpha when it is given a canvas. Subclasses supply shouldAnimate, and the cover comes through
 * setCoverDrawable.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.core.BaseAnimation;

public abstract class CustomAnimationView extends View {
    public CoverAnimation animation;
    public float animationProgress;
    private Drawable coverDrawable;

    private void init() {
    }

    public class CoverAnimation extends BaseAnimation {

        @Override
        public void start() {
            super.start();
        }

        @Override
        public void finish() {
            super.finish();
            // The progress drops to 0 at the end, but drawCover draws fully opaque once the
            // animation has ended, so 0 is never drawn.
            animationProgress = 0;
        }

        @Override
        public void onUpdate(float progress) {
            super.onUpdate(progress);
            // Progress maps directly to the cover's alpha.
            animationProgress = progress;
            if (coverDrawable != null) {
                invalidateDrawable(coverDrawable);
            }
        }
    }

    public void cancelAnimation() {
        // Finishing the old animation before dropping it runs CoverAnimation.finish, and progress
        // is reset even when there is no animation.
        if (animation != null) {
            animation.finish();
            animation = null;
        }
        animationProgress = 0;
    }

    public CustomAnimationView(Context context) {
        super(context);
        init();
    }

    public CustomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void startAnimation() {
        // Cancelling first means only one animation at a time drives animationProgress.
        cancelAnimation();
        animation = new CoverAnimation();
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.resetStartTime();
        // Requests a redraw so drawing of the fade can begin.
        invalidate();
    }

    public abstract boolean shouldAnimate();

    public void drawCover(Canvas canvas) {
        // Nothing is drawn while no cover is set.
        if (coverDrawable != null) {
            if (animation != null) {
                // Alpha follows progress only while the animation is running, e.g. progress 0.4
                // gives alpha 102; before the start, after the end or with no animation, the cover
                // is drawn fully opaque.
                if (animation.hasStarted() && !animation.hasEnded()) {
                    coverDrawable.setAlpha((int) (animationProgress * 255));
                } else {
                    coverDrawable.setAlpha(255);
                }
            } else {
                coverDrawable.setAlpha(255);
            }
            coverDrawable.draw(canvas);
        }
    }

    public void setCoverDrawable(Drawable coverDrawable) {
        this.coverDrawable = coverDrawable;
    }
}
