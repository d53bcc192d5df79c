/*
 * Contract for server handlers: canHandle filters by request URI, and handle writes the full
 * response.
 */
package com.torbedor.iReader.wifi.liteserver;

import app.core.HttpConnection;

public interface RequestHandler {
    public abstract boolean canHandle(String url);
    public abstract void handle(String url, HttpConnection connection) throws Exception;
}
