package com.torbedor.iReader.DB;

import android.database.Cursor;
import com.torbedor.iReader.tools.Util;
import java.util.LinkedList;
import app.core.BookDatabaseHelper;
import android.content.ContentValues;
import android.text.TextUtils;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.SDCARD;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import app.backup.HistoryItem;
import android.database.sqlite.SQLiteDatabase;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import java.util.List;
import app.core.ShelfBookHolder;
import app.core.BookCoverInfo;
import com.torbedor.iReader.bookshelf.manager.CollectionIdManager;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.read.Book.BookMark;
import app.core.ParagraphIdeaDao;
import app.core.StringUtil;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import app.core.CartoonOpenMode;
import app.core.FileDownloadInfo;
import app.sign.SignData;
import android.annotation.SuppressLint;
import app.core.HighLightGroup;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.chap.MagicIndex;
import org.json.JSONArray;
import app.core.ShelfItem;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import app.core.BookFile;

/**
 * Singleton data-access object over the library database; obtain it with getInstance, since the
 * constructor is private and opens the database on creation.
 */
public class DBAdapter extends AbsDBAdapter
{

    public static final String DATABASE_NAME = "iReader.db";
    public static final String DATABASE_NAME_OLD = "iReader";
    public static final String DATABASE_MARKET_NAME = "market.db";
    public static final int DATABASE_VER = 20;
    public static final int DATABASE_MARKET_VER = 10;
    /**
     * Shared instance for getInstance. It is volatile so the double-checked lock in getInstance
     * publishes a fully built object, and close() sets it back to null so the next getInstance
     * call builds a new adapter and reopens the database.
     */
    private static volatile DBAdapter instance;
    public static final int WEIGHT_BOOK_NET = -1000;
    /**
     * Column positions cached by queryShelfItemById, -1 until the first lookup. Once set they are
     * reused for every later cursor, which matches only because that method selects every column
     * of shelfitem, giving the same layout each time.
     */
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;
    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;
    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;
    /**
     * Lists shelved books that are not type 13, joined to their shelfitem rows and ordered by
     * shelfItemOrder. The six placeholders take the class values that count as no folder;
     * queryAllBookWithoutCategory binds them, and rows with a null class also pass.
     */
    public static String QUERY_ALL_BOOK_WITHOUT_CATEGORY = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,"
            + "shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,"
            + "shelfitem y where type <> 13 and  ( class in (?,?,?,?,?,?) or class is null ) and x.id == y.shelfItemId order by shelfItemOrder";
    /**
     * Books filed in one folder: class must equal the single bound name and the shelf row must be
     * type 3. Grouping by id returns a book once even if it has more than one shelf row, and the
     * order follows shelfItemOrderInFolder.
     */
    public static String QUERY_SHELFITEM_BOOKS = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,"
            + "shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,"
            + "shelfitem y where class == ? and shelfItemType == 3 and x.id = y.shelfItemId group by id order by shelfItemOrderInFolder";
    /**
     * Prefix that ends in "x.id == ", so the caller must append a numeric booklist id, as
     * queryBookWithHolder does. The selected columns are the ones creatHolder reads.
     */
    public static String QUERY_BOOK_WITH_HOLDER = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,"
            + "shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1, y.shelfItemOrder, y.shelfItemOrderInFolder from booklist x,"
            + "shelfitem y where  x.id == y.shelfItemId and x.id == ";

    public final static String KEY_ID = "id";
    public final static String KEY_ID_AS = "_id";

    /**
     * txt表
     */
    public final static String KEY_TXT_BOOKNAME = "bookname";
    public final static String KEY_TXT_USERNAME = "username";

    public static final String TABLENAME_DRM = "drm";
    public static final String TABLENAME_EXTRA = "extra";
    public static final String TABLENAME_MARKLIST = "marklist";
    public static final String TABLENAME_DOWNLOAD = "download";
    public static final String TABLENAME_TXTUPLOAD = "txtupload";
    public static final String TABLENAME_BOOKLIST = "booklist";
    public static final String TABLENAME_BATCHDOWNLOAD = "batchdownload";
    public static final String TABLENAME_HIGHLIGHT = "highlight";
    public static final String TABLENAME_HISTORY = "history";
    public static final String TABLENAME_BOOK_EXT = "book_ext";
    public static final String TABLENAME_EDITOR_EMOT = "zyeditoremot";
    public static final String TABLENAME_EDITOR_PACK = "zyeditorpack";
    public static final String TABLENAME_SIGN = "sign";
    public static final String TABLENAME_SHELFITEM = "shelfitem";
    public static final String TABLENAME_OPEN_MODE_AC = "openmode";

    public static final String KEY_OLD_ID = "id";
    public static final String KEY_OLD_NAME = "name";
    public static final String KEY_OLD_PATH = "path";
    public static final String KEY_OLD_TYPE = "type";
    public static final String KEY_OLD_COVER = "cover";
    public static final String KEY_OLD_CHARSET = "charset";
    public static final String KEY_OLD_CLASS = "class";
    public static final String KEY_OLD_AUTHOR = "author";
    public static final String KEY_OLD_EXTRA_STRING_DATA = "extra_string_data";
    public static final String KEY_OLD_FLOAT_DATA = "float_data";
    public static final String KEY_OLD_FLOAT_DATA1 = "float_data1";
    public static final String KEY_OLD_FLOAT_DATA2 = "float_data2";
    public static final String KEY_OLD_FLOAT_DATA3 = "float_data3";
    public static final String KEY_OLD_LAST_PAGE = "last_page";
    public static final String KEY_OLD_LAST_PAGE_TITLE = "last_page_title";
    public static final String KEY_OLD_LAST_DATE = "last_date";
    public static final String KEY_OLD_LAST_STR_DATA = "last_str_data";
    public static final String KEY_OLD_ENABLE_SETTING = "enable_setting";

    public static final String KEY_EXTRA_EXT_EXT1 = "item_ext_txt1";
    public static final String KEY_EXTRA_EXT_EXT2 = "item_ext_txt2";
    public static final String KEY_EXTRA_EXT_EXT3 = "item_ext_txt3";
    public static final String KEY_EXTRA_EXT_EXT4 = "item_ext_txt4";

    public static final String KEY_EXT_TXT1 = "ext_txt1";
    public static final String KEY_EXT_TXT2 = "ext_txt2";
    public static final String KEY_EXT_TXT3 = "ext_txt3";
    public static final String KEY_EXT_TXT4 = "ext_txt4";
    public static final String KEY_EXT_TXT5 = "ext_txt5";
    public static final String KEY_EXT_TXT6 = "ext_txt6";
    public static final String KEY_EXT_TXT7 = "ext_txt7";
    public static final String KEY_EXT_TXT8 = "ext_txt8";

    public static final String KEY_EXT_INT1 = "ext_int1";
    public static final String KEY_EXT_INT2 = "ext_int2";
    public static final String KEY_EXT_INT3 = "ext_int3";
    public static final String KEY_EXT_INT4 = "ext_int4";
    public static final String KEY_EXT_INT5 = "ext_int5";

    public static final String KEY_EXT_DATE = "time";
    public static final String KEY_EXT_UNIQUECHECK = "uniquecheck";
    public static final String KEY_EXT_PARAMS1 = "params1";
    public static final String KEY_EXT_PARAMS2 = "params2";
    public static final String KEY_EXT_PARAMS3 = "params3";
    public static final String KEY_EXT_PARAMS4 = "params4";
    public static final String KEY_EXT_PARAMS5 = "params5";
    public static final String KEY_EXT_PARAMS6 = "params6";
    public static final String KEY_EXT_PARAMS7 = "params7";
    public static final String KEY_EXT_PARAMS8 = "params8";
    public static final String KEY_EXT_PARAMS9 = "params9";
    public static final String KEY_EXT_PARAMS10 = "params10";

    /**
     * bookmark
     */
    public static final String KEY_MARK_BOOK_ID = "markbookid";
    public static final String KEY_MARK_READ_POSITION = "markposition";
    public static final String KEY_MARK_TIME = "marktime";
    public static final String KEY_MARK_READ_PERCENT = "markpercent";
    public static final String KEY_MARK_SUMMARY = "marksummary";
    public static final String KEY_MARK_STYLE = "markstyle";
    /**
     * Both marklist and highlight declare uniquecheck UNIQUE. insertBookMark fills it with the
     * book id followed by the position text, so the table holds one bookmark per book and
     * position.
     */
    public static final String KEY_MARK_UNIQUECHECK = "uniquecheck";

    /**
     * highlight
     */
    public static final String KEY_HIGHLIGHT_COLOR = "color";
    public static final String KEY_HIGHLIGHT_STYLE = "style";
    public static final String KEY_HIGHLIGHT_SUMMARY = "summary";
    public static final String KEY_HIGHLIGHT_REMARK = "remark";
    public static final String KEY_HIGHLIGHT_POSITION_S = "positionstart";
    public static final String KEY_HIGHLIGHT_POSITION_E = "positionend";
    /**
     * Integer forms of the start and end positions, stored next to the text forms positionstart
     * and positionend and written together by buildHighLightValues.
     */
    public static final String KEY_HIGHLIGHT_POSITION_S_LONG = "positionstartL";
    public static final String KEY_HIGHLIGHT_POSITION_E_LONG = "positionendL";

    public static final String KEY_IDEASWITCH_BOOKID = "bookId";
    public static final String KEY_IDEASWITCH_SWITCH = "switch";
    public static final String KEY_IDEASWITCH_EXT1 = "ext1";
    public static final String KEY_IDEASWITCH_EXT2 = "ext2";

    public static final String KEY_AC_BOOKID = "bookId";
    public static final String KEY_AC_READ_TYPE = "readType";
    public static final String KEY_AC_SCREEN_MODE = "screenMode";
    public static final String KEY_AC_OPEN_TYPE_INIT = "initialOpenType";
    public static final String KEY_AC_OPEN_TYPE_CUSTOM = "customOpenType";

    /**
     * booklist表
     */
    public static final String KEY_BOOK_NAME = "name";
    public static final String KEY_BOOK_PATH = "path";
    public static final String KEY_BOOK_COVER_PATH = "coverpath";
    public static final String KEY_BOOK_ID = "bookid";
    public static final String KEY_BOOK_DOWN_STATUS = "downstatus";
    public static final String KEY_BOOK_DOWN_URL = "downurl";
    public static final String KEY_BOOK_DOWN_TOTAL_SIZE = "downtotalsize";
    public static final String KEY_BOOK_SHELF_HIDE = "shelfhide";
    public static final String KEY_BOOK_NEW_CHAP_COUNT = "newchapcount";
    public static final String KEY_BOOK_AUTO_ORDER = "autoorder";
    public static final String KEY_BOOK_CATEGORYID = "categoryId";
    public static final String KEY_BOOK_CATEGORYNAME = "categoryName";
    public static final String KEY_BOOK_CHARSET = "charset";
    public static final String KEY_BOOK_STATUS = "bookstatus";
    public static final String KEY_BOOK_AUTHOR = "author";
    public static final String KEY_BOOK_PUBLISH_Date = "publishdate";
    public static final String KEY_BOOK_READ_SUMMARY = "readsummary";
    public static final String KEY_BOOK_ISBN = "isbn";
    public static final String KEY_BOOK_PINYIN = "pinyin";
    public static final String KEY_BOOK_PUBLISHER = "pubisher";
    public static final String KEY_BOOK_PUBLISHERID = "publisherId";
    public static final String KEY_BOOK_READ_POSITION = "readposition";
    public static final String KEY_BOOK_CLASS = "class";
    public static final String KEY_BOOK_COVER_USE_DEF = "coverusedef";
    public static final String KEY_BOOK_SHELF_WEIGHT = "shelfweight";
    public static final String KEY_BOOK_SHELF_CAN_DEL = "shelfcandel";
    public static final String KEY_BOOK_READ_LAST_TIME = "readlasttime";
    public static final String KEY_BOOK_READ_PERCENT = "readpercent";
    public static final String KEY_BOOK_TYPE = "type";
    public static final String KEY_BOOK_TAGS = "tags";
    public static final String KEY_BOOK_IS_DELETED = "isdeleted";

    /**
     * 扩展字段
     */
    public static final String KEY_BOOK_EXT_EXT1 = "item_ext_txt1";
    /**
     * book_list_id is the primary key of book_ext and holds a booklist id, so each book has at
     * most one magazine row, while resource_id may be shared by several books.
     */
    public static final String KEY_BOOK_EXT_ITEM_ID = "book_list_id";
    public static final String KEY_BOOK_EXT_ID = "resource_id";
    public static final String KEY_BOOK_EXT_NAME = "resource_name";
    public static final String KEY_BOOK_EXT_VERSION = "resource_version";
    public static final String KEY_BOOK_EXT_EXT2 = "item_ext_txt2";
    public static final String KEY_BOOK_EXT_EXT3 = "item_ext_txt3";
    public static final String KEY_BOOK_EXT_EXT4 = "item_ext_txt4";
    public static final String KEY_BOOK_EXT_EXT5 = "item_ext_txt5";
    public static final String KEY_BOOK_EXT_TYPE = "resource_type";
    public static final String KEY_BOOK_EXT_EXT6 = "item_ext_txt6";
    public static final String KEY_BOOK_EXT_EXT7 = "item_ext_txt7";
    public static final String KEY_BOOK_EXT_EXT8 = "item_ext_txt8";
    public static final String KEY_BOOK_EXT_EXT9 = "item_ext_txt9";
    public static final String KEY_BOOK_EXT_EXT10 = "item_ext_txt10";

