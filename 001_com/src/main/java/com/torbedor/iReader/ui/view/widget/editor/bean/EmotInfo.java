/*
 * Holds one sticker of a sticker pack and parcels it. Pages are split by `row` and the pack is
 * tied back by `pack_id`; the write and read sequences must stay in lockstep.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/*************************************************************************
 * 描述： 单个表情
 *************************************************************************/

public class EmotInfo implements Parcelable {
	public int id;
	public String name;
	public int order;
	public String sticker_url;
	public int style;
	/**
	 * Line number of this sticker inside its pack. The pager starts a new line each time this
	 * value differs from the previous sticker's.
	 */
	public int row; 
	public String  sticker_str;
	public long updated_time;
	public int pack_id;
	public int valid;

	public EmotInfo() {
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeInt(order);
		parcel.writeString(sticker_url);
		parcel.writeInt(style);
		parcel.writeInt(row);
		parcel.writeString(sticker_str);
		parcel.writeLong(updated_time);
		parcel.writeInt(pack_id);
		parcel.writeInt(valid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<EmotInfo> CREATOR = new Creator<EmotInfo>() {
		public EmotInfo createFromParcel(Parcel in) {
			return new EmotInfo(in);
		}

		public EmotInfo[] newArray(int size) {
			return new EmotInfo[size];
		}
	};

	/**
	 * Mirrors writeToParcel field for field, including the single long (updated_time) between
	 * sticker_str and pack_id. A type mismatch here corrupts every following read.
	 */
	public EmotInfo(Parcel in) {
		id = in.readInt();
		name = in.readString();
		order = in.readInt();
		sticker_url = in.readString();
		style = in.readInt();
		row = in.readInt();
		sticker_str = in.readString();
		updated_time = in.readLong();
		pack_id = in.readInt();
		valid = in.readInt();
	}
}
