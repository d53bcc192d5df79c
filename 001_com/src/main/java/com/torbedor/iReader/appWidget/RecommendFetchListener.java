/*
 * Handles events for one recommendation request. Event 5 carries the response text, which is
 * parsed by the provider. A non-empty result is saved as JSON under the preferences key
 * BooksAppWidgetDataSource falls back to, and a RecommendPublishTask is posted to install it on
 * the UI thread. Events 0 and 5 both release the loading flag so a later loadRecommend can start a
 * new request.
 */
package com.torbedor.iReader.appWidget;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

import app.core.ShelfBookHolder;
import app.core.ErrorReporter;

class RecommendFetchListener implements PluginRely.IPluginHttpListener {
    public final RecommendBooksProvider provider;
    public final ErrorReporter callback;

    public RecommendFetchListener(RecommendBooksProvider provider, ErrorReporter callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public <T> void onHttpEvent(int eventType, Object param, Object... obj) {
        switch (eventType) {
            case 0:
                // Releases the flag without parsing anything.
                RecommendBooksProvider.getLoadingCount(provider).decrementAndGet();
                break;
            case 5:
                List<ShelfBookHolder> books = RecommendBooksProvider.parseBooksOf(provider, String.valueOf(param));
                if (books != null && books.size() > 0) {
                    // Stored before the UI-thread install, so the preferences fallback sees the
                    // new books even if the pool is not yet replaced.
                    SPHelperTemp.getInstance().setString("books_app_widget_books", JSON.toJSONString(books));
                    PluginRely.runOnUiThread(new RecommendPublishTask(this, books));
                }
                // Released after posting; the task may still be pending when a new request starts.
                RecommendBooksProvider.getLoadingCount(provider).decrementAndGet();
                break;
        }
    }
}
