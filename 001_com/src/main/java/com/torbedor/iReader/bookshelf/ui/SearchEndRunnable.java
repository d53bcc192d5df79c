package com.torbedor.iReader.bookshelf.ui;

import android.view.View;

class SearchEndRunnable implements Runnable {
    public final SearchAnimListener outer;

    public SearchEndRunnable(SearchAnimListener listener) {
        this.outer = listener;
    }

    @Override
    public void run() {
        // INVISIBLE: the bar stays in layout but is hidden. Otherwise the action callback is
        // restored.
        if (this.outer.hideOnly) {
            BookShelfFragment.getBottomEditLayout(this.outer.fragment).setVisibility(View.INVISIBLE);
        } else {
            BookShelfFragment.setActionCallback(this.outer.fragment, this.outer.listener);
        }

    }
}
