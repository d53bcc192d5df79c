/*
 * Shows one web page in a cover view with an optional title bar, pull-to-refresh and a progress
 * web view, and routes the page's link clicks, JavaScript callbacks and returned results. onAttach
 * and onCreateView read the argument bundle, connect OnlineCoverView, ProgressWebView and
 * CustomWebView, and then load the URL either at once or on the first resume. Link clicks pass
 * through shouldOverrideUrl, which chooses between the page router, loading in place, and pushing
 * a new WebFragment on the cover fragment manager. Results from login, payment, avatar upload and
 * child pages arrive in onActivityResult and onFragmentResult, and most become javascript: URLs
 * run in the page, such as cbflush(). A background HandlerThread fetches comma-separated page URLs
 * and reports progress to the page through IntroEventListener; onDestroy tears down the web view
 * and that thread.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.CloudLauncher;
import com.torbedor.iReader.Entrance.WeixinEntrance;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.WebShareStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.fee.FeeTask;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdAuthor.WebPayHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.HttpEventListener;
import app.core.PageRouter;
import app.core.ShareData;
import app.core.StringUtil;
import app.core.UserUrlHelper;

/**
 * Implements both callback interfaces so that ProgressWebView can ask this fragment about URL
 * loads and JavascriptAction can drive its title bar through the overridden callbacks below.
 */
public class WebFragment extends BaseFragment implements ProgressWebView.UrlLoadListener, JavascriptAction.TitleBarCallback {
    /**
     * Keys of the arguments Bundle; most are read in onCreateView, and LOAD_DATA_ON_VISIBLE_KEY is
     * read in onAttach.
     */
    public static final String URL_KEY = "url";
    public static final String IS_SHOW_TITLE_KEY = "isShowTitle";
    public static final String LOCAL_CHAPTER_TAIL_KEY = "localChapterTail";
    public static final String IS_ENABLE_PULL_KEY = "isEnablePull";
    public static final String RIGHT_STR_KEY = "rightStr";
    public static final String HIDE_RIGHT_ICON_KEY = "hideRightIcon";
    public static final String IS_LOAD_KEY = "isload";
    public static final String IS_LOAD_ON_RESUME_KEY = "isloadOnResume";
    public static final String NEED_HANDLE_NVI_AGAIN_MSG_KEY = "needHandleNviAgainMsg";
    public static final String NEED_HANDLE_IMMERSIVE_KEY = "needHandleImmersive";
    public static final String LOAD_DATA_ON_VISIBLE_KEY = "loadDataOnVisible";

    /**
     * Value of the "Refresh" extra that, together with action "op_finish", makes
     * handleResultActions reload the page.
     */
    private static final String TRUE_FLAG = "1";

    /**
     * Codes on downloadHandler: each RELOAD message carries one URL to fetch; a queued STOP
     * message makes IntroEventListener drop its events, and the handler itself does nothing with
     * it.
     */
    private static final int MSG_WHAT_RELOAD = 1;
    private static final int MSG_WHAT_STOP = 2;

    /**
     * Name of the meta tag queried from every page once its title arrives; its content is parsed
     * as a color for the title bar.
     */
    public static final String STATUS_BAR_STYLE_META = "zy-status-bar-style";

    /**
     * Last URL passed to loadRequestUrl or loadUrlNow; handleUploadResult reloads it when no
     * JavaScript callback is registered.
     */
    public String requestUrl;

    /**
     * Title reported by the web view with event 4; sent as page_name in the pull-to-refresh click
     * event.
     */
    private String pageName;

    /**
     * When false, onCreateView skips the first load; onSaveInstanceState always stores true, so a
     * recreated fragment loads anyway.
     */
    private boolean isLoad;
    /**
     * Taken from the arguments; message 910030 scrolls to the top or reloads only while this is
     * true.
     */
    private boolean needHandleNaviAgain;
    // 是否需要处理沉浸DIY
    private boolean needHandleImmersive;
    private boolean isResumed;
    /**
     * Set to true by event 3 and to false by event 0 from the web view; it gates the cbflush()
     * calls in handleIntentResult.
     */
    public boolean pageFlushable;

    private OnlineCoverView coverView;

    private ProgressWebView progressWebView;

    private CustomWebView webView;

    /******************************************************************************************************************/

    private ZYToolbar titleBar;

    public TextMenu menu;

    private ImageView shareIcon;

    /**
     * payResult and payArg are sent with messages 614 and 615 after a payment result action;
     * payResult is also set to 2 when a pay_result extra arrives.
     */
    public int payResult;

    public int payArg;

    /**
     * needConfirm and needFlush are true when the argument URL contains cbconfirm=1 or cbflush=1.
     */
    private boolean needConfirm = false;
    private boolean needFlush = false;
    // 是否展示标题栏
    private boolean showTitle = true;
    /**
     * Read in onAttach so the value is known before onCreateView decides whether to load.
     */
    private boolean loadDataOnVisible = false;//是否在onResume中加载数据
    /**
     * Set once loadUrlIfNotEmpty has started a load; onResume checks it so a loadDataOnVisible
     * fragment loads its URL on the first resume only.
     */
    private boolean hasPendingLoad;
    /**
     * Raised by loadRequestUrl and lowered by the next event 0 or 3, which then clears the history
     * so the newly requested page becomes the first entry.
     */
    private boolean loading = false;
    private boolean hideRightIcon = false;
    /**
     * Set by startLogin; a RESULT_OK for request 28672 opens the online shop while this is set,
     * and any other result clears it.
     */
    private boolean loginPending;
    /**
     * Written through setIsTimeOut and read through isTimeOut.
     */
    private boolean timeOut = false;

    /**
     * Created on first use by downloadHtmlPages and quit in onDestroy; downloadHandler runs on its
     * looper.
     */
    private HandlerThread downloadThread;
    private Handler downloadHandler;

    /**
     * onCreate takes a wall-clock start from DATE.getFixedTimeStamp and a monotonic start from
     * elapsedRealtime; reportStayTime sends the first as begintime and measures the stay from the
     * second, so clock changes do not affect the duration.
     */
    private long startTime = 0;
    private long startElapsed = 0;

    /******************************************************************************************************************/

