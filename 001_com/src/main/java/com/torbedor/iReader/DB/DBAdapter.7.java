package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.chap.MagicIndex;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import org.json.JSONArray;

import app.core.ShelfItem;
import app.core.SignData;

public class DBAdapter extends AbsDBAdapter {
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;
    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;

    private static int bookIdIndex2 = -1;
    private static int cachedColumnIndexC = -1;
    private static int cachedBookOrder = -1;

    public static class KeyPair {
        public String first;
        public String second;

        public KeyPair(String f, String s) {
            this.first = f;
            this.second = s;
        }
    }

    public void tryUpdateBookSortField() {
        // Returns early when the stored version string equals this value. Otherwise every book row
        // is rewritten through updateBook so the stored pinyin and sort columns are recomputed.
        if (SPHelper.getInstance().getString("iReader_version", "").equals(String.valueOf(14091953)))
            return;

        Cursor cursor = query("booklist", null, buildBookSelection(null), null, null, null, null);

        BookItem bookItem = null;
        while (cursor.moveToNext()) {
            bookItem = new BookItem("");
            fillBookItem(bookItem, cursor);
            updateBook(bookItem);
        }
        cursor.close();
    }

    public void renameFolder(String oldName, String newName) {
        // Both renames share one transaction so shelf items and the class record change together
        // or not at all.
        mDB.beginTransaction();
        try {
            updateShelfClassByClass(oldName, newName);
            updateClass(oldName, newName);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
        // Reached only when neither update threw, because an exception leaves the method after the
        // transaction is ended.
        CloudSyncManager.getInstance().markDataChanged();
    }

    public int updateBook(BookItem bookItem) {
        int ret = -1;
        try {
            LOG.I("LOG", "UpdateBook:" + bookItem.mDownStatus + " BookId:" + bookItem.mBookID + " Path:"
                    + bookItem.mFile);
            String name = bookItem.mName;
            // Strips the 《 and 》 title brackets from the item itself, so the caller's BookItem
            // changes too, not only the stored row.
            if (name != null)
                bookItem.mName = name.replace("\u300a", "").replace("\u300b", "");

            ContentValues values = new ContentValues();

            values.put("name", bookItem.mName);
            values.put("path", bookItem.mFile);
            values.put("type", bookItem.mType);
            values.put("coverpath", bookItem.mCoverPath);
            values.put("coverusedef", bookItem.mIsUserDefCover);

            values.put("charset", bookItem.mCharset);
            values.put("pinyin", bookItem.getPinYin());

            values.put("readposition", bookItem.mReadPosition);
            values.put("readpercent", bookItem.mReadPercent);
            values.put("readlasttime", bookItem.mReadTime);
            values.put("readtotaltime", bookItem.mReadTotalTime);
            values.put("readsummary", bookItem.mReadSumary);
            values.put("readzoom", bookItem.mReadZoom);
            values.put("readoffsetx", bookItem.mReadOffsetX);
            values.put("readoffsety", bookItem.mReadOffsetY);

            values.put("author", bookItem.mAuthor);
            values.put("bookid", bookItem.mBookID);
            values.put("isbn", bookItem.mISBN);
            values.put("pubisher", bookItem.mPublisher);
            values.put("publishdate", bookItem.mDRMToken);
            values.put("class", bookItem.mClass);
            values.put("tags", bookItem.mTags);

            values.put("downstatus", bookItem.mDownStatus);
            values.put("downtotalsize", bookItem.mDownTotalSize);
            values.put("downurl", bookItem.mDownUrl);

            values.put("shelfcandel", bookItem.mIsDeleteable);
            values.put("shelfweight", bookItem.mShelfOrderWeight);
            values.put("shelfhide", bookItem.mShelfHide);

            values.put("newchapcount", bookItem.mNewChapCount);

            values.put("autoorder", bookItem.mAutoOrder);
            values.put("bookstatus", bookItem.mBookOverStatus);

            values.put("ext_txt3", bookItem.getPinYinALL());
            values.put("ext_int1", bookItem.mBookSrc);
            // Any failure while building or writing the row is logged and swallowed, and the
            // method then returns -1.
            ret = update("booklist", values, "id=" + bookItem.mID, null);
        } catch (Throwable e) {
            LOG.e(e);
        }
        // Extra info is requested only for positive book ids that hasBookIdExist reports as
        // absent, and only for a logged-in account.
        if (bookItem.mBookID > 0 && !hasBookIdExist(bookItem.mBookID)) {
            // book types 26 and 27 get no extra info
            if (Account.getInstance().isLoggedIn() && bookItem.mType != 26 && bookItem.mType != 27) {
                APP.getBooksExtraInfo(bookItem.mBookID + "");
            }
        }
        return ret;
    }

    public int updateBookClass(long id, String bookshelfname) {
        ContentValues values = new ContentValues();
        values.put("class", bookshelfname);
        return update("booklist", values, "id=" + id, null);
    }

    public int updateBookClassMagazine(int resourceId, String bookShelfName) {
        // Collects every booklist id that shares this resource id, so a magazine's issues all move
        // to the new class together. For example, ids 5 and 9 give "id in (5,9)".
        String sql = "select id from booklist a,book_ext b where id=book_list_id and resource_id=" + resourceId;
        Cursor cursor = null;
        int ret = -1;
        try {
            cursor = rawQuery(sql, null);
            StringBuffer buffer = new StringBuffer();
            buffer.append("(");
            boolean hasData = false;
            while (cursor.moveToNext()) {
                hasData = true;
                buffer.append(cursor.getLong(0) + ",");
            }
            if (hasData) {
                buffer.deleteCharAt(buffer.length() - 1);
                buffer.append(")");
            }
            ContentValues values = new ContentValues();
            values.put("class", bookShelfName);
            ret = update("booklist", values, "id in " + buffer.toString(), null);
        } catch (Throwable throwable) {

        } finally {
            Util.close(cursor);
        }
        return ret;
    }

    @Override
    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        int ret = 0;
        try {
            ret = super.update(table, values, where, whereArgs);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            // Runs in finally, so edits to booklist, shelfitem or book_ext mark cloud data as
            // changed even when the update threw and 0 is returned.
            if ("booklist".equals(table) || "shelfitem".equals(table) || "book_ext".equals(table))
                CloudSyncManager.getInstance().markDataChanged();
        }
        return ret;
    }

