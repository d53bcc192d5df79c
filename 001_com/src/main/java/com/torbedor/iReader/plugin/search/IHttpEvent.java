package com.torbedor.iReader.plugin.search;

/** Result of a plugin's http request: the body on success, or an error code and message. */
public interface IHttpEvent {
    void onHttpEventSuccess(Object msg);

    void onHttpEventError(int code, String msg);
}
