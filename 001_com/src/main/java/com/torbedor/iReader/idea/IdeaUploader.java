/*
 * Sends one book's idea additions and deletions to the server and reports the outcome on the main
 * thread. uploadNote wraps a single note in a BookNoteCollection entry, and deleteNote builds an
 * IdeaDeleteBody. Both turn the body into a JSON string and pass it to upload, which gzips the
 * UTF-8 bytes and posts them with a CacheHttpClient. The HTTP listener routes its events to
 * postSuccess or postFailure, which hand the callback to a main-looper Handler. When an early
 * guard returns or an exception occurs, the callback is never called.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import app.core.Annotation;
import app.core.BookNoteCollection;
import app.core.HttpEventListener;
import app.core.IdeaDeleteBody;
import app.core.StringUtil;

public class IdeaUploader {
    private BookItem   bookItem;
    /**
     * Bound to the main looper, so every callback invocation is queued onto the main thread rather
     * than run on the thread that delivers the HTTP event.
     */
    private Handler    handler;
    private final String tag = "IdeaUploader";

    public IdeaUploader(BookItem item) {
        this.bookItem = item;
        handler = new Handler(Looper.getMainLooper());
    }

    public interface UploadCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Skips ideas of type 1 and ideas with an empty remark, and invokes no callback in that case,
     * so callers must not wait on one.
     */
    public void uploadNote(Annotation idea, final UploadCallback callback) {
        // 想法类型为1或内容为空时, 不将想法上传到服务器
        if (idea.getIdeaType() == 1 || TextUtils.isEmpty(idea.remark)) {
            return;
        }

        BookNoteCollection.BookEntry params = new BookNoteCollection.BookEntry(bookItem);
        // The cast follows isPercent: a percent idea must be a PercentIdea and any other idea a
        // BookHighLight, or the cast throws ClassCastException.
        if (idea.isPercent()) {
            params.setScaleNote((PercentIdea) idea);
        } else {
            params.setNote((BookHighLight) idea);
        }

        BookNoteCollection bookNote = new BookNoteCollection();
        bookNote.setBook(params);

        String body = bookNote.getJSONObject().toString();
        String addNoteUrl = URL.appendURLParam(URL.URL_BACKUP);
        upload(body, addNoteUrl, callback);
    }

    /**
     * Builds the delete request from both the idea and the book. An empty remark returns without a
     * request or a callback.
     */
    public void deleteNote(Annotation idea, final UploadCallback callback) {
        // 内容为空时, 不向服务器发出删除请求
        if (TextUtils.isEmpty(idea.getRemark())) {
            return;
        }

        IdeaDeleteBody deleteBody = new IdeaDeleteBody(idea, bookItem);
        String body = deleteBody.getJSONObject().toString();
        String url = URL.appendURLParam(URL.URL_CLOUD_DEL);
        upload(body, url, callback);
    }

    private void upload(String body, String url, final UploadCallback callback) {
        // A book ID of 0 aborts the upload as well, again without calling the callback.
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(body) || bookItem.mBookID == 0) {
            return;
        }

        try {
            LOG.I(tag, body);
            byte[] src = body.getBytes("UTF-8");
            // The JSON is encoded as UTF-8 and then gzip-compressed, so the posted bytes are the
            // compressed form rather than the raw text.
            byte[] bytes = Zip.gZip(src);
            CacheHttpClient httpClient = new CacheHttpClient();
            httpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel task, int event, Object data) {
                    // Only event 6 maps to success and event 0 to failure; any other event is
                    // ignored and leaves the callback pending.
                    switch (event) {
                        case 6:
                            postSuccess(callback);
                            break;
                        case 0:
                            postFailure(callback);
                            break;
                    }
                }
            });
            httpClient.postBytesIdentity(url, bytes);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * A null callback means the caller wants no result, so nothing is posted.
     */
    private void postFailure(final UploadCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }

    private void postSuccess(final UploadCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
