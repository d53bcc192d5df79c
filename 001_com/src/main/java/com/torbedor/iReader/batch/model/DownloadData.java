/*
 * Base type for rows in the download lists. It holds a check status and a download status and
 * declares id, name and type accessors. The optional hooks default to doing nothing, returning
 * false, or returning an empty size string.
 */
package com.torbedor.iReader.batch.model;

public abstract class DownloadData<T> {
    /**
     * 0 is the starting state. CartoonDetailModel resets chapters to 0 when it loads them.
     */
    public int mCheckStatus = 0;//选择状态
    public int downloadStatus;

    public int getCheckedStatus() {
        return mCheckStatus;
    }

    public void setCheckStatus(int mCheckStatus) {
        this.mCheckStatus = mCheckStatus;
    }

    /**
     * The base version matches nothing. Subclasses that compare by position override it.
     */
    public boolean checkEquals(int pos, int selectCount) {
        return false;
    }

    public abstract boolean checkEquals(T other);

    public abstract boolean checkEquals(String bookTag, int chapterid);

    public abstract int getType();

    public abstract String getBookId();

    public abstract String getBookName();

    public abstract int getChapterId();

    public abstract String getChapterName();

    public void setNeedsDownload() {

    }

    public void setDownloaded() {

    }

    public String getFileSize() {
        return "";
    }

    public boolean isMaterialVipFree() {
        return false;
    }

    public void setAsset(boolean isAsset) {

    }

    public boolean isAsset() {
        return false;
    }
}
