/*
 * Model of an activity, read from and written to JSON under fixed keys, with checks against the
 * current time and chapter. fromJson fills every field using opt defaults and keeps the object
 * only when an id is present, and toJson writes the same keys back. isStarted and isExpired treat
 * startTime and endTime as seconds. They convert them to milliseconds and compare them with server
 * time or phone time.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动模型，与JSON互相转换
 */
public class ReadingPendantInfo {

    private static final String KEY_ACT_TYPE = "act_type";
    private static final String KEY_END_TIME = "end_time";// 活动结束时间
    /**
     * fromJson uses this as the default id, so JSON without an id, or with id -1, yields null.
     */
    public static final long INVALID_ID = -1;// 无效id标识

    private static final String KEY_ID = "id";//id
    public long id; //活动id

    private static final String KEY_NAME = "name";//活动名称
    public String name ;
    public String actType ;

    private static final String KEY_START_TIME = "start_time";//活动开始时间
    public long startTime;

    public long endTime ;

    private static final String KEY_CHAPTER = "chapter";//活动章节
    public int chapter ;

    private static final String KEY_ICON = "icon";

    public String icon ;

    private static final String KEY_PIC = "pic"; // 图片
    public String picUrl;

    private static final String KEY_IMAGE_ICON = "imageIcon";
    public String imageIcon ;

    private static final String KEY_IMAGE_PIC = "imagePic";
    public String  imagePic ;

    private static final String KEY_LINK_URL = "link_url";

    public String linkUrl ;

    private static final String KEY_BOOK_ID = "book_id";
    public String bookId;

    private static final String KEY_IS_SHOW = "is_show";
    public boolean isShow ;
    public static final String TYPE_PENDANT = "pendant";
    public static final String TYPE_CLOSE_GIFT = "close_gift";
    public static final String TYPE_CLOSE_LINK = "close_link";

    public static ReadingPendantInfo fromJson(JSONObject json) {
        if (json != null) {
            ReadingPendantInfo info = new ReadingPendantInfo();
            info.id = json.optLong(KEY_ID,INVALID_ID);
            // optString gives an empty string for absent keys, so string fields are never null
            // after fromJson.
            info.name = json.optString(KEY_NAME);
            info.actType = json.optString(KEY_ACT_TYPE);
            // Missing times default to 0. A 0 endTime makes isExpired true at once, and a 0
            // startTime makes isStarted true.
            info.startTime = json.optLong(KEY_START_TIME);
            info.endTime = json.optLong(KEY_END_TIME);
            info.chapter = json.optInt(KEY_CHAPTER);
            info.icon = json.optString(KEY_ICON);
            info.picUrl = json.optString(KEY_PIC);
            info.imageIcon = json.optString(KEY_IMAGE_ICON);
            info.imagePic= json.optString(KEY_IMAGE_PIC);
            info.linkUrl = json.optString(KEY_LINK_URL);
            info.bookId = json.optString(KEY_BOOK_ID);
            info.isShow = json.optBoolean(KEY_IS_SHOW,false);
            if (info.id != INVALID_ID) {
                return info;
            }
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(KEY_ID, this.id);
            json.put(KEY_NAME, this.name);
            json.put(KEY_ACT_TYPE, this.actType);
            json.put(KEY_START_TIME, this.startTime);
            json.put(KEY_END_TIME, this.endTime);
            json.put(KEY_CHAPTER, this.chapter);
            json.put(KEY_ICON, this.icon);
            json.put(KEY_PIC, this.picUrl);
            json.put(KEY_IMAGE_ICON, this.imageIcon);
            json.put(KEY_IMAGE_PIC, this.imagePic);
            json.put(KEY_LINK_URL, this.linkUrl);
            json.put(KEY_BOOK_ID, this.bookId);
            json.put(KEY_IS_SHOW, isShow);
        } catch (JSONException e) {
            LOG.e(e);
            // A failed put gives a null result rather than a partly filled object.
            json = null;
        }
        return json;
    }

    public boolean isStarted() {
        return Util.getServerTimeOrPhoneTime() >= Util.convertTimeStampSecToMsec(startTime);
    }

    public boolean isChapterReached(int chapter) {
        // True when the given chapter is at or past the configured one: with chapter 5, reading
        // chapter 4 gives false and chapter 5 gives true.
        return chapter >= this.chapter;
    }

    public boolean isExpired() {
        return Util.getServerTimeOrPhoneTime() >= Util.convertTimeStampSecToMsec(endTime);
    }
}
