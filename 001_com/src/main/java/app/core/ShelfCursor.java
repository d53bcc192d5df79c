/*
 * Wraps a Cursor over bookshelf rows and resolves every column index once, in the constructor.
 * readRow moves to a row and reads the shelf item fields into a ShelfItem. With no cursor, it
 * returns a placeholder item with itemType 5, and getCursorCount reports 1 to match.
 * getBookCoverInfo does not use the cursor; it builds cover progress from Ebk3DownloadManager's
 * download info. setCursor swaps the cursor, closing the old one, but keeps the column indexes
 * from construction.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;

import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;

/**
 * 对书架数据库的Cursor包装
 */
public class ShelfCursor {

    /**
     * Each index is -1 when the cursor lacks that column, and 0 when the wrapper was built with a
     * null cursor.
     */
    public int nameColumn;
    public int idColumn;
    public int coverPathColumn;
    public int coverUsedefColumn;
    public int typeColumn;
    public int pathColumn;
    public int bookIdColumn;
    public int newChapCountColumn;
    public int authorColumn;
    public int readSummaryColumn;
    public int readPercentColumn;
    public int readPositionColumn;

    private int classColumn;

    // 书架条目包装相关
    private int shelfItemIdColumn;
    private int shelfItemTypeColumn;
    private int shelfItemOrderColumn;
    private int shelfItemOrderInFolderColumn;
    private int shelfItemClassColumn;

    public Cursor cursor;

    /**
     * 每行有多少列
     */
    public int lineCols;

    /**
     * 页面默认行数
     */
    public int defaultScreenRows;

    public ShelfCursor(Context context, Cursor cursor) {
        // Delegates to the cursor-only constructor; the context is not stored.
        this(cursor);
    }

    public ShelfItem readRow(int row) {
        // Without a cursor, every row reads as the same placeholder, with itemType 5 and all other
        // fields at their defaults.
        if (cursor == null) {
            ShelfItem item = new ShelfItem();
            item.itemType = 5;
            return item;
        }
        ShelfItem res = null;
        // A row past the end is clamped to the last row: count 3 and row 7 read row 2. An empty
        // cursor gives row -1, the move fails, and null is returned.
        if (row >= cursor.getCount()) {
            row = cursor.getCount() - 1;
        }
        if (cursor.moveToPosition(row)) {
            // Any failure while reading a column leaves res null, so the caller receives null
            // instead of an exception.
            try {
                ShelfItem item = new ShelfItem();
                item.itemId = cursor.getInt(shelfItemIdColumn);
                item.itemType = cursor.getInt(shelfItemTypeColumn);
                item.itemOrder = cursor.getInt(shelfItemOrderColumn);
                item.itemOrderInFolder = cursor.getInt(shelfItemOrderInFolderColumn);
                item.itemClass = cursor.getString(shelfItemClassColumn);
                res = item;
            } catch (Exception e) {

            }
        }
        return res;
    }

    public ShelfCursor(Cursor cursor) {
        this.cursor = cursor;
        if (this.cursor != null) {
            this.nameColumn = cursor.getColumnIndex("name");
            this.idColumn = cursor.getColumnIndex("_id");
            this.coverPathColumn = cursor.getColumnIndex("coverpath");
            this.typeColumn = cursor.getColumnIndex("type");
            this.coverUsedefColumn = cursor.getColumnIndex("coverusedef");
            this.pathColumn = cursor.getColumnIndex("path");
            this.bookIdColumn = cursor.getColumnIndex("bookid");
            this.newChapCountColumn = cursor.getColumnIndex("newchapcount");
            this.authorColumn = cursor.getColumnIndex("author");
            this.readSummaryColumn = cursor.getColumnIndex("readsummary");
            this.readPercentColumn = cursor.getColumnIndex("readpercent");
            this.readPositionColumn = cursor.getColumnIndex("readposition");
            this.classColumn = cursor.getColumnIndex("class");

            // 书架条目包装相关
            this.shelfItemIdColumn = cursor.getColumnIndex("shelfItemId");
            this.shelfItemTypeColumn = cursor.getColumnIndex("shelfItemType");
            this.shelfItemOrderColumn = cursor.getColumnIndex("shelfItemOrder");
            this.shelfItemOrderInFolderColumn = cursor.getColumnIndex("shelfItemOrderInFolder");
            this.shelfItemClassColumn = cursor.getColumnIndex("shelfItemClass");

        }
    }


    /**
     * @return Cursor count (if Cursor exists, not null) or 1
     */
    public int getCursorCount() {
        // Reports 1 with no cursor, matching the single placeholder that readRow returns.
        if (cursor != null) {
            return cursor.getCount();
        }
        return 1;
    }

    /**
     * @return 列数
     */
    public int getLineCols() {
        return this.lineCols;
    }

    /**
     * @return 默认行数
     */
    public int getDefaultScreenRows() {
        return this.defaultScreenRows;
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public BookCoverInfo getBookCoverInfo(String bookId) {
        // The info is keyed by the hash of bookId and comes back with default progress and status
        // when no download is known.
        BookCoverInfo info = new BookCoverInfo(bookId.hashCode());
        FileDownloadInfo dInfo = Ebk3DownloadManager.getInstance().getDownloadInfo(bookId);
        if (dInfo == null) {
            return info;
        }
        // A zero total size gives progress 0 and avoids a division by zero; otherwise progress is
        // the fraction done, so 25 of 100 gives 0.25.
        if (dInfo.fileTotalSize == 0) {
            info.progress = 0f;
        } else {
            info.progress = (float) dInfo.downloadedSize / dInfo.fileTotalSize;
        }
        info.status = dInfo.downloadStatus;
        return info;
    }

    public void setCursor(Cursor cursor) {
        // The old cursor is closed only when it is a different, still-open instance, so passing
        // the current cursor again keeps it open. Column indexes are not recomputed for the new
        // cursor.
        if (this.cursor != null && this.cursor != cursor) {
            if (!this.cursor.isClosed()) {
                this.cursor.close();
            }
        }
        this.cursor = cursor;
    }

    public void setDefaultScreenRows(int rows) {
        this.defaultScreenRows = rows;
    }

    public void setLineCols(int cols) {
        this.lineCols = cols;
    }
}
