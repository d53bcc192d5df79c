/*
 * Relays server-pushed socket messages through an app-wide broadcast and routes each one to the
 * matching dialog, cache or listener. sendNotify wraps the raw message text in an intent, and
 * onReceive picks it back up. onReceive parses the text into an InternIten and drops it if it is
 * null or too old. For action 1 it switches on the body's type id. Most branches check that the
 * user is logged in, and some also check that the message names the current user. The shared
 * static listener handles the buttons of the account dialog that one branch shows.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.GlobalDialogLoader;
import com.torbedor.iReader.globalDialog.ReadPlanDialogHelper;
import com.torbedor.iReader.globalDialog.ReadPlanFinishDialog;
import com.torbedor.iReader.globalDialog.ReceivePraiseCache;
import com.torbedor.iReader.globalDialog.StuRewardCache;
import com.torbedor.iReader.globalDialog.bean.ReadPlanData;
import com.torbedor.iReader.manager.TorbedorActivityManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.nocket.model.InternIten;
import com.torbedor.read.edu.R;

import java.net.URLDecoder;

import org.json.JSONObject;

public class NocketBroadcastReceiver extends BroadcastReceiver
{
    // 发送socket消息的广播
    public static void sendNotify(String msg)
    {
        // The action is the package name plus "nocket_notify". It must match the string that
        // onReceive compares against, or the message is silently ignored.
        Intent intent = new Intent(APP.getPackageName() + "nocket_notify");
        intent.putExtra("content", msg);
        // The permission restricts delivery to receivers that hold CONSTANT.PERMISSION_BROADCAST.
        APP.getAppContext().sendBroadcast(intent, CONSTANT.PERMISSION_BROADCAST);
    }

    public static final String TAG = "NocketBroadcastReceiver";

    /**
     * Type ids that onReceive compares with data.mBody.mTypeId. The switch also handles a literal
     * 1, which has no constant here.
     */
    public static final int TYPE_ACCOUNT_DIALOG = 1000; // 使用和账号相关的弹框
    public static final int TYPE_GLOBAL_DIALOG = 1001;
    public static final int TYPE_ACCOUNT_ALERT = 1002;
    public static final int TYPE_NO_OP = 1004; // 不做任何处理
    public static final int TYPE_DIALOG_NOTICE = 1007;
    public static final int TYPE_WATCHER_CHANGE_12 = 1008;
    public static final int TYPE_WATCHER_CHANGE_11 = 1009;
    public static final int TYPE_GLOBAL_NOTICE = 1010;
    public static final int TYPE_SEARCH_DIALOG = 1011;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Any other action that reaches this receiver is ignored.
        if (!(APP.getPackageName() + "nocket_notify").equals(action))
        {
            return;
        }
        else
        {
            String content = intent.getStringExtra("content");
            // A null result means the content could not be turned into a message, so nothing
            // further happens.
            InternIten data = InternIten.parserData(content, true);
            if (data == null)
            {
                return;
            }
            long endTime = data.mEndTime;
            long now = Util.getServerTimeOrPhoneTime();
            // 结束时间5分钟之后的消息不再处理
            boolean isOutTime = now < endTime + 5 * 60 * 1000;
            if (!isOutTime)
            {
                return;
            }
            // Only action 1 is dispatched; messages with any other action are parsed and then
            // ignored.
            if (data.mAction == 1)
            {
                int type = data.mBody.mTypeId;
                switch (type)
                {
                    case TYPE_GLOBAL_DIALOG:
                        // The raw body string is passed on unparsed, and only when the user is
                        // logged in and the body is non-empty.
                        if (PluginRely.isLoginSuccess() && !TextUtils.isEmpty(data.mBody.mData))
                        {
                            ReadPlanDialogHelper.onPlanReceived(data.mBody.mData);
                        }
                        break;
                    case TYPE_ACCOUNT_DIALOG:
                        try
                        {
                            // The body must be a JSON object; a parse failure or decode error
                            // lands in the catch and is only logged.
                            JSONObject jsonObject = new JSONObject(data.mBody.mData);
                            String msg = jsonObject.optString("content");
                            String title = jsonObject.optString("title");
                            String receiveUsr = jsonObject.optString("receiveUsr");
                            String p1 = jsonObject.optString("p1");
                            // All three must hold: the user is logged in, the account's kUser
                            // equals receiveUsr, and the URL-decoded user id differs from p1. If
                            // getkUser() is null, the resulting exception is caught below.
                            if (PluginRely.isLoginSuccess() && Account.getInstance().getkUser().equals(receiveUsr) && !URLDecoder.decode(Account.getInstance().getUserID(), "utf-8").equals(p1))
                            {
                                // The dialog is shown before logout, and its buttons go to the
                                // static listener, which decides whether to start a new login.
                                APP.showDialog_custom(title, msg, R.array.alert_account_dialog, listener, false, null);
                                APP.logout();
                            }
                        }
                        catch (Exception e)
                        {
                            LOG.e(e);
                        }
                        break;
                    case TYPE_ACCOUNT_ALERT:
                        if (PluginRely.isLoginSuccess() && !TextUtils.isEmpty(data.mBody.mData))
                        {
                            try
                            {
                                // The body is parsed with the JSON library into a ReadPlanData. A
                                // missing receiveUsr ends onReceive without showing anything.
                                ReadPlanData planData = JSON.parseObject(data.mBody.mData, ReadPlanData.class);
                                if (planData == null || TextUtils.isEmpty(planData.receiveUsr))
                                {
                                    return;
                                }
                                ReadPlanFinishDialog dialog = new ReadPlanFinishDialog();
                                dialog.setData(planData);
                                // The dialog is queued in DialogManager rather than shown
                                // directly, so its display order is left to the manager.
                                DialogManager.getInstance().add(dialog);
                            }
                            catch (Throwable e)
                            {
                                LOG.e(e);
                            }
                        }
                        break;
                    case 1:
                        // Type 1 forwards the raw body string to the message center without any
                        // login check.
                        MsgCenterManager.getInstance().onPushMessage(data.mBody.mData);
                        break;
                    case TYPE_DIALOG_NOTICE:
                        // The whole parsed message, not just its body, is handed to the reward
                        // cache.
                        StuRewardCache.onPushReceived(data);
                        break;
                    case TYPE_WATCHER_CHANGE_12:
                        if (PluginRely.isLoginSuccess() && !TextUtils.isEmpty(data.mBody.mData))
                        {
                            try
                            {
                                JSONObject json = new JSONObject(data.mBody.mData);
                                String user = json.optString("receiveUsr");
                                // The push is dropped unless receiveUsr is present and equals the
                                // logged-in user name. The return leaves onReceive entirely.
                                if (TextUtils.isEmpty(user) || !user.equals(PluginRely.getUserName()))
                                {
                                    return;
                                }

                                // Both watcher branches send the same watcher id 146 and the raw
                                // body; only g_changeType, 12 here and 11 below, tells them apart.
                                Bundle bundle = new Bundle();
                                bundle.putInt("g_changeType", 12);
                                bundle.putString("nocketData", data.mBody.mData);
                                Watcher.getInstance().notifyWatcher(146, bundle);
                            }
                            catch (Throwable e)
                            {
                                LOG.e(e);
                            }
                        }
                        break;
                    case TYPE_WATCHER_CHANGE_11:
                        if (PluginRely.isLoginSuccess() && !TextUtils.isEmpty(data.mBody.mData))
                        {
                            try
                            {
                                JSONObject json = new JSONObject(data.mBody.mData);
                                String user = json.optString("receiveUsr");
                                // The same receiver check as the type 12 branch: an empty or
                                // different user ends processing.
                                if (TextUtils.isEmpty(user) || !user.equals(PluginRely.getUserName()))
                                {
                                    return;
                                }

                                Bundle bundle = new Bundle();
                                bundle.putInt("g_changeType", 11);
                                bundle.putString("nocketData", data.mBody.mData);
                                Watcher.getInstance().notifyWatcher(146, bundle);
                            }
                            catch (Throwable e)
                            {
                                LOG.e(e);
                            }
                        }
                        break;
                    case TYPE_GLOBAL_NOTICE:
                        // The full message goes to the praise cache, which both caches it and
                        // shows it.
                        ReceivePraiseCache.cacheAndShow(data);
                        break;
                    case TYPE_SEARCH_DIALOG:
                        // The full message is handed to the global dialog loader.
                        GlobalDialogLoader.handlePush(data);
                        break;

                }
            }
        }
    }

    /**
     * Shared by every account dialog this receiver shows. It re-initialises ActivityFee when that
     * is the current screen. Event 11 opens login, and any other event clears the top activity at
     * once.
     */
    private static IDefaultFooterListener listener = new IDefaultFooterListener()
    {
        @Override
        public void onEvent(int what, Object args)
        {
            if (APP.getCurrActivity() instanceof ActivityFee)
            {
                ActivityFee.init();
            }
            if (what == 11)
            {
                // 登录
                LoginLauncher.startLoginForResult(APP.getCurrActivity(), 0, new LoginLauncher.LoginResultCallback()
                {

                    @Override
                    public void onLoginFinished(boolean isSuccess)
                    {
                        if (!isSuccess)
                        {
                            TorbedorActivityManager.getInstance().clearTopActivity();
                        }
                    }
                });
            }
            else
            {
                TorbedorActivityManager.getInstance().clearTopActivity();
            }
        }
    };
}
