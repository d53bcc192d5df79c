/*
 * Base for request handlers: subclasses build an ApiResult in handle, reuse the shared success
 * code and message, and post UI work through a main-looper Handler.
 */
package com.torbedor.iReader.wifi.action;

import android.os.Handler;
import android.os.Looper;

import app.core.ApiResult;
import app.core.HttpConnection;

public abstract class AbsAction {
    
    public int successCode = 0;
    public String successMessage = "success";
    public Handler handler;

    public AbsAction() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 抽象方法，子类进行各自逻辑执行
     */
    public abstract ApiResult handle(String httpConnection, HttpConnection httpCon) throws Exception;
    
}
