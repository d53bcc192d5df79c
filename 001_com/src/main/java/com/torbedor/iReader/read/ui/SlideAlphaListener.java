/*
 * Drives the like badge from the animator's 0-to-1 value, moving it up by distance times the value
 * and fading it to transparent. Example: with a 60 px distance, halfway gives -30 px and alpha
 * 0.5.
 */
package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;

class SlideAlphaListener implements ValueAnimator.AnimatorUpdateListener {
    public final LikeClickListener clickListener;
    public final int distance;

    public SlideAlphaListener(LikeClickListener clickListener, int distance) {
        this.clickListener = clickListener;
        this.distance = distance;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        clickListener.likeBadge.setTranslationY(-distance * (float) valueAnimator.getAnimatedValue());
        clickListener.likeBadge.setAlpha(1.0f - (float) valueAnimator.getAnimatedValue());
    }
}
