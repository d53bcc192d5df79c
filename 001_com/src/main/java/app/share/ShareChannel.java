/*
 * Holds one sharing channel from the open platform (name, index, icon URL, extra text) and maps
 * its name to the ShareEnum used for sharing.
 */
package app.share;

import com.torbedor.iReader.Platform.Share.ShareEnum;

/**
 * 开放平台交互渠道
 */
public class ShareChannel {

    /**
     * 渠道名称 sms:短信 sina:新浪微博 qq:QQ weixin:微信好友 alipay 支付宝 other 系统选择器
     */
    public String channelName;

    /**
     * 渠道索引
     */
    public int index;

    public String imageUrl;// 网络图标url

    public String text; // 额外文案

    // 默认值为ShareEnum.NONE
    public ShareEnum getShareEnum() {
        ShareEnum enum1;
        enum1 = ShareEnum.NONE;
        // Matching is exact and case-sensitive, so a name not listed, such as "Sina", returns
        // NONE. A null channelName throws NullPointerException.
        if (channelName.equals("sina")) {
            enum1 = ShareEnum.WEIBO;
        } else if (channelName.equals("weixin")) {
            enum1 = ShareEnum.WEIXIN;
        } else if (channelName.equals("weixin_friend")) {
            enum1 = ShareEnum.WEIXIN_FRIEND;
        } else if (channelName.equals("qq")) {
            enum1 = ShareEnum.QQ;
        } else if (channelName.equals("qq_zone")) {
            enum1 = ShareEnum.QQ_ZONE;
        } else if (channelName.equals("sms")) {
            enum1 = ShareEnum.SMS;
        } else if (channelName.equals("alipay")) {
            enum1 = ShareEnum.ALIPAY;
        } else if (channelName.equals("other")) {
            enum1 = ShareEnum.OTHER;
        }
        return enum1;
    }

}
