package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.SDCARD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import app.core.Pair3;

public class DBAdapter extends AbsDBAdapter {
    private static int idIndex = -1;

    private static int cachedCount = -1;

    private static int bookIdIndex2 = -1;

    private static int cachedShelfOrder = -1;

    private static int cachedBookOrder = -1;

    private static DBAdapter instance = null;

    /**
     * One column of a CREATE TABLE statement. The name and type are pasted into the SQL verbatim,
     * so the type may carry constraints such as UNIQUE.
     */
    public static class ColumnDef {
        public String name;
        public String type;

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Builds a new BookItem from the cursor's current row. Every key must match a column name in
     * getSQLCreateBookList exactly, including the spelling "pubisher". The flag columns count as
     * true only when greater than zero.
     */
    private static BookItem readBookItem(Cursor cursor) {
        BookItem book = new BookItem();
        int index;
        book.mID = cursor.getInt(cursor.getColumnIndex("id"));
        book.mName = cursor.getString(cursor.getColumnIndex("name"));
        book.mFile = cursor.getString(cursor.getColumnIndex("path"));
        book.mType = cursor.getInt(cursor.getColumnIndex("type"));
        book.mCoverPath = cursor.getString(cursor.getColumnIndex("coverpath"));
        index = cursor.getInt(cursor.getColumnIndex("coverusedef"));
        book.mIsUserDefCover = index > 0;
        book.mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        book.mPinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
        book.mReadPosition = cursor.getString(cursor.getColumnIndex("readposition"));
        book.mReadPercent = cursor.getFloat(cursor.getColumnIndex("readpercent"));
        book.mReadSumary = cursor.getString((cursor.getColumnIndex("readsummary")));
        book.mReadTime = cursor.getLong(cursor.getColumnIndex("readlasttime"));
        book.mReadTotalTime = cursor.getInt((cursor.getColumnIndex("readtotaltime")));
        book.mReadZoom = cursor.getInt((cursor.getColumnIndex("readzoom")));
        book.mReadOffsetX = cursor.getFloat((cursor.getColumnIndex("readoffsetx")));
        book.mReadOffsetY = cursor.getFloat((cursor.getColumnIndex("readoffsety")));
        book.mAuthor = cursor.getString((cursor.getColumnIndex("author")));
        book.mISBN = cursor.getString((cursor.getColumnIndex("isbn")));
        book.mBookID = cursor.getInt((cursor.getColumnIndex("bookid")));
        book.mPublisher = cursor.getString((cursor.getColumnIndex("pubisher")));
        book.mDRMToken = cursor.getString((cursor.getColumnIndex("publishdate")));
        book.mClass = cursor.getString((cursor.getColumnIndex("class")));
        book.mTags = cursor.getString((cursor.getColumnIndex("tags")));
        book.mDownStatus = cursor.getInt(cursor.getColumnIndex("downstatus"));
        book.mDownTotalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
        book.mDownUrl = cursor.getString(cursor.getColumnIndex("downurl"));

        index = cursor.getInt(cursor.getColumnIndex("shelfcandel"));
        book.mIsDeleteable = index > 0;
        book.mShelfOrderWeight = cursor.getInt(cursor.getColumnIndex("shelfweight"));
        index = cursor.getInt(cursor.getColumnIndex("shelfhide"));
        book.mShelfHide = index > 0;
        book.mNewChapCount = cursor.getInt((cursor.getColumnIndex("newchapcount")));

        book.mAutoOrder = cursor.getInt((cursor.getColumnIndex("autoorder")));
        book.mBookOverStatus = cursor.getInt((cursor.getColumnIndex("bookstatus")));
        book.mLastUploadDate = cursor.getString((cursor.getColumnIndex("ext_txt1")));
        book.mLastRestoreDate = cursor.getString((cursor.getColumnIndex("ext_txt2")));

        book.mIsDeleted = cursor.getInt(cursor.getColumnIndex("isdeleted"));

        book.mBookSrc = cursor.getInt(cursor.getColumnIndex("ext_int1"));
        return book;
    }

    /**
     * Shelf order type 2 reorders by the class value in oldData. Every other type reorders the
     * single row with id newid.
     */
    private void updateShelfOrder(int shelfOrderType, long newid, String oldData, int weight) {
        if (shelfOrderType == 2) {
            updateShelfOrderByClass(oldData, weight);
        } else {
            updateShelfOrderById(newid, weight);
        }
    }

