/*
 * Receives the result of fetching the user's book lists and hands it to the UI. On success it
 * posts a BookListShowTask carrying itself and the fetched entry to the application handler; on
 * error it hides the progress dialog and shows the message as a toast. Its public fields keep the
 * request's context, book ids, checked flag and callback for that task and its dialog listener.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.os.Handler;

import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;

import app.core.CacheEntry;
import app.core.AddToBookListCallback;

public final class BookListFetchCallback implements BookListSearchManager.FetchMyBookListCallback {

    public final Context context;
    public final String[] bookIds;
    public final boolean selectable;
    public final AddToBookListCallback callback;

    public BookListFetchCallback(Context context, String[] bookIds, boolean defaultChecked, AddToBookListCallback callback) {
        this.context = context;
        this.bookIds = bookIds;
        this.selectable = defaultChecked;
        this.callback = callback;
    }

    @Override
    public void onFetchMyBookListSuccess(CacheEntry<BookListChannelItemBean[]> details) {
        IreaderApplication.getInstance().getHandler().post(new BookListShowTask(this, details));
    }


    @Override
    public void onFetchMyBookListError(int errorCode, final String msg) {
        // A Handler on the main looper makes the dialog and toast calls run on the UI thread.
        Handler handler = new Handler(APP.getAppContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                APP.hideProgressDialog();
                APP.showToast(msg);
            }
        });
    }
}