    public static final String KEY_BOOK_READ_ZOOM = "readzoom";
    public static final String KEY_BOOK_READ_OFFSET_X = "readoffsetx";
    public static final String KEY_BOOK_READ_OFFSET_Y = "readoffsety";
    public static final String KEY_BOOK_READ_TOTAL_TIME = "readtotaltime";
    public static final String KEY_OLD_LONG_DATA = "long_data";
    public static final String KEY_OLD_DL_URL = "downLoadUrl";
    public static final String KEY_OLD_DL_SHOWNAME = "downLoadShowName";
    public static final String KEY_OLD_DL_FILENAME = "downLoadFileName";
    public static final String KEY_OLD_DL_FILELENGTH = "downLoadFileLength";
    public static final String KEY_OLD_DL_BOOKID = "downLoadBookId";

    /**
     * download
     */
    public static final String KEY_DOWNLOAD_ID = "_id";
    public static final String KEY_DOWNLOAD_URL = "url";
    public static final String KEY_DOWNLOAD_PATH_NAME = "path";
    public static final String KEY_DOWNLOAD_SHOW_NAME = "name";
    public static final String KEY_DOWNLOAD_IMAGE_URL = "image_url";
    public static final String KEY_DOWNLOAD_FILE_SIZE = "file_size";
    public static final String KEY_DOWNLOAD_SIZE_STR = "size_str";
    public static final String KEY_DOWNLOAD_STATUS = "status";
    public static final String KEY_DOWNLOAD_TYPE = "type";

    public static final String KEY_HISTORY_ID = "_id";
    public static final String KEY_HISTORY_INFO = "info";

    public static final String KEY_OLD_LONG_DATA2 = "long_data2";
    public static final String KEY_OLD_LONG_DATA1 = "long_data1";
    public static final String KEY_OLD_LONG_DATA4 = "long_data4";
    public static final String KEY_OLD_IS_DOWNLOAD = "long_data3";
    public static final String KEY_OLD_LONG_DATA5 = "long_data5";
    public static final String KEY_OLD_LONG_DATA6 = "long_data6";

    /**
     * Column indexes cached by creatHolder, -1 until the first cursor is seen. The column each one
     * holds is set in creatHolder: for example bookIdIndex holds path, bookIdIndex2 holds bookid,
     * cacheVersion holds type and cachedCount holds coverpath. Because the values are kept for the
     * life of the process, every cursor passed to creatHolder must expose these columns at the
     * same positions.
     */
    private static int nameIndex = -1;
    private static int coverUsedefIndex = -1;
    private static int idIndex = -1;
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
    private static int cacheVersion = -1;

    public static final String KEY_SHELF_ITEM_TYPE = "shelfItemType";
    public static final String KEY_SHELF_ITEM_ORDER = "shelfItemOrder";
    public static final String KEY_SHELF_ITEM_CLASS = "shelfItemClass";
    public static final String KEY_SHELF_ITEM_ORDER_IN_FOLDER = "shelfItemOrderInFolder";
    public static final String KEY_SHELF_ITEM_ID = "shelfItemId";

    public static final String KEY_SHELF_ITEM_EXT1 = "item_ext_txt1";
    public static final String KEY_SHELF_ITEM_EXT2 = "item_ext_txt2";
    public static final String KEY_SHELF_ITEM_EXT3 = "item_ext_txt3";
    public static final String KEY_SHELF_ITEM_EXT4 = "item_ext_txt4";
    public static final String KEY_SHELF_ITEM_EXT5 = "item_ext_txt5";
    public static final String KEY_SHELF_ITEM_EXT6 = "item_ext_txt6";
    public static final String KEY_SHELF_ITEM_EXT7 = "item_ext_txt7";

    /**
     * sign
     */
    public static final String KEY_SIGN_DATE = "signdate";
    public static final String KEY_SIGN_USERID = "userid";
    public static final String KEY_SIGN_URL = "signurl";
    public static final String KEY_SIGN_TEXT = "text";
    public static final String KEY_SIGN_ISSIGNED = "is_signed";
    public static final String KEY_SIGN_EXPIRED = "expired";
    public static final String KEY_SIGN_CURRENT_TS = "current_ts";
    public static final String KEY_SIGN_CONSEC_TIMES = "consec_times";
    public static final String KEY_SIGN_ACCUMULATE_TIMES = "accumulate_times";
    public static final String KEY_SIGN_RESIGNABLE_TIMES = "resignable_times";
    public static final String KEY_SIGN_TODAY_GIFT = "today_gift";
    public static final String KEY_SIGN_EXT1 = "ext1";
    public static final String KEY_SIGN_EXT2 = "ext2";

    /**
     * Private so that getInstance is the only way in; init runs here so the adapter has a writable
     * database and a shelfitem table before any caller uses it.
     */
    private DBAdapter()
    {
        init();
    }

    /**
     * 整理文件夹内书籍的排序值：首个排序值不大于10000时从1000000起重新连续编号，
     * 否则只修正不递增的排序值
     */
    private void reorderItemsInFolder(Cursor cursor)
    {
        // Copies every shelfItemId and in-folder order into arrays before any write, so the
        // updates below do not change rows the cursor is still reading. The caller must pass a
        // non-empty cursor, since orders[0] is read unconditionally; cleanUpShelfFolders checks
        // the count first.
        int count = cursor.getCount();
        long[] ids = new long[count];
        int[] orders = new int[count];
        int index = 0;
        while (cursor.moveToNext()) {
            ids[index] = cursor.getLong(cursor.getColumnIndex(KEY_SHELF_ITEM_ID));
            orders[index] = cursor.getInt(cursor.getColumnIndex(KEY_SHELF_ITEM_ORDER_IN_FOLDER));
            index++;
        }
        // Picks the mode from the first, smallest order. Example: orders 5, 7, 7 give 4, which is
        // at most 10000, so all rows are renumbered 1000000, 1000001, 1000002, writing only rows
        // whose value differs. Orders 2000000, 2000000, 2000001 give 1999999, so only repairs
        // happen: the first row moves order to 2000000, the second is not above it and is written
        // as 2000001, and the third is written as 2000002.
        boolean renumberAll = true;
        int order = orders[0] - 1;
        if (order <= 10000) {
            order = 1000000;
        } else {
            renumberAll = false;
        }
        // Rows whose in-folder order is -1 are skipped and keep that value; the other rows come
        // out strictly increasing.
        for (int i = 0; i < count; i++) {
            if (orders[i] != -1) {
                if (renumberAll) {
                    if (orders[i] != order) {
                        updateShelfOrderInFolderById(ids[i], order);
                    }
                    order++;
                } else if (orders[i] <= order) {
                    order++;
                    updateShelfOrderInFolderById(ids[i], order);
                } else {
                    order = orders[i];
                }
            }
        }
    }

    /**
     * 整理各文件夹内的排序，并删除没有书籍的文件夹
     */
    private void cleanUpShelfFolders()
    {
        // Folder names come from type 2 rows. For each folder the type 3 rows are fetched in
        // in-folder order; a folder with at least one row is renumbered by reorderItemsInFolder,
        // and an empty one is queued for deletion.
        LinkedList<String> classes = queryAllClassfy();
        if (classes != null && !classes.isEmpty()) {
            String emptyClasses = "";
            for (String className : classes) {
                Cursor cursor = queryItemsByClassOrderByInFolderOrder(className);
                if (cursor != null && cursor.getCount() != 0) {
                    reorderItemsInFolder(cursor);
                } else {
                    // Each empty name becomes a quoted SQL literal with single quotes doubled,
                    // followed by a comma, so A'B gives 'A''B',. A null name concatenates as the
                    // text 'null'.
                    emptyClasses = emptyClasses + "'" + (className == null ? null : className.replace("'", "''")) + "',";
                }
                Util.close(cursor);
            }
            // The trailing comma is cut off and one statement removes every empty folder row;
            // restricting it to type 2 leaves book rows that still carry the class untouched.
            if (emptyClasses.length() > 0) {
                String sql = "delete from shelfitem where shelfItemType == 2 and shelfItemClass in ("
                        + emptyClasses.substring(0, emptyClasses.length() - 1) + ")";
                // getInstance() returns this same adapter, so the statement runs on the same
                // handle.
                getInstance().execSQL(sql);
            }
        }
    }

    /**
     * Name and SQL type of one column, joined as "name type" by the getSQLCreate builders.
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
     * Builds a new BookItem from a full booklist row, looking each column up by name per call. It
     * differs from fillBookItem in that it reads ext_txt1 and ext_txt2 as the last upload and
     * restore dates plus isdeleted, and leaves mPinYinAll and mPicUrl unset; queryALLBook and
     * queryBooksWithReadLastTime use it.
     */
    private static BookItem readBookItem(Cursor cursor) {
        BookItem book = new BookItem();
        int index;
        book.mID = cursor.getInt(cursor.getColumnIndex("id"));
        book.mName = cursor.getString(cursor.getColumnIndex("name"));
        book.mFile = cursor.getString(cursor.getColumnIndex("path"));
        book.mType = cursor.getInt(cursor.getColumnIndex("type"));
        book.mCoverPath = cursor.getString(cursor.getColumnIndex("coverpath"));
        // Integer flags are turned into booleans by testing for a value above zero, so 0 reads as
        // false and any positive value as true.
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
        // The publishdate column carries mDRMToken; buildBookValues, insertBookFirst,
        // localInsertBook and updateBook write the same field back to it.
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
     * Folder rows (type 2) are addressed by class name because insertShelfItemFolder stores -1 as
     * their shelfItemId; every other type is addressed by its id.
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
        // Nothing to do when the insert failed (callers pass -1) or the book has no positive
        // bookid.
        if (newid <= 0 || booked <= 0) {
            return;
        }

        HashMap<Long, String> hashMap = new HashMap<>();

        String where = buildVisibleFilter("bookid= " + booked);
        String[] columnArgs = {"id", "bookid", "class", "path"};
        Cursor cursor = query("booklist", columnArgs, where, null, null, null, null);

        while (cursor.moveToNext()) {
            long id = cursor.getInt(cursor.getColumnIndex("id"));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            hashMap.put(id, path);
        }

        cursor.close();

        // The freshly inserted row is dropped from the map so it survives; every remaining entry
        // is another visible row with the same bookid.
        hashMap.remove(newid);

        Collection<String> collection = hashMap.values();
        for (String path : collection) {
            if (path.startsWith(SDCARD.getStorageDir()))
                continue;
            // deleteBook(String) removes the booklist row by path and then its shelf row, magazine
            // row, extra info and empty folder, so each such copy leaves the shelf entirely.
            deleteBook(path);
        }
    }

