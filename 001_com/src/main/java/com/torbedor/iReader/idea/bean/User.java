/*
 * Holds a note author's profile: name, nickname, avatar, avatar frame, level and VIP flag, as a
 * Parcelable nested in Note. nick and avatar are public fields as well as having getters, so they
 * can be changed without the setters.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    private String name;
    private boolean is_vip;
    /**
     * Kept as a single string; this class neither parses nor checks its contents.
     */
    private String avatarFrame;
    public String nick;
    public String avatar;
    private int level;

    public User() {

    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatarFrame() {
        return avatarFrame;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public boolean isVip() {
        return is_vip;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAvatarFrame(String avatarFrame) {
        this.avatarFrame = avatarFrame;
    }

    public void setIsVip(boolean is_vip) {
        this.is_vip = is_vip;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wire order is name, avatar, nick, level, VIP byte, avatar frame. User(Parcel) must
        // read in the same order, or the three leading strings would land in each other's fields.
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.nick);
        dest.writeInt(this.level);
        // The VIP flag is sent as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(this.is_vip ? (byte) 1 : (byte) 0);
        dest.writeString(this.avatarFrame);
    }

    public User(Parcel in) {
        this.name = in.readString();
        this.avatar = in.readString();
        this.nick = in.readString();
        this.level = in.readInt();
        this.is_vip = in.readByte() != 0;
        this.avatarFrame = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
