package com.torbedor.iReader.core.ebk3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.core.fee.FeeTask;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.SDCARD;

import app.core.AutoOrderFeeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import server.LoopbackServer;

/** Downloads: a book or a chapter fetched from the server lands in its file, the book on the shelf marked done. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class BookDownloadTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        PATH.init();
        DBAdapter.getInstance().open();
        Ebk3DownloadManager.getInstance().initTaskMap(); // as the start-up does
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void downloadedBookIsOnTheShelfAndAMissingOneIsLeftUnfinished() throws Exception {
        byte[] book = new byte[300000];
        for (int i = 0; i < book.length; i++) {
            book[i] = (byte) (i * 7);
        }
        new File(dir.getRoot(), "books").mkdirs();
        Files.write(new File(dir.getRoot(), "books/777.epub").toPath(), book);

        String path = PATH.getBookDir() + "Tales.epub";
        Ebk3DownloadManager.getInstance().downloadBook(777, path, 0, "", URL.URL_HEADER_DOWNLOAD + 777, new HashMap<String, Object>());
        BookItem onShelf = waitForDownStatus(path, 0);
        assertEquals(777, onShelf.mBookID);
        assertEquals("Tales", onShelf.mName);
        assertArrayEquals(book, Files.readAllBytes(new File(path).toPath()));

        String missing = PATH.getBookDir() + "Gone.epub"; // the server has no book 778
        Ebk3DownloadManager.getInstance().downloadBook(778, missing, 0, "", URL.URL_HEADER_DOWNLOAD + 778, new HashMap<String, Object>());
        Thread.sleep(1500);
        BookItem pending = DBAdapter.getInstance().queryBook(missing);
        assertNotNull(pending);
        assertTrue(pending.mDownStatus != 0);
        assertNull(new File(missing).exists() ? "file" : null);
    }

    @Test
    public void freeChapterOfAnOnlineBookIsFetchedAChargedOneGoesToItsOrderAndAMissingOneIsDropped() throws Exception {
        new File(dir.getRoot(), "books/900").mkdirs();
        byte[] chapter = "第三章 海\n船在海上。".getBytes("UTF-8");
        Files.write(new File(dir.getRoot(), "books/900/3.zyc").toPath(), chapter); // the third chapter (index 2)
        Files.write(new File(dir.getRoot(), "books/900/4.zyc").toPath(), chapter);
        Files.write(new File(dir.getRoot(), "books/900/free").toPath(), "3\n".getBytes("UTF-8")); // 4 is charged

        String path = ChapDownloadManager.getInstance().requestChap(900, 2, ChapDownloadManager.MODE_IMMEDIATE);
        assertEquals(PATH.getChapPathName(900, 2), path);
        for (int i = 0; i < 200 && ChapDownloadManager.getInstance().hasTask(path); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(); // the finished task leaves the queue on the main thread
        }
        assertArrayEquals(chapter, Files.readAllBytes(new File(path).toPath()));

        String charged = ChapDownloadManager.getInstance().requestChap(900, 3, ChapDownloadManager.MODE_IMMEDIATE);
        FeeTask fee = null;
        for (int i = 0; i < 100 && (fee == null || fee.getFeeInfo() == null || !fee.getFeeInfo().contains("<html>")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            fee = AutoOrderFeeManager.getInstance().getCurrFee();
        }
        assertTrue(fee.getFeeInfo().contains("Price: 10")); // the order page the fee screen shows
        assertTrue(!new File(charged).exists());

        String missing = ChapDownloadManager.getInstance().requestChap(900, 5, ChapDownloadManager.MODE_IMMEDIATE);
        for (int i = 0; i < 60 && ChapDownloadManager.getInstance().hasTask(missing); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!new File(missing).exists() && !ChapDownloadManager.getInstance().hasTask(missing));
    }

    @Test
    public void readNowFromAWebPageOpensTheBookWhenItsDownloadEnds() throws Exception {
        new File(dir.getRoot(), "books").mkdirs();
        Files.write(new File(dir.getRoot(), "books/779.txt").toPath(), "Chapter 1\nThe moon over the harbour.".getBytes("UTF-8"));
        String path = PATH.getBookDir() + "Harbour.txt";
        new File(path).delete();
        for (BookItem old; (old = DBAdapter.getInstance().queryBookID(779)) != null; ) {
            DBAdapter.getInstance().deleteBook(old.mFile); // left by an earlier run: readNow would open it
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has room for the book
        SDCARD.hasSdcard(false); // the program reads the storage state again
        ShadowStatFs.registerStats(SDCARD.getStorageDir(), 1 << 20, 1 << 19, 1 << 19);
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the web screen on top
        top.topActivity = new ComponentName(app, ActivityOnline.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Robolectric.buildActivity(ActivityOnline.class, new Intent(app, ActivityOnline.class).putExtra("url", server.host() + "/page.html")).setup();
        shadowOf(app).clearNextStartedActivities();

        new JavascriptAction().do_command("{\"Action\":\"readNow\",\"Data\":{\"DownloadInfo\":{\"Type\":1,\"FileId\":779,\"FileName\":\"Harbour.txt\",\"DownloadUrl\":\""
                + URL.URL_HEADER_DOWNLOAD + 779 + "\",\"Version\":1},\"Charging\":{\"Price\":\"0\"}}}");
        ShadowLooper.idleMainLooper();
        waitForDownStatus(path, 0);
        Intent reader = null;
        for (int i = 0; i < 200 && reader == null; i++) { // the download-finished message reaches the screen
            ShadowLooper.idleMainLooper();
            reader = shadowOf(app).getNextStartedActivity();
            Thread.sleep(reader == null ? 50 : 0);
        }
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(path, reader.getStringExtra("FilePath"));
    }

    @Test
    public void chapterOfABookHeldByChaptersOpensFromALink() throws Exception {
        new File(dir.getRoot(), "books/902").mkdirs();
        Files.write(new File(dir.getRoot(), "books/902/1.zyc").toPath(), "Chapter 1 Sea Road\nThe ship sailed on.\n".getBytes("UTF-8"));
        Files.write(new File(dir.getRoot(), "books/902/2.zyc").toPath(), "Chapter 2 Harbour\nThe ship came home.\n".getBytes("UTF-8"));
        Files.write(new File(dir.getRoot(), "books/902/3.zyc").toPath(), "Chapter 3 Islands\nThe ship found land.\n".getBytes("UTF-8"));
        Files.write(new File(dir.getRoot(), "books/902/free").toPath(), "1\n2\n3\n".getBytes("UTF-8"));
        String path = PATH.getBookDir() + "Book 902.ebk3";
        new File(path).delete();
        new File(PATH.getChapPathName(902, 0)).delete();
        new File(PATH.getChapPathName(902, 1)).delete();
        new File(PATH.getChapPathName(902, 2)).delete();
        for (BookItem old; (old = DBAdapter.getInstance().queryBookID(902)) != null; ) {
            DBAdapter.getInstance().deleteBook(old.mFile);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDCARD.hasSdcard(false);
        ShadowStatFs.registerStats(SDCARD.getStorageDir(), 1 << 20, 1 << 19, 1 << 19);
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the web screen on top
        top.topActivity = new ComponentName(app, ActivityOnline.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Robolectric.buildActivity(ActivityOnline.class, new Intent(app, ActivityOnline.class).putExtra("url", server.host() + "/page.html")).setup();
        shadowOf(app).clearNextStartedActivities();

        BookLauncher.openBookById(902, 1); // ireader://app/readbook?bookid=902&chapterId=1
        Intent reader = null;
        for (int i = 0; i < 200 && reader == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            reader = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("book " + new File(path).exists() + ", chapter " + new File(PATH.getChapPathName(902, 0)).exists(), reader);
        assertEquals(path, reader.getStringExtra("FilePath"));
        assertTrue(reader.getBooleanExtra(Activity_BookBrowser_TXT.ONLINE_READ_KEY, false)); // read online: its reading time is counted
        // the chapter fetched is added to the book's file, which the reader opens
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("The ship sailed on."));
        // half a minute read by a new user (time is counted for them or a signed-in one), the reader closed:
        // the book's reading time is reported to the server
        com.torbedor.iReader.DB.SPHelperTemp.getInstance().setBoolean("key_is_new_user", true);
        org.robolectric.android.controller.ActivityController<Activity_BookBrowser_TXT> read = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, reader).setup();
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        read.pause().stop().destroy();
        File[] reports = null;
        for (int i = 0; i < 200 && (reports == null || reports.length == 0); i++) {
            Thread.sleep(50);
            reports = new File(dir.getRoot(), "store/reading").listFiles((d, n) -> n.endsWith(".addUserTime.json"));
        }
        String sent = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(sent, sent.contains("{\"bookId\":\"902\",\"format\":\"EBK\",\"resType\":\"read\",\"time\":"));

        // a book on the shelf without its file (the bundled book), opened with no chapter: the server's read-now command
        Files.write(new File(dir.getRoot(), "books/1001.txt").toPath(), "Chapter 1\nThe fox and the grapes.".getBytes("UTF-8"));
        new File(PATH.getBookDir() + "1001.txt").delete();
        BookLauncher.openBookById(1001, 0);
        reader = null;
        for (int i = 0; i < 200 && reader == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            reader = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PATH.getBookDir() + "1001.txt", reader.getStringExtra("FilePath"));

        // book 902 opened at its second chapter (as the readbook link opens the book on the shelf):
        // the reader asks for the chapter the file lacks, fetches and shows it
        BookItem shelved = new BookItem();
        shelved.mFile = path;
        BookLauncher.openBookAt(shelved, 2);
        top.topActivity = new ComponentName(app, Activity_BookBrowser_TXT.class); // the reader is shown
        BookBrowserFragment browser = (BookBrowserFragment) Robolectric.buildActivity(Activity_BookBrowser_TXT.class, shadowOf(app).getNextStartedActivity())
                .setup().get().getCoverFragmentManager().getTopFragment();
        for (int i = 0; i < 200 && !String.valueOf(browser.layoutCore.getPositionContent()).startsWith("Chapter 2"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(browser.layoutCore.getPositionContent(), browser.layoutCore.getPositionContent().startsWith("Chapter 2 Harbour\nThe ship came home."));
        String third = PATH.getChapPathName(902, 2);
        for (int i = 0; i < 100 && ChapDownloadManager.getInstance().hasTask(third); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!new File(third).exists()); // the link asks for its own chapter only

        // turning past the chapter's last page fetches the next chapter, which the file lacks, and shows it
        browser.layoutCore.onNextPage(0, 0);
        for (int i = 0; i < 200 && !String.valueOf(browser.layoutCore.getPositionContent()).startsWith("Chapter 3"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(browser.layoutCore.getPositionContent(), browser.layoutCore.getPositionContent().startsWith("Chapter 3 Islands"));

        // a book the server's data marks charged, opened with no chapter: the read-now command leads to its order page, nothing is fetched
        Files.write(new File(dir.getRoot(), "books/1002.txt").toPath(), "Chapter 1\nThe lion and the mouse.".getBytes("UTF-8"));
        Files.write(new File(dir.getRoot(), "books/charged").toPath(), "1002\n".getBytes("UTF-8"));
        new File(PATH.getBookDir() + "1002.txt").delete();
        BookLauncher.openBookById(1002, 0);
        FeeTask fee = null;
        for (int i = 0; i < 100 && (fee == null || fee.getFeeInfo() == null || !fee.getFeeInfo().contains("<html>")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            fee = AutoOrderFeeManager.getInstance().getCurrFee();
        }
        assertTrue(fee.getFeeInfo().contains("Book 1002") && fee.getFeeInfo().contains("Price: 10")); // the order page the fee screen shows
        assertTrue(!new File(PATH.getBookDir() + "1002.txt").exists());
    }

    @Test
    public void bundledBookOnTheShelfOpensOnItsFirstTap() throws Exception {
        new File(dir.getRoot(), "books").mkdirs();
        Files.write(new File(dir.getRoot(), "books/1001.txt").toPath(), "Chapter 1\nThe fox and the grapes.".getBytes("UTF-8"));
        String path = PATH.getBookDir() + "1001.txt";
        new File(path).delete();
        for (BookItem old; (old = DBAdapter.getInstance().queryBookID(1001)) != null; ) {
            DBAdapter.getInstance().deleteBook(old.mFile);
        }
        com.torbedor.iReader.internal.InternalBooks.fallbackToLocalBooks(); // the bundled book on the shelf, as the start puts it (its file not fetched yet)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDCARD.hasSdcard(false);
        ShadowStatFs.registerStats(SDCARD.getStorageDir(), 1 << 20, 1 << 19, 1 << 19);
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the shelf at any hour
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the shelf on top
        top.topActivity = new ComponentName(app, ActivityBookShelf.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        org.robolectric.android.controller.ActivityController<ActivityBookShelf> shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        ActivityBookShelf main = shelf.get();
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "bookshelf_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearNextStartedActivities();
        Thread.sleep(600); // no double tap

        Intent reader = tapBook(main, 1001); // fetched from the server, then opened
        assertNotNull("book fetched: " + new File(path).exists(), reader);
        assertEquals(path, reader.getStringExtra("FilePath"));

        // an EPUB book downloaded from the server too
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(dir.getRoot(), "books/1003.Fables.epub")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("META-INF/container.xml"));
            zip.write("<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>".getBytes("UTF-8"));
            zip.putNextEntry(new java.util.zip.ZipEntry("book.opf"));
            zip.write(("<package><metadata><dc:identifier>urn:fables</dc:identifier></metadata><manifest><item id=\"c\" href=\"c.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"c\"/></spine></package>").getBytes("UTF-8"));
            zip.putNextEntry(new java.util.zip.ZipEntry("c.xhtml"));
            zip.write("<html><body><p>The crow and the pitcher.</p></body></html>".getBytes("UTF-8"));
        }
        String epub = PATH.getBookDir() + "Fables.epub";
        Ebk3DownloadManager.getInstance().downloadBook(1003, epub, 0, "", URL.URL_HEADER_DOWNLOAD + 1003, new HashMap<String, Object>());
        waitForDownStatus(epub, 0);

        for (String file : new String[] {path, epub}) {
            // The book leaves the shelf, its file stays on the phone; the shelf comes back from the cloud copy (no path kept)
            int id = DBAdapter.getInstance().queryBook(file).mBookID;
            String cloud = com.alibaba.fastjson.JSON.toJSONString(Collections.singletonList(CloudSyncManager.getInstance().getShelfItem(tile(id))));
            DBAdapter.getInstance().deleteBook(file);
            new com.torbedor.iReader.bookshelf.manager.BookshelfStore().saveShelfList(com.alibaba.fastjson.JSON.parseArray(cloud, CloudSyncManager.SyncShelfItem.class));
            shelf.pause().resume();
            Thread.sleep(600);
            reader = tapBook(main, id);
            assertNotNull("restored book opened", reader);
            Robolectric.buildActivity(Activity_BookBrowser_TXT.class, reader).setup().pause().stop().destroy(); // read, then left
            ShadowLooper.idleMainLooper();
            int rows = 0;
            for (BookItem b : DBAdapter.queryALLBook()) {
                rows += b.mBookID == id || file.equals(b.mFile) ? 1 : 0;
            }
            assertEquals("rows of the restored book " + file, 1, rows);
            assertEquals(id, DBAdapter.getInstance().queryBook(file).mBookID);
        }
    }

    private static int tile(int bookId) {
        int tile = 0;
        while (CloudSyncManager.getInstance().getShelfItem(tile).book == null || CloudSyncManager.getInstance().getShelfItem(tile).book.bookId != bookId) {
            tile++;
        }
        return tile;
    }

    /** A finger taps the book's tile on the shelf; the reader's intent once one is started, else null. */
    private static Intent tapBook(ActivityBookShelf main, int bookId) throws Exception {
        ViewGroup grid = shown(main.getWindow().getDecorView()); // the shelf's grid of tiles
        View cell = grid.getChildAt(tile(bookId) - ((ViewGridBookShelf) grid).getFirstVisiblePosition());
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(80, java.util.concurrent.TimeUnit.MILLISECONDS);
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0));
        Intent reader = null;
        for (int i = 0; i < 200 && reader == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return reader;
    }

    private static ViewGroup shown(View view) {
        if (view instanceof ViewGridBookShelf && view.isShown()) {
            return (ViewGroup) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup grid = shown(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    private static BookItem waitForDownStatus(String path, int status) throws Exception {
        BookItem item = null;
        for (int i = 0; i < 200; i++) {
            item = DBAdapter.getInstance().queryBook(path);
            if (item != null && item.mDownStatus == status) {
                return item;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download status " + (item == null ? "no row" : item.mDownStatus));
    }
}
