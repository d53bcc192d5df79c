/*
 * Tracks which shelf items are selected while the bookshelf is being edited, through one shared
 * instance. Selected holders live in a map keyed by holder id, with a second map holding only the
 * selected entries that DBAdapter reports as folder-type. The add and remove methods keep both
 * maps in step and, unless named Quietly, post the new selection size to registered listeners on
 * the main thread. Query methods sort the selection by bookType 26 and 27 and by bookId, for
 * example to gather at most 100 items. The manager also stores the current shelf mode.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.os.Handler;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ShelfBookHolder;

public class BookshelfEditManager {
    private static BookshelfEditManager instance;
    public boolean editFlag;
    /**
     * Holder id of the most recent successful add, or -1 before any add and after that holder is
     * removed; it never falls back to an earlier selection.
     */
    private long lastSelectId = -1;
    /**
     * Keyed by ShelfBookHolder.id. bookshelfEditList holds only the entries of this map whose localUrl
     * DBAdapter treats as a folder-type bookshelf, so every removal below drops the id from both
     * maps.
     */
    private ConcurrentHashMap<Long, ShelfBookHolder> editList = new ConcurrentHashMap();//编辑列表
    private ConcurrentHashMap<Long, ShelfBookHolder> bookshelfEditList = new ConcurrentHashMap();//编辑列表 for bookshelf contain only bookshelf folder item;
    /**
     * Read and changed only under the manager's lock; notifyListeners walks it to post size
     * updates.
     */
    private final LinkedList<OnEditSizeChangeListener> listeners = new LinkedList();

    /**
     * Starts as Normal and is only stored here; callers read and set it under the lock.
     */
    private BookShelfFragment.ShelfMode shelfMode = BookShelfFragment.ShelfMode.Normal;

    public interface OnEditSizeChangeListener {
        void onEditSizeChanged(int size);
    }

    private static final int MAX_SHARE_COUNT = 100;

    private BookshelfEditManager() {
    }

    /**
     * Creates the instance on the first call; the second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static BookshelfEditManager getInstance() {
        if (instance == null) {
            synchronized (BookshelfEditManager.class) {
                if(instance == null)
                {
                    instance = new BookshelfEditManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Same as addBook but posts nothing, so listeners learn the new size only at the next
     * notifying call. A duplicate id is ignored and lastSelectId stays unchanged.
     */
    public synchronized void addBookQuietly(final ShelfBookHolder item) {
        if (item != null && !editList.containsKey(item.id)) {
            lastSelectId = item.id;
            editList.put(lastSelectId, item);

            if (DBAdapter.isFolderTypeBookShelf(item.localUrl)) {
                bookshelfEditList.put(item.id, item);
            }
        }
    }

    public synchronized void addListener(OnEditSizeChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Empties both maps and posts size 0; lastSelectId keeps its old value.
     */
    public synchronized void clear() {
        editList.clear();
        bookshelfEditList.clear();
        notifyListeners();
    }

    /**
     * A null item or an id already selected changes nothing and notifies no one.
     */
    public synchronized void addBook(final ShelfBookHolder item) {
        if (item != null && !editList.containsKey(item.id)) {
            lastSelectId = item.id;
            editList.put(lastSelectId, item);
            if (DBAdapter.isFolderTypeBookShelf(item.localUrl)) {
                bookshelfEditList.put(item.id, item);
            }
            notifyListeners();
        }
    }

    public synchronized boolean containsId(final Long id) {
        return editList.containsKey(id);
    }

    /**
     * 选中的是否全为有声书或书籍id为0的书
     *
     * @return true：选中的每一本都是有声书或书籍id为0
     */
    public boolean isAllNoneVoice() {
        if (editList == null) {
            return false;
        }
        // Returns false at the first null holder or holder whose type is neither 26 nor 27 and
        // whose bookId is nonzero; an empty selection gives true. Example: types {26, 5 with
        // bookId 0} gives true.
        for (ShelfBookHolder bookInfo3 : editList.values()) {
            if (bookInfo3 == null || (bookInfo3.bookType != 26
                    && bookInfo3.bookType != 27
                    && bookInfo3.bookId != 0))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 当前播放书是否被选中
     *
     * @return 是否被选中
     */
    public boolean isCurrentVoiceBookSelected() {
        if (editList == null) {
            return false;
        }

        // Matches the playing chapter's mBookId against each holder's bookId, not its holder id;
        // with no current chapter the result is false.
        ChapterBean chapterBean = VoicePlayManager.getInstance().currentChapter;
        if (chapterBean != null) {
            long currentBookId = chapterBean.mBookId;

            for (ShelfBookHolder bookInfo3 : editList.values()) {
                if (bookInfo3 != null && bookInfo3.bookId == currentBookId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 选中的是否全为有声书
     *
     * @return true：选中的全部都是有声书
     */
    public boolean isAllVoiceBooks() {
        if (editList == null) {
            return false;
        }

        // Unlike isAllNoneVoice, a holder of type 26 or 27 with bookId 0 or below fails here; an
        // empty selection still gives true.
        for (ShelfBookHolder bookInfo3 : editList.values()) {
            if (bookInfo3 == null || (bookInfo3.bookType != 26
                    && bookInfo3.bookType != 27)
                    || bookInfo3.bookId <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a new list in map iteration order, not in the order books were selected.
     */
    public synchronized List<Long> getAllKey() {
        List list = new ArrayList();
        for (Map.Entry<Long, ShelfBookHolder> entry : editList.entrySet()) {
            list.add((Long) entry.getKey());
        }
        return list;
    }

    public synchronized List<ShelfBookHolder> getAllValue() {
        List list = new ArrayList();
        for (Map.Entry<Long, ShelfBookHolder> entry : editList.entrySet()) {
            list.add((ShelfBookHolder) entry.getValue());
        }
        return list;
    }

    /**
     * Skips types 26 and 27 and any bookId whose text form is "0", so only exactly zero is
     * dropped.
     */
    public synchronized ArrayList<ShelfBookHolder> getBookCityBook() {
        ArrayList<ShelfBookHolder> bookCityBook = new ArrayList();
        for (Map.Entry<Long, ShelfBookHolder> entry : editList.entrySet()) {
            ShelfBookHolder value = (ShelfBookHolder) entry.getValue();
            if (value.bookType == 26
                    || value.bookType == 27) {
                continue;
            } else if (!"0".equalsIgnoreCase(String.valueOf(value.bookId))) {
                // The check runs before adding, so the toast shows only when a 101st qualifying
                // item is found. Example: 150 qualifying items give 100 returned and one toast.
                if (bookCityBook.size() >= 100) {
                    APP.showToast(APP.getString(R.string.bookshelf_share_most_book));
                    break;
                }
                bookCityBook.add(value);
            }
        }
        return bookCityBook;
    }

    /**
     * Counts only the folder-type part of the selection, which can be less than getEditSize.
     */
    public synchronized int getBookshelfEditSize() {
        return bookshelfEditList.size();
    }

    /**
     * Copies only the map, so later adds and removes don't reach the copy. The ShelfBookHolder objects
     * are shared with the live map.
     */
    public ConcurrentHashMap<Long, ShelfBookHolder> getCloneEditList() {
        ConcurrentHashMap editList = new ConcurrentHashMap();
        editList.putAll(this.editList);
        return editList;
    }

    /**
     * Returns the live map; changes made through it skip the folder-map sync and listener
     * notification.
     */
    public ConcurrentHashMap<Long, ShelfBookHolder> getEditList() {
        return editList;
    }

    public synchronized int getEditSize() {
        return editList.size();
    }

    public long getLastSelectId() {
        return lastSelectId;
    }

    public synchronized LinkedList<ShelfBookHolder> getLinkList() {
        LinkedList list = new LinkedList();
        for (ShelfBookHolder item : editList.values()) {
            list.add(item);
        }
        return list;
    }

    /**
     * 获取选中的第一本非有声书的id
     *
     * @return id
     */
    public long getNoneVoiceBookid() {
        // Gives the holder id, not bookId, of the first holder with a type other than 26 or 27 in
        // map iteration order, or -1 if there is none.
        if (editList == null) {
            return -1;
        }

        for (ShelfBookHolder bookInfo3 : editList.values()) {
            if (bookInfo3 != null && (bookInfo3.bookType != 26
                    && bookInfo3.bookType != 27)) {
                return bookInfo3.id;
            }
        }

        return -1;
    }

    /**
     * Counts holders whose type is neither 26 nor 27; null entries are not counted.
     */
    public int getSelectSizeWithoutVoice() {
        if (editList == null) {
            return 0;
        }

        int size = 0;
        for (ShelfBookHolder bookInfo3 : editList.values()) {
            if (bookInfo3 != null && (bookInfo3.bookType != 26
                    && bookInfo3.bookType != 27)) {
                size += 1;
            }
        }

        return size;
    }

    public synchronized BookShelfFragment.ShelfMode getShelfMode() {
        return shelfMode;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Posts one Runnable per listener to the main looper. Each reads the size when it runs, not
     * when posted, so quick successive changes can all report the final size.
     */
    public synchronized void notifyListeners() {
        Handler handler = new Handler(APP.getAppContext().getMainLooper());
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            final OnEditSizeChangeListener listener = (OnEditSizeChangeListener) iterator.next();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEditSizeChanged(BookshelfEditManager.this.editList.size());
                }
            });
        }
    }

    /**
     * Drops the id from the folder map only; the item stays in editList and getEditSize is
     * unchanged.
     */
    public synchronized void removeFromBookshelfEdit(Long id) {
        if (bookshelfEditList.containsKey(id)) {
            bookshelfEditList.remove(id);
        }
    }

    /**
     * Puts an item back into the folder map only if it is already in editList and DBAdapter still
     * treats its localUrl as folder-type.
     */
    public synchronized void addToBookshelfEdit(ShelfBookHolder bookInfo3) {
        if (bookInfo3 != null && !bookshelfEditList.containsKey(bookInfo3.id) && editList.containsKey(bookInfo3.id) && DBAdapter.isFolderTypeBookShelf(bookInfo3.localUrl)) {
            bookshelfEditList.put(bookInfo3.id, bookInfo3);
        }
    }

    public synchronized void removeById(Long id) {
        if (editList.containsKey(id)) {
            // A null id never reaches here, since ConcurrentHashMap.containsKey throws
            // NullPointerException on a null key.
            if (lastSelectId == id) {
                lastSelectId = -1;
            }
            editList.remove(id);
            if (bookshelfEditList.containsKey(id)) {
                bookshelfEditList.remove(id);
            }
            notifyListeners();
        }
    }

    public synchronized void removeBook(ShelfBookHolder item) {
        if (item == null) {
            return;
        }
        if (editList.containsKey(item.id)) {
            if (lastSelectId == item.id) {
                lastSelectId = -1;
            }
            editList.remove(item.id);
            if (bookshelfEditList.containsKey(item.id)) {
                bookshelfEditList.remove(item.id);
            }
            notifyListeners();
        }
    }

    /**
     * Same removal as removeBook but posts nothing to listeners.
     */
    public synchronized void removeBookQuietly(ShelfBookHolder item) {
        if (item == null) {
            return;
        }
        if (editList.containsKey(item.id)) {
            if (lastSelectId == item.id) {
                lastSelectId = -1;
            }
            editList.remove(item.id);
            if (bookshelfEditList.containsKey(item.id)) {
                bookshelfEditList.remove(item.id);
            }

        }
    }

    /**
     * Removes the first equal listener; one that was added twice stays registered once.
     */
    public synchronized void removeListener(OnEditSizeChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Copies minValue, localUrl and maxValue into the stored holder rather than replacing it, so
     * references from getCloneEditList see the new values. Folder-map membership is left
     * unchanged; addToBookshelfEdit and removeFromBookshelfEdit adjust it.
     */
    public synchronized void updateBook(ShelfBookHolder item) {
        if (!(item == null || editList == null)) {
            ShelfBookHolder bookInfo3 = (ShelfBookHolder) editList.get(item.id);
            if (!(bookInfo3 == null || bookInfo3.id != item.id)) {
                bookInfo3.minValue = item.minValue;
                bookInfo3.localUrl = item.localUrl;
                bookInfo3.maxValue = item.maxValue;
            }
        }
    }

    /**
     * Only stores the mode; no listener is notified of the change.
     */
    public synchronized void setShelfMode(BookShelfFragment.ShelfMode shelfMode) {
        this.shelfMode = shelfMode;
    }
}
