package com.torbedor.iReader.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.read.Book.BookItem;

import app.core.ShelfBookHolder;
import app.core.ShelfItem;

import com.torbedor.iReader.bookshelf.manager.BookshelfStore;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The bookshelf with folders: books go onto the shelf or into a folder, and the folder counts them. */
@RunWith(RobolectricTestRunner.class)
public class ShelfFolderTest {

    @Test
    public void bookPutInAFolderIsCountedThereAndNamedWithoutMarks() {
        DBAdapter db = DBAdapter.getInstance();
        db.open();
        db.insertShelfItemFolder("Stories", 1);

        long first = db.insertBook(new BookItem("/books/a.txt"), "Stories");
        BookItem named = new BookItem("/books/b.txt");
        named.mName = "《Tales》";
        long second = db.insertBook(named, "Stories");
        db.insertBook(new BookItem("/books/c.txt"), "");

        assertTrue(first > 0 && second > first);
        assertEquals(2, db.queryBookCountInFolder("Stories"));
        assertEquals("Tales", db.queryBook(second).mName);
        assertTrue(db.queryShelfItemAllClass().contains("Stories"));
    }

    @Test
    public void cloudRestorePutsBooksNotStoredHereOntoTheShelfAndIntoTheirFolder() {
        DBAdapter db = DBAdapter.getInstance();
        db.open();
        CloudSyncManager.SyncShelfItem loose = new CloudSyncManager.SyncShelfItem();
        loose.item = new ShelfItem();
        loose.item.itemType = 1;
        loose.book = new ShelfBookHolder();
        loose.book.id = 987654;
        loose.book.bookName = "Cloud Tale";
        // no path: the cloud copy does not carry it (bookPath is not serialized)
        CloudSyncManager.SyncShelfItem folder = new CloudSyncManager.SyncShelfItem();
        folder.item = new ShelfItem();
        folder.item.itemType = 2;
        folder.item.itemClass = "Restored";
        ShelfBookHolder inFolder = new ShelfBookHolder();
        inFolder.id = 987655;
        inFolder.bookName = "Folder Tale";
        inFolder.bookPath = "/books/folder_tale.txt";
        folder.folder = new java.util.ArrayList<ShelfBookHolder>(java.util.Collections.singletonList(inFolder));

        new BookshelfStore().saveShelfList(java.util.Arrays.asList(loose, folder));

        assertEquals("Cloud Tale", db.queryBook(loose.book.id).mName);
        assertEquals(1, db.queryBookCountInFolder("Restored"));
        assertEquals("Folder Tale", db.queryBook(inFolder.id).mName);
    }

    /** A book put on the shelf keeps its total reading time (the column got the reading position). */
    @Test
    public void insertedBookKeepsItsTotalReadingTime() {
        DBAdapter db = DBAdapter.getInstance();
        db.open();
        BookItem item = new BookItem("/books/timed.txt");
        item.mReadPosition = "chapter 3 page 4";
        item.mReadTotalTime = 3600;
        long id = db.insertBook(item);

        assertEquals(3600, db.queryBook(id).mReadTotalTime);
    }

    /** A book marked deleted can still be removed from the database (it threw a NullPointerException). */
    @Test
    public void bookMarkedDeletedIsRemovedWithoutError() {
        DBAdapter db = DBAdapter.getInstance();
        db.open();
        BookItem item = new BookItem("/books/marked.txt");
        item.mBookID = 765432;
        long id = db.insertBook(item);
        db.deleteBatchBooksByBookIds(java.util.Collections.singletonList(765432));

        assertTrue(db.deleteBook(id));
    }
}
