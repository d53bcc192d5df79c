package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import app.core.BookInfo3;
import app.core.BookCoverInfo;

/**
 * 数据库适配器：实现了部分常用的数据库操作接口。
 */
public class DBAdapter extends AbsDBAdapter {
    private static DBAdapter instance;

    /**
     * These are column-index caches filled lazily by creatHolder. -1 means not resolved yet.
     */
    private static int idIndex = -1;
    private static int nameIndex = -1;
    private static int cacheVersion = -1;
    private static int coverUsedefIndex = -1;
    private static int cachedCount = -1;
    private static int bookIdIndex = -1;
    private static int bookIdIndex2 = -1;
    private static int cachedShelfOrder = -1;
    private static int authorIndex = -1;
    private static int cachedBookOrder = -1;
    private static int pathIndex = -1;
    private static int readPercentIndex = -1;
    private static int cachedColumnIndexC = -1;
    private static int authorIndex2 = -1;
    private static int coverPathIndex = -1;
    private static int classIndex = -1;

    public static class TableColumn {
        public String columnName;
        public String columnType;

        public TableColumn(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }
    }

    /**
     * 创建打开方式数据库表
     */
    public static String getSQLCreateOpenMode() {
        ArrayList<TableColumn> arrayList = new ArrayList<>();
        arrayList.add(new TableColumn("id", "integer primary key autoincrement "));
        arrayList.add(new TableColumn("bookId", "integer"));
        arrayList.add(new TableColumn("initialOpenType", "integer"));
        arrayList.add(new TableColumn("customOpenType", "integer"));
        arrayList.add(new TableColumn("readType", "integer"));
        arrayList.add(new TableColumn("screenMode", "integer"));

        // "if not exists" makes repeated calls harmless. The output looks like "create table if
        // not exists openmode (id integer primary key autoincrement ,bookId integer,...);".
        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append("openmode");
        builder.append(" (");
        int len = arrayList.size();
        for (int i = 0; i < len; i++) {
            TableColumn column = arrayList.get(i);
            if (column == null) {
                continue;
            }
            builder.append(column.columnName);
            builder.append(" ");
            builder.append(column.columnType);
            if (i != len - 1) {
                builder.append(",");
            }
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * 创建shelf item数据库表的SQL
     */
    public static String getSQLCreateShelfItem() {
        // This table has no primary key or unique constraint, so nothing in the schema stops
        // duplicate shelfItemId rows.
        ArrayList<TableColumn> arrayList = new ArrayList<>();
        arrayList.add(new TableColumn("shelfItemId", "integer "));
        arrayList.add(new TableColumn("shelfItemType", "integer"));
        arrayList.add(new TableColumn("shelfItemOrder", "integer"));
        arrayList.add(new TableColumn("shelfItemOrderInFolder", "integer"));
        arrayList.add(new TableColumn("shelfItemClass", "text"));
        arrayList.add(new TableColumn("item_ext_txt1", "text"));
        arrayList.add(new TableColumn("item_ext_txt2", "text"));
        arrayList.add(new TableColumn("item_ext_txt3", "text"));
        arrayList.add(new TableColumn("item_ext_txt4", "text"));
        arrayList.add(new TableColumn("item_ext_txt5", "text"));
        arrayList.add(new TableColumn("item_ext_txt6", "text"));
        arrayList.add(new TableColumn("item_ext_txt7", "text"));

        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append("shelfitem");
        builder.append(" (");
        int len = arrayList.size();
        for (int i = 0; i < len; i++) {
            TableColumn column = arrayList.get(i);
            if (column == null) {
                continue;
            }
            builder.append(column.columnName);
            builder.append(" ");
            builder.append(column.columnType);
            if (i != len - 1) {
                builder.append(",");
            }
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * 创建签到数据库表
     */
    public static String getSQLCreateSign() {
        ArrayList<TableColumn> arrayList = new ArrayList<>();
        arrayList.add(new TableColumn("id", "integer primary key autoincrement "));
        arrayList.add(new TableColumn("userid", "text"));
        arrayList.add(new TableColumn("signdate", "text"));
        arrayList.add(new TableColumn("signurl", "text"));
        arrayList.add(new TableColumn("accumulate_times", "integer"));
        arrayList.add(new TableColumn("consec_times", "integer"));
        arrayList.add(new TableColumn("resignable_times", "integer"));
        arrayList.add(new TableColumn("current_ts", "integer"));
        arrayList.add(new TableColumn("expired", "text"));
        arrayList.add(new TableColumn("text", "text"));
        arrayList.add(new TableColumn("today_gift", "integer"));
        arrayList.add(new TableColumn("is_signed", "integer"));
        arrayList.add(new TableColumn("ext1", "text"));
        arrayList.add(new TableColumn("ext2", "text"));

        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append("sign");
        builder.append(" (");
        int len = arrayList.size();
        for (int i = 0; i < len; i++) {
            TableColumn column = arrayList.get(i);
            if (column == null) {
                continue;
            }
            builder.append(column.columnName);
            builder.append(" ");
            builder.append(column.columnType);
            if (i != len - 1) {
                builder.append(",");
            }
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * An empty or null class, or one of these three names, means the item sits on the top-level
     * shelf rather than in a folder.
     */
    public static boolean isFolderTypeBookShelf(String classString) {
        return TextUtils.isEmpty(classString) || "全部分类".equals(classString) || "全部图书".equals(classString)
                || "书架".equals(classString);
    }

    /**
     * 构造图书数据内容值
     */
    private ContentValues buildBookValues(BookItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.mName);
        values.put("path", item.mFile);
        values.put("type", item.mType);
        values.put("coverpath", item.mCoverPath);
        values.put("coverusedef", item.mIsUserDefCover);
        values.put("charset", item.mCharset);
        values.put("pinyin", item.getPinYin());
        values.put("readposition", item.mReadPosition);
        values.put("readpercent", item.mReadPercent);
        values.put("readlasttime", item.mReadTime);
        values.put("readtotaltime", item.mReadPosition);
        values.put("readsummary", item.mReadSumary);
        values.put("readzoom", item.mReadZoom);
        values.put("readoffsetx", item.mReadOffsetX);
        values.put("readoffsety", item.mReadOffsetY);
        values.put("author", item.mAuthor);
        values.put("bookid", item.mBookID);
        values.put("isbn", item.mISBN);
        values.put("pubisher", item.mPublisher);
        values.put("publishdate", item.mDRMToken);
        values.put("class", item.mClass);
        values.put("tags", item.mTags);
        values.put("downstatus", item.mDownStatus);
        values.put("downtotalsize", item.mDownTotalSize);
        values.put("downurl", item.mDownUrl);
        values.put("shelfcandel", item.mIsDeleteable);
        values.put("shelfweight", item.mShelfOrderWeight);
        values.put("shelfhide", item.mShelfHide);
        values.put("newchapcount", item.mNewChapCount);
        values.put("autoorder", item.mAutoOrder);
        values.put("bookstatus", item.mBookOverStatus);
        // Every saved book is written as not deleted, so saving a row flagged as deleted makes it
        // visible again.
        values.put("isdeleted", 0);
        values.put("ext_txt3", item.getPinYinALL());
        values.put("ext_txt2", item.mPicUrl);
        values.put("ext_int1", item.mBookSrc);
        return values;
    }

    /**
     * 查询全部图书数据
     */
    public static ArrayList<BookItem> queryALLBook() {
        ArrayList<BookItem> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads every row with no isdeleted filter, so rows flagged as deleted are included.
            // On error, whatever was read so far is returned, never null.
            cursor = getInstance().execRawQuery("select * from booklist");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    BookItem item = readBookItem(cursor);
                    arrayList.add(item);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Rows with a NULL isdeleted count as visible. The column is added by ALTER TABLE, so it is
     * NULL in rows that existed before. The parentheses keep an OR inside selection from escaping
     * the filter. For example, "type == 13" becomes "(type == 13) AND (isdeleted IS NULL OR
     * isdeleted = 0)".
     */
    private String buildVisibleFilter(String selection) {
        if (TextUtils.isEmpty(selection)) {
            return "(isdeleted IS NULL OR isdeleted = 0)";
        }
        return "(" + selection + ") AND (isdeleted IS NULL OR isdeleted = 0)";
    }

    /**
     * Errors are ignored so that running this again when the column already exists does not break
     * the upgrade.
     */
    public static void updateBookTableForVersion20(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE booklist ADD isdeleted integer;");
        } catch (Exception e) {

        }
    }

    // 将不在书架里面的杂志在书架中显示出来
    public void addOtherMagazine() {
        Cursor cursor1 = null;
        try {
            String sql = "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null";
            cursor1 = rawQuery(sql, null);
            // This is a cheap existence check. The return still passes through finally, so cursor1
            // is closed.
            if (cursor1.getCount() == 0) {
                return;
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor1);
        }

        Cursor cursor = null;
        try {
            // Rows are walked from the highest order down. Each shift only touches orders above
            // the current row, and those rows have already been visited, so the orders still to be
            // read from this cursor stay accurate.
            cursor = rawQuery("select * from shelfitem,book_ext where shelfItemId=book_list_id order by shelfItemOrder desc", null);
            while (cursor.moveToNext()) {
                Cursor cursor2 = null;
                try {
                    // Finds book_ext rows with the same resource_id that have no shelf row yet.
                    String sql2 = "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null and b.resource_id=";
                    sql2 += cursor.getInt(cursor.getColumnIndex("resource_id"));
                    cursor2 = rawQuery(sql2, null);
                    if (cursor2.getCount() > 0) {
                        int orderBase;
                        String shelfClass = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
                        if (isFolderTypeBookShelf(shelfClass)) {
                            // Opens a gap of cursor2.getCount() slots right after the current
                            // item. The new items then take orderBase+1 to orderBase+n. The upper
                            // bound 100000000 is the same order checkBookShelfTable expects on the
                            // last type-5 shelf row.
                            updateShelfOrderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrder")) + 1, 100000000, cursor2.getCount());
                            orderBase = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
                        } else {
                            updateShelfOrderInFolderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder")) + 1, 100000000, shelfClass,
                                    cursor2.getCount());
                            orderBase = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                        }

                        int index = 1;
                        while (cursor2.moveToNext()) {
                            long bookId = cursor2.getLong(cursor2.getColumnIndex("book_list_id"));
                            if (isFolderTypeBookShelf(shelfClass)) {
                                // Top-level items carry their order in shelfItemOrder and use -1
                                // for the in-folder order. Folder items (type 3) do the reverse.
                                insertShelfItem(bookId, 1, orderBase + index, -1, shelfClass);
                            } else {
                                insertShelfItem(bookId, 3, -1, orderBase + index, shelfClass);
                            }

                            updateBookClass(bookId, shelfClass);
                            index++;
                        }
                    }
                } catch (Throwable e) {
                    LOG.E("SQL", e.getMessage());
                } finally {
                    Util.close(cursor2);
                }
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    public void batchExtraTable(List<BookExtraInfo> listBookExtraInfo) {
        // A null or empty list does nothing.
        if (listBookExtraInfo != null && listBookExtraInfo.size() > 0) {
            for (BookExtraInfo extraInfo : listBookExtraInfo) {
                updateOrinsertExtraTable(extraInfo);
            }
        }
    }

    /**
     * Returns false when shelfitem or the visible booklist is empty, or when a query fails.
     * Returns true only after the last-slot check passes or the slot is repaired.
     */
    public boolean checkBookShelfTable() {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from shelfitem order by shelfItemOrder", null);
            long[] shelfItemId = null;
            int[] shelfItemOrder = null;
            int[] shelfItemOrderInFolder = null;
            String[] shelfItemClass = null;
            int[] shelfItemType = null;
            if (cursor != null && cursor.getCount() > 0) {
                int length = cursor.getCount();
                shelfItemId = new long[length];
                shelfItemOrder = new int[length];
                shelfItemOrderInFolder = new int[length];
                shelfItemClass = new String[length];
                shelfItemType = new int[length];
                int index = 0;
                while (cursor.moveToNext()) {
                    shelfItemId[index] = cursor.getLong(cursor.getColumnIndex("shelfItemId"));
                    shelfItemOrder[index] = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
                    shelfItemOrderInFolder[index] = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                    shelfItemClass[index] = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
                    shelfItemType[index] = cursor.getInt(cursor.getColumnIndex("shelfItemType"));
                    index++;
                }
            } else {
                Util.close(cursor);
                return false;
            }
            Util.close(cursor);

            String sql = "select id from booklist where " + buildVisibleFilter(null);
            LinkedList<Long> booklistId = new LinkedList<>();
            try {
                cursor = rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int bookId = cursor.getInt(0);
                        booklistId.add((long) bookId);
                    }
                } else {
                    return false;
                }
            } catch (Throwable e) {
                return false;
            } finally {
                Util.close(cursor);
            }

            int defaultRank = queryFirstOrder();
            defaultRank = defaultRank - 1;
            boolean checkDefaultRank = false;
            // If the first order is low, every top-level item is renumbered in sequence starting
            // at 1000000. Otherwise the orders are only made strictly increasing. For example,
            // with defaultRank 20000 and orders 20005, 20005, 20003, the first item sets
            // defaultRank to 20005, and the next two are moved to 20006 and 20007.
            if (defaultRank <= 10000) {
                defaultRank = 1000000;
                checkDefaultRank = true;
            }
            String strDeletebook = "";
            // 最后一项单独检查
            int length = shelfItemId.length - 1;
            for (int i = 0; i < length; i++) {
                // A shelf row whose id has no visible booklist row is queued for deletion. Rows
                // with id -1 are never queued.
                if (shelfItemId[i] != -1L && !booklistId.contains(shelfItemId[i])) {
                    strDeletebook += shelfItemId[i] + ",";
                } else if (shelfItemOrder[i] != -1) {
                    if (checkDefaultRank) {
                        if (shelfItemOrder[i] != defaultRank) {
                            updateShelfOrder(shelfItemType[i], shelfItemId[i], shelfItemClass[i], defaultRank);
                        }
                        defaultRank++;
                    } else if (shelfItemOrder[i] <= defaultRank) {
                        defaultRank++;
                        updateShelfOrder(shelfItemType[i], shelfItemId[i], shelfItemClass[i], defaultRank);
                    } else if (shelfItemOrder[i] > defaultRank) {
                        defaultRank = shelfItemOrder[i];
                    }
                }
            }

            if (strDeletebook.length() > 0) {
                // Drops the trailing comma, so "12,15," becomes "12,15" inside IN (...).
                strDeletebook = strDeletebook.substring(0, strDeletebook.length() - 1);
                String deleteSql = "delete from shelfitem where shelfItemId in (" + strDeletebook + ")";
                getInstance().execSQL(deleteSql);
            }

            // Runs after the deletions so that folders emptied by them are also removed.
            removeEmptyClassItems();

            // The healthy case is a last row of type 5 at order 100000000 in class "书架". If that
            // row is missing, the single visible book of type 13, when there is exactly one, is
            // moved into that slot.
            if (shelfItemType[length] == 5 && shelfItemOrder[length] == 100000000 && "书架".equals(shelfItemClass[length])) {
                return true;
            }

            sql = "select id from booklist where " + buildVisibleFilter("type == 13");
            try {
                cursor = rawQuery(sql, null);
                if (cursor != null && cursor.getCount() == 1) {
                    long id = -1L;
                    // getCount() is 1 here, so this loop reads exactly one id.
                    while (cursor.moveToNext()) {
                        id = cursor.getInt(0);
                    }
                    if (id > 0) {
                        updateShelfItemAll(id, "书架", -1, 100000000, 5);
                    }
                    return true;
                }
            } catch (Throwable e) {
                return false;
            } finally {
                Util.close(cursor);
            }
        } catch (Throwable e) {
            Util.close(cursor);
        }
        return false;
    }

    public void clearBookShelfTable() {
        // The three deletes run separately with no transaction, so a failure partway leaves the
        // earlier tables already emptied.
        delete("booklist", null, null);
        delete("shelfitem", null, null);
        delete("book_ext", null, null);
    }

    public void clearInvalidClass(LinkedList<String> listClass) {
        if (listClass != null && listClass.size() > 0) {
            for (int i = 0; i < listClass.size(); i++) {
                String className = listClass.get(i);
                // Null or empty class names are skipped.
                if (!TextUtils.isEmpty(className)) {
                    deleteFolderIfIsEmpty(className);
                }
            }
        }
    }

    /**
     * 清除打开方式表
     */
    public void clearOpenModeAC() {
        try {
            delete("openmode", null, null);
        } catch (Throwable e) {
            LOG.E("DB", e.toString());
        }
    }

    /**
     * 清除签到数据
     */
    public void clearSignData() {
        try {
            delete("sign", null, null);
        } catch (Throwable e) {
            LOG.E("DB", e.toString());
        }
    }

    @Override
    public synchronized void close() {
        // The singleton reference is cleared only when a database was open.
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    /**
     * Returns whichever of the two paths has the higher shelfItemOrder. Returns null when neither
     * path is on the shelf or the query fails.
     */
    public String compareOrderByBookId(String path1, String path2) {
        Cursor cursor = null;
        try {
            // 转义单引号，避免路径中的引号破坏SQL
            String sql = "select path from booklist,shelfitem where id=shelfItemId and path in ('"
                    + String.valueOf(path1).replace("'", "''") + "','" + String.valueOf(path2).replace("'", "''")
                    + "') order by shelfItemOrder desc limit 1";
            cursor = rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("path"));
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    /**
     * Column indexes are resolved on the first call and reused for every later cursor, even across
     * close(). Every cursor passed here must therefore have the same column layout, including the
     * shelfitem order columns.
     */
    public BookInfo3 creatHolder(Cursor sc) {
        BookInfo3 holder = null;
        try {
            holder = new BookInfo3();
            if (idIndex == -1) {
                idIndex = sc.getColumnIndex("_id");
            }
            if (nameIndex == -1) {
                nameIndex = sc.getColumnIndex("name");
            }
            if (cacheVersion == -1) {
                cacheVersion = sc.getColumnIndex("type");
            }
            if (coverUsedefIndex == -1) {
                coverUsedefIndex = sc.getColumnIndex("coverusedef");
            }
            if (cachedCount == -1) {
                cachedCount = sc.getColumnIndex("coverpath");
            }
            if (bookIdIndex == -1) {
                bookIdIndex = sc.getColumnIndex("path");
            }
            if (bookIdIndex2 == -1) {
                bookIdIndex2 = sc.getColumnIndex("bookid");
            }
            if (cachedShelfOrder == -1) {
                cachedShelfOrder = sc.getColumnIndex("newchapcount");
            }
            if (authorIndex == -1) {
                authorIndex = sc.getColumnIndex("author");
            }
            if (cachedBookOrder == -1) {
                cachedBookOrder = sc.getColumnIndex("readsummary");
            }
            if (pathIndex == -1) {
                pathIndex = sc.getColumnIndex("readposition");
            }
            if (readPercentIndex == -1) {
                readPercentIndex = sc.getColumnIndex("readpercent");
            }
            if (cachedColumnIndexC == -1) {
                cachedColumnIndexC = sc.getColumnIndex("class");
            }
            if (authorIndex2 == -1) {
                authorIndex2 = sc.getColumnIndex("shelfItemOrder");
            }
            if (coverPathIndex == -1) {
                coverPathIndex = sc.getColumnIndex("shelfItemOrderInFolder");
            }
            if (classIndex == -1) {
                classIndex = sc.getColumnIndex("downtotalsize");
            }
            holder.id = sc.getInt(idIndex);
            holder.bookName = sc.getString(nameIndex);
            holder.bookType = sc.getInt(cacheVersion);
            // isSelected is true only when coverusedef is 0.
            holder.isSelected = (sc.getInt(coverUsedefIndex) == 0);
            holder.bookDesc = sc.getString(cachedCount);
            holder.bookPath = sc.getString(bookIdIndex);
            holder.bookId = sc.getInt(bookIdIndex2);
            holder.isDeleted = false;
            if (sc.getInt(cachedShelfOrder) > 0) {
                holder.isDeleted = true;
            }
            holder.author = sc.getString(authorIndex);
            holder.sortKey = sc.getString(cachedBookOrder);
            holder.tagList = sc.getString(pathIndex);
            holder.sourceFrom = sc.getString(readPercentIndex);
            holder.localUrl = sc.getString(cachedColumnIndexC);
            holder.minValue = sc.getLong(authorIndex2);
            holder.maxValue = sc.getLong(coverPathIndex);
            holder.totalSize = sc.getInt(classIndex);
            // When no cover path is stored and the book path has a base name, a cover path is
            // derived from the book path.
            if (TextUtils.isEmpty(holder.bookDesc) && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.bookPath))) {
                holder.bookDesc = PATH.getCoverPathName(holder.bookPath);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        // When bookId is 0, extra gets a fresh BookCoverInfo instead of initState. This line also
        // runs after a caught exception.
        if (holder.bookId != 0) {
            holder.extra = initState(holder.bookPath);
        } else {
            holder.extra = new BookCoverInfo();
        }
        return holder;
    }

    public void createMagazineTable() {
        execSQL(getSQLCreateMagazine());
    }

    public void createOpenModeTB() {
        execSQL(getSQLCreateOpenMode());
    }

    public boolean createShelfItem() {
        return execSQL(getSQLCreateShelfItem());
    }

    public void createTB(String sqlCreate) {
        execSQL(sqlCreate);
    }
}
