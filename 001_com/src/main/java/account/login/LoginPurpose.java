package account.login;

/**
 * These values are sent as the "LauncherFor" extra. startBindPhoneLogin uses BIND_PHONE.
 */
public enum LoginPurpose {

    LOGIN,//登录
    CHANGE_PWD,//重设密码
    BIND_PHONE,//绑定手机号
    NEED_VERIFY,//验证登录
    NEED_BIND,   //需要绑定手机号
    CHANGE_PHONE_ORIGIN,//变更手机号第一步 验证老手机号短信
    CHANGE_PHONE_NEW; //变更手机号第二部 验证新手机号短信

}
