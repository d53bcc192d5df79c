/*
 * Installs a freshly fetched pool on the UI thread. It stamps the fetch time, clears earlier picks
 * and replaces the pool, then passes the new pool to the caller's callback, marked as not cached.
 */
package com.torbedor.iReader.appWidget;

import android.os.SystemClock;

import java.util.List;

class RecommendPublishTask implements Runnable {

    public final RecommendFetchListener listener;
    public final List books;

    public RecommendPublishTask(RecommendFetchListener listener, List books) {
        this.listener = listener;
        this.books = books;
    }

    @Override
    public void run() {
        RecommendBooksProvider.setLastFetchTime(listener.provider, SystemClock.elapsedRealtime());
        // Clearing makes the next getRecommend redraw from the new pool instead of reusing picks
        // from the old one.
        RecommendBooksProvider.getRecommendedBooks(listener.provider).clear();
        RecommendBooksProvider.setBooks(listener.provider, books);
        // The callback is optional; when present it is told the result is not from cache.
        if (listener.callback != null) {
            listener.callback.onResult(RecommendBooksProvider.getBooks(listener.provider), false);
        }
    }
}