    /**
     * Case-insensitive extension test, so Book.PDF qualifies too. PDF bookmarks and annotation
     * drawings are kept by a separate helper keyed by the file path, and both are cleared here; an
     * empty or null path does nothing.
     */
    public static void deletePdfBook(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        } else {
            String lowercaseFilePath = path.toLowerCase();
            if (lowercaseFilePath.endsWith(".pdf")) {
                com.torbedor.iReader.PDF.ui.LocalBookmarkDBHelper.getInstance().deleteByIdentity(path);
                com.torbedor.iReader.PDF.ui.LocalBookmarkDBHelper.getInstance().deleteAnnotationDrawings(path);
            }
        }
    }

    /**
     * Maps a highlight to its columns. bookid receives the booklist row id (bookDbId), not the
     * server book id.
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

        // A long plus a String concatenates, so the key is the digits of bookDbId followed by both
        // position strings: bookDbId 12 with positions "3:40" and "3:88" gives "123:403:88". The
        // UNIQUE constraint on uniquecheck therefore rejects a second highlight with the same span
        // in the same book; updateHighLightTable fills older rows with the same concatenation.
        cv.put("uniquecheck", hl.bookDbId + hl.positionS + hl.positionE);
        return cv;
    }

    /**
     * Copies a booklist row into an existing BookItem. Compared with readBookItem it reads
     * ext_txt3 into mPinYinAll and ext_txt2 into mPicUrl, and leaves out the upload and restore
     * dates and isdeleted. The queryBook, queryBookID, tryUpdateBookSortField and
     * selectAllMagazineById paths use this version.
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
        // ext_txt3 and ext_txt2 match what buildBookValues writes for getPinYinALL() and mPicUrl;
        // readBookItem reads ext_txt2 into mLastRestoreDate instead.
        book.mPinYinAll = cursor.getString((cursor.getColumnIndex("ext_txt3")));
        book.mBookSrc = cursor.getInt(cursor.getColumnIndex("ext_int1"));
        book.mPicUrl = cursor.getString(cursor.getColumnIndex("ext_txt2"));
    }

    private void putHistoryInfo(ContentValues cv, HistoryItem data) {
        cv.put("info", data.info);
    }

    /**
     * Double-checked locking: the unsynchronized test keeps the common path lock-free, and the
     * second test inside the lock stops two threads that both saw null from each building an
     * adapter.
     */
    public static DBAdapter getInstance() {
        if (instance == null) {
            synchronized (DBAdapter.class) {
                if (instance == null) {
                    instance = new DBAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Each builder lists its columns as ColumnDef or TableColumn entries and joins them into one
     * CREATE TABLE IF NOT EXISTS statement, so running it on an existing table changes nothing.
     * For download the result is "create table if not exists download (_id integer primary key
     * autoincrement,type integer,...,size_str text);".
     */
    public static String getSQLCreateDownloadList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();
        obj.add(new ColumnDef("_id", "integer primary key autoincrement"));
        obj.add(new ColumnDef("type", "integer"));
        // path is UNIQUE, so each file path has at most one download row; deleteDownload removes
        // rows by path.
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
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * booklist schema. path is UNIQUE, so inserting a second row for a file path that is already
     * stored fails; insertUpdateBook looks up existing rows by path and book id before choosing
     * between update and insert.
     */
    public static String getSQLCreateBookList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();

        obj.add(new ColumnDef("id", "integer primary key autoincrement"));
        obj.add(new ColumnDef("path", "text UNIQUE"));
        obj.add(new ColumnDef("name", "text"));
        obj.add(new ColumnDef("type", "text"));//书籍类型
        obj.add(new ColumnDef("coverpath", "text"));//封面路径
        obj.add(new ColumnDef("coverusedef", "integer"));//封面是否是用户自定义

        obj.add(new ColumnDef("charset", "text"));
        obj.add(new ColumnDef("pinyin", "text"));//拼音

        obj.add(new ColumnDef("readposition", "text"));//阅读位置
        obj.add(new ColumnDef("readpercent", "real"));//阅读百分比
        obj.add(new ColumnDef("readlasttime", "text"));//阅读最后时间
        obj.add(new ColumnDef("readtotaltime", "integer"));//阅读累计时间

        obj.add(new ColumnDef("readsummary", "text"));
        obj.add(new ColumnDef("readzoom", "integer"));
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

        // isdeleted marks a soft-deleted book: deleteBatchBooksByBookIds sets it to 1, the insert
        // paths write 0, and buildVisibleFilter treats NULL and 0 as visible.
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

    /**
     * highlight schema. bookid holds the booklist row id, and uniquecheck is UNIQUE so each book
     * and span pair appears once (see buildHighLightValues).
     */
    public static String getSQLCreateHighLightList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();

        obj.add(new ColumnDef("id", "integer primary key autoincrement"));
        obj.add(new ColumnDef("bookid", "integer"));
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


    /**
     * marklist schema. markbookid links a bookmark to its book, and uniquecheck keeps one bookmark
     * per book and position.
     */
    public static String getSQLCreateMarkList() {
        ArrayList<ColumnDef> obj = new ArrayList<>();

        obj.add(new ColumnDef("id", "integer primary key autoincrement"));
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
     * history holds one text column; deleteHistory(String) matches rows on that text.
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

    /**
     * batchdownload schema. Rows are located by bookId and chapterId together, as
     * deleteBatchDownload does.
     */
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

    /**
     * book_ext schema for magazine data. book_list_id is a plain integer primary key holding the
     * booklist id, so insertMagazine cannot add a second row for the same book; the deletes and
     * selects by resource_id rely on several books sharing one resource_id.
     */
    public static String getSQLCreateMagazine() {
        ArrayList<ColumnDef> obj = new ArrayList<>();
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

    /**
     * Same role as ColumnDef, used by the open-mode, shelf item and sign table builders.
     */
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
        // openmode schema. insertOpenModeAC keeps one row per bookId and screenMode pair by
        // deleting the old pair before inserting.
        ArrayList<TableColumn> arrayList = new ArrayList<>();
        arrayList.add(new TableColumn("id", "integer primary key autoincrement "));
        arrayList.add(new TableColumn("bookId", "integer"));
        arrayList.add(new TableColumn("initialOpenType", "integer"));
        arrayList.add(new TableColumn("customOpenType", "integer"));
        arrayList.add(new TableColumn("readType", "integer"));
        arrayList.add(new TableColumn("screenMode", "integer"));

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
        // shelfitem has no primary key of its own; SQLite's rowid identifies folder rows
        // (queryRowIdByClassName). shelfItemId is a booklist id for book rows and -1 for folders.
        // As used here, shelfItemType is 1 for a top-level book, 2 for a folder and 3 for a book
        // inside a folder, and checkBookShelfTable also writes 5. The order column that does not
        // apply to a row holds -1.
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
        // sign schema. insertSignData keeps at most one row per userid, and querySignData looks
        // rows up by userid and signdate.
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
     * True when a class name means the top-level shelf rather than a named folder: null or empty,
     * or one of the three fixed names. addOtherMagazine uses it to choose between a type 1 row
     * ordered by shelfItemOrder and a type 3 row ordered inside the folder.
     */
    public static boolean isFolderTypeBookShelf(String classString) {
        return TextUtils.isEmpty(classString) || "全部分类".equals(classString) || "全部图书".equals(classString)
                || "书架".equals(classString);
    }

    /**
     * 构造图书数据内容值
     */
    private ContentValues buildBookValues(BookItem item) {
        // Builds the full booklist row for insertBook(BookItem, String). isdeleted is forced to 0
        // so the new row passes buildVisibleFilter, and ext_txt1 is not written. Boolean fields
        // such as mIsUserDefCover go through the Boolean overload of ContentValues.put.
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
        values.put("readtotaltime", item.mReadTotalTime);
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
        // Reads every booklist row, soft-deleted ones included since no visibility filter is
        // applied, through readBookItem. An error is logged and whatever was read so far is
        // returned, so nothing found gives an empty list rather than null.
        ArrayList<BookItem> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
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
     * Adds the visibility test to a selection. The caller's text is wrapped in parentheses so an
     * OR inside it cannot bypass the test: "bookid= 5 or path=?" becomes "(bookid= 5 or path=?)
     * AND (isdeleted IS NULL OR isdeleted = 0)". A null or empty selection yields the test alone,
     * and a NULL flag counts as visible.
     */
    private String buildVisibleFilter(String selection) {
        if (TextUtils.isEmpty(selection)) {
            return "(isdeleted IS NULL OR isdeleted = 0)";
        }
        return "(" + selection + ") AND (isdeleted IS NULL OR isdeleted = 0)";
    }

    /**
     * Adds the isdeleted column. The exception is swallowed, so calling this on a table that
     * already has the column leaves it unchanged and raises nothing.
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
            // First a cheap check: a left join finds book_ext rows with no shelfitem row. When
            // there are none the method returns at once; the finally block still closes the
            // cursor.
            String sql = "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null";
            cursor1 = rawQuery(sql, null);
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
            // Walks every magazine that is already on the shelf, highest shelfItemOrder first, and
            // for each one looks for books sharing its resource_id that still have no shelf row.
            cursor = rawQuery("select * from shelfitem,book_ext where shelfItemId=book_list_id order by shelfItemOrder desc", null);
            while (cursor.moveToNext()) {
                Cursor cursor2 = null;
                try {
                    String sql2 = "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null and b.resource_id=";
                    sql2 += cursor.getInt(cursor.getColumnIndex("resource_id"));
                    cursor2 = rawQuery(sql2, null);
                    if (cursor2.getCount() > 0) {
                        int orderBase;
                        String shelfClass = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
                        if (isFolderTypeBookShelf(shelfClass)) {
                            // Opens a gap just after the shelved magazine and fills it. Example: a
                            // magazine at top-level order 1000005 with two unshelved siblings
                            // shifts every shelf order from 1000006 up to, but not including,
                            // 100000000 by 2, and the siblings are inserted at 1000006 and
                            // 1000007. Inside a folder the same happens with the in-folder order
                            // of that class.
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
                                insertShelfItem(bookId, 1, orderBase + index, -1, shelfClass);
                            } else {
                                insertShelfItem(bookId, 3, -1, orderBase + index, shelfClass);
                            }

                            // The book's class column is set to the class of its new shelf row so
                            // booklist and shelfitem agree. Once shelved, the sibling no longer
                            // matches the left join, so a later magazine with the same resource_id
                            // finds nothing left to add.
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

    /**
     * Null or empty lists are ignored; each entry goes through updateOrinsertExtraTable, which
     * skips books that are not stored locally.
     */
    public void batchExtraTable(List<BookExtraInfo> listBookExtraInfo) {
        if (listBookExtraInfo != null && listBookExtraInfo.size() > 0) {
            for (BookExtraInfo extraInfo : listBookExtraInfo) {
                updateOrinsertExtraTable(extraInfo);
            }
        }
    }

    /**
     * Repairs the shelf table and reports success. It snapshots every shelfitem row in
     * shelfItemOrder order, returning false when there are none or when no visible book exists. It
     * then deletes rows pointing at missing books, renumbers or repairs top-level orders, cleans
     * up folders, and finally makes sure the single type 13 book holds the last slot as type 5 in
     * class 书架 with order 100000000. It returns true when that slot was already correct or exactly
     * one type 13 book was found, and false otherwise.
     */
    public boolean checkBookShelfTable() {
        Cursor cursor = null;
        try {
            // Rows come sorted ascending, so rows with order -1 come first and the row with the
            // largest order is last; the loop below stops before that last row, which is tested on
            // its own afterwards.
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

            // Only visible book ids count, so a shelf row whose book is soft-deleted is treated as
            // an orphan below.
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

            // Same start rule as reorderItemsInFolder: if the smallest top-level order minus 1 is
            // at most 10000, e.g. 500 gives 499, every row is renumbered from 1000000; otherwise
            // only rows not above their predecessor are pushed to one above it.
            int defaultRank = queryFirstOrder();
            defaultRank = defaultRank - 1;
            boolean checkDefaultRank = false;
            if (defaultRank <= 10000) {
                defaultRank = 1000000;
                checkDefaultRank = true;
            }
            String strDeletebook = "";
            // 最后一项单独检查
            int length = shelfItemId.length - 1;
            for (int i = 0; i < length; i++) {
                // Folder rows carry shelfItemId -1 and are never treated as orphans; any other id
                // missing from the visible booklist ids is queued for deletion.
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

            // Orphans are removed in one statement after the loop, so the arrays indexed above
            // still describe the rows that existed when the snapshot was taken.
            if (strDeletebook.length() > 0) {
                strDeletebook = strDeletebook.substring(0, strDeletebook.length() - 1);
                String deleteSql = "delete from shelfitem where shelfItemId in (" + strDeletebook + ")";
                getInstance().execSQL(deleteSql);
            }

            // Runs after the orphan delete so folders emptied by it are removed too.
            cleanUpShelfFolders();

            // The last row already holds type 5, order 100000000 and class 书架, so nothing more is
            // needed.
            if (shelfItemType[length] == 5 && shelfItemOrder[length] == 100000000 && "书架".equals(shelfItemClass[length])) {
                return true;
            }

            // Otherwise exactly one visible type 13 book must exist; its shelf row is rewritten
            // into that last slot. With none or several the method falls through to return false.
            sql = "select id from booklist where " + buildVisibleFilter("type == 13");
            try {
                cursor = rawQuery(sql, null);
                if (cursor != null && cursor.getCount() == 1) {
                    long id = -1L;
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

    /**
     * Empties the three shelf tables. Each call goes through the delete override, so
     * markDataChanged is called for every table.
     */
    public void clearBookShelfTable() {
        delete("booklist", null, null);
        delete("shelfitem", null, null);
        delete("book_ext", null, null);
    }

    /**
     * For each non-empty name, deletes the folder row only when no type 3 row still belongs to
     * that folder.
     */
    public void clearInvalidClass(LinkedList<String> listClass) {
        if (listClass != null && listClass.size() > 0) {
            for (int i = 0; i < listClass.size(); i++) {
                String className = listClass.get(i);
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

    /**
     * Closes the handle only when mDB is set and also clears the shared instance, so the next
     * getInstance builds a new adapter whose init opens a fresh handle.
     */
    @Override
    public synchronized void close() {
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    /**
     * Of two file paths, returns the one whose shelf row has the larger shelfItemOrder, or null
     * when neither path is shelved or the query fails. Example: path A at 1000002 and path B at
     * 1000007 returns B.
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
     * Turns the current cursor row into a ShelfBookHolder, reading by cached column index.
     * isSelected is true when coverusedef is 0, isDeleted is true when newchapcount is above 0,
     * bookDesc holds coverpath, sortKey readsummary, tagList readposition, sourceFrom readpercent
     * as text, localUrl class, minValue shelfItemOrder, maxValue shelfItemOrderInFolder and
     * totalSize downtotalsize.
     */
    public ShelfBookHolder creatHolder(Cursor sc) {
        ShelfBookHolder holder = null;
        try {
            holder = new ShelfBookHolder();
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
            // With no cover path stored, a cover file name is derived from the book path, provided
            // the path has a base name without extension.
            if (TextUtils.isEmpty(holder.bookDesc) && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.bookPath))) {
                holder.bookDesc = PATH.getCoverPathName(holder.bookPath);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        // Books with a server id get download progress from initState, keyed on the book path;
        // local books get an empty BookCoverInfo. Because this runs outside the try, an exception
        // while reading columns still returns the partly filled holder.
        if (holder.bookId != 0) {
            holder.extra = initState(holder.bookPath);
        } else {
            holder.extra = new BookCoverInfo();
        }
        return holder;
    }

    /**
     * Each create helper runs its builder's statement; all use IF NOT EXISTS, so they can run on
     * every start.
     */
    public void createMagazineTable() {
        execSQL(getSQLCreateMagazine());
    }

    public void createOpenModeTB() {
        execSQL(getSQLCreateOpenMode());
    }

    /**
     * Returns false when the statement fails; execSQL logs the error.
     */
    public boolean createShelfItem() {
        return execSQL(getSQLCreateShelfItem());
    }

    public void createTB(String sqlCreate) {
        execSQL(sqlCreate);
    }

    public static class KeywordPair {
        public String keyword;
        public String value;

        public KeywordPair(String keyword, String value) {
            this.keyword = keyword;
            this.value = value;
        }
    }

    /**
     * 删除数据，书籍相关的表变化后通知书架
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Exceptions from the base delete are logged and 0 is returned. The sync notice sits in
        // finally, so a delete on booklist, shelfitem or book_ext calls markDataChanged even when
        // it fails or removes nothing.
        int rows = 0;
        try {
            rows = super.delete(table, whereClause, whereArgs);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if ("booklist".equals(table) || "shelfitem".equals(table) || "book_ext".equals(table)) {
                CloudSyncManager.getInstance().markDataChanged();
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
        // The book is read first because its path, class and server id are needed after the row is
        // gone. queryBook sees only visible rows, so for a soft-deleted book the PDF, folder and
        // extra-info cleanup is skipped while the row itself is still removed by id.
        BookItem cursor = queryBook(bookId);
        if (cursor != null) {
            deletePdfBook(cursor.mFile);
        }
        BookItem bis = cursor;
        int row = delete("booklist", "id=" + bookId, null);
        boolean deleteSucess = row > 0;
        // 删除成功
        if (deleteSucess) {
            // Follow-up deletes run only when the booklist row was really removed: the shelf row,
            // the magazine row, the folder if it became empty, extra info by server id and every
            // highlight with its paragraph ideas.
            deleteShelfItemBookById(bookId);
            deleteMagazineByLineId(bookId);
            LinkedList<String> lists = new LinkedList<String>();
            if (bis != null && !TextUtils.isEmpty(bis.mClass)) {
                lists.add(bis.mClass);
                clearInvalidClass(lists);
            }
            if (bis != null) {
                deleteBookExtraInfoByBookId(bis.mBookID);
            }
            deleteHighLightByBookId(bookId);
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
        // Looks up the first visible row with this server id to learn its local id and folder,
        // then deletes every booklist row with that id, soft-deleted ones included, because the
        // delete uses the bare where clause. Shelf, magazine, folder and extra-info cleanup is
        // done for the one local id found.
        String where = "bookid=" + bookid;
        // 先查询并获得要删除的book的id
        Cursor cursor = query("booklist", null, buildVisibleFilter(where), null, null, null, null);
        long rowid = -1;
        LinkedList<String> lists = new LinkedList<String>();
        if (cursor != null && cursor.moveToNext()) {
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
        // The extra table is keyed by server bookid; an id of 0 or below is rejected before any
        // query.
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
        // Deletes marks by primary key in one statement: ids 3, 7 and 9 give "id in (3,7,9)". An
        // empty list gives "id in ()", which SQLite accepts and matches nothing, so the result is
        // false.
        String strWhere = null;
        StringBuilder strIds = new StringBuilder();
        for (BookMark bookMark : marks) {
            strIds.append(bookMark.mID);
            strIds.append(",");
        }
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
        // Also removes paragraph ideas whose noteid is the highlight id. Errors from that step are
        // ignored, and the return value reflects only the highlight row.
        int row = delete("highlight", "id=" + hgId, null);
        boolean ret = row > 0 ? true : false;
        try {
            ParagraphIdeaDao.getInstance().deleteIdeas("noteid=?", new String[]{String.valueOf(hgId)});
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
        // Also removes rows of paragrahIdea whose ideaBookId is this book id; the delete override
        // logs any error there, and the return value reflects only the highlight table.
        String strWhere = "bookid=" + ownerBookId;
        int row = delete("highlight", strWhere, null);

        try {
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
        // Removes every shelfitem row whose shelfItemId matches, returning true when at least one
        // row went.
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
        // The folder's rowid is removed from CollectionIdManager before the row itself goes. Only
        // the type 2 row is deleted; books that still name the folder keep their rows.
        long shelfItemId = queryRowIdByClassName(value);
        if (shelfItemId >= 0) {
            CollectionIdManager.getInstance().removeByValue(shelfItemId);
        }
        String whereClause = "shelfItemClass=? and shelfItemType == " + 2;
        int row = delete("shelfitem", whereClause, new String[] { value });
        return row > 0 ? true : false;
    }

    /**
     * 删除空的文件夹
     *
     */
    public void deleteFolderIfIsEmpty(String bookClass) {
        // Deletes the folder row when no type 3 row belongs to it. Any error is swallowed and the
        // folder is kept.
        Cursor cursor = null;
        try {
            cursor = getInstance().queryShelfInFolderItemsByClass(
                    bookClass);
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

        // Server ids of all visible books, in table order, including 0 for books without one. An
        // empty table works because moveToFirst on an empty cursor leaves isAfterLast true.
        // Returns null when the query throws.
        Cursor cursor = null;
        try {

            cursor = query("booklist", null, buildVisibleFilter(null), null, null,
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

    /**
     * 选取全部解析过的书的数据库ID
     *
     * @return ArrayList<Integer> ：book ID 列表
     */
    public ArrayList<Integer> getAllExtraBookid() {

        // Server ids recorded in the extra table, with the same loop and null-on-error behaviour
        // as getAllBookid.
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

    /**
     * Builds a WHERE clause from whichever of the three filters are non-empty, joined with AND.
     * publishId is compared with the pubisher column and categoryId with categoryName. Example:
     * publishId "12", empty categoryId and keyword "sea" give "select * from extra WHERE pubisher
     * = ? AND (name like ? OR author like ? )" with args 12, %sea%, %sea%. Returns null only when
     * the query throws.
     */
    public ArrayList<BookExtraInfo> getBookExtraInfos(String keyword,
                                                      String publishId, String categoryId) {
        Cursor cursor = null;
        try {
            // category|publish
            boolean isCategoryIdNull = StringUtil.isEmpty(categoryId);
            boolean isPublishIdNull = StringUtil.isEmpty(publishId);
            boolean isKeyWordNull = StringUtil.isEmpty(keyword);
            ArrayList<String> args = new ArrayList<String>();
            String sql = "select * from extra WHERE ";
            if (!isPublishIdNull) {
                sql += "pubisher = ?";
                args.add(publishId);
            }
           sql += !isPublishIdNull && (!isCategoryIdNull || !isKeyWordNull)
                    ? " AND " : "";
            if (!isCategoryIdNull) {
                sql += "categoryName = ?";
                args.add(categoryId);
            }
            sql += !isCategoryIdNull && !isKeyWordNull ? " AND " : "";
            if (!isKeyWordNull) {
                sql += "(name like ? OR author like ? )";
                args.add("%" + keyword + "%");
                args.add("%" + keyword + "%");
            }
            // With all three empty the text would end in a bare "WHERE ", so the statement is
            // replaced by a plain select of every row.
            if (isPublishIdNull && isCategoryIdNull && isKeyWordNull) {
                sql = "select * from extra";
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
        // Collects the publisher and category text of every extra row matching the keyword (all
        // rows when it is empty) into a JSON-like string with single quotes. Example: rows (P1,
        // History) and (P2, Bio) give {'publishers':'P1,P2','categorys':'History,Bio'}. Duplicates
        // are kept, and null comes back only on error.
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

                    if (!StringUtil.isEmpty(publisher)) {
                        // A comma follows every value except the one on the last row.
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

    /**
     * Synchronized on the adapter so statements run through this method one at a time; a failure
     * is logged and reported as false instead of thrown.
     */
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

    /**
     * Returns null instead of throwing when the SQL fails, so callers must test the cursor before
     * use.
     */
    @Override
    public Cursor execRawQuery(String sql) {
        try {
            return mDB.rawQuery(sql, null);
        } catch (Throwable ex) {
            LOG.e(ex);
        }
        return null;
    }

    /**
     * Comma-separated positive server ids of every booklist row, soft-deleted ones included, e.g.
     * "101,205". An empty result and a failed query both give ""; null comes back only when query
     * returns a null cursor.
     */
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
                    if (bookid > 0) {
                        sb.append(bookid + ",");
                    }
                }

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

    /**
     * extra schema. Rows are keyed in practice by bookid, since updateOrinsertExtraTable updates
     * by bookid and inserts only when nothing matched.
     */
    public String getSQLCreateExtraTable() {
        return "CREATE TABLE IF NOT EXISTS extra (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "bookid Integer,name varchar(300),publisherId Integer,pubisher varchar(300),"
                + "categoryId Integer,categoryName varchar(300),author varchar(300),"
                + "item_ext_txt1 text,item_ext_txt2 text,item_ext_txt3 text,item_ext_txt4 text );";
    }

    /**
     * txtupload schema; each row records a user name and book name pair, as checked by
     * haveUploaded.
     */
    public String getSQLCreateTxtUploadTable() {
        return "CREATE TABLE IF NOT EXISTS txtupload (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "bookname varchar(300),username varchar(300));";
    }

    /**
     * Removes the download row for a file path; path is UNIQUE, so at most one row goes.
     */
    public boolean deleteDownload(final String fileName) {
        int delRows = delete("download", "path =?", new String[] { fileName });
        return delRows > 0 ? true : false;
    }

    /**
     * Class of the first shelf row belonging to any book with this resource_id, or null when none
     * is shelved.
     */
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

    /**
     * Given one magazine book's shelf id, finds its resource_id and removes every booklist row
     * sharing it, cancelling each book's download task by path, then removes all book_ext rows for
     * that resource. Returns false when the book has no book_ext row or an error is thrown.
     */
    public boolean deleteAllMagazineById(long shelfItemId) {
        boolean ret = true;
        String query = "select resource_id from book_ext where book_list_id="
                + shelfItemId;

        Cursor cursor = null;
        Cursor cursor_check = null;
        try {
            cursor = rawQuery(query, null);
            if (cursor.moveToNext()) {
                int resourceId = cursor.getInt(0);
                // Lists every book in the same resource, including the one passed in, to build the
                // id list and stop their downloads.
                cursor_check = rawQuery(
                        "select path,book_list_id from book_ext,booklist where resource_id="
                                + resourceId + " and id=book_list_id", null);
                boolean hasData = false;
                StringBuffer sql = new StringBuffer();
                sql.append("delete from booklist where id in (");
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
                    sql.deleteCharAt(sql.length() - 1);
                    sql.append(")");
                }
                StringBuffer del_booklist = new StringBuffer();
                del_booklist.append("delete from book_ext where resource_id=");
                del_booklist.append(resourceId);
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

    /**
     * Keeps exactly one shelf row for a magazine resource. When more than one shelf row belongs to
     * books with this resource_id, every one except shelfItemId is deleted; with one row or none
     * it returns false. Example: books 10, 11 and 12 all shelved and shelfItemId 11 remove the
     * rows of 10 and 12.
     */
    public boolean deleteInvalidMagazine(int resourceId, long shelfItemId) {
        boolean ret = true;
        String query = "select shelfItemId from shelfitem,book_ext where resource_id="
                + resourceId + " and shelfItemId=book_list_id";

        Cursor cursor = null;
        Cursor cursor_check = null;
        try {
            cursor = rawQuery(query, null);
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
        // Looks up the row by path, soft-deleted rows included, to learn its id and folder and to
        // drop it from BookshelfEditManager, then deletes by path. Magazine and empty-folder
        // cleanup run only when a row was removed.
        Cursor cursor = query("booklist", null, "path =?", new String[] { filePath }, null, null, null);
        LinkedList<String> lists = new LinkedList<String>();
        long rowid = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    rowid = cursor.getInt(cursor.getColumnIndex("id"));
                    BookshelfEditManager.getInstance().removeById(rowid);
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
        // Errors are swallowed and reported as false.
        boolean ret = false;
        try {
            int row = delete("book_ext", "book_list_id=" + bookListId, null);
            ret = row > 0 ? true : false;
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * Soft-deletes books by server id: matching visible rows get isdeleted = 1 inside one
     * transaction, and the number marked is returned. Null or empty input returns 0. Example: ids
     * 5 and 9 produce "bookid IN (5,9) AND (isdeleted IS NULL OR isdeleted = 0)", so rows already
     * marked are not counted again and a second call returns 0.
     */
    public int deleteBatchBooksByBookIds(List<Integer> bookIds) {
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
        // The transaction is ended in finally; it commits only when setTransactionSuccessful was
        // reached.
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
        int delRows = delete("batchdownload", "bookId =? AND chapterId = ?", 
                new String[] { 
                    String.valueOf(bookId), 
                    String.valueOf(chapterId) 
                });
        return delRows > 0 ? true : false;
    }

    /**
     * Removes the open modes stored for a book under every screen mode.
     */
    public void deleteOpenType(String client_id) {
        try {
            delete("openmode", "bookId=?", new String[] { client_id });
        } catch (Throwable ex) {
            LOG.E("DB", ex.toString());
        }
    }
    /**
     * Source of mDB; set lazily by init and kept for later reopens.
     */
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
     * Looks in the extra table, not booklist, so true means extra info for this server id is
     * already stored; updateBook and insertBook use it to decide whether to request that info.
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
     * name is matched against the username column and bookName against bookname.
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

    /**
     * Lazy setup that open() reruns after close: the helper is fetched once, and a writable handle
     * is opened only when mDB is null, followed by createShelfItem so the shelfitem table exists.
     * A failure is logged and leaves mDB null.
     */
    @Override
    public void init() {
        if (this.databaseHelper == null) {
            this.databaseHelper = BookDatabaseHelper.getInstance();
        }
        if (this.mDB == null) {
            try {
                this.mDB = this.databaseHelper.getWritableDatabase();
                createShelfItem();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Download state for a book path, with the path's hashCode as the id. Progress is downloaded
     * over total size: 300 of 1200 gives 0.25, and a total of 0 gives 0 instead of dividing by
     * zero. A path with no download info returns the default state.
     */
    public BookCoverInfo initState(String f) {
        BookCoverInfo bci = new BookCoverInfo(f.hashCode());
        FileDownloadInfo info = Ebk3DownloadManager.getInstance().getDownloadInfo(f);
        if (info == null) {
            return bci;
        }
        if (info.fileTotalSize == 0) {
            bci.progress = 0.0f;
        } else {
            bci.progress = ((float) info.downloadedSize) / ((float) info.fileTotalSize);
        }
        bci.status = info.downloadStatus;
        return bci;
    }

    /**
     * Exceptions are logged and turn into 0. As in delete and update, markDataChanged runs in
     * finally for booklist, shelfitem and book_ext whether or not the insert worked.
     */
    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        long ret = 0;
        try {
            ret = super.insert(table, nullColumnHack, values);
            return ret;
        } catch (Throwable th) {
            LOG.e(th);
            return 0;
        } finally {
            // shelf related tables changed: let the sync manager know
            if ("booklist".equals(table) || "shelfitem".equals(table) || "book_ext".equals(table)) {
                CloudSyncManager.getInstance().markDataChanged();
            }
        }
    }

    /**
     * Null folder name, so the book goes on the top-level shelf.
     */
    public synchronized long insertBook(BookItem bookItem) {
        return insertBook(bookItem, null);
    }

    /**
     * Inserts a book with a caller-chosen shelf position: bookNum is stored as shelfItemType and
     * class_max as shelfItemOrder, under class 书架. Returns -1 for a null item or an empty path.
     */
    public long insertBookFirst(BookItem bookItem, int class_max, int bookNum) {
        if (bookItem == null || TextUtils.isEmpty(bookItem.mFile)) {
            return -1;
        }
        if (bookItem.mName != null) {
            bookItem.mName = bookItem.mName.replace("《", "").replace("》", "");
        }
        // Same columns as buildBookValues, except that ext_txt2 (mPicUrl) is not written.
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
        values.put("readtotaltime", bookItem.mReadTotalTime);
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
            // Magazine and shelf rows are added only when the booklist insert did not return -1.
            insertShelfItem(rowIndex, bookNum, class_max, -1, "书架");
        }
        // Runs whether or not the insert worked; deleteOtherBookCopies itself returns early for an
        // id of 0 or below.
        deleteOtherBookCopies(rowIndex, bookItem.mBookID);
        return rowIndex;
    }

    /**
     * Synchronized like insertBook. uniquecheck is the book id followed by the position text, e.g.
     * 42 and "1200" give "421200", the key queryByUniQuecheckBookMarkExsit rebuilds.
     */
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

    /**
     * Defaults are filled in before storing: a style of 0 becomes the current time in milliseconds
     * and a color of 0 becomes -36352, the same int as the 0xFFFF7200 used by queryHighLight and
     * updateHighLight.
     */
    public long insertHighLight(BookHighLight highLight) {
        if (highLight.style == 0) {
            highLight.style = System.currentTimeMillis();
        }
        if (highLight.color == 0) {
            highLight.color = -36352;
        }
        long searchId = 0;
        // Only the insert is synchronized; the paragraph idea below is saved outside the lock.
        synchronized (this) {
            searchId = insert("highlight", null, buildHighLightValues(highLight));
        }
        // The idea gets the new highlight row id before it is saved, linking it to this highlight.
        if (searchId != -1 && highLight.mIdea != null) {
            highLight.mIdea.highlightId = searchId;
            ParagraphIdeaDao.getInstance().addIdea(highLight.mIdea);
        }
        return searchId;
    }

    public long insertHistory(HistoryItem item) {
        ContentValues values = new ContentValues();
        putHistoryInfo(values, item);
        return insert("history", null, values);
    }

    /**
     * Plain insert; since book_list_id is the primary key, a book that already has a magazine row
     * cannot get a second one. insertUpdateMagazine and updateMagazineItem update instead.
     */
    public void insertMagazine(long bookId, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues cv = new ContentValues();
        cv.put("book_list_id", Long.valueOf(bookId));
        cv.put("resource_id", Integer.valueOf(resourceId));
        cv.put("resource_version", Integer.valueOf(resourceVersion));
        cv.put("resource_type", Integer.valueOf(resourceType));
        cv.put("resource_name", resourceName);
        insert("book_ext", null, cv);
    }

    /**
     * Delete then insert keeps one row per bookId and screenMode. The screenMode column receives
     * openMode.orientation and readType receives openMode.screenMode; queryCartoonOpenType reads
     * them back the same way.
     */
    public void insertOpenModeAC(CartoonOpenMode openMode) {
        try {
            delete("openmode", "bookId= ? and screenMode = ?", new String[]{openMode.bookId + "", openMode.orientation + ""});
            ContentValues values = new ContentValues();
            values.put("bookId", openMode.bookId);
            values.put("initialOpenType", Integer.valueOf(openMode.defaultMode));
            values.put("customOpenType", Integer.valueOf(openMode.readMode));
            values.put("readType", Integer.valueOf(openMode.screenMode));
            values.put("screenMode", Integer.valueOf(openMode.orientation));
            insert("openmode", null, values);
        } catch (Throwable ex) {
            LOG.E("DB", ex.toString());
        }
    }

    /**
     * Plain insert with no duplicate check; a second call for the same id adds a second shelf row.
     * insertUpdateShelfItem replaces instead.
     */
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
     * A folder row: shelfItemId -1, type 2, in-folder order -1, and the pinyin of its name in
     * item_ext_txt1. Returns the new rowid, which queryRowIdByClassName later finds by name.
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
        values.put("signdate", signData.formatDate);
        values.put("signurl", signData.url);
        values.put("accumulate_times", Integer.valueOf(signData.accumulateTimes));
        values.put("consec_times", Integer.valueOf(signData.consecTimes));
        values.put("resignable_times", Integer.valueOf(signData.resignableTimes));
        values.put("current_ts", Long.valueOf(signData.currentTs));
        values.put("expired", Integer.valueOf(signData.expired));
        values.put("text", signData.textJson);
        values.put("today_gift", Integer.valueOf(signData.todayGift));
        values.put("is_signed", Integer.valueOf(signData.signed ? 1 : 0));
        // At most one sign row is kept per user.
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

    /**
     * Merges a book into booklist by server id and path and returns the surviving row id. A bookId
     * of 0 is turned into -1 so the "bookid = bookId" term cannot match rows whose bookid is 0.
     */
    public synchronized long insertUpdateBook(BookItem bookItem, int bookId) {
        long searchId;
        long chaseId;
        if (bookItem == null || TextUtils.isEmpty(bookItem.mFile)) {
            return -1;
        }
        if (bookId == 0) {
            bookId = -1;
        }
        searchId = -1;
        chaseId = -1;
        String className = "";
        String chaseClassName = "";
        HashMap<Long, String> map = new HashMap<>();
        // Visible rows matching the item's server id, the second bookId or the item's path. A row
        // matching the item's id is taken as searchId before the bookId test is tried.
        String sql = buildVisibleFilter("bookid= " + bookItem.mBookID + " or bookid =" + bookId + " or path=?");
        Cursor c1 = query("booklist", new String[]{"id", "bookid", "class", "path"}, sql, new String[]{bookItem.mFile}, null, null, null);
        while (c1 != null) {
            if (!c1.moveToNext()) {
                break;
            }
            long id = (long) c1.getInt(c1.getColumnIndex("id"));
            int curId = c1.getInt(c1.getColumnIndex("bookid"));
            String curClass = c1.getString(c1.getColumnIndex("class"));
            String path = c1.getString(c1.getColumnIndex("path"));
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
        // Chooses the row to keep. Example: item bookid 100, bookId 200, rows 5 (bookid 100, class
        // A) and 8 (bookid 200, class B): row 8 is deleted, the item takes class A and row 5 is
        // updated, so 5 is returned. With only row 8 present, it is reused with class B.
        if (chaseId != -1 && searchId != -1 && chaseId != searchId) {
            deleteBook(chaseId);
            bookItem.mClass = className;
        } else if (chaseId != -1 && searchId == -1) {
            searchId = chaseId;
            bookItem.mClass = chaseClassName;
        } else if (chaseId == -1 && searchId != -1) {
            bookItem.mClass = className;
        }
        // Every other matched row, such as a row found only by path, is deleted by path, so one
        // row per book remains.
        map.remove(Long.valueOf(searchId));
        for (String value : map.values()) {
            deleteBook(value);
        }
        // No row found means a fresh insert on the top-level shelf. Otherwise the stored cover
        // path is kept and the whole row is overwritten through updateBook.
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

    /**
     * Update first, insert when no row has this book_list_id.
     */
    public void insertUpdateMagazine(long bookId, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues cv = new ContentValues();
        cv.put("book_list_id", Long.valueOf(bookId));
        cv.put("resource_id", Integer.valueOf(resourceId));
        cv.put("resource_version", Integer.valueOf(resourceVersion));
        cv.put("resource_type", Integer.valueOf(resourceType));
        cv.put("resource_name", resourceName);
        if (update("book_ext", cv, "book_list_id=?", new String[]{String.valueOf(bookId)}) <= 0) {
            insert("book_ext", null, cv);
        }
    }

    /**
     * Updates every shelf row with this id; inserts one only when none matched.
     */
    public void insertUpdateShelfItem(long bookId, int type, int weight, int locationWeight, String strClass) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", Long.valueOf(bookId));
        values.put("shelfItemType", Integer.valueOf(type));
        values.put("shelfItemOrder", Integer.valueOf(weight));
        values.put("shelfItemOrderInFolder", Integer.valueOf(locationWeight));
        values.put("shelfItemClass", strClass);
        if (update("shelfitem", values, "shelfItemId=?", new String[]{String.valueOf(bookId)}) <= 0) {
            insert("shelfitem", null, values);
        }
    }

    /**
     * Counts tables named tb in sqlite_master. A failed query leaves the count at -1, which reads
     * as false.
     */
    @Override
    public boolean isTBExist(String tb) {
        Cursor c = null;
        int count = -1;
        try {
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

    /**
     * Inserts a locally found book into its folder. mClass must be non-null and is cut to its
     * first 10 characters, e.g. "ScienceFiction" becomes "ScienceFic". class_max is stored as the
     * shelf row's shelfItemType.
     */
    public long localInsertBook(BookItem bookItem, int class_max) {
        if (bookItem == null || TextUtils.isEmpty(bookItem.mFile)) {
            return -1;
        }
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
        values.put("readtotaltime", bookItem.mReadTotalTime);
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
            // An existing folder gets the book ahead of its current first item; otherwise a new
            // folder is placed ahead of the top-level items and the book starts it with in-folder
            // order 1000000.
            if (queryIfExisClassNameFolder(bookItem.mClass)) {
                insertShelfItem(rowIndex, class_max, -1, queryFirstInFolderOrder(bookItem.mClass) - 1, bookItem.mClass);
            } else {
                int fristOrder = queryFirstOrder() - 1;
                insertShelfItemFolder(bookItem.mClass, fristOrder);
                insertShelfItem(rowIndex, class_max, -1, 1000000, bookItem.mClass);
            }
        }
        return rowIndex;
    }

    /**
     * Reopens by rerunning init only when the base class reports the database closed.
     */
    @Override
    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }

    /**
     * Moves a book to the front. A top-level book (type 1) gets one below the smallest top-level
     * order; a book in a folder (type 3) gets one below the folder's first in-folder order, and
     * its folder also moves to the front. Example: smallest order 1000000 gives the book 999999.
     * Values already equal to the first order are not rewritten.
     */
    public void pushBookToFirstOrder(long bookID) {
        Cursor cur = null;
        int order = queryFirstOrder();
        try {
            cur = getInstance().execRawQuery("select * from shelfitem where shelfItemId = " + bookID + " order by shelfItemOrder");
            if (cur != null) {
                if (cur.moveToNext()) {
                    int type = cur.getInt(cur.getColumnIndex("shelfItemType"));
                    int shelfitemOrder = cur.getInt(cur.getColumnIndex("shelfItemOrder"));
                    int shelfItemOrderInFolder = cur.getInt(cur.getColumnIndex("shelfItemOrderInFolder"));
                    String strClass = cur.getString(cur.getColumnIndex("shelfItemClass"));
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
     * Moves a folder to the front unless it already holds the smallest top-level order.
     */
    public void pushFolderToFirstOrder(String strClass) {
        int order = queryShelfOrderByClass(strClass);
        int firstOrder = queryFirstOrder();
        if (order != firstOrder) {
            updateShelfOrderByClass(strClass, firstOrder - 1);
        }
    }

    /**
     * Binds the six values QUERY_ALL_BOOK_WITHOUT_CATEGORY compares class against: the three
     * top-level names, the empty string, "-1" and "0".
     */
    public Cursor queryAllBookWithoutCategory() {
        return rawQuery(QUERY_ALL_BOOK_WITHOUT_CATEGORY, new String[]{"全部图书", "书架", "全部分类", "", "-1", "0"});
    }

    /**
     * Visible books only; where is wrapped by buildVisibleFilter and the default order is newest
     * readlasttime first.
     */
    public Cursor queryAllBooks(String where, String orderBy, String[] selectionArgs) {
        String[] projection = new String[]{"id AS _id", "name", "bookid", "path", "coverpath", "type", "coverusedef", "readposition", "readpercent"};
        String selection = buildVisibleFilter(where);
        if (orderBy == null) {
            orderBy = "readlasttime desc";
        }
        return query("booklist", projection, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Names of all folder rows, in table order. Names read before an error are kept, and no
     * folders give an empty list.
     */
    public LinkedList<String> queryAllClassfy() {
        LinkedList<String> classList = new LinkedList<>();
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
     * Cursor over every folder row, or null on error; the caller closes it.
     */
    public Cursor queryAllShelfFolder() {
        try {
            return rawQuery("select  * from shelfitem where shelfItemType == 2", null);
        } catch (Throwable ex) {
            LOG.e(ex);
            return null;
        }
    }
    // Cached values, -1 while unset
    private static int sCachedIndex = -1;
    private static int sCachedCount = -1;
    private static int sCachedOrder = -1;
    private static int sCachedId = -1;

    /**
     * Visible row by local id, or null when it is missing, soft-deleted or the query fails.
     */
    public BookItem queryBook(long id)
    {
        Cursor cursor = null;
        BookItem bi = null;
        try
        {
            cursor = query("booklist", null, buildVisibleFilter("id=" + id), null, null, null, null);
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
     * Number of type 3 rows in the folder; 0 when empty or on error.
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
     * Cover path of the first row with this name, soft-deleted rows included; "" when none.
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

    /**
     * The subquery finds the shelved books of a resource; "=" with a subquery compares against its
     * first row only, so one cover path comes back, or "" when none.
     */
    public String queryBookCoverPathByResourceId(int resourceId)
    {
        String coverPath = "";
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

    /**
     * First visible row with this server id, or null.
     */
    @Deprecated
    public BookItem queryBookID(int bookId)
    {
        Cursor cursor = null;
        BookItem bi = null;
        try
        {
            cursor = query("booklist", null, buildVisibleFilter("bookid=" + bookId), null, null, null, null);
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
     * True when any row has this server id, soft-deleted rows included.
     */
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
     * Finds another visible copy of the same server book stored under a different path. Returns
     * null for bookId 0, an empty path or no match.
     */
    public BookItem queryBookIDWithoutPath(int bookId, String path)
    {
        if (bookId == 0 || TextUtils.isEmpty(path))
            return null;

        Cursor cursor = null;
        BookItem bi = null;
        try
        {
            cursor = query("booklist", null, buildVisibleFilter("bookid=" + bookId + " and path!=?"), new String[]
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
     * Looks the row up by path and returns its class; "" when none matches.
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

    /**
     * The caller owns and must close the returned cursor.
     */
    public Cursor queryBookMarks(long bookid)
    {
        return query("marklist", null, "markbookid=" + bookid, null, null, null, null);
    }

    /**
     * Bookmarks of one book sorted by markpercent ascending; an empty list when none, and an error
     * keeps the marks read so far.
     */
    public ArrayList<BookMark> queryBookMarksA(long bookid)
    {
        ArrayList<BookMark> marks = new ArrayList<BookMark>();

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
     * Unlike most readers here, errors propagate to the caller; the cursor is still closed. Null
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
     * Runs QUERY_BOOK_WITH_HOLDER with the id appended and converts the first row through
     * creatHolder; null when no row matches or the query fails.
     */
    public ShelfBookHolder queryBookWithHolder(long id){
    	String sql = QUERY_BOOK_WITH_HOLDER + id;
    	Cursor cursor = null;
    	ShelfBookHolder info=null;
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
    /**
     * Visible books with the shelf columns, default order newest readlasttime first; null when the
     * query throws.
     */
    public Cursor queryBooks(String select, String sortOrder, String[] selArgs)
    {
        String[] projection = new String[]
        { "id AS _id", "name", "path", "coverpath", "bookid", "coverusedef", "type", "downstatus", "downurl",
                "downtotalsize", "shelfweight", "shelfcandel", "shelfhide", "newchapcount", "autoorder",
                "readlasttime", "readpercent", "class", "bookstatus", "author", "readsummary", "pinyin",
                "readposition", "ext_txt3", "ext_int1" };
        if (sortOrder == null)
            sortOrder = "readlasttime desc";
        String _select = buildVisibleFilter(select);
        try
        {
            return query("booklist", projection, _select, selArgs, null, null, sortOrder);
        }
        catch (Throwable e)
        {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Books with a positive readlasttime, most recent first, soft-deleted rows included.
     */
    public ArrayList<BookItem> queryBooksWithReadLastTime()
    {
        Cursor cursor = null;
        ArrayList<BookItem> list = new ArrayList<BookItem>();
        try
        {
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

    /**
     * Rebuilds the key insertBookMark stores: the book id followed by the position text.
     */
    public boolean queryByUniQuecheckBookMarkExsit(long bookId, String fullPathOffset)
    {
        boolean bookMarkIsExsit = false;
        Cursor c = null;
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

    public CartoonOpenMode queryCartoonOpenType(String bookId, boolean screenMode)
    {
        CartoonOpenMode openModel = null;
        // true selects screenMode '1' and false '2'; that column holds what insertOpenModeAC took
        // from openMode.orientation.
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
                openModel.defaultMode = c.getInt(c.getColumnIndex("initialOpenType"));
                openModel.readMode = c.getInt(c.getColumnIndex("customOpenType"));
                openModel.screenMode = c.getInt(c.getColumnIndex("readType"));
                openModel.orientation = c.getInt(c.getColumnIndex("screenMode"));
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

    /**
     * Magazine row of one booklist id; the caller closes the cursor.
     */
    public Cursor queryCatalogItemById(long id)
    {
        String[] projection = new String[]
        { "book_list_id", "resource_id", "resource_type", "resource_version", "resource_name", };
        String selection = "book_list_id=" + id;
        return query("book_ext", projection, selection, null, null, null, null);
    }

    /**
     * Default order is _id ascending; the caller closes the cursor.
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
     * Smallest in-folder order of the folder's books; -1 when the folder is empty or the query
     * fails. Callers subtract 1 to place a book first.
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
     * Smallest shelfItemOrder among top-level books and folders. Type 5 rows are not counted, so
     * the row kept at 100000000 does not affect it. An empty shelf yields 1000000 and a failed
     * query -1.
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
     * Tests for a folder row by its SQLite rowid.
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

    /**
     * Fills a highlight from the current row. The two defaults match insertHighLight, so rows
     * stored with style 0 or color 0 still get a time and a color. The paragraph idea is read from
     * the same cursor, which is why callers join paragrahIdea when it exists.
     */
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
        bookHighLight.unique = c.getString(c.getColumnIndex("uniquecheck"));
        if (bookHighLight.style == 0)
            bookHighLight.style = System.currentTimeMillis();
        if (bookHighLight.color == 0)
            bookHighLight.color = 0xFFFF7200;
        bookHighLight.mIdea = ParagraphIdeaDao.getInstance().readIdea(c);
    }

    public BookHighLight queryHighLightByKeyID(long id)
    {
        return queryHighLightByKeyID(id, true);
    }

    /**
     * Builds "id in (4,9)" from ids 4 and 9; the caller closes the cursor.
     */
    public Cursor queryHighLightByKeyIds(long[] ids)
    {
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

    /**
     * Matches a highlight by server book id and a key built as that id, an underscore and the two
     * positions: bookItemId 100 with positions "a" and "b" matches "100_ab". highlight.bookid is
     * joined to booklist.id to reach the server id.
     */
    public BookHighLight queryHighLightByUnique(int bookItemId, String uniquecheck)
    {
        String queryHighLightByUnique = "select * from highlight x, booklist y  where y.bookid=" + bookItemId + " "
                + "and x.bookid=y.id and \"" + bookItemId + "_\"" + "||positionstart||positionend=?";
        String[] uniqueArgs = new String[]
        { uniquecheck };

        BookHighLight bookHighLight = null;

        String tabName = "paragrahIdea";
        // Left-joins paragraph ideas when that table exists, so queryHighLight can read the idea
        // from the same row.
        boolean tbExist = isTBExist(tabName);
        Cursor c;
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
            c.close();
        }
        return bookHighLight;
    }

    /**
     * Groups a book's highlights by chapter, then by paragraph, keeping only those attached to an
     * idea with a non-zero chapterId. Returns null when the paragrahIdea table does not exist, and
     * a partly filled map if reading fails.
     */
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
            if (tbExist)
            {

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
            // The query is ordered by chapterId then paragraphId, so each chapter and paragraph
            // forms one consecutive run of rows; these variables track the current run.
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
                // New chapter: a fresh inner map and no current group.
                if (currentChapterId != chapterId)
                {
                    innerHashMap = new HashMap<Double, HighLightGroup>();
                    outerHashMaps.put(chapterId, innerHashMap);
                    currentChapterId = chapterId;
                    group = null;
                }
                double paragraphId = bookHighLight.mIdea.paragraphId;
                // A new paragraph id starts a new group. currentParagraphId is not reset per
                // chapter, so chapter 1 paragraph 3 followed by chapter 2 paragraph 3 skips this
                // branch; the null-group test below then makes the group for chapter 2.
                if (currentParagraphId != paragraphId)
                {
                    group = new HighLightGroup();
                    innerHashMap.put(paragraphId, group);
                    currentParagraphId = paragraphId;
                }
                if (group == null)
                {
                    group = new HighLightGroup();
                    innerHashMap.put((double) bookHighLight.mIdea.paragraphId, group);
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
     * Cursor of one book's highlights; null when the query throws.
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
     * Plain filter by booklist id, with no condition on the joined idea rows.
     */
    public ArrayList<BookHighLight> queryHighLightsList(long bookDbId)
    {
        final String subSql = " where bookid=" + bookDbId;
        ArrayList<BookHighLight> r = queryHighLightsList(subSql, null);
        return r;
    }

    /**
     * Newest first by default, since _id autoincrements.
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
     * True when a folder row with this exact name exists.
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
     * Books of one folder in in-folder order, as cleanUpShelfFolders needs them.
     */
    public Cursor queryItemsByClassOrderByInFolderOrder(String shelfClass)
    {
        return rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3"
                + " order by shelfItemOrderInFolder", new String[]
        { shelfClass });
    }

    /**
     * Largest order among top-level books and folders, -1 when none.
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

    /**
     * Cursor over all book_ext rows of a resource; the caller closes it.
     */
    public Cursor queryMagazineByMagazineId(int id)
    {
        String selection = "resource_id=" + id;
        return query("book_ext", null, selection, null, null, null, null);
    }

    /**
     * Path of the first magazine book with this server id, "" when none.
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

    public static class KeyPair {
        public String first;
        public String second;

        public KeyPair(String f, String s) {
            this.first = f;
            this.second = s;
        }
    }

    /**
     * Rewrites every visible book through updateBook, which recomputes the pinyin columns, unless
     * the stored version string already equals the fixed value checked here.
     */
    public void tryUpdateBookSortField() {
        if (SPHelper.getInstance().getString("iReader_version", "").equals(String.valueOf(14091953)))
            return;

        Cursor cursor = query("booklist", null, buildVisibleFilter(null), null, null, null, null);

        BookItem bookItem = null;
        while (cursor.moveToNext()) {
            bookItem = new BookItem("");
            fillBookItem(bookItem, cursor);
            updateBook(bookItem);
        }
        cursor.close();
    }

    /**
     * Both renames run in one transaction. updateClass goes through execSQL, which does not call
     * markDataChanged, so it is called here after the transaction.
     */
    public void renameFolder(String oldName, String newName) {
        mDB.beginTransaction();
        try {
            updateShelfClassByClass(oldName, newName);
            updateClass(oldName, newName);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
        CloudSyncManager.getInstance().markDataChanged();
    }

    /**
     * Overwrites a book row by local id (mID) and returns the number of rows changed, or -1 when
     * it throws. isdeleted, ext_txt1 and ext_txt2 are not written, so they keep their stored
     * values.
     */
    public int updateBook(BookItem bookItem) {
        int ret = -1;
        try {
            LOG.I("LOG", "UpdateBook:" + bookItem.mDownStatus + " BookId:" + bookItem.mBookID + " Path:"
                    + bookItem.mFile);
            // Strips the same 《 and 》 marks that the insert methods remove.
            String name = bookItem.mName;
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
            ret = update("booklist", values, "id=" + bookItem.mID, null);
        } catch (Throwable e) {
            LOG.e(e);
        }
        // When the book has a server id and no extra row yet, a logged-in session requests the
        // extra info.
        if (bookItem.mBookID > 0 && !hasBookIdExist(bookItem.mBookID)) {
            // book types 26 and 27 get no extra info
            if (Account.getInstance().isLoggedIn() && bookItem.mType != 26 && bookItem.mType != 27) {
                APP.getBooksExtraInfo(bookItem.mBookID + "");
            }
        }
        return ret;
    }

    /**
     * Moves one book into a class by local id; the shelf row is not changed here.
     */
    public int updateBookClass(long id, String bookshelfname) {
        ContentValues values = new ContentValues();
        values.put("class", bookshelfname);
        return update("booklist", values, "id=" + id, null);
    }

    /**
     * Sets the class of every book sharing the resource_id, e.g. ids 3 and 8 give "id in (3,8)".
     * Returns -1 when the lookup throws.
     */
    public int updateBookClassMagazine(int resourceId, String bookShelfName) {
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

    /**
     * Same pattern as delete: errors become 0 and markDataChanged runs in finally for the three
     * shelf tables.
     */
    @Override
    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        int ret = 0;
        try {
            ret = super.update(table, values, where, whereArgs);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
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
        // Folder names ordered by their shelfItemOrder.
        ArrayList<String> ret = new ArrayList<String>();

        Cursor cursor = null;
        try {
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
        // Runs QUERY_SHELFITEM_BOOKS with the folder name bound.
        return rawQuery(QUERY_SHELFITEM_BOOKS, new String[] {
            shelfClassName
        });
    }

    /**
     * Every type 3 row of a folder, unordered; the empty-folder checks only test whether a row
     * exists.
     */
    public Cursor queryShelfInFolderItemsByClass(String shelfClassName) {
        return rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3", new String[] {
            shelfClassName
        });
    }

    /**
     * Top-level book rows in shelf order.
     */
    public Cursor queryShelfAllBooks() {
        return rawQuery("select * from shelfitem where shelfItemType == 1 order by shelfItemOrder", null);
    }

    /**
     * First shelf row for the id, or null when there is none or the query fails.
     */
    public ShelfItem queryShelfItemById(long id) {
        ShelfItem item = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from shelfitem where shelfItemId==" + id, null);
            if (cursor != null && cursor.moveToNext()) {
                item = new ShelfItem();
                if (STATIC_KEY_SHELF_ITEM_ID == -1) STATIC_KEY_SHELF_ITEM_ID = cursor.getColumnIndex("shelfItemId");
                if (STATIC_KEY_SHELF_ITEM_TYPE == -1) STATIC_KEY_SHELF_ITEM_TYPE = cursor.getColumnIndex("shelfItemType");
                if (STATIC_KEY_SHELF_ITEM_ORDER == -1) STATIC_KEY_SHELF_ITEM_ORDER = cursor
                        .getColumnIndex("shelfItemOrder");
                if (STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER == -1) STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = cursor
                        .getColumnIndex("shelfItemOrderInFolder");
                if (STATIC_KEY_SHELF_ITEM_CLASS == -1) STATIC_KEY_SHELF_ITEM_CLASS = cursor
                        .getColumnIndex("shelfItemClass");
                item.itemId = cursor.getInt(STATIC_KEY_SHELF_ITEM_ID);
                item.itemType = cursor.getInt(STATIC_KEY_SHELF_ITEM_TYPE);
                item.itemOrder = cursor.getInt(STATIC_KEY_SHELF_ITEM_ORDER);
                item.itemOrderInFolder = cursor.getInt(STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER);
                item.itemClass = cursor.getString(STATIC_KEY_SHELF_ITEM_CLASS);
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return item;
    }

    /**
     * Class of the first shelf row for the id, null when none.
     */
    public String queryShelfItemClassById(long id) {
        Cursor cursor = null;
        String name = null;
        try {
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

    /**
     * SQLite rowid of the folder row with this name, -1 when none.
     */
    public long queryRowIdByClassName(String className) {
        long id = -1;
        Cursor cursor = null;
        try {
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

    /**
     * Top-level order of a folder, -1 when absent.
     */
    public int queryShelfOrderByClass(String className) {
        int nOrder = -1;
        Cursor cursor = null;
        try {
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

    /**
     * Top-level order of the first shelf row for the id, -1 when none.
     */
    public int queryShelfOrderById(long id) {
        int nOrder = -1;
        Cursor cursor = null;
        try {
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

    /**
     * In-folder order of the first shelf row for the id, -1 when none.
     */
    public int queryShelfOrderInFolderById(long id) {
        int nOrder = -1;
        Cursor cursor = null;
        try {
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

    /**
     * Same count as isTBExist, fixed to the shelfitem table.
     */
    public boolean queryShelfItemTableExist() {
        boolean bRet = false;
        Cursor cursor = null;
        int nCount = -1;
        try {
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

    /**
     * True when at least one shelf row carries this id.
     */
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

    /**
     * Like isTBExist but with the name trimmed; null returns false without a query.
     */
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

    /**
     * The sign row for one user and date, or null when none matches.
     */
    public SignData querySignData(String userId, String signDate) {
        SignData data = null;
        Cursor cursor = null;
        try {
            cursor = query("sign", null, "userid=? and signdate=?", new String[] { userId, signDate }, null, null, null);
            if (cursor.moveToFirst()) {
                data = new SignData();
                data.userId = cursor.getString(cursor.getColumnIndex("userid"));
                data.formatDate = cursor.getString(cursor.getColumnIndex("signdate"));
                data.url = cursor.getString(cursor.getColumnIndex("signurl"));
                data.accumulateTimes = cursor.getInt(cursor.getColumnIndex("accumulate_times"));
                data.consecTimes = cursor.getInt(cursor.getColumnIndex("consec_times"));
                data.resignableTimes = cursor.getInt(cursor.getColumnIndex("resignable_times"));
                data.currentTs = cursor.getLong(cursor.getColumnIndex("current_ts"));
                data.todayGift = cursor.getInt(cursor.getColumnIndex("today_gift"));
                // A nonzero is_signed sets signed to true. Zero or a missing value sets it to false.
                data.signed = cursor.getInt(cursor.getColumnIndex("is_signed")) != 0;
                String giftText = cursor.getString(cursor.getColumnIndex("text"));
                data.textJson = giftText;
                // text stays null when the column is empty. A JSON error leaves data partly
                // filled and still returns it.
                if (!TextUtils.isEmpty(giftText)) {
                    JSONArray jsonArray = new JSONArray(giftText);
                    data.text = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data.text[i] = (String) jsonArray.get(i);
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

    /**
     * Server ids as strings for books in a folder that have a positive id; an empty array when
     * none.
     */
    public String[] queryStoreBookIdsByClass(String className) {
        Cursor cursor = rawQuery("select bookid from booklist x,shelfitem y where class== ? and shelfItemType == 3 and x.id = y.shelfItemId and bookid > 0",
                new String[] { className });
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

    /**
     * Idea id of the first highlight with these exact positions, in any book; 0 when none matches
     * or it has no idea. The join needs the paragrahIdea table to exist.
     */
    public long queryNoteIdByUnique(String uniqueStart, String uniqueEnd) {
        BookHighLight bookmark = null;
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

    /**
     * Highlights of one book not tied to a chapter: when paragrahIdea exists, only rows with no
     * idea or chapterId 0, otherwise every highlight. These are the rows queryHighLightMap leaves
     * out. null when the query throws before the list exists.
     */
    public ArrayList<BookHighLight> queryOldHighLightList(long bookId) {
        ArrayList<BookHighLight> list = null;
        String where = " where bookid=" + bookId;
        Cursor cursor = null;
        try {
            String sql = "select * from highlight " + where;
            if (isTBExist("paragrahIdea")) {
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

    /**
     * Class of the first shelf row of a book with this resource_id, null when none.
     */
    public String queryShelfItemMagazineClass(int resourceId) {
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

    /**
     * Every book sharing the resource_id of the given booklist row, itself included.
     */
    public ArrayList<BookItem> selectAllMagazineById(long shelfItemId) {
        ArrayList<BookItem> list = new ArrayList<BookItem>();
        String subOneSql = "select resource_id from book_ext where book_list_id=" + shelfItemId;
        Cursor cursor = null;
        try {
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

    /**
     * Takes the first start rows of shelfitem (no order is given), keeps those with a book_ext
     * row, and returns each book's server id with its resource_id stored under "magicId". Example:
     * start 20 examines at most 20 shelf rows.
     */
    public ArrayList<MagicIndex> queryMagazineUpdateBook(int start) {
        String sql = "select b.bookid,c.resource_id from (select shelfItemId from shelfitem limit " + start
                + ") a,booklist b,book_ext c where a.shelfItemId=b.id and a.shelfItemId=c.book_list_id";
        Cursor cursor = null;
        ArrayList<MagicIndex> list = new ArrayList<MagicIndex>();
        try {
            cursor = rawQuery(sql, null);
            while (cursor.moveToNext()) {
                MagicIndex magic = new MagicIndex();
                magic.id = cursor.getInt(cursor.getColumnIndex("bookid"));
                magic.putIndex("magicId", cursor.getInt(cursor.getColumnIndex("resource_id")));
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

    public static String tablenameBooklist() {
        return "booklist";
    }

    /**
     * Overwrites a bookmark by id; uniquecheck keeps the value written at insert.
     */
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

    /**
     * Rewrites only the full pinyin column of one book.
     */
    public int updateBookQuanPin(BookItem book) {
        ContentValues v = new ContentValues();
        v.put("ext_txt3", book.getPinYinALL());
        return update("booklist", v, "id=" + book.mID, null);
    }

    /**
     * Points the shelf row of the magazine whose resource_id equals bookid at a new shelfItemId.
     * Returns true only when the ids differed and a row was changed.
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

    /**
     * Renames the class in booklist with bound arguments; this runs through execSQL, so
     * markDataChanged is not called here.
     */
    public void updateClass(String beforeClass, String afterClass) {
        execSQL("update booklist set class = ? where class = ?", new Object[]{afterClass, beforeClass});
    }

    /**
     * Stamps style with the current time on every call and defaults the color;
     * buildHighLightValues also recomputes uniquecheck. The idea is linked to this highlight id
     * and saved.
     */
    public int updateHighLight(BookHighLight hightlight) {
        hightlight.style = System.currentTimeMillis();
        hightlight.color = hightlight.color == 0 ? 0xFFFF7200 : hightlight.color;
        int result = 0;
        try {
            synchronized (this) {
                result = update("highlight", buildHighLightValues(hightlight), "id=" + hightlight.id, null);
            }
            if (hightlight.mIdea != null) {
                hightlight.mIdea.highlightId = hightlight.id;
                ParagraphIdeaDao.getInstance().saveIdea(hightlight.mIdea);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * Refreshes the time stamp, as the two-argument form does with changeTime true.
     */
    public int updateHighLightByPostion(BookHighLight hightlight) {
        return updateHighLightByPostion(hightlight, true);
    }

    /**
     * Keeps only the highest id for each book and span, then fills missing uniquecheck keys with
     * the same concatenation as buildHighLightValues and stamps style with now. Example: ids 3 and
     * 9 with the same span remove 3. The delete runs first because the UNIQUE key could not be set
     * on two rows with the same span.
     */
    public void updateHighLightTable() {
        // 去掉重复的数据
        try {
            execSQL("delete from highlight where id not in(select maxid from (select max(id) as maxid,bookid,positionstart,positionend from highlight group by bookid,positionstart,positionend) b)");
            execSQL("update highlight set uniquecheck = bookid || positionstart || positionend ,style = " + System.currentTimeMillis() + " where uniquecheck is NULL");
        } catch (Throwable e) {
        }
    }

    /**
     * 更新书籍的杂志相关数据
     */
    public int updateMagazineItem(BookItem book) {
        // Only resource type 1 is handled, otherwise -1. An existing book_ext row gets id, type
        // and name and the row count is returned; a missing one is inserted and -1 is returned.
        int count = -1;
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
        // Moves the first shelved book of a resource to the front through pushBookToFirstOrder.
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

    /**
     * Stores extra info only for a book present locally: the visible row must exist and either its
     * file exists or CartoonUtil reports its download complete. It then updates by bookid and
     * inserts when nothing matched.
     */
    public void updateOrinsertExtraTable(BookExtraInfo extraInfo) {
        try {
            BookItem bookItem = queryBookID(extraInfo.bookId);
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
            if (update("extra", c, "bookid =" + extraInfo.bookId, null) <= 0) {
                insert("extra", null, c);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Renames every shelfitem row of the class, folder and books alike, and writes the new name's
     * pinyin into item_ext_txt1 of each.
     */
    public int updateShelfClassByClass(String beforeClass, String afterClass) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemClass", afterClass);
        cv.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(afterClass));
        return update("shelfitem", cv, "shelfItemClass=?", new String[]{beforeClass});
    }

    /**
     * Rewrites class, both orders and type for every row with this id; pinyin is set only when the
     * row becomes a folder.
     */
    public int updateShelfItemAll(long shelfItemId, String shelfItemClass, int shelfItemOrderInFolder, int shelfItemOrder, int shelfItemType) {
        ContentValues cv = new ContentValues();
        cv.put("shelfItemClass", shelfItemClass);
        cv.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        cv.put("shelfItemOrder", shelfItemOrder);
        cv.put("shelfItemType", shelfItemType);
        if (shelfItemType == 2) {
            cv.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(shelfItemClass));
        }
        return update("shelfitem", cv, "shelfItemId=" + shelfItemId, null);
    }

    /**
     * Sets the stored pinyin of the folder row with this name.
     */
    public int updateShelfItemFolderQuanPin(String className, String quanpin) {
        ContentValues cv = new ContentValues();
        cv.put("item_ext_txt1", quanpin);
        return update("shelfitem", cv, "shelfItemClass = ?  and shelfItemType  = ? ", new String[]{className, "2"});
    }

    /**
     * Maps the server id to its booklist id through a subquery and sets that book's top-level
     * order.
     */
    public void updateShelfOrderByBookId(int bookId, int order) {
        execSQL("update shelfitem set shelfItemOrder = " + order +
                " where shelfItemId =  ( select id from shelfitem,booklist where shelfItemId = id and bookid = ?)", new Object[]{bookId});
    }

    /**
     * 更新shelfItemOrder的值
     */
    public int updateShelfOrderByClass(String className, int order) {
        // Only the folder row of that class changes.
        ContentValues v = new ContentValues();
        v.put("shelfItemOrder", order);
        return update("shelfitem", v, "shelfItemType == 2 and shelfItemClass == ?", new String[]{className});
    }

    /**
     * Both bounds inclusive, unlike updateShelfOrderPlus1FromTo whose upper bound is exclusive.
     */
    public void updateShelfOrderByFolderPlus1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= " + "?" + " and shelfItemOrder <= " + "?" + " ", new Object[]{from, to});
    }

    /**
     * Sets the top-level order of every shelf row with this id.
     */
    public int updateShelfOrderById(long shelfItemId, int order) {
        ContentValues v = new ContentValues();
        v.put("shelfItemOrder", order);
        return update("shelfitem", v, "shelfItemId=" + shelfItemId, null);
    }

    /**
     * Sets the in-folder order for every row with this shelf id; updateShelfOrderInFolderById runs
     * the same update.
     */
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

    /**
     * Shifts a range up by one within a folder, lower bound inclusive and upper exclusive: from 5
     * to 8 turns 5, 6, 7 into 6, 7, 8, opening slot 5.
     */
    public void updateShelfOrderInFolderPlus1FromTo(int from, int to, String className) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + 1 where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
                new Object[]{from, to, className});
    }

    /**
     * num is an int, so concatenating it into the SQL yields a plain number; the bounds are
     * inclusive and exclusive as in the plus-one form.
     */
    public void updateShelfOrderInFolderPlusNFromTo(int from, int to, String className, int num) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + " + num + " where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
                new Object[]{from, to, className});
    }

    /**
     * The mirror shift: lower bound exclusive, upper inclusive, so from 5 to 8 turns 6, 7, 8 into
     * 5, 6, 7, closing the gap at 5.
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

    /**
     * Top-level form of the plus-N shift; addOtherMagazine uses it with an upper bound of
     * 100000000.
     */
    public void updateShelfOrderPlusNFromTo(int from, int to, int num) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + " + num + " where shelfItemOrder >= ? and shelfItemOrder < ? ",
                new Object[]{from, to});
    }

    /**
     * Top-level mirror of updateShelfOrderInFolderSubtract1FromTo.
     */
    public void updateShelfOrderSubtract1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder - 1 where shelfItemOrder > ? and shelfItemOrder <= ? ",
                new Object[]{from, to});
    }

    /**
     * Changes the type of every shelf row with this id.
     */
    public int updateShelftype(long shelfItemId, int shelfItemType) {
        ContentValues v = new ContentValues();
        v.put("shelfItemType", shelfItemType);
        return update("shelfitem", v, "shelfItemId == " + shelfItemId, null);
    }

    /**
     * Removes a bookmark by book id and position text.
     */
    public boolean deleteBookMark(long bookid, String position) {
        return delete("marklist", "markbookid=" + bookid + " and markposition = ?", new String[]{position}) > 0;
    }

    /**
     * Removes history rows whose info equals the given text.
     */
    public boolean deleteHistory(String url) {
        return delete("history", "info =?", new String[]{url}) > 0;
    }

    /**
     * Main insert path: writes the booklist row, a magazine row when mResourceType is 1, and a
     * shelf row, then may request extra info and removes other copies. Returns the new id, or -1
     * for a null item or empty path.
     */
    public synchronized long insertBook(BookItem book, String currentFolderName) {
        if (book == null || TextUtils.isEmpty(book.mFile)) {
            return -1;
        }
        if (book.mName != null) {
            book.mName = book.mName.replace("《", "");
            book.mName = book.mName.replace("》", "");
        }

        long bookId = insert("booklist", null, buildBookValues(book));// 将book插入到 booklist

        if (bookId != -1) {
            // 插入到杂志扩展信息 book_ext
            if (book.mResourceType == 1) {
                insertMagazine(bookId, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
                // Records the resource id to server book id mapping through SPHelper.
                SPHelper.getInstance().setInt(String.valueOf(book.mResourceId), book.mBookID);
            }
            // Top-level placement one below the smallest order, where 100000000 is first replaced
            // by 1000000. Example: smallest order 999990 gives 999989, and an empty shelf, for
            // which queryFirstOrder returns 1000000, gives 999999.
            if (TextUtils.isEmpty(currentFolderName)) {
                int order = queryFirstOrder();
                if (order == 100000000) {
                    order = 1000000;
                }
                order = order - 1;
                LOG.e("insertBook to folder: folderName = 书架 book.name : " + book.mName + " order == " + order);
                insertShelfItem(bookId, 1, order, -1, "书架");
            } else {
                // Folder placement one below the folder's first in-folder order; an empty folder
                // yields -1 from queryFirstInFolderOrder, so the book gets -2.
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

        // Extra info is requested only with a session and when none is stored yet.
        if (book.mBookID > 0 && !hasBookIdExist(book.mBookID) && Account.getInstance().hasSession()) {
            APP.getBooksExtraInfo(book.mBookID + "");
        }

        deleteOtherBookCopies(bookId, book.mBookID);

        return bookId;
    }

    /**
     * With the idea table present and necessaryPara true the highlight is joined to its idea;
     * otherwise the bare highlight row is read, ordered by style descending.
     */
    public BookHighLight queryHighLightByKeyID(long mID, boolean necessaryPara) {
        Cursor cursor = null;
        BookHighLight highlight = null;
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

    /**
     * Example: bookId 5, necessaryRemark true, chapter 2 and paragraph 7 filter highlights by
     * bookid=5 and a non-empty remark, and the joined rows by chapterId=2 and paragraphId=7. The
     * second filter applies only when paragrahIdea exists.
     */
    public ArrayList<BookHighLight> queryHighLightsList(long bookId, boolean necessaryRemark, int chapterIndex, int paragraphIndex) {
        return queryHighLightsList(
                " where bookid=" + bookId
                        + (necessaryRemark ? " and remark!=\"\"" : ""),
                " where chapterId=" + chapterIndex + " and paragraphId=" + String.valueOf(paragraphIndex)
        );
    }


    /**
     * Matches by the two position strings only, across all books. changeTime false keeps the
     * stored style.
     */
    public int updateHighLightByPostion(BookHighLight hightlight, boolean changeTime) {
        if (changeTime) {
            hightlight.style = System.currentTimeMillis();
        }
        hightlight.color = hightlight.color == 0 ? 0xFFFF7200 : hightlight.color;
        int result = 0;
        try {
            result = update("highlight", buildHighLightValues(hightlight),
                    "positionstart= ? and positionend = ?",
                    new String[]{hightlight.positionS, hightlight.positionE});
            if (hightlight.mIdea != null) {
                ParagraphIdeaDao.getInstance().updateIdea(hightlight.mIdea);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * Removes a highlight by book id and both positions.
     */
    public boolean deleteHighLight(long bookId, String positionStart, String positionEnd) {
        return delete("highlight",
                "bookid=" + bookId + " and positionstart = ? and positionend = ?",
                new String[]{positionStart, positionEnd}) > 0;
    }

    /**
     * where must begin with its own " where"; secondary is appended after the join and is dropped
     * when paragrahIdea is absent. Null arguments become empty strings.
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
     * One cursor variable is reused: the previous cursor is closed before each new query, and
     * finally closes the last one.
     */
    public void deleteFolderIfIsEmpty(ArrayList<String> shelfItemClassList) {
        Cursor cursor = null;
        try {
            for (String className : shelfItemClassList) {
                Util.close(cursor);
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
     * Bound-argument form; errors are logged and not reported to the caller.
     */
    @Override
    public synchronized void execSQL(String sql, Object[] bindArgs) {
        try {
            mDB.execSQL(sql, bindArgs);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Visible row by path, null when none.
     */
    public BookItem queryBook(String path) {
        BookItem book = null;
        Cursor cursor = null;
        try {
            cursor = query("booklist", null, buildVisibleFilter("path=?"), new String[]{path}, null, null, null);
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

    /**
     * First visible row matching both server id and type.
     */
    public BookItem queryBookID(int bookId, int bookType) {

        BookItem book = null;
        Cursor cursor = null;
        try {
            cursor = query("booklist", null, buildVisibleFilter("bookid=" + bookId + " and type=" + bookType), null, null, null, null);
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
     * Reads the visible row to learn id, server id and folder, dropping the id from
     * BookshelfEditManager, then deletes by path whatever the isdeleted flag.
     */
    public boolean deleteBook(String bookFile) {
        Cursor cursor1 = query("booklist", null, buildVisibleFilter("path ="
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
        int count = delete("booklist", "path =" + "?", new String[]{bookFile});
        boolean result = false;
        if (count > 0) {
            result = true;
        }
        // PDF bookmark data is cleared even when no booklist row was deleted.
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
     * First visible row matching either the path or the server id, bound as text.
     */
    public BookItem queryBook(String path, String bookId) {

        BookItem book = null;
        Cursor cursor = null;
        try {
            cursor = query("booklist", null,
                    buildVisibleFilter("path=? or bookid=?"),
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
