/*
 * An Android WebView for an online reading screen that rewrites outgoing URLs, decides which link
 * clicks stay inside the view, and reports page lifecycle to a single OnWebViewEventListener as
 * integer event codes. init must run before loads, because the client callbacks it installs call
 * that listener without a null check. loadUrl and loadUrlNoFroce rewrite each URL before handing
 * it to the platform. The page-start, page-finish, error and URL-override callbacks share
 * pendingLoadCount together with the loadFailed and loadError flags. Those counts and flags decide
 * when the host activity's progress dialog is shown or hidden and when an error event is sent.
 * Per-URL click and back-button behaviour is stored in two maps keyed by the exact original URL
 * string.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.collection.ArrayMap;

import com.baidu.mobstat.StatService;
import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.torbedor.iReader.Entrance.WeixinEntrance;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.WebViewCacheManager;
import com.torbedor.iReader.read.Effect.Scroller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.read.edu.R;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;

import app.core.CollectionUtil;
import app.core.NetworkUtils;
import app.core.WebViewScrollCallback;
import app.core.StringUtil;
import app.core.UrlSchemeUpgrader;
import app.core.UserUrlHelper;

/**
 * The view's context is cast to ActivityBase for dialog, handler and activity-start calls, so it
 * must be one.
 */
public class CustomWebView extends NestedWebView {
    /**
     * These values are what isRemoveCurrPage and isBackBookShelf look for in urlBackButtonActions.
     */
    public static final int URL_REMOVE_CURR_PAGE = 1;
    public static final int URL_BACK_BOOKSHELF = 2;
    private int loadState = -1;
    /**
     * Set to true by resetEmptySkip and cleared when a non-empty title arrives, either in
     * onReceivedTitle or on page finish.
     */
    private boolean emptyLoad = false;
    /**
     * Set by onReceivedError and by the error branch of onPageFinished, and cleared on a finish
     * while loadFailed is false. The dialog's cancel handler reads it to decide whether to mark
     * the load as failed.
     */
    private boolean loadError = false;
    /**
     * Maps an exact original URL to URL_LOAD_TYPE_CURRENT_PAGE or URL_LOAD_TYPE_NEW_PAGE. It is
     * written only from a task posted by setUrlLoadType.
     */
    private ArrayMap<String, Integer> urlLoadTypes = new ArrayMap<>();
    /**
     * Maps an exact original URL to a back-button action, 1 or 2, written only from a task posted
     * by setUrlBackButtonAction.
     */
    private ArrayMap<String, Integer> urlBackButtonActions = new ArrayMap<>();
    /**
     * Incremented in onPageStarted and decremented in onPageFinished, shouldOverrideUrlLoading and
     * some onReceivedError branches. It can go negative, and onPageStarted clamps it back to zero
     * before counting.
     */
    private int pendingLoadCount;// 正在加载的地址
    private OnWebViewEventListener eventListener;

    /**
     * Makes hideDialog send its message once per showLoadingDialog call; showLoadingDialog resets
     * it to false.
     */
    private boolean dialogHidden;

    public boolean mIsRefreshCurrentWindow = false;

    /**
     * When set, the next onPageFinished for a non-blank URL clears the back history and then
     * resets this flag.
     */
    private boolean clearHistoryPending;

    /**
     * The URL seen at the previous scroll, so onScrollChanged can tell a scroll on the same page
     * from the first scroll after navigating.
     */
    private String scrollUrl;

    /**
     * When false, showLoadingDialog returns at once and no progress dialog is shown.
     */
    private boolean needShowProgress = true;

    /**
     * When this is false and the context is an ActivityOnline, showLoadingDialog shows no dialog.
     */
    private boolean inDialog = false;

    private WebViewScrollCallback webViewScrollListener;
    /**
     * Created lazily by smoothScrollToTop; computeScroll reads it on each frame.
     */
    private Scroller scroller;

