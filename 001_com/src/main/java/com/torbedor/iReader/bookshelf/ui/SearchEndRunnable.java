package com.torbedor.iReader.bookshelf.ui;

class SearchEndRunnable implements Runnable {
    public final SearchAnimListener outer;

    public SearchEndRunnable(SearchAnimListener listener) {
        this.outer = listener;
    }

    @Override
    public void run() {
        // 4 is View.INVISIBLE: the bar stays in layout but is hidden. Otherwise the action
        // callback is restored.
        if (this.outer.show) {
            BookShelfFragment.getBottomEditLayout(this.outer.fragment).setVisibility(4);
        } else {
            BookShelfFragment.setActionCallback(this.outer.fragment, this.outer.listener);
        }

    }
}
