/*
 * Turns an avatar frame JSON string into a ThrottleState and builds the cache key under which the
 * current user's frame info is kept.
 */
package app.core;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * 头像框信息工具
 */
public class AvatarFrameUtil {

    public static final String KEY = "avatarFrameInfo";

    /**
     * 解析头像框信息
     */
    public static ThrottleState parseAvatarFrame(String str) {
        ThrottleState bean = null;
        try {
            JSONObject jsonObject = new JSONObject(str);
            bean = new ThrottleState();
            bean.blockedUntil = jsonObject.optLong("deadline");
            bean.avatarId = jsonObject.optString("avatarId");
            // blocked is true only when isFree is exactly 1; a missing key or any other value
            // gives false.
            bean.blocked = jsonObject.optInt("isFree", 0) == 1;
            bean.frameUrl = jsonObject.optString("avatarIcon");
        } catch (Exception e) {
            // Malformed input leaves bean null, so the caller gets null rather than a partly
            // filled object.
            LOG.e(e);
        }
        return bean;
    }

    public static String buildCacheKey() {
        // Joins KEY, the user id and the package name's hash code into one string.
        return KEY + Account.getInstance().getUserID() + APP.getPackageName().hashCode();
    }

}
