/*
 * Asks the server to delete a reserved book by posting its bookId and isbn as a form body, and
 * forwards events 0 and 5 with the bookId and tag to a DeleteListener. cancel() stops the pending
 * client and drops it.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import app.core.HttpEventListener;

public class ReserveDeleteTask {

    private String bookId;
    private String tag;
    private CacheHttpClient httpClient;
    private DeleteListener listener;
    private String isbn;

    public ReserveDeleteTask( String bookId, String isbn, String tag) {
        this.bookId = bookId;
        this.isbn = isbn;
        this.tag = tag;
    }

    public void cancel() {
        if (httpClient != null) {
            httpClient.cancel();
        }
        httpClient = null;
    }

    public void delete(final DeleteListener listener) {
        // The callback reads this field, not the parameter, so a second delete() call before a
        // reply sends the first reply to the newer listener.
        this.listener = listener;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookId);

        // A null or empty bookId skips the request and reports event 0 at once, whatever isbn
        // holds.
        if (bookId == null || bookId.length() == 0) {
            if (listener != null) {
                listener.onResult(0, bookId, tag);
            }
        } else {
            httpClient = new CacheHttpClient();
            httpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel task, int event, Object data) {
                    switch (event) {
                        case 0:
                            if (ReserveDeleteTask.this.listener != null) {
                                ReserveDeleteTask.this.listener.onResult(0, bookId, tag);
                            }
                            break;

                        case 5:
                            if (ReserveDeleteTask.this.listener != null) {
                                ReserveDeleteTask.this.listener.onResult(5, bookId, tag);
                            }
                            break;
                    }
                }
            });
            // The body is bookId=<id>&isbn=<isbn> with both values appended as they are; errors
            // while sending are only logged and no result is reported.
            try {
                String url = URL.appendURLParam(URL.URL_CLOUD_DELRESERVE);
                StringBuffer postData = new StringBuffer();
                postData.append("bookId=" + bookId);
                postData.append("&isbn=" + isbn);
                httpClient.postBytes(url, postData.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public interface DeleteListener {
        void onResult(int evevt, String bookId, String tag);
    }

}
