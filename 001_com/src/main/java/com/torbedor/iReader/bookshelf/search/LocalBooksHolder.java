/*
 * Keeps an in-memory list of shelf books that match a search key, loaded from the book table
 * through DBAdapter, and backfills missing pinyin in the database. reloadBooks runs the query and
 * fills booksHolder through BookCursor. sortByKeyword then ranks a copy of that list by how early
 * the keyword appears, while removeBook and clearBooksHolder trim or drop the cache. Every public
 * method except getInstance and loadBooks is synchronized on the single instance, so a reload and
 * a sort never interleave. The two fill methods also OR a bit into the UPDATE_RESULT_KEY integer
 * in SPHelperTemp.
 */
package com.torbedor.iReader.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.BookCursor;
import app.core.ShelfBookHolder;

/**
 * 本地书籍搜索
 */

public final class LocalBooksHolder {

    private static LocalBooksHolder instance;

    private LocalBooksHolder() {
    }

    /**
     * Lazily creates the single instance. The whole check runs under the class lock, so two
     * threads cannot each create one.
     */
    public static LocalBooksHolder getInstance() {
        synchronized (LocalBooksHolder.class) {
            if (instance == null) {
                instance = new LocalBooksHolder();
            }
            return instance;
        }
    }

    private ArrayList<ShelfBookHolder> booksHolder;// 本地书缓存

    public synchronized ArrayList<ShelfBookHolder> getBooksHolder() {
        return booksHolder;
    }

    public synchronized BookCursor getmSearchCursor() {
        return searchCursor;
    }

    /**
     * This is the BookCursor built over the last reloadBooks query, and its underlying Cursor is
     * closed before reloadBooks returns.
     */
    private BookCursor searchCursor;
    private Cursor currentCursor;

    /**
     * 把数据库的中的Book加载到内存中
     *
     * @param key 查询字符串
     */
    public void loadBooks(final String key) {
        reloadBooks(key);
    }

    /**
     * 依据关键字排序本地书缓存的副本并返回
     */
    public synchronized ArrayList<ShelfBookHolder> sortByKeyword(final String keyword) {
        // Requires booksHolder to be non-null. The clone is shallow: the list is new, so sorting
        // leaves the cache order alone, but the ShelfBookHolder objects are shared.
        ArrayList<ShelfBookHolder> bookInfo3s = (ArrayList<ShelfBookHolder>) booksHolder.clone();

        // A book's score is the earliest index of the keyword in bookName, in pinYin (matched
        // against the upper-cased keyword) or in pinYinAll, ignoring misses. A book with no hit in
        // any field scores -1, so in ascending order it sorts ahead of a match at index 0.
        Collections.sort(bookInfo3s, new Comparator<ShelfBookHolder>() {
            @Override
            public int compare(ShelfBookHolder lhs, ShelfBookHolder rhs) {
                // bookname
                // bookPinyin
                // bookPinyinAll
                int key1_1 = lhs.bookName == null ? -1 : lhs.bookName.indexOf(keyword);
                int key1_2 = lhs.pinYin == null ? -1 : lhs.pinYin.indexOf(keyword.toUpperCase());
                int key1_3 = lhs.pinYinAll == null ? -1 : lhs.pinYinAll.indexOf(keyword);

                // 从三个字段中选取一个 最靠前的
                int key1 = -1;
                // Example: bookName misses (-1), pinYin hits at 3 and pinYinAll hits at 0. The
                // first step yields 3, and the second step replaces it with the smaller 0.
                if (key1_1 == -1) {
                    key1 = key1_2;
                } else if (key1_1 <= key1_2 || key1_2 == -1) {
                    key1 = key1_1;
                } else {
                    key1 = key1_2;
                }
                if (key1 == -1) {
                    key1 = key1_3;
                } else if (key1 > key1_3 && key1_3 != -1) {
                    key1 = key1_3;
                }

                int key2_1 = rhs.bookName == null ? -1 : rhs.bookName.indexOf(keyword);
                int key2_2 = rhs.pinYin == null ? -1 : rhs.pinYin.indexOf(keyword.toUpperCase());
                int key2_3 = rhs.pinYinAll == null ? -1 : rhs.pinYinAll.indexOf(keyword);

                // 从三个字段中选取一个 最靠前的
                int key2 = -1;
                if (key2_1 == -1) {
                    key2 = key2_2;
                } else if (key2_1 <= key2_2 || key2_2 == -1) {
                    key2 = key2_1;
                } else {
                    key2 = key2_2;
                }
                if (key2 == -1) {
                    key2 = key2_3;
                } else if (key2 > key2_3 && key2_3 != -1) {
                    key2 = key2_3;
                }

                // Both scores lie between -1 and a string length, so the subtraction cannot
                // overflow.
                return key1 - key2;
            }
        });
        return bookInfo3s;
    }

    /**
     * 从缓存中移除指定的本地书籍
     *
     * @param bookPath
     */
    public synchronized void removeBook(String bookPath) {
        // A null cache counts as empty. Only the first entry whose bookPath equals the argument is
        // removed, and each cached bookPath must be non-null for equals to be called.
        int count = booksHolder == null ? 0 : booksHolder.size();
        for (int i = 0; i < count; i++) {
            if (booksHolder.get(i).bookPath.equals(bookPath)) {
                booksHolder.remove(i);
                break;
            }
        }
    }

