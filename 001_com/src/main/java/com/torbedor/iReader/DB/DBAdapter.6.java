package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import app.core.BookInfo3;
import app.core.HighLightGroup;
import app.core.CartoonOpenMode;
import app.core.IdeaManager2;

public class DBAdapter extends AbsDBAdapter
{
    // Cached values, -1 while unset
    private static int sCachedIndex = -1;
    private static int sCachedCount = -1;
    private static int sCachedOrder = -1;
    private static int sCachedId = -1;

    public static class StringPair
    {
        public String first;
        public String second;

        public StringPair(String first, String second)
        {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Returns null when no row matches or the query fails.
     */
    public BookItem queryBook(long id)
    {
        Cursor cursor = null;
        BookItem bi = null;
        try
        {
            cursor = query("booklist", null, filterSelection("id=" + id), null, null, null, null);
            if (cursor.moveToFirst())
            {
                bi = new BookItem("");
                fillBookItem(bi, cursor);
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return bi;
    }

    /**
     * Counts type 3 rows whose shelfItemClass equals the folder name. Returns 0 on error.
     */
    public int queryBookCountInFolder(String folderName)
    {
        int count = 0;
        Cursor c = null;
        try
        {
            c = rawQuery("SELECT COUNT(*) FROM shelfitem WHERE shelfItemClass = ? AND shelfItemType = 3", new String[]
            { folderName });

            if (c != null && c.moveToFirst())
                count = c.getInt(0);
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return count;
    }

    /**
     * Returns the first matching book's cover path, or "" when none exists or on error.
     */
    public String queryBookCoverPathByName(String name)
    {
        String coverPath = "";
        Cursor c = null;
        try
        {
            c = rawQuery("select coverpath from booklist where name=?", new String[]
            { name });
            if (c.moveToFirst())
                coverPath = c.getString(c.getColumnIndex("coverpath"));
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return coverPath;
    }

    public String queryBookCoverPathByResourceId(int resourceId)
    {
        String coverPath = "";
        // The scalar subquery yields the first matching shelfItemId. Returns "" when no booklist
        // row matches or the query fails.
        String subSql = "(select shelfItemId from shelfitem,book_ext where resource_id=" + resourceId
                + " and book_list_id=shelfItemId)";
        String sql = "select coverpath from booklist where id=" + subSql;
        Cursor c = null;
        try
        {
            c = rawQuery(sql, null);
            if (c.moveToFirst())
                coverPath = c.getString(c.getColumnIndex("coverpath"));
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return coverPath;
    }

    @Deprecated
    public BookItem queryBookID(int bookId)
    {
        Cursor cursor = null;
        BookItem bi = null;
        try
        {
            cursor = query("booklist", null, filterSelection("bookid=" + bookId), null, null, null, null);
            if (cursor.moveToFirst())
            {
                bi = new BookItem("");
                fillBookItem(bi, cursor);
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return bi;
    }

    public boolean queryBookIDIsExist(int bookId)
    {
        Cursor cursor = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + bookId, null, null, null, null);
            if (cursor.moveToFirst())
                return true;
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Finds another booklist row with the same bookid but a different path. Returns null for
     * bookId 0 or an empty path.
     */
    public BookItem queryBookIDWithoutPath(int bookId, String path)
    {
        if (bookId == 0 || TextUtils.isEmpty(path))
            return null;

        Cursor cursor = null;
        BookItem bi = null;
        try
        {
            cursor = query("booklist", null, filterSelection("bookid=" + bookId + " and path!=?"), new String[]
            { path }, null, null, null);

            if (cursor.moveToFirst())
            {
                bi = new BookItem("");
                fillBookItem(bi, cursor);
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return bi;
    }

    /**
     * Matches on booklist.path. Returns "" when no row exists or on error.
     */
    public String queryBookListClassById(String path)
    {
        String bookClass = "";
        Cursor c = null;
        try
        {
            c = rawQuery("select class from booklist where path=?", new String[]
            { path });
            if (c.moveToNext())
                bookClass = c.getString(0);
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return bookClass;
    }

    public Cursor queryBookMarks(long bookid)
    {
        return query("marklist", null, "markbookid=" + bookid, null, null, null, null);
    }

    public ArrayList<BookMark> queryBookMarksA(long bookid)
    {
        ArrayList<BookMark> marks = new ArrayList<BookMark>();

        // Bookmarks come back ordered by reading percent, lowest first. A null cursor yields an
        // empty list.
        Cursor c = query("marklist", null, "markbookid=" + bookid, null, null, null, "markpercent ASC");

        if (c == null)
        {
            Util.close(c);
            return marks;
        }

        try
        {
            while (c.moveToNext())
            {
                BookMark bookMark = new BookMark();
                bookMark.mID = c.getLong(c.getColumnIndex("id"));
                bookMark.mBookID = c.getLong(c.getColumnIndex("markbookid"));
                bookMark.mPositon = c.getString(c.getColumnIndex("markposition"));
                bookMark.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
                bookMark.mSummary = c.getString(c.getColumnIndex("marksummary"));
                bookMark.mStyle = c.getInt(c.getColumnIndex("markstyle"));
                bookMark.mDate = c.getLong(c.getColumnIndex("marktime"));
                marks.add(bookMark);
            }
        }

        catch (Throwable e)
        {
            LOG.e(e);
        }
        finally
        {
            Util.close(c);
        }
        return marks;
    }

    /**
     * Exceptions from the query propagate, since only the cursor close is guarded. Returns null
     * when no row has this id.
     */
    public BookMark queryBookMarksByKeyId(long _id)
    {
        Cursor c = query("marklist", null, "id=" + _id, null, null, null, null);
        BookMark bookMark = null;
        try
        {
            if (c != null && c.moveToFirst())
            {
                bookMark = new BookMark();
                bookMark.mID = c.getInt(c.getColumnIndex("id"));
                bookMark.mBookID = c.getLong(c.getColumnIndex("markbookid"));
                bookMark.mPositon = c.getString(c.getColumnIndex("markposition"));
                bookMark.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
                bookMark.mSummary = c.getString(c.getColumnIndex("marksummary"));
                bookMark.mStyle = c.getInt(c.getColumnIndex("markstyle"));
                bookMark.mDate = c.getLong(c.getColumnIndex("marktime"));
            }
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return bookMark;
    }

    /**
     * QUERY_BOOK_WITH_HOLDER ends so that the id can be appended directly. Returns null when no
     * row matches or the query fails.
     */
    public BookInfo3 queryBookWithHolder(long id){
    	String sql = QUERY_BOOK_WITH_HOLDER + id;
    	Cursor cursor = null;
    	BookInfo3 info=null;
    	try {
			cursor = execRawQuery(sql);
			if(cursor.moveToNext()){
				info=creatHolder(cursor);
			}
		} catch (Throwable e) {
			LOG.e(e);
		} finally{
			Util.close(cursor);
		}
		return info;
    }
    public Cursor queryBooks(String select, String sortOrder, String[] selArgs)
    {
        // The id column is aliased to _id so the cursor can back Android's CursorAdapter, which
        // requires that column.
        String[] projection = new String[]
        { "id AS _id", "name", "path", "coverpath", "bookid", "coverusedef", "type", "downstatus", "downurl",
                "downtotalsize", "shelfweight", "shelfcandel", "shelfhide", "newchapcount", "autoorder",
                "readlasttime", "readpercent", "class", "bookstatus", "author", "readsummary", "pinyin",
                "readposition", "ext_txt3", "ext_int1" };
        // With no sort order given, the most recently read books come first.
        if (sortOrder == null)
            sortOrder = "readlasttime desc";
        String _select = filterSelection(select);
        try
        {
            // Returns null on failure. The caller owns and must close a non-null cursor.
            return query("booklist", projection, _select, selArgs, null, null, sortOrder);
        }
        catch (Throwable e)
        {
            LOG.e(e);
            return null;
        }
    }

    public ArrayList<BookItem> queryBooksWithReadLastTime()
    {
        Cursor cursor = null;
        ArrayList<BookItem> list = new ArrayList<BookItem>();
        try
        {
            // Books never read, with a NULL or 0 time, are excluded. The newest read comes first.
            cursor = execRawQuery("select * from booklist where readlasttime is not null and readlasttime > 0"
                    + " order by readlasttime desc");
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    BookItem bi = readBookItem(cursor);
                    list.add(bi);
                }
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public boolean queryByUniQuecheckBookMarkExsit(long bookId, String fullPathOffset)
    {
        boolean bookMarkIsExsit = false;
        Cursor c = null;
        // The bookmark key is the book id joined directly to the offset string with no separator.
        // For 42 and "/a:10" it is "42/a:10".
        c = query("marklist", null, "uniquecheck =?", new String[]
        { bookId + fullPathOffset }, null, null, null);
        int count = 0;
        try
        {
            if (c != null)
            {
                count = c.getCount();
            }

            if (count > 0)
            {
                bookMarkIsExsit = true;
            }
        }
        finally
        {
            Util.close(c);
        }
        return bookMarkIsExsit;
    }

    /**
     * true maps to screenMode '1' and false to '2'. Returns null when no matching row exists.
     */
    public CartoonOpenMode queryCartoonOpenType(String bookId, boolean screenMode)
    {
        CartoonOpenMode openModel = null;
        String sql = "select * from openmode where bookId = ? and screenMode = "
                + (screenMode ? "'1'" : "'2'");
        Cursor c = null;
        try
        {
            c = rawQuery(sql, new String[]
            { bookId });
            if (c.moveToFirst())
            {
                openModel = new CartoonOpenMode();
                openModel.bookId = c.getString(c.getColumnIndex("bookId"));
                openModel.initialOpenType = c.getInt(c.getColumnIndex("initialOpenType"));
                openModel.customOpenType = c.getInt(c.getColumnIndex("customOpenType"));
                openModel.readType = c.getInt(c.getColumnIndex("readType"));
                openModel.screenMode = c.getInt(c.getColumnIndex("screenMode"));
            }
        }
        catch (Throwable e)
        {
            LOG.E("DB", e.toString());
        }
        finally
        {
            Util.close(c);
        }
        return openModel;
    }

    public Cursor queryCatalogItemById(long id)
    {
        String[] projection = new String[]
        { "book_list_id", "resource_id", "resource_type", "resource_version", "resource_name", };
        String selection = "book_list_id=" + id;
        return query("book_ext", projection, selection, null, null, null, null);
    }

    /**
     * With no sort order given, rows are ordered by _id ascending.
     */
    public Cursor queryDownload(String selection, String sortOrder)
    {
        String[] projection = new String[]
        { "_id", "type", "path", "name", "url", "image_url", "file_size", "status", "size_str" };
        if (sortOrder == null)
            sortOrder = "_id";
        return query("download", projection, selection, null, null, null, sortOrder);
    }

    /**
     * Type 3 rows carry shelfItemOrderInFolder. This returns the lowest order in the folder, or -1
     * when it is empty or on error.
     */
    public int queryFirstInFolderOrder(String shelfClass)
    {
        Cursor c = null;
        int order = -1;
        try
        {
            c = rawQuery("select shelfItemOrderInFolder from shelfitem where shelfItemClass == ? and shelfItemType == 3"
                    + " order by shelfItemOrderInFolder", new String[]
            { shelfClass });
            if (c.moveToNext())
                order = c.getInt(0);
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return order;
    }

    /**
     * Returns the smallest shelfItemOrder among type 1 and type 2 rows. Returns 1000000 when there
     * are none, and -1 only if the query throws.
     */
    public int queryFirstOrder()
    {
        Cursor c = null;
        int order = -1;
        try
        {
            c = rawQuery("select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2"
                    + " order by shelfItemOrder", null);
            if (c.moveToNext())
                order = c.getInt(0);
            else // 如果没有下一个,说明没有 文件夹或者书。
                order = 1000000;
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return order;
    }

    /**
     * Type 2 rows are the ones looked up as folders, here by SQLite rowid.
     */
    public boolean queryFolderIfExisByRowId(int rowId)
    {
        boolean isExis = false;
        Cursor c = null;
        try
        {
            c = rawQuery("select * from shelfitem where  rowid == ? and shelfItemType == 2", new String[]
            { String.valueOf(rowId) });
            if (c.moveToNext())
                isExis = true;
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return isExis;
    }

    public void queryHighLight(BookHighLight bookHighLight, Cursor c)
    {
        bookHighLight.id = c.getLong(c.getColumnIndex("id"));
        bookHighLight.bookDbId = c.getLong(c.getColumnIndex("bookid"));
        bookHighLight.style = c.getLong(c.getColumnIndex("style"));
        bookHighLight.color = c.getInt(c.getColumnIndex("color"));
        bookHighLight.positionSL = c.getLong(c.getColumnIndex("positionstartL"));
        bookHighLight.positionEL = c.getLong(c.getColumnIndex("positionendL"));
        bookHighLight.summary = c.getString(c.getColumnIndex("summary"));
        bookHighLight.remark = c.getString(c.getColumnIndex("remark"));
        bookHighLight.positionS = c.getString(c.getColumnIndex("positionstart"));
        bookHighLight.positionE = c.getString(c.getColumnIndex("positionend"));
        // A stored style of 0 is replaced by the current time in milliseconds, so each such
        // highlight gets a nonzero style value.
        if (bookHighLight.style == 0)
            bookHighLight.style = System.currentTimeMillis();
        // A stored color of 0 falls back to this opaque ARGB color.
        if (bookHighLight.color == 0)
            bookHighLight.color = 0xFFFF7200;
        // Expects the cursor to carry idea columns when the paragrahIdea join was made. mIdea may
        // be null, and queryHighLightMap skips such rows.
        bookHighLight.mIdea = IdeaManager2.getInstance().readIdea(c);
    }

    public BookHighLight queryHighLightByKeyID(long id)
    {
        return queryHighLightByKeyID(id, true);
    }

    public Cursor queryHighLightByKeyIds(long[] ids)
    {
        // Builds an SQL list from the ids. For {3, 7} the selection becomes "id in (3,7)". The
        // caller owns the returned cursor.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean mFirst = true;
        for (int i = 0; i < ids.length; i++)
        {
            if (!mFirst)
                sb.append(",");
            else
                mFirst = false;
            sb.append(+ids[i]);
        }
        sb.append(")");

        String selection = "id in " + sb.toString();
        Cursor c = query("highlight", null, selection, null, null, null, null);
        return c;
    }

    public BookHighLight queryHighLightByUnique(int bookItemId, String uniquecheck)
    {
        // The unique key is compared against "<bookItemId>_" followed by positionstart and
        // positionend. For bookItemId 12 it is "12_" + positionstart + positionend. The id is
        // matched on booklist.bookid, and highlights are joined through booklist.id.
        String queryHighLightByUnique = "select * from highlight x, booklist y  where y.bookid=" + bookItemId + " "
                + "and x.bookid=y.id and \"" + bookItemId + "_\"" + "||positionstart||positionend=?";
        String[] uniqueArgs = new String[]
        { uniquecheck };

        BookHighLight bookHighLight = null;

        String tabName = "paragrahIdea";
        boolean tbExist = isTBExist(tabName);
        Cursor c;
        // The idea table is left-joined only when it exists, so the highlight is still returned
        // when it has no idea. Otherwise the plain highlight query runs on its own.
        if (tbExist)
            c = rawQuery("select * from (" + queryHighLightByUnique + ") " + " a left join " + tabName
                    + " b  on a.id=b.noteid", uniqueArgs);
        else
            c = rawQuery(queryHighLightByUnique, uniqueArgs);
        try
        {
            if (c.moveToFirst())
            {
                bookHighLight = new BookHighLight();
                queryHighLight(bookHighLight, c);
            }
        }
        finally
        {
            // There is no catch here, so query errors propagate to the caller. The cursor is still
            // closed.
            c.close();
        }
        return bookHighLight;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, HashMap<Double, HighLightGroup>> queryHighLightMap(long bookdbid)
    {
        final String subSql = " where bookid=" + bookdbid;
        ArrayList<BookHighLight> r = new ArrayList<BookHighLight>();
        Cursor c = null;
        HashMap<Integer, HashMap<Double, HighLightGroup>> outerHashMaps = null;
        try
        {
            String IsExsitTabColumnName = "paragrahIdea";
            boolean tbExist = isTBExist(IsExsitTabColumnName);
            // Without the paragrahIdea table there is nothing to group by, so the method returns
            // null rather than an empty map. Callers must handle both.
            if (tbExist)
            {

                // Rows with no matching paragrahIdea row have a NULL chapterId. "NULL != 0" is not
                // true in SQL, so this filter drops them along with rows whose chapter is 0.
                String otherTemp = "chapterId !=0 ";
                String query = "select * from (" + "select * from highlight " + subSql + ")"
                        + " a left join " + IsExsitTabColumnName + " b on a.id=b.noteid"
                        + " where " + otherTemp + " order by " + "chapterId,paragraphId";
                c = rawQuery(query, null);
            }
            else
            {
                return null;
            }
            // highlights grouped by chapter, then by paragraph
            outerHashMaps = new HashMap<Integer, HashMap<Double, HighLightGroup>>();
            // Rows arrive sorted by chapterId then paragraphId, so each chapter's rows are
            // contiguous. A new inner map is started only when the chapter changes, and a new
            // group only when the paragraph id changes.
            int currentChapterId = -1;
            double currentParagraphId = 0;
            HighLightGroup group = null;
            HashMap<Double, HighLightGroup> innerHashMap = null;
            while (c.moveToNext())
            {
                BookHighLight bookHighLight = new BookHighLight();
                queryHighLight(bookHighLight, c);
                if (bookHighLight.mIdea == null)
                    continue;
                int chapterId = bookHighLight.mIdea.chapterId;
                if (chapterId == 0)
                    continue;
                if (currentChapterId != chapterId)
                {
                    innerHashMap = new HashMap<Double, HighLightGroup>();
                    outerHashMaps.put(chapterId, innerHashMap);
                    currentChapterId = chapterId;
                }
                double paragraphId = bookHighLight.mIdea.paragraphId;
                if (currentParagraphId != paragraphId)
                {
                    group = new HighLightGroup();
                    innerHashMap.put(paragraphId, group);
                    currentParagraphId = paragraphId;
                }
                // Covers the first row when its paragraphId is 0. That equals the starting
                // currentParagraphId, so no group would exist yet without this branch.
                if (group == null)
                {
                    group = new HighLightGroup();
                    innerHashMap.put(bookHighLight.mIdea.paragraphId, group);
                }
                group.add(bookHighLight);
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return outerHashMaps;
    }

    /**
     * Exceptions are swallowed, so this may return null. The caller closes a non-null cursor.
     */
    public Cursor queryHighLights(long bookid)
    {
        Cursor cursor = null;
        try
        {
            cursor = query("highlight", null, "bookid=" + bookid, null, null, null, null);
        }
        catch (Throwable e)
        {
        }
        return cursor;
    }

    /**
     * Passes a ready-made WHERE clause to the overload, beginning with a leading space.
     */
    public ArrayList<BookHighLight> queryHighLightsList(long bookDbId)
    {
        final String subSql = " where bookid=" + bookDbId;
        ArrayList<BookHighLight> r = queryHighLightsList(subSql, null);
        return r;
    }

    /**
     * With no sort order given, the highest _id comes first.
     */
    public Cursor queryHistory(String selection, String sortOrder)
    {
        String[] projection = new String[]
        { "_id", "info" };
        if (sortOrder == null)
            sortOrder = "_id desc";
        return query("history", projection, selection, null, null, null, sortOrder);
    }

    /**
     * A folder exists when a type 2 row has this shelfItemClass.
     */
    public boolean queryIfExisClassNameFolder(String shelfClass)
    {
        boolean isExis = false;
        Cursor c = null;
        try
        {
            c = rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 2", new String[]
            { shelfClass });
            if (c.moveToNext())
                isExis = true;
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return isExis;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryItemsByClassOrderByInFolderOrder(String shelfClass)
    {
        return rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3"
                + " order by shelfItemOrderInFolder", new String[]
        { shelfClass });
    }

    /**
     * Returns the largest shelfItemOrder among type 1 and type 2 rows. Returns -1 both when there
     * are none and on error.
     */
    public int queryLastOrder()
    {
        Cursor c = null;
        int order = -1;
        try
        {
            c = rawQuery("select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2"
                    + " order by shelfItemOrder desc ", null);

            if (c.moveToNext())
                order = c.getInt(0);
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }
        return order;
    }

    public Cursor queryMagazineByMagazineId(int id)
    {
        String selection = "resource_id=" + id;
        return query("book_ext", null, selection, null, null, null, null);
    }

    /**
     * Only books that also have a book_ext row are found. Returns "" otherwise.
     */
    public String queryMagazinePath(String bookId)
    {
        String magazinePath = "";
        String sql = "select b.path from book_ext a, booklist b where " + "a.book_list_id = b.id and " + "b.bookid=?";
        Cursor c = null;
        try
        {
            c = rawQuery(sql, new String[]
            { bookId });
            if (c.moveToNext())
                magazinePath = c.getString(c.getColumnIndex("path"));
        }
        catch (Throwable e)
        {
            LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(c);
        }

        return magazinePath;
    }



}
