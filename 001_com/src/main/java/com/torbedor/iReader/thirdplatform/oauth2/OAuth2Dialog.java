/*
 * Shows the provider's authorization page in a full-size WebView inside a dialog and turns the
 * redirect back to the app into an AuthListener callback. The constructor requires a non-empty
 * redirect base, sets up an untitled window and starts loading the page, which stays hidden until
 * a page finishes loading. OAuth2WebViewClient watches each page start; the first URL that begins
 * with the redirect base closes the dialog and is parsed into a Bundle for onComplete or onError.
 * A load error or a lost render process also closes the dialog and reports onError.
 */
package com.torbedor.iReader.thirdplatform.oauth2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torbedor.iReader.tools.Util;

import app.core.AuthListener;
import app.core.UrlBundleParser;

public class OAuth2Dialog extends Dialog implements View.OnTouchListener
{
	private WebView webView;
	private RelativeLayout container;
    private String redirectBase;
    private AuthListener listener;
    private String authorizeUrl;
	
	public OAuth2Dialog(Context context,String authorizeUrl,String redirectBase,
			AuthListener listener)
	{
		super(context);
		this.listener = listener;
		this.authorizeUrl = authorizeUrl;
		this.redirectBase = redirectBase;
		
        // Checked before any window or WebView setup, so a bad argument fails before the page
        // starts loading.
        if(TextUtils.isEmpty(redirectBase))
        {
        	throw new IllegalArgumentException("redirectBase empty");
        }
        
        // initWindow must run first because initWebView adds the WebView to the container that
        // initWindow creates.
        initWindow(context);
        initWebView(context);
	}
	
	private void initWindow(Context context)
	{
		// A window feature must be requested before content is added, which is why this precedes
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(0, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        
        container = new RelativeLayout(getContext());
        addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	private void initWebView(Context context)
	{
		webView = new WebView(context);  
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(new OAuth2WebViewClient());  
        webView.loadUrl(authorizeUrl);
        webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Hidden until onPageFinished so that a blank view is not shown while the first load is
		// under way.
		webView.setVisibility(View.INVISIBLE);
		Util.fixWebView(webView);
        container.addView(webView);
	}
	
	public class OAuth2WebViewClient extends WebViewClient
    {
        /**
         * Prevents a second dispatch if a URL under the redirect base starts loading again.
         */
        private boolean redirected = false;
        
        private OAuth2WebViewClient()
        {
        }
        
        public void onPageFinished(WebView view, String url)
        {
        	super.onPageFinished(view, url);
        	webView.setVisibility(View.VISIBLE);
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // This is a prefix match, so a base B matches B?code=x&state=y. The dialog is
            // dismissed before the listener runs, and loading stops so the redirect URL goes no
            // further.
            if(url.startsWith(redirectBase)&&!redirected)
            {
            	redirected = true;
            	dismiss();
            	dispatchRedirect(view,url);
            	view.stopLoading();
            	return;
            }

            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        	// Any failed load closes the dialog and reports onError to the listener.
        	dismiss();
        	if(listener!=null)
        	{
        		listener.onError();
        	}
        }
        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // 记录日志信息
                    if (!detail.didCrash()) {
                        // 系统终止了渲染进程
                        Log.e("OAuthor2Dialog", "WebView render process was killed by system");
                    } else {
                        // 渲染进程因为崩溃而被杀死
                        Log.e("OAuthor2Dialog", "WebView render process crashed");
                    }

                    // 关闭授权对话框
                    dismiss();

                    // 通知错误
                    if (listener != null) {
                        listener.onError();
                    }

                    // 尝试销毁 WebView
                    try {
                        view.destroy();
                    } catch (Exception e) {
                        Log.e("OAuthor2Dialog", "Failed to destroy WebView", e);
                    }
                    
                } catch (Exception e) {
                }
                // Returning true tells the system the app has handled the lost renderer, so the
                // app process is not killed along with it. The view is destroyed above and must
                // not be used again.
                return true;
            }
            // 对于旧版本 Android，不处理，返回 false
            return false;
        }
    }
	
	private void dispatchRedirect(WebView view,String url)
	{
		// Each query parameter of the redirect URL becomes a Bundle entry, and any "error" entry
		// turns the result into onError instead of onComplete.
		Bundle values = UrlBundleParser.parse(url);
        String error = values.getString("error");
        if(listener!=null)
        {
        	if(error==null)
        	{
        		listener.onComplete(values);
        	}
        	else
        	{
        		listener.onError();
        	}
        }
	}
	
	@Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }
	
	@Override  
    public void onBackPressed()   
    {  
        // Back steps through the WebView history first and closes the dialog only at its start; no
        // AuthListener method is called on that close.
        if (webView.canGoBack())   
        {  
            webView.goBack();  
        }  
        else   
        {  
            super.onBackPressed();  
        }  
    }  
}
