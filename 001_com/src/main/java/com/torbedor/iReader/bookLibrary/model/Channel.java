/*
 * Parcelable model of one channel entry with id, name, link, flags and ordering values. Equality
 * and hash use only id, so contains, remove and retainAll on channel lists match channels by id
 * whatever their other fields hold. Parceling writes and reads the fields in one fixed order, and
 * mFragmentClient is not parceled.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.ui.fragment.base.FragmentClient;

public class Channel implements Parcelable, Cloneable {

    public static final String PREFERENCE = "preferenceKey";
    public static final String ISNATIVE = "isNative";
    public static final String URL = "url";
    public static final String SORT_INDEX = "sortIndex";
    public static final String ID = "id";
    public static final String IS_EDIT = "isEdit";
    public static final String SHOW_NEW_ICON = "showNewIcon";
    public static final String NAME = "name";

    public String id;
    public String name;
    public String url; // 带http链接
    public boolean isEditable;// 是否可编辑
    public int sortIndex;// 默认排序
    public boolean showNewIcon;// 是否带“新”字样
    public boolean isNative;
    public int preference;// 首选项
    /**
     * Runtime fragment holder; it is not parceled, and clone copies the reference, so a clone
     * shares it with the original.
     */
    public FragmentClient mFragmentClient;

    public Channel() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Channel) {
            Channel channel = (Channel) obj;
            return channel.id.equals(id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }

        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (showNewIcon ? 1 : 0));
        dest.writeInt(sortIndex);
        dest.writeInt(preference);
        dest.writeInt(isNative ? 1 : 0);
    }

    public Channel(Parcel source) {
        id = source.readString();
        name = source.readString();
        url = source.readString();
        isEditable = source.readByte() != 0;
        showNewIcon = source.readByte() != 0;
        sortIndex = source.readInt();
        preference = source.readInt();
        // isNative comes back as an int compared to 1, matching how writeToParcel stores it.
        isNative = source.readInt() == 1;
    }

}
