/*
 * Implements WebViewListener with bodies that do nothing, so it can be passed wherever a listener
 * is required but no reaction is wanted. The only method with a result, shouldInterceptJs, always
 * returns false. Every other callback ignores its arguments and returns at once.
 */
package app.core;

import android.webkit.WebView;

import java.util.Set;

/**
 * Has no instance fields, so one object can serve any number of web views; no call leaves state
 * behind for a later one.
 */
public class NoOpWebViewClient implements WebViewListener {
    public static volatile NoOpWebViewClient instance;

    @Override
    public void onPageStarted(WebView webView, String pageUrl) {
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
    }

    @Override
    public void onTitleReceived(WebView webView, String pageTitle) {
    }

    /**
     * Answers false for every web view, so a caller asking it never gets a request to intercept
     * scripts.
     */
    @Override
    public boolean shouldInterceptJs(WebView webView) {
        return false;
    }

    @Override
    public void cover(WebView webView, String jsData, String pageUrl, String override) {
    }

    @Override
    public void onVisibilityChanged(WebView webView, String contentId, boolean visible) {
    }

    @Override
    public void onUrlLoaded(WebView webView, String pageUrl) {
    }

    @Override
    public void onDownloadRequested(WebView webView, String url, String userAgent, String contentDisposition, String mime) {
    }

    @Override
    public void onPageError(WebView webView, String errorUrl) {
    }

    @Override
    public void onRedirect(WebView webView, String url, boolean isLoading) {
    }

    /**
     * Fetch errors and the JSB errors below are accepted and dropped; nothing is logged or
     * rethrown.
     */
    @Override
    public void handleFetchError(WebView webView, FetchErrorInfo errorEvent) {
    }

    @Override
    public void handleJSBError(WebView webView, JsbErrorInfo errorEvent) {
    }

    @Override
    public void onEventRecorded(WebView webView, String eventId, String extra, String cache, String diskCache, String memoryCache) {
    }

    @Override
    public void onPromptShown(WebView webView, String url, int layoutId, String pageUrl) {
    }

    @Override
    public void onUrlsCollected(WebView webView, Set<String> urls) {
    }

    @Override
    public void onDialogShown(WebView webView, String message, String force, String url, String jsResult) {
    }

    @Override
    public void onPageEnd(WebView webView) {
    }

    /**
     * Neither this nor reportDirectly sends anything, whatever lifecycle state is passed.
     */
    @Override
    public void report(WebView webView) {
    }

    @Override
    public void reportDirectly(WebView w, String e, String lifecycleState) {
    }

    @Override
    public void onViewReleased(WebView webView) {
    }
}
