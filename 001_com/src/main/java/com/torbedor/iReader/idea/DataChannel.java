package com.torbedor.iReader.idea;

import com.torbedor.net.HttpChannel;

import app.core.ResultHolder;

/** Listener of an HttpJsonLoader: the parsed result, errors and raw http events, on the main thread. */
public interface DataChannel<T> {
    void onHttpEvent(HttpChannel channel, int event, Object data);

    void onError(int code, String message);

    ResultHolder<T> onDataParsed(ResultHolder<T> result);

    void onDataAdded(ResultHolder<T> result);
}
