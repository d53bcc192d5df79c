/*
 * Wraps a BookItem for a selectable history list. Each getter reads straight from the wrapped item
 * and falls back to an empty string or 0 when the item itself is null, instead of throwing.
 */
package com.torbedor.iReader.setting.model;

import com.torbedor.iReader.read.Book.BookItem;

public class ReadHistoryItem {

    public boolean isSelect;                //是否选中
    private BookItem bookItem;              //原始数据

    public ReadHistoryItem(BookItem bookItem) {
        this.bookItem = bookItem;
        // Every new entry starts unselected.
        this.isSelect = false;
    }

    //获取对应字段值
    public String getBookId() {
        // String.valueOf turns the id into text whatever its field type.
        return bookItem != null ? String.valueOf(bookItem.mBookID) : "";
    }

    //获取对应字段值
    public String getBookName() {
        // The empty-string fallback covers only a null bookItem; a null mName inside a present
        // item is returned as null.
        return bookItem != null ? bookItem.mName : "";
    }

    //获取对应字段值
    public String getAuthor() {
        return bookItem != null ? bookItem.mAuthor : "";
    }

    //获取对应字段值
    public long getReadTime() {
        return bookItem != null ? bookItem.mReadTime : 0;
    }

    //获取对应字段值
    public String getCoverPath() {
        return bookItem != null ? bookItem.mCoverPath : "";
    }

    //获取对应字段值
    public String getPicUrl() {
        return bookItem != null ? bookItem.mPicUrl : "";
    }

    //获取对应字段值
    public BookItem getBookItem() {
        return bookItem;
    }

    //设置对应字段值
    public void setBookItem(BookItem bookItem) {
        // Accepts null, after which every getter returns its fallback value.
        this.bookItem = bookItem;
    }

}
