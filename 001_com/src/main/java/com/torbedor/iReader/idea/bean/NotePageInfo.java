/*
 * Carries paging data for a note list: the current page, page size, total pages and total records.
 * They are stored as four ints that can be parcelled, for example as WonderfulNoteInfo's pageInfo.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NotePageInfo implements Parcelable {

    /**
     * No field is derived from another; each setter stores whatever it is given, and nothing here
     * relates the current page to the total.
     */
    private int current_page;
    private int page_size;
    private int total_page;
    private int total_record;

    public NotePageInfo() {
    }

    public int getCurrentPage() {
        return current_page;
    }

    public int getPageSize() {
        return page_size;
    }

    public int getTotalPage() {
        return total_page;
    }

    public int getTotalRecord() {
        return total_record;
    }

    public void setCurrentPage(int current_page) {
        this.current_page = current_page;
    }

    public void setPageSize(int pageSize) {
        this.page_size = pageSize;
    }

    public void setTotalPage(int total_page) {
        this.total_page = total_page;
    }

    public void setTotalRecord(int total_record) {
        this.total_record = total_record;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four ints are written and read back in the same order: current page, page size,
        // total pages, total records. Since all are ints, a mismatch would swap values silently.
        dest.writeInt(this.current_page);
        dest.writeInt(this.page_size);
        dest.writeInt(this.total_page);
        dest.writeInt(this.total_record);
    }

    public NotePageInfo(Parcel in) {
        this.current_page = in.readInt();
        this.page_size = in.readInt();
        this.total_page = in.readInt();
        this.total_record = in.readInt();
    }

    public static final Creator<NotePageInfo> CREATOR = new Creator<NotePageInfo>() {
        @Override
        public NotePageInfo createFromParcel(Parcel source) {
            return new NotePageInfo(source);
        }

        @Override
        public NotePageInfo[] newArray(int size) {
            return new NotePageInfo[size];
        }
    };
}
