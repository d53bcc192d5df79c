package com.torbedor.iReader.voice.entity;

/**
 * An audio album as the old version stored it (read back from its JSON file): the album, its
 * chapter count, its first free chapters and the space its downloads take.
 */
public class MediaBookItem {
    public int mBookId;
    public String mBookName;
    public String mAuthor;
    public String mPlayer;
    public String mPicUrl;
    public int mChapterCount;
    public int mFreeChapterNum;
    public int count;
    public long storageSpace;
}
