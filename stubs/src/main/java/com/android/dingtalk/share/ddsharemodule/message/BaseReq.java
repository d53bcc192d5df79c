// Stand-in for the DingTalk share SDK request base (ddsharemodule.message.BaseReq).
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
    public abstract int getType();
}
