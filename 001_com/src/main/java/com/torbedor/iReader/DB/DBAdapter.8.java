package com.torbedor.iReader.DB;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import app.core.BookFile;
import app.core.IdeaManager2;

/**
 * Data access for the booklist, shelfitem, highlight, marklist, book_ext and extra tables. Most
 * writers return the affected row count, and many catch and only log their errors.
 */
public class DBAdapter extends AbsDBAdapter {
    private static int cachedCount = -1;
    private static int bookIdIndex2 = -1;
    private static int cachedBookOrder = -1;
    private static DBAdapter instance;

    public static class StringPair {
        public String primary;
        public String secondary;

        public StringPair(String primary, String secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    public static String tablenameBooklist() {
        return "booklist";
    }

    public int updateBookMark(BookMark mark) {
        ContentValues v = new ContentValues();
        v.put("markbookid", mark.mBookID);
        v.put("marksummary", mark.mSummary);
        v.put("markposition", mark.mPositon);
        v.put("markpercent", mark.mPercent);
        v.put("markstyle", mark.mStyle);
        v.put("marktime", mark.mDate);
        return update("marklist", v, "id=" + mark.mID, null);
    }

    public int updateBookQuanPin(BookItem book) {
        ContentValues v = new ContentValues();
        v.put("ext_txt3", book.getPinYinALL());
        return update("booklist", v, "id=" + book.mID, null);
    }

    /**
     * Returns true only when a shelf row was found under a different id and the update changed at
     * least one row. In every other case, including errors, it returns false.
     */
    public boolean updateBookShelfItem(int bookid, long shelfItemId, String bookPath) {
        String sql = "select a.shelfItemId from shelfitem a,book_ext b where b.resource_id=" + bookid
                + " and a.shelfItemId=b.book_list_id";

        Cursor c = null;
        boolean result = false;
        try {
            int count = -1;
            c = rawQuery(sql, null);
            if (c.moveToFirst()) {
                // Only the first matching row is used.
                long oldId = c.getLong(c.getColumnIndex("shelfItemId"));
                if (oldId != shelfItemId) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("shelfItemId", shelfItemId);
                        count = update("shelfitem", cv, "shelfItemId=" + oldId, null);
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                    if (count > 0) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return result;
    }

    public void updateClass(String beforeClass, String afterClass) {
        execSQL("update booklist set class = ? where class = ?", new Object[]{afterClass, beforeClass});
    }

    public int updateHighLight(BookHighLight hightlight) {
        // style holds the last-change time in milliseconds. queryHighLightByKeyID sorts on it with
        // style DESC.
        hightlight.style = System.currentTimeMillis();
        // A color of 0 is replaced with the fixed default 0xFFFF7200 before saving.
        hightlight.color = hightlight.color == 0 ? 0xFFFF7200 : hightlight.color;
        int result = 0;
        try {
            // Only the row update is inside the lock; the idea save after it is not.
            synchronized (this) {
                result = update("highlight", buildHighLightValues(hightlight), "id=" + hightlight.id, null);
            }
            if (hightlight.mIdea != null) {
                // The idea is tied to this highlight's id before it is saved.
                hightlight.mIdea.noteId = hightlight.id;
                IdeaManager2.getInstance().saveIdea(hightlight.mIdea);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }

    public int updateHighLightByPostion(BookHighLight hightlight) {
        return updateHighLightByPostion(hightlight, true);
    }

    public void updateHighLightTable() {
        // 去掉重复的数据
        try {
            // Removes duplicate highlights, keeping only the highest id for each (bookid,
            // positionstart, positionend). This must run before the next statement so that the
            // uniquecheck values it builds come out distinct.
            execSQL("delete from highlight where id not in(select maxid from (select max(id) as maxid,bookid,positionstart,positionend from highlight group by bookid,positionstart,positionend) b)");
            // Builds uniquecheck by plain concatenation, so bookid 12 with positions "a" and "b"
            // gives "12ab". Only rows where it is NULL are touched, so running this again leaves
            // filled rows alone. Errors from either statement are swallowed.
            execSQL("update highlight set uniquecheck = bookid || positionstart || positionend ,style = " + System.currentTimeMillis() + " where uniquecheck is NULL");
        } catch (Throwable e) {
        }
    }

    /**
     * 更新书籍的杂志相关数据
     */
    public int updateMagazineItem(BookItem book) {
        int count = -1;
        // Only resource type 1 is handled; any other type returns -1.
        if (book.mResourceType != 1) {
            return count;
        }
        ContentValues cv = new ContentValues();
        cv.put("resource_id", book.mResourceId);
        cv.put("resource_type", book.mResourceType);
        cv.put("resource_name", book.mResourceName);

        String sql = "select resource_id from book_ext where book_list_id=" + book.mID;
        Cursor c = null;
        try {
            c = rawQuery(sql, null);
            if (c.moveToFirst()) {
                count = update("book_ext", cv, "book_list_id=" + book.mID, null);
            } else {
                // With no book_ext row, a new one is inserted and the return value stays -1.
                insertMagazine(book.mID, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }

        return count;
    }

    /**
     * 将杂志移到书架前面
     */
    public void updateMagazineOrder(int resourceId) {
        String sql = "select b.shelfItemId from book_ext a, shelfitem b";
        sql += " where a.book_list_id = b.shelfItemId";
        sql += " and a.resource_id=" + resourceId;

        Cursor c = null;
        try {
            c = rawQuery(sql, null);
            if (c.moveToFirst()) {
                long id = c.getInt(c.getColumnIndex("shelfItemId"));
                pushBookToFirstOrder(id);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
    }

    public void updateOrinsertExtraTable(BookExtraInfo extraInfo) {
        try {
            BookItem bookItem = queryBookID(extraInfo.bookId);
            // Skips the update when the book is unknown, or when its file is missing and the
            // cartoon download is incomplete.
            if (bookItem == null || (!FILE.isExist(bookItem.mFile) && !CartoonUtil.isDownloadComplete(bookItem))) {
                return;
            }
            ContentValues c = new ContentValues();
            c.put("bookid", extraInfo.bookId);
            c.put("name", extraInfo.bookName);
            c.put("publisherId", extraInfo.publisherId);
            c.put("pubisher", extraInfo.publisher);
            c.put("categoryId", extraInfo.categoryId);
            c.put("categoryName", extraInfo.categoryName);
            c.put("author", extraInfo.authorJson);
            // Upsert: inserts only when the update changed no row.
            if (update("extra", c, "bookid =" + extraInfo.bookId, null) <= 0) {
                insert("extra", null, c);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public int updateShelfClassByClass(String beforeClass, String afterClass) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemClass", afterClass);
        cv.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(afterClass));
        return update("shelfitem", cv, "shelfItemClass=?", new String[]{beforeClass});
    }

    public int updateShelfItemAll(long shelfItemId, String shelfItemClass, int shelfItemOrderInFolder, int shelfItemOrder, int shelfItemType) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemClass", shelfItemClass);
        cv.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        cv.put("shelfItemOrder", shelfItemOrder);
        cv.put("shelfItemType", shelfItemType);
        // The pinyin of the class name is stored only for type 2 rows, the same type the folder
        // queries below filter on.
        if (shelfItemType == 2) {
            cv.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(shelfItemClass));
        }
        return update("shelfitem", cv, "shelfItemId=" + shelfItemId, null);
    }

    public int updateShelfItemFolderQuanPin(String className, String quanpin) {
        ContentValues cv = new ContentValues();
        cv.put("item_ext_txt1", quanpin);
        return update("shelfitem", cv, "shelfItemClass = ?  and shelfItemType  = ? ", new String[]{className, "2"});
    }

    /**
     * If no shelfitem row joins to this bookid, the subquery yields NULL and no row is updated.
     */
    public void updateShelfOrderByBookId(int bookId, int order) {
        execSQL("update shelfitem set shelfItemOrder = " + order +
                " where shelfItemId =  ( select id from shelfitem,booklist where shelfItemId = id and bookid = ?)", new Object[]{bookId});
    }

    /**
     * 更新shelfItemOrder的值
     */
    public int updateShelfOrderByClass(String className, int order) {
        ContentValues v = new ContentValues();
        v.put("shelfItemOrder", order);
        return update("shelfitem", v, "shelfItemType == 2 and shelfItemClass == ?", new String[]{className});
    }

    /**
     * Both bounds are inclusive here. With from 3 and to 5, orders 3, 4 and 5 shift, unlike
     * updateShelfOrderPlus1FromTo, which shifts only 3 and 4.
     */
    public void updateShelfOrderByFolderPlus1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= " + "?" + " and shelfItemOrder <= " + "?" + " ", new Object[]{from, to});
    }

    public int updateShelfOrderById(long shelfItemId, int order) {
        ContentValues v = new ContentValues();
        v.put("shelfItemOrder", order);
        return update("shelfitem", v, "shelfItemId=" + shelfItemId, null);
    }

    public int updateShelfOrderInFolder(long shelfItemId, int shelfItemOrderInFolder) {
        ContentValues v = new ContentValues();
        v.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        return update("shelfitem", v, "shelfItemId=" + shelfItemId, null);
    }

    public int updateShelfOrderInFolderById(long bookId, int shelfItemOrderInFolder) {
        ContentValues v = new ContentValues();
        v.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        return update("shelfitem", v, "shelfItemId=" + bookId, null);
    }

    public void updateShelfOrderInFolderPlus1FromTo(int from, int to, String className) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + 1 where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
                new Object[]{from, to, className});
    }

    /**
     * num is concatenated into the SQL, so a negative value shifts the range down.
     */
    public void updateShelfOrderInFolderPlusNFromTo(int from, int to, String className, int num) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + " + num + " where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
                new Object[]{from, to, className});
    }

    /**
     * The range is (from, to]. With from 3 and to 6, orders 4, 5 and 6 each drop by one, the
     * reverse of the [from, to) shift above.
     */
    public void updateShelfOrderInFolderSubtract1FromTo(int from, int to, String className) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder - 1 where shelfItemOrderInFolder > ? and shelfItemOrderInFolder <= ?  and shelfItemClass == ?",
                new Object[]{from, to, className});
    }

    /**
     * 更新ShelfItemOrder
     *
     * @param from inclusive
     * @param to   exclusive
     */
    public void updateShelfOrderPlus1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder < ? ",
                new Object[]{from, to});
    }

