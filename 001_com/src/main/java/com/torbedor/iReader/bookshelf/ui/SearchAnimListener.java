/*
 * An animation listener that sets the fragment's pending-permission flag to true when the
 * animation starts and back to false when it ends. At the end it posts a SearchEndRunnable. That
 * runnable either makes the bottom edit bar invisible (when hideOnly is set) or installs the
 * stored listener as the fragment's action callback.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.animation.Animation;

import com.torbedor.iReader.app.IreaderApplication;

class SearchAnimListener implements Animation.AnimationListener {
    public final BookShelfFragment fragment;
    public final boolean hideOnly;
    public final BookShelfFragment.ShelfActionListener listener;

    public SearchAnimListener(BookShelfFragment fragment, boolean hideOnly, BookShelfFragment.ShelfActionListener listener) {
        this.fragment = fragment;
        this.hideOnly = hideOnly;
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        BookShelfFragment.setPendingPermission(this.fragment, false);
        IreaderApplication.getInstance().getHandler().post(new SearchEndRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        BookShelfFragment.setPendingPermission(this.fragment, true);
    }
}
