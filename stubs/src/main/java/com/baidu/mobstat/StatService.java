// Stand-in for the Baidu statistics SDK (com.baidu.mobstat.StatService): accepts calls and records them in the log, sends nothing.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public final class StatService {
    private static final String TAG = "StatService";
    private static final Map<String, Long> started = new HashMap<>();

    private StatService() {
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
        record("channel " + channel);
    }

    public static void autoTrace(Context context, boolean autoTracePage, boolean autoTraceFragment) {
        record("autoTrace " + autoTracePage + " " + autoTraceFragment);
    }

    public static void onPageStart(Context context, String pageName) {
        start("page:" + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        record("page " + pageName + " " + end("page:" + pageName) + "ms");
    }

    public static void onEvent(Context context, String eventId, String label, int acc, Map<String, String> attributes) {
        record("event " + eventId + " " + label + " x" + acc + " " + attributes);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        start("event:" + eventId + ":" + label);
    }

    public static void onEventEnd(Context context, String eventId, String label, Map<String, String> attributes) {
        record("event " + eventId + " " + label + " " + end("event:" + eventId + ":" + label) + "ms " + attributes);
    }

    public static void onEventDuration(Context context, String eventId, String label, long duration, Map<String, String> attributes) {
        record("event " + eventId + " " + label + " " + duration + "ms " + attributes);
    }

    public static void bindJSInterface(Context context, WebView webView, WebViewClient client) {
        record("bindJSInterface " + (webView != null ? webView.getClass().getSimpleName() : null));
    }

    private static synchronized void start(String key) {
        started.put(key, System.currentTimeMillis());
    }

    private static synchronized long end(String key) {
        Long begin = started.remove(key);
        return begin == null ? 0 : System.currentTimeMillis() - begin;
    }

    private static void record(String entry) {
        Log.d(TAG, entry);
    }
}
