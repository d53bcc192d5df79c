/*
 * Abstract model of a user idea entry. Subclasses supply identity, author, timing, privacy,
 * remark, type and floor through abstract getters, while liked state, level, VIP flag, like count
 * and the topic and circle ids are public fields that callers set directly.
 */
package app.core;

import android.text.Spanned;

/**
 * 用户想法条目基类。
 * 定义用户想法的公共属性和抽象方法。
 */
public abstract class IdeaItem {
//作者标识
    public boolean isAuthor;
    public boolean liked;
    public String topic_id;
    public String circle_id;
    public int level;
    public boolean is_vip;
    public int likeNum;


    public abstract String getId();

    public abstract String getSummary();

    public abstract boolean isOrthersIdea();

    public abstract String getUserIcon();

    public abstract long getIdeaTime();

    public abstract boolean isPrivate();

    public abstract String getUserId();

    public abstract String getNickName();

    public abstract String getUnique();

    public abstract double getGroupId();

    public abstract int getIdeaType();

    public abstract String getRemark();

    public abstract Spanned getRemarkFormat();

    public abstract String getUserAvatarUrl();

    public abstract boolean isPercent();

    public abstract int getFloor();

    /**
     * Both concrete getters return the public fields as they stand, null until something sets
     * them.
     */
    public String getCycleId() {
        return circle_id;
    }
    public String getTopicId() {
        return topic_id;
    }
}
