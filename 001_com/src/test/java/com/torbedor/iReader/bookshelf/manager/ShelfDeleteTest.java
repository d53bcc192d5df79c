package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The bookshelf's delete: the books picked in edit mode leave the shelf, and their files only when asked. */
@RunWith(RobolectricTestRunner.class)
public class ShelfDeleteTest {

    @Before
    public void openDb() {
        PATH.init();
        DBAdapter.getInstance().open();
    }

    @Test
    public void pickedBooksLeaveTheShelfAndTheirFilesOnlyWhenAsked() throws Exception {
        File a = book("a.txt");
        File b = book("b.txt");
        File c = book("c.txt");
        long idA = DBAdapter.getInstance().insertBook(new BookItem(a.getPath()));
        long idB = DBAdapter.getInstance().insertBook(new BookItem(b.getPath()));
        long idC = DBAdapter.getInstance().insertBook(new BookItem(c.getPath()));

        pick(idA);
        assertEquals("[201, 204, 202]", delete(true).toString());
        assertNull(DBAdapter.getInstance().queryBook(idA));
        assertFalse(a.exists());
        assertEquals(0, BookshelfEditManager.getInstance().getEditSize());

        pick(idB);
        delete(false); // off the shelf, file kept
        assertNull(DBAdapter.getInstance().queryBook(idB));
        assertTrue(b.exists());
        assertNotNull(DBAdapter.getInstance().queryBook(idC)); // not picked
        assertTrue(c.exists());
    }

    private static File book(String name) throws Exception {
        File f = new File(PATH.getBookDir(), name);
        Files.write(f.toPath(), "第一章\n正文。".getBytes("UTF-8"));
        return f;
    }

    private static void pick(long id) {
        BookshelfEditManager.getInstance().addBook(DBAdapter.getInstance().queryBookWithHolder(id));
    }

    private static ArrayList<Integer> delete(boolean withFiles) throws Exception {
        final ArrayList<Integer> events = new ArrayList<Integer>();
        final CountDownLatch done = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("shelf");
        thread.start();
        new ShelfBookDeleteThread(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
                if (msg.what == 202) {
                    done.countDown();
                }
            }
        }, withFiles).startDelete();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        thread.quit();
        return events;
    }
}
