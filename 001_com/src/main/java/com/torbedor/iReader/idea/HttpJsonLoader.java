/*
 * Turns a JSON HTTP reply into a typed result that is delivered on the main thread. The
 * constructor registers one internal listener with the CacheHttpClient base. For event 5 carrying
 * a String, it reads code and msg. On code 0 it passes the body string to the subclass's
 * parseResponse, lets the DataChannel rewrite the ResultHolder through onDataParsed, and then
 * posts onDataAdded. A nonzero code, a JSON error or event 0 becomes onError, and any other event
 * passes through as onHttpEvent. Set the DataChannel before starting a request, because events
 * that arrive while none is set are dropped.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.ResultHolder;

/**
 * 网络数据加载类.
 * 服务器下发的是JSONObject, code为0时本类将body交给 {@link #parseResponse(String)} 解析成T并封装成ResultHolder<T>,
 * 经 {@link #transformResult(ResultHolder)} 交给监听器转换后在主线程回调.
 */
public abstract class HttpJsonLoader<T> extends CacheHttpClient
{
    private static final String CHANNEL_TAG = "HttpJsonChannel";
    /**
     * The thread that raises HTTP events and the main thread both use this field: each notify
     * method checks it before posting, and the posted Runnable reads it again when it runs.
     */
    private DataChannel<T> listener;
    private Handler mainHandler;

    public HttpJsonLoader()
    {
        // Bound to the main Looper, so every DataChannel callback runs on the UI thread, whichever
        // thread raised the HTTP event.
        mainHandler = new Handler(Looper.getMainLooper());
        super.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpChannel connection, int eventCode, Object msg)
            {
                if (listener == null)
                {
                    return; // 上层没有 设置listener
                }

                // 收包完成, 回包为json字符串
                if (5 == eventCode && msg instanceof String)
                {
                    try
                    {
                        JSONObject json = new JSONObject((String) msg);
                        // 读取通信状态码
                        int resultCode = json.getInt("code");
                        // getInt and getString throw JSONException when code or msg is missing, so
                        // such a reply ends in the catch below instead of producing a result.
                        String resultMsg = json.getString("msg");

                        if (resultCode == 0)
                        {
                            // 获取实际返回的body字段
                            String body = json.getString("body");

                            ResultHolder<T> result = new ResultHolder<T>();
                            result.code = resultCode;
                            result.message = resultMsg;
                            // parseResponse may also throw JSONException, which takes the same
                            // -9999 error path.
                            result.value = parseResponse(body);
                            // onDataParsed runs directly on the thread that raised the event, not
                            // through mainHandler; only onDataAdded is posted.
                            notifyResult(transformResult(result));
                        } else
                        {
                            // 透传状态码
                            notifyError(resultCode, resultMsg);
                        }
                    } catch (JSONException e)
                    {
                        // The error text is the prefix followed directly by the exception message,
                        // with no separator between them.
                        notifyError(-9999, "invalid json" + e.getMessage());
                        e.getMessage();
                    }
                } else if (eventCode == 0)
                {
                    // Event 0 carries no server code, so the event code itself, 0, is passed on as
                    // the error code.
                    notifyError(eventCode, "EVENT_ON_ERROR");
                } else
                {
                    // 其他事件透传给上层
                    notifyHttpEvent(connection, eventCode, msg);
                }
            }
        });
    }

    /**
     * 将body字段解析成实体
     *
     * @param response body字段的字符串
     * @throws JSONException
     */
    public abstract T parseResponse(String response) throws JSONException;

    /**
     * 交给监听器转换结果, 没有监听器时返回null.
     */
    private ResultHolder<T> transformResult(ResultHolder<T> result)
    {
        return listener != null ? (result = listener.onDataParsed(result)) : null;
    }

    private void notifyResult(final ResultHolder<T> result)
    {
        if (listener == null)
        {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onDataAdded(result);
            }
        });
    }

    private void notifyHttpEvent(final HttpChannel connection, final int eventCode, final Object msg)
    {
        if (listener == null)
        {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onHttpEvent(connection, eventCode, msg);
            }
        });
    }

    private void notifyError(final int code, final String message)
    {
        if (listener == null)
        {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onError(code, message);
            }
        });
    }

    @Override
    public void get2(String url)
    {
        // A null or empty URL is ignored: no request starts and the DataChannel gets no callback
        // at all.
        if (!TextUtils.isEmpty(url))
        {
            super.get2(url);
        }
    }

    @Override
    public void postBytes(String url, byte[] data)
    {
        if (!TextUtils.isEmpty(url))
        {
            super.postBytes(url, data);
        }
    }

    public void setOnHttpJsonEventListener(DataChannel<T> eventListener)
    {
        this.listener = eventListener;
    }
}
