/*
 * Models an idea posted by another user, built from a JSON object by parse and read through the
 * IdeaItem getters. parse fills its own fields and inherited ones such as topic_id, liked and
 * level. It then copies the like, author, VIP and level values into the nested AvatarFrame, which
 * toJson and its own parse turn into and back from a separate JSON form. Several getters return
 * fixed values for this kind of idea.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.IdeaItem;

public class OthersIdea extends IdeaItem {

    /**
     * parse does not set checked, remarkFormat, bookId, chapterId, groupId, extraCount or
     * extraIndex, so they keep their defaults until set directly.
     */
    public boolean checked;
    public String remark;
    public Spanned remarkFormat;
    public int bookId;
    public int chapterId;
    public double groupId;
    public String nickName;
    public String userId;
    public String unique;
    public String userIcon;
    public int floor;
    public int extraCount;
    public int extraIndex;
    public AvatarFrame avatarFrame = new AvatarFrame();

    public static OthersIdea parse(String text) throws JSONException {
        // Only text that is not a valid JSON object throws JSONException. Missing keys fall back
        // to the opt defaults: an empty string for text and 0 for numbers.
        JSONObject jObject = new JSONObject(text);
        OthersIdea idea = new OthersIdea();
        idea.topic_id = jObject.optString("topic_id");
        idea.remark = jObject.optString("content");
        idea.nickName = jObject.optString("nick_name");
        idea.userId = jObject.optString("user");
        idea.circle_id = jObject.optString("circle_id");
        idea.unique = jObject.optString("uniq_check");
        idea.userIcon = jObject.optString("avatar");
        idea.floor = jObject.optInt("floor");
        idea.likeNum = jObject.optInt("like_num");
        // A flag is true only when its value is the number 1. So "liked": 1 gives true, while 0, 2
        // or a missing key give false.
        idea.liked = jObject.optInt("liked") == 1;
        idea.isAuthor = jObject.optInt("is_author") == 1;
        // optJSONObject yields null when the key is missing or is not an object, and the frame URL
        // then stays at its initial empty string.
        JSONObject avatarFrame = jObject.optJSONObject("avatarFrame");
        if (avatarFrame != null) {
            idea.avatarFrame.url = avatarFrame.optString("icon");
        }
        JSONObject userInfo = jObject.optJSONObject("user_info");
        if (userInfo != null) {
            idea.is_vip = userInfo.optInt("is_vip") == 1;
            idea.level = userInfo.optInt("level");
        }
        // These copies must come after the user_info block, because is_vip and level are final
        // only once it has run. For example, is_vip 1 there ends up as avatarFrame.isVip true.
        idea.avatarFrame.liked = idea.liked;
        idea.avatarFrame.likeNum = idea.likeNum;
        idea.avatarFrame.isAuthor = idea.isAuthor;
        idea.avatarFrame.isVip = idea.is_vip;
        idea.avatarFrame.level = idea.level;
        return idea;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public double getGroupId() {
        return groupId;
    }

    @Override
    public String getId() {
        return topic_id;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getUserAvatarUrl() {
        // Returns the frame icon URL taken from the avatarFrame object, not the value of the
        // avatar key that getUserIcon returns.
        return avatarFrame.url;
    }

    @Override
    public String getUserIcon() {
        return userIcon;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public long getIdeaTime() {
        // The fixed answers are time and type 0, an empty summary, isOrthersIdea true, and
        // isPercent and isPrivate false.
        return 0;
    }

    @Override
    public int getIdeaType() {
        return 0;
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public boolean isOrthersIdea() {
        return true;
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    /**
     * A non-static inner class, so each instance belongs to an OthersIdea and its parse reaches
     * that idea's avatarFrame field.
     */
    public class AvatarFrame {
        public int likeNum;
        public boolean liked, isAuthor;
        public boolean isVip;
        public int level;
        public String url = "";
        public static final String AVATAR_FRAME_URL = "avatarFrameUrl";

        /**
         * The URL is written under AVATAR_FRAME_URL, not the "icon" key OthersIdea.parse reads, and the flags
         * are written as JSON booleans. This class's parse reads these same keys back.
         */
        public String toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(AVATAR_FRAME_URL, url);
                jsonObject.put("like_num", likeNum);
                jsonObject.put("liked", liked);
                jsonObject.put("is_author", isAuthor);
                jsonObject.put("is_vip", isVip);
                jsonObject.put("level", level);
                return jsonObject.toString();
            } catch (JSONException e) {
                LOG.e(e);
            }
            // Empty string on failure; parse treats an empty string as a reset.
            return "";
        }

        /**
         * Fills the owning idea's avatar frame from JSON; an empty input resets it.
         */
        public void parse(String json) {
            if (TextUtils.isEmpty(json)) {
                avatarFrame.url = "";
                avatarFrame.liked = false;
                avatarFrame.isAuthor = false;
                avatarFrame.likeNum = 0;
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                avatarFrame.url = jsonObject.optString(AVATAR_FRAME_URL, "");
                avatarFrame.liked = jsonObject.optBoolean("liked");
                avatarFrame.isAuthor = jsonObject.optBoolean("is_author");
                avatarFrame.likeNum = jsonObject.optInt("like_num");
                avatarFrame.isVip = jsonObject.optBoolean("is_vip");
                avatarFrame.level = jsonObject.optInt("level");
            } catch (JSONException e) {
                avatarFrame.url = "";
                LOG.e(e);
            }
        }
    }
}
