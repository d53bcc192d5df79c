// Stand-in for the DingTalk sign-in request/response (ddsharemodule.message.SendAuth).
package com.android.dingtalk.share.ddsharemodule.message;

public final class SendAuth {
    public static final int TYPE = 100;

    private SendAuth() {
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return TYPE;
        }
    }
}
