/*
 * Hosts a web page in a CustomWebView and connects it to native actions, mostly payment flows,
 * through numbered handler messages. handleMessage turns each code into an action: it loads a URL,
 * opens the fee screen, starts a payment, offers a bundled APK, or runs a JavaScript callback in
 * the page that reports a result. A start message registers PayResultReceiver, whose broadcasts
 * come back as result messages that unregister it and notify the page. payChannel, payState and
 * payResult are shared by onActivityResult, onResume and handleMessage, so a result stored in
 * onActivityResult is only reported on the following onResume. The class also lays an error
 * overlay with a retry action over the web view and offers a dialog to choose a photo source for
 * an avatar upload.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.fee.HuaFuBaoFee;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.read.edu.R;

import java.io.InputStream;
import java.util.Map;

import app.core.ApkInstaller;
import app.core.AutoOrderFeeManager;
import app.core.CartoonDownloadEvent;
import app.core.CartoonPageRef;
import app.core.PageRouter;
import app.core.StringUtil;

@SuppressLint("Registered")
public class ActivityOnlineBase extends ActivityBase {
    /**
     * Only registerPayReceiver sets this and only unregisterPayReceiver clears it, so this
     * activity holds at most one registered pay receiver at a time.
     */
    private PayResultReceiver payResultReceiver;

    /**
     * Unregisters the current receiver, if any. The field is cleared only after a
     * successful unregister, and any exception is logged rather than thrown.
     */
    private void unregisterPayReceiver() {
        try {
            if (payResultReceiver != null) {
                unregisterReceiver(payResultReceiver);
                payResultReceiver = null;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Maps each of the six filtered actions to a handler message. The two register-fail actions
     * also pass the result JSON extra as msg.obj, so the page can receive the details. Registered
     * without a scheduler, it runs on the main thread, and the posted messages are handled after
     * onReceive returns.
     */
    public class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // The first four actions must match exactly and the last two are compared ignoring
            // case. Any other action is dropped without a message.
            if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK")) {
                getHandler().sendEmptyMessage(624);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL")) {
                Message m = getHandler().obtainMessage();
                m.what = 625;
                // If the extra is absent, obj stays null and the handler falls back to
                // OnlineHelper's default result JSON.
                m.obj = intent.getStringExtra("KEY_PAY_RESULT_JSON");
                getHandler().sendMessage(m);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK")) {
                getHandler().sendEmptyMessage(629);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL")) {
                Message m = getHandler().obtainMessage();
                m.what = 630;
                m.obj = intent.getStringExtra("KEY_PAY_RESULT_JSON");
                getHandler().sendMessage(m);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK")) {
                getHandler().sendEmptyMessage(633);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL")) {
                getHandler().sendEmptyMessage(634);
            }
        }
    }

    /**
     * Each call unregisters any earlier receiver and registers a new one. CONSTANT.PERMISSION_BROADCAST
     * limits delivery to senders holding that permission.
     */
    private void registerPayReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
        // Unregistering first means that repeated start messages (626, 631, 632) do not leave an
        // earlier receiver registered beside the new one.
        unregisterPayReceiver();
        payResultReceiver = new PayResultReceiver();
        registerReceiver(payResultReceiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
    }

    public boolean loadingFinished = false;
    public boolean reloadRequested = false;
    public CustomWebView webView;

    /**
     * payChannel and payState are sent with each result message posted through APP.sendMessage.
     * Messages 609, 611, 616 and 617 overwrite both, and the pay_result branch of onActivityResult
     * sets the channel to 2.
     */
    public int payChannel;
    public int payState;
    public View errorView = null;
    /**
     * -1 means no pending result. onActivityResult sets 0 or 1, and onResume reports that value
     * once and then resets it to -1.
     */
    public int payResult = -1;
    /**
     * Set when an asset APK install starts. The next onResume clears it and tells the page through
     * ProtocolHandler.callClientUnClock.
     */
    public boolean installPending = false;
    /**
     * Kept so that a call to showIconPickDialog while this dialog is showing returns without
     * building a second one.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean handleMessage(Message msg) {
        boolean isProcess = true;

        switch (msg.what) {
            // Both codes carry the URL string in msg.obj. Without a web view the message is still
            // consumed, so nothing is loaded.
            case 13:
            case 100: {
                if (webView != null) {
                    String url = (String) msg.obj;
                    webView.loadUrl(url);
                }
                break;
            }
            case 601: {
                if (webView != null) {
                    webView.loadUrl("javascript:smsSendConfirm(true)");
                }
                hideProgressDialog();
                break;
            }
            case 602:
            case 603: {
                if (webView != null) {
                    webView.loadUrl("javascript:smsSendConfirm(false)");
                }
                hideProgressDialog();
                break;
            }
            // If the activity is stopped, the fee screen is not opened and the current
            // automatic-order download is cancelled instead. Otherwise the fee activity starts
            // with request code 4096. start_from is 1 when the current activity is the TXT book
            // browser, 2 for any other activity, and unset when there is no current activity.
            case 600: {
                APP.hideProgressDialog();
                if (!isStoped()) {
                    Activity parent = null;
                    if (getParent() != null) {
                        parent = getParent();
                    } else {
                        parent = this;
                    }
                    Intent intent = new Intent(parent, ActivityFee.class);
                    if (APP.getCurrActivity() != null) {
                        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                            intent.putExtra("start_from", 1);
                        } else {
                            intent.putExtra("start_from", 2);
                        }
                    }
                    startActivityForResult(intent, 4096);
                    Util.feeEnterAnim(parent);
                } else {
                    AutoOrderFeeManager.getInstance().cancelCurrDownload();
                }
                break;
            }
            case 605: {
                if (webView != null) {
                    webView.loadUrl("javascript:smsSendConfirm(true)");
                }
                hideProgressDialog();
                break;
            }
            case 1111113:
                SoftUpdateManager.showDialogInActivity(this);
                break;
            // payState is 0 for an order over the limit and 1 otherwise (as mIsFullOrder in
            // OnlineHelper). The HuaFuBaoFee is cleared only after its code and mode are copied out.
            case 609: {
                APP.hideProgressDialog();
                HuaFuBaoFee feeHuaFuBao = (HuaFuBaoFee) msg.getData().getSerializable("feeHuaFuBao");
                payChannel = feeHuaFuBao.failCode;
                payState = (feeHuaFuBao.isOverLimit()) ? 0 : 1;
                feeHuaFuBao.clear();
                break;
            }
            // 610 and 612 offer an APK bundled in assets. 612 shows a toast and returns early when
            // there is no SD card, and the message still counts as handled.
            case 610:
                hideProgressDialog();
                showInstallDialog(APP.getString(R.string.install_hfb), APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
                break;
            // 611, 616 and 617 each start a payment from the order string in msg.obj. They record
            // channel 2 and state 0 first, so the later result messages carry those values.
            case 611:
                APP.hideProgressDialog();
                payChannel = 2;
                payState = 0;
                AlipayPayService.getInstance().pay((String) msg.obj);
                break;
            case 612:
                hideProgressDialog();
                if (!SDCARD.hasSdcard()) {
                    APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                    return true;
                }
                showInstallDialog(APP.getString(R.string.install_zfb), APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
                break;
            case 616:
                APP.hideProgressDialog();
                payChannel = 2;
                payState = 0;
                AlipayPayService.getInstance().payGphone((String) msg.obj);
                break;
            case 617:
                APP.hideProgressDialog();
                payChannel = 2;
                payState = 0;
                new AlipaySdkPay().pay2(this, (String) msg.obj, payChannel, payState);
                break;

            // Worked cases: "a9000b;rest" has a first field that contains 9000 and becomes 614. A
            // null string, "9000" without a semicolon, or "6001;rest" all become 615. The outcome
            // is posted again rather than handled here.
            case 613: {
                boolean isSuccess = false;
                String result = (String) msg.obj;
                if (result != null) {
                    int split = result.indexOf(";");
                    if (split >= 0) {
                        String[] value = result.split(";");
                        if (value != null && value.length > 0) {
                            String status = value[0];
                            if (status.indexOf("9000") >= 0) {
                                isSuccess = true;
                            }
                        }
                    }
                }
                int handlerMsg = (isSuccess) ? 614 : 615;
                APP.sendMessage(handlerMsg, payChannel, payState);
                break;
            }
            case 614: {
                if (webView != null) {
                    webView.loadUrl("javascript:alipay_status(true)");
                }
                hideProgressDialog();
                break;
            }
            // A null msg.obj falls back to OnlineHelper's default JSON. Otherwise the object is
            // converted to a string and placed unquoted as the second argument, so it must already
            // be a valid JavaScript expression.
            case 615: {
                if (webView != null) {
                    Object obj = msg.obj;
                    String payResult = obj == null ? OnlineHelper.getPayResultDefaultJson() : obj + "";
                    webView.loadUrl("javascript:alipay_status(false," + payResult + ")");
                }
                hideProgressDialog();
                break;
            }
            case 606:
                break;
            // 626, 631 and 632 all register the receiver, so that result broadcasts come back as
            // 624, 625, 629, 630, 633 or 634.
            case 626: {
                APP.hideProgressDialog();
                registerPayReceiver();
                break;
            }
            // Each result message unregisters the receiver before notifying the page, so a later
            // broadcast of the same kind is ignored until the next start message.
            case 624: {
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null) {
                    webView.loadUrl("javascript:wx_status(true)");
                }
                break;
            }
            case 625: {
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null) {
                    Object obj = msg.obj;
                    String payResult = obj == null ? OnlineHelper.getPayResultDefaultJson() : obj + "";
                    webView.loadUrl("javascript:wx_status(false," + payResult + ")");
                }
                break;
            }
            case 629: {
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null) {
                    webView.loadUrl("javascript:qq_wallet_status(true)");
                }
                break;
            }
            case 630: {
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null) {
                    Object obj = msg.obj;
                    String payResult = obj == null ? OnlineHelper.getPayResultDefaultJson() : obj + "";
                    webView.loadUrl("javascript:qq_wallet_status(false," + payResult + ")");
                }
                break;
            }
            case 628: {
                String token = (String) msg.obj;
                if (webView != null) {
                    webView.loadUrl("javascript:getTokenResult('" + token + "')");
                }
                break;
            }
            // 910003 and 910004 pass the CartoonDownloadEvent in msg.obj to the download manager,
            // which updates or queues the matching task.
            case 910003: {
                CartoonDownloadEvent msg1 = (CartoonDownloadEvent) (msg.obj);
                CartoonDownloadManager.getInstance().updateTaskFromMessage(msg1);
                break;
            }
            case 910004: {
                CartoonDownloadEvent msg2 = (CartoonDownloadEvent) msg.obj;
                CartoonDownloadManager.getInstance().queueTaskFromMessage(msg2);
                break;
            }
            case 910018: {
                APP.showToast(getString(R.string.reminder_update_fail));
                break;
            }
            case 910017: {
                CartoonUtil.openCartoonHeader((CartoonPageRef) msg.obj);
                break;
            }
            case 631: {
                APP.hideProgressDialog();
                registerPayReceiver();
                break;
            }
            case 632: {
                APP.hideProgressDialog();
                registerPayReceiver();
                break;
            }
            case 633: {
                unregisterPayReceiver();
                hideProgressDialog();
                if (webView != null) {
                    webView.loadUrl("javascript:payeco_status(true)");
                }
                break;
            }
            case 634: {
                unregisterPayReceiver();
                hideProgressDialog();
                webView.loadUrl("javascript:payeco_status(false)");
                break;
            }
            default:
                isProcess = false;
                break;
        }
        return isProcess ? true : super.handleMessage(msg);
    }


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * fileName is passed as the dialog's extra object and comes back in onEvent. Button id 11
     * installs that asset. Any other button reports failure, as 615 for "alipay.apk" and as 603
     * for any other file. A null object ends the callback without reporting anything.
     */
    public void showInstallDialog(String title, String message, final String fileName) {
        APP.showDialog(title, message, R.array.alert_btn_install, new IDefaultFooterListener() {
            @Override
            public void onEvent(int resId, Object object) {
                if (object == null) {
                    return;
                }
                String fileName = (String) object;
                if (resId == 11) {
                    installFromAssets(fileName);
                } else {
                    if (fileName.equals("alipay.apk")) {
                        APP.sendEmptyMessage(615);
                    } else {
                        APP.sendEmptyMessage(603);
                    }
                }
            }
        }, fileName);
    }

    /**
     * installPending is set before the asset is opened, so if the asset is missing the flag stays
     * set and the next onResume still clears it and notifies the page. The asset is copied into
     * the cache directory under its own name, and that path is handed to ApkInstaller.
     */
    public void installFromAssets(final String fileAsset) {
        installPending = true;

        InputStream is = null;
        try {
            is = APP.getAppContext().getAssets().open(fileAsset);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }
        String fileName = PATH.getCacheDir() + fileAsset;
        FILE.copy(is, fileName);
        ApkInstaller.install(getApplicationContext(), fileName);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (payResult != -1) {
            APP.sendMessage(payResult == 1 ? 601 : 602, payChannel, payState);
            payResult = -1;
        }

        if (installPending) {
            installPending = false;
            ProtocolHandler.callClientUnClock(webView);
        }
        Device.getNetType();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null || data.getExtras() == null) {
            return;
        }
        String action = data.getAction();

        if (!StringUtil.isEmpty(action) && (action.indexOf("com.alipay.android.app.pay") > -1)) {
            int msg = action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS") ? 614 : 615;
            APP.sendMessage(msg, payChannel, payState);
        } else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
            String paySuccess = data.getExtras().getString("pay_result");
            payResult = 0;
            payChannel = 2;
            if (paySuccess.equalsIgnoreCase("success")) {
                payResult = 1;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This also unregisters a receiver whose result broadcast never arrived before the
        // activity was destroyed.
        unregisterPayReceiver();
        if (webView != null) {
            webView.unregisterDownloadJS();
        }
    }

    public void showErrorView() {
        // Cancelling a pending hide first stops the task queued by scheduleErrorViewRemoval from
        // removing the view that is about to be shown.
        getHandler().removeCallbacks(hideErrorViewTask);
        ViewGroup parent = (ViewGroup) webView.getParent();
        // the error view is already attached
        if (parent.getChildCount() > 2) {
            return;
        }
        ensureErrorView();
        // The same error view is reused, so it is detached from any earlier parent before it is
        // added here.
        if (errorView.getParent() != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }
        parent.addView(errorView);
        try {
            // If the web view's parent is not a MultiSwipeRefreshLayout, the cast fails and the
            // error is only logged. The error view stays attached.
            MultiSwipeRefreshLayout layout = (MultiSwipeRefreshLayout) parent;
            layout.setSwipeableChildren(errorView);
        } catch (Throwable e) {
            LOG.e(e);
        }
        // The error view is measured and laid out at the parent's full size at once, so it covers
        // the page without waiting for the next layout pass.
        errorView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
        errorView.layout(0, 0, errorView.getMeasuredWidth(), errorView.getMeasuredHeight());
        parent.postInvalidate();
    }

    public void scheduleErrorViewRemoval() {
        // The 200 ms delay gives a repeated failure time to call showErrorView, which cancels this
        // removal.
        getHandler().postDelayed(hideErrorViewTask, 200);
    }

    /**
     * Inflated only once and then kept. Both the retry image and the retry button stop the current
     * load and reload the web view.
     */
    public void ensureErrorView() {
        if (errorView == null) {

            errorView = View.inflate(this, R.layout.online_error, null);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    webView.stopLoading();
                    webView.reload();
                }
            };

            View view = errorView.findViewById(R.id.online_error_img_retry);
            errorView.findViewById(R.id.online_error_btn_retry).setOnClickListener(onClickListener);
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Reloads only while the error view is attached. It uses the same test as the show and hide
     * paths: the parent has more than two children.
     */
    public void reloadIfErrorShown() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        int count = parent.getChildCount();
        if (count > 2) {
            webView.reload();
        }
    }

    /**
     * Runs on the handler after the delay. The parent is invalidated even when no error view was
     * attached.
     */
    private Runnable hideErrorViewTask = new Runnable() {

        @Override
        public void run() {
            ViewGroup parent = (ViewGroup) webView.getParent();
            int count = parent.getChildCount();
            if (count > 2) {
                parent.removeView(errorView);

                try {
                    MultiSwipeRefreshLayout layout = (MultiSwipeRefreshLayout) parent;
                    layout.setSwipeableChildren(errorView);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
            parent.postInvalidate();
        }

    };

    /**
     * Gives the item listener access to the helper created by the latest showIconPickDialog call.
     */
    public static ListDialogHelper getListDialogHelper(ActivityOnlineBase activity) {
        return activity.mListDialogHelper;
    }

    /** The page asked for an avatar upload: the photo source is picked first. */
    public void showUploadIcon(String uploadUrl, int position) {
        setUploadUrl(uploadUrl);
        showIconPickDialogDefault(uploadUrl);
    }

    /** The address the picked photo is uploaded to. */
    public void setUploadUrl(String uploadUrl) {
        UploadIconUtils.currentUploadUrl = uploadUrl;
    }

    public void showIconPickDialogDefault(String fileName) {
        showIconPickDialog(fileName, 0);
    }


    /**
     * Offers two items, keyed 1 (take a photo) and 2 (pick a local image), and the listener
     * switches on the clicked item's id. payType only chooses the permission tag sent with the
     * camera request: 1 gives "7", 2 gives "6", and any other value gives an empty string.
     */
    public void showIconPickDialog(String fileName, int payType) {

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        Map<Integer, String> map = new ArrayMap<>();
        map.put(1, APP.getString(R.string.upload_icon_take_photo));
        map.put(2, APP.getString(R.string.upload_icon_take_local));

        mListDialogHelper = new ListDialogHelper(this, map);

        OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                getListDialogHelper(ActivityOnlineBase.this).updateView(position);
                switch ((int) id) {
                    case 1://拍摄
                        String permissionType = "";
                        if (payType == 1) {
                            permissionType = "7";
                        } else if (payType == 2) {
                            permissionType = "6";
                        }
                        // Starting the capture with request code 186 is left to the callback
                        // passed to the permission request. The local pick below likewise waits
                        // for the SD card permission check and uses request code 187.
                        PermissionUtils.requestCameraWithTip(permissionType, new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(UploadIconUtils.getPhotoIntent(), 186);
                            }
                        });
                        break;
                    case 2://从相册选取
                        K12Rely.checkSDCardPermission(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivityOnlineBase.this, ActivityUploadIcon.class);
                                startActivityForResult(intent, 187);
                                Util.overridePendingTransition(ActivityOnlineBase.this, R.anim.push_right_in,
                                        R.anim.push_right_out);
                            }
                        });
                        break;
                    case 3://头像框
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("hideRightIcon", true);
                        String urlAvatarFrameIndex = Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_AVATAR_FRAME_INDEX), "");
                        PageRouter.openUrl(ActivityOnlineBase.this, urlAvatarFrameIndex, null);
                        break;
                    default:
                        break;
                }
            }

        };

        // When this activity is embedded in a parent, the dialog is built on the parent, as
        // handleMessage also does for the fee screen.
        Activity activity = null;
        if (getParent() != null) {
            activity = getParent();
        } else {
            activity = this;
        }
        dialog = mListDialogHelper.buildDialogSys(activity, itemClickListener);
        dialog.show();
    }
}
