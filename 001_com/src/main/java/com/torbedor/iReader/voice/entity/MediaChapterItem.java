package com.torbedor.iReader.voice.entity;

/**
 * One chapter of an audio album as the old chapter list gives it (a cp element): sizes in bytes
 * per bit rate, duration in milliseconds.
 */
public class MediaChapterItem {
    public int mChapterId;
    public String mChapterName;
    public long mSize;
    public boolean mIsFree;
    public long size_32;
    public long size_128;
    public long acc_size_16;
    public long acc_size_64;
    private int mDuration;

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
