/*
 * Holds a user's profile and session fields, each string starting empty rather than null.
 * parseJson fills the profile fields from a JSON string; copyFrom copies profile and session
 * fields; copyBasic copies only identity and profile fields, leaving userId, sessionToken,
 * accountKey and extra as they were.
 */
package account.login;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class UserInfo {

    public int coin;
    public String userName = "";
    public String zyeId = "";
    public String nick = "";
    public String avatar = "";
    public String phone = "";
    public String wechat = "";
    public String qq = "";
    public String userId = "";
    public String sessionToken = "";
    public String channelId = "";
    public String platformId = "";
    public String accountKey = "";
    public String extra = "";

    public static final String KEY_NICK = "nick";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_BIND_PHONE = "bindPhone";
    public static final String KEY_BIND_WECHAT = "bindWechat";
    public static final String KEY_BIND_QQ = "bindQQ";
    public static final String KEY_AVATAR_FRAME = "avatarFrame";
    public static final String KEY_COIN = "coin";
    public String avatarFrame = "";

    /**
     * Updates the given object in place and returns it: absent keys become empty strings and coin
     * 0, and text that is not valid JSON is logged and leaves the object unchanged.
     */
    public static UserInfo parseJson(String jsonStr, UserInfo userInfo) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            userInfo.avatar = Util.convertAvatar(json.optString(KEY_AVATAR));
            userInfo.nick = json.optString(KEY_NICK);
            userInfo.phone = json.optString(KEY_BIND_PHONE);
            userInfo.qq = json.optString(KEY_BIND_QQ);
            userInfo.wechat = json.optString(KEY_BIND_WECHAT);
            userInfo.avatarFrame = json.optString(KEY_AVATAR_FRAME);
            userInfo.coin = json.optInt(KEY_COIN, 0);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return userInfo;
    }

    /**
     * A null source is ignored; channelId and platformId are not copied.
     */
    public void copyFrom(UserInfo other) {
        if (other == null) {
            return;
        }
        this.userId = other.userId;
        this.sessionToken = other.sessionToken;
        this.userName = other.userName;
        this.zyeId = other.zyeId;
        this.accountKey = other.accountKey;
        this.nick = other.nick;
        this.avatar = other.avatar;
        this.coin = other.coin;
        this.extra = other.extra;
        this.avatarFrame = other.avatarFrame;
        this.phone = other.phone;
        this.wechat = other.wechat;
        this.qq = other.qq;
    }

    /**
     * True only when both userName and zyeId are non-empty.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(this.userName) && !TextUtils.isEmpty(this.zyeId);
    }

    /**
     * Requires userId, sessionToken and accountKey all non-empty; a user with credentials may
     * still lack a session.
     */
    public boolean hasSession() {
        return !TextUtils.isEmpty(this.userId)
            && !TextUtils.isEmpty(this.sessionToken)
            && !TextUtils.isEmpty(this.accountKey);
    }

    /**
     * Null is ignored, as in copyFrom.
     */
    public void copyBasic(UserInfo other) {
        if (other == null) {
            return;
        }
        this.userName = other.userName;
        this.zyeId = other.zyeId;
        this.nick = other.nick;
        this.avatar = other.avatar;
        this.phone = other.phone;
        this.wechat = other.wechat;
        this.qq = other.qq;
        this.coin = other.coin;
        this.avatarFrame = other.avatarFrame;
    }
}
