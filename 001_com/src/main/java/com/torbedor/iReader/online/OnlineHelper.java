/*
 * Connects a hybrid page's web view to native actions, the native side being a Handler message
 * dispatcher. It opens a popup web window, starts Alipay, WeChat, QQ and payeco payment flows,
 * asks to install helper packages, runs cartoon download bookkeeping and reloads reader settings.
 * Outcomes go back to the page as "javascript:" URLs loaded into the main web view, the popup web
 * view or both. The page side reaches the helper through the search and reorder callbacks
 * registered with CommonWindowManager. onResume installs those callbacks and onPause removes them.
 * The fee fields, the popup window and the broadcast receiver are shared between the message cases
 * and the activity-result and lifecycle hooks.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.core.fee.HuaFuBaoFee;
import com.torbedor.iReader.core.softUpdate.SoftUpdateHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.AlipayPayService;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.AlipaySdkPay;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.PopupConfig;
import app.core.DialogListener;
import app.core.SearchListener;
import app.core.StringUtil;
import app.core.ReorderCallback;
import app.core.CommonWindowManager;
import app.core.PushBookshelfGroup;
import app.core.AnimationListener;
import app.core.ICloseIconClickListener;
import app.core.AutoOrderFeeManager;
import app.core.CartoonDownloadEvent;
import app.core.CartoonPageRef;
import app.core.PackageUtil;

/**
 * Each message goes to HandlerMessageHelper first and is only handled here when the superclass
 * does not consume it. T is the controller type behind mControler, checked at runtime against
 * Activity, BaseFragment or WebFragment. The page web view is held through a WeakReference, so
 * loads become no-ops once that view is collected.
 */
