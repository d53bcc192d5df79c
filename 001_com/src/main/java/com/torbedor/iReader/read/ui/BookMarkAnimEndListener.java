/*
 * Animation listener for the mark panel's settle animation. It keeps the controller and the pull
 * distance captured at release, and when the animation ends it posts a BookMarkToggleRunnable to
 * the activity handler.
 */
package com.torbedor.iReader.read.ui;

import android.view.animation.Animation;

class BookMarkAnimEndListener implements Animation.AnimationListener {

    ReadMarkController controller;

    final float translationY;

    public BookMarkAnimEndListener(ReadMarkController controller, float currTranslationY) {
        this.controller = controller;
        this.translationY = currTranslationY;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        controller.getActivity().mHandler.post(new BookMarkToggleRunnable(this));
    }

}
