package com.torbedor.iReader.cache.base;

import com.torbedor.net.httpCache.PageCacheEntry;

/**
 * Encapsulates a parsed response for delivery.
 * 
 * @param <T>
 *            Parsed type of this response
 */
public class Response<T> {
    /** Callback interface for delivering parsed responses. */
    public interface Listener<T> {
        /** Called when a response is received. */
        public void onResponse(T response);
    }

    /** Callback interface for delivering error responses. */
    public interface ErrorListener {
        /** Called when an error has occurred. */
        public void onErrorResponse(ErrorVolley error);
    }

    /** Returns a successful response containing the parsed result. */
    public static <T> Response<T> success(T result, PageCacheEntry cacheEntry) {
        return new Response<T>(result, cacheEntry);
    }

    /**
     * Builds a failed response; result and cacheEntry are null.
     */
    public static <T> Response<T> error(ErrorVolley error) {
        return new Response<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** Cache metadata for this response, or null in the case of error. */
    public final PageCacheEntry cacheEntry;
    /** Detailed error information, or null on success. */
    public final ErrorVolley error;
    /**
     * Defaults to false and, unlike the other fields, can be changed after construction.
     */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success depends only on error being null, so a success with a null result still counts
        // as successful.
        return error == null;
    }

    public Response(T result, PageCacheEntry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    public Response(ErrorVolley error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
