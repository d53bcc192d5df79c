package com.torbedor.iReader.Plug.Search;

/** A local book as the host hands it to plugins that search the shelf. */
public class LocalSearchBookInfo {
    public long mID;
    public int mBookId;
    public int mType;
    public String mBookName;
    public String mBookAuth;
    public String mBookPath;
    public String mCoverPath;
    public int mDownloadStatus;
    public float mDownloadPercent;
}
