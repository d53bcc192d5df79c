// Stand-in for the Alipay share SDK factory (com.alipay.share.sdk.openapi.APAPIFactory): no Alipay client here, so it reports "not installed".
package com.alipay.share.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public final class APAPIFactory {
    public static final int ERR_USER_CANCEL = -2;

    private APAPIFactory() {
    }

    public static IAPApi createZFBApi(Context context, String appId, boolean checkSignature) {
        return new IAPApi() {
            @Override
            public boolean isZFBAppInstalled() {
                return false;
            }

            @Override
            public boolean isZFBSupportAPI() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            /** Nothing was sent to Alipay, so no answer can arrive: the share counts as cancelled. */
            @Override
            public boolean handleIntent(Intent intent, IAPAPIEventHandler handler) {
                if (intent == null || handler == null) {
                    return false;
                }
                SendMessageToZFB.Resp resp = new SendMessageToZFB.Resp();
                resp.errCode = ERR_USER_CANCEL;
                resp.errStr = "Alipay is not installed";
                handler.onResp(resp);
                return true;
            }
        };
    }
}
