package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.manager.CollectionIdManager;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.ui.ShelfViewManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import app.core.IdeaManager2;
import app.core.StringUtil;

/**
 * Data access for the reader's book tables. Deletes on booklist, shelfitem and book_ext notify
 * cloud sync through the delete override, so helpers built on delete keep the shelf informed.
 */
public class DBAdapter extends AbsDBAdapter {

    public static class KeywordPair {
        public String keyword;
        public String value;

        public KeywordPair(String keyword, String value) {
            this.keyword = keyword;
            this.value = value;
        }
    }
    private static int coverPathIndex = -1;

    private static int cachedBookOrder = -1;

    /**
     * 删除数据，书籍相关的表变化后通知书架
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Stays 0 when the delete throws, so callers see a failed delete as "no rows" and are
        // never handed the exception.
        int rows = 0;
        try {
            rows = super.delete(table, whereClause, whereArgs);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            // Runs in finally, so the shelf-change notice fires for these three tables even when
            // the delete failed or removed nothing.
            if ("booklist".equals(table) || "shelfitem".equals(table) || "book_ext".equals(table)) {
                CloudSyncManager.getInstance().onShelfDataChanged();
            }
        }
        return rows;
    }

    /**
     * 删除主数据库中的书
     *
     * @param bookId
     * @return true if success
     */
    public boolean deleteBook(long bookId) {
        boolean ret = false;
        // The row is read before it is deleted, because the follow-up cleanup needs its file,
        // class, server book id and row id, which cannot be read afterwards.
        BookItem cursor = queryBook(bookId);
        if (cursor != null) {
            deletePdfBook(cursor.mFile);
        }
        BookItem bis = cursor;
        int row = delete("booklist", "id=" + bookId, null);
        boolean deleteSucess = row > 0;
        // 删除成功
        if (deleteSucess) {
            // Cleanup runs only after booklist reports removed rows. Shelf item and book_ext are
            // keyed by the row id, extra by the server book id, and highlights by the row id.
            deleteShelfItemBookById(bookId);
            deleteMagazineByLineId(bookId);
            LinkedList<String> lists = new LinkedList<String>();
            if (!TextUtils.isEmpty(bis.mClass)) {
                lists.add(bis.mClass);
                clearInvalidClass(lists);
            }
            deleteBookExtraInfoByBookId(bis.mBookID);
            deleteHighLightByBookId(bis.mID);
            ret = true;
        }
        return ret;
    }

