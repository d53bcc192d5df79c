/*
 * Maps the gift reply JSON onto plain public fields through fastjson's JSONField names. Missing
 * keys leave objects null and ints 0, so callers check each level before use.
 */
package com.torbedor.iReader.chapgift;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 章末礼物数据解析
 */
public class ChapGiftResponse {

    @JSONField(name = "code")
    public int code;
    @JSONField(name = "msg")
    public String message;
    @JSONField(name = "body")
    public ChapGiftBody body;

    public static class ChapGiftBody {

        @JSONField(name = "giftBox")
        public GiftBox giftBox;
        @JSONField(name = "receivedGift")
        public List<ReceivedGift> receivedGift;
    }

    public static class GiftBox {

        /**
         * Only the value 1 turns gifts on in isGiftSwitchOn.
         */
        @JSONField(name = "giftSwitch")
        public int giftSwitch;
        @JSONField(name = "sendGiftTitle")
        public String sendGiftTitle;
        /**
         * getChapterPatchItem uses only the first entry.
         */
        @JSONField(name = "authorInfo")
        public List<AuthorInfo> authorInfo;
    }

    public static class AuthorInfo {

        @JSONField(name = "authorId")
        public String authorId;
        /**
         * Among the author keys, only this one is in snake case.
         */
        @JSONField(name = "author_name")
        public String authorName;
        @JSONField(name = "authorIcon")
        public String authorIcon;
        @JSONField(name = "authorUrl")
        public String authorUrl;
    }

    public static class ReceivedGift {

        @JSONField(name = "gift_id")
        public int giftId;
        @JSONField(name = "gift_name")
        public String giftName;
        @JSONField(name = "arc")
        public int arc;
        /**
         * Values 1 to 3 pick the low, middle or high background; other values give no background
         * file name.
         */
        @JSONField(name = "comment_style")
        public int commentStyle;
        @JSONField(name = "default_comment")
        public String defaultComment;
        @JSONField(name = "image")
        public String image;
        /**
         * Shown as the sender when non-empty; otherwise user_name is used.
         */
        @JSONField(name = "user_nick")
        public String userNick;
        @JSONField(name = "user_name")
        public String userName;
    }
}
