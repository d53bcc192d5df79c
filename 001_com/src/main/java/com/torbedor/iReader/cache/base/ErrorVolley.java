/*
 * Checked exception that can carry the network response behind a failure and a cache key; Response
 * carries it to error listeners.
 */
package com.torbedor.iReader.cache.base;

/**
 * Exception style class encapsulating Volley errors
 */
@SuppressWarnings("serial")
public class ErrorVolley extends Exception {
    /**
     * Starts empty and no constructor sets it, so callers assign it after construction.
     */
    public String mCacheKey="";
    /**
     * Null unless built with a NetworkResponse; check before use.
     */
    public final NetworkResponse networkResponse;
    public ErrorVolley() {
        networkResponse = null;
    }
    public ErrorVolley(NetworkResponse response) {
        networkResponse = response;
    }

    public ErrorVolley(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public ErrorVolley(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    public ErrorVolley(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
