package com.torbedor.iReader.voice.entity;

import com.alibaba.fastjson.annotation.JSONField;

/** The answer of the voice fee check: the play/download right of the chapters, or the order to place (status 3). */
public class ClubFeeBean {
    @JSONField(name = "status")
    public int mStatus;
    public String isPreview;
    public String preAudioUrl;
    public int audioDuration;
    public int preAudioDuration;
    @JSONField(name = "downloadInfo")
    public DownLoadInfo mDownloadInfo;
    @JSONField(name = "orderInfo")
    public OrderInfo mOrderInfo;

    public static class DownLoadInfo {
        @JSONField(name = "url")
        public String mDownloadUrl;
        @JSONField(name = "token")
        public String mToken;
        @JSONField(name = "tokenType")
        public String mType;
        @JSONField(name = "quality")
        public int isHighQuality;
        @JSONField(name = "vipCode")
        public String mVipCode;
        @JSONField(name = "drmStatus")
        public int mDrmStatus;
    }

    public static class OrderInfo {
        @JSONField(name = "url")
        public String mUrl;
    }
}
