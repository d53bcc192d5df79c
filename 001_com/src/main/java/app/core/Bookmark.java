/*
 * Plain data holder for one bookmark: a page index, an identity string for the book it belongs to,
 * and the time it was added, each read and written through its own getter and setter.
 */
package app.core;

public class Bookmark {
    private int pageIndex;
    private String bookidentity;
    private long addedTime;

    public long getAddedTime() {
        return addedTime;
    }

    public String getBookidentity() {
        return bookidentity;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public void setBookidentity(String bookidentity) {
        this.bookidentity = bookidentity;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

}
