package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import java.util.HashMap;
import java.util.LinkedList;

import app.core.BookCoverInfo;
import app.core.BookDatabaseHelper;
import app.core.CartoonOpenMode;
import app.core.DownloadInfo2;
import app.core.IdeaManager2;
import app.core.Pair3;
import app.core.SignData;

public class DBAdapter extends AbsDBAdapter {
    private static int cachedCount = -1;
    private static int cachedShelfOrder = -1;
    private static int cachedBookOrder = -1;
    private static int cachedColumnIndexC = -1;
    private BookDatabaseHelper databaseHelper;

    public static class StringPair {
        public String first;
        public String second;

        public StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Any query error is logged and reported as "not present".
     */
    public boolean hasBookIdExist(int id) {
        boolean exist = false;
        Cursor cur = null;
        try {
            cur = query("extra", null, "bookid=" + id, null, null, null, null);
            if (cur != null) {
                exist = cur.moveToNext();
            }
        } catch (Throwable ex) {
            LOG.e(ex);
            exist = false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return exist;
    }

    /**
     * Any query error is logged and reported as "not uploaded".
     */
    public boolean haveUploaded(String name, String bookName) {
        boolean uploaded = false;
        Cursor cur = null;
        try {
            cur = rawQuery("select * from txtupload WHERE bookname = ? AND username = ?", new String[]{bookName, name});
            if (cur != null) {
                uploaded = cur.moveToNext();
            }
        } catch (Throwable ex) {
            LOG.e(ex);
            uploaded = false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return uploaded;
    }

    @Override
    public void init() {
        if (this.databaseHelper == null) {
            this.databaseHelper = BookDatabaseHelper.getInstance();
        }
        if (this.mDB == null) {
            try {
                this.mDB = this.databaseHelper.getWritableDatabase();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * The key is the path's hash. With no download record, the state stays at its defaults.
     */
    public BookCoverInfo initState(String f) {
        BookCoverInfo bci = new BookCoverInfo(f.hashCode());
        DownloadInfo2 info = Ebk3DownloadManager.getInstance().getDownloadInfo(f);
        if (info == null) {
            return bci;
        }
        // A total of 0 would divide by zero, so progress is forced to 0. Otherwise progress is a
        // fraction, for example 512 of 2048 bytes gives 0.25.
        if (info.totalSize == 0) {
            bci.progress = 0.0f;
        } else {
            bci.progress = ((float) info.downloadedSize) / ((float) info.totalSize);
        }
        bci.status = info.status;
        return bci;
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        long ret = 0;
        try {
            ret = super.insert(table, nullColumnHack, values);
            return ret;
        } catch (Throwable th) {
            LOG.e(th);
            // A thrown error returns 0, not -1, and is only logged. Callers that test for -1 treat
            // this 0 as a row id.
            return 0;
        } finally {
            // shelf related tables changed: let the sync manager know
            if ("booklist".equals(table) || "shelfitem".equals(table) || "book_ext".equals(table)) {
                CloudSyncManager.getInstance().markDataChanged();
            }
        }
    }

    public synchronized long insertBook(BookItem bookItem) {
        return insertBook(bookItem, null);
    }

    public long insertBookFirst(BookItem bookItem, int class_max, int bookNum) {
        // A book without a file path is rejected with -1 and nothing is written.
        if (bookItem == null || TextUtils.isEmpty(bookItem.mFile)) {
            return -1;
        }
        // Book-title brackets are stripped from the stored name.
        if (bookItem.mName != null) {
            bookItem.mName = bookItem.mName.replace("《", "").replace("》", "");
        }
        ContentValues values = new ContentValues();
        values.put("name", bookItem.mName);
        values.put("path", bookItem.mFile);
        values.put("type", Integer.valueOf(bookItem.mType));
        values.put("coverpath", bookItem.mCoverPath);
        values.put("coverusedef", Boolean.valueOf(bookItem.mIsUserDefCover));
        values.put("charset", bookItem.mCharset);
        values.put("pinyin", bookItem.getPinYin());
        values.put("readposition", bookItem.mReadPosition);
        values.put("readpercent", Float.valueOf(bookItem.mReadPercent));
        values.put("readlasttime", Long.valueOf(bookItem.mReadTime));
        values.put("readtotaltime", bookItem.mReadPosition);
        values.put("readsummary", bookItem.mReadSumary);
        values.put("readzoom", Integer.valueOf(bookItem.mReadZoom));
        values.put("readoffsetx", Float.valueOf(bookItem.mReadOffsetX));
        values.put("readoffsety", Float.valueOf(bookItem.mReadOffsetY));
        values.put("author", bookItem.mAuthor);
        values.put("bookid", Integer.valueOf(bookItem.mBookID));
        values.put("isbn", bookItem.mISBN);
        values.put("pubisher", bookItem.mPublisher);
        values.put("publishdate", bookItem.mDRMToken);
        values.put("class", bookItem.mClass);
        values.put("tags", bookItem.mTags);
        values.put("downstatus", Integer.valueOf(bookItem.mDownStatus));
        values.put("downtotalsize", Integer.valueOf(bookItem.mDownTotalSize));
        values.put("downurl", bookItem.mDownUrl);
        values.put("shelfcandel", Boolean.valueOf(bookItem.mIsDeleteable));
        values.put("shelfweight", Integer.valueOf(bookItem.mShelfOrderWeight));
        values.put("shelfhide", Boolean.valueOf(bookItem.mShelfHide));
        values.put("newchapcount", Integer.valueOf(bookItem.mNewChapCount));
        values.put("autoorder", Integer.valueOf(bookItem.mAutoOrder));
        values.put("bookstatus", Integer.valueOf(bookItem.mBookOverStatus));
        values.put("isdeleted", Integer.valueOf(0));
        values.put("ext_txt3", bookItem.getPinYinALL());
        values.put("ext_int1", Integer.valueOf(bookItem.mBookSrc));
        long rowIndex = insert("booklist", null, values);
        if (rowIndex != -1) {
            if (bookItem.mResourceType == 1) {
                insertMagazine(rowIndex, bookItem.mResourceId, bookItem.mResourceVersion, bookItem.mResourceType, bookItem.mResourceName);
            }
            insertShelfItem(rowIndex, bookNum, class_max, -1, "书架");
        }
        // This runs whatever the insert returned, including -1.
        deleteOtherBookCopies(rowIndex, bookItem.mBookID);
        return rowIndex;
    }

    public synchronized long insertBookMark(BookMark bookMark) {
        ContentValues values;
        values = new ContentValues();
        values.put("markbookid", Long.valueOf(bookMark.mBookID));
        values.put("marksummary", bookMark.mSummary);
        values.put("markposition", bookMark.mPositon);
        values.put("markpercent", Float.valueOf(bookMark.mPercent));
        values.put("markstyle", Integer.valueOf(bookMark.mStyle));
        values.put("marktime", Long.valueOf(bookMark.mDate));
        values.put("uniquecheck", bookMark.mBookID + bookMark.mPositon);
        return insert("marklist", null, values);
    }

    public long insertHighLight(BookHighLight highLight) {
        // A style of 0 counts as unset and is replaced by the current time in milliseconds. A
        // colour of 0 gets a fixed default.
        if (highLight.style == 0) {
            highLight.style = System.currentTimeMillis();
        }
        if (highLight.color == 0) {
            highLight.color = -36352;
        }
        long searchId = 0;
        // Only the insert itself holds the lock. The idea is registered outside it.
        synchronized (this) {
            searchId = insert("highlight", null, buildHighLightValues(highLight));
        }
        // An idea is attached only when the insert did not return -1, and it takes the new row id
        // as its highlightId.
        if (searchId != -1 && highLight.mIdea != null) {
            highLight.mIdea.highlightId = searchId;
            IdeaManager2.getInstance().addIdea(highLight.mIdea);
        }
        return searchId;
    }

    public long insertHistory(Pair3 item) {
        ContentValues values = new ContentValues();
        putHistoryInfo(values, item);
        return insert("history", null, values);
    }

    public void insertMagazine(long bookId, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues cv = new ContentValues();
        cv.put("book_list_id", Long.valueOf(bookId));
        cv.put("resource_id", Integer.valueOf(resourceId));
        cv.put("resource_version", Integer.valueOf(resourceVersion));
        cv.put("resource_type", Integer.valueOf(resourceType));
        cv.put("resource_name", resourceName);
        insert("book_ext", null, cv);
    }

    public void insertOpenModeAC(CartoonOpenMode openMode) {
        // Delete-then-insert keeps at most one row per bookId and screenMode. The two steps are
        // not in a transaction, so a failed insert leaves no row.
        try {
            delete("openmode", "bookId= ? and screenMode = ?", new String[]{openMode.bookId + "", openMode.screenMode + ""});
            ContentValues values = new ContentValues();
            values.put("bookId", openMode.bookId);
            values.put("initialOpenType", Integer.valueOf(openMode.initialOpenType));
            values.put("customOpenType", Integer.valueOf(openMode.customOpenType));
            values.put("readType", Integer.valueOf(openMode.readType));
            values.put("screenMode", Integer.valueOf(openMode.screenMode));
            insert("openmode", null, values);
        } catch (Throwable ex) {
            LOG.E("DB", ex.toString());
        }
    }

    public void insertShelfItem(long bookId, int type, int weight, int locationWeihght, String strClass) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", Long.valueOf(bookId));
        values.put("shelfItemType", Integer.valueOf(type));
        values.put("shelfItemOrder", Integer.valueOf(weight));
        values.put("shelfItemOrderInFolder", Integer.valueOf(locationWeihght));
        values.put("shelfItemClass", strClass);
        insert("shelfitem", null, values);
    }

    /**
     * Folder rows use type 2 and id -1. Their pinyin is stored for searching by name.
     */
    public long insertShelfItemFolder(String strClass, int order) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", Integer.valueOf(-1));
        values.put("shelfItemType", Integer.valueOf(2));
        values.put("shelfItemOrder", Integer.valueOf(order));
        values.put("shelfItemOrderInFolder", Integer.valueOf(-1));
        values.put("shelfItemClass", strClass);
        values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(strClass));
        return insert("shelfitem", null, values);
    }

    public void insertSignData(SignData signData) {
        if (signData == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("userid", signData.userId);
        values.put("signdate", signData.signDate);
        values.put("signurl", signData.signUrl);
        values.put("accumulate_times", Integer.valueOf(signData.accumulateTimes));
        values.put("consec_times", Integer.valueOf(signData.consecTimes));
        values.put("resignable_times", Integer.valueOf(signData.resignableTimes));
        values.put("current_ts", Long.valueOf(signData.currentTs));
        values.put("expired", Integer.valueOf(signData.expired));
        values.put("text", signData.text);
        values.put("today_gift", Integer.valueOf(signData.todayGift));
        values.put("is_signed", Integer.valueOf(signData.notSigned ? 0 : 1));
        // At most one sign row is kept per user. is_signed is the inverse of notSigned.
        try {
            delete("sign", "userid=?", new String[]{signData.userId});
            insert("sign", null, values);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public void insertTxtUploadTable(String userName, String bookName) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("bookname", bookName);
            cv.put("username", userName);
            insert("txtupload", null, cv);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public synchronized long insertUpdateBook(BookItem bookItem, int bookId) {
        long searchId;
        long chaseId;
        if (bookItem == null || TextUtils.isEmpty(bookItem.mFile)) {
            return -1;
        }
        // A zero id becomes -1 so the "or bookid =" clause does not match every row stored with
        // bookid 0.
        if (bookId == 0) {
            bookId = -1;
        }
        searchId = -1;
        chaseId = -1;
        String className = "";
        String chaseClassName = "";
        HashMap<Long, String> map = new HashMap<>();
        // This finds every booklist row that could be the same book: same mBookID, same bookId, or
        // same file path.
        String sql = buildSelection("bookid= " + bookItem.mBookID + " or bookid =" + bookId + " or path=?");
        Cursor c1 = query("booklist", new String[]{"id", "bookid", "class", "path"}, sql, new String[]{bookItem.mFile}, null, null, null);
        while (c1 != null) {
            if (!c1.moveToNext()) {
                break;
            }
            long id = (long) c1.getInt(c1.getColumnIndex("id"));
            int curId = c1.getInt(c1.getColumnIndex("bookid"));
            String curClass = c1.getString(c1.getColumnIndex("class"));
            String path = c1.getString(c1.getColumnIndex("path"));
            // A row with mBookID wins over one with bookId. Every matched row also goes into map,
            // including rows matched only by path.
            if (curId == bookItem.mBookID) {
                searchId = id;
                className = curClass;
            } else if (curId == bookId) {
                chaseId = id;
                chaseClassName = curClass;
            }
            map.put(Long.valueOf(id), path);
        }
        if (c1 != null) {
            c1.close();
        }
        // If both ids exist as separate rows, the mBookID row is kept and takes its own class. If
        // only the bookId row exists, it is reused. The kept row's class always replaces
        // bookItem.mClass.
        if (chaseId != -1 && searchId != -1 && chaseId != searchId) {
            deleteBook(chaseId);
            bookItem.mClass = className;
        } else if (chaseId != -1 && searchId == -1) {
            searchId = chaseId;
            bookItem.mClass = chaseClassName;
        } else if (chaseId == -1 && searchId != -1) {
            bookItem.mClass = className;
        }
        // Every matched row except the kept one is deleted by path. When nothing was kept,
        // searchId is -1, nothing is removed from map, and all path matches go.
        map.remove(Long.valueOf(searchId));
        for (String value : map.values()) {
            deleteBook(value);
        }
        // With no surviving row a new book is inserted. Otherwise the stored cover path overrides
        // the incoming one before the update.
        if (searchId <= 0) {
            searchId = insertBook(bookItem);
        } else {
            BookItem local_book = queryBook(searchId);
            bookItem.mID = searchId;
            if (local_book != null) {
                bookItem.mCoverPath = local_book.mCoverPath;
            }
            updateBook(bookItem);
        }
        return searchId;
    }

    public void insertUpdateMagazine(long bookId, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues cv = new ContentValues();
        cv.put("book_list_id", Long.valueOf(bookId));
        cv.put("resource_id", Integer.valueOf(resourceId));
        cv.put("resource_version", Integer.valueOf(resourceVersion));
        cv.put("resource_type", Integer.valueOf(resourceType));
        cv.put("resource_name", resourceName);
        // The row is inserted only when no book_ext row with this book_list_id was updated.
        if (update("book_ext", cv, "book_list_id=?", new String[]{String.valueOf(bookId)}) <= 0) {
            insert("book_ext", null, cv);
        }
    }

    public void insertUpdateShelfItem(long bookId, int type, int weight, int locationWeight, String strClass) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", Long.valueOf(bookId));
        values.put("shelfItemType", Integer.valueOf(type));
        values.put("shelfItemOrder", Integer.valueOf(weight));
        values.put("shelfItemOrderInFolder", Integer.valueOf(locationWeight));
        values.put("shelfItemClass", strClass);
        // The row is inserted only when no shelfitem row with this shelfItemId was updated.
        if (update("shelfitem", values, "shelfItemId=?", new String[]{String.valueOf(bookId)}) <= 0) {
            insert("shelfitem", null, values);
        }
    }

    @Override
    public boolean isTBExist(String tb) {
        Cursor c = null;
        int count = -1;
        try {
            // Any failure, including a null cursor, leaves count at -1, so the result is false.
            c = rawQuery("select count(*) from sqlite_master where type == ? and name == ?", new String[]{"table", tb});
            if (c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Throwable th) {
            LOG.E("SQL", th.getMessage());
        } finally {
            Util.close(c);
        }
        return count > 0;
    }

    public long localInsertBook(BookItem bookItem, int class_max) {
        if (bookItem == null || TextUtils.isEmpty(bookItem.mFile)) {
            return -1;
        }
        // mClass must not be null here. It is cut to at most 10 characters before it is used as
        // the folder name.
        if (bookItem.mClass.length() > 10) {
            bookItem.mClass = bookItem.mClass.substring(0, 10);
        }
        if (bookItem.mName != null) {
            bookItem.mName = bookItem.mName.replace("《", "").replace("》", "");
        }
        ContentValues values = new ContentValues();
        values.put("name", bookItem.mName);
        values.put("path", bookItem.mFile);
        values.put("type", Integer.valueOf(bookItem.mType));
        values.put("coverpath", bookItem.mCoverPath);
        values.put("coverusedef", Boolean.valueOf(bookItem.mIsUserDefCover));
        values.put("charset", bookItem.mCharset);
        values.put("pinyin", bookItem.getPinYin());
        values.put("readposition", bookItem.mReadPosition);
        values.put("readpercent", Float.valueOf(bookItem.mReadPercent));
        values.put("readlasttime", Long.valueOf(bookItem.mReadTime));
        values.put("readtotaltime", bookItem.mReadPosition);
        values.put("readsummary", bookItem.mReadSumary);
        values.put("readzoom", Integer.valueOf(bookItem.mReadZoom));
        values.put("readoffsetx", Float.valueOf(bookItem.mReadOffsetX));
        values.put("readoffsety", Float.valueOf(bookItem.mReadOffsetY));
        values.put("author", bookItem.mAuthor);
        values.put("bookid", Integer.valueOf(bookItem.mBookID));
        values.put("isbn", bookItem.mISBN);
        values.put("pubisher", bookItem.mPublisher);
        values.put("publishdate", bookItem.mDRMToken);
        values.put("class", bookItem.mClass);
        values.put("tags", bookItem.mTags);
        values.put("downstatus", Integer.valueOf(bookItem.mDownStatus));
        values.put("downtotalsize", Integer.valueOf(bookItem.mDownTotalSize));
        values.put("downurl", bookItem.mDownUrl);
        values.put("shelfcandel", Boolean.valueOf(bookItem.mIsDeleteable));
        values.put("shelfweight", Integer.valueOf(bookItem.mShelfOrderWeight));
        values.put("shelfhide", Boolean.valueOf(bookItem.mShelfHide));
        values.put("newchapcount", Integer.valueOf(bookItem.mNewChapCount));
        values.put("autoorder", Integer.valueOf(bookItem.mAutoOrder));
        values.put("bookstatus", Integer.valueOf(bookItem.mBookOverStatus));
        values.put("isdeleted", Integer.valueOf(0));
        values.put("ext_txt3", bookItem.getPinYinALL());
        values.put("ext_int1", Integer.valueOf(bookItem.mBookSrc));
        long rowIndex = insert("booklist", null, values);
        if (rowIndex != -1) {
            if (bookItem.mResourceType == 1) {
                insertMagazine(rowIndex, bookItem.mResourceId, bookItem.mResourceVersion, bookItem.mResourceType, bookItem.mResourceName);
            }
            // If a folder for this class already exists, the book goes one slot ahead of that
            // folder's first book. For example, a first in-folder order of 3 gives 2.
            if (queryIfExisClassNameFolder(bookItem.mClass)) {
                insertShelfItem(rowIndex, class_max, -1, queryFirstInFolderOrder(bookItem.mClass) - 1, bookItem.mClass);
            } else {
                // Otherwise a new folder is created one slot ahead of the current first shelf
                // item. The book becomes its only entry, with in-folder order 1000000.
                int fristOrder = queryFirstOrder() - 1;
                insertShelfItemFolder(bookItem.mClass, fristOrder);
                insertShelfItem(rowIndex, class_max, -1, 1000000, bookItem.mClass);
            }
        }
        return rowIndex;
    }

    @Override
    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }

    public void pushBookToFirstOrder(long bookID) {
        Cursor cur = null;
        int order = queryFirstOrder();
        try {
            // Only the row with the lowest shelfItemOrder for this id is considered.
            cur = getInstance().execRawQuery("select * from shelfitem where shelfItemId = " + bookID + " order by shelfItemOrder");
            if (cur != null) {
                if (cur.moveToNext()) {
                    int type = cur.getInt(cur.getColumnIndex("shelfItemType"));
                    int shelfitemOrder = cur.getInt(cur.getColumnIndex("shelfItemOrder"));
                    int shelfItemOrderInFolder = cur.getInt(cur.getColumnIndex("shelfItemOrderInFolder"));
                    String strClass = cur.getString(cur.getColumnIndex("shelfItemClass"));
                    // Moving to the front means taking an order one below the current first order.
                    // For example, a first order of 5 gives 4. The item is left alone if it
                    // already holds the first order.
                    if (type == 1) {
                        if (shelfitemOrder != order) {
                            updateShelfOrderById(bookID, order - 1);
                        }
                    } else if (type == 3) {
                        int bookOrder = queryFirstInFolderOrder(strClass);
                        int classOrder = queryShelfOrderByClass(strClass);
                        if (bookOrder != shelfItemOrderInFolder) {
                            updateShelfOrderInFolder(bookID, bookOrder - 1);
                        }
                        if (classOrder != order) {
                            updateShelfOrderByClass(strClass, order - 1);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            Util.close(cur);
        }
    }

    /**
     * This uses the same rule as pushBookToFirstOrder: the folder takes one below the first order
     * unless it already has it.
     */
    public void pushFolderToFirstOrder(String strClass) {
        int order = queryShelfOrderByClass(strClass);
        int firstOrder = queryFirstOrder();
        if (order != firstOrder) {
            updateShelfOrderByClass(strClass, firstOrder - 1);
        }
    }

    public Cursor queryAllBookWithoutCategory() {
        // The argument order must match the placeholders in QUERY_ALL_BOOK_WITHOUT_CATEGORY.
        return rawQuery(QUERY_ALL_BOOK_WITHOUT_CATEGORY, new String[]{"全部图书", "书架", "全部分类", "", "-1", "0"});
    }

    public Cursor queryAllBooks(String where, String orderBy, String[] selectionArgs) {
        // The id is aliased to _id, the column name Android cursor adapters require.
        String[] projection = new String[]{"id AS _id", "name", "bookid", "path", "coverpath", "type", "coverusedef", "readposition", "readpercent"};
        String selection = buildSelection(where);
        // With no order given, the most recently read books come first.
        if (orderBy == null) {
            orderBy = "readlasttime desc";
        }
        return query("booklist", projection, selection, selectionArgs, null, null, orderBy);
    }

    public LinkedList<String> queryAllClassfy() {
        LinkedList<String> classList = new LinkedList<>();
        // Type 2 rows are folders. Their class names are returned in table order.
        Cursor cursor = rawQuery("select shelfItemClass from shelfitem where shelfItemType == 2", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    classList.add(cursor.getString(0));
                }
            } catch (Throwable th) {
                // keep the classes read so far
            }
        }
        Util.close(cursor);
        return classList;
    }

    /**
     * This returns null on error. The caller owns and must close the cursor.
     */
    public Cursor queryAllShelfFolder() {
        try {
            return rawQuery("select  * from shelfitem where shelfItemType == 2", null);
        } catch (Throwable ex) {
            LOG.e(ex);
            return null;
        }
    }
}