    /**
     * 删除主数据库中的书，通过唯一的bookid
     *
     * @param bookid
     * @return true if success
     */
    public boolean deleteBookByBookId(int bookid) {
        String where = "bookid=" + bookid;
        // 先查询并获得要删除的book的id
        Cursor cursor = query("booklist", null, buildSelection(where), null, null, null, null);
        long rowid = -1;
        LinkedList<String> lists = new LinkedList<String>();
        if (cursor != null && cursor.moveToNext()) {
            // Only the first matching row is read. If nothing matches, rowid stays -1 and lists
            // stays empty.
            rowid = cursor.getInt(cursor.getColumnIndex("id"));
            String bookclass = cursor.getString(cursor.getColumnIndex("class"));
            if (!TextUtils.isEmpty(bookclass)) {
                lists.add(bookclass);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        boolean ret = false;
        try {
            int row = delete("booklist", where, null);
            // Any failure leaves ret false, which skips all follow-up cleanup.
            ret = row > 0 ? true : false;
        } catch (Throwable e) {
        }
        // 删除成功
        if (ret) {
            deleteShelfItemBookById(rowid);
            deleteMagazineByLineId(rowid);
            clearInvalidClass(lists);
            deleteBookExtraInfoByBookId(bookid);
        }
        return ret;
    }

    /**
     * 删除书的扩展信息
     *
     * @param bookId
     * @return true if success
     */
    public boolean deleteBookExtraInfoByBookId(int bookId) {
        // Non-positive ids mean there is no server book. For example, 0 returns false without
        // touching the table.
        if (bookId <= 0) {
            return false;
        }
        try {
            int row = delete("extra", "bookid=" + bookId, null);
            return row > 0 ? true : false;
        } catch (Throwable e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * 删除书签通过book_id
     *
     * @param markBookId
     * @return true，if Success
     */
    public boolean deleteBookMarkByBookId(long markBookId) {
        String strWhere = "markbookid=" + markBookId;
        int row = delete("marklist", strWhere, null);
        return row > 0 ? true : false;
    }

    /**
     * 删除多个书签
     *
     * @param marks
     *            ：书签的数组
     * @return true:删除成 ， false:删除失败
     */
    public boolean deleteBookMarks(ArrayList<BookMark> marks) {
        String strWhere = null;
        StringBuilder strIds = new StringBuilder();
        for (BookMark bookMark : marks) {
            strIds.append(bookMark.mID);
            strIds.append(",");
        }
        // Drops the trailing comma. For example, marks with ids 3, 7 and 9 give "id in (3,7,9)".
        if (strIds.length() > 0) {
            strIds.deleteCharAt(strIds.length() - 1);
        }
        strWhere = "id in (" + strIds.toString() + ")";
        int row = delete("marklist", strWhere, null);
        return row > 0 ? true : false;
    }

    public boolean deleteHistory(long row) {
        int rows = delete("history", "_id=" + row, null);
        return rows > 0 ? true : false;
    }

    /**
     * 删除单笔BookMark
     *
     * @param row
     *            ，Book Mark 唯一ID.
     * @return true: 删除成功 false:删除失败.
     */
    public boolean deleteBookMark(long row) {
        int rows = delete("marklist", "id=" + row, null);
        return rows > 0 ? true : false;
    }

    /**
     * 删除所有BookMark
     *
     * @return true, if Success
     */
    public boolean deleteBookMarkAll() {
        int row = delete("marklist", null, null);
        return row > 0 ? true : false;
    }

    /**
     * 删除高亮通过高亮唯一ID.
     *
     * @param hgId
     *            ：高亮唯一ID.
     * @return true: 删除成功 false:删除失败.
     */
    public boolean deleteHighLight(long hgId) {
        int row = delete("highlight", "id=" + hgId, null);
        boolean ret = row > 0 ? true : false;
        try {
            // Ideas attached to this highlight by noteid are removed too. Their failure is
            // ignored, and the result reflects only the highlight delete.
            IdeaManager2.getInstance().deleteIdeas("noteid=?", new String[]{String.valueOf(hgId)});
        } catch (Throwable ex) {
        }

        return ret;
    }

    /**
     * 删除所有高亮
     *
     * @return true, if Success
     */
    public boolean deleteHighLightAll() {
        int row = delete("highlight", null, null);
        return row > 0 ? true : false;
    }

    /**
     * 删除note通过book_id
     *
     * @param ownerBookId
     * @return true，if Success
     */
    public boolean deleteHighLightByBookId(long ownerBookId) {
        String strWhere = "bookid=" + ownerBookId;
        int row = delete("highlight", strWhere, null);

        try {
            // Paragraph ideas for the book go with its highlights. This delete's outcome does not
            // affect the returned value.
            delete("paragrahIdea", "ideaBookId=" + ownerBookId, null);
        } catch (Throwable ex) {
        }

        return row > 0 ? true : false;
    }

    /**
     * 删除书架项通过shelfItemId
     *
     * @param shelfItemId
     *            ：shelfItemId
     * @return true:删除成 ， false:删除失败
     */
    public boolean deleteShelfItemBookById(long shelfItemId) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            String strWhere = "shelfItemId=" + shelfItemId;
            int row = delete("shelfitem", strWhere, null);
            ret = row > 0 ? true : false;
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());

        } finally {
            Util.close(cursor);
        }
        return ret;
    }

    /**
     * 删除文件夹
     *
     * @param value
     * @return true:删除成 ， false:删除失败
     */
    public boolean deleteShelfItemFolder(String value) {
        long shelfItemId = queryRowIdByClassName(value);
        // The collection id is released only when a row id was found, meaning it is 0 or greater.
        if (shelfItemId >= 0) {
            CollectionIdManager.getInstance().removeByValue(shelfItemId);
        }
        // Type 2 limits the delete to folder rows, so books carrying the same class value are left
        // alone.
        String whereClause = "shelfItemClass=? and shelfItemType == " + 2;
        int row = delete("shelfitem", whereClause, new String[] { value });
        return row > 0 ? true : false;
    }

    /**
     * 删除空的文件夹
     *
     */
    public void deleteFolderIfIsEmpty(String bookClass) {
        Cursor cursor = null;
        try {
            cursor = getInstance().queryShelfInFolderItemsByClass(
                    bookClass);
            // The folder is removed only when nothing is left in it. Any failure leaves the folder
            // in place.
            if (cursor.getCount() == 0) {
                deleteShelfItemFolder(bookClass);
            }
        } catch (Throwable ex) {

        } finally {
            Util.close(cursor);
        }
    }

    /**
     * 选择all书籍在数据库中
     *
     * @return ArrayList<Integer> ：book ID列表
     */
    public ArrayList<Integer> getAllBookid() {

        Cursor cursor = null;
        try {

            cursor = query("booklist", null, buildSelection(null), null, null,
                    null, null);

            if (cursor != null) {
                ArrayList<Integer> lists = new ArrayList<Integer>();
                int index = cursor.getColumnIndex("bookid");
                // On an empty cursor isAfterLast is already true, so the result is an empty list.
                // Null is returned only when the query fails or yields no cursor.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    lists.add(cursor.getInt(index));
                    cursor.moveToNext();
                }
                return lists;
            }
        } catch (Throwable ex) {
            LOG.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * 选取全部解析过的书的数据库ID
     *
     * @return ArrayList<Integer> ：book ID 列表
     */
    public ArrayList<Integer> getAllExtraBookid() {

        Cursor cursor = null;
        try {

            cursor = query("extra", null, null, null, null,
                    null, null);

            if (cursor != null) {
                ArrayList<Integer> lists = new ArrayList<Integer>();
                int index = cursor.getColumnIndex("bookid");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    lists.add(cursor.getInt(index));
                    cursor.moveToNext();
                }
                return lists;
            }
        } catch (Throwable ex) {
            LOG.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public ArrayList<BookExtraInfo> getBookExtraInfos(String keyword,
                                                      String publishId, String categoryId) {
        Cursor cursor = null;
        try {
            // category|publish
            boolean isCategoryIdNull = StringUtil.isEmpty(categoryId);
            boolean isPublishIdNull = StringUtil.isEmpty(publishId);
            boolean isKeyWordNull = StringUtil.isEmpty(keyword);
            ArrayList<String> args = new ArrayList<String>();
            // Each non-empty filter adds a clause and its arguments, in placeholder order. For
            // example, publishId "12" and keyword "ab" give "pubisher = ? AND (name like ? OR
            // author like ? )" with args 12, %ab%, %ab%.
            String sql = "select * from extra WHERE ";
            if (!isPublishIdNull) {
                sql += "pubisher = ?";
                args.add(publishId);
            }
           // " AND " goes in only when the publisher clause is present and another clause follows
           // it.
           sql += !isPublishIdNull && (!isCategoryIdNull || !isKeyWordNull)
                    ? " AND " : "";
            if (!isCategoryIdNull) {
                sql += "categoryName = ?";
                args.add(categoryId);
            }
            // Joins the category clause to the keyword clause only when both are present.
            sql += !isCategoryIdNull && !isKeyWordNull ? " AND " : "";
            if (!isKeyWordNull) {
                sql += "(name like ? OR author like ? )";
                args.add("%" + keyword + "%");
                args.add("%" + keyword + "%");
            }
            cursor = rawQuery(sql, args.toArray(new String[args.size()]));
            if (cursor != null) {
                ArrayList<BookExtraInfo> infos = new ArrayList<BookExtraInfo>();
                int bookIdIndex = cursor.getColumnIndex("bookid");
                int nameIndex = cursor.getColumnIndex("name");
                int publisherIdIndex = cursor.getColumnIndex("publisherId");
                int publisherIndex = cursor.getColumnIndex("pubisher");
                int categoryIdIndex = cursor.getColumnIndex("categoryId");
                int categoryIndex = cursor.getColumnIndex("categoryName");
                int authorIndex = cursor.getColumnIndex("author");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int bookId = cursor.getInt(bookIdIndex);
                    String name = cursor.getString(nameIndex);
                    int publishId2 = cursor.getInt(publisherIdIndex);
                    String pubisher = cursor.getString(publisherIndex);
                    int categoryId2 = cursor.getInt(categoryIdIndex);
                    String categoryName = cursor.getString(categoryIndex);
                    String author = cursor.getString(authorIndex);
                    BookExtraInfo bookExtraInfo = new BookExtraInfo(bookId,
                            name, publishId2, pubisher, categoryId2,
                            categoryName, author);
                    infos.add(bookExtraInfo);
                    cursor.moveToNext();
                }
                return infos;
            }
        } catch (Throwable ex) {
            LOG.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * 通过模糊关键字查询排序用标签信息
     *
     * @param fuzzyKeyword
     *            :模糊搜索关键字
     * @return sortJson:for example{'publishers':'出版社1,出版社2','categorys':
     *         '历史,传记'}
     */
    public String getBookExtraSortInfosByFuzzyKey(String fuzzyKeyword) {
        Cursor cursor = null;
        try {
            boolean isKeyWordNull = StringUtil.isEmpty(fuzzyKeyword);
            String sql = "select * from extra";
            String[] args = null;
            if (!isKeyWordNull) {
                sql += " WHERE (name like ? OR author like ? )";
                args = new String[] { "%" + fuzzyKeyword + "%", "%" + fuzzyKeyword + "%" };
            }
            cursor = rawQuery(sql, args);
            if (cursor != null) {
                StringBuilder categoryBuilder = new StringBuilder();
                StringBuilder publishBuilder = new StringBuilder();
                int publisherIndex = cursor.getColumnIndex("pubisher");
                int categoryIndex = cursor.getColumnIndex("categoryName");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String publisher = cursor.getString(publisherIndex);
                    String category = cursor.getString(categoryIndex);

                    // Each non-empty value gets a trailing comma unless it comes from the last
                    // row. For example, publishers A and B give "A,B". Duplicates are kept.
                    if (!StringUtil.isEmpty(publisher)) {
                        if (cursor.isLast()) {
                            publishBuilder.append(publisher);
                        } else {
                            publishBuilder.append(publisher).append(",");
                        }
                    }
                    if (!StringUtil.isEmpty(category)) {
                        if (cursor.isLast()) {
                            categoryBuilder.append(category);
                        }else {
                            categoryBuilder.append(category).append(",");
                        }

                    }
                    cursor.moveToNext();
                }
                return "{'publishers':'" + publishBuilder.toString() + "','categorys':'" + categoryBuilder.toString() + "'}";
            }
        } catch (Throwable ex) {
            LOG.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public synchronized boolean execSQL(String sql) {
        try {
            mDB.execSQL(sql);
            return true;
        } catch (Throwable ex) {
            LOG.e(ex);
        }
        return false;
    }

    @Override
    public Cursor execRawQuery(String sql) {
        try {
            // The caller owns the returned cursor and must close it. It is null on failure.
            return mDB.rawQuery(sql, null);
        } catch (Throwable ex) {
            LOG.e(ex);
        }
        return null;
    }

    public String getBookShelfIds() {
        Cursor cursor = null;
        try {
            cursor = query("booklist", null, null, null, null, null,
                    null);
            if (cursor != null) {
                StringBuffer sb = new StringBuffer();
                int columnIndex = cursor.getColumnIndex("bookid");
                while (cursor.moveToNext()) {
                    int bookid = cursor.getInt(columnIndex);
                    // Only positive ids are listed. For example, rows 12, 0 and 34 give "12,34".
                    if (bookid > 0) {
                        sb.append(bookid + ",");
                    }
                }

                // No qualifying ids gives "", and so does a failure. Null comes only when the
                // query yields no cursor.
                return sb.length() > 0 ? sb.substring(0, sb.length() - 1)
                        : "";
            }
        } catch (Throwable ex) {
            LOG.e(ex);
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getSQLCreateExtraTable() {
        // Queries in this class use these column names exactly as spelled here.
        return "CREATE TABLE IF NOT EXISTS extra (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "bookid Integer,name varchar(300),publisherId Integer,pubisher varchar(300),"
                + "categoryId Integer,categoryName varchar(300),author varchar(300),"
                + "item_ext_txt1 text,item_ext_txt2 text,item_ext_txt3 text,item_ext_txt4 text );";
    }

    public String getSQLCreateTxtUploadTable() {
        return "CREATE TABLE IF NOT EXISTS txtupload (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "bookname varchar(300),username varchar(300));";
    }

    public boolean deleteDownload(final String fileName) {
        int delRows = delete("download", "path =?", new String[] { fileName });
        return delRows > 0 ? true : false;
    }

    public String getShelfItemResourceClassByMagazineId(int magazineRId) {
        String class_name = null;
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("select a.shelfItemClass");
            query.append(" from shelfitem a,book_ext b");
            query.append(" where b.book_list_id=a.shelfItemId");
            query.append(" and b.resource_id=" + magazineRId);
            cursor = rawQuery(query.toString(), null);
            // Takes the first match only. The result stays null when nothing matches or the query
            // fails.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("shelfItemClass");
                class_name = cursor.getString(index);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return class_name;
    }

    public boolean deleteAllMagazineById(long shelfItemId) {
        boolean ret = true;
        String query = "select resource_id from book_ext where book_list_id="
                + shelfItemId;

        Cursor cursor = null;
        Cursor cursor_check = null;
        try {
            cursor = rawQuery(query, null);
            // Only the first resource_id linked to the shelf item is handled. With no link,
            // nothing is deleted and false is returned.
            if (cursor.moveToNext()) {
                int resourceId = cursor.getInt(0);
                cursor_check = rawQuery(
                        "select path,book_list_id from book_ext,booklist where resource_id="
                                + resourceId + " and id=book_list_id", null);
                boolean hasData = false;
                StringBuffer sql = new StringBuffer();
                sql.append("delete from booklist where id in (");
                // Collects every booklist row sharing the resource and cancels its download task
                // by path before the rows are removed.
                while (cursor_check.moveToNext()) {
                    sql.append(cursor_check.getInt(cursor_check
                            .getColumnIndex("book_list_id")) + ",");
                    Ebk3DownloadManager.getInstance()
                            .removeTask(
                                    cursor_check.getString(cursor_check
                                            .getColumnIndex("path")));
                    hasData = true;
                }
                if (hasData) {
                    // Drops the trailing comma before closing the id list.
                    sql.deleteCharAt(sql.length() - 1);
                    sql.append(")");
                }
                StringBuffer del_booklist = new StringBuffer();
                del_booklist.append("delete from book_ext where resource_id=");
                del_booklist.append(resourceId);
                // booklist rows go first, then the book_ext rows for the resource. Results of
                // these statements do not change ret.
                execSQL(sql.toString());
                execSQL(del_booklist.toString());

            } else {
                ret = false;
            }
        } catch (Throwable ex) {
            ret = false;
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
            Util.close(cursor_check);
        }
        return ret;
    }

    public boolean deleteInvalidMagazine(int resourceId, long shelfItemId) {
        boolean ret = true;
        String query = "select shelfItemId from shelfitem,book_ext where resource_id="
                + resourceId + " and shelfItemId=book_list_id";

        Cursor cursor = null;
        Cursor cursor_check = null;
        try {
            cursor = rawQuery(query, null);
            // Continues only when more than one shelf item shares the resource. A single or
            // missing link returns false with nothing deleted.
            if (cursor.getCount() > 1) {
                Util.close(cursor);
            } else {
                Util.close(cursor);
                return false;
            }
            cursor_check = rawQuery(
                    "select book_list_id from book_ext where resource_id="
                            + resourceId, null);
            boolean hasData = false;
            StringBuffer sql = new StringBuffer();
            // Removes every shelf item linked to the resource except shelfItemId, which is kept.
            sql.append("delete from shelfitem where shelfItemId<>"
                    + shelfItemId + " and shelfItemId in (");
            while (cursor_check.moveToNext()) {
                sql.append(cursor_check.getInt(0) + ",");
                hasData = true;
            }
            if (hasData) {
                sql.deleteCharAt(sql.length() - 1);
                sql.append(")");
                execSQL(sql.toString());
            }
        } catch (Throwable ex) {
            ret = false;
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
            Util.close(cursor_check);
        }
        return ret;
    }

    /**
     * 删除杂志，通过文件路径
     *
     * @param filePath
     * @return true if success
     */
    public boolean deleteMagazineByFilePath(String filePath) {
        Cursor cursor = query("booklist", null, "path =?", new String[] { filePath }, null, null, null);
        LinkedList<String> lists = new LinkedList<String>();
        long rowid = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    rowid = cursor.getInt(cursor.getColumnIndex("id"));
                    // The shelf view drops the item as soon as the row is found, before the
                    // booklist delete runs.
                    ShelfViewManager.getInstance().removeItem(rowid);
                    String bookclass = cursor.getString(cursor.getColumnIndex("class"));
                    if (!TextUtils.isEmpty(bookclass)) {
                        lists.add(bookclass);
                    }
                }
            } catch (Throwable e) {
            }
        }
        Util.close(cursor);
        int row = delete("booklist", "path =?", new String[] { filePath });
        boolean ret = row > 0 ? true : false;
        if (ret) {
            // Runs only after the booklist delete removed rows. With no prior match, rowid stays
            // -1.
            deleteMagazineByLineId(rowid);
            clearInvalidClass(lists);
        }
        return ret;
    }

    /**
     * 删除杂志扩展信息，通过booklist的id
     *
     * @param bookListId
     * @return true if success
     */
    public boolean deleteMagazineByLineId(long bookListId) {
        boolean ret = false;
        try {
            int row = delete("book_ext", "book_list_id=" + bookListId, null);
            ret = row > 0 ? true : false;
        } catch (Throwable e) {
        }
        return ret;
    }

    public int deleteBatchBooksByBookIds(List<Integer> bookIds) {
        // Null or empty input returns 0 before any database access.
        if (bookIds == null || bookIds.isEmpty()) {
            return 0;
        }
        
        // 构建WHERE条件：同时检查isdeleted字段
        StringBuilder whereClause = new StringBuilder();
        
        // 添加bookid条件
        whereClause.append("bookid IN (");
        for (int i = 0; i < bookIds.size(); i++) {
            if (i > 0) {
                whereClause.append(",");
            }
            whereClause.append(bookIds.get(i));
        }
        whereClause.append(")");
        
        // 添加isdeleted条件，确保只标记未删除的数据
        whereClause.append(" AND (").append("isdeleted").append(" IS NULL OR ")
                  .append("isdeleted").append(" = 0)");
        
        if (mDB == null) {
            LOG.E("DBAdapter", "数据库未初始化");
            return 0;
        }
        
        int markedCount = 0;
        mDB.beginTransaction();
        try {
            // 使用update操作软删除：将isdeleted字段设置为1
            ContentValues values = new ContentValues();
            values.put("isdeleted", 1);
            
            markedCount = update("booklist", values, whereClause.toString(), null);
            
            // 记录操作日志
            if (markedCount > 0) {
                LOG.D("DBAdapter", "批量软删除书籍完成，成功标记: " + markedCount + " 本");
            }
            
            // Reached only when the update did not throw. Otherwise endTransaction rolls back and
            // 0 is returned.
            mDB.setTransactionSuccessful();
        } catch (Throwable e) {
            markedCount = 0;
            LOG.E("DBAdapter", "批量软删除书籍失败，事务已回滚", e);
        } finally {
            mDB.endTransaction();
        }
        
        return markedCount;
    }

    public boolean deleteBatchDownload(int bookId, int chapterId) {
        // Both ids are bound as string arguments. A row is removed only when both match.
        int delRows = delete("batchdownload", "bookId =? AND chapterId = ?", 
                new String[] { 
                    String.valueOf(bookId), 
                    String.valueOf(chapterId) 
                });
        return delRows > 0 ? true : false;
    }

    public void deleteOpenType(String client_id) {
        try {
            // The value is matched against the bookId column. Failures are only logged.
            delete("openmode", "bookId=?", new String[] { client_id });
        } catch (Throwable ex) {
            LOG.E("DB", ex.toString());
        }
    }
}