    private OnWebViewEventListener webViewEventListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView view, int eventType, Object data) {
            // ProgressWebView delivers the event codes; only 0, 3 and 4 are acted on.
            switch (eventType) {
                // Events 0 and 3 both end a load started by loadRequestUrl and differ only in
                // pageFlushable. clearHistory errors are swallowed so a bad web view state cannot
                // break the callback.
                case 0:
                    pageFlushable = false;
                    if (loading) {
                        loading = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                    break;
                case 3:
                    pageFlushable = true;
                    if (loading) {
                        loading = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                    break;
                case 4:
                    // For event 4 the data is the page title as a String.
                    pageName = (String) data;
                    // Queries the page's status-bar-style meta for every new title, so the title
                    // bar color follows each loaded page through onMetaReceived.
                    injectMetaQuery(STATUS_BAR_STYLE_META);
                    // The title goes to the bar only when a title bar is shown and the title
                    // contains neither of the two host fragments nor "http", so URL-like titles
                    // never replace the bar text.
                    if (showTitle && !TextUtils.isEmpty(pageName)) {
                        if (!pageName.contains("vendor.example") && !pageName.contains("product.example")) {
                            if (!pageName.contains("http")) {
                                titleBar.setTitle(pageName);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Argument flag; while true, onResume leaves the one-shot URL.URL_NAVI_BOOKBROWSER_2_ONLINE
     * unconsumed.
     */
    private boolean localChapterTail;

    /**
     * URL from the arguments or from setUrlAndLoad; getKey, getPageKey, reportStayTime and the
     * secure-window checks read this field, not requestUrl.
     */
    private String url;

    /**
     * onCreateView calls this when the URL carries cbflush=1. It sets result 910027 with action
     * load_js and callback cbflush(), which is the shape handleResultActions acts on, so a
     * receiving WebFragment runs cbflush() in its page.
     */
    private void setResultForReload() {
        if (needFlush) {
            Intent intent = new Intent();
            intent.putExtra("actionName", "load_js");
            intent.putExtra("js_callback", "cbflush()");
            setResult(910027, intent);
        }
    }

    /**
     * Builds a text menu whose label falls back to the bookshelf string when title is empty.
     * Clicks are ignored while the helper is paused and do nothing on the bookshelf; the feedback
     * label opens the feedback page in a new layer, and in ActivityOnline the activity finishes
     * with result 4098.
     */
    private TextMenu createRightMenu(final String title) {
        TextMenu rmenu = new TextMenu.Builder().text(TextUtils.isEmpty(title) ? getString(R.string.top_bookshelf) : title).textColor(getResources().getColorStateList(R.color.bookshelf_icon_selector)).listener(new Menu.OnMenuItemListener() {
            @Override
            public void onMenuItemClick(View v) {
                if (((OnlineHelper) mHelper).mIsPause) {
                    return;
                }

                if (getActivity() instanceof ActivityBookShelf) {
                } else {
                    if (TextUtils.equals(title, APP.getString(R.string.feedback_response))) {
                        pushFragment(newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                    } else if (getActivity() instanceof ActivityOnline) {
                        getActivity().setResult(4098);
                        getActivity().finish();
                    }
                }

            }
        }).build();
        return rmenu;
    }

    private void injectMetaQuery(String attr) {
        // The script reads the named meta tag and reports its content through
        // window.TorbeDorJS.getMeta. If the tag or its content is missing, nothing is reported.
        // attr is placed inside single quotes without escaping, so it must not contain a quote.
        String evaluation = "javascript:var s = document.getElementsByTagName('meta')[" + "'" + attr + "'];" + "var m = s&&s.content;" + "if(m){window.TorbeDorJS.getMeta('" + attr + "',m )}";
        webView.loadUrl(evaluation);
    }

    /**
     * Records requestUrl and loads without setting loading, so unlike loadRequestUrl it does not
     * clear the history afterwards.
     */
    private void loadUrlNow(String url) {
        this.requestUrl = url;
        if (webView != null)
            webView.loadUrl(url);
    }

    /**
     * Expects JSON such as {"ActionType":"goUrl","Url":"...","NavIndex":"-1"}. NavIndex -1 opens a
     * new web activity over the current activity; any other value is parsed as an int and the URL
     * is loaded in this fragment.
     */
    private void handleJsonAction(String data) {
        if (data != null) {
            try {
                String actionType = "";
                String actionUrl = "";
                String navIndex = "0";
                JSONObject jsonObject = new JSONObject(data);
                actionType = jsonObject.optString("ActionType", "");
                actionUrl = jsonObject.optString("Url", "");
                navIndex = jsonObject.optString("NavIndex", "0");
                // A non-numeric NavIndex makes parseInt throw NumberFormatException, which the
                // catch below prints and drops.
                if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(actionUrl)) {
                    if (navIndex.equalsIgnoreCase("-1")) {
                        Activity activity = APP.getCurrActivity();
                        if (activity != null)
                            CloudLauncher.openWebActivity(activity, actionUrl, false);
                    } else {
                        loadUrlWithFlag(actionUrl, Integer.parseInt(navIndex));
                    }
                } else {
                    String url = "";
                    if (webView != null) {
                        url = webView.getOriginalUrl();
                    }
                    if (!TextUtils.isEmpty(url) && UserUrlHelper.needsUserRefresh(url)) {
                        String newUrl = UserUrlHelper.resolveUrl(url);
                        UserUrlHelper.removeCachedUrl(url);
                        if (!TextUtils.isEmpty(newUrl)) {
                            webView.enableChlearHistory();
                            webView.loadUrl(newUrl);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments must be set through this factory before attach, because onAttach and onCreateView
     * read them.
     */
    public static WebFragment newInstance(Bundle args) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static WebFragment newInstanceWithUrl(String url) {
        Bundle args = new Bundle();
        args.putString(WebFragment.URL_KEY, url);
        return newInstance(args);
    }

    /**
     * Runs a JavaScript callback in the page for a returned result. With no data, or with data
     * that has no actionName, it calls cbflush() only when pageFlushable is true. With action
     * load_js it calls js_callback and adds "()" when there is no parenthesis, so "refresh"
     * becomes "javascript:refresh()". Any other actionName does nothing.
     */
    private void handleIntentResult(Intent data) {

        if (webView == null) {
            return;
        }
        if (data == null) {
            if (pageFlushable) {
                webView.loadUrl("javascript:cbflush()");
            }
        } else {
            String actionName = data.getStringExtra("actionName");
            if (!TextUtils.isEmpty(actionName)) {
                if ("load_js".equals(actionName)) {
                    String callBackFun = data.getStringExtra("js_callback");
                    if (!TextUtils.isEmpty(callBackFun)) {
                        if (!callBackFun.contains("(")) {
                            callBackFun += "()";
                        }
                        webView.loadUrl("javascript:" + callBackFun);
                    }
                }
            } else if (pageFlushable) {
                webView.loadUrl("javascript:cbflush()");
            }

        }
    }

    /**
     * 处理返回码
     *
     * @param resultCode
     * @param data
     */
    private void handleResultActions(int resultCode, Intent data) {
        // Acts only on result code 910027 with extras. op_finish with Refresh "1" reloads the
        // page; load_js runs js_callback exactly as given, without the "()" that
        // handleIntentResult adds.
        if (resultCode == 910027 && data != null) {
            Bundle bd = data.getExtras();
            if (bd != null) {

                String actionName = bd.getString("actionName");
                String refresh = bd.getString("Refresh");

                /* 处理返回携带的参数 */
                if ("op_finish".equals(actionName) && TRUE_FLAG.equals(refresh)) {
                    if (getWebView() != null) {
                        getWebView().reload();
                    }
                } else if ("load_js".equals(actionName)) {
                    String callBackFun = bd.getString("js_callback");
                    if (!TextUtils.isEmpty(callBackFun)) {
                        webView.loadUrl("javascript:" + callBackFun);
                    }
                }
            }
        }
    }

    /**
     * 显示标题栏且无覆盖层时，恢复导航图标
     */
    private void showNavigationIconIfNeeded() {
        // titleBar is assigned only when showTitle is true, and showTitle is tested first, so a
        // null titleBar is never reached here.
        if (showTitle && getCoverFragmentManager() != null && !getCoverFragmentManager().isCoverViewShow()) {
            if (titleBar.getNavigationIcon() != null) {
                titleBar.getNavigationIcon().setVisible(true, true);
            }
        }
    }

    /**
     * Shows the cover view's navigation icon 20 ms later from the cover view's own queue; the null
     * check covers a view that has been cleared by then.
     */
    private void refreshCoverViewDelayed() {
        coverView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (coverView != null) {
                    coverView.showNavigationIcon();
                }
            }
        }, 20);
    }

    /**
     * Opens the fragment on the cover fragment manager, then closes this one if it still shows a
     * blank page, so a blank page that only forwarded to a new layer does not stay behind.
     */
    private void pushFragment(BaseFragment fragment) {
        getCoverFragmentManager().startFragment(fragment);
        finishIfBlankPage();
    }

    /**
     * Color.parseColor accepts strings such as "#RRGGBB". A bad value throws
     * IllegalArgumentException, which is caught and logged and leaves the bar unchanged; on
     * success the title shadow is hidden.
     */
    private void setTitleBarColor(String color) {
        try {
            int resultColor = Color.parseColor(color);
            titleBar.setBackgroundColor(resultColor);
            titleBar.setImmersive(getIsImmersive());
            setTitleShadowVisible(false);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Reports only for the discovery page URL, and both fragments must match. Example: onCreate at
     * elapsed 10000 ms and onDestroy at 70000 ms sends staytime "60000".
     */
    private void reportStayTime() {
        if (!TextUtils.isEmpty(url) && url.contains("mall.vendor.example") && url.contains("pca=discovery")) {
            final ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "e_reader");
            map.put("cli_res_type", "stay");
            map.put("begintime", String.valueOf(startTime));
            map.put("staytime", String.valueOf(SystemClock.elapsedRealtime() - startElapsed));
            BEvent.showEvent(map, true, null);
        }
    }

    public void finishIfBlankPage() {
        if (webView == null) {
            return;
        }
        // 标题为空、空白页或标题即为url本身时，关闭当前页
        String title = webView.getTitle();
        if (StringUtil.isEmpty(title)
                || TextUtils.equals("about:blank", title)
                || ((webView.getOriginalUrl().indexOf("//") > 0)
                && title.equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2)))) {
            WeixinEntrance.setWebLogin(false);
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!onBackPress()) {
                        finishWithoutAnimation();
                    }
                }
            }, 300);
        }
    }

    /**
     * Fetches comma-separated URLs one after another on the background thread. For "a,b,c" three
     * RELOAD messages are queued with isEnd "0", "0" and "1", so only the last fetch reports
     * itself as the end.
     */
    public void downloadHtmlPages(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String[] array = url.split(",");
        // The background thread is started once and reused; each call replaces downloadHandler.
        // onDestroy quits the thread held in downloadThread.
        if (downloadThread == null) {
            downloadThread = new HandlerThread("downloadHtml", Process.THREAD_PRIORITY_BACKGROUND);
            downloadThread.start();
        }
        downloadHandler = new Handler(downloadThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // STOP and every other code are ignored here; STOP matters only while it is
                // queued, because IntroEventListener checks for it.
                if (msg.what != MSG_WHAT_RELOAD) {
                    return;
                }
                Bundle bd = msg.getData();
                CacheHttpClient cacheHttpClient = new CacheHttpClient();
                String isEnd = bd.getString("isEnd");
                String url = bd.getString("url");
                // isEnd becomes the listener's introId and is passed back to the page in
                // setIntroCurrent.
                cacheHttpClient.setOnHttpEventListener(new IntroEventListener(WebFragment.this, isEnd));
                cacheHttpClient.get2(url);
            }

        };
        for (int i = 0; i < array.length; i++) {
            Message msg = Message.obtain();
            msg.what = MSG_WHAT_RELOAD;
            Bundle bd = new Bundle();
            bd.putString("url", array[i]);
            bd.putString("isEnd", (i == array.length - 1) ? "1" : "0");
            msg.setData(bd);
            downloadHandler.sendMessage(msg);
        }
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    /**
     * onActivityResult matches request code 28672, and loginPending decides there whether the
     * online shop opens after login.
     */
    public void startLogin() {
        loginPending = true;
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LoginEntrySource.OnlineShop);
        startActivityForResult(intent, 28672);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * Setting loading makes the next finish event (0 or 3) clear the history, so back navigation
     * cannot return to pages loaded before this URL.
     */
    public void loadRequestUrl(String url) {
        requestUrl = url;
        loading = true;
        webView.resetEmptySkip();
        webView.loadUrl(url);
    }

    /**
     * Empty or null URLs are ignored entirely and leave hasPendingLoad unchanged.
     */
    public void loadUrlIfNotEmpty(String url) {
        if (!TextUtils.isEmpty(url)) {
            showNavigationIconIfNeeded();
            loadRequestUrl(url);
            hasPendingLoad = true;
        }
    }

    public void loadUrlWithFlag(String url, int navIndex) {
        showNavigationIconIfNeeded();
        loadRequestUrl(url);
    }

    private static String toJsStringLiteral(Object value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * Stores the quoted result as the static callback arguments. Two seconds later, on the
     * activity's handler, it either calls the stored JavaScript callback with them or reloads
     * requestUrl. The activity must be an ActivityBase.
     */
    public void handleUploadResult(String iconPathExt) {
        UploadIconUtils.jsCallbackArgs = "(" + toJsStringLiteral(iconPathExt) + ")";
        ((ActivityBase) getActivity()).getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(UploadIconUtils.jsCallback)) {
                    String url = "javascript:" + UploadIconUtils.jsCallback + UploadIconUtils.jsCallbackArgs;
                    loadUrlNow(url);
                } else {// 无回调时重新加载页面
                    loadUrlNow(requestUrl);
                }
            }
        }, 2000);
    }

    /**
     * The script run by injectMetaQuery leads here. Only the status-bar-style meta with non-empty
     * content is used, and the title bar change runs on the UI thread.
     */
    public void onMetaReceived(final String name, final String content) {
        LOG.d("onGetMetaCallBack name=" + name + "   content =" + content);
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(content)) {
            if (name.equals(STATUS_BAR_STYLE_META)) {
                PluginRely.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitleBarColor(content);
                    }
                });
            }
        }
    }

    /**
     * A net type of -1 shows a toast and opens nothing. A logged-in user gets the shop URL with
     * the user name appended, in a new layer; otherwise login starts, and onActivityResult opens
     * the shop afterwards.
     */
    public void onOnlineShopClick() {
        String userName = Account.getInstance().getUserName();
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.online_net_error_tip);
            return;
        }
        if (!TextUtils.isEmpty(userName) && PluginRely.isLoginSuccess()) {
            pushFragment(newInstanceWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE + userName));
        } else {
            startLogin();
        }
    }

    /**
     * Reloads only when the web view's parent holds more than two children.
     */
    public void reloadIfChildren() {
        ViewParent vp = webView.getParent();
        if (vp != null && ((ViewGroup) vp).getChildCount() > 2) {
            webView.reload();
        }
    }

    @Override
    public void onTitleBarReset() {
        // The feedback menu is inflated only when the menu exists and has no visible items, so
        // repeated resets do not inflate it twice. The item and listener are set on titleBar,
        // which is the cover view's bar when showTitle is true.
        coverView.setHomeIconVisiable(View.GONE);
        coverView.removeMenuAudioView();
        if (coverView.getTitleBar().getMenu() != null && !coverView.getTitleBar().getMenu().hasVisibleItems()) {
            coverView.getTitleBar().inflateMenu(R.menu.menu_webfragment);
            titleBar.getMenu().findItem(R.id.menu_webfragment_top_id).setTitle(APP.getString(R.string.feedback_response));
            titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (((OnlineHelper) mHelper).mIsPause) {
                        return true;
                    }
                    pushFragment(newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                    return true;
                }
            });
            coverView.getTitleBar().onThemeChanged(true);
        }
    }

    @Override
    public void onTitleBarTextChanged(String url, final int type) {
        // Sends message 910028 with uploadUrl and position to this fragment's handler; this
        // class's handleMessage has no case for 910028 and passes it to super.handleMessage.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("uploadUrl", url);
        bundle.putInt("position", type);
        msg.what = 910028;
        msg.setData(bundle);
        getHandler().sendMessage(msg);
    }

    /** The page identified itself as the help center: its title bar gets the feedback menu. */
    public void onHelpCenterPage() {
        onTitleBarReset();
    }

    /** Starts the avatar upload the page asked for (message 910028). */
    public void showUploadIcon(String uploadUrl, int position) {
        onTitleBarTextChanged(uploadUrl, position);
    }

    /**
     * Replaces url, which later checks read, and loads it without touching requestUrl or the
     * loading flag.
     */
    public void setUrlAndLoad(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
            webView.loadUrl(url);
        }
    }

    @Override
    public void setTitlebarIconVisible(WebView view, final int i, final int visible) {
        // Bit 1 of i selects the back icon and bit 2 the home icon, so i = 3 changes both. Calls
        // for other web views are ignored, and the change runs 20 ms later.
        if (view != webView) {
            return;
        }
        coverView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((i & 1) != 0) {
                    coverView.setBackIconVisiable(visible);
                }
                if ((i & 2) != 0) {
                    coverView.setHomeIconVisiable(visible);
                }
            }
        }, 20);
    }

    /**
     * Returns at once for null. With share text, the share icon is created once, added at index 0
     * of the title bar only while it has no parent, and tagged with the latest entity, so a click
     * always shares the newest data. An entity without drop-down refresh turns off the progress
     * bar and pull-to-refresh, whether or not it has text.
     */
    public void setShareInfo(final ShareData entity) {

        if (entity == null) {
            return;
        }

        if (!TextUtils.isEmpty(entity.text)) {
            // Posted to the application handler because it builds and attaches views;
            // getActivity() is checked again because the fragment may have detached by then.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    if (shareIcon == null) {
                        shareIcon = new ImageView(getActivity());
                        shareIcon.setImageResource(R.drawable.icon_share);
                        int padding = Util.dipToPixel(getActivity(), 15);
                        shareIcon.setPadding(padding, padding, padding, padding);
                        Util.setActionBarBackGround(getActivity(), shareIcon);
                    }

                    if (shareIcon.getParent() == null && titleBar != null) {
                        titleBar.addViewAt(shareIcon, 0);
                    }

                    shareIcon.setTag(entity);
                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShareData data = (ShareData) v.getTag();
                            if (!TextUtils.isEmpty(data.text)) {
                                try {
                                    Share.getInstance().shareWeb(getActivity(), new JSONObject(data.text), new WebShareStatus(webView));
                                } catch (Throwable e) {
                                    LOG.e(e);
                                }
                            }
                        }
                    });
                }
            });
        }
        if (!entity.isDropDownRefresh()) {
            progressWebView.setShouldShowProgressBar(false);
            progressWebView.setEnabled(false);
        }
    }

    public OnlineCoverView getCoverView() {
        return coverView;
    }

    @Override
    public String getKey() {
        return url;
    }

    /**
     * Returns "" when url is empty, but null when url has no "key" query parameter or fails to
     * parse.
     */
    public String getPageKey() {
        if (!TextUtils.isEmpty(url)) {
            String key = null;
            try {
                Uri uri = Uri.parse(this.url);
                if (null != uri) {
                    key = uri.getQueryParameter("key");
                }
            } catch (Throwable e) {
                //Ignore
            }
            return key;
        }
        return "";
    }

    public String getPageName() {
        return pageName;
    }

    public ProgressWebView getProgressWebView() {
        return progressWebView;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return progressWebView == null ? null : progressWebView.getSwipeRefreshLayout();
    }

    public ZYToolbar getTitleBar() {
        return titleBar;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    /******************************************************************************************************************/

    @Override
    public boolean shouldOverrideUrl(ProgressWebView view, String url) {
        // Returns true where this method dealt with the URL itself (router, own load, new layer)
        // and false where the web view is left to load it. normalPage ends true only when a web
        // view exists and its page passes the same blank test as finishIfBlankPage; the router is
        // told the opposite.
        boolean normalPage = true;
        if (webView == null || !StringUtil.isEmpty(webView.getTitle())
                && !TextUtils.equals("about:blank", webView.getTitle())
                && ((webView.getOriginalUrl().indexOf("//") <= 0)
                || !webView.getTitle().equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2)))) {
            normalPage = false;
        }

        // When the router takes the URL, this page is closed if it is still blank.
        if (PageRouter.openUrlWithWebFlag(!normalPage, getActivity(), url, null, false)) {
            finishIfBlankPage();
            return true;
        }

        CustomWebView mWebView = view.getWebView();
        if (mWebView == null)
            return false;

        // clearhistory=1 anywhere in the URL enables history clearing on the web view before the
        // decisions below.
        if (url.contains("clearhistory=1")) {
            mWebView.enableChlearHistory();
        }

        // getHitTestResult may throw; a failure, like a null result, leaves the web view to load
        // the URL.
        WebView.HitTestResult result = null;
        try {
            result = mWebView.getHitTestResult();
        } catch (Throwable e) {
        }

        if (result == null) {
            return false;
        }

        int type = result.getType();

        // Only link, image, image-link and unknown hit types are routed here; other types load
        // normally.
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                || type == WebView.HitTestResult.UNKNOWN_TYPE
                || type == WebView.HitTestResult.IMAGE_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // The requested URL is used, and the hit test extra is only a fallback when that URL
            // is empty.
            String extra = url;
            if (TextUtils.isEmpty(extra)) {
                extra = mWebView.getHitTestResult().getExtra();
            }
            if (!TextUtils.isEmpty(extra)) {
                if (mWebView.isEmptyLoad()) {
                    return false;
                }
                // The tests run in order: an empty load loads normally; the current URL is loaded
                // again with true; launch=inpage or tab=gobackbookshelf stays in place, the latter
                // clearing history; launch=newpage pushes a new layer; then the web view's own
                // in-page or new-page preference decides, and a new page needs the manager to
                // allow another layer. Example: a URL ending "?launch=newpage" opens a new
                // WebFragment.
                boolean needClearHistory = extra.contains("tab=gobackbookshelf");
                // tab=gobacktopretab turns off back navigation inside this web view but does not
                // stop the load.
                if (extra.contains("tab=gobacktopretab")) {
                    mWebView.setIsCanGoBack(false);
                }
                if (extra.equals(mWebView.getUrl())) {
                    mWebView.loadUrl(url);
                    return true;
                } else if (extra.contains("launch=inpage") || needClearHistory) {
                    if (needClearHistory) {
                        mWebView.clearHistory();
                    }
                    mWebView.resetEmptySkip();
                    return false;
                } else if (extra.contains("launch=newpage")) {
                    pushFragment(WebFragment.newInstanceWithUrl(extra));
                    return true;
                } else if (mWebView.isLoadUrlInCurrentPage()) {
                    mWebView.resetEmptySkip();
                    return false;
                } else if (mWebView.isLoadUrlInNewPage() && getCoverFragmentManager().isEnableAddLayer()) {
                    pushFragment(newInstanceWithUrl(extra));
                    return true;
                }
                mWebView.resetEmptySkip();
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 8100: {//上传文件到后台，处理回调
                APP.hideProgressDialog();
                if (TextUtils.isEmpty(UploadIconUtils.jsCallback))
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                String uploadMessage = null;
                // msg.obj is expected to be a Map; a missing map or key gives an empty message.
                Map<?, ?> map = (Map<?, ?>) msg.obj;
                if (map != null) {
                    uploadMessage = (String) map.get("upload_message");
                }
                if (uploadMessage == null) {
                    uploadMessage = "";
                }
                handleUploadResult(uploadMessage);
                result = true;
            }
            break;
            case 910030:
                if (needHandleNaviAgain) {
                    if (webView.getScrollY() != 0)
                        webView.smoothScrollToTop();// 回到顶部
                    else {
                        loadUrlIfNotEmpty(url);
                    }
                    result = true;
                }
                break;
            default:
                break;
        }
        if (result) {
            return result;
        }

        return super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All handling sits inside one try; an exception is swallowed and the remaining steps for
        // that result are skipped.
        try {
            if (data != null && data.getExtras() != null) {
                String action = data.getAction();
                // Actions that contain the payment-app prefix send 614 for the success action and
                // 615 for any other, both carrying payResult and payArg.
                if (!StringUtil.isNullOrEmpty(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
                    //针对支付宝支付的回调action
                    if (action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
                        APP.sendMessage(614, payResult, payArg);
                    } else {
                        APP.sendMessage(615, payResult, payArg);
                    }
                } else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
                    String result = data.getExtras().getString("pay_result");
                    payResult = 2;
                    result.equalsIgnoreCase("success");
                }
            }

            // Runs for every request code before the branches below, so a 910027 result with
            // extras is handled even when the request code is unknown.
            handleResultActions(resultCode, data);

            // With slice upload on, the picked image goes to the edit screen under request 187;
            // otherwise it is compressed into the cache and uploaded directly.
            if (requestCode == 186) {//图库选择照片回调，进行图片裁剪
                if (resultCode == Activity.RESULT_OK) {
                    if (UploadIconUtils.isSliceUpload) {
                        Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                        intent.putExtra("Album", UploadIconUtils.getIconUri());
                        startActivityForResult(intent, 187);
                    } else {
                        String iconPath = UploadIconUtils.compressToCache(UploadIconUtils.getIconUri().toString());
                        UploadIconUtils.uploadWithDefaultUrl((ActivityBase) getActivity(), iconPath, true);
                    }
                }
            } else if (requestCode == 187) {//处理裁剪后回调
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        handleUploadResult(data.getExtras().getString("upload_state"));
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                } else if (resultCode == 156) {
                    PermissionUtils.requestCamera(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(UploadIconUtils.getPhotoIntent(), 186);
                        }
                    });
                }
            } else if (requestCode == 36864) {
                if (webView != null) {
                    webView.reload();
                }
            } else if (requestCode == 28672) {
                Bundle bd = null;
                if (data != null) {
                    bd = data.getExtras();
                }

                // Result 18 reloads the page and then continues to the checks below.
                if (resultCode == 18) {
                    if (webView != null) {
                        webView.reload();
                    }
                }

                if (resultCode == Activity.RESULT_OK) {
                    // A pending shop login ends here: the shop opens only if login succeeded and a
                    // fragment manager is still present, and the result data is not examined.
                    if (loginPending) {
                        loginPending = false;
                        if (PluginRely.isLoginSuccess() && getFragmentManager() != null) {
                            pushFragment(newInstanceWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE + Account.getInstance().getUserName()));
                        }
                        return;
                    }

                    if (bd != null) {
                        final String action = bd.getString("data");

                        // The "data" extra is handled 300 ms later on this fragment's handler as a
                        // JSON action.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleJsonAction(action);
                            }
                        }, 300L);
                    }

                } else {
                    loginPending = false;
                }

            } else if (requestCode == 8454) {// 表情shop 付费成功后 跳转
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The fee id defaults to -1 when the extra is missing and reaches the page as
                    // a number.
                    int payFeeID = data.getIntExtra("INTENT_KEY_EMOT_FEE_ID", -1);
                    webView.loadUrl("javascript:emojiOrderFinishToWeb(" + payFeeID + ")"); // 告诉web 付款成功
                }
                return;
            } else if (requestCode == 8451) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    try {
                        WeixinEntrance.setWebLogin(false);
                        // The "data" extra is parsed as a URI. Its url query gives the page to
                        // return to, and its ref query marks an order flow when it is "order"; an
                        // empty url stops here.
                        Uri uri = Uri.parse(data.getStringExtra("data"));
                        String mUrl = uri.getQueryParameter("url");//回跳的url
                        if (StringUtil.isEmpty(mUrl))
                            return;

                        mUrl = URL.appendURLParamNoSign(mUrl);

                        String mfent = uri.getQueryParameter("ref");
                        if (!StringUtil.isEmpty(mfent) && TextUtils.equals(mfent, "order")) {
                            // In ActivityFee the activity result is set to OK and the page closes
                            // if it is blank. Otherwise a current fee task restarts its request
                            // with the returned URL, and the URL is loaded here only when there is
                            // no such task.
                            if (getActivity() instanceof ActivityFee) {
                                new Intent().putExtra("from_login", true);
                                getActivity().setResult(Activity.RESULT_OK, null);
                                WeixinEntrance.setWebLogin(true);
                                finishIfBlankPage();
                                return;
                            }
                            FeeTask currFee = AutoOrderFeeManager.getInstance().getCurrFee();
                            if (currFee != null) {
                                currFee.startRequest(mUrl, currFee.getFilePathName(), currFee.getType());
                                return;
                            } else {
                                // The URL is loaded directly only when the web view's own
                                // shouldOverrideUrlLoading does not take it.
                                if (!webView.shouldOverrideUrlLoading(webView, mUrl))
                                    webView.loadUrl(mUrl);
                            }
                        } else
                            if (!webView.shouldOverrideUrlLoading(webView, mUrl))
                                webView.loadUrl(mUrl);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                } else if (resultCode == 2) {
                    // Result 2 removes the download task for the current fee's file.
                    FeeTask currFee = AutoOrderFeeManager.getInstance().getCurrFee();
                    Ebk3DownloadManager.getInstance().removeTask(currFee.getFilePathName());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finishIfBlankPage();
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // Any other request code with RESULT_OK goes to handleIntentResult.
                handleIntentResult(data);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so loadDataOnVisible is known when onCreateView
        // decides whether to load.
        Bundle bundle = getArguments();
        if (bundle != null) {
            loadDataOnVisible = bundle.getBoolean(LOAD_DATA_ON_VISIBLE_KEY, false);
        }
    }

    @Override
    public boolean onBackPress() {
        // Order matters. A confirm page whose progress web view has fewer than three children
        // hands the press to the page through cbconfirm() and consumes it. Otherwise any stored
        // "backFun" script runs without consuming the press, and then the helper or the web
        // history may consume it. Returning false lets the caller close the fragment.
        Util.hideSoftInputWindow(this);
        if (needConfirm && progressWebView.getChildCount() < 3) {
            webView.loadUrl("javascript:cbconfirm()");
            return true;
        }

        String backUrl = SPHelper.getInstance().getString("backFun", "");
        if (!StringUtil.isEmpty(backUrl))
            webView.loadUrl("javascript:" + backUrl);

        if (((OnlineHelper) mHelper).onBackPress() || (webView.isCanGoBack() && progressWebView.handleBack())) {
            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The configuration change is forwarded to the helper only in multi-window mode.
        if (APP.isInMultiWindowMode) {
            ((OnlineHelper) mHelper).onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startTime = DATE.getFixedTimeStamp();
        this.startElapsed = SystemClock.elapsedRealtime();
    }

    @Override
    public HandlerMessageHelper onCreateHandlerMessager() {
        // Other methods cast mHelper to OnlineHelper, so this must keep returning one.
        return new OnlineHelper<>(getActivity(), webView, this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With no bundle every flag keeps its field default and url stays null, so nothing loads.
        Bundle data = getArguments();

        String rightStr = null;
        boolean isEnablePull = true;
        if (data != null) {
            localChapterTail = data.getBoolean(LOCAL_CHAPTER_TAIL_KEY, false);
            showTitle = data.getBoolean(IS_SHOW_TITLE_KEY, true);
            needHandleNaviAgain = data.getBoolean(NEED_HANDLE_NVI_AGAIN_MSG_KEY, false);
            needHandleImmersive = data.getBoolean(NEED_HANDLE_IMMERSIVE_KEY, true);
            isEnablePull = data.getBoolean(IS_ENABLE_PULL_KEY, true);
            isLoad = data.getBoolean(IS_LOAD_KEY, true);
            url = data.getString(URL_KEY);
            // Marker query fragments in the URL turn on confirm-on-back and flush-on-return.
            needConfirm = !TextUtils.isEmpty(url) && url.contains("cbconfirm=1");
            needFlush = !TextUtils.isEmpty(url) && url.contains("cbflush=1");
            setResultForReload();
            rightStr = data.getString(RIGHT_STR_KEY);
            hideRightIcon = data.getBoolean(HIDE_RIGHT_ICON_KEY);
            // 书架页中只有一层时隐藏右侧图标
            if (!hideRightIcon && getActivity() instanceof ActivityBookShelf && getCoverFragmentManager().getFragmentCount() == 1) {
                hideRightIcon = true;
            }
        }
        // A saved state overrides isLoad, and onSaveInstanceState always writes true there.
        if (savedInstanceState != null) {
            isLoad = savedInstanceState.getBoolean(IS_LOAD_KEY, isLoad);
        }

        coverView = new OnlineCoverView(getActivity(), showTitle);

        coverView.setLoadUrlProcesser(this);
        coverView.setCoverViewOperationListener(new CoverOperationListener());
        coverView.getProgressWebView().getWebView().resetEmptySkip();
        coverView.setWebViewCacheMode(WebSettings.LOAD_DEFAULT);
        coverView.setShouldShowProgressBar(true);

        progressWebView = coverView.getProgressWebView();
        progressWebView.setWebListener(webViewEventListener);
        progressWebView.setBackgroundColor(Color.WHITE);
        progressWebView.setLoadUrlProcesser(this);
        // Pull-to-refresh stops loading and loads the original URL again; an error page
        // (data:text/html,chromewebdata) is reloaded instead. Queued HTML fetches are removed, and
        // a STOP message makes in-flight listeners drop their events. A "pull" click event is
        // logged in every case, even without a URL.
        progressWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                progressWebView.shouldShowProgressBar = true;
                String url = webView.getOriginalUrl();
                if (!TextUtils.isEmpty(url)) {
                    webView.stopLoading();
                    if (url.contains("data:text/html,chromewebdata")) {
                        webView.reload();
                    } else {
                        webView.loadUrl(url);
                        if (downloadHandler != null) {
                            downloadHandler.removeMessages(MSG_WHAT_RELOAD);
                            downloadHandler.sendEmptyMessage(MSG_WHAT_STOP);
                        }
                    }
                }
                EventMapData viewData = new EventMapData();
                viewData.biz_type = "";
                viewData.page_type = "freq";
                viewData.page_name = getPageName();
                viewData.page_key = getPageKey();
                viewData.cli_res_type = "pull";
                Util.clickEvent(viewData);
            }
        });

        if (!isEnablePull) {
            progressWebView.disableRefresh();
        }

        // From here webView is the progress web view's CustomWebView, which gets this fragment
        // through setFragment.
        webView = progressWebView.getWebView();
        webView.setmIsNeedShowProgress(false);
        webView.setFragment(this);
        // titleBar is assigned only in this branch; without a title bar it stays null.
        if (showTitle) {
            titleBar = coverView.getTitleBar();

            titleBar.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            titleBar.setImmersive(getIsImmersive());
            refreshCoverViewDelayed();

            coverView.setHomeIconVisiable(hideRightIcon ? View.GONE : View.VISIBLE);
            // With a right label, the menu item shows it and its click follows the same rules as
            // createRightMenu. Without one the audio entry view is added, and onDestroy removes it
            // again when showTitle is true.
            if (!TextUtils.isEmpty(rightStr)) {
                titleBar.inflateMenu(R.menu.menu_webfragment);
                titleBar.getMenu().findItem(R.id.menu_webfragment_top_id).setTitle(!TextUtils.isEmpty(rightStr) ? rightStr : getString(R.string.top_bookshelf));
                final String title = rightStr;
                titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return true;
                        }
                        if (TextUtils.equals(title, APP.getString(R.string.feedback_response))) {
                            pushFragment(newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                        } else if (getActivity() instanceof ActivityOnline) {
                            getActivity().setResult(4098);
                            getActivity().finish();
                        }
                        return false;
                    }
                });
            } else
                AudioPlayEntryUtils.addView(coverView.getMenuAudioView());
        } else {
            // Without a title bar in immersive mode, the cover view is padded by the status bar
            // height so the page does not start under the status bar.
            if (getIsImmersive() && needHandleImmersive) {
                coverView.setPadding(coverView.getPaddingLeft(),
                        coverView.getPaddingTop() + Util.getStatusBarHeight(),
                        coverView.getPaddingRight(),
                        coverView.getPaddingBottom());
            }
        }

        // Loads now unless loading waits for onResume; with isLoad false nothing loads here.
        if (isLoad && !loadDataOnVisible) {
            loadUrlIfNotEmpty(url);
        }

        // handlePayUrl receives the parsed initial URL together with the web view.
        if (!TextUtils.isEmpty(url))
            WebPayHelper.handlePayUrl(Uri.parse(url), webView);

        // The progress web view, and the title bar when present, are registered for theme changes,
        // and the bar applies the current theme at once.
        addThemeView(progressWebView);
        if (titleBar != null) {
            addThemeView(titleBar);
            titleBar.onThemeChanged(true);
        }

        return coverView;
    }

    @Override
    public void onDestroy() {

        // super.onDestroy errors are swallowed so the web view teardown below still runs.
        try {
            super.onDestroy();
        } catch (Exception ex) {
            // ignore
        }

        if (showTitle) {
            AudioPlayEntryUtils.removeView(coverView.getMenuAudioView());
        }

        if (progressWebView != null) {
            progressWebView.stopLoadingAndRefresh();
        }

        try {

            // The web view is detached from its parent before it is destroyed; errors are only
            // logged.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.removeAllViews();
            webView.destroy();
        } catch (Throwable e) {
            LOG.e(e);
        }

        if (downloadThread != null) {
            downloadThread.quit();
        }

        reportStayTime();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // The 910027 handling runs first. handleIntentResult runs only for RESULT_OK, which is -1
        // and so never equals 910027.
        handleResultActions(resultCode, data);
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            handleIntentResult(data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;

        // Clears the secure-window flag on pause for the four recharge and profile paths; onResume
        // adds it back for the same list, so the two lists must match.
        if (!TextUtils.isEmpty(url) && (url.contains("/zyuc/asset/rechargelist") || url.contains("/zytc/public/index.php?ca=Recharge.Index") || url.contains("/zybook3/app/app.php?ca=User_Space.Profile") || url.contains("/zyuc/homepage/edit/profile"))) {
            Util.clearWindowFlagSecure(getActivity().getWindow());
        }

        if (webView != null) {
            try {
                webView.onPause();
            } catch (Exception ex) {
                LOG.e("WebFragment onPause error: ", ex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (webView != null) {
            try {
                webView.onResume();
            } catch (Exception ex) {
                LOG.e("WebFragment onResume error: ", ex);
            }
        }

        // Deferred loading: reloadIfChildren may reload, and the URL loads on the first resume
        // only, because hasPendingLoad marks the later ones.
        if (loadDataOnVisible) {
            reloadIfChildren();
            if (!hasPendingLoad) {
                loadUrlIfNotEmpty(url);
            }
        }

        if (webView != null) {
            // This local url hides the field only inside this block; the secure-window check below
            // reads the field again.
            String url = webView.getOriginalUrl();
            // Applies the same user-refresh rule as handleJsonAction, skips about:blank pages, and
            // loads through loadUrlNoFroce.
            if (!TextUtils.isEmpty(url) && !TextUtils.equals("about:blank", webView.getTitle())) {
                if (UserUrlHelper.needsUserRefresh(url)) {
                    String newUrl = UserUrlHelper.resolveUrl(url);
                    UserUrlHelper.removeCachedUrl(url);
                    if (!TextUtils.isEmpty(newUrl)) {
                        webView.enableChlearHistory();
                        webView.loadUrlNoFroce(newUrl);
                    }
                }
            }
        }

        // A one-shot URL set elsewhere: the first resumed fragment without localChapterTail loads
        // it and clears it, so later resumes do not load it again.
        if (!TextUtils.isEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE))// 切换navi的tab
        {
            if (!localChapterTail) {
                loadUrlIfNotEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE);
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            }
        }

        // Fee types 9, 10 and 11 keep their auto order; any other type completes it on resume.
        int feeType = AutoOrderFeeManager.getInstance().getCurrFeeType();
        if (feeType != 11 && feeType != 9 && feeType != 10) {
            AutoOrderFeeManager.getInstance().completeAutoOrder();
        }

        // The download receiver gets this web view on every resume, so it follows the most
        // recently resumed fragment.
        DownloadReceiver.getIntance().setWebView(webView);

        WebPayHelper.notifyPayResult(webView);

        if (!TextUtils.isEmpty(url) && (url.contains("/zyuc/asset/rechargelist") || url.contains("/zytc/public/index.php?ca=Recharge.Index") || url.contains("/zybook3/app/app.php?ca=User_Space.Profile") || url.contains("/zyuc/homepage/edit/profile"))) {
            Util.addWindowFlagSecure(getActivity().getWindow());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always stores true, so a recreated fragment loads its URL even if the arguments said not
        // to.
        outState.putBoolean(IS_LOAD_KEY, true);
    }

    @Override
    public void setIsTimeOut(boolean isTimeOut) {
        this.timeOut = isTimeOut;
    }

    /**
     * Like the meta path, applies the color string to the title bar on the UI thread.
     */
    public void setStatusBarStyle(String color) {
        final String content = color;
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitleBarColor(content);
            }
        });
    }

    public void setTitleShadowVisible(boolean visible) {
        coverView.setTitleShadowVisible(visible);
    }

    /**
     * Receives HTTP events for one fetched page and reports them to the page's setIntroCurrent.
     * The fragment is held through a WeakReference, so pending fetches do not keep it reachable.
     */
    public static class IntroEventListener implements HttpEventListener {
        private WeakReference<WebFragment> fragmentRef;
        private String introId;
        public final Handler mainHandler = new Handler(Looper.getMainLooper());

        public IntroEventListener(WebFragment fragment, String introId) {
            fragmentRef = new WeakReference<WebFragment>(fragment);
            this.introId = introId;
        }

        @Override
        public void onHttpEvent(HttpChannel task, int eventId, final Object data) {
            // Events are dropped when the fragment is gone, when its handler is null, or while a
            // STOP message from a pull-to-refresh is still queued.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().downloadHandler == null || fragmentRef.get().downloadHandler.hasMessages(MSG_WHAT_STOP)) {
                return;
            }
            switch (eventId) {
                // Event 0 calls setIntroCurrent('', '0', introId); event 5 passes the data as a
                // quoted literal with '1'. Other events are ignored. Both calls are posted to the
                // main looper, where WebView methods must run.
                case 0: {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null)
                                fragmentRef.get().webView.loadUrl("javascript:setIntroCurrent(''," + "'0'" + ",'" + introId + "')");
                        }
                    });
                    break;
                }

                case 5: {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null)
                                fragmentRef.get().webView.loadUrl("javascript:setIntroCurrent(" + toJsStringLiteral(data) + "," + "'1'" + ",'" + introId + "')");
                        }
                    });
                    break;
                }
            }

        }
    }

    /**
     * Handles cover view opcodes: 2 clears the layer stack on the bookshelf and finishes the
     * activity elsewhere, 1 runs the activity's back handling, 4 opens the online shop, and others
     * are ignored.
     */
    public class CoverOperationListener implements OnlineCoverView.CoverViewOperationListener {

        @Override
        public void onOperation(OnlineCoverView coverView, int opcode, Object tag) {
            switch (opcode) {
                case 2:
                    if (getActivity() instanceof ActivityBookShelf) {
                        getCoverFragmentManager().clearTop();
                    } else {
                        getActivity().finish();
                    }
                    break;
                case 1:
                    getActivity().onBackPressed();
                    break;
                case 4:
                    onOnlineShopClick();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    @Override
    public int getInputMode() {
        // Resize mode lets the window shrink for the soft keyboard, so focused inputs in the page
        // stay visible.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public boolean hasWebView() {
        return true;
    }
}
