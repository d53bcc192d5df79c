package app.core;

/**
 * Receives the result of a fetch that may be answered from the cache first and then from the
 * network (fromCache tells the two apart). Util.onFetchSuccess/onFetchFail post to the main thread.
 */
public interface FetchCallback<T> {
    void onSuccess(T data, boolean fromCache);

    void onFailure(int code, String msg);
}
