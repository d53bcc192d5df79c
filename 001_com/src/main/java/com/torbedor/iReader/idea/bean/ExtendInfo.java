/*
 * Wraps one Quotation so it can travel inside a parcel, for example as the ext field of Note. Its
 * parcel holds only that nested Quotation, which may be null.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendInfo implements Parcelable {

    private Quotation note;

    public ExtendInfo() {
    }

    public Quotation getNote() {
        return note;
    }

    public void setNote(Quotation note) {
        this.note = note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.note, flags);
    }

    public ExtendInfo(Parcel in) {
        // Quotation's class loader lets readParcelable find Quotation's CREATOR; a null written by
        // writeToParcel comes back as null.
        this.note = in.readParcelable(Quotation.class.getClassLoader());
    }

    public static final Creator<ExtendInfo> CREATOR = new Creator<ExtendInfo>() {
        @Override
        public ExtendInfo createFromParcel(Parcel source) {
            return new ExtendInfo(source);
        }

        @Override
        public ExtendInfo[] newArray(int size) {
            return new ExtendInfo[size];
        }
    };
}
