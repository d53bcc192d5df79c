package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;
import java.util.ArrayList;

import app.core.BookItemBase;

/** One book list as BookListDetailParser reads it: the list itself (info), its owner, counts, books and added books. */
public class BookListData implements Serializable {
    public Info info = new Info();
    public String updateTime;
    public String createTime;
    public int commentNum;
    public int favNum;
    public int likeNum;
    /** The list kind (server "type"); the edit screen shows its status line for 2. */
    public int type;
    public String userName;
    public String userNick;
    public int userLevel;
    public String avatar;
    public String likable;
    public String favoriteAble;
    public String status;
    public String tags;
    public ArrayList<BookItemBase> books;
    public ArrayList<BookItemBase> additionBooks;

    public static class Info implements Serializable {
        public String id;
        public String name;
        public String description;
        public int total;
        public int count;
        public String canAdd;
        public String isPublic;
        /** The number of added books (addition_books total). */
        public int bookCount;

        public int getTotalBookCount() {
            return total;
        }
    }
}