    public Cursor queryShelfFolderBooks(String sql, String[] selectionArgs) {
        return rawQuery(sql, selectionArgs);
    }

    /**
     * 获取全部二级书架
     */
    public ArrayList<String> queryShelfItemAllClass() {
        ArrayList<String> ret = new ArrayList<String>();

        Cursor cursor = null;
        try {
            // Type 2 rows are the second-level shelves (folders), returned in shelfItemOrder.
            cursor = rawQuery("select shelfItemClass , shelfItemOrder from shelfitem where shelfItemType = 2 order by shelfItemOrder", null);
            while (cursor != null && cursor.moveToNext()) {
                ret.add(cursor.getString(0));
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return ret;
    }

    /**
     * 在二级书架中的全部书籍
     * 
     * @param shelfClassName
     */
    public Cursor queryShelfItemBooks(String shelfClassName, String orderBy, String[] colums) {
        return rawQuery(QUERY_SHELFITEM_BOOKS, new String[] {
            shelfClassName
        });
    }

    public Cursor queryShelfInFolderItemsByClass(String shelfClassName) {
        // Type 3 rows are items placed inside the named folder.
        return rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3", new String[] {
            shelfClassName
        });
    }

    public Cursor queryShelfAllBooks() {
        // Type 1 rows are the items on the main shelf, in display order.
        return rawQuery("select * from shelfitem where shelfItemType == 1 order by shelfItemOrder", null);
    }

