/*
 * Holds one reading-pendant activity parsed from a server or cache JSON object, and writes it back
 * with the same keys so that fromJson and toJson round-trip through the cache file. The time
 * checks compare the server-or-phone clock with startTime and endTime after
 * Util.convertTimeStampSecToMsec. isChapterReached compares the reader's chapter with the chapter
 * threshold, and together these checks decide whether the activity may be shown.
 */
package app.pendant;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读挂件业务的领取数据
 */
public class PendantActivity {

    /**
     * fromJson and toJson share these JSON keys, so changing one changes the cache file format. An
     * entry written under the old key then comes back with a default value for that field on its
     * next read.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String ACT_TYPE = "act_type";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String CHAPTER = "chapter";
    public static final String ICON = "icon";
    public static final String PIC = "pic";
    public static final String IMAGE_ICON = "imageIcon";
    public static final String IMAGE_PIC = "imagePic";
    public static final String LINK_URL = "link_url";
    public static final String BOOK_ID = "book_id";
    public static final String IS_SHOW = "is_show";

    public static final String pendant = "pendant";//挂件
    public static final String close_gift = "close_gift";//礼包
    public static final String close_link = "close_link";//链接

    /**
     * Sentinel for a missing id: fromJson drops any object whose id key is absent or equals -1.
     */
    public final static long ACTIVITY_ID_INIT_VALUE = -1;

    /*当出现多个活动时，按它排，它越大越靠前*/
    public long activityId;
    public String name;
    public String actType;
    public long startTime;
    public long endTime;
    public int chapter;
    public String icon;
    public String pic;
    public String imageIcon;
    public String imagePic;
    public String linkUrl;
    public String bookId;
    public boolean isShow;

    public static PendantActivity fromJson(JSONObject json) {
        if (json != null) {
            PendantActivity data = new PendantActivity();
            // optLong falls back to -1 when id is absent, and the check below turns that into a
            // null result. The other opt calls give an empty string for missing text and 0 or
            // false for missing numbers and flags.
            data.activityId = json.optLong(ID, ACTIVITY_ID_INIT_VALUE);
            data.name = json.optString(NAME);
            data.actType = json.optString(ACT_TYPE);
            data.startTime = json.optLong(START_TIME);
            data.endTime = json.optLong(END_TIME);
            data.chapter = json.optInt(CHAPTER);
            data.icon = json.optString(ICON);
            data.pic = json.optString(PIC);
            data.imageIcon = json.optString(IMAGE_ICON);
            data.imagePic = json.optString(IMAGE_PIC);
            data.linkUrl = json.optString(LINK_URL);
            data.bookId = json.optString(BOOK_ID);
            data.isShow = json.optBoolean(IS_SHOW);

            if (data.activityId != ACTIVITY_ID_INIT_VALUE) {
                return data;
            }
        }

        return null;
    }

    /**
     * 活动是否已经结束
     *
     * @return true:已经结束
     */
    public boolean isEnded() {
        // The comparison includes the end instant, so an activity counts as ended from the moment
        // the current time reaches its converted endTime.
        return Util.getServerTimeOrPhoneTime() >= Util.convertTimeStampSecToMsec(endTime);
    }

    /**
     * 判断是否已开始
     *
     * @return true:已开始
     */
    public boolean isStarted() {
        return Util.getServerTimeOrPhoneTime() >= Util.convertTimeStampSecToMsec(startTime);
    }

    /**
     * The threshold is inclusive: with chapter 5, a reader on chapter 5 or later qualifies and one
     * on chapter 4 does not.
     */
    public boolean isChapterReached(int curChapter) {
        return curChapter >= chapter;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ID, activityId);
            json.put(NAME, name);
            json.put(ACT_TYPE, actType);
            json.put(START_TIME, startTime);
            json.put(END_TIME, endTime);
            json.put(CHAPTER, chapter);
            json.put(ICON, icon);
            json.put(PIC, pic);
            json.put(IMAGE_ICON, imageIcon);
            json.put(IMAGE_PIC, imagePic);
            json.put(LINK_URL, linkUrl);
            json.put(BOOK_ID, bookId);
            json.put(IS_SHOW, isShow);
        } catch (JSONException e) {
            LOG.e(e);
            // A failed put yields null instead of a partial object, and
            // PendantCache.saveActivities skips null results.
            json = null;
        }
        return json;
    }
}
