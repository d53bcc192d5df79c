/*
 * Delayed follow-up posted by BookMarkToggleRunnable. It reaches the controller through the
 * runnable's listener and makes the bookmark ribbon and both slogan views invisible.
 */
package com.torbedor.iReader.read.ui;

import android.view.View;

class HideViewsRunnable implements Runnable {

    private final BookMarkToggleRunnable task;

    public HideViewsRunnable(BookMarkToggleRunnable bookMarkToggleRunnable) {
        this.task = bookMarkToggleRunnable;
    }

    @Override
    public void run() {
        task.listener.controller.getMarkRibbon().setVisibility(View.INVISIBLE);
        task.listener.controller.getSloganText().setVisibility(View.INVISIBLE);
        task.listener.controller.getSlogan().setVisibility(View.INVISIBLE);
    }
}
