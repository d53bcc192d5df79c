package com.torbedor.iReader.online.ui;

/** Receives page events (start, title, finish, error ...) of a CustomWebView. */
public interface OnWebViewEventListener {
    void onWebViewEvent(CustomWebView view, int type, Object data);
}
