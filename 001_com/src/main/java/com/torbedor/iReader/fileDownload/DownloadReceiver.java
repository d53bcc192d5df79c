/*
 * Singleton broadcast receiver for eight download-state actions, forwarding each to two consumers.
 * One is a BookDownloadStatusCallback, which gets JSON status objects for book downloads. The
 * other is a weakly held CustomWebView, reached through ProtocolHandler. register and unregister
 * act on the static instance, so getIntance must have been called first. Access to the callback is
 * synchronized, and progress callbacks are thinned using a shared timestamp, while the web view
 * receives every event.
 */
package com.torbedor.iReader.fileDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.core.StringUtil;
import app.core.BookDownloadStatusCallback;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Created lazily by getIntance; register and unregister pass this field to the context, not
     * this.
     */
    private static DownloadReceiver instance;
    /**
     * Held weakly so this static singleton does not keep a web view alive; once it is cleared, web
     * events are dropped silently.
     */
    private  WeakReference<CustomWebView> webViewRef = null;
    private  BookDownloadStatusCallback callback;

    /**
     * Uptime of the last progress event passed to the callback. It starts at 0, so the first
     * Change event is forwarded once uptime exceeds 500 ms.
     */
    public long lastProgressTime;

    private synchronized BookDownloadStatusCallback getIBookDownloadStatusCallback() {
        return callback;
    }

    public synchronized void setIBookDownloadStatusCallback(BookDownloadStatusCallback callback) {
        this.callback=callback;
    }

    private DownloadReceiver() {
    }

    /**
     * The inner check returns an instance another thread created while this one waited for the
     * class lock.
     */
    public static final DownloadReceiver getIntance() {
        if (instance == null) {
            synchronized (DownloadReceiver.class) {
                if (instance != null) {
                    return instance;
                }
                instance = new DownloadReceiver();

            }
        }
        return instance;
    }

    // 开始接受广播
    public final void register(Context context) {
        try {
            // Only senders holding CONSTANT.PERMISSION_BROADCAST are delivered to; registration
            // errors are logged and swallowed.
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.torbedor.iReader.download.Wait");
            localIntentFilter.addAction("com.torbedor.iReader.download.Start");
            localIntentFilter.addAction("com.torbedor.iReader.download.Pause");
            localIntentFilter.addAction("com.torbedor.iReader.download.Error");
            localIntentFilter
                    .addAction("com.torbedor.iReader.download.Finish");
            localIntentFilter.addAction("com.torbedor.iReader.download.Cancel");
            localIntentFilter.addAction("com.torbedor.iReader.download.Change");
            localIntentFilter.addAction("com.torbedor.iReader.download.Install");
            context.registerReceiver(instance, localIntentFilter,
                    CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public final void unregister(Context context) {
        // Android throws IllegalArgumentException for a receiver that was never registered; here
        // it is only logged.
        if (instance == null) {
            return;
        }
        try {
            context.unregisterReceiver(instance);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    
    /**
     * Replaces any earlier target, so only the latest web view receives events.
     */
    public void setWebView(CustomWebView webView) {
        webViewRef = new WeakReference<CustomWebView>(webView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callback path needs a callback and extras, while the web view path below runs
        // whether or not a callback is set.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (StringUtil.isEmpty(action)) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (getIBookDownloadStatusCallback() != null && bundle != null) {
            handleDownloadEvent(action, bundle);
        }

        // Install events are routed by package name alone and need no bundle; all other actions
        // require extras.
        if (action.equals("com.torbedor.iReader.download.Install")) {
            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }
            String packageName = intent.getStringExtra("packageName");
            if (StringUtil.isEmpty(packageName)) {
                return;
            }
            ProtocolHandler.downloadHandler.notifyInstalled(webViewRef.get(), packageName);

        } else {
            if (bundle == null) {
                return;
            }
            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }
            ProtocolHandler.dispatchWebDownload(webViewRef.get(), action, bundle);
        }
    }

    /**
     * Only book downloads, marked by a non-zero "bookid" extra, reach the callback. The object is
     * {"bookId":id,"status":...}, with "data" holding the percent for Change.
     */
    private synchronized void handleDownloadEvent(String action, Bundle bundle) {
        int bookId = bundle.getInt("bookid",0);

        if (bookId ==0){
            return;
        }
        if (!StringUtil.isEmpty(action)) {
            JSONObject object = new JSONObject();
            try {
                object.put("bookId", bookId);
                if (action.equals("com.torbedor.iReader.download.Wait")) {
                    object.put("status", "download_wait");
                } else if (action.equals("com.torbedor.iReader.download.Start")) {
                    object.put("status", "download_start");
                } else if (action.equals("com.torbedor.iReader.download.Cancel")) {
                    object.put("status", "download_cancel");
                } else if (action.equals("com.torbedor.iReader.download.Change")) {
                    float percent = bundle.getFloat("percent", 0);
                    object.put("status", "download_change");
                    object.put("data", percent);

                    // 进度通知最多每500毫秒一次
                    long currentTime = SystemClock.uptimeMillis();
                    // With lastProgressTime at 10000, an update at 10400 is dropped, and one at
                    // 10501 is forwarded and becomes the new mark. Other actions are never
                    // throttled.
                    if (currentTime <= lastProgressTime + 500) {
                        return;
                    }

                    lastProgressTime=currentTime;

                } else if (action.equals("com.torbedor.iReader.download.Error")) {
                    object.put("status", "download_error");
                } else if (action.equals("com.torbedor.iReader.download.Finish")) {
                    object.put("status", "download_finish");
                } else if (action.equals("com.torbedor.iReader.download.Pause")) {
                    object.put("status", "download_pause");
                }
                // Read again because the callback may have been cleared between the check in
                // onReceive and taking this lock.
                BookDownloadStatusCallback callback = getIBookDownloadStatusCallback();
                if (callback != null) {
                    callback.onDownloadStatus(object);
                }

            } catch (Exception e) {

            }

        }
    }

}
