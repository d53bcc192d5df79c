package com.torbedor.iReader.JNI.parser;

/** One entry of a book's catalog. */
public class ChapterItem {
    public String mName;
    public int mLevel;
    public int mWordCount;
    public boolean mMissing;
    protected int mId;

    public ChapterItem(String name) {
        mName = name;
    }

    public ChapterItem(String name, int id) {
        mName = name;
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
