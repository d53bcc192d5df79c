package account.login;

/**
 * 登录源头
 *
 */
public enum LoginSource {

    /**
     * These values are passed to LoginActivity as the "LauncherBy" extra. launchLoginActivity
     * omits the extra when the source is null.
     */
    Unknow,                //未知
    Person,                //我的
    ExitApp,               //退出app
    Cloud,                 //云书架
    QRCode,                //二维码
    JSAuthor,              //授权登录
    JSSwitchUser,          //切换账号登录
    OpenAuthor,            //开放授权登录
    AppLock,               //app锁登录
    OnlineShop,            //线上书城
    Welcome,               //欢迎页登录
    JSChangePwd,           //修改密码登录
    JSBindPhone,           //绑定手机号
    MESSAGE,               //消息通知登录
    SEAT,                  //坐席登录
    SEARCH,                //搜索登录
    ACCOUNTSAFE,           //账号安全
    SwitchUser,            //切换帐户
    RESETSOFTPSW,
    ORDER,                 //我的订单
    mLauncherBy,
    UserGift,              //福利礼包
    CloudSync,             //云书架同步
    MainTab;               //主tab登录

}