public class OnlineHelper<T> extends HandlerMessageHelper {
    public static final String                KEY_PAY_RESULT_JSON   = "KEY_PAY_RESULT_JSON";
    /**
     * These three codes are the only ones getPayResultJson maps to a message. -8000 marks a result
     * that nothing handled and gets an empty message.
     */
    public static final int                   PAY_RESULT_CODE_UNHANDLE = -8000;
    public static final int                   PAY_RESULT_CODE_USER_CANCEL = -9000;
    public static final int                   PAY_RESULT_CODE_NET_ERROR = -9001;
    /**
     * Set to 2 by the Alipay cases 611, 616 and 617, or to the order's failCode by 609. Case 613
     * forwards it as arg1 of the 614/615 message.
     */
    public              int                   mFeePurpose;
    /**
     * Either 0 or 1. Case 609 sets 0 when the order is over its limit and 1 otherwise. It travels
     * as arg2 next to mFeePurpose.
     */
    public              int                   mIsFullOrder;
    /**
     * Raised by reOrderCallback when a non-empty reorder URL arrives. onActivityResult consumes it
     * once, so a single cancelled fee screen triggers at most one re-order message.
     */
    public              boolean               mIsCallBack;
    private             boolean               huaFuBaoInstalling    = false;
    /**
     * Target of the re-order screen opened by case 627. When it is empty, case 627 declines the
     * message.
     */
    public              String                mReOrderUrl;
    /**
     * Toggled by onPause and onResume. Cases 600 and 627 open a fee screen only while it is false;
     * otherwise they just cancel the current auto-order download.
     */
    public              boolean               mIsPause;
    /**
     * Cleared only when a reorder payload has an empty "url". It is set back to true after every
     * fee-screen result.
     */
    public              boolean               mIsReOrder            = true;
    public              WxBroadcastReceiver   mWxBroadcastReceiver;
    /**
     * Only one popup is held at a time. It is nulled by the status listener's onDismiss, but not
     * by animation type 4.
     */
    public              CommonWindow          mCityWindow;
    public              WindowWebView         mWindowWebView;
    public WeakReference<CustomWebView> mWebView;
    public static final int                   RESULT_CANCELED       = 0;
    /**
     * Receives requests from page script through CommonWindowManager while the helper is resumed.
     * Request code 1 opens the popup (message 10003) and code 2 runs the close callback (message
     * 10004); any other code sends nothing. Both codes first remove pending 10003 messages, so a
     * burst of open requests keeps only the latest and a close cancels an open not yet processed.
     */
    private SearchListener bkctCallback = new SearchListener() {

        @Override
        public void onSearch(String aKey, int aRequestCode) {
            // The cast to ActivityBase throws ClassCastException when the helper's activity is of
            // another type.
            Handler handler = ((ActivityBase) activityOf(OnlineHelper.this)).getHandler();
            Message message = handler.obtainMessage();
            switch (aRequestCode) {
            case 1:
                handler.removeMessages(10003);
                message.obj = aKey;
                message.what = 10003;
                handler.sendMessage(message);
                break;

            case 2:
                handler.removeMessages(10003);
                message.obj = aKey;
                message.what = 10004;
                handler.sendMessage(message);
                break;
            }
        }
    };
    /**
     * onShow reveals the popup. onDismiss detaches it from its parent and drops the reference, but
     * only when the popup is still attached.
     */
    private DialogListener statusListener = new DialogListener() {

        @Override
        public void onShow() {
            if (mCityWindow != null) {
                mCityWindow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDismiss() {
            if (mCityWindow != null) {
                ViewGroup parent = (ViewGroup) mCityWindow.getParent();
                if (parent != null) {
                    parent.removeView(mCityWindow);
                    mCityWindow = null;
                }
            }

        }
    };

    /**
     * Animation type 1 reveals the popup and sets its mask area from the web view's top edge. Type
     * 2 tints the mask half-transparent and type 3 clears it, both only when a mask is shown. Type
     * 4 detaches the popup in a later post to the application handler.
     */
    private AnimationListener animationListener = new AnimationListener() {
        @Override
        public void onAnimation(int type) {
            CommonWindow cityWindow = mCityWindow;
            // Every type is ignored once no popup exists.
            if (cityWindow == null) {
                return;
            }
            switch (type) {
                case 1:
                    cityWindow.setVisibility(View.VISIBLE);
                    mCityWindow.setMaskArea(mWindowWebView.getTop());
                    break;
                case 2:
                    if (cityWindow.getIsShowMask()) {
                        mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3: {
                    if (cityWindow != null && cityWindow.getIsShowMask()) {
                        mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                    }
                }
                break;
                case 4: {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCityWindow != null) {
                                ViewGroup parent = (ViewGroup) mCityWindow.getParent();
                                if (parent != null) {
                                    parent.removeView(mCityWindow);
                                }
                            }
                        }
                    });
                }
                break;
            }
        }
    };
    /**
     * The argument is a JSON string, not a bare URL, and only its "url" key is read. For example,
     * '{"url":""}' disables re-ordering and clears the pending callback. A payload that is not
     * valid JSON is logged and leaves all three fields unchanged.
     */
    private ReorderCallback reOrderCallback = new ReorderCallback() {
        @Override
        public void onReorder(String url) {
            try {
                JSONObject json = new JSONObject(url);
                mReOrderUrl = json.optString("url", "");
                if (TextUtils.isEmpty(mReOrderUrl)) {
                    mIsReOrder = false;
                    mIsCallBack = false;
                } else {
                    mIsCallBack = true;
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    };

    /**
     * In the dialog's listener, the event object is the package path string. Event 11 copies and
     * installs that asset. Any other event reports failure: "alipay.apk" as an Alipay failure
     * (615), anything else as an SMS failure (603). A null object does nothing.
     */
    private void showFooterDialog(String title, final String aFileName) {
        APP.showDialog(title, new IDefaultFooterListener() {
            public void onEvent(int what, Object object) {
                if (object == null) {
                    return;
                }

                String path = (String) object;
                if (what == 11) {
                    installHuaFuBaoFor(OnlineHelper.this, path);
                } else {
                    if (path.equals("alipay.apk")) {
                        APP.sendEmptyMessage(615);
                    } else
                        APP.sendEmptyMessage(603);
                }

            }
        }
                , aFileName);
    }

    /**
     * 注册支付结果广播接收器
     */
    private void registerWxReceiver() {
        try {
            // Dropping any previous receiver first keeps at most one registered, so a repeated
            // payment start cannot leave a duplicate behind.
            unregisterWxReceiver();
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                LOG.e("registerWxReceiver failed: activity is null or finishing or destroyed");
                return;
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
            intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
            intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
            intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
            intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
            intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
            mWxBroadcastReceiver = new WxBroadcastReceiver();
            // Passing a broadcast permission means Android delivers only broadcasts from senders
            // holding CONSTANT.PERMISSION_BROADCAST. The six actions cover WeChat, QQ and payeco
            // success and failure.
            activity.registerReceiver(mWxBroadcastReceiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            LOG.e("registerWxReceiver error", e);
            // When registration fails, the field is left null so unregisterWxReceiver skips it.
            mWxBroadcastReceiver = null;
        }
    }

    /**
     * Copies a bundled asset into the cache directory and hands the copy to the package installer.
     * When the asset cannot be opened, it logs and returns before copying.
     */
    private void installHuaFuBao(String aAssetName) {
        huaFuBaoInstalling = true;
        InputStream in;
        try {
            in = APP.getAppContext().getAssets().open(aAssetName);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }

        // The cache directory and asset name are joined with no separator added, e.g.
        // "huafubao.apk" is appended directly to PATH.getCacheDir().
        String dst = PATH.getCacheDir() + aAssetName;
        FILE.copy(in, dst);
        PackageUtil.installApk(getActivity().getApplicationContext(), dst);
    }

    /**
     * 注销支付结果广播接收器
     */
    private void unregisterWxReceiver() {
        // The field is cleared only after a successful unregister. An exception, such as the
        // receiver not being registered, is logged and leaves the field set.
        try {
            Activity activity = getActivity();
            if (mWxBroadcastReceiver != null && activity != null) {
                activity.unregisterReceiver(mWxBroadcastReceiver);
                mWxBroadcastReceiver = null;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * The static wrapper lets the dialog listener reach the private installer through the
     * enclosing instance.
     */
    public static void installHuaFuBaoFor(OnlineHelper aHelper, String aAssetName) {
        aHelper.installHuaFuBao(aAssetName);
    }

    public static Activity activityOf(OnlineHelper aHelper) {
        return aHelper.getActivity();
    }

    /**
     * Reads the popup's close request from JSON keys "before_close", "data", "callback" and
     * "location". "before_close" runs in the popup web view before the window is unregistered.
     * After that, a non-empty "location" opens a new activity or fragment and the "callback" is
     * skipped. Otherwise the callback runs in the main page. "data" is pasted raw as the argument:
     * with callback "f" and data "{\"a\":1}", the page loads "javascript:f({\"a\":1})". Invalid
     * JSON is only logged.
     */
    private void runWindowCloseCallback(String obj) {
        try {
            JSONObject object = new JSONObject(obj);
            String callback = object.optString("callback", null);
            String data = object.optString("data", "");
            String beforeCallback = object.optString("before_close", "");
            String location = object.optString("location", "");
            if (!StringUtil.isEmpty(beforeCallback) && !StringUtil.isEmpty(data)) {
                mWindowWebView.loadUrl("javascript:" + beforeCallback + "(" + data + ")");
            } else if (!StringUtil.isEmpty(beforeCallback)) {
                mWindowWebView.loadUrl("javascript:" + beforeCallback + "()");
            }
            CommonWindowManager.getInstance().unregisterWindow(2, mCityWindow);
            if (!StringUtil.isEmpty(location)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("newActivity", true);
                PluginRely.startActivityOrFragment(APP.getCurrActivity(), location, bundle);
            } else {
                if (!StringUtil.isEmpty(callback) && !StringUtil.isEmpty(data)) {
                    loadUrl("javascript:" + callback + "(" + data + ")");
                } else if (!StringUtil.isEmpty(callback)) {
                    loadUrl("javascript:" + callback + "()");
                }
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    public static String getPayResultDefaultJson() {
        return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
    }

    /**
     * Builds the JSON string handed to page status functions. For example, -9000 gives
     * {"code":-9000,"msg":<localized user-cancel text>}. Codes outside the three constants keep an
     * empty message, like -8000.
     */
    public static String getPayResultJson(int payResultCode) {
        JSONObject json = new JSONObject();
        String msg = "";
        switch (payResultCode) {
        case PAY_RESULT_CODE_UNHANDLE:
            msg = "";   // 未处理时设置为空字符串
            break;
        case PAY_RESULT_CODE_USER_CANCEL:
            msg = APP.getString(R.string.pay_result_fail_user_cancel);
            break;
        case PAY_RESULT_CODE_NET_ERROR:
            msg = APP.getString(R.string.pay_result_fail_net_error);
            break;
        default:
            break;
        }
        try {
            json.put("code", payResultCode);
            json.put("msg", msg);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return json.toString();
    }


    /**
     * Opens a popup only when CommonWindowManager has no registered windows, so a second request
     * is ignored while one is open. The layout comes from the JSON string parsed into PopupConfig.
     */
    private void showCityWindow(String obj) {
        if (!CommonWindowManager.getInstance().isWindowsEmpty()) {
            return;
        }
        PopupConfig config = new PopupConfig();
        config.parseConfig(obj);
        mCityWindow = new CommonWindow(APP.getAppContext());
        boolean isShowTitle = !StringUtil.isEmpty(config.title);
        boolean isShowCloseIcon = config.close;
        mCityWindow.setShowMask(config.mask);
        mCityWindow.setDismissByTouchMask(config.maskClose);
        mCityWindow.setPenetrateMask(config.maskTransparent);
        // The title bar is shown when there is a title or a close icon.
        mCityWindow.setShowTitleBar(isShowTitle || isShowCloseIcon);
        mCityWindow.setShowCloseBtn(isShowCloseIcon);
        mCityWindow.setSize(config.size);
        mCityWindow.setTitleText(isShowTitle, config.title);
        mCityWindow.setStatusListener(statusListener);
        mCityWindow.setAnimationListener(animationListener);
        mCityWindow.setIClickCloseIconListener(new ICloseIconClickListener() {

            @Override
            public void onCloseClick() {
                // The close icon closes the popup by unregistering it from the manager, the same
                // path used by back presses and close callbacks.
                CommonWindowManager.getInstance().unregisterWindow(2, mCityWindow);
            }
        });

        mWindowWebView = mCityWindow.getWebView();
        // Inline HTML wins over a URL. When both are empty, the web view loads nothing.
        if (!StringUtil.isEmpty(config.html)) {
            mWindowWebView.loadDataWithBaseURL(null, config.html, "text/html", "utf-8", null);
        } else if (!StringUtil.isEmpty(config.url)) {
            mWindowWebView.loadUrl(config.url);
        }

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        p.gravity = Gravity.BOTTOM;
        // The popup starts hidden. onShow or animation type 1 later makes it visible.
        mCityWindow.setVisibility(View.GONE);
        // Without a live controller, the popup is built and kept in mCityWindow but never attached
        // or registered.
        if (mControler != null && mControler.get() != null) {
            if (mControler.get() instanceof Activity) {
                ((Activity) mControler.get()).addContentView(mCityWindow, p);
            } else if (mControler.get() instanceof BaseFragment) {
                ((ViewGroup) ((BaseFragment) mControler.get()).getView()).addView(mCityWindow, p);
            }
            CommonWindowManager.getInstance().registerWindow(2, mCityWindow);
        }
    }

    public OnlineHelper(Activity activity, CustomWebView webView, Handler.Callback aHandleStrategy, T aControler) {
        super(activity, aHandleStrategy, aControler);
        mWebView = new WeakReference<CustomWebView>(webView);
        // isWebPage comes from HandlerMessageHelper and marks this helper as serving a web page.
        isWebPage = true;
    }


    /**
     * Returns true when the message was consumed. Unknown ids and a few declined cases return
     * false. 910015 and 910016 record their result but still return false, so the message stays
     * unconsumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
        // Ids 13 and 100 carry a URL string to load in the main web view.
        case 13:
        case 100:
            String url = (String) msg.obj;
            loadUrl(url);
            break;
        case 112:
            hideProgressDialog();
            APP.showToast(APP.getString(R.string.chapter_accept_fail));
            break;
        case 119:
            hideProgressDialog();
            APP.showToast(APP.getString(R.string.pack_accept_fail));
            break;
        // A WebFragment controller receives msg.arg1 as a load flag. Any other controller just
        // loads the URL.
        case 173:
            if (mControler != null && mControler.get() != null && mControler.get() instanceof WebFragment) {
                ((WebFragment) mControler.get()).loadUrlWithFlag(String.valueOf(msg.obj), msg.arg1);
            } else {
                loadUrl(String.valueOf(msg.obj));
            }
            break;
        case 1111113:
            SoftUpdateHelper.handleUpdate(getActivity());
            break;
        // SMS payment confirmed: tells the page and notifies watcher 1. Ids 602 and 603 below
        // report the failure.
        case 601:
        case 605:
            loadUrl("javascript:smsSendConfirm(true)");
            hideProgressDialog();
            Watcher.getInstance().notifyWatcher(1, null);
            break;
        case 606:
            break;
        case 621:
            // Reloads reader settings before re-initialising the theme with the configured skin.
            ConfigMgr.getInstance().load();
            APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
            break;
        case 622:
            if (mControler != null && mControler.get() != null && mControler.get() instanceof WebFragment) {
                ((WebFragment) mControler.get()).loadUrlIfNotEmpty(URL.appendURLParam(URL.URL_MY_FINDBOOK));
            } else {
                loadUrl(URL.appendURLParam(URL.URL_MY_FINDBOOK));
            }
            break;
        case 3005:
            try {
                if (msg.obj != null) {
                    PushBookshelfGroup group = (PushBookshelfGroup) msg.obj;
                    PushManager.getInstance().downloadBookshelfBooks(group);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
            break;
        // Resends the same bookshelf group as 3005 after 500 ms. A null object is dropped.
        case 3006:
            if (msg.obj != null) {
                APP.sendMessageDelay(3005, msg.obj, 500L);
            }
            break;
        case 10003:
            showCityWindow((String) msg.obj);
            break;
        case 10004:
            runWindowCloseCallback((String) msg.obj);
            break;
        // Opens the re-order screen with request code 4097. It declines (returns false) when no
        // reorder URL is stored or the network type is -1. While paused it only cancels the
        // current auto-order download.
        case 627:
            APP.hideProgressDialog();
            if (TextUtils.isEmpty(mReOrderUrl)) {
                return false;
            }
            if (Device.getNetType() == -1) {
                return false;
            }
            if (!mIsPause) {
                AutoOrderFeeManager.getInstance().cancelCurrDownload();
                Intent intent = new Intent(getActivity(), ActivityReFee.class);
                intent.putExtra("url", mReOrderUrl);
                startActivityForResult(intent, 4097);
                Util.feeEnterAnim(getActivity());
            } else {
                AutoOrderFeeManager.getInstance().cancelCurrDownload();
            }
            break;
        // Opens the fee screen with request code 4096, the only code onActivityResult checks.
        // "start_from" is 1 when the current activity is the TXT reader and 2 for any other
        // activity. It is absent when there is no current activity. The message's data bundle is
        // copied into the intent.
        case 600:
            APP.hideProgressDialog();

            if (!mIsPause) {
                Intent intent = new Intent(getActivity(), ActivityFee.class);
                if (APP.getCurrActivity() != null) {
                    if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                        intent.putExtra("start_from", 1);
                    } else {
                        intent.putExtra("start_from", 2);
                    }
                }
                if (msg.getData() != null) {
                    intent.putExtras(msg.getData());
                }
                startActivityForResult(intent, 4096);
                Util.feeEnterAnim(getActivity());
            } else {
                AutoOrderFeeManager.getInstance().cancelCurrDownload();
            }
            break;
        case 602:
        case 603:
            loadUrl("javascript:smsSendConfirm(false)");
            hideProgressDialog();
            break;
        case 609:
            APP.hideProgressDialog();
            // The data bundle must carry a HuaFuBaoFee under "feeHuaFuBao". Its values are copied
            // into the fee fields before the order is cleared.
            HuaFuBaoFee order = (HuaFuBaoFee) msg.getData().getSerializable("feeHuaFuBao");
            mFeePurpose = order.failCode;
            mIsFullOrder = order.isOverLimit() ? 0 : 1;
            order.clear();
            break;
        // Alipay launch. Ids 616 and 617 are its other variants. All three fix purpose 2 and
        // full-order 0 before starting payment.
        case 611:
            APP.hideProgressDialog();
            mFeePurpose = 2;
            mIsFullOrder = 0;
            AlipayPayService.getInstance().pay((String) msg.obj);
            break;
        case 610:
            hideProgressDialog();
            showFooterDialog(APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
            break;
        case 612:
            hideProgressDialog();
            // Without an SD card, the Alipay install prompt is replaced by a toast and the message
            // is declined.
            if (!SDCARD.hasSdcard()) {
                APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                return false;
            }
            showFooterDialog(APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
            break;
        // Parses a raw Alipay result string and re-sends it as success (614) or failure (615),
        // with the fee fields as arg1 and arg2.
        case 613: {
            String pojoStr = (String) msg.obj;

            // 结果首段含 9000 时视为支付成功
            boolean isSuccess = false;
            // Success needs a ';' in the string and "9000" in its first segment. "x9000x;rest"
            // counts as success, while "9000" alone has no ';' and goes to failure.
            if (pojoStr != null && pojoStr.indexOf(";") >= 0) {
                String[] result = pojoStr.split(";");
                if (result != null && result.length > 0 && result[0].indexOf("9000") >= 0) {
                    isSuccess = true;
                }
            }
            APP.sendMessage(isSuccess ? 614 : 615,
                            mFeePurpose, mIsFullOrder);
            break;
        }
        case 614:
            loadUrl("javascript:alipay_status(true)");
            windowloadUrl("javascript:alipay_status(true)");
            hideProgressDialog();
            break;
        // Reports an Alipay failure to both web views. A missing object becomes the -8000 default,
        // giving "javascript:alipay_status(false,{\"code\":-8000,\"msg\":\"\"})". Any object's
        // string form is pasted raw as the second argument.
        case 615:
            Object payResultObj = msg.obj;
            String payResultJsonStr;
            if (payResultObj == null) {
                payResultObj = getPayResultDefaultJson();
            }
            payResultJsonStr = String.valueOf(payResultObj);

            loadUrl("javascript:alipay_status(false," + payResultJsonStr + ")");
            windowloadUrl("javascript:alipay_status(false," + payResultJsonStr + ")");
            hideProgressDialog();
            break;
        case 616:
            APP.hideProgressDialog();
            mFeePurpose = 2;
            mIsFullOrder = 0;
            AlipayPayService.getInstance().payGphone((String) msg.obj);
            break;
        case 617: {
            APP.hideProgressDialog();
            mFeePurpose = 2;
            mIsFullOrder = 0;
            AlipaySdkPay payLauncher = new AlipaySdkPay();
            payLauncher.pay2(getActivity(), (String) msg.obj, mFeePurpose, mIsFullOrder);
        }
        break;
        // Ids 626, 631 and 632 start listening for payment-result broadcasts. The status cases
        // below unregister the receiver before telling the page.
        case 626: {
            APP.hideProgressDialog();
            registerWxReceiver();
            break;
        }
        // WeChat success and failure (624/625) notify both web views. QQ (629/630) and payeco
        // (633/634) notify only the main page.
        case 624: {
            unregisterWxReceiver();
            hideProgressDialog();
            loadUrl("javascript:wx_status(true)");
            windowloadUrl("javascript:wx_status(true)");
            break;
        }
        case 625: {
            Object payResultObjWx = msg.obj;
            String payResultWxJsonStr;
            if (payResultObjWx == null) {
                payResultWxJsonStr = getPayResultDefaultJson();
            } else {
                payResultWxJsonStr = String.valueOf(payResultObjWx);
            }
            unregisterWxReceiver();
            hideProgressDialog();
            loadUrl("javascript:wx_status(false," + payResultWxJsonStr + ")");
            windowloadUrl("javascript:wx_status(false," + payResultWxJsonStr + ")");
            break;
        }
        case 628: {
            String action = (String) msg.obj;
            // The action string is passed to the page wrapped in single quotes as a JavaScript
            // string literal.
            loadUrl("javascript:getTokenResult('" + action + "')");
            break;
        }
        case 631:
        case 632: {
            APP.hideProgressDialog();
            registerWxReceiver();
            break;
        }
        case 629: {
            unregisterWxReceiver();
            hideProgressDialog();
            loadUrl("javascript:qq_wallet_status(true)");
            break;
        }
        case 630: {
            Object payResultObjQQ = msg.obj;
            String payResultQQJsonStr;
            if (payResultObjQQ == null) {
                payResultQQJsonStr = getPayResultDefaultJson();
            } else {
                payResultQQJsonStr = String.valueOf(payResultObjQQ);
            }

            unregisterWxReceiver();
            hideProgressDialog();
            loadUrl("javascript:qq_wallet_status(false," + payResultQQJsonStr + ")");
            break;
        }
        case 634: {
            unregisterWxReceiver();
            hideProgressDialog();
            loadUrl("javascript:payeco_status(false)");
            break;
        }
        case 633: {
            unregisterWxReceiver();
            hideProgressDialog();
            loadUrl("javascript:payeco_status(true)");
            break;
        }
        // Ids 910003 and 910004 hand a download event to the cartoon download manager, one
        // updating a task and one queueing it.
        case 910003: {
            CartoonDownloadEvent evt = (CartoonDownloadEvent) msg.obj;
            CartoonDownloadManager.getInstance().updateTaskFromMessage(evt);
            break;
        }
        case 910004: {
            CartoonDownloadEvent evt = (CartoonDownloadEvent) msg.obj;
            CartoonDownloadManager.getInstance().queueTaskFromMessage(evt);
            break;
        }
        case 910015: {
            CartoonDownloadEvent evt = (CartoonDownloadEvent) msg.obj;
            CartoonHelper.addDownloadResult(evt);
            return false;
        }
        case 910016: {
            CartoonDownloadEvent evt = (CartoonDownloadEvent) msg.obj;
            CartoonHelper.addDownloadResult(evt);
            return false;
        }
        case 910017: {
            CartoonPageRef pageRef = (CartoonPageRef) msg.obj;
            CartoonUtil.openCartoonHeader(pageRef);
            break;
        }
        // The first header failure only sets the flag, and later failures show a toast. This case
        // returns true unlike the two result cases above.
        case 910018: {
            if (ActivityCartoon.getIsShowToastMsgHeadFail()) {
                APP.showToast(APP.getString(R.string.reminder_update_fail));
            } else {
                ActivityCartoon.setIsShowToastMsgHeadFail(true);
            }

            CartoonPageRef pageRef = (CartoonPageRef) msg.obj;
            CartoonHelper.setHeadResultForBatch(pageRef);
            return true;
        }
        default:
            return false;
        }
        return true;

    }

    /**
     * Does nothing unless the activity is an ActivityBase.
     */
    @Override
    public void hideProgressDialog() {
        if (getActivity() != null && getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity()).hideProgressDialog();
        }
    }

    /**
     * Silently does nothing once the weak reference to the page web view is cleared.
     */
    public void loadUrl(String url) {
        if (mWebView != null && mWebView.get() != null) {
            mWebView.get().loadUrl(url);
        }
    }

    /**
     * Only results from the fee screen (4096) are handled. A cancel with a pending reorder
     * callback and re-ordering allowed posts message 627 once. For example, a page sets a reorder
     * URL, the user cancels the fee screen, and case 627 opens ActivityReFee. mIsReOrder is reset
     * to true after every such result. Exceptions, such as the activity not being an ActivityBase,
     * are swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4096) {
            try {
                if (resultCode == RESULT_CANCELED && mIsCallBack && mIsReOrder) {
                    ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(627);
                    mIsCallBack = false;
                }
                mIsReOrder = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Back goes first through the popup's web history, then closes a visible popup. Returning
     * false leaves the back press to the caller.
     */
    public boolean onBackPress() {

        if (mWindowWebView != null && mWindowWebView.canGoBack()) {
            mWindowWebView.goBack();
            return true;
        }

        if (mCityWindow != null && mCityWindow.isShown()) {
            CommonWindowManager.getInstance().unregisterWindow(2, mCityWindow);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a payment receiver still registered when the screen is destroyed.
        unregisterWxReceiver();
    }

    @Override
    public void onPause() {
        mIsPause = true;

        // Detaching both callbacks means page requests raised while paused are not delivered to
        // this helper. onResume attaches them again.
        CommonWindowManager.getInstance().setIJSBkctCallBack(null);
        CommonWindowManager.getInstance().setIJSReOrderCallbk(null);
    }

    @Override
    public void onResume() {
        mIsPause = false;

        CommonWindowManager.getInstance().setIJSBkctCallBack(bkctCallback);
        CommonWindowManager.getInstance().setIJSReOrderCallbk(reOrderCallback);
    }

    /**
     * Targets the popup web view. It still loads into the last popup web view after that popup is
     * dismissed, because the reference is never cleared here.
     */
    public void windowloadUrl(String url) {
        if (mWindowWebView != null) {
            mWindowWebView.loadUrl(url);
        }
    }
}
