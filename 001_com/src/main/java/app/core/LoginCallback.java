/*
 * Callback for a login: onStart, and onResult with a success flag and a Bundle of extras; the
 * string constants are key names.
 */
package app.core;

import android.os.Bundle;

/**
 * 登录结果回调
 *
 */

public interface LoginCallback {

    String ERRMSG = "errmsg";
    String ERRNO = "errno";
    String BIND_PHONE = "bindPhone";
    String BIND_QQ = "bindQQ";
    String BIND_WECHAT = "bindWechat";
    // 头像地址
    String AVATAR = "avatar";
    // 昵称
    String NICK = "nick";


    void onStart();

    void onResult(boolean success, Bundle extras);
}
