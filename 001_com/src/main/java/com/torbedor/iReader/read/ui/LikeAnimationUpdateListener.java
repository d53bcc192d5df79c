/*
 * Moves and fades the like badge on each animation frame. As the animated fraction runs from 0 to
 * 1, the badge rises by up to offset and fades to transparent.
 */
package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;

final class LikeAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LikeClickListener clickListener;
    private final int offset;

    LikeAnimationUpdateListener(LikeClickListener clickListener, int offset) {
        this.clickListener = clickListener;
        this.offset = offset;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is cast to float, so the animator must produce floats. For example,
        // at 0.5 with offset 40 the badge sits 20 pixels up at half alpha.
        clickListener.likeBadge.setTranslationY(-offset * (float) animation.getAnimatedValue());
        clickListener.likeBadge.setAlpha(1 - (float) animation.getAnimatedValue());
    }
}
