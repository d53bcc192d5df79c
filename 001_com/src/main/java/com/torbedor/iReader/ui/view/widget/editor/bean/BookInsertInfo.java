/*
 * Holds one book inserted into the editor (id, name, author and picture) and carries it across a
 * Parcel, writing and reading the fields in the same fixed order.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/*************************************************************************
 * 描述： 书籍插入信息
 *************************************************************************/

public class BookInsertInfo implements Parcelable {
	public int bookId;
	public String bookName;
	public String author;
	public String pic;

	public BookInsertInfo() {
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(bookId);
		parcel.writeString(bookName);
		parcel.writeString(author);
		parcel.writeString(pic);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BookInsertInfo> CREATOR = new Creator<BookInsertInfo>() {
		public BookInsertInfo createFromParcel(Parcel in) {
			return new BookInsertInfo(in);
		}

		public BookInsertInfo[] newArray(int size) {
			return new BookInsertInfo[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them: int id, then name, author and
	 * pic. Reordering either side shifts every later value.
	 */
	public BookInsertInfo(Parcel in) {
		bookId = in.readInt();
		bookName = in.readString();
		author = in.readString();
		pic = in.readString();
	}
}
