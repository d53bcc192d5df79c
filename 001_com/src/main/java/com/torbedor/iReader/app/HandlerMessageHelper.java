/*
 * Dispatches Android Handler messages for one screen. Each message first goes to an optional
 * callback; if that callback does not consume it, a first switch handles progress, dialog, toast,
 * book-opening and photo-picker codes, and a second switch, skipped when isWebPage is set, starts
 * payments or turns payment outcomes into a result message. mFeePurpose and mIsFullOrder carry
 * state between starting a payment and onActivityResult. A broadcast receiver is registered when a
 * payment is handed off and turns broadcasts into result codes; it is unregistered when a result
 * arrives or when the host calls onDestroy.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.torbedor.iReader.Entrance.BookLauncher;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.HuaFuBaoFee;
import com.torbedor.iReader.online.ui.AlipayPayService;
import com.torbedor.iReader.online.ui.WxPayService;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.read.edu.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApkInstaller;
import app.core.PageRouter;
import app.core.PayMessageHandler;
import app.core.SmsSender;
import app.core.StringUtil;

/**
 * The type parameter is the controller's type; it is only checked at runtime against Activity and
 * BaseFragment.
 */
public class HandlerMessageHelper<T> implements Handler.Callback
{

    /**
     * Intent extra key that WxBroadcastReceiver reads from failure broadcasts and forwards as the
     * message obj.
     */
    public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";
    /**
     * Result codes used as the "code" field by getPayResultJson.
     */
    public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
    public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
    public static final int PAY_RESULT_CODE_UNHANDLE = -8000;
    /**
     * When true, handleMessage skips the whole payment switch, so those codes return whatever the
     * first switch decided, which is false from its default branch.
     */
    public boolean isWebPage = false;
    /**
     * Set to 2 by codes 611, 616 and 617, copied from the fee object by 609, and forced to 2 by
     * onActivityResult when a pay_result extra arrives.
     */
    public int mFeePurpose;//计费点，按具体的用
    /**
     * Non-null only between a successful registerWxReceiver and the next unregisterWxReceiver.
     */
    public HandlerMessageHelper<T>.WxBroadcastReceiver mWxBroadcastReceiver;
    /**
     * Held weakly so the helper does not keep a fragment or activity alive; code that uses it
     * checks for Activity or BaseFragment at each use.
     */
    public WeakReference<T> mControler;
    /**
     * 1 when the HuaFuBao fee is within its limit and 0 when over it (code 609); the other payment
     * starts set it to 0.
     */
    public int mIsFullOrder;
    /**
     * Stays -1 until onActivityResult sees a pay_result extra, then becomes 1 for "success" in any
     * letter case and 0 for any other value.
     */
    public int mFeeResult = -1;//购买结果
    public WeakReference<Activity> mActivity = null;
    public WeakReference<Handler.Callback> mCallback = null;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * helper; that thread must have one. Every message it receives goes through handleMessage
     * below.
     */
    public Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            HandlerMessageHelper.this.handleMessage(msg);
        }
    };
    private ListDialogHelper listDialogHelper;
    private AlertDialog photoDialog;

    /**
     * All three references are weak, so any of them can turn null later and each use re-checks.
     */
    public HandlerMessageHelper(Activity activity, Handler.Callback callback, T controler)
    {
        this.mActivity = new WeakReference<>(activity);
        this.mCallback = new WeakReference<>(callback);
        this.mControler = new WeakReference<>(controler);
    }

    /**
     * The listener reads the apk name from the event object instead of the captured parameter and
     * does nothing when that object is null. Event id 11 installs the bundled apk; any other id
     * posts 615 for "alipay.apk" and 603 for every other name.
     */
    private void showFooterDialog(String tips, final String apkName)
    {
        APP.showDialog(tips, new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int iid, Object obj)
            {
                if (obj == null)
                {
                    return;
                }
                String apkName = (String) obj;
                if (iid == 11)
                {
                    installHuaFuBao(apkName);
                } else
                {
                    if (apkName.equals("alipay.apk"))
                    {
                        APP.sendEmptyMessage(615);
                    } else
                    {
                        APP.sendEmptyMessage(603);
                    }
                }
            }

        }, apkName);
    }

    /**
     * Unregistering first keeps a single live receiver even when 626, 631 and 632 arrive one after
     * another. Only senders that hold CONSTANT.PERMISSION_BROADCAST can reach it. On any exception
     * the field is left null, so later unregister calls do nothing.
     */
    private void registerWxReceiver()
    {
        try
        {
            unregisterWxReceiver();
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
            {
                LOG.e("registerWxReceiver failed: activity is null or finishing or destroyed");
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
            filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
            filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
            filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
            filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
            filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
            mWxBroadcastReceiver = new WxBroadcastReceiver();
            activity.registerReceiver(mWxBroadcastReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e)
        {
            LOG.e("registerWxReceiver error", e);
            mWxBroadcastReceiver = null;
        }
    }

    /**
     * 向调用方报告支付结果
     *
     * @param isSuccess
     */
    private void sendPayResultMessage(boolean isSuccess)
    {
        // The message is obtained from this helper's handler but sent through the activity's
        // handler, so it is processed wherever that handler routes code 2 (in this class,
        // PayMessageHandler.onFeeBuyAfter with the text). The activity must be an ActivityBase or
        // the cast throws.
        Message msg = getHandler().obtainMessage();
        msg.what = 2;
        msg.obj = isSuccess ? "支付成功" : "充值失败";
        ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
    }

    /**
     * Copies the named asset into the cache directory and hands the copy to the installer. A
     * missing asset is logged and the method returns without installing.
     */
    private void installHuaFuBao(String apkName)
    {
        InputStream is;
        try
        {
            is = APP.getAppContext().getAssets().open(apkName);
        } catch (Exception e)
        {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }
        // The path is the cache directory joined directly with the apk name, with no separator
        // added here.
        String path = PATH.getCacheDir() + apkName;
        FILE.copy(is, path);
        ApkInstaller.install(getActivity().getApplicationContext(), path);
    }

    /**
     * Called on every payment result code and from onDestroy. Repeated calls do nothing once the
     * field is null.
     */
    private void unregisterWxReceiver()
    {
        try
        {
            Activity activity = getActivity();
            // Unregistering also happens while the activity is finishing or being destroyed. The
            // field is cleared only when unregisterReceiver returns normally.
            if (mWxBroadcastReceiver != null && activity != null)
            {
                activity.unregisterReceiver(mWxBroadcastReceiver);
                mWxBroadcastReceiver = null;
            }
        } catch (Exception e)
        {
            LOG.e(e);
        }
    }

    //region 对外提供的支付结果参数（json格式）的相关接口 =====================================================================================================================

    public static String getPayResultDefaultJson()
    {
        return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
    }

    /**
     * Builds {"code":resultCode,"msg":text}. For example, -9000 gives the user-cancel string,
     * -9001 the network-error string, and -8000 or any other code an empty msg.
     */
    public static String getPayResultJson(int resultCode)
    {

        JSONObject payResultJson = new JSONObject();
        String msg = "";
        switch (resultCode)
        {
            case PAY_RESULT_CODE_UNHANDLE:
                break;
            case PAY_RESULT_CODE_USER_CANCEL:
                msg = APP.getString(R.string.pay_result_fail_user_cancel);
                break;
            case PAY_RESULT_CODE_NET_ERROR:
                msg = APP.getString(R.string.pay_result_fail_net_error);
                break;
        }
        try
        {
            payResultJson.put("code", resultCode);
            payResultJson.put("msg", msg);
        } catch (JSONException e)
        {
            LOG.e(e);
        }
        return payResultJson.toString();
    }

    /**
     * Returns null when the activity has been collected or the reference was never set.
     */
    public Activity getActivity()
    {
        if (mActivity == null || mActivity.get() == null)
        {
            return null;
        }

        return mActivity.get();
    }

    public Handler getHandler()
    {
        return mHandler;
    }

    /**
     * Returns true when the message was consumed. With no callback, or a cleared one, every
     * message is reported handled and nothing below runs. A throwable from the callback is also
     * swallowed and reported handled.
     */
    public boolean handleMessage(Message msg)
    {
        Activity activity;
        try
        {
            if (mCallback == null || mCallback.get() == null || mCallback.get().handleMessage(msg))
            {
                return true;
            }

            activity = mActivity == null ? null : mActivity.get();
            if (activity == null)
            {
                return true;
            }
            // Dialogs in cases 3100 to 3103 are shown on the parent activity when this one is
            // embedded, while their type checks still use the child.
            if (activity.getParent() != null)
            {
                activity = activity.getParent();
            }
        } catch (Throwable e)
        {
            return true;
        }

        // Both switches can act on one message because their codes do not overlap. A payment case
        // returns directly, and otherwise the first switch's result is returned.
        boolean handled = true;
        switch (msg.what)
        {

            // 920011 turns off the fragment's float-view scrolling and 920012 turns it back on.
            // Both leave handled false so other handlers still see the message.
            case 920011:
                //关闭滑动
                if (mControler.get() != null)
                {
                    if (mControler.get() instanceof BaseFragment)
                    {
                        FloatViewGroup floatViewGroup = ((BaseFragment) mControler.get()).mFloatView;
                        if (floatViewGroup != null)
                        {
                            floatViewGroup.setScrolling(false);
                        }
                    }
                }
                handled = false;
                break;
            case 920012:
                //开启滑动
                if (mControler.get() != null)
                {
                    if (mControler.get() instanceof BaseFragment)
                    {
                        FloatViewGroup floatViewGroup = ((BaseFragment) mControler.get()).mFloatView;
                        if (floatViewGroup != null)
                        {
                            floatViewGroup.setScrolling(true);
                        }
                    }
                }
                handled = false;
                break;
            case 6:
                SmsSender.send();
                break;
            case 9:
                // The obj must be an Integer, or the cast throws.
                final Object objTransNums = msg.obj;
                PayMessageHandler.onFeeBuyBefore((Integer) objTransNums);
                break;
            case 2:
                String info = (String) msg.obj;
                PayMessageHandler.onFeeBuyAfter(info);
                break;
            case 20:
                PayMessageHandler.showSpanned((Spanned) msg.obj);
                break;
            // Toast text is the file name without its extension followed by the download-complete
            // string, for example "book.txt" gives "book" plus that string. 120 does the same with
            // the failure string after hiding the global progress dialog.
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
                        + this.mActivity.get().getResources().getString(R.string.download_complete));
                break;
            case 120:
                APP.hideProgressDialog();
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
                        + this.mActivity.get().getResources().getString(R.string.download_fail));
                break;
            // The book opens only when some activity is current and it is not the TXT browser;
            // sFirstOpenFlag is set before launch and the book status is cleared after. Otherwise
            // the message is left unhandled for other handlers.
            case 110:
                if (mActivity.get() instanceof ActivityBase)
                {
                    ((ActivityBase) mActivity.get()).hideProgressDialog();
                }
                if (APP.getCurrActivity() != null
                        && !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT))
                {
                    Activity_BookBrowser_TXT.sFirstOpenFlag = true;
                    // Reads BookPathName, BookId, ChapID, OnlineRead and FromWeb from the message
                    // bundle; missing keys yield the Bundle defaults.
                    BookLauncher.startBookBrowser(msg.getData().getString("BookPathName"), msg.getData().getInt("BookId"), msg.getData().getInt("ChapID"), msg.getData().getBoolean("OnlineRead"), false,
                            msg.getData().getBoolean("FromWeb"));
                    APP.clearBookStatus();
                } else
                {
                    handled = false;
                }
                break;
            case 3:
                if (mActivity.get() instanceof ActivityBase)
                {
                    ((ActivityBase) mActivity.get()).showProgressDialog((String) msg.obj);
                }
                break;
            case 4:
                if (mActivity.get() instanceof ActivityBase)
                {
                    ((ActivityBase) mActivity.get()).hideProgressDialog();
                }
                break;
            case 5:
                if (mActivity.get() instanceof ActivityBase)
                {
                    ((ActivityBase) mActivity.get()).cancelProgressDialog();
                }
                break;
            // The obj is a String array of at least two entries, and element 1 is passed before
            // element 0. 3101 and 3102 add the ok or cancel button array.
            case 3100:
                if (mActivity.get() instanceof ActivityBase)
                {
                    String[] stringArray = (String[]) msg.obj;
                    AlertDialogController dialogController = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (dialogController != null)
                    {
                        dialogController.showDialog(activity, stringArray[1], stringArray[0]);
                    }
                }
                break;
            case 3101:
                if (mActivity.get() instanceof ActivityBase)
                {
                    String[] stringArray = (String[]) msg.obj;
                    AlertDialogController dialogController1 = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (dialogController1 != null)
                    {
                        dialogController1.showDialog(activity, stringArray[1], stringArray[0], R.array.btn_ok);
                    }
                }
                break;
            case 3102:
                if (mActivity.get() instanceof ActivityBase)
                {
                    String[] stringArray = (String[]) msg.obj;
                    AlertDialogController dialogController1 = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (dialogController1 != null)
                    {
                        dialogController1.showDialog(activity, stringArray[1], stringArray[0], R.array.btn_cancel);
                    }
                }
                break;
            case 3103:
                if (mActivity.get() instanceof ActivityBase)
                {
                    int showAgainResId = msg.arg1;
                    // arg2 greater than 0 gives false, for example arg2 = 1 turns off the
                    // show-again option, while 0 or a negative value turns it on.
                    boolean isShowAgain = msg.arg2 > 0 ? false : true;
                    String[] stringArray = (String[]) msg.obj;
                    AlertDialogController dialogController = ((ActivityBase) mActivity.get()).getAlertDialogController();
                    if (dialogController != null)
                    {
                        dialogController.showDialog(activity, stringArray[1], stringArray[0], showAgainResId, isShowAgain);
                    }
                }
                break;
            case 8101:
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                break;
            // The bundle's position is passed as the dialog's source, which selects the permission
            // tag used for the camera request.
            case 910028:
                Bundle bundle = msg.getData();
                if (bundle != null)
                {
                    int position = bundle.getInt("position");
                    String uploadUrl = bundle.getString("uploadUrl");
                    showPhotoDialog(uploadUrl, position);
                }
                break;
            default:
                handled = false;
                break;

        }
        // In every payment case the order is: unregister the receiver, hide progress, report the
        // result, so a late broadcast cannot post a second result.
        if (!isWebPage)
        {
            switch (msg.what)
            {
                case 614:
                    // 支付宝支付成功
                    sendPayResultMessage(true);
                    hideProgressDialog();
                    return true;
                // Without an SD card the break leaves this switch and the method returns the first
                // switch's value, which is false from its default branch, so the message counts as
                // unhandled.
                case 612:
                    hideProgressDialog();
                    if (SDCARD.hasSdcard())
                    {
                        showFooterDialog(APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
                    } else
                    {
                        APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                        break;
                    }
                    return true;
                case 615:
                    // 支付宝支付失败
                    String alipayResultJson = null;
                    if (msg.obj == null)
                    {
                        alipayResultJson = getPayResultDefaultJson();
                    } else
                    {
                        alipayResultJson = String.valueOf(msg.obj);
                    }
                    sendPayResultMessage(false);
                    hideProgressDialog();
                    return true;
                case 610:
                    hideProgressDialog();
                    showFooterDialog(APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
                    return true;
                // 626, 631 and 632 mark a payment handed off to another app; only the receiver
                // registration waits for its outcome.
                case 626:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    return true;
                case 624:
                    // 微信支付成功
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResultMessage(true);
                    return true;
                case 625:
                    // 微信支付失败
                    String wxResultJson = null;
                    if (msg.obj == null)
                    {
                        wxResultJson = getPayResultDefaultJson();
                    } else
                    {
                        wxResultJson = String.valueOf(msg.obj);
                    }
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResultMessage(false);
                    return true;
                case 631:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    return true;
                case 632:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    return true;
                case 629:
                    // QQ支付成功
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResultMessage(true);
                    return true;
                case 630:
                    // QQ支付失败
                    String qqResultJson = null;
                    if (msg.obj == null)
                    {
                        qqResultJson = getPayResultDefaultJson();
                    } else
                    {
                        qqResultJson = String.valueOf(msg.obj);
                    }
                    unregisterWxReceiver();
                    hideProgressDialog();
                    LOG.I("GlobalPay", "qq fail : " + qqResultJson);
                    sendPayResultMessage(false);
                    return true;
                case 633:
                    // 易联支付成功
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResultMessage(true);
                    return true;
                case 634:
                    // 易联支付失败
                    unregisterWxReceiver();
                    hideProgressDialog();
                    sendPayResultMessage(false);
                    return true;
                case 609:
                    APP.hideProgressDialog();
                    // The bundle must hold a serializable HuaFuBaoFee under "feeHuaFuBao", or the
                    // field accesses throw. isOverLimit true gives mIsFullOrder 0, false gives 1,
                    // then the fee starts its own payment.
                    HuaFuBaoFee fee1 = (HuaFuBaoFee) msg.getData().getSerializable("feeHuaFuBao");
                    mFeePurpose = fee1.purpose;
                    mIsFullOrder = fee1.isOverLimit() ? 0 : 1;
                    fee1.startPay();
                    return true;
                case 611:
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    AlipayPayService.getInstance().pay((String) msg.obj);
                    return true;
                case 617:
                    String wxObj = (String) msg.obj;
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    // Uses the application's current activity rather than this helper's activity,
                    // and passes the purpose and order flag just set.
                    new WxPayService().pay2(APP.getCurrActivity(), wxObj, mFeePurpose, mIsFullOrder);
                    return true;
                case 616:
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    AlipayPayService.getInstance().payGphone((String) msg.obj);
                    return true;
            }
        }
        return handled;
    }

    /**
     * Hides the dialog by posting code 4 through APP instead of acting directly, so the hide runs
     * on a later loop pass in whichever handler APP targets.
     */
    public void hideProgressDialog()
    {
        APP.sendEmptyMessage(4);
    }

    /**
     * Results with no intent or no extras are ignored. An action containing the alipay prefix
     * becomes 614 only for the exact success action and 615 for every other action, posted with
     * mFeePurpose and mIsFullOrder as arguments. Otherwise a non-empty pay_result extra only
     * updates the fields, and no message is sent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (intent == null || intent.getExtras() == null)
        {
            return;
        }
        String action = intent.getAction();
        if (!StringUtil.isEmpty(action) && action.indexOf("com.alipay.android.app.pay") > -1)
        {
            int msg = action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS") ? 614
                    : 615;
            APP.sendMessage(msg, mFeePurpose, mIsFullOrder);
        } else if (!TextUtils.isEmpty(intent.getExtras().getString("pay_result")))
        {
            String result = intent.getExtras().getString("pay_result");
            mFeeResult = 0;
            mFeePurpose = 2;
            if (result.equalsIgnoreCase("success"))
            {
                mFeeResult = 1;
            }
        }
    }

    /**
     * Closes the list dialog on a configuration change, such as rotation.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (listDialogHelper != null)
        {
            listDialogHelper.tryDimissAlertDialog();
        }
    }

    public void onResume()
    {
    }

    public void onStop()
    {
    }

    /**
     * Drops every pending message and callback so none runs after the host is gone, then releases
     * the receiver. The host must call this from its own destroy step.
     */
    public void onDestroy()
    {
        mHandler.removeMessages(3103);
        mHandler.removeMessages(3101);
        mHandler.removeMessages(3100);
        mHandler.removeMessages(3102);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        mHandler.removeCallbacksAndMessages(null);
        unregisterWxReceiver();
    }

    public void onPause()
    {

    }

    /**
     * A second call while the dialog is showing does nothing. The item ids are the map keys: 1
     * takes a photo with request code 186 and 2 opens the local picker with 187, and the results
     * come back to the controller's onActivityResult.
     */
    public void showPhotoDialog(String uploadUrl, final int source)
    {
        if (photoDialog != null && photoDialog.isShowing())
        {
            return;
        }
        Map<Integer, String> children = new ArrayMap<>();
        children.put(1, APP.getString(R.string.upload_icon_take_photo));
        children.put(2, APP.getString(R.string.upload_icon_take_local));
        listDialogHelper = new ListDialogHelper(getActivity(), children);
        OnZYItemClickListener onItemClickListener = new OnZYItemClickListener()
        {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id)
            {
                listDialogHelper.updateView(position);
                switch ((int) id)
                {
                    case 1:
                        // source 1 gives permission tag "7", source 2 gives "6", and any other
                        // source an empty tag.
                        String permission = "";
                        if (source == 1)
                        {
                            permission = "7";
                        } else if (source == 2)
                        {
                            permission = "6";
                        }
                        PermissionUtils.requestCameraWithTip(permission, () -> startActivityForResult(UploadIconUtils.getPhotoIntent(), 186));
                        break;
                    case 2:
                        K12Rely.checkSDCardPermission(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The activity can be gone by the time the permission callback
                                // runs, so it is checked again here.
                                if (getActivity() != null)
                                {
                                    Intent intent = new Intent(getActivity(), ActivityUploadIcon.class);
                                    startActivityForResult(intent, 187);
                                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                                }
                            }
                        });
                        break;
                    case 3:
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("hideRightIcon", true);
                        PageRouter.openUrl(getActivity(), Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_AVATAR_FRAME_INDEX), ""), bundle);
                        break;
                }
            }
        };
        photoDialog = listDialogHelper.buildDialogSys(getActivity(), onItemClickListener);
        photoDialog.show();
    }

    /**
     * Starts through the controller so that it, not the helper's activity, receives the result. If
     * the controller has been collected or is neither an Activity nor a BaseFragment, nothing
     * starts.
     */
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (mControler == null || mControler.get() == null)
        {
            return;
        }
        if (mControler.get() instanceof Activity)
        {
            ((Activity) mControler.get()).startActivityForResult(intent, requestCode);
        } else if (mControler.get() instanceof BaseFragment)
        {
            ((BaseFragment) mControler.get()).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Turns each payment broadcast into a result code posted to the activity's handler, so the
     * result is handled in the normal message loop. The failure broadcasts for Wx and QQ forward
     * the KEY_PAY_RESULT_JSON extra as obj. The PayEco actions are matched ignoring case and carry
     * no JSON. The activity must still be an ActivityBase when a broadcast arrives.
     */
    public class WxBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }
            String action = intent.getAction();

            if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK"))
            {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(624);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL"))
            {
                Message msg = HandlerMessageHelper.this.getHandler().obtainMessage();
                msg.what = 625;
                msg.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
                ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK"))
            {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(629);
            } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL"))
            {
                Message msg = HandlerMessageHelper.this.getHandler().obtainMessage();
                msg.what = 630;
                msg.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
                ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK"))
            {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(633);
            } else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL"))
            {
                ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(634);
            }
        }
    }

}
