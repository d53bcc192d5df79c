package com.torbedor.iReader.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.read.Book.BookItem;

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
}