    public ShelfItem queryShelfItemById(long id) {
        ShelfItem item = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from shelfitem where shelfItemId==" + id, null);
            if (cursor != null && cursor.moveToNext()) {
                item = new ShelfItem();
                // Column indexes are cached in statics on first use and reused for every later
                // row, so this relies on "select * from shelfitem" keeping the same column order
                // for the life of the process.
                if (STATIC_KEY_SHELF_ITEM_ID == -1) STATIC_KEY_SHELF_ITEM_ID = cursor.getColumnIndex("shelfItemId");
                if (STATIC_KEY_SHELF_ITEM_TYPE == -1) STATIC_KEY_SHELF_ITEM_TYPE = cursor.getColumnIndex("shelfItemType");
                if (STATIC_KEY_SHELF_ITEM_ORDER == -1) STATIC_KEY_SHELF_ITEM_ORDER = cursor
                        .getColumnIndex("shelfItemOrder");
                if (STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER == -1) STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = cursor
                        .getColumnIndex("shelfItemOrderInFolder");
                if (STATIC_KEY_SHELF_ITEM_CLASS == -1) STATIC_KEY_SHELF_ITEM_CLASS = cursor
                        .getColumnIndex("shelfItemClass");
                item.type = cursor.getInt(STATIC_KEY_SHELF_ITEM_ID);
                item.type = cursor.getInt(STATIC_KEY_SHELF_ITEM_TYPE);
                item.order = cursor.getInt(STATIC_KEY_SHELF_ITEM_ORDER);
                item.orderInFolder = cursor.getInt(STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER);
                item.className = cursor.getString(STATIC_KEY_SHELF_ITEM_CLASS);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return item;
    }

    public String queryShelfItemClassById(long id) {
        Cursor cursor = null;
        String name = null;
        try {
            // Returns null when the id has no row or the query fails.
            cursor = rawQuery("select * from shelfitem where shelfItemId==" + id, null);
            if (cursor != null && cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return name;
    }

    public long queryRowIdByClassName(String className) {
        long id = -1;
        Cursor cursor = null;
        try {
            // Returns -1 when no type 2 row has this class name.
            cursor = rawQuery("select rowId from shelfitem where shelfItemClass== ? and shelfItemType == 2", new String[] {
                className
            });
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return id;
    }

    public int queryShelfOrderByClass(String className) {
        int nOrder = -1;
        Cursor cursor = null;
        try {
            // Returns -1 when no type 2 row has this class name, or on query failure.
            cursor = rawQuery("select shelfItemOrder from shelfitem where shelfItemClass==? and shelfItemType == 2", new String[] {
                className
            });
            if (cursor.moveToNext()) {
                nOrder = cursor.getInt(0);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return nOrder;
    }

    public int queryShelfOrderById(long id) {
        int nOrder = -1;
        Cursor cursor = null;
        try {
            // Returns -1 when the id has no shelfitem row.
            cursor = rawQuery("select shelfItemOrder from shelfitem where shelfItemId==" + id, null);
            if (cursor.moveToNext()) {
                nOrder = cursor.getInt(0);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return nOrder;
    }

    public int queryShelfOrderInFolderById(long id) {
        int nOrder = -1;
        Cursor cursor = null;
        try {
            // Returns -1 when the id has no shelfitem row.
            cursor = rawQuery("select shelfItemOrderInFolder from shelfitem where shelfItemId==" + id, null);
            if (cursor.moveToNext()) {
                nOrder = cursor.getInt(0);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return nOrder;
    }

    public boolean queryShelfItemTableExist() {
        boolean bRet = false;
        Cursor cursor = null;
        int nCount = -1;
        try {
            // The shelfitem table counts as present only if sqlite_master lists a table with that
            // name. A failed query reports false.
            cursor = rawQuery("select count(*) from sqlite_master where type == ? and name == ?", new String[] {
                    "table", "shelfitem"
            });
            if (cursor.moveToNext()) {
                nCount = cursor.getInt(0);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        if (nCount > 0) {
            bRet = true;
        }
        return bRet;
    }

    public boolean queryShelfItemIsExistById(long id) {
        Cursor cursor = null;
        boolean bRet = false;
        try {
            cursor = rawQuery("select * from shelfitem where shelfItemId==" + id, null);
            if (cursor != null && cursor.moveToNext()) {
                bRet = true;
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return bRet;
    }

    public boolean tableIsExist(String tableName) {
        if (tableName == null) {
            return false;
        }
        boolean bRet = false;
        Cursor cursor = null;

        try {
            // quotes are doubled so the name stays a SQL string literal
            cursor = execRawQuery("select count(*) as c from sqlite_master where type ='table' and name ='"
                    + tableName.trim().replace("'", "''") + "' ");
            if (cursor == null)
                return false;

            if (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    bRet = true;
                }
            }

        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return bRet;
    }

    public SignData querySignData(String userId, String signDate) {
        SignData data = null;
        Cursor cursor = null;
        try {
            cursor = query("sign", null, "userid=? and signdate=?", new String[] { userId, signDate }, null, null, null);
            // Returns null when no row matches this user and date, or when the query itself fails.
            if (cursor.moveToFirst()) {
                data = new SignData();
                data.userId = cursor.getString(cursor.getColumnIndex("userid"));
                data.signDate = cursor.getString(cursor.getColumnIndex("signdate"));
                data.signUrl = cursor.getString(cursor.getColumnIndex("signurl"));
                data.accumulateTimes = cursor.getInt(cursor.getColumnIndex("accumulate_times"));
                data.consecTimes = cursor.getInt(cursor.getColumnIndex("consec_times"));
                data.resignableTimes = cursor.getInt(cursor.getColumnIndex("resignable_times"));
                data.currentTs = cursor.getLong(cursor.getColumnIndex("current_ts"));
                // The same current_ts column is read a second time as an int.
                data.currentTsInt = cursor.getInt(cursor.getColumnIndex("current_ts"));
                data.todayGift = cursor.getInt(cursor.getColumnIndex("today_gift"));
                // A nonzero is_signed sets notSigned to false. Zero or a missing value sets it to
                // true.
                data.notSigned = cursor.getInt(cursor.getColumnIndex("is_signed")) != 0 ? false: true;
                String giftText = cursor.getString(cursor.getColumnIndex("text"));
                // texts stays null when the column is empty. A JSON error leaves data partly
                // filled and still returns it.
                if (!TextUtils.isEmpty(giftText)) {
                    JSONArray jsonArray = new JSONArray(giftText);
                    data.texts = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data.texts[i] = (String) jsonArray.get(i);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return data;
    }

    public String[] queryStoreBookIdsByClass(String className) {
        // Only positive book ids of type 3 rows in this class are collected. Each id is read as an
        // int.
        Cursor cursor = rawQuery("select bookid from booklist x,shelfitem y where class== ? and shelfItemType == 3 and x.id = y.shelfItemId and bookid > 0",
                new String[] { className });
        // Returns an empty array, never null, when nothing matches or the query yields no cursor.
        String[] bookIds = {};
        if (cursor != null && cursor.getCount() > 0) {
            try {
                bookIds = new String[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    bookIds[i] = String.valueOf(cursor.getInt(0));
                    i++;
                }
            } catch (Throwable e) {
            }
            cursor.close();
        }
        return bookIds;
    }

    public long queryNoteIdByUnique(String uniqueStart, String uniqueEnd) {
        BookHighLight bookmark = null;
        // The left join keeps highlights that have no idea attached. Those return 0, as does no
        // match at all.
        String sql = "select * from (select * from highlight where positionstart = ? and positionend = ?) a left join paragrahIdea b on a.id=b.noteid";
        Cursor cursor = this.rawQuery(sql, new String[] { uniqueStart, uniqueEnd });
        if (cursor.moveToFirst()) {
            bookmark = new BookHighLight();
            queryHighLight(bookmark, cursor);
        }
        cursor.close();
        if (bookmark != null && bookmark.mIdea != null) return bookmark.mIdea.id;
        return 0;
    }

    public ArrayList<BookHighLight> queryOldHighLightList(long bookId) {
        // Stays null if the query throws before the list is created. Otherwise an empty list means
        // no rows matched.
        ArrayList<BookHighLight> list = null;
        String where = " where bookid=" + bookId;
        Cursor cursor = null;
        try {
            String sql = "select * from highlight " + where;
            if (isTBExist("paragrahIdea")) {
                // Once paragrahIdea exists, only highlights with no chapterId or chapterId 0 are
                // returned, with their ideas joined in. Without that table, every highlight of the
                // book is returned.
                sql = "select * from (select * from highlight " + where + ") a left join paragrahIdea b on a.id=b.noteid where chapterId is null or chapterId=0 order by chapterId,paragraphId";
            }
            cursor = rawQuery(sql, null);
            list = new ArrayList<BookHighLight>();
            while (cursor.moveToNext()) {
                BookHighLight bookmark = new BookHighLight();
                queryHighLight(bookmark, cursor);
                list.add(bookmark);
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return list;
    }

    public String queryShelfItemMagazineClass(int resourceId) {
        // Returns the class of the first matching row, or null when the resource id is not on the
        // shelf.
        String sql = "select b.shelfItemClass from book_ext a, shelfitem b where a.book_list_id = b.shelfItemId and a.resource_id=" + resourceId;
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("shelfItemClass"));
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    public ArrayList<BookItem> selectAllMagazineById(long shelfItemId) {
        ArrayList<BookItem> list = new ArrayList<BookItem>();
        String subOneSql = "select resource_id from book_ext where book_list_id=" + shelfItemId;
        Cursor cursor = null;
        try {
            // The subquery's resource id is compared with "=", so all booklist rows sharing the
            // given shelf item's resource id are returned.
            String sql = "select b.* from book_ext a,booklist b where a.resource_id=(" + subOneSql + ") and a.book_list_id=b.id";
            cursor = rawQuery(sql, null);
            while (cursor.moveToNext()) {
                BookItem item = new BookItem("");
                fillBookItem(item, cursor);
                list.add(item);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return list;
    }

    public ArrayList<MagicIndex> queryMagazineUpdateBook(int start) {
        // start is the LIMIT, not an offset. For example, 20 considers only the first 20 shelfitem
        // rows that also join booklist and book_ext.
        String sql = "select b.bookid,c.resource_id from (select shelfItemId from shelfitem limit " + start
                + ") a,booklist b,book_ext c where a.shelfItemId=b.id and a.shelfItemId=c.book_list_id";
        Cursor cursor = null;
        ArrayList<MagicIndex> list = new ArrayList<MagicIndex>();
        try {
            cursor = rawQuery(sql, null);
            while (cursor.moveToNext()) {
                MagicIndex magic = new MagicIndex();
                magic.bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                // The resource id is kept under the "magicId" key, and every entry is tagged as a
                // MAGIC source.
                magic.put("magicId", cursor.getInt(cursor.getColumnIndex("resource_id")));
                magic.sourceType = MagicIndex.SourceType.MAGIC;
                list.add(magic);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return list;
    }

}
