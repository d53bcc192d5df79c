/*
 * A web view that configures its own scripting: it enables JavaScript with the default cache mode,
 * turns on DOM storage, and then passes itself to Util.fixWebView.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.torbedor.iReader.tools.Util;

public class OutsideWebView extends CustomWebView {

	public OutsideWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutsideWebView(Context context) {
		super(context);
	}

	@Override
	public void initJavaScript() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		//打开支持DOMStorage，允许HTML5的功能（也是允许JS使用LocalStorage和SessionsStorage）
		settings.setDomStorageEnabled(true);
		Util.fixWebView(this);
	}
}
