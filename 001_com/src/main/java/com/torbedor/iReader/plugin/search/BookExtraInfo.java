/*
 * Carries a book's id, name, publisher, category and author string across process or component
 * boundaries as a Parcelable. writeToParcel and the Parcel constructor form a matched pair, and
 * CREATOR is the entry the platform uses to rebuild instances from a Parcel.
 */
package com.torbedor.iReader.plugin.search;

import android.os.Parcel;
import android.os.Parcelable;

public class BookExtraInfo implements Parcelable {

    public int bookId;
    public String bookName;
    public int publisherId;
    public String publisher;
    public int categoryId;
    public String categoryName;
    /**
     * Kept as a plain string; nothing in this class parses it.
     */
    public String authorJson;

    public BookExtraInfo(int bookId, String bookName, int publisherId, String publisher,
                         int categoryId, String categoryName,
                         String authorJson) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.publisherId = publisherId;
        this.publisher = publisher;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.authorJson = authorJson;

    }

    public BookExtraInfo(Parcel source) {
        // Reads fields in exactly the order writeToParcel writes them (int, string, int, string,
        // int, string, string); reordering or adding a field on only one side shifts every later
        // read and corrupts the rebuilt object.
        bookId = source.readInt();
        bookName = source.readString();
        publisherId = source.readInt();
        publisher = source.readString();
        categoryId = source.readInt();
        categoryName = source.readString();
        authorJson = source.readString();
    }

    /**
     * Required by Parcelable; the platform looks it up by this exact name and type.
     */
    public static final Parcelable.Creator<BookExtraInfo> CREATOR = new Creator<BookExtraInfo>() {
        @Override
        public BookExtraInfo[] newArray(int size) {
            return new BookExtraInfo[size];
        }

        @Override
        public BookExtraInfo createFromParcel(Parcel source) {
            return new BookExtraInfo(source);
        }
    };

    @Override
    public int describeContents() {
        // 0 means no special content such as file descriptors is written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeInt(publisherId);
        dest.writeString(publisher);
        dest.writeInt(categoryId);
        dest.writeString(categoryName);
        dest.writeString(authorJson);
    }
}
