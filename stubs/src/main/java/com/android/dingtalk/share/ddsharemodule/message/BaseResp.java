// Stand-in for the DingTalk share SDK response base (ddsharemodule.message.BaseResp).
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseResp {
    public int mErrCode;
    public String mErrStr;

    public abstract int getType();
}
