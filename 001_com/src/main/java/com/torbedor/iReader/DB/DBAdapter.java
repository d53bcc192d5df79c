package com.torbedor.iReader.DB;

import android.database.Cursor;
import com.torbedor.iReader.tools.Util;
import java.util.LinkedList;
import app.core.BookDatabaseHelper;

public class DBAdapter extends AbsDBAdapter
{

    public static final String DATABASE_NAME = "iReader.db";
    public static final String DATABASE_NAME_OLD = "iReader";
    public static final String DATABASE_MARKET_NAME = "market.db";
    public static final int DATABASE_VER = 20;
    public static final int DATABASE_MARKET_VER = 10;
    private BookDatabaseHelper bookDatabaseHelper;
    private static DBAdapter instance;
    public static final int WEIGHT_BOOK_NET = -1000;
    /**
     * These start at -1 and are public and mutable, so any class can reassign them.
     */
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;
    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;
    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;
    /**
     * Six placeholders are bound against class. Rows whose class is null are also returned, and
     * type 13 is always excluded. The id column is aliased as _id, which Android's CursorAdapter
     * requires.
     */
    public static String QUERY_ALL_BOOK_WITHOUT_CATEGORY = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,"
            + "shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,"
            + "shelfitem y where type <> 13 and  ( class in (?,?,?,?,?,?) or class is null ) and x.id == y.shelfItemId order by shelfItemOrder";
    /**
     * A single placeholder takes the class. Only shelfItemType 3 rows match, and "group by id"
     * keeps one row per book even when several shelf item rows point at it.
     */
    public static String QUERY_SHELFITEM_BOOKS = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,"
            + "shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,"
            + "shelfitem y where class == ? and shelfItemType == 3 and x.id = y.shelfItemId group by id order by shelfItemOrderInFolder";
    /**
     * This ends in "x.id == " with no placeholder. Callers must append the book id themselves
     * before running it.
     */
    public static String QUERY_BOOK_WITH_HOLDER = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,"
            + "shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1, y.shelfItemOrder, y.shelfItemOrderInFolder from booklist x,"
            + "shelfitem y where  x.id == y.shelfItemId and x.id == ";

    /**
     * Column name values must match the stored schema exactly. Changing a value here stops it
     * matching columns in existing databases. Some names share one value: "uniquecheck", "bookId"
     * and "id"/KEY_OLD_ID.
     */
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
    /**
     * The name and the value differ here: this key reads and writes the long_data3 column.
     */
    public static final String KEY_OLD_IS_DOWNLOAD = "long_data3";
    public static final String KEY_OLD_LONG_DATA5 = "long_data5";
    public static final String KEY_OLD_LONG_DATA6 = "long_data6";

    /**
     * These cached values all start at -1.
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
     * The constructor is private, so instances cannot be created from outside this class. init()
     * runs for each instance created.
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
        int count = cursor.getCount();
        long[] ids = new long[count];
        int[] orders = new int[count];
        int index = 0;
        // Reading starts from the cursor's current position, so the cursor must not have been
        // moved yet. Rows already passed are not read, and their slots keep id 0 and order 0.
        while (cursor.moveToNext()) {
            ids[index] = cursor.getLong(cursor.getColumnIndex(KEY_SHELF_ITEM_ID));
            orders[index] = cursor.getInt(cursor.getColumnIndex(KEY_SHELF_ITEM_ORDER_IN_FOLDER));
            index++;
        }
        boolean renumberAll = true;
        // Starting one below the first value lets the first item count as in order when it is
        // kept. Example: orders {20000, 20000, 19990, 30000} start from 19999. The first item is
        // kept (order becomes 20000), the second is rewritten to 20001, the third to 20002, and
        // the fourth is kept, so order becomes 30000.
        int order = orders[0] - 1;
        // A first value of 10001 or less starts a full renumbering. Example: orders {5, 6, 6}
        // become 1000000, 1000001, 1000002. A first value of -1 also lands here, because -2 is at
        // most 10000.
        if (order <= 10000) {
            order = 1000000;
        } else {
            renumberAll = false;
        }
        for (int i = 0; i < count; i++) {
            // Entries with order -1 are never rewritten and do not advance the counter.
            if (orders[i] != -1) {
                if (renumberAll) {
                    // Rows that already hold the expected value are not written again.
                    if (orders[i] != order) {
                        updateShelfOrderInFolderById(ids[i], order);
                    }
                    order++;
                } else if (orders[i] <= order) {
                    order++;
                    updateShelfOrderInFolderById(ids[i], order);
                } else {
                    // A larger value is kept as is and becomes the new floor, so gaps between
                    // items stay.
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
        LinkedList<String> classes = queryAllClassfy();
        // A null or empty class list means nothing is reordered and nothing is deleted.
        if (classes != null && !classes.isEmpty()) {
            String emptyClasses = "";
            for (String className : classes) {
                Cursor cursor = queryItemsByClassOrderByInFolderOrder(className);
                // A null cursor and a cursor with no rows both mark the folder as empty.
                if (cursor != null && cursor.getCount() != 0) {
                    reorderItemsInFolder(cursor);
                } else {
                    // Single quotes are doubled so a class name can sit inside an SQL string
                    // literal. Each entry ends with a comma, which is trimmed before use.
                    emptyClasses = emptyClasses + "'" + (className == null ? null : className.replace("'", "''")) + "',";
                }
                Util.close(cursor);
            }
            // The delete only runs when at least one folder is empty, since an empty "in ()" list
            // is not valid SQL.
            if (emptyClasses.length() > 0) {
                // Only rows with shelfItemType 2 are removed, so book rows in the same class are
                // untouched.
                String sql = "delete from shelfitem where shelfItemType == 2 and shelfItemClass in ("
                        + emptyClasses.substring(0, emptyClasses.length() - 1) + ")";
                // The delete runs through getInstance() rather than this object.
                getInstance().execSQL(sql);
            }
        }
    }

}
