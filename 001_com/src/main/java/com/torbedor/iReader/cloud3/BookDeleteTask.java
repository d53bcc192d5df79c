/*
 * Posts a list of book IDs to the cloud delete endpoint and reports the outcome to a
 * DeleteListener. delete() builds a CacheHttpClient, registers a handler that forwards events 0
 * and 5 with the original IDs and tag, then sends the form body; cancel() stops that client and
 * drops it.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import app.core.HttpEventListener;

/**
 * Sends a server-delete request for a batch of book IDs.
 */
public class BookDeleteTask {

    /**
     * Placed straight into the form body after "bookIds=", and also echoed back to the listener
     * with every result.
     */
    private String bookIds;
    private String tag;
    private CacheHttpClient httpClient;
    private DeleteListener listener;

    public BookDeleteTask(String bookIds, String tag) {
        this.bookIds = bookIds;
        this.tag = tag;
    }

    public void cancel() {
        if (httpClient != null) {
            httpClient.cancel();
        }
        httpClient = null;
    }

    public void delete(final DeleteListener listener) {
        // The callback reads this field rather than the parameter, so a second delete() call
        // before a reply arrives sends the first reply to the newer listener.
        this.listener = listener;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
        // With no IDs nothing is sent, and event 0 is reported at once.
        if (bookIds == null || bookIds.length() == 0) {
            if (listener != null) {
                listener.onResult(0, bookIds, tag);
            }
        } else {
            httpClient = new CacheHttpClient();
            httpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel task, int event, Object data) {
                    switch (event) {
                        case 0:
                            if (BookDeleteTask.this.listener != null) {
                                BookDeleteTask.this.listener.onResult(0, bookIds, tag);
                            }
                            break;

                        case 5:
                            if (BookDeleteTask.this.listener != null) {
                                BookDeleteTask.this.listener.onResult(5, bookIds, tag);
                            }
                            break;
                    }
                }
            });
            // Errors while building or sending the request are only logged, so the listener gets
            // no callback in that case.
            try {
                String url = URL.appendURLParam(URL.URL_CLOUD_DELBOOK);
                httpClient.postBytes(url, ("bookIds=" + bookIds).getBytes("UTF-8"));
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public interface DeleteListener {
        public void onResult(int evevt, String bookId, String tag);
    }

}
