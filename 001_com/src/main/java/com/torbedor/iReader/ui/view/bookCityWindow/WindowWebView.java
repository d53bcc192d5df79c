/*
 * Web view embedded in the window, with JavaScript on and a bridge object exposed to pages as
 * TorbeDorJS. Page events go to one optional WebViewHandler as codes: 2 with the received title, 3
 * when a page finishes, 4 on a load error. Links marked launch=outside or on another host open in
 * the external browser; the rest load here through the overridden loadUrl, which upgrades to HTTPS
 * and replaces the host with a resolved IP.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.read.edu.R;
import com.torbedor.net.NetworkClient;

import app.core.WebViewHandler;
import app.core.UrlSchemeUpgrader;

public class WindowWebView extends AbsDownloadWebView {

	/**
	 * Static accessor used by the client callbacks; it returns null until setmIWbViewProgListener
	 * is called.
	 */
	public static WebViewHandler getWebViewHandler(WindowWebView windowWebView) {
		return windowWebView.progressListener;
	}

	private WebViewHandler progressListener;

	

	public WindowWebView(Context context) {
		super(context);
		initWebView();
	}

	public WindowWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	private void initWebView() {
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		addJavascriptInterface(new JavascriptAction(this), "TorbeDorJS");
		Util.fixWebView(this);
		setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (getWebViewHandler(WindowWebView.this) != null) {
					getWebViewHandler(WindowWebView.this).onWebViewEvent(WindowWebView.this,
							3, "");
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (getWebViewHandler(WindowWebView.this) != null) {
					getWebViewHandler(WindowWebView.this).onWebViewEvent(WindowWebView.this,
							4, "");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// Lowercasing makes the launch=outside check case-insensitive.
					if (url.toLowerCase().contains("launch=outside") || !NetworkClient.isOwnHost(Uri.parse(url).getHost())) {
						APP.openURLByBrowser(url);
						return true;
					}
				} catch (Exception e) {
					APP.showToast(APP.getString(R.string.need_web_browser));
					return true;
				}
				// When view is this web view, the call goes through the overridden loadUrl, so
				// in-page navigation also gets the HTTPS and DNS rewriting.
				view.loadUrl(url);
				return true;
			}
		});

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (getWebViewHandler(WindowWebView.this) != null) {
					getWebViewHandler(WindowWebView.this).onWebViewEvent(WindowWebView.this,
							2, title);
				}
				super.onReceivedTitle(view, title);
			}
		});

	}

	@Override
	public void loadUrl(String url) {
		String reUrl = UrlSchemeUpgrader.upgradeToHttps(url);
		// The host is replaced in the already upgraded URL, so the scheme change comes first.
		reUrl = DnsManager.getInstance().replaceHostWithResolvedIp(reUrl);
		super.loadUrl(reUrl);
	}

	public void setSize(int size) {
		RelativeLayout.LayoutParams layoutRules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Anchors the view to the parent's bottom so it rises from there.
		layoutRules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		switch (size) {
		case 1:
			// Example: with a display height of 1920, size 1 gives 480, size 2 gives 5760 / 7 =
			// 822 after integer division, and size 3 or any other value gives 1200.
			layoutRules.height = DeviceInfor.DisplayHeight() * 1 / 4;
			break;
		case 2:
			layoutRules.height = DeviceInfor.DisplayHeight() * 3 / 7;
			break;
		case 3:
			layoutRules.height = DeviceInfor.DisplayHeight() * 5 / 8;
			break;
		default:
			layoutRules.height = DeviceInfor.DisplayHeight() * 5 / 8;
			break;
		}

		if (APP.isInMultiWindowMode) {
			// In multi-window mode the height shrinks to two thirds, so 822 becomes 548.
			layoutRules.height = (layoutRules.height * 2 / 3);
		}
		setLayoutParams(layoutRules);
	}

	public void setmIWbViewProgListener(WebViewHandler progressListener) {
		this.progressListener = progressListener;
	}


}
