/*
 * Single-method check that answers true or false for a given WebView.
 */
package app.core;

import android.webkit.WebView;

public interface WebViewPredicate {

    boolean test(WebView webView);
}
