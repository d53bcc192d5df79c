/*
 * Holds a quoted passage and where it came from: book and chapter numbers, chapter name, summary
 * text and a make-time string. It is a Parcelable that ExtendInfo nests under its note field.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Quotation implements Parcelable {

    private int chapter;
    private int book;
    private String chapterName;
    private String summary;
    /**
     * makeTime is kept as a string exactly as set; nothing here parses or formats it.
     */
    private String makeTime;

    public Quotation() {
    }

    public int getBook() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getMakeTime() {
        return makeTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setMakeTime(String makeTime) {
        this.makeTime = makeTime;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Chapter is written before book, and Quotation(Parcel) reads in that same order. Since
        // both are ints, changing only one side would swap the two numbers without any error.
        dest.writeInt(this.chapter);
        dest.writeInt(this.book);
        dest.writeString(this.chapterName);
        dest.writeString(this.summary);
        dest.writeString(this.makeTime);
    }

    public Quotation(Parcel in) {
        this.chapter = in.readInt();
        this.book = in.readInt();
        // The three strings may be null, and each comes back as null.
        this.chapterName = in.readString();
        this.summary = in.readString();
        this.makeTime = in.readString();
    }

    public static final Creator<Quotation> CREATOR = new Creator<Quotation>() {
        @Override
        public Quotation createFromParcel(Parcel source) {
            return new Quotation(source);
        }

        @Override
        public Quotation[] newArray(int size) {
            return new Quotation[size];
        }
    };
}
