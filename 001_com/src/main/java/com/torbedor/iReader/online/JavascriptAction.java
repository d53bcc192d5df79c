/*
 * Bridges script running in a WebView to native app features. Methods marked @JavascriptInterface
 * can be called from page script. The central do_command parses a JSON string whose "Action" field
 * picks a branch, then hands the "Data" payload to protocol handlers, managers, dialogs or
 * activity launches. The one bound WebView gives the context used to find the hosting activity,
 * its WebFragment and any TitleBarCallback, and it is the target for script pushed back into the
 * page. Bridge calls arrive on a background thread, so view and activity work is posted to the
 * WebView, the application handler or the K12Rely handler. Shared state lives in singletons such
 * as preferences, history, account and the server config store.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.WebShareStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.QrLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.StuRewardDialog;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaUploader;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.online.ui.ActivityDictOnline;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.protocol.AccountProtocol;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.thirdAuthor.WebPayHelper;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.monitor.MonitorReporter;
import com.torbedor.monitor.MonitorUploadManager;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.FileInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.core.Annotation;
import app.core.AutoOrderFeeManager;
import app.core.BackChannelConfig;
import app.core.CommonWindowManager;
import app.core.FileDownloadInfo;
import app.core.HistoryManager;
import app.core.HttpEventListener;
import app.core.IdeaManager;
import app.core.QrLoginCallback;
import app.core.PackageUtil;
import app.core.PageRouter;
import app.core.ServerConfigStore;
import app.core.ShareData;
import app.core.StringUtil;
import app.core.UserPrefsCache;

/**
 * Each instance serves the WebView passed to its constructor. With the no-argument constructor the
 * field stays null: the null-guarded helpers return early, and activity lookups fall back to
 * APP.getCurrActivity().
 */
public class JavascriptAction implements Serializable
{
    /**
     * Source of the Context used to find the hosting activity and fragment, and the target of
     * posted Runnables and injected javascript: URLs.
     */
    private WebView webView;
    /**
     * Keys read from a deleteIdea command. The "Data" object holds a boolean type, an int book id
     * and a unique string, and the same three keys are reused as extras in the broadcast intent.
     */
    public static final String JSON_IDEA_DATA = "Data";
    public static final String JSON_IDEA_TYPE = "type";
    public static final String JSON_IDEA_BOOKID = "bookid";
    public static final String JSON_IDEA_UNIQUE = "uniquechek";

    /**
     * do_command compares this with equals rather than equalsIgnoreCase, so the page must send
     * exactly "deleteIdea".
     */
    public static final String ACTION_DELETE_IDEA = "deleteIdea";

    /**
     * Implemented by a hosting activity that owns a title bar. setOnlineTitlebarIconVisiable only
     * calls it after checking that the WebView's context is an instance of this interface.
     */
    public interface TitleBarCallback
    {
        /**
         * Gets the icon id and visibility exactly as sent by the page, after the caller has
         * checked that neither is -1.
         */
        void setTitlebarIconVisible(WebView webView, int iconId, int visiable);


        void onTitleBarTextChanged(String urlName, int btnId);

        void onTitleBarReset();

        /**
         * 设置请求数据是否超时，具体实现由调用方实现
         */
        void setIsTimeOut(boolean isTimeOut);
    }

    /**
     * Binding to an AbsDownloadWebView lets notifyDownloadBookStatus reach registerDownloadBookJS
     * through the instanceof check there.
     */
    public JavascriptAction(AbsDownloadWebView obj)
    {
        webView = obj;
    }


    public JavascriptAction(WebView obj)
    {
        webView = obj;
    }

    /**
     * Leaves webView null, so only the methods that do not need a view, or that fall back to the
     * current activity, produce results.
     */
    public JavascriptAction()
    {

    }

    private void addOnlineTagOnCurrentPage(JSONObject jsonObj)
    {
        if (webView == null)
            return;
        Context context = webView.getContext();
    }

    private void doOnlineCommandForTag(JSONObject jsonObj)
    {
        if (webView == null)
            return;
        Context context = webView.getContext();
    }

    /**
     * Raises the persisted shop counter by "Value", or by 1 when the key is missing. Example:
     * stored 3 and Value 2 gives 5; stored 3 and no Value gives 4. Read and write are separate
     * calls, so two commands running at once can overlap.
     */
    private void addOnlineShopProductsCount(JSONObject jsonObj)
    {
        int addCount = jsonObj.optInt("Value", 1);
        int count = SPHelperTemp.getInstance().getInt("online_shop_products_count", 0);
        count += addCount;
        SPHelperTemp.getInstance().setInt("online_shop_products_count", count);
    }

    /**
     * Lowers the same counter by "Value", default 1, with no floor. A stored 0 with no Value
     * becomes -1.
     */
    private void minusOnlineShopProductsCount(JSONObject jsonObj)
    {
        int addCount = jsonObj.optInt("Value", 1);
        int count = SPHelperTemp.getInstance().getInt("online_shop_products_count", 0);
        count -= addCount;
        SPHelperTemp.getInstance().setInt("online_shop_products_count", count);
    }

    /**
     * Uses -1 as the "key missing" sentinel, so a page can never store -1 through this command.
     * Any other int, including 0, replaces the counter.
     */
    private void setOnlineShopProductsCount(JSONObject jsonObj)
    {
        int count = jsonObj.optInt("Value", -1);
        if (count != -1)
            SPHelperTemp.getInstance().setInt("online_shop_products_count", count);
    }

    /**
     * Applies each of the three settings on its own, and only when the view is a CustomWebView. A
     * missing key reads as -1 and leaves that setting unchanged. RefreshCurrentWindow maps any
     * nonzero value to true, so 2 and 1 act the same.
     */
    private void setOnlineUrlLoadType(JSONObject jsonObj)
    {
        if (webView == null)
            return;
        Context context = webView.getContext();

        int type = jsonObj.optInt("Type", -1);
        int backAction = jsonObj.optInt("BackButtonAction", -1);
        int rcw = jsonObj.optInt("RefreshCurrentWindow", -1);
        if (type != -1 && webView instanceof CustomWebView)
            ((CustomWebView) webView).setUrlLoadType(type);
        if (backAction != -1 && webView instanceof CustomWebView)
            ((CustomWebView) webView).setUrlBackButtonAction(backAction);
        if (rcw != -1 && webView instanceof CustomWebView)
            ((CustomWebView) webView).mIsRefreshCurrentWindow = rcw != 0;
    }

    /**
     * Forwards the change only when both IconId and Visiable are present (neither reads as -1) and
     * the context implements TitleBarCallback. Otherwise the command is dropped without notice.
     */
    private void setOnlineTitlebarIconVisiable(JSONObject jsonObj)
    {
        if (webView == null)
            return;
        Context context = webView.getContext();
        if ((context instanceof TitleBarCallback))
        {
            int iconId = jsonObj.optInt("IconId", -1);
            int visiable = jsonObj.optInt("Visiable", -1);
            if (iconId != -1 && visiable != -1)
                ((TitleBarCallback) context).setTitlebarIconVisible(webView, iconId, visiable);
        }
    }

