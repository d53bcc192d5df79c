package app.core;

import android.webkit.WebView;

import java.util.Set;

/**
 * Interface for handling WebView events in the application.
 * Implement this interface to receive callbacks for various WebView lifecycle events
 * and user interactions.
 */
public interface WebViewListener {
    /**
     * Receives the WebView and the URL of the page that is starting. No method here has a default
     * body, so every implementer must define all of them.
     */
    void onPageStarted(WebView view, String url);

    /**
     * Called when the visibility of a WebView changes.
     * @param webView The WebView whose visibility changed.
     * @param url The URL of the page in the WebView.
     * @param visible True if the WebView is now visible, false if it's hidden.
     */
    void onVisibilityChanged(WebView webView, String url, boolean visible);

    /**
     * Called when the progress of the WebView changes.
     * @param view The WebView whose progress changed.
     * @param newProgress The new progress value.
     */
    void onProgressChanged(WebView view, int newProgress);

    /**
     * Called when the title of a WebView is received.
     * @param view The WebView whose title was received.
     * @param title The new title.
     */
    void onTitleReceived(WebView view, String title);

    /**
     * Called when a set of URLs is received.
     * @param view The WebView that loaded the URLs.
     * @param urlSet A set of URLs.
     */
    void onUrlSetReceived(WebView view, Set<String> urlSet);

    /**
     * Called when a page has finished loading.
     * @param webView The WebView that finished loading.
     */
    void onPageEnd(WebView webView);

    /**
     * Called when a redirect occurs.
     * @param webView The WebView that is redirecting.
     * @param url The destination URL of the redirect.
     * @param isUserGesture True if the redirect was initiated by a user gesture.
     */
    void onRedirect(WebView webView, String url, boolean isUserGesture);

    /**
     * Called when a dialog is shown.
     * @param view The WebView that triggered the dialog.
     * @param url The URL called during the execution.
     * @param type The type of the dialog.
     * @param content The content of the dialog.
     * @param server The URL of the dialog response.
     */
    void onDialogShown(WebView view, String url, String type, String content, String server);

    /**
     * Called when a prompt is shown.
     * @param view The WebView that triggered the prompt.
     * @param url The URL that called the prompt.
     * @param type The type of the prompt.
     * @param eventName The name of the event.
     */
    void onPromptShown(WebView view, String url, int type, String eventName);

    /**
     * Whether JavaScript from the given WebView should be intercepted.
     *
     * @param webView the WebView to check
     */
    boolean shouldInterceptJs(WebView webView);


    /**
     * The JavaScript-bridge error and the fetch error arrive as ReservedHolder and ReservedStub
     * objects rather than as message strings.
     */
    void handleJSBError(WebView webView, ReservedHolder jsError);
    void handleFetchError(WebView webView, ReservedStub fetchError);


    /**
     * Called when an event is recorded.
     * @param webView The WebView that recorded the event.
     * @param action The action type of the event.
     * @param message The message associated with the event.
     * @param label The label of the event.
     * @param type The type of the event.
     * @param val The value associated with the event.
     */
    void onEventRecorded(WebView webView, String action, String message, String label, String type, String val);

    /**
     * Called when a page reports an error.
     * @param view The WebView that reported the error.
     * @param url The URL of the page that reported the error.
     */
    void onPageError(WebView view, String url);

    /**
     * cover webpage processing
     * @param webView The WebView that is covering webpage
     * @param url The URL of the page that webview to be covered
     * @param nativeOff The native switch
     * @param webVersion The webPage version
     */
    void cover(WebView webView, String url, String nativeOff, String webVersion);

    /**
     * Called when a report is generated.
     * @param view The WebView that triggered the report.
     */
    void report(WebView view);

    /**
     * Called when a report is reported directly.
     * @param view The WebView that reported the event.
     * @param initialUrl The initial report message.
     * @param message The additional report data.
     */
    void reportDirectly(WebView view, String initialUrl, String message);

    /**
     * Called when a download is requested by the WebView.
     * @param webView The WebView that requested the download.
     * @param url The URL of the file to be downloaded.
     * @param userAgent The user agent string.
     */
    void onDownloadRequested(WebView webView, String url, String userAgent, String contentDisposition, String mimeType);

    /**
     * Called when the WebView is about to be destroyed.
     * @param webView The WebView that is being destroyed.
     */
    void onPageDestroyed(WebView webView);
    /**
     * Unlike onPageEnd, this receives the URL as well as the WebView.
     */
    void onUrlLoaded(WebView webView, String url);
}