    public void updateShelfOrderPlusNFromTo(int from, int to, int num) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + " + num + " where shelfItemOrder >= ? and shelfItemOrder < ? ",
                new Object[]{from, to});
    }

    public void updateShelfOrderSubtract1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder - 1 where shelfItemOrder > ? and shelfItemOrder <= ? ",
                new Object[]{from, to});
    }

    public int updateShelftype(long shelfItemId, int shelfItemType) {
        ContentValues v = new ContentValues();
        v.put("shelfItemType", shelfItemType);
        return update("shelfitem", v, "shelfItemId == " + shelfItemId, null);
    }

    public boolean deleteBookMark(long bookid, String position) {
        return delete("marklist", "markbookid=" + bookid + " and markposition = ?", new String[]{position}) > 0;
    }

    public boolean deleteHistory(String url) {
        return delete("history", "info =?", new String[]{url}) > 0;
    }

    /**
     * Synchronized so that reading the first order and inserting the shelf item cannot interleave
     * with another insert. Returns -1 for a null book or an empty path.
     */
    public synchronized long insertBook(BookItem book, String currentFolderName) {
        if (book == null || TextUtils.isEmpty(book.mFile)) {
            return -1;
        }
        if (book.mName != null) {
            // Strips the 《 and 》 marks from the name before storing it.
            book.mName = book.mName.replace("《", "");
            book.mName = book.mName.replace("》", "");
        }

        long bookId = insert("booklist", null, buildBookValues(book));// 将book插入到 booklist

        if (bookId != -1) {
            // 插入到杂志扩展信息 book_ext
            if (book.mResourceType == 1) {
                insertMagazine(bookId, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
                // Records a mapping from the resource id to the book id in shared preferences.
                SPHelper.getInstance().setInt(String.valueOf(book.mResourceId), book.mBookID);
            }
            if (TextUtils.isEmpty(currentFolderName)) {
                int order = queryFirstOrder();
                // When the lowest order reads 100000000, the base becomes 1000000. Subtracting 1
                // then puts the new item first: a lowest order of 500 gives 499, and the reset
                // case gives 999999.
                if (order == 100000000) {
                    order = 1000000;
                }
                order = order - 1;
                LOG.e("insertBook to folder: folderName = 书架 book.name : " + book.mName + " order == " + order);
                // A top-level shelf entry takes type 1 with an in-folder order of -1. A folder
                // entry takes type 3 with a shelf order of -1.
                insertShelfItem(bookId, 1, order, -1, "书架");
            } else {
                int order = getInstance().queryFirstInFolderOrder(currentFolderName);
                if (order == 100000000) {
                    order = 1000000;
                }
                order = order - 1;
                LOG.e("insertBook to folder: folderName = " + currentFolderName + " book.name : " + book.mName + " order == " + order);
                insertShelfItem(bookId, 3, -1, order, currentFolderName);
            }
            if (BookFile.isOfficeType(book.mType)) {
                switch (book.mType) {
                    default:
                        break;
                }
            }
        }

        // Runs whether or not the insert above succeeded. Extra info is requested only for a
        // positive book id, with an active account session, when hasBookIdExist is false.
        if (book.mBookID > 0 && !hasBookIdExist(book.mBookID) && Account.getInstance().hasSession()) {
            APP.getBooksExtraInfo(book.mBookID + "");
        }

        deleteOtherBookCopies(bookId, book.mBookID);

        return bookId;
    }

    public BookHighLight queryHighLightByKeyID(long mID, boolean necessaryPara) {
        Cursor cursor = null;
        BookHighLight highlight = null;
        // The paragrahIdea join is used only when that table exists and the caller asks for it.
        // Only the first row is read.
        if (isTBExist("paragrahIdea") && necessaryPara) {
            cursor = rawQuery("select * from (select * from highlight where id=" + mID + ") a left join paragrahIdea b on a.id=b.noteid", null);
        } else {
            cursor = query("highlight", null, "id=" + mID, null, null, null, "style DESC");
        }

        if (cursor.moveToFirst()) {
            highlight = new BookHighLight();
            queryHighLight(highlight, cursor);
        }
        cursor.close();
        return highlight;
    }

    public ArrayList<BookHighLight> queryHighLightsList(long bookId, boolean necessaryRemark, int chapterIndex, int paragraphIndex) {
        // A filter in the secondary clause on joined columns drops highlights that have no
        // matching idea row. It applies only when paragrahIdea exists.
        return queryHighLightsList(
                " where bookid=" + bookId
                        + (necessaryRemark ? " and remark!=\"\"" : ""),
                " where chapterId=" + chapterIndex + " and paragraphId=" + String.valueOf(paragraphIndex)
        );
    }


    public int updateHighLightByPostion(BookHighLight hightlight, boolean changeTime) {
        if (changeTime) {
            hightlight.style = System.currentTimeMillis();
        }
        // Matches on positions only, not bookid, so every highlight with the same start and end is
        // rewritten.
        hightlight.color = hightlight.color == 0 ? 0xFFFF7200 : hightlight.color;
        int result = 0;
        try {
            result = update("highlight", buildHighLightValues(hightlight),
                    "positionstart= ? and positionend = ?",
                    new String[]{hightlight.positionS, hightlight.positionE});
            if (hightlight.mIdea != null) {
                IdeaManager2.getInstance().updateIdea(hightlight.mIdea);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }

    public boolean deleteHighLight(long bookId, String positionStart, String positionEnd) {
        return delete("highlight",
                "bookid=" + bookId + " and positionstart = ? and positionend = ?",
                new String[]{positionStart, positionEnd}) > 0;
    }

    /**
     * Both clauses are pasted in verbatim, so they must start with a space and "where", or be
     * empty to match every row. Without paragrahIdea, secondary is ignored.
     */
    public ArrayList<BookHighLight> queryHighLightsList(String where, String secondary) {
        if (TextUtils.isEmpty(where)) {
            where = "";
        }
        if (TextUtils.isEmpty(secondary)) {
            secondary = "";
        }
        ArrayList<BookHighLight> list = new ArrayList<BookHighLight>();
        Cursor cursor = null;
        try {
            String sql = "";
            if (isTBExist("paragrahIdea")) {
                sql = "select * from (select * from highlight " + where
                        + ") a left join paragrahIdea b on a.id=b.noteid"
                        + secondary;
            } else {
                sql = "select * from highlight " + where;
            }
            cursor = rawQuery(sql, null);

            while (cursor.moveToNext()) {
                BookHighLight hightlight = new BookHighLight();
                queryHighLight(hightlight, cursor);
                list.add(hightlight);
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * A folder is deleted when its item query returns no rows. An exception stops processing of
     * the remaining classes.
     */
    public void deleteFolderIfIsEmpty(ArrayList<String> shelfItemClassList) {
        Cursor cursor = null;
        try {
            for (String className : shelfItemClassList) {
                cursor = getInstance().queryShelfInFolderItemsByClass(className);
                // 文件夹为空时删除
                if (!cursor.moveToNext()) {
                    getInstance().deleteShelfItemFolder(className);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every statement run through here is serialized, and its failures are only logged, so callers
     * cannot detect them.
     */
    @Override
    public synchronized void execSQL(String sql, Object[] bindArgs) {
        try {
            mDB.execSQL(sql, bindArgs);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public BookItem queryBook(String path) {
        BookItem book = null;
        Cursor cursor = null;
        try {
            cursor = query("booklist", null, buildSelection("path=?"), new String[]{path}, null, null, null);
            if (cursor.moveToFirst()) {
                book = new BookItem("");
                fillBookItem(book, cursor);
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return book;
    }

    public BookItem queryBookID(int bookId, int bookType) {

        BookItem book = null;
        Cursor cursor = null;
        try {
            cursor = query("booklist", null, buildSelection("bookid=" + bookId + " and type=" + bookType), null, null, null, null);
            if (cursor.moveToFirst()) {
                book = new BookItem("");
                fillBookItem(book, cursor);
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

    /**
     * The row is read before deletion because its id, bookid and class are needed afterward and
     * are gone once it is deleted. deletePdfBook runs regardless of the outcome.
     */
    public boolean deleteBook(String bookFile) {
        Cursor cursor1 = query("booklist", null, buildSelection("path ="
                + "?"), new String[]{bookFile}, null, null, null);
        long lineId = -1L;
        int bookID = 0;
        LinkedList<String> shelfItemClassList = new LinkedList<String>();
        try {
            if (cursor1 != null && cursor1.moveToNext()) {
                lineId = cursor1.getInt(cursor1.getColumnIndex("id"));
                bookID = cursor1.getInt(cursor1.getColumnIndex("bookid"));
                BookshelfEditManager.getInstance().removeById(lineId);
                String shelfItemClass = cursor1.getString(cursor1.getColumnIndex("class")); // 获取书籍所在的分组
                if (!TextUtils.isEmpty(shelfItemClass)) {
                    shelfItemClassList.add(shelfItemClass);
                }
            }
        } catch (Throwable e) {

        }
        Util.close(cursor1);
        // Dependent shelf, magazine, class and extra-info cleanup runs only when this delete
        // removed at least one row.
        int count = delete("booklist", "path =" + "?", new String[]{bookFile});
        boolean result = false;
        if (count > 0) {
            result = true;
        }
        deletePdfBook(bookFile);
        // 只有删除booklist成功才去删shelfitem中相关数据
        if (result) {
            deleteShelfItemBookById(lineId);
            deleteMagazineByLineId(lineId);
            clearInvalidClass(shelfItemClassList);
            deleteBookExtraInfoByBookId(bookID);
        }
        return result;
    }


    /**
     * Matches either the path or the bookid; when several rows match, only the first returned is
     * used.
     */
    public BookItem queryBook(String path, String bookId) {

        BookItem book = null;
        Cursor cursor = null;
        try {
            cursor = query("booklist", null,
                    buildSelection("path=? or bookid=?"),
                    new String[]{path, bookId},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                book = new BookItem("");
                fillBookItem(book, cursor);
            }


        } catch (Throwable e) {
            LOG.e(e);

        } finally {
            if (cursor != null)
                cursor.close();
        }


        return book;

    }


}
