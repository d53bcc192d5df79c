package com.torbedor.iReader.local.filelocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.read.edu.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import start.ProgramStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.core.BookFile;
import app.core.BookFileFilter;

/** Local-file import: a browsed folder lists its books, and the picked ones land on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class LocalImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void openDb() {
        PATH.init();
        DBAdapter.getInstance().open();
    }

    @Test
    public void pickedFilesOfABrowsedFolderLandOnTheShelf() throws Exception {
        File dir = tmp.newFolder("novels");
        File a = book(dir, "a.txt");
        File b = book(dir, "b.txt");
        book(dir, "cover.jpg");

        ArrayList<BookFile> listed = browse(dir);
        assertEquals(2, listed.size()); // the picture is no book
        BookFile picked = listed.get(0).file.equals(a) ? listed.get(0) : listed.get(1);
        picked.checked = true;

        assertEquals(1, importBooks(listed, false, false));
        BookItem onShelf = DBAdapter.getInstance().queryBook(a.getAbsolutePath());
        assertNotNull(onShelf);
        assertEquals("\u4e66\u67b6", onShelf.mClass);
        assertNull(DBAdapter.getInstance().queryBook(b.getAbsolutePath())); // not picked
        assertTrue(picked.locked && !picked.checked);

        // browsing again shows the imported book as already on the shelf
        for (BookFile f : browse(dir)) {
            assertEquals(f.file.equals(a), f.locked);
        }
    }

    /** The root folder "/" can be browsed: its folders are listed. */
    @Test
    public void theRootFolderListsItsFolders() {
        assertFalse(browse(new File("/")).isEmpty());
    }

    @Test
    public void importAllFromAStorageSubfolderFilesThemInAShelfFolderOfThatName() throws Exception {
        File sub = new File(SDCARD.getStorageDir(), "poems");
        sub.mkdirs();
        File inSub = book(sub, "p.txt");
        File help = book(sub, "help.txt");
        File top = book(new File(SDCARD.getStorageDir()), "top.txt");
        ArrayList<BookFile> files = browse(sub);
        files.add(new BookFile(top));

        assertEquals(2, importBooks(files, true, true)); // unchecked too, but never a "help" file
        assertEquals("poems", DBAdapter.getInstance().queryBook(inSub.getAbsolutePath()).mClass);
        assertEquals("\u4e66\u67b6", DBAdapter.getInstance().queryBook(top.getAbsolutePath()).mClass);
        assertNull(DBAdapter.getInstance().queryBook(help.getAbsolutePath()));
    }

    @Test
    public void startUpScanPutsNewFilesOfTheBookFolderOnTheShelfOnce() throws Exception {
        File known = book(new File(PATH.getBookDir()), "known.txt");
        DBAdapter.getInstance().insertBook(new BookItem(known.getAbsolutePath()));
        File fresh = book(new File(PATH.getBookDir()), "fresh.txt");
        book(new File(PATH.getBookDir()), "fresh.tmp");

        BookshelfFileManager.getInstance().scanBookFiles();
        long end = System.currentTimeMillis() + 10000;
        while (DBAdapter.getInstance().queryBook(fresh.getAbsolutePath()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // the scan's worker, which marks the shelf changed on the main thread, ends inside this test
        ExecutorService pool = (ExecutorService) SharedThreadPool.getExecutor();
        SharedThreadPool.shutdown();
        pool.awaitTermination(10, TimeUnit.SECONDS);
        assertNotNull(DBAdapter.getInstance().queryBook(fresh.getAbsolutePath()));
        int known2 = 0;
        for (BookItem item : DBAdapter.queryALLBook()) {
            known2 += known.getAbsolutePath().equals(item.mFile) ? 1 : 0;
            assertTrue(item.mFile, !String.valueOf(item.mFile).endsWith(".tmp"));
        }
        assertEquals(1, known2); // the book already on the shelf is not added twice
    }

    /** A pupil's own EPUB whose identifier is a plain number lands on the shelf as a local book, with no store book id. */
    @Test
    public void ownEpubWithANumberAsItsIdentifierIsALocalBook() throws Exception {
        File epub = tmp.newFile("own.epub");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(epub))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("META-INF/container.xml"));
            zip.write("<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>".getBytes("UTF-8"));
            zip.putNextEntry(new java.util.zip.ZipEntry("book.opf"));
            zip.write("<package><metadata><dc:identifier>123456</dc:identifier></metadata><spine/></package>".getBytes("UTF-8"));
        }
        assertEquals(1, importBooks(browse(tmp.getRoot()), true, false));
        assertEquals(0, DBAdapter.getInstance().queryBook(epub.getAbsolutePath()).mBookID);
    }

    /** The shelf menu's "Local books" row (the menu key's menu) closes the menu and opens the import screen. */
    @Test
    public void shelfMenuLocalBooksRowOpensTheImportScreen() throws Exception {
        ActivityController<ActivityBookShelf> shelf = openImportScreen();
        shelf.pause().stop().destroy(); // leaving the app from the shelf: it closes without an error
    }

    /** In "Books found", a finger on a found book's row (not on its box) opens the book. */
    @Test
    public void fingerOnAFoundBooksRowOpensIt() throws Exception {
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // mounted, with room
        SDCARD.hasSdcard(false);
        ShadowStatFs.registerStats(SDCARD.getStorageDir(), 1 << 20, 1 << 19, 1 << 19);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.write(new File(download, "found.epub").toPath(), "epub".getBytes(StandardCharsets.UTF_8));
        ActivityBookShelf main = openImportScreen().get();
        ArrayList<View> row = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; row.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the scan lists what it finds, the list lays it out
            main.getWindow().getDecorView().findViewsWithText(row, "found.epub", View.FIND_VIEWS_WITH_TEXT);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the grade choice the shelf opens first
        ProgramStart.touch(row.get(0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the list clicks the row after the pressed state
        assertEquals(Activity_BookBrowser_TXT.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A finger on the shelf's more button opens its menu, and a finger on its Import row the import screen. */
    @Test
    public void fingerOnTheShelfMoreButtonOpensItsMenu() throws Exception {
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        ActivityController<ActivityBookShelf> shelf = openShelfTab();
        ActivityBookShelf main = shelf.get();
        Thread.sleep(600); // no double tap
        ProgramStart.touch(main.findViewById(R.id.bookshelf_more_container));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu != null && menu.isShowing());
        Thread.sleep(600);
        ProgramStart.touch(menu.findViewById(R.id.menu_item_import));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCoverFragmentManager().getTopFragment() instanceof LocalBookFragment);
        shelf.pause().stop().destroy(); // closed: the screen's own searches, ending later, lay out no rows in the next test
    }

    /** A found book's menu popup, made as the import screen makes it, takes a width given before it shows (it threw). */
    @Test
    public void itemMenuTakesAWidthGivenBeforeItShows() {
        Context app = RuntimeEnvironment.getApplication();
        com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow menu = new com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow(
                null, com.torbedor.iReader.tools.Util.dipToPixel2(app, 120), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setPopWidth(160);
        assertEquals(com.torbedor.iReader.tools.Util.dipToPixel(app, 160), menu.getWidth());
    }

    private ActivityController<ActivityBookShelf> openImportScreen() throws Exception {
        ActivityController<ActivityBookShelf> shelf = openShelfTab();
        ActivityBookShelf main = shelf.get();
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        Thread.sleep(600); // no double tap
        menu.findViewById(R.id.bookshelf_menu_local).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isShowing());
        assertTrue(main.getCoverFragmentManager().getTopFragment() instanceof LocalBookFragment);
        return shelf;
    }

    private ActivityController<ActivityBookShelf> openShelfTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated"); // the phone's storage, all-files access allowed
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(92, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal storage", Process.myUserHandle(), "mounted").setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ActivityBookShelf> shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        ActivityBookShelf main = shelf.get();
        ShadowLooper.idleMainLooper();
        ArrayList<View> tab = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(tab, "bookshelf_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tab.get(0).performClick();
        ShadowLooper.idleMainLooper();
        return shelf;
    }

    private static File book(File dir, String name) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("第一章 " + name + "\n正文。").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static ArrayList<BookFile> browse(File dir) {
        final ArrayList<BookFile> result = new ArrayList<BookFile>();
        new FileLocalSearchTask(dir.getPath(), BookFileFilter.EXTENDED_BOOK_EXTENSIONS, new FileLocalSearchTask.Callback() {
            public void onResult(ArrayList<BookFile> items, boolean succeed) {
                for (BookFile f : items) {
                    if (f.file != null) { // not an initial-letter header
                        result.add(f);
                    }
                }
            }

            public void onItemFound(BookFile mf, int itemCount) {
            }

            public void onStateChanged(boolean show) {
            }
        }).run();
        return result;
    }

    private static int importBooks(ArrayList<BookFile> files, boolean all, boolean localStore) throws Exception {
        final int[] count = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        LocalFileHelper.getInstance().scanBooks(files, new LocalFileHelper.ScanListener() {
            public void onStart() {
            }

            public void onFinished(ArrayList<BookFile> items, int result) {
                count[0] = result;
                done.countDown();
            }

            public void onItemFound(BookFile item) {
            }
        }, all, localStore);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return count[0];
    }
}
