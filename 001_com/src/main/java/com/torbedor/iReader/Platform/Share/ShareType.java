package com.torbedor.iReader.Platform.Share;

/**
 * 想法分享view框和点评share view框区域的key
 */
public enum ShareType {
    /**
     * 想法分享
     */
    SHARE_TYPE_IDEA,

    /**
     * 点评分享
     */
    SHARE_TYPE_COMMENT
}
