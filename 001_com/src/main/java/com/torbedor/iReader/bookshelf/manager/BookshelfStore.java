package com.torbedor.iReader.bookshelf.manager;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ShelfBookHolder;
import app.core.ShelfItem;

/**
 * The shelf as the shelfitem and booklist tables hold it: top-level books and folders in
 * shelfItemOrder, and each folder's books in their in-folder order.
 */
public class BookshelfStore {
    private static final int TYPE_BOOK = 1;
    private static final int TYPE_FOLDER = 2;
    private static final int TYPE_IN_FOLDER = 3;
    // Class of a top-level book; DBAdapter.isFolderTypeBookShelf accepts it.
    private static final String SHELF_CLASS = "书架";

    private CopyOnWriteArrayList<CloudSyncManager.SyncShelfItem> shelfList = new CopyOnWriteArrayList<>();
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBookHolder>> foldBooks = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<ShelfBookHolder> voiceList = new CopyOnWriteArrayList<>();

    public synchronized void reload() {
        DBAdapter db = DBAdapter.getInstance();
        CopyOnWriteArrayList<ShelfBookHolder> voices = new CopyOnWriteArrayList<>();
        ArrayList<ShelfBookHolder> books = new ArrayList<>();
        ArrayList<Integer> bookOrders = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.queryAllBookWithoutCategory();
            while (cursor != null && cursor.moveToNext()) {
                ShelfBookHolder book = db.creatHolder(cursor);
                if (book != null) {
                    books.add(book);
                    bookOrders.add(cursor.getInt(cursor.getColumnIndex("shelfItemOrder")));
                    addIfVoice(voices, book);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }

        ArrayList<String> folderNames = new ArrayList<>();
        ArrayList<Integer> folderOrders = new ArrayList<>();
        ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBookHolder>> folders = new ConcurrentHashMap<>();
        try {
            cursor = db.rawQuery("select shelfItemClass, shelfItemOrder from shelfitem where shelfItemType = ? order by shelfItemOrder",
                    new String[]{String.valueOf(TYPE_FOLDER)});
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name != null && !folders.containsKey(name)) {
                    folderNames.add(name);
                    folderOrders.add(cursor.getInt(1));
                    folders.put(name, new CopyOnWriteArrayList<ShelfBookHolder>());
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        for (String name : folderNames) {
            CopyOnWriteArrayList<ShelfBookHolder> list = queryFolderBooks(name);
            folders.put(name, list);
            for (ShelfBookHolder book : list) {
                addIfVoice(voices, book);
            }
        }

        // Books and folders are merged by shelfItemOrder; on equal orders the book comes first.
        CopyOnWriteArrayList<CloudSyncManager.SyncShelfItem> items = new CopyOnWriteArrayList<>();
        int b = 0;
        int f = 0;
        while (b < books.size() || f < folderNames.size()) {
            CloudSyncManager.SyncShelfItem item = new CloudSyncManager.SyncShelfItem();
            item.item = new ShelfItem();
            if (f >= folderNames.size() || (b < books.size() && bookOrders.get(b) <= folderOrders.get(f))) {
                item.item.itemType = TYPE_BOOK;
                item.book = books.get(b++);
            } else {
                String name = folderNames.get(f++);
                item.item.itemType = TYPE_FOLDER;
                item.item.itemClass = name;
                item.folder = new ArrayList<>(folders.get(name));
            }
            items.add(item);
        }
        shelfList = items;
        foldBooks = folders;
        voiceList = voices;
    }

    public CopyOnWriteArrayList<ShelfBookHolder> queryFolderBooks(String folderKey) {
        CopyOnWriteArrayList<ShelfBookHolder> list = new CopyOnWriteArrayList<>();
        DBAdapter db = DBAdapter.getInstance();
        Cursor cursor = null;
        try {
            cursor = db.queryShelfItemBooks(folderKey, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ShelfBookHolder book = db.creatHolder(cursor);
                if (book != null) {
                    list.add(book);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return list;
    }

    /**
     * Writes a merged shelf back: positions and folders follow the list order. Books are matched
     * to their booklist rows by id; a cloud book not stored locally gets a booklist row first.
     */
    public synchronized void saveShelfList(List<CloudSyncManager.SyncShelfItem> items) {
        if (items == null) {
            return;
        }
        DBAdapter db = DBAdapter.getInstance();
        db.beginTransaction();
        try {
            db.delete("shelfitem", "shelfItemType = ?", new String[]{String.valueOf(TYPE_FOLDER)});
            for (int i = 0; i < items.size(); i++) {
                CloudSyncManager.SyncShelfItem item = items.get(i);
                if (item == null || item.item == null) {
                    continue;
                }
                if (item.item.itemType == TYPE_FOLDER && item.folder != null) {
                    db.insertShelfItemFolder(item.item.itemClass, i);
                    for (int j = 0; j < item.folder.size(); j++) {
                        ShelfBookHolder book = item.folder.get(j);
                        if (book != null && localBook(db, book)) {
                            db.insertUpdateShelfItem(book.id, TYPE_IN_FOLDER, -1, j, item.item.itemClass);
                            db.updateBookClass(book.id, item.item.itemClass);
                        }
                    }
                } else if (item.item.itemType == TYPE_BOOK && item.book != null && localBook(db, item.book)) {
                    db.insertUpdateShelfItem(item.book.id, TYPE_BOOK, i, -1, SHELF_CLASS);
                    db.updateBookClass(item.book.id, SHELF_CLASS);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Points the cloud book at its booklist row, adding the row from what the cloud keeps when it is missing. */
    private static boolean localBook(DBAdapter db, ShelfBookHolder book) {
        if (db.queryBook(book.id) != null) {
            return true;
        }
        BookItem row = new BookItem(book.getBookPath());
        row.mName = book.bookName;
        row.mAuthor = book.author;
        row.mCoverPath = book.coverPath;
        row.mType = book.bookType;
        row.mBookID = book.bookId;
        book.id = db.insertBook(row);
        return book.id > 0;
    }

    public CopyOnWriteArrayList<CloudSyncManager.SyncShelfItem> getShelfList() {
        return shelfList;
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBookHolder>> getFoldBooks() {
        return foldBooks;
    }

    public CopyOnWriteArrayList<ShelfBookHolder> getVoiceList() {
        return voiceList;
    }

    /**
     * Books on the shelf or in a folder that have an online id.
     */
    public int getOnlineBookNum() {
        int count = 0;
        for (CloudSyncManager.SyncShelfItem item : shelfList) {
            if (item.book != null && item.book.bookId > 0) {
                count++;
            }
        }
        for (CopyOnWriteArrayList<ShelfBookHolder> list : foldBooks.values()) {
            for (ShelfBookHolder book : list) {
                if (book.bookId > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    // Types 26 and 27 are the audio books.
    private static void addIfVoice(List<ShelfBookHolder> voices, ShelfBookHolder book) {
        if (book.bookType == 26 || book.bookType == 27) {
            voices.add(book);
        }
    }
}
