package com.torbedor.iReader.batch.model;

/** An album as the old version stored it (its "_book.info" JSON), read back for migration. */
public class ClubAlbumItem {
    public int mAlbumId;
    public String mAlbumName;
    public int mAudioMaxCount;
    public String mPicUrl;
    public String mPlayer;
    public String mCoverPic;
    public int count;
    public long storageSpace;
}
