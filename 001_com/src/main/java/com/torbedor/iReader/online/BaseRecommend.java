/*
 * Shared state for recommendation fetchers. It holds the request URL given to the constructor and
 * a listener that receives the book file path on success or on error. It also holds the save path
 * and book file, which a subclass fills in during update().
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.read.Book.BookItem;

import app.core.HttpEventListener;

public abstract class BaseRecommend {
    public String url;  // 获取推荐书籍的url
    public RecommendListener listener;
    public String savePath;
    public String bookFile;
    public BaseRecommend(String urlStr) {
        this.url = urlStr;
    }

    public void setListener(RecommendListener listener) {
        this.listener = listener;
    }

    public abstract void update(BookItem book, String saveFile, int zipVersion);

    public HttpEventListener httpListener;

    public static interface RecommendListener {
        void onSuccess(String bookFile);

        void onError(String bookFile);
    }
}
