/*
 * Issues a GET through CacheHttpClient and turns its events into a ResponseBean with the response
 * text and elapsed time, or a DiagnoseException. The Callback is called before the
 * FinishedListener, and both are called from the HTTP event callback.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.text.TextUtils;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import app.core.HttpEventListener;
import app.core.ResponseBean;

public class HttpDiagnoseTask extends DiagnoseTask<ResponseBean> {

    private CacheHttpClient httpClient;

    private long            startTime;
    private long            endTime;

    public HttpDiagnoseTask(Callback<ResponseBean> listener, String address) {
        super(listener, address);
    }

    @Override
    public void start() {
        // Empty address: the failure is reported and the queue is told, and no client is created,
        // so cancel later does nothing.
        if (TextUtils.isEmpty(address)) {
            if (listener != null) {
                listener.onFailure(new DiagnoseException("地址不能为空"));
            }
            if (finishedListener != null) {
                finishedListener.onFinished();
            }
            return;
        }

        httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int what, Object obj) {
                switch (what) {
                    // response received
                    case 5:
                        endTime = System.currentTimeMillis();
                        // A response event with a null body returns here, so neither the Callback
                        // nor the FinishedListener is called.
                        if (obj == null)
                            return;
                        String response = (String) obj;
                        ResponseBean http = new ResponseBean();
                        http.setResponse(response);
                        // Elapsed time from just before get2 until the response event.
                        http.setTime(endTime - startTime);

                        if (listener != null) {
                            listener.onSuccess(http);
                        }

                        if (finishedListener != null) {
                            finishedListener.onFinished();
                        }
                        break;
                    // request failed
                    case 0:
                        endTime = System.currentTimeMillis();
                        if (listener != null) {
                            listener.onFailure(new DiagnoseException("请求失败", endTime - startTime));
                        }
                        if (finishedListener != null) {
                            finishedListener.onFinished();
                        }
                        break;
                }
            }
        });
        // Taken after the event listener is attached and just before the request goes out, so the
        // time measures only the request.
        startTime = System.currentTimeMillis();
        httpClient.get2(address);
    }

    @Override
    public void cancel() {
        // httpClient is null until start gets past the address check.
        if (httpClient != null) {
            httpClient.cancel();
            if (finishedListener != null) {
                finishedListener.onCancelled();
            }
        }
    }
}
