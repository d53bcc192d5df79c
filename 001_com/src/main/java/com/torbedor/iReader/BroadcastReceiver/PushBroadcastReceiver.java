/*
 * Carries message-center count requests and updates through one broadcast action. sendPullRequest
 * puts a url and a module list in the intent, and sendNumRequest puts a count. onReceive tells
 * them apart by whether a "num" extra is present. A count intent triggers a message-center update
 * notification. A pull intent fills in a default url and module list when they are missing, then
 * asks the message center to request the grouped messages.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;

/**
 * 广播：获取消息中心消息数
 */

public class PushBroadcastReceiver extends BroadcastReceiver
{

    /**
     * 发送广播 获取指定业务消息数更新
     */
    public static void sendPullRequest(Context context, String url, String pullList)
    {
        // A null context makes the call do nothing instead of failing on sendBroadcast.
        if (context == null)
        {
            return;
        }
        Intent intent = new Intent();
        // Both senders use the same action, so onReceive must rely on the extras to tell the
        // requests apart.
        intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
        intent.putExtra("url", url);
        intent.putExtra("module_type", pullList);
        context.sendBroadcast(intent);
    }

    /**
     * 发送广播，携带消息数
     */
    public static void sendNumRequest(Context context, int num)
    {
        if (context == null)
        {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String action = intent.getAction();
        // Intents with any other action are ignored.
        if ((APP.getPackageName() + "pull_msgcenter_num").equals(action))
        {

            // Checking that "num" is present comes first, so an intent that carries both num and
            // url is treated as a count update.
            if (intent.hasExtra("num"))
            {
                intent.getIntExtra("num", 0);
                MsgCenterManager.getInstance().notifyMsgCenterUpdate();

            }
            else
            {
                String url = intent.getStringExtra("url");
                String pullList = intent.getStringExtra("module_type");
                // An empty or missing url falls back to the default message-count endpoint with
                // the HasNew query appended.
                if (TextUtils.isEmpty(url))
                {
                    url = URL.URL_GET_MSG_NUM_NEW + "?ca=ClientApi_Message.HasNew";
                }
                if (TextUtils.isEmpty(pullList))
                {
                    // An empty or missing module list defaults to the two modules "remind,common".
                    pullList = "remind,common";
                }
                MsgCenterManager.getInstance().requestGroupMsg(url, pullList);
            }
        }
    }
}
