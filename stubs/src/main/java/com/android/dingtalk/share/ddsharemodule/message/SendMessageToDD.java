// Stand-in for the DingTalk share SDK send request/response (ddsharemodule.message.SendMessageToDD).
package com.android.dingtalk.share.ddsharemodule.message;

public final class SendMessageToDD {
    public static final int TYPE = 1;

    private SendMessageToDD() {
    }

    public static class Req extends BaseReq {
        public DDMediaMessage mMediaMessage;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return TYPE;
        }
    }
}
