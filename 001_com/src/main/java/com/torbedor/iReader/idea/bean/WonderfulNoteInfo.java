/*
 * Bundles a page of notes, as a LinkedList of Note, with a rel string, a note count and paging
 * info, so the whole set can be passed as one Parcelable. noteCount is stored as given and is not
 * derived from the list size.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class WonderfulNoteInfo implements Parcelable {

    private String rel;
    private LinkedList<Note> list;
    private int noteCount;
    private NotePageInfo pageInfo;

    public WonderfulNoteInfo() {

    }

    public LinkedList<Note> getList() {
        return list;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public NotePageInfo getPageInfo() {
        return pageInfo;
    }

    public String getRel() {
        return rel;
    }

    public void setList(LinkedList<Note> list) {
        this.list = list;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public void setPageInfo(NotePageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each Note through its own Parcelable writing, and the reader needs
        // Note's class loader to rebuild them. The order list, rel, count, page info must match
        // the constructor.
        dest.writeList(this.list);
        dest.writeString(this.rel);
        dest.writeInt(this.noteCount);
        dest.writeParcelable(this.pageInfo, flags);
    }

    public WonderfulNoteInfo(Parcel in) {
        // A fresh list is created before readList, which adds into the list it is given, so
        // getList returns a list after unparcelling.
        this.list = new LinkedList<Note>();
        in.readList(this.list, Note.class.getClassLoader());
        this.rel = in.readString();
        this.noteCount = in.readInt();
        this.pageInfo = in.readParcelable(NotePageInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<WonderfulNoteInfo> CREATOR = new Parcelable.Creator<WonderfulNoteInfo>() {
        @Override
        public WonderfulNoteInfo createFromParcel(Parcel source) {
            return new WonderfulNoteInfo(source);
        }

        @Override
        public WonderfulNoteInfo[] newArray(int size) {
            return new WonderfulNoteInfo[size];
        }
    };
}
