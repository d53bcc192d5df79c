/*
 * Keeps, in a static array, the comma-split "preferences" string of the JSON last passed to
 * update.
 */
package app.core;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 用户偏好缓存
 *
 * <p>在内存中缓存用户偏好列表。
 */
public class UserPrefsCache {
    /**
     * 用户偏好标识
     */
    public static final String PREFS_NAME = "iReader_user_prefs";
    
    /**
     * 用户偏好变更标识
     */
    public static final String CHANGE_ACTION = PREFS_NAME + "_change";
    
    /**
     * 偏好列表缓存
     */
    public static String[] preferenceList;

    /**
     * 更新偏好列表
     *
     * @param jsonObject 包含偏好信息的 JSON 对象
     */
    public static void update(JSONObject jsonObject) {
        // A null argument throws inside the try, is swallowed by the catch and leaves the cache
        // unchanged.
        try {
            String[] newList = jsonObject.optString("preferences", "").split(",");
            // A missing key gives a one-element array holding "". With equal lengths both arrays
            // are sorted in place, so the cache ends up sorted. For example, "b,a" followed by
            // "a,b" leaves [a, b].
            if (preferenceList != null && (newList == null || preferenceList.length == newList.length)) {
                Arrays.sort(newList);
                Arrays.sort(preferenceList);
                if (!Arrays.equals(newList, preferenceList)) {
                    preferenceList = newList;
                }
            } else {
                preferenceList = newList;
            }
        } catch (Throwable e) {
        }
    }
}
