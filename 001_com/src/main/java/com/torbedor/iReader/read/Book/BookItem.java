/*
 * Holds one bookshelf entry as public fields covering file, metadata, reading position, download,
 * cloud and shelf state, which other code reads and writes directly. The file-path constructor
 * derives a display name by stripping the directory, the extension and any 《》 quotation. The full
 * pinyin of the name is computed on first request and cached in mPinYinAll. toJson serialises the
 * whole object through JsonUtil.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.JsonUtil;

import java.util.Calendar;

/**
 * 书籍
 *
 */
public class BookItem {
    public long mID;
    public String mFile = null;
    public String mName = null;
    public String mAuthor = null;
    public String mPublisher = null;
    public String mTags = null;
    public String mCoverPath = null;
    public int mType;
    public String mReadSumary = null;
    public String mReadPosition = null;
    /**
     * Book_PDF stores a page index here and truncates it to int when reading it back.
     */
    public float mReadPercent;
    public float mReadOffsetX;
    public float mReadOffsetY;
    public int mReadZoom;
    public String mCharset;
    public long mReadTime;
    public boolean mIsUserDefCover;
    public String mPinYin;
    public int mReadTotalTime;
    public int mResourceId;
    public int mResourceVersion;

    public int mBookSrc;

    /**
     * 是否完结
     */
    public int mBookOverStatus;
    /**
     * 新章节数
     */
    public int mNewChapCount;

    /**
     * 最后一次阅读的书籍标题
     */
    public String mLastPageTitle;

    public String mPinYinAll;
    /**
     * 分类名字
     */
    public String mClass = "书架";
    public String mDRMToken;
    public String mResourceName;
    public int mAutoOrder;
    public String mLastUploadDate;
    /**
     * 下载状态
     */
    public int mDownStatus;
    public int mDownTotalSize;
    public String mDownUrl;
    public String mLastRestoreDate;
    public int mResourceType;
    public String mPicUrl;
    public String mISBN;
    public int mBookNoteNum = 0;
    public int mBookMarkNum = 0;
    public int mBookCloudStatus = 0;
    public int mShelfOrderWeight;// 书架顺序
    public boolean mShelfHide;// 隐藏
    public int mBookID;
    public boolean mIsDeleteable;
    public int mIsDeleted;
    public long mLastUpdateDate;
    public long mLastDate;

    public BookItem() {
    }

    public BookItem(String file) {
        // This constructor sets mID to -1, while the no-argument one leaves it at 0.
        mID = -1;
        setFileName(file);
    }

    /**
     * Only resource type 1 counts as a magazine.
     */
    public boolean isMagazine() {
        // 期刊书
        if (mResourceType == 1) {
            return true;
        }
        return false;
    }

    /**
     * 是不是漫画
     *
     */
    public boolean isCartoon() {
        // Only resource type 2 counts as a cartoon.
        if (mResourceType == 2) {
            return true;
        }
        return false;
    }

    public final void setLastDate() {
        Calendar calendar = Calendar.getInstance();
        // Stores the current wall-clock time in milliseconds.
        mLastDate = calendar.getTimeInMillis();
    }

    /**
     * 是否已完结
     *
     * @return 是否已完结
     */
    public boolean isEnd() {
        return mBookOverStatus == 1;
    }

    public String getPinYin() {
        // Always returns the empty string and does not read mPinYin; Book_PDF.getPinyinCode
        // returns this value.
        return "";
    }

    public String getPinYinALL() {
        try {
            // The lookup runs only while mPinYinAll is null or empty, and its result is cached for
            // later calls. If the lookup throws, the exception is swallowed and the old value,
            // possibly null, is returned.
            if (null == mPinYinAll || mPinYinAll.equals("")) {
                mPinYinAll = SearchLocalBookUtil.getPinYin(this.mName);
            }
        } catch (Exception e) {
        }
        return mPinYinAll;
    }

    /**
     * Example: "/sdcard/books/《三体》.txt" becomes "《三体》.txt" after the last '/', then "《三体》" after
     * cutting at the last '.', then "三体" via replaceBookTitle. A name like "a.b.txt" keeps "a.b".
     * A null file throws NullPointerException.
     */
    public void setFileName(String file) {
        mFile = file;
        int start = file.lastIndexOf('/');
        if ((-1 != start)) {
            mName = mFile.substring(start + 1, mFile.length());
        } else {
            mName = mFile;
        }
        int end = mName.lastIndexOf(".");
        if (-1 != end) {
            mName = mName.substring(0, end);
        }
        mName = replaceBookTitle(mName);
    }

    public String replaceBookTitle(String src) {
        // The title is taken between the first 《 and the last 》, so "abc《X》def" gives "X".
        int start = src.indexOf("《");
        int end = src.lastIndexOf("》");
        String title = null;
        // If either bracket is missing or 》 comes before 《, src is returned unchanged.
        if (start != -1 && end != -1 && start < end) {
            if (start + 1 <= src.length()) {
                title = src.substring(start + 1, end);
                return title;
            }
        }
        return src;
    }

    public String toJson() {
        return JsonUtil.toJsonString(this);
    }
}