    // Removes the other shelf entries with the same book id whose files lie outside the storage directory
    private void deleteOtherBookCopies(long newid, int booked) {
        // Ids and book ids of zero or below mean nothing is known yet, so the method does nothing.
        if (newid <= 0 || booked <= 0) {
            return;
        }

        HashMap<Long, String> hashMap = new HashMap<>();

        String where = buildWhereClause("bookid= " + booked);
        String[] columnArgs = {"id", "bookid", "class", "path"};
        Cursor cursor = query("booklist", columnArgs, where, null, null, null, null);

        // Rows are collected into a map keyed by id, so each shelf entry is considered once. The
        // cursor is fully read and closed before any deleteBook call runs.
        while (cursor.moveToNext()) {
            long id = cursor.getInt(cursor.getColumnIndex("id"));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            hashMap.put(id, path);
        }

        cursor.close();

        // The row just written under newid must survive, so its id is taken out before the loop.
        // Every other row with the same bookid is a candidate for deletion.
        hashMap.remove(newid);

        Collection<String> collection = hashMap.values();
        for (String path : collection) {
            // Copies whose path starts with the storage directory are kept. Only copies elsewhere
            // are passed to deleteBook.
            if (path.startsWith(SDCARD.getStorageDir()))
                continue;
            deleteBook(path);
        }
    }

    /**
     * A null or empty path returns at once. Only paths ending in ".pdf" have their PDF bookmarks
     * and data removed; other files are left alone.
     */
    public static void deletePdfBook(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        } else {
            // Lowercased only for the extension test, so ".PDF" also matches. The original path is
            // still the one passed on.
            String lowercaseFilePath = path.toLowerCase();
            if (lowercaseFilePath.endsWith(".pdf")) {
                com.torbedor.iReader.PDF.ui.PdfBookManager.getInstance().deleteBookmarks(path);
                com.torbedor.iReader.PDF.ui.PdfBookManager.getInstance().deleteBookData(path);
            }
        }
    }

    /**
     * Maps a highlight to highlight table columns. bookid links the row to its booklist entry
     * through bookDbId.
     */
    private ContentValues buildHighLightValues(BookHighLight hl) {
        ContentValues cv = new ContentValues();
        cv.put("summary", hl.summary);
        cv.put("remark", hl.remark);
        cv.put("style", Long.valueOf(hl.style));
        cv.put("color", hl.color);
        cv.put("bookid", hl.bookDbId);
        cv.put("positionstart", hl.positionS);
        cv.put("positionend", hl.positionE);

        cv.put("positionstartL", hl.positionSL);
        cv.put("positionendL", hl.positionEL);

        // The key goes into the UNIQUE uniquecheck column of highlight, so inserting a second
        // highlight with the same key violates that constraint. Java evaluates this + from left to
        // right: numeric operands are added until a String operand turns the rest into
        // concatenation. Reordering or retyping these fields changes the key and stops it matching
        // keys already stored.
        cv.put("uniquecheck", hl.bookDbId + hl.positionS + hl.positionE);
        return cv;
    }

