package com.torbedor.iReader.batch.model;

/** One audio of an album's old chapter list, read back for migration. */
public class ClubAudioItem {
    public int mAudioId;
    public String mAudioName;
    public int mDuration;
    public boolean mIsFree;
    public long mSize;
}
