/*
 * Share targets that Share maps type strings and handler classes onto.
 */
package com.torbedor.iReader.Platform.Share;

public enum ShareEnum {
    WEIBO,
    QQ,
    QQ_ZONE,
    WEIXIN,
    WEIXIN_FRIEND,
    SMS,//短信
    ALIPAY,//支付宝
    OTHER,
    NOTE,
    NONE,
    NONE_GROUP,
    GROUP,
    POSTER,
    DING
}
