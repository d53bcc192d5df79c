// Stand-in for the DingTalk share SDK factory (ddsharemodule.DDShareApiFactory): no DingTalk client here, so it reports "not installed".
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public final class DDShareApiFactory {
    public static final int ERR_USER_CANCEL = -2;

    private DDShareApiFactory() {
    }

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new IDDShareApi() {
            @Override
            public boolean isDDAppInstalled() {
                return false;
            }

            @Override
            public boolean isDDSupportAPI() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            /** Nothing was sent to DingTalk, so no answer can arrive: the share counts as cancelled. */
            @Override
            public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
                if (intent == null || handler == null) {
                    return false;
                }
                SendMessageToDD.Resp resp = new SendMessageToDD.Resp();
                resp.mErrCode = ERR_USER_CANCEL;
                resp.mErrStr = "DingTalk is not installed";
                handler.onResp(resp);
                return true;
            }
        };
    }
}
