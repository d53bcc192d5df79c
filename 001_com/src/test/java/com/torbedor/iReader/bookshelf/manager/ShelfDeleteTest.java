package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.read.edu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The bookshelf's edit bar: the books picked in edit mode leave the shelf (their files only when asked), are shared or opened. */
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

    /** A PDF book taken off the shelf takes its own drawings along and leaves another book's (a name inside it took them too). */
    @Test
    public void pdfBookTakenOffTheShelfTakesOnlyItsOwnDrawings() throws Exception {
        File own = new File(PATH.getAnnotationDrawingDataBaseDir(), "b_1");
        File other = new File(PATH.getAnnotationDrawingDataBaseDir(), "ab_1");
        assertTrue(new File(own, "drawing").mkdirs() && new File(other, "drawing").mkdirs()); // as PATH.getAnnotationDrawingDataPath makes them
        pick(DBAdapter.getInstance().insertBook(new BookItem(book("b.pdf").getPath())));
        delete(false);
        for (int i = 0; i < 100 && own.exists(); i++) { // the drawings go on a thread of their own
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertFalse(own.exists());
        assertTrue(other.exists());
    }

    /** The edit bar's other buttons: Share gives a picked local book the local-book tip, Open opens the picked book. */
    @Test
    public void editBarSharesAndOpensThePickedBook() throws Exception {
        long id = DBAdapter.getInstance().insertBook(new BookItem(book("d.txt").getPath()));
        Application app = RuntimeEnvironment.getApplication();
        ActivityBookShelf main = openManage();
        pick(id);
        Thread.sleep(200);
        main.getWindow().getDecorView().findViewById(R.id.btn_move_to).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        android.widget.TextView tip = (android.widget.TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(app.getString(R.string.share_local_book_tips), tip.getText().toString()); // the app's toast view holds its text first
        Thread.sleep(200);
        main.getWindow().getDecorView().findViewById(R.id.btn_detail).performClick();
        ShadowLooper.idleMainLooper();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("FilePath").endsWith("d.txt"));
    }

    /** Sorting by name in manage mode with nothing picked: the edit title asks to pick books (it read "1 selected", the sort mode). */
    @Test
    public void sortingInManageModeLeavesTheTitleCountingPickedBooks() throws Exception {
        TextView subtitle = sortByNameInManage().findViewById(R.id.tv_edit_subtitle);
        for (int i = 0; i < 100 && subtitle.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Select books", subtitle.getText().toString());
    }

    /** Manage mode left and entered again: the sort label names the order chosen before (it read "Sort by time"). */
    @Test
    public void sortLabelKeepsTheChosenOrderWhenManageModeOpensAgain() throws Exception {
        ActivityBookShelf main = sortByNameInManage();
        Thread.sleep(600);
        main.findViewById(R.id.tv_done).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(600);
        main.findViewById(R.id.tv_manage).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Sort by name", ((TextView) main.findViewById(R.id.tv_sort)).getText().toString());
    }

    /** A long-press on a book opens manage mode with it picked: the edit title counts it (it stayed blank). */
    @Test
    public void longPressOnABookCountsItInTheEditTitle() throws Exception {
        DBAdapter.getInstance().insertBook(new BookItem(book("g.txt").getPath()));
        ActivityBookShelf main = openShelf();
        ArrayList<View> tile = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(tile, "bookshelf_ebook_cover/g", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int[] at = new int[2];
        tile.get(0).getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        main.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS); // held past the long-press time
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("1 selected", ((TextView) main.findViewById(R.id.tv_edit_subtitle)).getText().toString());
    }

    /** The edit bar's select-all, off while no book is picked, is on again once one is. */
    @Test
    public void selectAllIsOnAgainOnceABookIsPicked() {
        com.torbedor.iReader.ui.window.WindowShelfEdit bar = new com.torbedor.iReader.ui.window.WindowShelfEdit(RuntimeEnvironment.getApplication());
        bar.build(1);
        bar.updateSize(0, 3);
        bar.updateSize(1, 3);
        assertTrue(bar.getAliquot().getChildAt(1).isEnabled()); // move, then select all
    }

    private static ActivityBookShelf sortByNameInManage() throws Exception {
        DBAdapter.getInstance().insertBook(new BookItem(book("f.txt").getPath()));
        ActivityBookShelf main = openManage();
        main.findViewById(R.id.tv_sort).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bookshelf_sort_by_name).performClick();
        for (int i = 0; i < 50; i++) { // the shelf is read again off the main thread
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return main;
    }

    private static ActivityBookShelf openManage() throws Exception {
        ActivityBookShelf main = openShelf();
        main.getWindow().getDecorView().findViewById(R.id.tv_manage).performClick(); // edit mode shows the edit bar
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static ActivityBookShelf openShelf() throws Exception {
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("key_disable_start", "");
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the shelf on top
        top.topActivity = new ComponentName(app, ActivityBookShelf.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ActivityBookShelf main = Robolectric.setupActivity(ActivityBookShelf.class);
        ShadowLooper.idleMainLooper();
        ArrayList<View> tab = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(tab, "bookshelf_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tab.get(0).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(600); // no double tap
        return main;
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