    /**
     * Overwrites fields of an existing item in place; any field not read here keeps its earlier
     * value. This set differs from readBookItem: ext_txt2 goes to mPicUrl and ext_txt3 is read,
     * while isdeleted and ext_txt1 are not touched.
     */
    private void fillBookItem(BookItem book, Cursor cursor) {
        int index;
        book.mID = cursor.getInt(cursor.getColumnIndex("id"));
        book.mName = cursor.getString(cursor.getColumnIndex("name"));
        book.mFile = cursor.getString(cursor.getColumnIndex("path"));
        book.mType = cursor.getInt(cursor.getColumnIndex("type"));
        book.mCoverPath = cursor.getString(cursor.getColumnIndex("coverpath"));
        index = cursor.getInt(cursor.getColumnIndex("coverusedef"));
        book.mIsUserDefCover = index > 0;
        book.mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        book.mPinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
        book.mReadPosition = cursor.getString(cursor.getColumnIndex("readposition"));
        book.mReadPercent = cursor.getFloat(cursor.getColumnIndex("readpercent"));
        book.mReadSumary = cursor.getString((cursor.getColumnIndex("readsummary")));
        book.mReadTime = cursor.getLong(cursor.getColumnIndex("readlasttime"));
        book.mReadTotalTime = cursor.getInt((cursor.getColumnIndex("readtotaltime")));
        book.mReadZoom = cursor.getInt((cursor.getColumnIndex("readzoom")));
        book.mReadOffsetX = cursor.getFloat((cursor.getColumnIndex("readoffsetx")));
        book.mReadOffsetY = cursor.getFloat((cursor.getColumnIndex("readoffsety")));
        book.mAuthor = cursor.getString((cursor.getColumnIndex("author")));
        book.mISBN = cursor.getString((cursor.getColumnIndex("isbn")));
        book.mBookID = cursor.getInt((cursor.getColumnIndex("bookid")));
        book.mPublisher = cursor.getString((cursor.getColumnIndex("pubisher")));
        book.mDRMToken = cursor.getString((cursor.getColumnIndex("publishdate")));
        book.mClass = cursor.getString((cursor.getColumnIndex("class")));
        book.mTags = cursor.getString((cursor.getColumnIndex("tags")));
        book.mDownStatus = cursor.getInt(cursor.getColumnIndex("downstatus"));
        book.mDownTotalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
        book.mDownUrl = cursor.getString(cursor.getColumnIndex("downurl"));

        index = cursor.getInt(cursor.getColumnIndex("shelfcandel"));
        book.mIsDeleteable = index > 0;
        book.mShelfOrderWeight = cursor.getInt(cursor.getColumnIndex("shelfweight"));
        index = cursor.getInt(cursor.getColumnIndex("shelfhide"));
        book.mShelfHide = index > 0;
        book.mNewChapCount = cursor.getInt((cursor.getColumnIndex("newchapcount")));

        book.mAutoOrder = cursor.getInt((cursor.getColumnIndex("autoorder")));
        book.mBookOverStatus = cursor.getInt((cursor.getColumnIndex("bookstatus")));
        book.mPinYinAll = cursor.getString((cursor.getColumnIndex("ext_txt3")));
        book.mBookSrc = cursor.getInt(cursor.getColumnIndex("ext_int1"));
        book.mPicUrl = cursor.getString(cursor.getColumnIndex("ext_txt2"));
    }

    private void putHistoryInfo(ContentValues cv, Pair3 data) {
        cv.put("info", data.info);
    }

