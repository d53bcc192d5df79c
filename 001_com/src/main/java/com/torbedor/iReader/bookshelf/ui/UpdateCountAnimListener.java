/*
 * Waits for an animation to finish, then posts an UpdateCountEndTask carrying the update count to
 * the fragment's handler. Start and repeat do nothing.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.animation.Animation;

class UpdateCountAnimListener implements Animation.AnimationListener {
    public final BookShelfFragment fragment;
    public final int updateCount;

    public UpdateCountAnimListener(BookShelfFragment fragment, int updateCount) {
        this.fragment = fragment;
        this.updateCount = updateCount;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.fragment.getHandler().post(new UpdateCountEndTask(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
