/*
 * Base for cloud-shelf entries: subclasses supply the name and id, while pinyin defaults to empty
 * and time to zero.
 */
package app.core;

public abstract class CloudShelfItemBase {
    public boolean mIsInBookShelf; // 是否是书架书籍
    public boolean mSelect;

    public abstract String getBookName();

    public String getPinYin() {
        return "";
    }

    public abstract String getBookId();

    public long getTime() {
        return 0;
    }
}