    public interface ScrollChangedCallback {
        void onScroll(int dx, int dy);
    }

    private ScrollChangedCallback onScrollChangedCallback;

    public void setOnScrollChangedCallback(ScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    public ScrollChangedCallback getOnScrollChangedCallback() {
        return onScrollChangedCallback;
    }

    /**
     * 1 selects cache-else-network, 2 selects no cache, and any other value lets refreshCacheMode
     * decide from the network state.
     */
    private int cacheMode;

    /**
     * Marks the current load as failed, which suppresses the loading dialog and turns the page
     * title into an error message. It is set only by the dialog's cancel handler and cleared by
     * reload, loadUrlNoFroce and loadUrl for http(s) targets.
     */
    private boolean loadFailed = false;
    private JavascriptAction javascriptAction;
    private WebFragment fragment;
    /**
     * Read only through isCanGoBack; back() does not consult it.
     */
    private boolean goBackAllowed = true;

    public void setIsCanGoBack(boolean status) { goBackAllowed = status;}

    @Override
    public void reload() {
        // A reload is a fresh attempt, so the failure mark is dropped before the platform reload
        // starts.
        loadFailed = false;
        super.reload();
    }

    public void setFragment(WebFragment fragment) {
        this.fragment = fragment;
    }

    public WebFragment getFragment() {
        return fragment;
    }

    public interface UrlLoadProcessor {
        boolean shouldOverrideUrl(CustomWebView view, String url);
    }

    private UrlLoadProcessor urlLoadProcessor;

    public void setmIsNeedShowProgress(boolean need) {
        this.needShowProgress = need;
    }

    public CustomWebView(Context context) {
        super(context);
        // Called in both constructors, so every instance disables accessibility for its context
        // before use.
        Util.disableAccessibility(context);
        fragment = null;
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.disableAccessibility(context);
    }

    /**
     * 强制加载
     */
    @Override
    public void loadUrl(String url) {
        // Any exception, including one from the URL rewriting, is logged and the load is skipped
        // rather than thrown to the caller.
        try {
            String tomrtl = url;
            if (StringUtil.isBlank(tomrtl))
                return;
            // The cache mode is set in a task posted to the application handler, so it runs after
            // this call returns, not before super.loadUrl.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    refreshCacheMode();
                }
            });
            // The host is replaced with a resolved IP first, then URL parameters are appended,
            // then the user helper resolves the URL and the scheme is upgraded to https.
            tomrtl = URL.appendURLParam(DnsManager.getInstance().replaceHostWithResolvedIp(tomrtl));
            tomrtl = UrlSchemeUpgrader.upgradeToHttps(UserUrlHelper.resolveUrl(tomrtl));
            // The failure mark is cleared only for network URLs; a javascript: or about: URL
            // leaves it as it was.
            if (tomrtl.startsWith("http")) {
                this.loadFailed = false;
            }
            super.loadUrl(tomrtl);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Like loadUrl, but the failure mark is cleared unconditionally, no https upgrade is done, and
     * the load is skipped when the page is already shown.
     */
    public void loadUrlNoFroce(String url) {
        try {
            String tomrtl = url;
            if (StringUtil.isBlank(tomrtl))
                return;
            this.loadFailed = false;
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    refreshCacheMode();
                }
            });
            tomrtl = URL.appendURLParam(DnsManager.getInstance().replaceHostWithResolvedIp(tomrtl));
            tomrtl = UserUrlHelper.resolveUrl(tomrtl);
            // The comparison uses the rewritten URL, so a repeat call with the same input is
            // skipped only if getOriginalUrl matches the rewritten form exactly.
            if (tomrtl.equals(getOriginalUrl()))
                return;
            super.loadUrl(tomrtl);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Sends message 4 to the activity handler only on the first call after each showLoadingDialog,
     * so the onProgressChanged and onPageFinished paths can both call it safely.
     */
    private void hideDialog() {
        if (!dialogHidden) {
            dialogHidden = true;
            LOG.I("dialog", "WebView hide");
            ((ActivityBase) getContext()).getHandler().sendEmptyMessage(4);
        }
    }

    /**
     * Chooses the WebSettings cache mode from cacheMode and the current network state.
     */
    private void refreshCacheMode() {
        // -1 is WebSettings.LOAD_DEFAULT, so when no case below matches, the cache follows the
        // server's cache-control headers.
        int cache = -1;
        if (cacheMode == 1) {
            cache = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        } else if (cacheMode == 2) {
            cache = WebSettings.LOAD_NO_CACHE;
        } else if (Device.getNetType() == -1) {
            // 无网络时优先使用缓存
            cache = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        }
        try {
            getSettings().setCacheMode(cache);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 初始化清空历史
     */
    public void enableChlearHistory() {
        // Takes effect at the next page finish, so history is cleared after the new page is in
        // place rather than immediately.
        clearHistoryPending = true;
    }

    /**
     * Must be called once with a non-null listener before any load, because most callbacks below
     * call eventListener directly.
     */
    @SuppressLint("NewApi")
    public void init(OnWebViewEventListener listener) {
        this.eventListener = listener;
        // Software rendering is forced for one named model and for two manufacturers on API 16;
        // all other devices keep the default layer type.
        if ("HUAWEI MT1-U06".equalsIgnoreCase(DeviceInfor.mModelNumber))
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        else if ((Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT == 16)
                || (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Build.VERSION.SDK_INT == 16)) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Resets the load counter and failure mark, then applies the JavaScript and settings
        // configuration before the clients are installed.
        pendingLoadCount = 0;
        loadFailed = false;
        initJavaScript();
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        final WebViewClient webViewClient = new WebViewClient() {

            // Serves a response from WebViewCacheManager when it holds one for the URL; otherwise
            // the default behaviour lets the WebView fetch from the network.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse cached = WebViewCacheManager.getCachedResponse(url);
                if (cached != null) {
                    return cached;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A negative count left over from decrements in shouldOverrideUrlLoading is reset,
                // so this page counts as one pending load.
                if (pendingLoadCount < 0) {
                    pendingLoadCount = 0;
                }
                pendingLoadCount++;
                if (!loadFailed) {
                    showLoadingDialog();
                }
                eventListener.onWebViewEvent(CustomWebView.this, 1, url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Event codes sent to the listener here: 4 with the title, 6 with the URL on a
                // non-failed finish, 0 with -1 on an error, and 3 with the URL on every finish
                // that gets past the early return.
                String finishedTitle = view.getTitle();
                // Finishes of about:blank are ignored entirely: the count is not decremented and
                // no event is sent.
                if (!"about:blank".equals(url)) {
                    // A blank title during a non-failed load returns before the decrement, so that
                    // finish does not count against pendingLoadCount.
                    if ("about:blank".equals(finishedTitle) && !loadFailed) {
                        return;
                    }
                    if (!TextUtils.isEmpty(finishedTitle)) {
                        emptyLoad = false;
                    }
                    eventListener.onWebViewEvent(CustomWebView.this, 4, finishedTitle);
                    // For example, a start, then a redirect override, then a finish takes the
                    // count from 1 to 0 to -1; the next onPageStarted clamps it back to 0.
                    pendingLoadCount--;
                    if (!loadFailed) {
                        loadError = false;
                        eventListener.onWebViewEvent(CustomWebView.this, 6, url);
                    }
                    // An error is reported when the load was cancelled as failed and no loads
                    // remain, or whenever the device has no network, even if the page itself
                    // loaded.
                    if ((loadFailed && pendingLoadCount <= 0) || Device.getNetType() == -1) {
                        eventListener.onWebViewEvent(CustomWebView.this, 0, -1);
                        loadError = true;
                    }
                    eventListener.onWebViewEvent(CustomWebView.this, 3, url);
                    super.onPageFinished(view, url);
                    // The dialog is hidden here only when the count is exactly zero; a negative
                    // count leaves it to onProgressChanged.
                    if (pendingLoadCount == 0) {
                        hideDialog();
                    }

                    if (clearHistoryPending) {
                        // The 500 ms delay is used only when the view has a handler; a detached
                        // view has none, so history is cleared at once.
                        Handler h = getHandler();
                        if (h != null) {
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        clearHistory();
                                    } catch (Throwable e) {
                                        LOG.e(e);
                                    }
                                }
                            }, 500);
                        } else {
                            clearHistory();
                        }

                        clearHistoryPending = false;
                    }
                }
            }

            // From API 26 the listener gets event 0 with a reason string and true is returned,
            // which tells the platform the app handled the dead renderer. Returning false, as on
            // older APIs, lets the platform end the app process.
            @SuppressLint("NewApi")
            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        if (!detail.didCrash()) {
                            LOG.E("CustomWebView", "WebView render process was killed by system to reclaim memory");
                            if (eventListener != null) {
                                eventListener.onWebViewEvent(CustomWebView.this, 0, "Render process killed");
                            }
                        } else {
                            LOG.E("CustomWebView", "WebView render process crashed due to internal error");
                            if (eventListener != null) {
                                eventListener.onWebViewEvent(CustomWebView.this, 0, "Render process crashed");
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        LOG.e("CustomWebView onRenderProcessGone error: " + e.getMessage());
                        return true;
                    }
                }
                return false;
            }

            // Only sets loadError and adjusts the count on API levels below 14 or equal to 23. For
            // example, on API 10 with a count of 0, the count becomes 2 and then 1.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadError = true;
                if (DeviceInfor.mSDKVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH && pendingLoadCount == 0) {
                    pendingLoadCount = 2;
                }
                if ((DeviceInfor.mSDKVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        || DeviceInfor.mSDKVersion == Build.VERSION_CODES.M)
                        && pendingLoadCount > 0) {
                    pendingLoadCount--;
                }
            }

            // Reports every sub-resource URL as event 2, so the listener is called many times per
            // page.
            @Override
            public void onLoadResource(WebView view, String url) {
                eventListener.onWebViewEvent(CustomWebView.this,
                        2, url);
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each override decision decrements the count, whatever the decision is, which is
                // why onPageStarted clamps negative values.
                pendingLoadCount--;
                if (CustomWebView.this.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        setWebViewClient(webViewClient);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is scaled by 5/3 with integer math, so 60 becomes 100 and 59 becomes
                // 98. The dialog can therefore close at 60% reported progress, provided fewer than
                // two loads are pending.
                int p = newProgress * 5 / 3;
                eventListener.onWebViewEvent(CustomWebView.this, 7, p);
                if (p >= 100 && pendingLoadCount < 2) {// 页面已加载完成
                    hideDialog();
                }
                LOG.E("LOG", "percent:" + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Blank-page titles are dropped so they never reach the listener as event 4.
                if ("about:blank".equals(title)) {
                    return;
                }
                LOG.E("ireader2", "onReceivedTitle:" + title);
                emptyLoad = false;
                // After a cancelled load, the page's own title is replaced with the network-error
                // string.
                if (loadFailed) {
                    title = APP.getString(R.string.tip_online_internet_error);
                }
                unregisterDownloadJS();
                eventListener.onWebViewEvent(CustomWebView.this, 4, title);
                super.onReceivedTitle(view, title);
            }
        });

        // The statistics SDK is bound to this view and its client only when the helper's
        // network-warning flag is enabled.
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            // 初始化SDK，传入CustomWebView等信息
            StatService.bindJSInterface(getContext(), this, webViewClient);
        }
    }

    /**
     * Registers a cancel handler on the activity and sends message 3 with the processing-tip text
     * to the activity handler.
     */
    private void showLoadingDialog() {
        // && binds tighter than ||, so this returns when progress is disabled, or when the context
        // is an ActivityOnline and the view is not in a dialog.
        if (getContext() instanceof ActivityOnline && !inDialog || !needShowProgress)
            return;

        dialogHidden = false;
        ((ActivityBase) getContext())
                .setDialogListener(new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object obj) {
                        // Cancelling while an error is recorded marks the load as failed, which
                        // later makes onPageFinished report event 0 and onReceivedTitle show the
                        // error title.
                        if (loadError) {
                            loadFailed = true;
                        }
                        stopLoading();
                        ((ActivityBase) getContext()).getHandler().sendEmptyMessage(101);
                    }
                }, null);

        // Message.obtain reuses a pooled message, which the activity handler receives as what=3
        // with the tip string in obj.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = getResources().getString(R.string.dealing_tip);
        ((ActivityBase) getContext()).getHandler().sendMessage(msg);
    }

    /**
     * Uses reflection on the View's attach info to take this view out of its mScrollContainers
     * list. It does nothing if either field is null, and any reflection error is logged.
     */
    public void clearScrollContainersListener() {
        View that = this;
        try {
            Object attachInfo = Util.getField(that, "mAttachInfo");
            if (attachInfo == null)
                return;
            List<View> scrollContainers = (List<View>) Util.getField(attachInfo, "mScrollContainers");
            if (scrollContainers == null)
                return;
            for (int i = 0; i < scrollContainers.size(); i++) {
                if (scrollContainers.get(i) == that) {
                    scrollContainers.remove(i);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 安全时覆盖父类
     */
    @Override
    public String getOriginalUrl() {
        // Returns "" instead of throwing, so the map lookups and URL comparisons that call it see
        // an empty string on failure.
        try {
            return super.getOriginalUrl();
        } catch (Throwable e) {
            LOG.e(e);
            return "";
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Drives smoothScrollToTop: each frame moves to the scroller's current Y, with x held at
        // 0, and invalidates until the scroll ends.
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Exceptions from the platform focus handling are logged and swallowed so focus changes
        // cannot crash the view.
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 设置图片是否不加载
     */
    public void setShowImage(boolean showImage) {
        // Blocks only network images; the inverted flag means setShowImage(false) blocks them.
        getSettings().setBlockNetworkImage(!showImage);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initJavaScript() {
        getContext();
        WebSettings webSettings = getSettings();
        try {
            webSettings.setJavaScriptEnabled(true);// 使WebView支持JavaScript
        } catch (Throwable e) {
            LOG.e(e);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // Secure pages load no plain-HTTP scripts; plain-HTTP images and media still load
        }
        // NORMAL：正常使用缓存，LOAD_CACHE_ELSE_NETWORK：只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        // 优先使用缓存，当缓存不存在时使用网络数据
        // LOAD_NO_CACHE：不使用缓存。一律去取在线网络数据。 LOAD_CACHE_ONLY：不使用网络，只读取本地数据。
        // LOAD_DEFAULT：根据cache-control决定是否从网络上取数据。
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSavePassword(false);// 设置在WebView内是否保存密码
        webSettings.setSaveFormData(false);// 设置WebView是否保存表单数据
        webSettings.setAppCacheEnabled(true); // 启用应用缓存
        webSettings.setAppCachePath(PATH.getCacheDir());
        // The app cache is capped at 50 MB, that is 1024 * 1024 * 50 = 52,428,800 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 50);// 设置Application Caches缓存内容的最大容量
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // Pages loaded from file URLs may not read other file URLs or other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        Util.fixWebView(this);
        javascriptAction = new JavascriptAction(CustomWebView.this);
        // Page scripts reach the JavascriptAction through the global name TorbeDorJS;
        // getJavascriptAction returns the same instance.
        addJavascriptInterface(javascriptAction, "TorbeDorJS");
    }

    /**
     * Returns true to consume a URL and false to let the WebView load it. Filters run in order:
     * javascript: URLs, then the app and hybrid schemes, then launch=outside, then the listed
     * search pages, then external apps, and finally urlLoadProcessor.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            try {
                // javascript: navigations are consumed without being loaded.
                if (url.startsWith("javascript:")) {
                    return true;
                }
                //edu和hybrid方案处理
                if (url.toLowerCase().startsWith("com.torbedor.read.edu") || url.toLowerCase().contains("hybrid")) {
                    Intent intent = new Intent();
                    Uri parse = Uri.parse(url);
                    intent.setData(parse);
                    WeixinEntrance.handleLaunchIntent(this, intent);
                    return true;
                }
                //不允许webview中打开的地址，用浏览器打开
                if (url.toLowerCase().contains("launch=outside")) {
                    APP.openURLByBrowser(url);
                    return true;
                }

                //屏蔽百度首页
                if (url.equalsIgnoreCase("https://www.baidu.com/")
                        || url.equalsIgnoreCase("http://www.baidu.com/")
                        || url.equalsIgnoreCase("www.baidu.com")
                        || url.equalsIgnoreCase("baidu.com")
                        || url.equalsIgnoreCase("http://www.baidu.com/more/")) {
                    // The exact search home page URLs listed above are consumed, so navigation to
                    // them does nothing.
                    return true;
                }
                //过滤百度搜索链接
                if (url.toLowerCase().contains("www.baidu.com")) {
                    try {
                        //没有查询参数的百度链接不予显示
                        if (Uri.parse(url).getQueryParameterNames().size() <= 0) {
                            return true;
                        }
                    } catch (Throwable e) {
                        // 解析失败时按普通链接继续处理
                    }
                } else if (url.toLowerCase().startsWith("https://m.baidu.com/from=0/bd_page_type=1/ssid=0/uid=0/pu=usm")) {
                    // For this mobile search prefix, the link is consumed when its URL-decoded
                    // clk_info parameter contains the home-page text. A missing parameter throws
                    // inside the try and falls through.
                    try {
                        String clk_info = Uri.parse(url).getQueryParameter("clk_info");
                        String decode = URLDecoder.decode(clk_info, "utf-8");
                        if (decode.contains("百度首页")) {//过滤百度首页广告
                            return true;
                        }
                    } catch (Throwable e) {
                        // 解析失败时按普通链接继续处理
                    }
                }
            } catch (Throwable e) {
                // Any unexpected exception in the filters shows a toast and consumes the URL.
                APP.showToast(APP.getString(R.string.need_web_browser));
                return true;
            }
        }
        // Web schemes, and URLs no installed activity resolves, go only to urlLoadProcessor; if it
        // declines, the WebView loads the URL.
        if (!canExternalAppHandleUrl(url)) {
            if (null != urlLoadProcessor && urlLoadProcessor.shouldOverrideUrl(this, url)) {
                return true;
            }
            return false;
        }

        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url));
            // startActivityIfNeeded with request code -1 opens the external app. If no activity is
            // started or the call throws, the URL falls back to urlLoadProcessor.
            if (((ActivityBase) getContext()).startActivityIfNeeded(intent, -1)) {
                return true;
            }
        } catch (Exception ignored) {
            LOG.e("第三方协议链接打开失败", ignored);
        }
        if (null != urlLoadProcessor) {
            if (urlLoadProcessor.shouldOverrideUrl(this, url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schemes the WebView handles itself, so canExternalAppHandleUrl never hands them to another
     * app.
     */
    private static final HashSet<String> INTERNAL_SCHEMES;
    static {
        INTERNAL_SCHEMES = CollectionUtil.newHashSet(new String[]{"about", "data", "file", "http",
                "https", "inline", "javascript"});
    }

    /**
     * Returns true only for a non-internal scheme that parses as an intent URI and either names a
     * package or resolves to an activity. Any exception returns false.
     */
    public boolean canExternalAppHandleUrl(String url) {
        try {
            if (StringUtil.isEmpty(url)) {
                return false;
            }
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (INTERNAL_SCHEMES.contains(scheme)) {
                return false;
            }
            // Flag 1 is Intent.URI_INTENT_SCHEME, so intent: URIs are parsed into their full
            // Intent with extras.
            Intent intent = Intent.parseUri(url, 1);
            if (intent.getPackage() == null) {
                // Resolution goes through the current activity's package manager; an intent with
                // an explicit package skips this check.
                ResolveInfo resolvingInfo = APP.getCurrActivity().getPackageManager()
                        .resolveActivity(intent, 0);
                if (resolvingInfo == null) {
                    return false;
                }
            }
        } catch (Exception e) {
            LOG.e("canExternalAppHandleUrl:", e);
            return false;
        }

        return true;
    }

    /**
     * 安全处理back method
     */
    public boolean back() {
        // Returns false without navigating when there is no network and Build.MODEL contains the
        // listed substring; otherwise it goes back one entry if the history allows.
        if (!NetworkUtils.isNetworkConnected() && Build.MODEL.indexOf("vivo") != -1)
            return false;
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * 判断是否可以goBack
     */
    public boolean isCanGoBack() {
        // Returns only the flag set by setIsCanGoBack, not the WebView's history state.
        return goBackAllowed;
    }

    /**
     * 判断当前显示的界面是加载失败时的空界面
     */
    public boolean isEmptyLoad() {
        return emptyLoad;
    }

    /**
     * Marks the page as empty until the next non-empty title clears the mark.
     */
    public void resetEmptySkip() {
        emptyLoad = true;
    }

    /**
     * An empty URL or a URL with no recorded type counts as current-page, so this and
     * isLoadUrlInNewPage are not both false for an empty URL.
     */
    public boolean isLoadUrlInCurrentPage() {
        if (TextUtils.isEmpty(getOriginalUrl())) {
            return true;
        }
        Integer value = urlLoadTypes.get(getOriginalUrl());
        return (value == null || value == 0);
    }

    /**
     * True only when the exact original URL maps to action 1.
     */
    public boolean isRemoveCurrPage() {
        if (TextUtils.isEmpty(getOriginalUrl())) {
            return false;
        }
        Integer value = urlBackButtonActions.get(getOriginalUrl());
        if (value != null && 1 == value) {
            return true;
        }
        return false;
    }

    /**
     * 返回时是否返回书架
     */
    public boolean isBackBookShelf() {
        if (TextUtils.isEmpty(getOriginalUrl())) {
            return false;
        }
        Integer value = urlBackButtonActions.get(getOriginalUrl());
        if (value != null && 2 == value) {
            return true;
        }
        return false;
    }

    /**
     * 当前URL点击是否在新页面打开
     */
    public boolean isLoadUrlInNewPage() {
        // True only when the exact original URL maps to type 1; an unknown or empty URL gives
        // false.
        if (TextUtils.isEmpty(getOriginalUrl())) {
            return false;
        }
        Integer value = urlLoadTypes.get(getOriginalUrl());
        if (value != null && 1 == value) {
            return true;
        }
        return false;
    }

    /**
     * URL_LOAD_TYPE_INVALID is never checked here; isLoadUrlInCurrentPage and isLoadUrlInNewPage
     * both return false for a stored -1.
     */
    public static final int URL_LOAD_TYPE_CURRENT_PAGE = 0;
    public static final int URL_LOAD_TYPE_NEW_PAGE = 1;
    public static final int URL_LOAD_TYPE_INVALID = -1;

    /**
     * 设置当前url点击的打开方式
     *
     * @param loadType 当前页打开：URL_LOAD_TYPE_CURRENT_PAGE，新页面打开：URL_LOAD_TYPE_NEW_PAGE
     */
    public void setUrlLoadType(final int loadType) {
        // The URL is read when the posted task runs, so a navigation between this call and that
        // moment records the type for the newer page.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                String originalUrl = getOriginalUrl();
                if (TextUtils.isEmpty(originalUrl)) {
                    return;
                }
                urlLoadTypes.put(originalUrl, loadType);
            }
        });
    }

    /**
     * 设置点击返回按钮后的页面处理
     *
     * @param action 页面关闭：URL_REMOVE_CURR_PAGE
     */
    public void setUrlBackButtonAction(final int action) {
        // As with setUrlLoadType, the key is the original URL at the time the posted task runs,
        // and an empty URL records nothing.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                String originalUrl = getOriginalUrl();
                if (TextUtils.isEmpty(originalUrl)) {
                    return;
                }
                urlBackButtonActions.put(originalUrl, action);
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the platform detach so the view is also removed from the attach info's
        // scroll-container list.
        clearScrollContainersListener();
    }

    /**
     * 设置websettings 的cacheMode
     */
    public void setCacheMode(int mode) {
        // Only stored here; it takes effect through refreshCacheMode on the next loadUrl or
        // loadUrlNoFroce.
        this.cacheMode = mode;
    }

    public void setLoadUrlProcesser(UrlLoadProcessor loadUrlProcesser) {
        // Consulted by shouldOverrideUrlLoading after the built-in filters, both for web URLs and
        // when no external app opens the link.
        urlLoadProcessor = loadUrlProcesser;
    }

    public void setInDialog(boolean isInDialog) {
        // Read by showLoadingDialog to allow the dialog inside an ActivityOnline.
        inDialog = isInDialog;
    }

    public JavascriptAction getJavascriptAction() {
        return javascriptAction;
    }

    public void setWebViewScrollListener(WebViewScrollCallback listener) {
        this.webViewScrollListener = listener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        try {
            super.onScrollChanged(l, t, oldl, oldt);
        } catch (Throwable e) {
            LOG.e(e);
        }
        // The first scroll after the URL changes only records the URL. Later scrolls on the same
        // URL mark the fragment's float view as scrolling and post a reset after its getLeftTime()
        // delay. Each scroll posts its own reset.
        if (getFragment() != null && getFragment().mFloatView != null) {
            String currUrl = getOriginalUrl();
            if (StringUtil.isEmpty(scrollUrl)) {
                scrollUrl = currUrl;
            }
            // For example, scrolling on page A twice: the first call stores A, and the second
            // finds A equal and starts the scrolling state.
            if (TextUtils.isEmpty(scrollUrl) || !scrollUrl.equals(currUrl)) {// 相邻两次scrollUrl不一样
                scrollUrl = currUrl;
            } else {
                getFragment().mFloatView.setScrolling(true);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getFragment().mFloatView != null) {
                            getFragment().mFloatView.setScrolling(false);
                        }
                    }
                }, getFragment().mFloatView.getLeftTime());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent msg) {
        // On ACTION_MOVE the callback gets dx 0 and dy equal to the raw touch Y, not a delta; the
        // platform still handles every event.
        int action = msg.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                msg.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (null != onScrollChangedCallback) {
                    onScrollChangedCallback.onScroll(0, (int) (msg.getY() - 0));
                }
                break;
        }
        return super.onTouchEvent(msg);
    }

    /**
     * Reuses one lazily created Scroller and lets computeScroll animate. For example, at scrollY
     * 300 it starts at 300 with dy -300 and ends at 0.
     */
    public void smoothScrollToTop() {
        if (scroller == null) {
            scroller = new Scroller(getContext());
        }
        int finalX = 0;
        int finalY = 0 - getScrollY();
        scroller.startScroll(getScrollX(), getScrollY(), finalX, finalY);
        invalidate();
    }
}
