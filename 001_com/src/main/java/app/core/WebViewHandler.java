/*
 * Callback that receives a web view, an integer status and a payload, alongside four action
 * constants numbered 1 to 4.
 */
package app.core;

import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;

public interface WebViewHandler {

    int ACTION_ONE = 1;
    int ACTION_TWO = 2;
    int ACTION_THREE = 3;
    int ACTION_FOUR = 4;

    void onWebViewEvent(WindowWebView webView, int status, Object data);
}
