package com.torbedor.iReader.thirdAuthor;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.core.AuthResult;

/**
 * WeChat answers the login request of ZYAuthorActivity through WXEntryActivity; the answer goes to
 * the callbacks waiting in ThirdAuthorUtil.
 */
public class WxAuthorHelper {

    /** Returns false when resp is no auth answer (then it is a share answer). */
    public static boolean handleAuthResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            return false;
        }
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
            AuthResult result = new AuthResult();
            result.accessToken = authResp.code;
            ThirdAuthorUtil.notifySuccess("weixin", result);
        } else if (authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ThirdAuthorUtil.notifyCancel("weixin");
        } else {
            ThirdAuthorUtil.notifyError("weixin", authResp.errStr);
        }
        return true;
    }
}
