// Stand-in for the Alipay share SDK send request/response (com.alipay.share.sdk.openapi.SendMessageToZFB).
package com.alipay.share.sdk.openapi;

public final class SendMessageToZFB {
    private SendMessageToZFB() {
    }

    public static class Req extends BaseReq {
        public APMediaMessage message;
    }

    public static class Resp extends BaseResp {
    }
}
