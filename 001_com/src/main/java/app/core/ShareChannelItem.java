/*
 * Data item for a share channel holding a type string, sort order, icon URL and display name, with
 * getEnum turning the type string into a ShareEnum.
 */
package app.core;

import com.torbedor.iReader.Platform.Share.ShareEnum;

public class ShareChannelItem {
    public String type;
    public int sort;
    public String iconUrl;
    public String name;

    /**
     * type must not be null, or equals throws. Matching is exact and case-sensitive, and
     * unknown names give NONE.
     */
    public ShareEnum getEnum() {
        ShareEnum shareEnum = ShareEnum.NONE;

        // Example: "weixin_friend" reaches only its own branch because matching is by full string,
        // not by prefix.
        if (type.equals("sina")) {
            shareEnum = ShareEnum.WEIBO;
        } else if (type.equals("weixin")) {
            shareEnum = ShareEnum.WEIXIN;
        } else if (type.equals("weixin_friend")) {
            shareEnum = ShareEnum.WEIXIN_FRIEND;
        } else if (type.equals("qq")) {
            shareEnum = ShareEnum.QQ;
        } else if (type.equals("qq_zone")) {
            shareEnum = ShareEnum.QQ_ZONE;
        } else if (type.equals("sms")) {
            shareEnum = ShareEnum.SMS;
        } else if (type.equals("alipay")) {
            shareEnum = ShareEnum.ALIPAY;
        } else if (type.equals("other")) {
            // "other" maps to OTHER, which differs from unrecognized strings, which keep NONE.
            shareEnum = ShareEnum.OTHER;
        }

        return shareEnum;
    }
}
