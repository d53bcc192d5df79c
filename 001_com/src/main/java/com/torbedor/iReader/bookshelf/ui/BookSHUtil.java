/*
 * Holds bookshelf helpers: SQL text over the shelfitem, booklist and book_ext tables,
 * touch-distance checks, view detaching and the time-sort check. Every query that joins booklist
 * keeps only rows whose isdeleted is NULL or 0. Because the joins are left joins, a shelf item
 * with no matching booklist row gets NULL there and still passes. The sort queries build
 * sortpinyin from booklist.ext_txt3 for type 1 rows and from shelfitem.item_ext_txt1 for every
 * other row.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.core.ShelfBookHolder;

public class BookSHUtil {

    /**
     * The subquery yields only type 1 and type 2 rows. The CASE in the WHERE clause then drops
     * type 1 rows whose bookid is 0 and keeps all type 2 rows.
     */
    public static final String SQL_SHELF_SORT_FOLDER_BOOKS =
            " select shelfItemId , shelfItemType , shelfItemClass , id , name , "
                    + " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
                    + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a "
                    + " left join booklist b "
                    + " on shelfItemId == id where  case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end  and (b.isdeleted IS NULL OR b.isdeleted = 0) "
                    + " order by  sortpinyin ";
    /**
     * Leaves out types 3 and 4 and any row whose shelfItemOrder is exactly 100000000. Lower order
     * values come first.
     */
    public static final String SQL_SELECT_SHELF_ITEMS =
            "select * from shelfitem where shelfItemType <> 3 and shelfItemType <> 4 and shelfItemOrder <> 100000000 order by shelfItemOrder";


    /**
     * Each shelf item brings its booklist row and book_ext row, joined through booklist.id. Items
     * with no book still appear with NULL book columns.
     */
    public static final String SQL_SELECT_SHELF_ITEMS_WITH_BOOKS =
            "select * from shelfitem x  left join booklist y  on x.shelfItemId=y.id left join book_ext z  on y.id= z.book_list_id where shelfItemType <> 3 and shelfItemType <> 4 and shelfItemOrder <> 100000000"
                    + " and (y.isdeleted IS NULL OR y.isdeleted = 0) order by shelfItemOrder";

    /**
     * Folder contents are ordered by their position inside the folder, not by their position on
     * the shelf.
     */
    public static final String SQL_SELECT_FOLDER_ITEMS =
            "select * from shelfitem x  left join booklist y  on x.shelfItemId= y.id left join book_ext z  on y.id= z.book_list_id where shelfItemType = 3 and shelfItemType <> 4 and "
                    + "shelfItemOrder <> 100000000 and (y.isdeleted IS NULL OR y.isdeleted = 0) order by shelfItemOrderInFolder";
    /**
     * Takes one bound parameter, the shelfItemClass to match.
     */
    public static final String SQL_SELECT_FOLDER_ITEMS_BY_CLASS = "select * from shelfitem x  left join booklist y  on x.shelfItemId= y.id left join book_ext z  on y.id= z.book_list_id where shelfItemType = "
            + "3 and shelfItemType = 3 and shelfItemOrder <> 100000000 and "
            + "shelfItemClass=? and (y.isdeleted IS NULL OR y.isdeleted = 0) order by shelfItemOrderInFolder";
    public static final String SQL_SELECT_BOOK_SHELF_TYPE1 =
            "select * from shelfitem where shelfItemType == 1 order by shelfItemOrder";
    public static final String SQL_SELECT_SHELF_TYPE2 = "select  * from shelfitem where shelfItemType == 2";

    /**
     * The platform touch slop in pixels, read once when the class loads, using the application
     * context.
     */
    public static final int    TOUCH_SLOP     = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();
    /**
     * Built from the app update version and the package name, so a different version or package
     * gets a different key.
     */
    public static final String UPDATE_RESULT_KEY    = "update_result" + Device.APP_UPDATE_VERSION + APP.getAppContext().getPackageName();
    public static final String SORT_KEY             = "currentSort";
    public final static int    SHELF_TYPE_BOOK   = 1;

    /**
     * The shared start of the pinyin sort queries. It filters out only deleted books, so unlike
     * SQL_SHELF_SORT_FOLDER_BOOKS it keeps type 1 rows whose bookid is 0.
     */
    private static final String SQL_SHELF_SORT_BASE = " select shelfItemId , shelfItemType , shelfItemClass , id , name , "
            + " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a "
            + " left join booklist b " + " on shelfItemId == id where (b.isdeleted IS NULL OR b.isdeleted = 0)";

    public static final String SQL_SHELF_SORT_PINYIN = SQL_SHELF_SORT_BASE + " order by  sortpinyin ";

    /**
     * Descending type puts type 2 rows before type 1 rows, and each group is then sorted by
     * pinyin.
     */
    public static final String SQL_SHELF_SORT_TYPE_PINYIN = SQL_SHELF_SORT_BASE + " order by shelfItemType desc  ,  sortpinyin ";

    /**
     * For a non-type-1 row, the time is the newest readlasttime among non-deleted books whose
     * class equals its shelfItemClass. A class with no such book gets a NULL time, which SQLite
     * sorts last under DESC. Ties fall back to pinyin.
     */
    public static final String SQL_SHELF_SORT_TIME =
            " select shelfItemId , shelfItemType , shelfItemClass , id , "
                    + " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
                    + ", case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass AND (isdeleted IS NULL OR isdeleted = 0)  order by readlasttime desc  limit 1 offset 0 ) end as time "
                    + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id where (b.isdeleted IS NULL OR b.isdeleted = 0)  order by  time desc , sortpinyin";



    /**
     * Only type 1 items whose book has bookid 0, sorted by ext_txt3.
     */
    public static final String SQL_SHELF_SORT_EXTRA = " select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  (select * from shelfitem where shelfItemType == 1 )  a "
            + " left join booklist b  on shelfItemId == id where bookid == 0 and (b.isdeleted IS NULL OR b.isdeleted = 0)  order by ext_txt3";

    public static final String SQL_SELECT_BOOK_AND_FOLDER_TYPES = "select * from shelfitem where shelfItemType == 1 OR shelfItemType == 2";

    /**
     * Bound parameter: the class. Only books with a nonzero bookid are returned.
     */
    public static final String SQL_SELECT_FOLDER_BOOKLIST_WITH_BOOK = "select id , name , bookid from booklist where class == ?  and bookid != 0  and (isdeleted IS NULL OR isdeleted = 0)  order by ext_txt3";

    /**
     * The complement of the previous query for bookid 0. It also leaves out booklist rows of type
     * 13.
     */
    public static final String SQL_SELECT_FOLDER_BOOKLIST_WITHOUT_BOOK =
            "select id , name , bookid from booklist where class == ?  and bookid == 0  and type != 13 and (isdeleted IS NULL OR isdeleted = 0)  order by ext_txt3";

    /**
     * Sorted by ext_txt3, and among equal ext_txt3 values the most recently read comes first.
     */
    public static final String SQL_SELECT_FOLDER_BOOKLIST_BY_NAME = "select id , name , ext_txt3 from booklist where class == ?  and (isdeleted IS NULL OR isdeleted = 0)  order by ext_txt3 , readlasttime desc ";

    /**
     * The reverse priority of the previous query: most recently read first, with ext_txt3 breaking
     * ties.
     */
    public static final String SQL_SELECT_FOLDER_BOOKLIST_BY_TIME = "select id , name , readlasttime from booklist where class == ?  and (isdeleted IS NULL OR isdeleted = 0)  order by readlasttime desc  , ext_txt3";

    public static final int REQUEST_CODE_MOVE = 0x00000010;
    public static final int REQUEST_CODE_SORT = 0x00000011;

    /**
     * Straight-line distance, for example from (0,0) to (3,4) it is 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Checks each axis separately and inclusively rather than using a radius. With a slop of 8, a
     * move of (8,8) counts as within the slop even though its distance is about 11.3.
     */
    public static boolean isWithinTouchSlop(float x1, float y1, float x2, float y2) {
        return !(Math.abs(x1 - x2) > TOUCH_SLOP) && !(Math.abs(y1 - y2) > TOUCH_SLOP);
    }

    /**
     * hasBookmark becomes whether the download manager holds the item's bookPath. A null item
     * leaves everything unchanged.
     */
    public static void setShelfRecommend(ShelfBookHolder item) {
        if (null == item )
            return;

        item.hasBookmark = FileDownloadManager.getInstance().isContainBook(item.bookPath);
    }

    // Detaches a panel the shelf no longer shows and drops its children.
    public static void releaseView(View v) {
        if (v == null) {
            return;
        }
        // The view is detached first. A view that has no parent only has its children removed.
        removeFromParent(v);
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).removeAllViews();
        }
    }

    public static void removeFromParent(View v) {
        if (v == null) {
            return;
        }
        // getParent returns a ViewParent; this cast throws ClassCastException when the parent is
        // not a ViewGroup.
        ViewGroup vg = (ViewGroup) v.getParent();
        if (vg != null) {
            vg.removeView(v);
        }
    }

    public static boolean isTimeSort()
    {
        // Only sort mode 3 counts as time sort here; any other value returns false.
        return ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode == 3;
    }
}
