package app.core;

import com.torbedor.iReader.Platform.Share.ShareEnum;

public class ShareInfo3 {
    public String platform;
    public int shareType;
    public String url;
    public String content;

    /**
     * platform must not be null, or equals throws. Matching is exact and case-sensitive, and
     * unknown names give NONE.
     */
    public ShareEnum getEnum() {
        ShareEnum type = ShareEnum.NONE;

        if (platform.equals("sina")) {
            type = ShareEnum.WEIBO;
        } else if (platform.equals("weixin")) {
            type = ShareEnum.WEIXIN;
        } else if (platform.equals("weixin_friend")) {
            type = ShareEnum.WEIXIN_FRIEND;
        } else if (platform.equals("qq")) {
            type = ShareEnum.QQ;
        } else if (platform.equals("qq_zone")) {
            type = ShareEnum.QQ_ZONE;
        } else if (platform.equals("sms")) {
            type = ShareEnum.SMS;
        } else if (platform.equals("alipay")) {
            type = ShareEnum.ALIPAY;
        } else if (platform.equals("other")) {
            type = ShareEnum.OTHER;
        }

        return type;
    }
}
