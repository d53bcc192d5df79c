/*
 * Shows a note's HTML inside a template read from a raw resource and reports the rendered size
 * back to Java. The constructor removes in-page anchor links from the text, splices it into the
 * template's ${BODYHTML} placeholder and configures the WebView; the caller then sets listeners
 * and calls loadContent. When the page finishes, testResizeWindow is run in the page. The HTMLOUT
 * bridge's adjustContentRealWidth stores the size and notifies OnLoadListener on the UI thread.
 * Link clicks never navigate; they go to OnClickLinkListener.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ViewConstructor")
public class TaggingViewExtended extends WebView {

    /**
     * Device pixel size from the bridge; stays 0 until the page reports it.
     */
    public        int  contentWidth, contentHeight;
    private       int  maxWidth; // 排版可用宽度, 非 webview 可用宽度
    private       OnLoadListener pageLoadListener = null;
    private       OnClickLinkListener onClickLinkListener = null;
    private       Activity activity = null;
    private String pageHtml = null;

    public TaggingViewExtended(Context context, String text, int maxWidth, int chapterID, int chapterPosition) {
        super(context);
        // The context must be an Activity; it is used to post listener calls to the UI thread.
        activity = (Activity) context;
        // Matches each anchor element. .*? doesn't cross line breaks, so anchors split over lines
        // are kept.
        String regexString = "<a[^>]*?href=\"(.*?)\"[^>]*?>.*?</a>";
        Pattern p = Pattern.compile(regexString);
        Matcher matcher = p.matcher(text);
        ArrayList<String> searchList = new ArrayList<>();
        // collect the in-page anchor links ("#...") and strip them from the text
        while (matcher.find()){
            String str = matcher.group();
            // Keeps only anchors whose href, after optional spaces, starts with #. Given <a
            // href="#n1">1</a> and <a href="page.html">p</a>, only the first is collected.
            regexString = "<a.*?href=\" *?#(.*?)\".*?>.*?</a>";
            p = Pattern.compile(regexString);
            Matcher matcher_href = p.matcher(str);
            if (matcher_href.find()){
                searchList.add(matcher_href.group());
            }
        }
        for (int i= 0; i<searchList.size(); i++){
            String src = searchList.get(i);
            // String.replace removes every copy of the anchor, so duplicates all vanish on the
            // first pass.
            text = text.replace(src,"");
        }
        this.maxWidth = maxWidth;
        pageHtml = getDataFromRaw();
        // replace is literal, so $ or backslashes in the note are inserted as they are.
        pageHtml = pageHtml.replace("${BODYHTML}", text);
        setupWebView(context);
    }

    public void setupWebView(Context context) {
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // JavaScript is needed for testResizeWindow and the HTMLOUT bridge.
        getSettings().setJavaScriptEnabled(true);
        setSaveEnabled(true);
        Util.fixWebView(this);
        addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
        // Color 0 is fully transparent.
        setBackgroundColor(0);
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This call goes through the loadUrl override below.
                TaggingViewExtended.this.loadUrl("javascript:testResizeWindow()");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        // 记录日志
                        if (!detail.didCrash()) {
                            LOG.E("TaggingViewExtended", "WebView render process was killed by system to reclaim memory");
                        } else {
                            LOG.E("TaggingViewExtended", "WebView render process crashed due to internal error");
                        }
                        
                        // 尝试移除WebView
                        try {
                            ViewParent parent = view.getParent();
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(view);
                                LOG.I("TaggingViewExtended", "WebView removed from parent");
                            }
                        } catch (Exception e) {
                            LOG.e("TaggingViewExtended remove error: ", e);
                        }
                        
                        // 尝试销毁WebView
                        try {
                            view.destroy();
                            LOG.I("TaggingViewExtended", "WebView destroyed");
                        } catch (Exception e) {
                            LOG.e("TaggingViewExtended destroy error: ", e);
                        }
                        
                        // 返回 true 表示我们处理了这个事件，应用不会崩溃
                        return true;
                    } catch (Exception e) {
                        LOG.e("TaggingViewExtended onRenderProcessGone error: ", e);
                        // 即使有异常，也返回true以避免应用崩溃
                        return true;
                    }
                }
                return false; // API < 26 调用系统默认处理
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (onClickLinkListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            onClickLinkListener.onClickLink(url);
                        }
                    });
                }
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });
        // Consuming long clicks keeps the WebView's own long-press handling from starting.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    public void loadContent() {
        String url = "file:///";
        loadDataWithBaseURL(url, pageHtml, "text/html", "UTF-8", "");
    }

    /**
     * Reads the whole raw template as UTF-8; returns null when reading fails.
     */
    public String getDataFromRaw() {
        InputStream is = null;
        String str = null;
        try {
            is = APP.getAppContext().getResources().openRawResource(R.raw.tagingview_ex);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            str = new String(buffer,"utf-8");
        } catch (Exception e) {
            LOG.e(e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return str;
    }

    @Override
    public void loadUrl(String url) {
        String ip = DnsManager.getInstance().replaceHostWithResolvedIp(url);
        super.loadUrl(ip);
    }

    /**
     * 用于获取真正的 note 内容的 width
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public void adjustContentRealWidth(double contentRealWidth, double contentRealHeight) {
            contentWidth = (int) (getResources().getDisplayMetrics().density * contentRealWidth);
            contentHeight = (int) (getResources().getDisplayMetrics().density * contentRealHeight);
            if (pageLoadListener != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        pageLoadListener.onLoad(contentWidth, contentHeight);
                    }
                });

            }
        }

        @Override
        @JavascriptInterface
        public String toString() {
            return "HTMLOUT";
        }
    }

    public interface OnLoadListener {

        void onLoad(int width, int height);
    }

    public interface OnClickLinkListener {
        void onClickLink(String url);
    }

    /**
     * Set listeners before loadContent, or early events are missed.
     */
    public void setOnClickLinkListener(OnClickLinkListener listener) {
        this.onClickLinkListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.pageLoadListener = listener;
    }
}
