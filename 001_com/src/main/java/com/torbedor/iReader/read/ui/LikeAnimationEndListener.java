/*
 * Hides the like badge when its animator ends, so the badge stays out of view after the fade
 * instead of depending on the last alpha value.
 */
package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class LikeAnimationEndListener extends AnimatorListenerAdapter {
    private final LikeClickListener clickListener;

    LikeAnimationEndListener(LikeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        clickListener.likeBadge.setVisibility(View.INVISIBLE);
    }
}
