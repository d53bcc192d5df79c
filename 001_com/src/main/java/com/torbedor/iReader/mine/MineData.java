/*
 * Holds the data behind the "mine" tab as a serializable tree that MineDataLoader fills by handing
 * the response body to fastjson, with one nested object each for user info, VIP, account, voucher
 * and reading. Several URL fields start from the link constants declared here, so that link stands
 * when the parsed JSON has no such key. UserInfo also turns raw counts and second totals into
 * display labels capped at 999+.
 */
package com.torbedor.iReader.mine;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;

import java.io.Serializable;

/**
 * 我的tab数据承载类
 */
public class MineData implements Serializable {

    public final static String KEY_ME_RED_POINT = "me_red_point";

    /**
     * 充值链接。
     */
    public final static String URL_RECHARGE = PluginRely.URL_BASE_PHP + "/zytc/public/index.php?ca=Recharge.Index";

    /**
     * 点券流水链接。
     */
    public final static String URL_ACCOUNT = PluginRely.URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Assets";

    /**
     * 礼品及优惠券链接。
     */
    public final static String URL_LIPIN = PluginRely.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_GiftCenter.Index";

    /**
     * 个性化兴趣链接。
     */
    public final static String URL_PREFER = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Personality.Prefer";

    public UserInfo userInfo;
    public VIP vip;
    public Account account;
    public Voucher voucher;
    public Read read;

    /**
     * 用户信息。
     */
    public class UserInfo implements Serializable {
        public String avatar;
        public String nick;
        /**
         * Maps the JSON key named in the annotation onto this field during fastjson parsing.
         */
        @JSONField(name = "avatarFrame")
        public String avatarFrame;
        @JSONField(name = "coin")
        public int coin;
        public int commentNum;
        public String rank;
        public int myBook;
        public int status;
        public boolean isAuthor;
        public int readBook;
        public int todayMinute;// 今日阅读客户端时长（秒）
        public long totalHours;// 累计阅读客户端时长（秒）
        public int readCount;// 累计阅读的书籍数量
        public int roleType;
        public OpenData openData;
        public int topicNum;// 话题数量
        public int noteNum;
        public long readTime;

        public boolean isVip;
        public String readReportUrl;//阅读报告跳转url

        public class OpenData implements Serializable {

            public boolean isOpen;//是否开通
            public String url;
        }

        // 自定义累计阅读数量文案
        public String getShowReadCount() {
            // Counts above 999 collapse to a capped label: 1000 gives "999+本", while 42 gives
            // "42本".
            return readCount > 999 ? "999+" + "本" : readCount + "本";
        }

        // 自定义今日阅读时长文案
        public String getShowTodayMinute() {
            // todayMinute is read as seconds and rounded to the nearest minute, halves up: 90
            // gives 1.5, shown as 2分钟, and 29 gives 0.48, shown as 0分钟; more than 999 minutes
            // shows 999+分钟.
            int totalMinute = Math.round((float) todayMinute / 60);
            return totalMinute > 999 ? "999+" + "分钟" : totalMinute + "分钟";
        }

        // 自定义累计阅读时长文案
        public String getShowTotalReadTime() {
            final int minute = 60;
            // Minutes are rounded before the unit is chosen, so 3570 seconds gives 59.5, rounds to
            // 60 and falls into the hour branch rather than showing 59 or 60 minutes.
            int totalMin = Math.round((float) totalHours / minute);
            if (totalMin < 60) {
                return totalMin + "分钟";
            } else {
                // Hours are rounded again from the raw seconds: 3570 gives 0.99, shown as 1小时, and
                // 7200 gives 2小时; beyond 999 hours the label is capped at 999+小时.
                int totalHrs = Math.round((float) totalHours / (minute * minute));
                return totalHrs > 999 ? "999+" + "小时" : totalHrs + "小时";
            }
        }
    }

    /**
     * VIP中心
     */
    public class VIP implements Serializable {
        public String title;
        public String expireTime;
        /**
         * Default VIP link that stands when the parsed JSON carries no url for this object.
         */
        public String url = URL.URL_VIP_K12;
        @JSONField(name = "timestamp")
        public long timestamp;

    }

    /**
     * 账户设置。
     */
    public class Account implements Serializable {
        public String title;
        public int balance;                    // 点券金额.
        /**
         * Both links default to the constants above and are only replaced when the response
         * supplies its own values.
         */
        public String url = URL_ACCOUNT;      // 流水链接.
        public String rechargeUrl = URL_RECHARGE; // 充值链接.
        public int voucher; // 优惠券数量
    }

    /**
     * 礼品及优惠券。
     */
    public class Voucher implements Serializable {
        public String title;
        public String desc;                     // 描述文案.
        public String url = URL_LIPIN;         // 跳转链接.
        public boolean isShow;                  // 是否显示.
    }

    /**
     * 阅读时长
     */
    public class Read implements Serializable {
        public String title;
        public int readBook;
    }

}
