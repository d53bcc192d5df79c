/*
 * Describes a sticker pack and parcels it. That covers its layout sizes, its row and column grid,
 * price and ownership flags, and the nested list of EmotInfo stickers. The pager reads `type`,
 * `row`, `col` and `sticker_info` to cut the pack into pages, and it rewrites `row` and `col` in
 * place. The pack list reads `icon`, `id` and `own` to draw the buy tag.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/*************************************************************************
 * 描述： 表情包信息
 *************************************************************************/

public class EmotPackInfo implements Parcelable {
    public int id;
    public String name;
    public String support_entrace;
    public int type;
    public String pack_url;
    public int show_width;
    public int show_height;
    public int edit_width;
    public int edit_height;
    /**
     * The page builder overwrites row and col with the values it computes, so after pagination
     * they hold the effective grid rather than the received one.
     */
    public int row;
    public int col;
    public int order;
    public String icon;
    public String desc1;
    public String desc2;
    public String base_price;
    public String amount;
    public int is_free;
    /**
     * Ownership flag. The pack list sets it to 1 after a purchase or copies it from refreshed pack
     * data.
     */
    public int own;
    public long updated_time;
    public List<EmotInfo> sticker_info;

    public EmotPackInfo() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(support_entrace);
        parcel.writeInt(type);
        parcel.writeString(pack_url);
        parcel.writeInt(show_width);
        parcel.writeInt(show_height);
        parcel.writeInt(edit_width);
        parcel.writeInt(edit_height);
        parcel.writeInt(row);
        parcel.writeInt(col);
        parcel.writeInt(order);
        parcel.writeString(icon);
        parcel.writeString(desc1);
        parcel.writeString(desc2);
        parcel.writeString(base_price);
        parcel.writeString(amount);
        parcel.writeInt(is_free);
        parcel.writeInt(own);
        // The sticker list goes out before updated_time, not in declaration order. The constructor
        // reads it at the same point. A null list is written as a -1 length and comes back as
        // null.
        parcel.writeTypedList(sticker_info);
        parcel.writeLong(updated_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmotPackInfo> CREATOR = new Creator<EmotPackInfo>() {
        public EmotPackInfo createFromParcel(Parcel in) {
            return new EmotPackInfo(in);
        }

        public EmotPackInfo[] newArray(int size) {
            return new EmotPackInfo[size];
        }
    };

    public EmotPackInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        support_entrace = in.readString();
        type = in.readInt();
        pack_url = in.readString();
        show_width = in.readInt();
        show_height = in.readInt();
        edit_width = in.readInt();
        edit_height = in.readInt();
        row = in.readInt();
        col = in.readInt();
        order = in.readInt();
        icon = in.readString();
        desc1 = in.readString();
        desc2 = in.readString();
        base_price = in.readString();
        amount = in.readString();
        is_free = in.readInt();
        own = in.readInt();
        // Rebuilds each sticker through EmotInfo.CREATOR, so EmotInfo's own parcel order must also
        // stay consistent.
        sticker_info = in.createTypedArrayList(EmotInfo.CREATOR);
        updated_time = in.readLong();
    }
}
