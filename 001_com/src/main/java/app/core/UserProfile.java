/*
 * Holds one user's account and profile strings plus a coin count, with every string starting out
 * empty. parseFromJson fills the display fields from a JSON string. The two copy methods move
 * different sets of fields from another profile, and the has methods test which credentials are
 * non-empty.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class UserProfile {

    /**
     * JSON keys read by parseFromJson; bindPhone, bindWechat and bindQQ go into phone, wechat and
     * qq.
     */
    public static final String KEY_NICK = "nick";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_COIN = "coin";
    public static final String KEY_BIND_PHONE = "bindPhone";
    public static final String KEY_BIND_WECHAT = "bindWechat";
    public static final String KEY_BIND_QQ = "bindQQ";
    public static final String KEY_AVATAR_FRAME = "avatarFrame";

    public String userName = "";
    public String userId = "";
    public String nick = "";
    public String openId = "";
    public String avatar = "";
    public String phone = "";
    public String wechat = "";
    public String qq = "";
    public String sid = "";
    public String ticket = "";
    public String reserved1 = "";
    public String reserved2 = "";
    public String avatarFrame = "";
    public String extra = "";
    public int coin;
    public String userType = "";
    public String zyeid = "";
    public String kUser = "";
    public String kToken = "";
    public String token = "";



    public static UserProfile parseFromJson(String string, UserProfile userProfile) {
        JSONObject json;
        try {
            // On a parse failure the error is logged and the profile keeps whatever was set
            // before. Missing keys give empty strings and coin 0. The instance passed in is the
            // one returned.
            json = new JSONObject(string);
            userProfile.avatar = Util.convertAvatar(json.optString(KEY_AVATAR));
            userProfile.nick = json.optString(KEY_NICK);
            userProfile.phone = json.optString(KEY_BIND_PHONE);
            userProfile.qq = json.optString(KEY_BIND_QQ);
            userProfile.wechat = json.optString(KEY_BIND_WECHAT);
            userProfile.avatarFrame = json.optString(KEY_AVATAR_FRAME);
            userProfile.coin = json.optInt(KEY_COIN, 0);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return userProfile;
    }

    /**
     * Copies the display and key fields but not sid, ticket, openId or extra; a null source
     * changes nothing.
     */
    public void copyBasicFrom(UserProfile from) {
        if (from != null) {
            userId = from.userId;
            userName = from.userName;
            nick = from.nick;
            avatar = from.avatar;
            phone = from.phone;
            wechat = from.wechat;
            qq = from.qq;
            coin = from.coin;
            avatarFrame = from.avatarFrame;
            kUser = from.kUser;
            kToken = from.kToken;
        }
    }

    /**
     * Needs userName, kUser and kToken but not userId, unlike hasLogin; a profile filled only by
     * parseFromJson passes neither check.
     */
    public boolean hasFullLogin() {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(kUser) && !TextUtils.isEmpty(kToken);
    }

    public boolean hasLogin() {
        return !TextUtils.isEmpty(userId) &&
                !TextUtils.isEmpty(userName);
    }

    /**
     * Copies session and identity fields, including sid, ticket, openId and extra, but not
     * avatarFrame, kUser or kToken; a null source changes nothing.
     */
    public void copyFrom(UserProfile from) {
        if (from != null) {
            sid = from.sid;
            ticket = from.ticket;
            userId = from.userId;
            userName = from.userName;
            openId = from.openId;
            nick = from.nick;
            avatar = from.avatar;
            coin = from.coin;
            extra = from.extra;
            phone = from.phone;
            wechat = from.wechat;
            qq = from.qq;
        }
    }

    public boolean hasKeyToken() {
        return !TextUtils.isEmpty(kToken);
    }
}