    /**
     * Lazily created singleton shared by all callers.
     */
    public static DBAdapter getInstance() {
        if (instance == null) {
            synchronized (DBAdapter.class) {
                // Checked again under the lock, so two threads that both passed the first check
                // cannot each construct an instance.
                if (instance == null) {
                    instance = new DBAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Because of "if not exists", running this on a database where the table already exists does
     * nothing. Adding a column to this list therefore does not change existing installs' tables.
     */
    public static String getSQLCreateDownloadList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();
        obj.add(new ColumnDef("_id", "integer primary key autoincrement"));
        obj.add(new ColumnDef("type", "integer"));
        // A downloaded file's path can appear in only one download row.
        obj.add(new ColumnDef("path", "text UNIQUE"));
        obj.add(new ColumnDef("name", "text"));
        obj.add(new ColumnDef("url", "text"));
        obj.add(new ColumnDef("image_url", "text"));
        obj.add(new ColumnDef("file_size", "integer"));
        obj.add(new ColumnDef("status", "integer"));
        obj.add(new ColumnDef("size_str", "text"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("download");
        sb.append(" (");

        int size = obj.size();
        for (int i = 0; i < size; i++) {
            ColumnDef item = obj.get(i);
            if (item == null) {
                continue;
            }
            sb.append(item.name).append(" ").append(item.type);
            // A comma goes after every entry except the one at index size - 1, so the column list
            // has no trailing separator.
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    public static String getSQLCreateBookList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();

        obj.add(new ColumnDef("id", "integer primary key autoincrement"));
        // UNIQUE path allows at most one shelf row per file, so inserting a row with an existing
        // path violates the constraint.
        obj.add(new ColumnDef("path", "text UNIQUE"));
        obj.add(new ColumnDef("name", "text"));
        // Declared as text, yet readBookItem and fillBookItem read it with getInt, so the stored
        // values are expected to be numeric.
        obj.add(new ColumnDef("type", "text"));//书籍类型
        obj.add(new ColumnDef("coverpath", "text"));//封面路径
        obj.add(new ColumnDef("coverusedef", "integer"));//封面是否是用户自定义

        obj.add(new ColumnDef("charset", "text"));
        obj.add(new ColumnDef("pinyin", "text"));//拼音

        obj.add(new ColumnDef("readposition", "text"));//阅读位置
        obj.add(new ColumnDef("readpercent", "real"));//阅读百分比
        // Declared as text but read with getLong, so it must hold a numeric string.
        obj.add(new ColumnDef("readlasttime", "text"));//阅读最后时间
        obj.add(new ColumnDef("readtotaltime", "integer"));//阅读累计时间

        obj.add(new ColumnDef("readsummary", "text"));
        obj.add(new ColumnDef("readzoom", "integer"));
        // Declared as text but read with getFloat, as is readoffsety.
        obj.add(new ColumnDef("readoffsetx", "text"));
        obj.add(new ColumnDef("readoffsety", "text"));

        obj.add(new ColumnDef("author", "text"));
        obj.add(new ColumnDef("bookid", "integer"));
        obj.add(new ColumnDef("isbn", "text"));
        obj.add(new ColumnDef("pubisher", "text"));
        obj.add(new ColumnDef("publishdate", "text"));
        obj.add(new ColumnDef("class", "text"));
        obj.add(new ColumnDef("tags", "text"));
        obj.add(new ColumnDef("downurl", "text"));
        obj.add(new ColumnDef("downtotalsize", "integer"));
        obj.add(new ColumnDef("shelfweight", "integer"));
        obj.add(new ColumnDef("shelfcandel", "integer"));
        obj.add(new ColumnDef("shelfhide", "integer"));
        obj.add(new ColumnDef("downstatus", "integer"));
        obj.add(new ColumnDef("newchapcount", "integer"));
        obj.add(new ColumnDef("autoorder", "integer"));
        obj.add(new ColumnDef("bookstatus", "integer"));

        obj.add(new ColumnDef("isdeleted", "integer"));

        obj.add(new ColumnDef("ext_txt1", "text"));
        obj.add(new ColumnDef("ext_txt2", "text"));
        obj.add(new ColumnDef("ext_txt3", "text"));
        obj.add(new ColumnDef("ext_txt4", "text"));
        obj.add(new ColumnDef("ext_txt5", "text"));
        obj.add(new ColumnDef("ext_txt6", "text"));
        obj.add(new ColumnDef("ext_txt7", "text"));
        obj.add(new ColumnDef("ext_txt8", "text"));
        obj.add(new ColumnDef("ext_int1", "integer"));
        obj.add(new ColumnDef("ext_int2", "integer"));
        obj.add(new ColumnDef("ext_int3", "integer"));
        obj.add(new ColumnDef("ext_int4", "integer"));
        obj.add(new ColumnDef("ext_int5", "integer"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("booklist");
        sb.append(" (");

        int size = obj.size();
        for (int i = 0; i < size; i++) {
            ColumnDef item = obj.get(i);
            if (item == null) {
                continue;
            }
            sb.append(item.name).append(" ").append(item.type);
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    public static String getSQLCreateHighLightList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();

        obj.add(new ColumnDef("id", "integer primary key autoincrement"));
        obj.add(new ColumnDef("bookid", "integer"));
        // One highlight per uniquecheck key; see buildHighLightValues for how the key is formed.
        obj.add(new ColumnDef("uniquecheck", "text UNIQUE"));

        obj.add(new ColumnDef("summary", "text"));
        obj.add(new ColumnDef("remark", "text"));
        obj.add(new ColumnDef("style", "integer"));
        obj.add(new ColumnDef("color", "integer"));
        obj.add(new ColumnDef("positionstart", "text"));
        obj.add(new ColumnDef("positionend", "text"));

        obj.add(new ColumnDef("positionstartL", "integer"));
        obj.add(new ColumnDef("positionendL", "integer"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("highlight");
        sb.append(" (");

        int size = obj.size();
        for (int i = 0; i < size; i++) {
            ColumnDef item = obj.get(i);
            if (item == null) {
                continue;
            }
            sb.append(item.name).append(" ").append(item.type);
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }


    public static String getSQLCreateMarkList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();

        obj.add(new ColumnDef("id", "integer primary key autoincrement"));
        // marklist enforces the same one-row-per-uniquecheck rule as highlight.
        obj.add(new ColumnDef("uniquecheck", "text UNIQUE"));
        obj.add(new ColumnDef("markbookid", "integer"));
        obj.add(new ColumnDef("marksummary", "text"));
        obj.add(new ColumnDef("markposition", "text"));
        obj.add(new ColumnDef("markpercent", "text"));
        obj.add(new ColumnDef("markstyle", "integer"));
        obj.add(new ColumnDef("marktime", "text"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("marklist");
        sb.append(" (");

        int size = obj.size();
        for (int i = 0; i < size; i++) {
            ColumnDef item = obj.get(i);
            if (item == null) {
                continue;
            }
            sb.append(item.name).append(" ").append(item.type);
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * Produces "create table if not exists history (_id integer primary key autoincrement,info
     * text);". Each history row holds only one text value.
     */
    public static String getSQLCreateHistoryList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();
        obj.add(new ColumnDef("_id", "integer primary key autoincrement"));
        obj.add(new ColumnDef("info", "text"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("history");
        sb.append(" (");

        int size = obj.size();
        for (int i = 0; i < size; i++) {
            ColumnDef item = obj.get(i);
            if (item == null) {
                continue;
            }
            sb.append(item.name).append(" ").append(item.type);
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    public static String getSQLCreateBatchDownloadList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();
        obj.add(new ColumnDef("id", "integer primary key autoincrement"));
        obj.add(new ColumnDef("type", "integer"));
        obj.add(new ColumnDef("bookId", "integer"));
        obj.add(new ColumnDef("bookName", "text"));
        obj.add(new ColumnDef("chapterId", "integer"));
        obj.add(new ColumnDef("chapterName", "text"));
        obj.add(new ColumnDef("status", "integer"));
        obj.add(new ColumnDef("progress", "integer"));
        obj.add(new ColumnDef("mediaFilePath", "text"));
        obj.add(new ColumnDef("mediaUrl", "text"));
        obj.add(new ColumnDef("mediaToken", "text"));
        obj.add(new ColumnDef("tokenFilePath", "text"));
        obj.add(new ColumnDef("fileSize", "integer"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("batchdownload");
        sb.append(" (");

        int size = obj.size();
        for (int i = 0; i < size; i++) {
            ColumnDef item = obj.get(i);
            if (item == null) {
                continue;
            }
            sb.append(item.name).append(" ").append(item.type);
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    public static String getSQLCreateMagazine() {
        ArrayList<ColumnDef> obj = new ArrayList<>();
        // Without autoincrement this column is the SQLite rowid. A value is assigned only when the
        // insert supplies none, and ids freed by deletes may be reused.
        obj.add(new ColumnDef("book_list_id", "integer primary key"));
        obj.add(new ColumnDef("resource_id", "integer"));
        obj.add(new ColumnDef("resource_type", "integer"));
        obj.add(new ColumnDef("resource_version", "integer"));
        obj.add(new ColumnDef("resource_name", "text"));

        obj.add(new ColumnDef("item_ext_txt1", "text"));
        obj.add(new ColumnDef("item_ext_txt2", "text"));
        obj.add(new ColumnDef("item_ext_txt3", "text"));
        obj.add(new ColumnDef("item_ext_txt4", "text"));
        obj.add(new ColumnDef("item_ext_txt5", "text"));
        obj.add(new ColumnDef("item_ext_txt6", "text"));
        obj.add(new ColumnDef("item_ext_txt7", "text"));
        obj.add(new ColumnDef("item_ext_txt8", "text"));
        obj.add(new ColumnDef("item_ext_txt9", "text"));
        obj.add(new ColumnDef("item_ext_txt10", "text"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("book_ext");
        sb.append(" (");

        int size = obj.size();
        for (int i = 0; i < size; i++) {
            ColumnDef item = obj.get(i);
            if (item == null) {
                continue;
            }
            sb.append(item.name).append(" ").append(item.type);
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }


}
