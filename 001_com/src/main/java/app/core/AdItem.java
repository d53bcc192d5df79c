/*
 * Builds ad entries from JSON and decides whether one can be shown now. parse accepts an entry
 * only when it has a non-empty id and a photo object that PhotoInfo.parse turns into a non-null
 * PhotoInfo; it copies the other fields, which default when absent. isActive needs a valid photo
 * and a current server-or-phone time inside the start/end window. isPhotoReady and needsLoad
 * report the photo's load state.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

/**
 * 广告条目
 */
public class AdItem {
    public static final String KEY_ID = "id";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_LINK = "link";
    public static final String KEY_STYLE = "style";
    public static final String KEY_EXTEND = "extend";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_END_TIME = "endTime";
    public static final String KEY_SHOW_TIME = "showTime";

    public String adId;          // 广告ID
    public int weight;           // 权重
    public PhotoInfo photo;     // 图片信息
    public String link;          // 跳转链接
    public int style;            // 样式
    public int showTime;         // 展示时长
    /**
     * startTime and endTime are read with optLong, so a missing key becomes 0; a missing endTime
     * therefore closes the window at 0.
     */
    public long startTime ;          // 开始时间
    public long endTime ;            // 结束时间

    /**
     * 私有构造函数，实例由 parse 创建
     */
    private AdItem() {

    }

    /**
     * 解析 json 数据，并返回广告条目
     */
    public static AdItem parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            String id = json.optString(KEY_ID);
            // getJSONObject throws when photo is missing or not an object, and the catch below
            // turns that into a null result, as it does for any failure in PhotoInfo.parse.
            JSONObject myPhoto = json.getJSONObject(KEY_PHOTO);
            PhotoInfo photo = PhotoInfo.parse(myPhoto);

            // Both an id and a parsed photo are required; otherwise control falls through to the
            // final return null.
            if (!TextUtils.isEmpty(id)) {
                if (photo != null) {
                    AdItem ad = new AdItem();
                    ad.adId = id;
                    ad.photo = photo;

                    // Optional fields fall back to 0 or "" when absent.
                    ad.weight = json.optInt(KEY_WEIGHT);
                    ad.link = json.optString(KEY_LINK);
                    ad.style = json.optInt(KEY_STYLE);
                    ad.showTime = json.optInt(KEY_SHOW_TIME);
                    ad.startTime = json.optLong(KEY_START_TIME);
                    ad.endTime = json.optLong(KEY_END_TIME);

                    return ad;
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * 是否处于有效期内
     */
    public boolean isActive() {
        if (photo == null) {
            return false;
        }

        long currentTime = Util.getServerTimeOrPhoneTime();

        // Both bounds are inclusive: with startTime 100 and endTime 200, times 100 and 200 pass
        // and 201 fails.
        return photo.isValid() && (currentTime >= startTime && currentTime <= endTime);
    }

    public String getAdId() {
        return adId;
    }

    /** True while the photo still has to be downloaded. */
    public boolean needsLoad() {
        // A null photo counts as not ready, so it also reports that a load is needed.
        return !isPhotoReady();
    }

    /**
     * photo 是否就绪。
     */
    public boolean isPhotoReady() {
        return photo != null && photo.isReady();
    }
}
