package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;

import app.core.PushHelper;

public class PushMessageHandler extends UmengMessageHandler {
    private static PushMessageHandler instance = new PushMessageHandler();

    private PushMessageHandler() {
    }

    public static PushMessageHandler getInstance() {
        return instance;
    }

    @Override
    public void dealWithCustomMessage(final Context context, final UMessage msg) {
        LOG.I("UmengPushAgent", "dealWithCustomMessage：" + msg + " " + msg.text + " " + msg.title);
        Handler handlerThree = new Handler(Looper.getMainLooper());
        handlerThree.post(new Runnable() {
            @Override
            public void run() {
                // 仅当友盟为当前启用的推送平台时处理
                if (!SPHelper.getInstance().getString("EnablePlatformPush", "youmeng").equalsIgnoreCase("youmeng")) {
                    return;
                }
                PushHelper.handlePushMessage(msg.custom, msg.getRaw().toString());
            }
        });
    }


    @Override
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        LOG.I("UmengPushAgent", "dealWithNotificationMessage:" + msg + " " + msg.text + " " + msg.title);
        super.dealWithNotificationMessage(context, msg);
    }
}