    /**
     * Finds the nearest SwipeRefreshLayout above the WebView and turns pull-to-refresh on or off.
     * A missing isEnable key reads as false, so an empty Data object disables refreshing.
     */
    public void setPullToRefreshIsEnable(JSONObject json)
    {
        if (webView == null) return;
        if (json == null) return;
        final boolean isEnable = json.optBoolean("isEnable");
        SwipeRefreshLayout refreshLayout = null;
        View view = webView;
        // Climbs one parent at a time and stops at the first SwipeRefreshLayout. Example: WebView
        // -> FrameLayout -> SwipeRefreshLayout stops after two steps.
        while (true)
        {
            ViewParent parent = view.getParent();
            // The top of a view tree has a ViewParent that is not a View, so the walk ends there
            // with no layout found and the method returns.
            if (parent == null || !(parent instanceof View)) break;
            if (parent instanceof SwipeRefreshLayout)
            {
                refreshLayout = (SwipeRefreshLayout) parent;
                break;
            }
            view = (View) parent;
        }

        if (refreshLayout == null) return;
        final SwipeRefreshLayout sl = refreshLayout;
        // Bridge calls run off the UI thread, so setEnabled is posted to run on the view's thread.
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                sl.setEnabled(isEnable);
            }
        });
    }

    /**
     * Skips empty colour strings and views that are not CustomWebView or have no fragment. The
     * colour string goes to the fragment unchanged, on the UI thread.
     */
    private void setStatusBarColor(final String colorStr)
    {
        if (TextUtils.isEmpty(colorStr)) return;
        if (webView instanceof CustomWebView)
        {
            final WebFragment fragment = ((CustomWebView) webView).getFragment();
            if (fragment != null)
            {
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.setStatusBarStyle(colorStr);
                    }
                });
            }
        }
    }

    /**
     * 得到接口签名（不带sign）
     *
     * @return 接口签名字符串
     */
    @JavascriptInterface
    public String get_sign(String urlBase64)
    {
        return URL.getUrlSign(urlBase64);
    }

    /**
     * 得到接口签名 （拼接到url之后）
     *
     * @return 带签名的url
     */
    @JavascriptInterface
    public String do_sign(String urlBase64)
    {
        return URL.appendUrlSign(urlBase64);
    }

    /**
     * 得到当前会话sid
     *
     * @return 当前会话sid
     */
    @JavascriptInterface
    public String get_sid(String urlBase64)
    {
        return Account.getInstance().getUserSSID();
    }

    @JavascriptInterface
    public void modal_dialog(String address)
    {
        // Hands the raw string to the window manager without parsing it, with 1 as the
        // notification kind. modal_dialog_close uses 2 with the same manager.
        CommonWindowManager.getInstance().notifyBkct(1, address);
    }

    /**
     * JSON without a "type" key goes to notifyBkct with kind 2. "bksfWindow" and
     * "bkrdMagazineWindow", matched ignoring case, go to their own notifiers. Any other type is
     * ignored. Malformed JSON is logged, and empty input returns at once.
     */
    @JavascriptInterface
    public void modal_dialog_close(String address)
    {
        if (TextUtils.isEmpty(address)) return;
        try
        {
            JSONObject json = new JSONObject(address);
            if (!json.has("type"))
            {
                CommonWindowManager.getInstance().notifyBkct(2, address);
            } else
            {
                String type = json.optString("type", "");
                if ("bksfWindow".equalsIgnoreCase(type))
                    CommonWindowManager.getInstance().notifySf(address);
                else if ("bkrdMagazineWindow".equalsIgnoreCase(type))
                    CommonWindowManager.getInstance().notifyMagazine(address);
            }
        } catch (JSONException e)
        {
            LOG.e(e);
        }
    }

    @JavascriptInterface
    public void do_downAndInstallApk(JSONObject jobj)
    {
        K12Rely.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {

            }
        });
    }

    /**
     * 显示一个Toast
     *
     * @param message  显示 文字
     */
    @JavascriptInterface
    public void do_alert(String message)
    {

        APP.showToast(message);
    }

    /**
     * Reads "Data" with fastjson into a ShareData. If "Data" is missing, the toString call throws
     * inside the try, the Throwable is logged and nothing is set. On success, text is replaced
     * with the full Data JSON before the object goes to the fragment's share info.
     */
    private void handleCommonData(JSONObject jsonAll)
    {

        JSONObject jsonObject = jsonAll.optJSONObject("Data");
        ShareData shareImgData = null;
        try
        {
            shareImgData = JSON.parseObject(jsonObject.toString(), ShareData.class);
        } catch (Throwable e)
        {
            LOG.e(e);
        }
        if (shareImgData != null)
        {
            if (webView instanceof CustomWebView)
            {
                // Runs only for CustomWebView. If getFragment() returns null here, the exception
                // reaches the catch in do_command.
                shareImgData.text = jsonObject.toString();
                ((CustomWebView) webView).getFragment().setShareInfo(shareImgData);
            }
        }
    }


    @JavascriptInterface
    public void do_event_record(String key, String params, String source, int trigger_login)
    {
        // Only a trigger_login of exactly 1 becomes true. 0, 2 or any other value becomes false.
        BEvent.doEventRecord(key, params, source, trigger_login==1);
    }

    /**
     * 删除一个历史记录ID
     *
     * @param deleteId  历史记录ID
     */
    @JavascriptInterface
    public void deleteHistory(int deleteId)
    {
        HistoryManager.getInstance().deleteHistory2(deleteId);
    }

    /**
     * 删除所有历史记录ID
     */
    @JavascriptInterface
    public void deleteAllHistory()
    {
        HistoryManager.getInstance().clearAll();
    }

    /**
     * 取历史记录
     *
     * @param nowPage  当前页
     * @param pageSize 每页大小
     */
    @JavascriptInterface
    public String getHistoryList(int nowPage, int pageSize)
    {
        return HistoryManager.getInstance().getHistoryPage(nowPage, pageSize);
    }

    /**
     * 设置历史记录
     *
     * @param key  历史记录
     * @param type 历史记录类型
     */
    @JavascriptInterface
    public void addHistory(String key, int type)
    {
        HistoryManager.getInstance().add(key, type);
    }

    /**
     * 批量取消自动订阅
     */
    @JavascriptInterface
    public void cancelAllAutoOrder()
    {
        AutoOrderFeeManager.clearAllAutoOrder();
    }

    /**
     * 获取自动订阅书籍列表
     *
     * @param page     当前页
     * @param pageSize 每页大小
     * @return
     */
    @JavascriptInterface
    public String getAutoOrderBooksList(int page, int pageSize)
    {
        return AutoOrderFeeManager.getAutoOrderBookIdPage(page, pageSize);
    }

    /**
     * 单本书取消自动订阅
     */
    @JavascriptInterface
    public void cancelAutoOrder(int bookId)
    {
        // Turns off auto-ordering for one book through the same manager whose clearAllAutoOrder
        // handles the batch case.
        AutoOrderFeeManager.setAutoOrder(bookId, false);
    }

    @JavascriptInterface
    public void setMMAppKey(String appKey)
    {
    }

    @JavascriptInterface
    public void clearMMAppKey()
    {
    }

    @JavascriptInterface
    public void clearMsg(String moreblock)
    {
    }

    @JavascriptInterface
    public void do_clear_history()
    {
    }

    @JavascriptInterface
    @Deprecated
    public void do_event(String category, String eventId)
    {
    }

    @JavascriptInterface
    public String recrypt(String contentBase64)
    {
        return "";
    }

    @JavascriptInterface
    public void uploadTaskList(String taskList)
    {
    }

    /**
     * WebView methods must be called on the UI thread, so the clear is posted to the application
     * handler. Passing true also removes disk-cached files, not only memory.
     */
    @JavascriptInterface
    public void do_clear_cache()
    {
        IreaderApplication.getInstance().getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.clearCache(true);
            }
        });
    }

    /**
     * Handles two diagnostic actions, UpdateApp and NetworkDiagnose, matched ignoring case. Other
     * actions and parse errors are logged or ignored, and the result is always an empty string.
     */
    @JavascriptInterface
    public String do_debug(String contentBase64)
    {
        // Prefers the WebView's own activity and falls back to the current one. An embedded child
        // activity is swapped for its parent so that new activities start from the outer one.
        Activity act = null;
        if (webView != null && webView.getContext() instanceof Activity)
        {
            act = (Activity) webView.getContext();
        } else
        {
            act = APP.getCurrActivity();
        }
        if (act.getParent() != null)
            act = act.getParent();

        try
        {
            String content = contentBase64;

            // nextValue may return a JSONArray or a plain value. The cast below then throws, and
            // the catch turns it into a logged "do_debug error".
            Object jsonObj = new JSONTokener(content).nextValue();
            JSONObject jsonAll = (JSONObject) jsonObj;
            String actionName = jsonAll.getString("Action");

            LOG.I("js", "actionName:" + actionName);
            if (actionName.equalsIgnoreCase("UpdateApp"))
            {
                SoftUpdateManager.checkAndUpdate();
            } else if (actionName.equalsIgnoreCase("NetworkDiagnose"))
            {
                Intent i = new Intent(act, NetworkDiagnoseActivity.class);
                act.startActivity(i);
                Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
            }
        } catch (Exception e)
        {
            LOG.E("js", "do_debug error");
        }

        return "";
    }

    /**
     * 设置数据
     */
    @JavascriptInterface
    public boolean SetData(final String key, final String value)
    {
        // Passes key and value straight to the server config store and returns its result to the
        // page. GetData and ClearData read and wipe the same store.
        return ServerConfigStore.getInstance().putValue(key, value);
    }

    /**
     * 读取数据
     */
    @JavascriptInterface
    public String GetData(final String key)
    {
        // A missing key returns an empty string, never null, so page code cannot tell a missing
        // key from an empty value.
        return ServerConfigStore.getInstance().getValue(key, "");
    }

    /**
     * 清空数据
     */
    @JavascriptInterface
    public void ClearData()
    {
        ServerConfigStore.getInstance().clear();
    }

    /**
     * Main dispatcher for page commands. The input is a JSON object with an "Action" name and
     * usually a "Data" object. A first chain handles actions that take the whole object. "Data" is
     * then read, and a second chain covers the rest. Actions from the first chain match nothing in
     * the second, so each action runs once. Any Throwable, such as a missing required key or a
     * null Data, is logged as "do_command error" and the command is dropped.
     */
    @JavascriptInterface
    public void do_command(String contentBase64)
    {
        LOG.E("devTest", "------------d---------------do_command--------------------------");
        // Same activity lookup as do_debug, with a null check so a missing current activity does
        // not fail before parsing. Branches that later start activities can still receive null.
        Activity act = null;
        if (webView != null && webView.getContext() instanceof Activity)
        {
            act = (Activity) webView.getContext();
        } else
        {
            act = APP.getCurrActivity();
        }
        if (act != null && act.getParent() != null)
            act = act.getParent();

        try
        {
            String content = contentBase64;
            Object jsonObj = new JSONTokener(content).nextValue();
            // A top-level array or plain value makes this cast throw, and the outer catch drops
            // the command.
            JSONObject jsonAll = (JSONObject) jsonObj;
            String actionName = jsonAll.getString("Action");
            LOG.I("js", "actionName:" + actionName);
            // Matching here ignores case. Several branches further down use equals and need the
            // exact spelling.
            if (actionName.equalsIgnoreCase("common"))
            {
                handleCommonData(jsonAll);
            } else if (actionName.equalsIgnoreCase("downloadSource"))
            {
                // Passes the whole command object rather than its "Data" part.
                do_downAndInstallApk(jsonAll);
            }
            // 备份
            else if (actionName.equalsIgnoreCase("backup"))
            {
                backup(jsonAll);
            }
            // 还原
            else if (actionName.equalsIgnoreCase("restore"))
            {
                restore(jsonAll);
            } else if (actionName.equalsIgnoreCase("lbsShowBook"))
            {
            } else if (actionName.equalsIgnoreCase("setToken"))
            {
                // Passes the whole object, so the handler reads its own keys from it.
                ProtocolHandler.searchHandler.setToken(jsonAll);
            } else if (actionName.equalsIgnoreCase("setisEnableThreeScreen"))
            {
                // setisEnableThreeScreen and setEnableGesture lead to methods that behave the same
                // way: both read a lowercase "isenable" key from the top-level object.
                guestureLayoutScreen(jsonAll);
            } else if (actionName.equalsIgnoreCase("setEnableGesture"))
            {
                setEnableGesture(jsonAll);
            } else if (actionName.equalsIgnoreCase("OpenGameCenter2Url"))
            {
                ProtocolHandler.downloadHandler.openGameCenter2Url(APP.getCurrActivity(), jsonAll);
            } else if (actionName.equalsIgnoreCase("OpenFullScreenWeb"))
            {
                ProtocolHandler.downloadHandler.openFullScreenWeb(APP.getCurrActivity(), jsonAll);
            } else if (actionName.equalsIgnoreCase("addOnlineShopProductsCount"))
            {
                // The three shop-counter actions read "Value" from the top level of the command,
                // not from "Data".
                addOnlineShopProductsCount(jsonAll);
            } else if (actionName.equalsIgnoreCase("minusOnlineShopProductsCount"))
            {
                minusOnlineShopProductsCount(jsonAll);
            } else if (actionName.equalsIgnoreCase("setOnlineShopProductsCount"))
            {
                setOnlineShopProductsCount(jsonAll);
            } else if (actionName.equalsIgnoreCase("setOnlineUrlLoadType"))
            {
                setOnlineUrlLoadType(jsonAll);
            } else if (actionName.equalsIgnoreCase("setOnlineTitlebarIconVisiable"))
            {
                setOnlineTitlebarIconVisiable(jsonAll);
            } else if (actionName.equalsIgnoreCase("addOnlineTagOnCurrentPage"))
            {
                addOnlineTagOnCurrentPage(jsonAll);
            } else if (actionName.equalsIgnoreCase("doOnlineCommandForTag"))
            {
                doOnlineCommandForTag(jsonAll);
            } else if (actionName.equalsIgnoreCase("scanCode"))
            {
                ProtocolHandler.downloadHandler.scanCode(jsonAll);
            }
            // Read once for the second chain. It is null when "Data" is missing or not an object.
            // Branches that call methods on it then throw into the outer catch.
            final JSONObject jsonObject = jsonAll.optJSONObject("Data");

            // Both cartoon actions get only the "Data" object. They are checked before the
            // sendBook test, so they run even though the larger chain is skipped for sendBook.
            if (actionName.equalsIgnoreCase("toCartoonChapter"))
            {
                ProtocolHandler.webHandler.toCartoonChapter(jsonObject);
            } else if (actionName.equalsIgnoreCase("toCartoonChapterDownload"))
            {
                ProtocolHandler.webHandler.toCartoonChapterDownload(jsonObject);
            } else if (!actionName.equalsIgnoreCase("sendBook"))
            {
                if (actionName.equalsIgnoreCase("download"))
                {
                    // Gets the whole command object, where batchDownload below gets only "Data".
                    // The two boolean flags are passed as false.
                    ProtocolHandler.webHandler.download(jsonAll, false, false);
                    onDownloadStarted();
                } else if (actionName.equalsIgnoreCase("batchDownload"))
                {
                    ProtocolHandler.webHandler.batchDownload(jsonObject);
                    onDownloadStarted();
                } else if (actionName.equalsIgnoreCase("onlineReader"))
                {
                    ProtocolHandler.webHandler.onlineReader(jsonAll);
                    onDownloadStarted();
                } else if (actionName.equalsIgnoreCase("readNow"))
                {
                    ProtocolHandler.webHandler.readNow(jsonAll);
                    onDownloadStarted();
                } else if (actionName.equalsIgnoreCase("recharge"))
                {
                    ProtocolHandler.actionHandler.recharge(jsonObject);
                } else if (actionName.equalsIgnoreCase("signToPay"))
                {
                    // Gives the "Data" object to the payment helper, which does the signing and
                    // payment flow.
                    WebPayHelper.signAndPay(jsonObject);
                } else if (actionName.equals("netWorkCheck"))
                {
                    ProtocolHandler.downloadHandler.networkCheck(webView);
                } else if (actionName.equalsIgnoreCase("order"))
                {
                    // Ordering and chapter pack downloads receive the full command, like download,
                    // readNow and onlineReader.
                    ProtocolHandler.actionHandler.order(jsonAll);
                    onDownloadStarted();
                } else if (actionName.equalsIgnoreCase("bindPhoneNum"))
                {
                    ProtocolHandler.searchHandler.bindPhoneNum(jsonObject);
                } else if (actionName.equalsIgnoreCase("autoRegister"))
                {
                    ProtocolHandler.searchHandler.autoRegister(jsonObject);
                } else if (actionName.equalsIgnoreCase("chapPackDownload"))
                {
                    ProtocolHandler.webHandler.chapPackDownload(jsonAll);
                    onDownloadStarted();
                } else if (actionName.equalsIgnoreCase("addSoft") || actionName.equalsIgnoreCase("UseApp"))
                {
                    ProtocolHandler.downloadHandler.handleAppAction(APP.getCurrActivity(), webView, actionName, jsonObject);
                } else if (actionName.equalsIgnoreCase("Client"))
                {
                    // Passes the resolved activity and this WebView so the protocol handler can
                    // act in the same window.
                    ProtocolHandler.handleJsAction(act, webView, jsonObject);
                } else if (actionName.equalsIgnoreCase("bdGeofence"))
                {
                    ProtocolHandler.handleJsonNoOp(jsonObject);
                } else if (actionName.equalsIgnoreCase("Author"))
                {
                    // Account actions such as Author, modifyPassword and bindPhone get the
                    // resolved activity, which may be a parent activity, together with "Data".
                    ProtocolHandler.searchHandler.author(act, jsonObject);
                } else if (actionName.equalsIgnoreCase("modifyPassword"))
                {
                    ProtocolHandler.searchHandler.modifyPassword(act, jsonObject);
                } else if (actionName.equalsIgnoreCase("bindPhone"))
                {
                    ProtocolHandler.searchHandler.bindPhone(act, jsonObject);
                } else if (actionName.equalsIgnoreCase("ClearSdkOauth"))
                {
                    ProtocolHandler.searchHandler.clearSdkOauth(jsonObject);
                } else if (actionName.equalsIgnoreCase("ReOrder"))
                {
                    // optString returns the text of whatever is stored under "Data", so an object
                    // arrives as its JSON string. A missing key gives null rather than an empty
                    // string.
                    String data = jsonAll.optString("Data", null);
                    CommonWindowManager.getInstance().notifyReorder(data);
                } else if (actionName.equalsIgnoreCase("photo"))
                {
                    // Passes the WebView along so the upload handler can report its result back to
                    // the same page.
                    UploadIconUtils.uploadFromJson(act, webView, jsonObject);
                } else if (actionName.equalsIgnoreCase("share"))
                {
                    // "share" reports status through WebShareStatus bound to this WebView.
                    // "bookShare" uses a plain ShareStatus with no page to call back.
                    Share.getInstance().shareWeb(act, jsonObject, new WebShareStatus(webView));
                } else if (actionName.equalsIgnoreCase("bookShare"))
                {
                    Share.getInstance().shareWeb(act, jsonObject, new ShareStatus());
                } else if (actionName.equalsIgnoreCase("weiboshare") || actionName.equalsIgnoreCase("weixinshare"))
                {
                    // The older share formats get the full command, while the newer ones below get
                    // only "Data".
                    ShareUtil.parserOldShare(actionName, jsonAll);
                } else if (actionName.equalsIgnoreCase("newShareAction"))
                {
                    ShareUtil.parserNewShare(actionName, jsonObject);
                } else if (actionName.equalsIgnoreCase("newSharePicAction"))
                {
                    ShareUtil.parseCommentShare(jsonObject);
                } else if (actionName.equalsIgnoreCase("QRAuthorize"))
                {// 二维码登录
                    // Sends the "Data" payload into the QR login flow, which first checks whether
                    // a user is logged in.
                    handleQRAuthorize(jsonObject);
                } else if (actionName.equalsIgnoreCase("launchTing"))
                {
                    // Starts the TTS plugin from the current activity, with this WebView and the
                    // "Data" payload.
                    AccountProtocol.startTtsPlugin(APP.getCurrActivity(), webView, jsonObject);
                } else if (actionName.equalsIgnoreCase("Pay"))
                {
                    // Missing "Url" gives an empty string, and the recharge screen is still
                    // opened. The request code 4100 is the same value that closeCurrActivity
                    // passes as its result code.
                    String url = jsonObject.optString("Url", "");
                    Activity currActivity = APP.getCurrActivity();
                    Intent intent = new Intent(currActivity, ActivityReFee.class);
                    intent.putExtra("url", url);
                    currActivity.startActivityForResult(intent, 4100);
                    Util.feeEnterAnim(currActivity);
                } else if (actionName.equalsIgnoreCase("setPullToRefresh"))
                {
                    //webview里面下拉刷新控制
                    setPullToRefreshIsEnable(jsonObject);
                } else if (actionName.equalsIgnoreCase("buyMovieTicket"))
                {
                    // Loads the plugin and then finds the activity class by name through the
                    // application class loader. Any failure, such as a missing plugin or class, is
                    // caught and logged here, so it does not reach the outer catch.
                    try
                    {
                        PluginManager.loadDiffPlugin("pluginwebdiff_movie");
                        Class<?> clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.movie.ui.activity.MovieActivity");
                        int movieId = jsonObject.optInt("movieId");
                        Intent intent = new Intent();
                        intent.putExtra("movie_id", movieId);
                        intent.putExtra("page_type", 1);
                        intent.setClass(APP.getCurrActivity(), clazz);
                        APP.getCurrActivity().startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    } catch (Throwable ex)
                    {
                        LOG.e(ex);
                    }
                } else if (actionName.equalsIgnoreCase("backFun"))
                {
                    // Only a non-blank callback is stored. A blank one leaves the previously saved
                    // "backFun" value in place.
                    String callback = jsonObject.optString("callback");
                    if (!StringUtil.isBlank(callback))
                    {
                        SPHelper.getInstance().setString("backFun", callback);
                    }
                } else if (actionName.equalsIgnoreCase("batchSimilarDownload"))
                {
                    // The download always starts. When "isClose" is true (missing reads as false)
                    // and the host is an ActivityBase, a later task sends message 910027 to the
                    // fragment returned by getFragmentByLastIndex(1) and then closes the top
                    // fragment with animation.
                    boolean isClose = jsonObject.optBoolean("isClose");
                    ProtocolHandler.webHandler.batchSimilarDownload(jsonObject);
                    if (isClose && act instanceof ActivityBase)
                    {
                        final CoverFragmentManager fragmentManager = ((ActivityBase) act).getCoverFragmentManager();
                        K12Rely.getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (fragmentManager != null)
                                {
                                    // Each fragment lookup is repeated and null-checked because
                                    // the stack may change between the post and the run.
                                    if (fragmentManager.getFragmentByLastIndex(1) != null
                                            && fragmentManager.getFragmentByLastIndex(1).getHandler() != null)
                                    {
                                        fragmentManager.getFragmentByLastIndex(1).getHandler().sendEmptyMessage(910027);
                                    }
                                    if (fragmentManager.getTopFragment() != null)
                                        fragmentManager.finishFragmentWithAnimation(fragmentManager.getTopFragment());
                                }
                            }
                        });

                    }
                } else if (ACTION_DELETE_IDEA.equals(actionName))
                {
                    // Parses a copy of the command and reads the three idea keys with throwing
                    // getters. A missing or mistyped key ends the command in the outer catch
                    // before any broadcast is sent.
                    JSONObject json = new JSONObject(jsonAll.toString());

                    JSONObject js = json.optJSONObject(JSON_IDEA_DATA);
                    Bundle b = new Bundle();
                    boolean type = js.getBoolean(JSON_IDEA_TYPE);
                    int bookid = js.getInt(JSON_IDEA_BOOKID);
                    String uniquechek = js.getString(JSON_IDEA_UNIQUE);
                    b.putBoolean(JSON_IDEA_TYPE, type);
                    b.putInt(JSON_IDEA_BOOKID, bookid);
                    b.putString(JSON_IDEA_UNIQUE, uniquechek);
                    Intent intent = new Intent("action_delete_idea");
                    intent.putExtras(b);
                    // The ordered broadcast is tried first. Only when it returns false does this
                    // method delete the note locally and queue the server delete itself.
                    boolean flag = ActionManager.sendOrderedBroadcast(intent);
                    if (!flag)
                    {
                        Annotation aa;
                        // type true looks up a highlight by book id and unique key in the
                        // database. false looks up a PercentIdea by unique key alone. A failed
                        // lookup gives null, and setting unique on it throws into the outer catch.
                        if (type)
                        {
                            aa = DBAdapter.getInstance().queryHighLightByUnique(bookid, uniquechek);
                            aa.unique = uniquechek;
                            DBAdapter.getInstance().deleteHighLight(aa.id);
                        } else
                        {
                            PercentIdea idea = IdeaManager.getInstance().queryByUnique(uniquechek);
                            aa = idea;
                            aa.unique = uniquechek;
                            IdeaManager.getInstance().deleteIdea(idea.id);
                        }

                        // The uploader only needs the book id, so a bare BookItem carrying that id
                        // is built for the delete request.
                        BookItem bi = new BookItem();
                        bi.mBookID = bookid;
                        new IdeaUploader(bi).deleteNote(aa, null);
                    }

                } else if ("ReadGroupOrder".equals(actionName))
                {
                    ProtocolHandler.actionHandler.readGroupOrder(jsonAll);
                } else if ("startVoicePlayer".equals(actionName))
                {
                    // getJSONObject throws when "Data" is missing. A missing BookId reads as 0 and
                    // a missing ChapterId as -1. The bundle passes them as albumId and audioId
                    // with fixed reqType and isPlay values.
                    JSONObject json = jsonAll.getJSONObject("Data");
                    final int bookId = json.optInt("BookId");
                    final int chapterId = json.optInt("ChapterId", -1);
                    final Activity activity = act;
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bundle = new Bundle();
                            bundle.putInt("albumId", bookId);
                            bundle.putInt("audioId", chapterId);
                            bundle.putInt("reqType", 26);
                            bundle.putBoolean("isPlay", true);
                            Util.startPlayActivity(activity, bundle);
                        }
                    });
                } else if ("openUserSpace".equalsIgnoreCase(actionName))
                {
                    // optJSONObject returns null when "Data" is missing, so the chained optString
                    // throws before anything is posted. The name is opened as a PersonalFragment
                    // page inside a plugin, on the application handler.
                    final String userName = jsonAll.optJSONObject("Data").optString("name");
                    final Activity activity = act;
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("userName", userName);
                            PageRouter.openUrl(activity, PageRouter.pluginUrl("pluginwebdiff_k12bookdetail") + "/PersonalFragment", bundle);
                        }
                    });
                } else if ("setTitlebarShadow".equalsIgnoreCase(actionName))
                {
                    // A missing isEnable reads as true here, unlike the pull-to-refresh command,
                    // so an empty Data shows the shadow.
                    final boolean isEnable = jsonAll.getJSONObject("Data").optBoolean("isEnable", true);
                    if (webView instanceof CustomWebView)
                    {
                        webView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((CustomWebView) webView).getFragment().setTitleShadowVisible(isEnable);
                            }
                        });
                    }

                } else if ("setUserPreference".equalsIgnoreCase(actionName))
                {
                    UserPrefsCache.update(jsonAll.getJSONObject("Data"));
                } else if ("downIntroInfo".equalsIgnoreCase(actionName))
                {
                    String introStr = jsonAll.getJSONObject("Data").optString("introStr");
                    if (webView instanceof CustomWebView)
                    {
                        CustomWebView customWebView = (CustomWebView) webView;
                        // getFragment() is checked for null here, while the setTitlebarShadow
                        // branch above calls it without a check.
                        if (customWebView.getFragment() != null)
                            customWebView.getFragment().downloadHtmlPages(introStr);
                    }
                } else if ("readingGroupAlbumDetail".equals(actionName) || "startAlbumDetail".equals(actionName))
                {
                    // The extra JSON is always {"style":4}. The activity is resolved when the
                    // posted task runs, not when the command arrives.
                    JSONObject json = jsonAll.optJSONObject("Data");
                    final int albumId = json.optInt("albumId");
                    final String title = json.optString("title");
                    K12Rely.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bd = new Bundle();
                            JSONObject ex = new JSONObject();
                            try
                            {
                                ex.put("style", 4);
                            } catch (JSONException e)
                            {
                                LOG.e(e);
                            }
                            bd.putString("extra", ex.toString());
                            bd.putInt("id", albumId);
                            bd.putBoolean("isShowBackground", false);
                            bd.putBoolean("isShowTitlebar", true);
                            bd.putString("title", title);
                            Activity activity = webView != null && webView.getContext() instanceof Activity ? (Activity) webView.getContext() : APP.getCurrActivity();
                            PageRouter.openUrl(activity, PageRouter.pluginUrl("pluginwebdiff_k12bookstore"), bd);
                        }
                    });

                } else if ("startAlbumPlayerList".equals(actionName))
                {
                    final int albumId = jsonAll.optJSONObject("Data").optInt("albumId");
                    K12Rely.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bundle = new Bundle();
                            bundle.putInt("albumId", albumId);
                            // Casts the WebView's context to ActivityBase. Any other context makes
                            // the cast throw inside the posted task, after do_command has
                            // returned.
                            PageRouter.openUrl((ActivityBase) webView.getContext(), PageRouter.pluginUrl("pluginwebdiff_k12bookstore") + "/ClubPlayListFragment", bundle);
                        }
                    });

                } else if ("circle_publish_finish".equals(actionName) || "circle_update_desc".equals(actionName)
                        || "topic_delete".equals(actionName) || "op_finish".equals(actionName))
                {
                    final CoverFragmentManager fragmentManager = ((ActivityBase) act).getCoverFragmentManager();
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (fragmentManager != null && fragmentManager.getTopFragment() != null && fragmentManager.getTopFragment() instanceof WebFragment)
                            {
                                Intent data = new Intent();
                                data.putExtra("actionName", actionName);
                                data.putExtra("Refresh", jsonObject.optString("Refresh", ""));
                                fragmentManager.getTopFragment().setResult(910027, data);
                                fragmentManager.finishFragmentWithAnimation(fragmentManager.getTopFragment());
                            }
                        }
                    });
                } else if ("backReadingGroupCommentList".equals(actionName))
                {
                    final CoverFragmentManager fragmentManager = ((ActivityBase) act).getCoverFragmentManager();
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (fragmentManager != null && fragmentManager.getTopFragment() != null && fragmentManager.getTopFragment() instanceof WebFragment)
                            {
                                Intent data = new Intent();
                                data.putExtra("actionName", actionName);
                                data.putExtra("Refresh", jsonObject.optString("Refresh", ""));
                                fragmentManager.getTopFragment().setResult(910027, data);
                                fragmentManager.finishFragmentWithAnimation(fragmentManager.getTopFragment());
                            }
                        }
                    });
                } else if ("commonJump".equals(actionName) || "commonJump710".equals(actionName))
                {
                    // The inner try catches a missing "Data" (a null dereference) so that it is
                    // only logged. The URL is opened on the application handler from the resolved
                    // activity.
                    try
                    {
                        final String url = jsonAll.optJSONObject("Data").optString("url");
                        final Activity activity = act;
                        IreaderApplication.getInstance().getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                PageRouter.openUrl(activity, url, null);
                            }
                        });
                    } catch (Throwable e)
                    {
                        LOG.e(e);
                    }
                } else if ("isBackChannel".equals(actionName))
                {
                    // Writes a static flag shared by the whole process. A missing Data throws, and
                    // a missing isEnable turns the flag off.
                    BackChannelConfig.enabled = jsonAll.optJSONObject("Data").optBoolean("isEnable", false);
                } else if ("emojiOrderFinish".equals(actionName))
                {
                    ZyEditorHelper.handleEmotOrderFinish(jsonAll);
                } else if ("emojiOrderIndex".equals(actionName))
                {
                    // Does nothing when "Data" is missing. Missing id or type are passed as -1.
                    JSONObject jd = jsonAll.optJSONObject("Data");
                    if (jd != null)
                    {
                        ZyEditorHelper.startActivityFee(jd.optInt("id", -1), "", "", jd.optInt("type", -1));
                    }
                } else if ("reply".equals(actionName))
                {
                    ZyEditorHelper.handleReplyJs(jsonAll, webView);
                } else if ("editTopic".equals(actionName))
                {
                    ZyEditorHelper.handleEditTopicJs(jsonAll);
                } else if ("addToBookShelf".equals(actionName))
                {
                    // Passes the raw command string, not the parsed Data, and uses -1 for the
                    // first argument.
                    PluginRely.addToBookShelf(-1, contentBase64);
                } else if ("clientInputArea".equals(actionName))
                {
                    showClientInputArea(jsonAll);
                } else if ("rewardInfoShow".equals(actionName))
                {
                    showRewardInfo(jsonAll);
                } else if ("setStatusBarStyle".equals(actionName))
                {
                    // setStatusBarColor ignores an empty "Color", so a Data object without it
                    // changes nothing.
                    JSONObject json = jsonAll.optJSONObject("Data");
                    String color = json.optString("Color");
                    setStatusBarColor(color);
                }
            }

        } catch (Throwable e)
        {
            LOG.E("js", "do_command error");
        }

    }

    /**
     * 启动第三方应用下载
     *
     * @param url     下载URL
     * @param appName 应用名称
     */
    @JavascriptInterface
    public void switchAppDownload(String url, String appName)
    {
        // Starts the third-party app download from whichever activity is current.
        ProtocolHandler.downloadHandler.switchAppDownload(APP.getCurrActivity(), url, appName);
    }

    /**
     * getString throws when "Url" is missing and the exception reaches do_command's catch. An
     * empty Url is ignored. Called through do_command's "backup" branch.
     */
    @JavascriptInterface
    private void backup(JSONObject json) throws JSONException
    {
        String url = json.getString("Url");
        if (!TextUtils.isEmpty(url))
        {
            BackupManager.getInstance().startBackup(url);
        }
    }

    /**
     * Works like backup: Url is required, empty is ignored, and the restore itself is started by
     * BackupManager.
     */
    @JavascriptInterface
    private void restore(JSONObject json) throws JSONException
    {
        String url = json.getString("Url");
        if (!TextUtils.isEmpty(url))
        {
            BackupManager.getInstance().startRestore(url);
        }
    }

    private void onDownloadStarted()
    {

    }

    /**
     * A javascript: URL runs scroll(0, 0) inside the page. It is posted because loadUrl must run
     * on the UI thread.
     */
    @JavascriptInterface
    public void do_top()
    {
        this.webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl("javascript:scroll(0, 0)");
            }
        });
    }

    @JavascriptInterface
    public int do_checkAppInstalled(String packageName)
    {
        // Returns 1 or 0 rather than a boolean, which page script can test as a number.
        return PackageUtil.isAppInstalled(APP.getAppContext(), packageName) ? 1 : 0;
    }

    @JavascriptInterface
    public int do_getNetwork()
    {
        return Device.getNetType();
    }

    @JavascriptInterface
    public String getClipboardText()
    {
        try
        {
            // The literal "clipboard" is the value of Context.CLIPBOARD_SERVICE. getText() returns
            // null on an empty clipboard, and the exception is caught and turned into "".
            return ((ClipboardManager) APP.getAppContext().getSystemService("clipboard")).getText().toString();
        } catch (Exception e)
        {
            return "";
        }
    }

    @JavascriptInterface
    public void setClipboardText(String text)
    {
        // Failures are swallowed, so the page gets no signal when the copy fails.
        try
        {
            ((ClipboardManager) APP.getAppContext().getSystemService("clipboard")).setText(text);
        } catch (Exception e)
        {
        }
    }

    @JavascriptInterface
    public int getDownloadBookStatus(String fileName)
    {
        // Joins the book directory and the given name with no separator added, so the name must be
        // a bare file name. Returns the stored download status, or -1 when the manager has no
        // record for that path.
        LOG.E("LOG", "GetDownloadBookStatus:" + fileName);
        String filePath = PATH.getBookDir() + fileName;
        FileDownloadInfo info = Ebk3DownloadManager.getInstance().getDownloadInfo(filePath);
        if (info != null)
        {
            return info.downloadStatus;
        }
        return -1;
    }

    /**
     * Sends a page meta name/content pair to the hosting WebFragment on the UI thread. Nothing
     * happens without a CustomWebView that has a fragment.
     */
    @JavascriptInterface
    public void getMeta(final String name, final String content)
    {
        if (webView == null) return;
        if (webView instanceof CustomWebView)
        {
            final WebFragment fragment = ((CustomWebView) webView).getFragment();
            if (fragment != null)
            {
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.onMetaReceived(name, content);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public String getParam2()
    {
        // Returns the device parameter string that init also pushes into the page through
        // getParam.
        return Device.getUrlParam();
    }

    @JavascriptInterface
    public String getUserInfor()
    {
        // Returns the account's URL parameter string, so page script can add the user's details to
        // its own requests.
        return Account.getInstance().getUrlParam();
    }

    /**
     * Uses WindowType to pick the navigation. 1 loads ActionURL in this WebView. 2 opens it in a
     * new web activity. 3 finishes the current activity and then opens it. 4 only finishes. 5
     * finishes and opens the page with openOnlinePageWithRight. Types 1, 2, 3 and 5 return early
     * on an empty URL. 0 or any other value does nothing, and all exceptions are dropped.
     */
    @JavascriptInterface
    public void goOnline(String json)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            int windowType = jsonObject.optInt("WindowType", 0);
            jsonObject.optBoolean("GoBack", true);
            JSONObject data = jsonObject.optJSONObject("Data");
            String url;
            // A missing Data gives an empty URL, so only type 4 can still act.
            if (data == null)
            {
                url = "";
            } else
            {
                url = data.optString("ActionURL", "");
            }
            if (windowType == 1)
            {
                if (TextUtils.isEmpty(url)) return;
                final String loadUrl = url;
                // Posted because loadUrl must run on the UI thread while bridge calls do not.
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        webView.loadUrl(loadUrl);
                    }
                });
            } else if (windowType == 2)
            {
                if (TextUtils.isEmpty(url)) return;
                String actionUrl = data.optString("ActionURL", "");
                OnlineLauncher.openWebActivity(APP.getCurrActivity(), actionUrl, false);
            } else if (windowType == 3)
            {
                if (TextUtils.isEmpty(url)) return;
                APP.getCurrActivity().finish();
                OnlineLauncher.openWebActivity(APP.getCurrActivity(), url, false);
            } else if (windowType == 4)
            {
                APP.getCurrActivity().finish();
            } else if (windowType == 5)
            {
                if (TextUtils.isEmpty(url)) return;
                data.optInt("ActionIndex", 0);
                APP.getCurrActivity().finish();
                OnlineLauncher.openOnlinePageWithRight(APP.getCurrActivity(), url, "");
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Sets left and right scroll gestures together from one lowercase "isenable" key. A missing
     * key reads as false and disables both.
     */
    @JavascriptInterface
    public void guestureLayoutScreen(JSONObject json)
    {
        boolean isEnable = json.optBoolean("isenable", false);
        APP.setEnableScrollToRight(isEnable);
        APP.setEnableScrollToLeft(isEnable);
    }

    @JavascriptInterface
    public void setEnableGesture(JSONObject json)
    {
        boolean isEnable = json.optBoolean("isenable", false);
        APP.setEnableScrollToRight(isEnable);
        APP.setEnableScrollToLeft(isEnable);
    }

    @JavascriptInterface
    public void init()
    {
        // Pushes the device parameters into the page by calling getParam with message code 100
        // through APP. The value is placed inside single quotes, so a quote inside it would end
        // the script string early.
        APP.sendMessage(100, "javascript:getParam('" + Device.getUrlParam() + "')");
    }

    @JavascriptInterface
    public void msgCenterOpened()
    {
        // Clears the unread message count to zero when the page reports that the message centre is
        // open.
        MsgCenterManager.getInstance().setMsgNum(0);
    }

    @JavascriptInterface
    public void notifyDownloadBookStatus()
    {
        LOG.I("LOG", "------------notifyDownloadBookStatus------------");
        // Only an AbsDownloadWebView can register the download-status script. Other views ignore
        // the call.
        if (webView instanceof AbsDownloadWebView)
        {
            ((AbsDownloadWebView) webView).registerDownloadBookJS(true);
        }
    }

    @JavascriptInterface
    public void openAdPage(String url)
    {
        // Does nothing when no activity is current. Otherwise it opens the URL in
        // ActivityDictOnline on top of it.
        Activity currActivity = APP.getCurrActivity();
        if (currActivity != null)
        {
            Intent intent = new Intent(currActivity, ActivityDictOnline.class);
            intent.putExtra("url", url);
            currActivity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void openUpdateReminder(String obj, int arg1)
    {
        // Message.obtain takes a message from the shared pool. what 173, the string and arg1 are
        // given to APP's handler.
        Message message = Message.obtain();
        message.what = 173;
        message.obj = obj;
        message.arg1 = arg1;
        APP.sendMessage(message);
    }

    @JavascriptInterface
    public String platform()
    {
        // Builds a JSON object with the app ids under WxAppId and SinaAppId. A failure partway
        // leaves the keys added so far, and the page still gets a valid JSON string.
        JSONObject json = new JSONObject();
        try
        {
            json.put("WxAppId", ThirdAuthorUtil.getAppId(APP.getAppContext(), "weixin"));
            json.put("SinaAppId", ThirdAuthorUtil.getAppId(APP.getAppContext(), "weibo"));
        } catch (Exception e)
        {
        }
        return json.toString();
    }

    @JavascriptInterface
    public void switchUser(String content)
    {
        try
        {
            // Acts only when "result" equals "changeUser" ignoring case. UserName, Password and
            // Rgt must all be present, or getString throws and the switch is logged and dropped.
            // An empty NickName updates only name and Rgt. Otherwise the longer updateUserInfo
            // call also stores the nickname.
            JSONObject jsonAll = (JSONObject) new JSONTokener(content).nextValue();
            if (jsonAll.getString("result").equalsIgnoreCase("changeUser"))
            {
                JSONObject data = jsonAll.getJSONObject("Data");
                String userName = data.getString("UserName");
                data.getString("Password");
                String rgt = data.getString("Rgt");
                String nickName = data.optString("NickName", null);
                if (TextUtils.isEmpty(nickName))
                {
                    Account.getInstance().updateUser(userName, rgt);
                } else
                {
                    Account.getInstance().updateUserInfo("", "", null, userName, rgt, nickName, null, "");
                }
            }
        } catch (Exception e)
        {
            LOG.E("json", "switchUser error");
        }
    }

    @JavascriptInterface
    public void uploadMonitorLog(String content)
    {
        // File reads and the log upload run on a new named thread so the bridge call returns at
        // once. A config file on external storage is used when it exists, otherwise the bundled
        // asset. Every exception is dropped.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // 优先使用外部存储中的配置，否则读取内置配置
                    String config = Util.readString(FILE.isExist("/sdcard/monitor.conf")
                            ? new FileInputStream("/sdcard/monitor.conf")
                            : APP.getAppContext().getAssets().open("inner_monitor_config.txt"));
                    // Builds the JSON by string joining, so the user name goes in as it is, with
                    // no escaping.
                    String userInfo = "{\"user_id\":\"" + Account.getInstance().getUserName() + "\"}";
                    new MonitorReporter().reportSpaceInfo(config);
                    MonitorUploadManager.createLogUploader(userInfo).upload();
                } catch (Exception e)
                {
                }
            }
        });
        thread.setName("Thread_MonitorUpload");
        thread.start();
    }

    /**
     * Raised before each input editor is opened so every editor gets its own id. The first call
     * uses "send_gift_speak_1", the next "send_gift_speak_2".
     */
    private int giftSpeakIndex;

    /**
     * Calls the page's loginSuccess() through a javascript: URL on the K12Rely handler. It is
     * skipped when the handler or the WebView is null.
     */
    private void runLoginSuccessScript()
    {
        Handler handler = K12Rely.getHandler();
        if (handler != null && this.webView != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:loginSuccess()");
                }
            });
        }

    }

    /**
     * Static entry point, so code holding only an instance can start the login-success script, as
     * the QR callback below does.
     */
    public static void callLoginSuccess(JavascriptAction action)
    {
        action.runLoginSuccessScript();

    }

    /**
     * When no user is logged in, shows a login dialog. msgType 1 returns and msgType 11 opens
     * LoginActivity for result 28672, marked as started from QR code. When a user is logged in,
     * runs the QR flow with the parsed params. Code 1 shows success and runs the page's
     * loginSuccess, codes 2 and 3 show a network error, and other codes are ignored.
     */
    private void handleQRAuthorize(JSONObject jsonObject)
    {
        if (!PluginRely.isLoginSuccess())
        {
            APP.showDialog(APP.getString(R.string.login), APP.getString(R.string.login_QR_token_null), new IDefaultFooterListener()
            {
                @Override
                public void onEvent(int msgType, Object obj)
                {
                    if (1 == msgType)
                    {
                        return;
                    } else if (11 == msgType)
                    {
                        // The activity is looked up when the user picks an option, not when the
                        // dialog was built, so it follows the activity in front at that moment.
                        Activity act = APP.getCurrActivity();
                        Intent intent = new Intent(act, LoginActivity.class);
                        intent.putExtra("LauncherBy", LoginEntrySource.QRCode);
                        act.startActivityForResult(intent, 28672);
                        Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
                    }
                }
            }, null);
        } else
        {
            QrLoginHelper loginHelper = new QrLoginHelper(QrLoginHelper.parseParams(jsonObject));
            loginHelper.startQrLogin(new QrLoginCallback()
            {
                @Override
                public void onResult(int code)
                {
                    if (code == 1)
                    {
                        // 登录成功
                        APP.showToast(R.string.login_QR_success);
                        //登录成功，执行h5代码
                        callLoginSuccess(JavascriptAction.this);
                    } else if (code == 2 || code == 3)
                    {
                        APP.showToast(R.string.network_general_error);
                    }
                }
            });
        }
    }

    /**
     * Static accessor for an instance's bound WebView, which may be null for an instance built
     * without one.
     */
    public static WebView getWebView(JavascriptAction action)
    {
        return action.webView;
    }

    @JavascriptInterface
    @VersionCode(13010053)
    public void videoFeeCallBack(boolean isPaySuccess, String jason)
    {

        // A failed payment does nothing. On success, after a 2000 ms delay on the K12Rely handler,
        // message 601 is sent and watchers are notified with 1.
        if (isPaySuccess)
        {
            K12Rely.getHandler().postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    APP.sendEmptyMessage(601);
                    Watcher.getInstance().notifyWatcher(1, null);
                }
            }, 2000);
        }

    }

    @JavascriptInterface
    public void openURL(String url)
    {
        // Opens the URL in an external browser through APP rather than in this WebView.
        APP.openURLByBrowser(url);
    }

    @JavascriptInterface
    @VersionCode(710)
    public void goback(final int goBack, final String backAction)
    {
        // All lookups and finishes run on the UI thread. The activity is resolved like in
        // do_command: the WebView's own activity first, then the current one, then its parent if
        // embedded.
        IreaderApplication.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Activity context = null;
                if (webView != null && webView.getContext() instanceof Activity)
                {
                    context = (Activity) webView.getContext();
                } else
                {
                    context = APP.getCurrActivity();
                }
                if (context != null && context.getParent() != null)
                    context = context.getParent();
                if (context == null) return;

                // ActivityBase hosts close only their top fragment, and only when it is a
                // WebFragment. Other hosts finish the whole activity.
                if (context instanceof ActivityBase)
                {
                    CoverFragmentManager coverFragmentManager = ((ActivityBase) context).getCoverFragmentManager();
                    if (coverFragmentManager != null && coverFragmentManager.getTopFragment() != null && coverFragmentManager.getTopFragment() instanceof WebFragment)
                    {
                        coverFragmentManager.finishFragmentWithAnimation(coverFragmentManager.getTopFragment());
                    }
                } else
                {
                    // With a backAction, the finish waits 600 ms while openUrl below runs at once.
                    // The new page therefore starts before this activity closes. Without one, the
                    // activity finishes immediately.
                    if (TextUtils.isEmpty(backAction))
                    {
                        context.finish();
                    } else
                    {
                        final Activity activity = context;
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                activity.finish();
                            }
                        }, 600);
                    }
                }
                if (!TextUtils.isEmpty(backAction))
                {
                    OnlineLauncher.openUrl(backAction);
                }
            }
        });

    }

    @JavascriptInterface
    public void closeOrder(final String extra, boolean goMonth)
    {
        // Fee screens are checked first. They get message 603 and, when extra is non-empty, a new
        // web activity for that URL. Other ActivityNotFullScreen hosts get message 920009. Any
        // other activity is left alone.
        if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee
                || APP.getCurrActivity() instanceof ActivityReFee))
        {
            APP.sendEmptyMessage(603);
            if (!StringUtil.isEmpty(extra))
                OnlineLauncher.openWebActivity(APP.getCurrActivity(), extra, false);
        } else if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityNotFullScreen)
        {
            APP.sendEmptyMessage(920009);
        }

    }

    @JavascriptInterface
    public void closeCurrActivity(String callBackMethod, String callBackExtra)
    {
        // On the bookshelf, the fragment stack is cleared with clearTop and nothing finishes. Any
        // other activity returns result 4100 with the two callback strings and finishes. With no
        // current activity nothing happens.
        Activity context = APP.getCurrActivity();
        if (context != null)
        {
            if (context instanceof ActivityBookShelf)
            {
                ((ActivityBookShelf) context).getCoverFragmentManager().clearTop();
            } else
            {
                Intent i = new Intent();
                i.putExtra("CallBackMethod", callBackMethod);
                i.putExtra("CallBackExtra", callBackExtra);
                context.setResult(4100, i);
                context.finish();
            }
        }
    }

    /**
     * Opens a native text editor for the page and posts the typed text to "postUrl". Data supplies
     * the post URL, any earlier text and a params object. It stops with a toast when there is no
     * network, which the device check reports as -1.
     */
    private void showClientInputArea(JSONObject jsonObject)
    {
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
        {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        String postUrl = null;
        JSONObject params = null;
        String prevInputText = "";
        JSONObject data = jsonObject.optJSONObject("Data");
        // Without Data, postUrl and params stay null. The editor still opens, but submit never
        // sends a request because extraParams is null.
        if (data != null)
        {
            postUrl = data.optString("postUrl");
            prevInputText = data.optString("prevInputText");
            params = data.optJSONObject("params");
        }
        final JSONObject extraParams = params;
        final String submitUrl = postUrl;
        ZyEditorHelper.IInteractListener interactListener = new ZyEditorHelper.IInteractListener()
        {

            @Override
            public void submit(final ZyEditorView view, String txt)
            {
                // Writes the typed text into the same params object under "content". A second
                // submit overwrites the first value rather than adding a new key.
                if (extraParams != null)
                {
                    try
                    {
                        extraParams.put("content", txt);
                    } catch (JSONException e)
                    {
                        LOG.e(e);
                    }
                }
                final CacheHttpClient httpClient = new CacheHttpClient();
                httpClient.setOnHttpEventListener(new HttpEventListener()
                {
                    @Override
                    public void onHttpEvent(HttpChannel channel, int httpEvent, Object obj)
                    {
                        JSONObject json;
                        switch (httpEvent)
                        {
                            case 0://网络错误，请求失败

                                APP.hideProgressDialog();
                                APP.showToast(R.string.network_general_error);
                                break;
                            // Completion event 5: closes the progress dialog and parses the body.
                            // code 0 counts as success. Any other code shows the server "msg", or
                            // the default failure text when msg is blank. A body that is not JSON
                            // shows the failure text.
                            case 5://网络请求完成，读取数据完成
                                try
                                {
                                    APP.hideProgressDialog();
                                    json = new JSONObject(obj.toString());
                                    if (json.optInt("code") == 0)
                                    {
                                        APP.showToast(R.string.editor_submit_success);
                                        // The editor is hidden and the page is scrolled to the top
                                        // and reloaded from its original URL on the UI thread, so
                                        // the newly posted content shows up.
                                        IreaderApplication.getInstance().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (view != null)
                                                    view.disapear();
                                                if (webView != null)
                                                {
                                                    webView.scrollTo(0, 0);
                                                    String originalUrl = webView.getOriginalUrl();
                                                    webView.loadUrl(originalUrl);
                                                }
                                            }
                                        });
                                    } else
                                    {
                                        String msg = json.optString("msg");
                                        APP.showToast(StringUtil.isBlank(msg) ? APP.getResources().getString(R.string.editor_submit_fail) : msg);
                                    }

                                } catch (JSONException e)
                                {
                                    APP.showToast(R.string.editor_submit_fail);
                                }
                                break;
                            default:
                                break;
                        }

                    }
                });
                if (extraParams != null)
                {
                    Map<String, String> paramsMaps;
                    try
                    {
                        // Turns params into a URL-encoded form string sent as UTF-8 bytes. A null
                        // map stops the submit before any request or dialog.
                        paramsMaps = Util.toMap(extraParams);
                        if (paramsMaps == null)
                            return;
                        String param = Util.getUrledParamStr(paramsMaps);
                        httpClient.postBytes(submitUrl, param.getBytes("UTF-8"));
                        // The progress dialog is shown after postBytes starts the request.
                        // Cancelling the dialog cancels the HTTP request through the same client.
                        APP.showProgressDialog(APP.getCurrActivity(), APP.getResources().getString(R.string.editor_submit_loading), new APP.ProgressDialogListener()
                        {

                            @Override
                            public void onCancel(Object tag)
                            {
                                httpClient.cancel();// 取消网络
                            }
                        });
                    } catch (UnsupportedEncodingException e)
                    {
                    } catch (JSONException e)
                    {
                    }
                }

            }

            @Override
            public void insertImg(ZyEditorView view)
            {
            }

            @Override
            public void insertBook(ZyEditorView view, String bookId)
            {
            }
        };

        // The editor id gets a fresh suffix from giftSpeakIndex. The literal 9 matches the
        // nine-character limit stated in the tip string passed two arguments later.
        ZyEditorHelper.handleNotFullScreen("send_gift_speak_" + (++giftSpeakIndex),
                "王者风范，等你喊话", 9, true, "",
                "不可超过9个字哦~", prevInputText, interactListener, null);

    }

    /**
     * Builds a reward dialog from Data's text, icon, flower count and name, and queues it through
     * DialogManager. Nothing is shown when Data is missing.
     */
    private void showRewardInfo(JSONObject jsonObject)
    {
        JSONObject data = jsonObject.optJSONObject("Data");
        if (data != null)
        {
            String text = data.optString("text");
            String icon = data.optString("icon");
            String score = data.optString("flower");
            String bookName = data.optString("name");

            StuRewardDialog dialog = new StuRewardDialog();
            dialog.setLocalData(text, icon, score, bookName);
            DialogManager.getInstance().add(dialog);
        }
    }
}