    public synchronized void fillMissingPinyin(boolean isNeedComputeListRank) {
        // Scans every book that is not hidden from the shelf.
        Cursor mDbCursor = DBAdapter.getInstance().queryBooks("shelfhide<>1", null, null);
        try {
            if (mDbCursor != null && mDbCursor.getCount() > 0) {
                int colPinyinAll = -1;
                int colId = -1;
                while (mDbCursor.moveToNext()) {
                    // Each column index is looked up once, on the first row that needs it.
                    if (colPinyinAll == -1) {
                        colPinyinAll = mDbCursor.getColumnIndex("ext_txt3");
                    }
                    String pinyin = mDbCursor.getString(colPinyinAll);
                    if (!TextUtils.isEmpty(pinyin)) {
                        continue;
                    }

                    if (colId == -1) {
                        colId = mDbCursor.getColumnIndex("_id");
                    }
                    int id = mDbCursor.getInt(colId);
                    // Reloads the full record by _id and rewrites its full pinyin only if the
                    // record itself also lacks it.
                    BookItem book = DBAdapter.getInstance().queryBook(id);
                    if (TextUtils.isEmpty(book.mPinYinAll)) {
                        DBAdapter.getInstance().updateBookQuanPin(book);
                    }
                }
            }
            // Bit 16 is OR-ed in so that bits set by fillShelfFolderPinyin survive. An exception
            // earlier in the try skips this step.
            if (isNeedComputeListRank) {
                int mergeResult = SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_KEY, 0);
                SPHelperTemp.getInstance().setInt(BookSHUtil.UPDATE_RESULT_KEY, mergeResult | 16);
            }
        } catch (Exception e) {
            // 忽略异常，游标在finally中关闭
        } finally {
            if (mDbCursor != null) {
                mDbCursor.close();
            }
        }
    }

    /**
     * Replaces the cache with the books matching key, and leaves searchCursor built over that
     * query.
     */
    public synchronized void reloadBooks(String key) {
        if (booksHolder != null) {
            booksHolder.clear();
        }
        if (booksHolder == null) {
            booksHolder = new ArrayList<ShelfBookHolder>();
        }
        StringBuilder selection = new StringBuilder();
        selection.append("type <>26 and type <> 27");
        selection.append("  and ");
        selection.append("name like ? or ");

        selection.append("pinyin like  ? and ");
        selection.append("type <>26 and type <> 27");


        selection.append(" or ");
        selection.append("( ");
        selection.append("ext_txt3");
        selection.append(" like  ?  ");
        selection.append("and ");
        selection.append("pinyin like ?  ");
        selection.append("and ");
        selection.append("type <>26 and type <> 27");
        selection.append(" )");
        String where = selection.toString();
        // key must be non-empty because charAt(0) is read. The four values fill the ? placeholders
        // in order: %key% for name, pinyin and ext_txt3, then the first character of key for the
        // last pinyin test.
        String[] whereArgs = new String[]{"%" + key.toString() + "%", "%" + key + "%", "%" + key + "%", "%" + key.charAt(0) + "%"};
        // The search clause is wrapped in parentheses and ANDed with shelfhide <>1, so hidden
        // books never match.
        currentCursor = DBAdapter.getInstance().queryBooks("shelfhide <>1 " + " and (" + where + ")", null, whereArgs);
        searchCursor = new BookCursor(currentCursor);
        // The list cleared above is replaced by the one readBooks returns, cast to ArrayList.
        booksHolder = (ArrayList<ShelfBookHolder>) searchCursor.readBooks(searchCursor.getBookCount());
        // The raw cursor is closed once the books are read, but searchCursor still wraps it.
        if (currentCursor != null)
            currentCursor.close();
    }

    /**
     * After this, sortByKeyword needs a reloadBooks call first, while removeBook accepts the null.
     */
    public synchronized void clearBooksHolder() {
        booksHolder = null;
    }

    /**
     * Follows the same backfill pattern as fillMissingPinyin, but for shelf folders. A folder
     * whose item_ext_txt1 is empty gets the pinyin of its shelfItemClass value written back,
     * unless that pinyin is empty.
     */
    public synchronized void fillShelfFolderPinyin() {
        Cursor dbCursor = DBAdapter.getInstance().queryAllShelfFolder();
        try {
            if (dbCursor != null && dbCursor.getCount() > 0) {
                int colPinyinAll = -1;
                int colId = -1;
                while (dbCursor.moveToNext()) {
                    if (colPinyinAll == -1) {
                        colPinyinAll = dbCursor.getColumnIndex("item_ext_txt1");
                    }
                    String pinyin = dbCursor.getString(colPinyinAll);
                    if (!TextUtils.isEmpty(pinyin)) {
                        continue;
                    }

                    if (colId == -1) {
                        colId = dbCursor.getColumnIndex("shelfItemClass");
                    }
                    String id = dbCursor.getString(colId);
                    String quanPin = SearchLocalBookUtil.getPinYin(id);
                    if (!TextUtils.isEmpty(quanPin)) {
                        DBAdapter.getInstance().updateShelfItemFolderQuanPin(id, quanPin);
                    }
                }
            }
            // Bit 1 is set whether or not any folder was updated, unless an exception interrupted
            // the scan first.
            int mergeResult = SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_KEY, 0);
            SPHelperTemp.getInstance().setInt(BookSHUtil.UPDATE_RESULT_KEY, mergeResult | 1);
        } catch (Exception e) {
            // 忽略异常，游标在finally中关闭
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

    }
}
