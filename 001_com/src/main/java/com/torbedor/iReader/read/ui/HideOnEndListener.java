/*
 * Animator listener that hides the like badge once its rise-and-fade animation ends, using
 * INVISIBLE so the badge keeps its layout space.
 */
package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideOnEndListener extends AnimatorListenerAdapter {
    public final LikeClickListener clickListener;

    public HideOnEndListener(LikeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        clickListener.likeBadge.setVisibility(View.INVISIBLE);
    }
}
