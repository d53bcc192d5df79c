package com.torbedor.iReader.cloud3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.CloudLauncher;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.SignedInPupil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.cloud3.ui.CloudBookAdapter;
import com.torbedor.iReader.cloud3.ui.CloudDownloadAdapter;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.read.edu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.core.CloudShelfBook;
import app.core.BookShelfManager;
import app.core.NoteBook;
import app.core.DeleteCallback;
import app.core.ListCallback;
import server.LoopbackServer;

/** The cloud shelf: a book's bookmarks are backed up to the server, listed in the cloud and restored; the shelf opens with its search closed. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class CloudNotesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;
    private long bookRow;

    @Before
    public void bookOnShelfAndServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        Account.getInstance().updateUser("pupil", "1");
        PATH.init();
        DBAdapter.getInstance().open();
        File file = new File(PATH.getBookDir(), "12345-" + System.nanoTime() + ".zyepub"); // a path no earlier run holds
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        BookItem book = new BookItem(file.getPath());
        book.mBookID = 12345;
        book.mType = 24;
        book.mName = "Tales";
        DBAdapter.getInstance().deleteBookByBookId(12345); // left by an earlier test
        bookRow = DBAdapter.getInstance().insertBook(book);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void withAutoSyncOffNothingIsSentAndAnUnknownBookRestoresAsAnError() throws Exception {
        addMark("p1");
        ConfigMgr.getInstance().getReadConfig().changeAutoCloud(false);
        try {
            CloudSyncManager.getInstance().backupBook(bookRow, "phone");
            Thread.sleep(1000);
            assertFalse(new File(dir.getRoot(), "store/cloud/pupil").exists());
        } finally {
            ConfigMgr.getInstance().getReadConfig().changeAutoCloud(true);
        }
        assertEquals(0, restore()); // the server holds nothing for this book
    }

    @Test
    public void backedUpBookIsListedWithItsNotesAndDeletedFromTheCloud() throws Exception {
        addMark("p1");
        backUp();
        List<?> books = (List<?>) cloudBooks();
        assertEquals(12345, ((CloudShelfBook) books.get(0)).bookId);
        assertTrue(((CloudShelfBook) books.get(0)).updateTime > 0); // the backup time the shelf row shows
        BookShelfManager.getInstance().init(); // the cloud shelf keeps the list, named as backed up
        BookShelfManager.getInstance().saveBooks((List<CloudShelfBook>) books);
        CloudShelfBook kept = BookShelfManager.getInstance().searchBooks("Tales").get(0);
        assertEquals("Tales", kept.getBookName());
        assertEquals(PATH.getBookDir() + "Tales.txt", kept.getFilePath()); // with the file type the list gives (the server holds no file of it)

        final BlockingQueue<Object> notes = new ArrayBlockingQueue<Object>(1);
        CloudSyncManager.getInstance().fetchNotebookList(new DeleteCallback() {
            public void onSuccess(ArrayList list) {
                notes.add(list);
            }

            public void onError(int errorCode) {
                notes.add(errorCode);
            }
        });
        NoteBook noteBook = (NoteBook) ((List<?>) await(notes)).get(0);
        assertEquals("12345", noteBook.bookId);
        assertEquals(1, noteBook.markNum);
        CloudBookAdapter rows = new CloudBookAdapter(IreaderApplication.getInstance()); // the cloud notes screen's rows
        rows.setData(new ArrayList<NoteBook>(Collections.singletonList(noteBook)));
        List<NoteBook> tapped = new ArrayList<>();
        rows.setIClickItem(tapped::add);
        View row = rows.getView(0, null, new FrameLayout(IreaderApplication.getInstance()));
        ((View) row.findViewById(R.id.cloudNoteName).getParent()).performClick(); // a tap on the book's row
        assertEquals("12345", tapped.get(0).bookId);

        final BlockingQueue<Integer> deleted = new ArrayBlockingQueue<Integer>(1);
        new BookDeleteTask("12345", "0").delete((event, ids, tag) -> deleted.add(event));
        assertEquals(5, (int) await(deleted));
        assertEquals("null", String.valueOf(cloudBooks())); // the cloud shelf is empty again
    }

    @Test
    public void packBookOpenedFromTheCloudShelfKeepsItsRowUnderItsServerId() throws Exception {
        BookShelfManager.getInstance().init();
        CloudShelfBook book = new CloudShelfBook(); // a cloud shelf row under an old id, read as an EPUB
        book.bookId = 111;
        book.setBookName("Pack Tales");
        book.setFilePath(PATH.getBookDir() + "Pack Tales.epub");
        book.updateTime = System.currentTimeMillis();
        BookShelfManager.getInstance().saveBooks(new ArrayList<CloudShelfBook>(Collections.singletonList(book)));
        String info = new JSONObject().put("bookid", "222").put("name", "Pack Tales").put("type", 24).put("suffix", "zyepub")
                .put("downloadUrl", server.host() + "/r/download?bid=222").put("updatetime", "2026-01-02 03:04:05")
                .put("bookCatalog", new JSONObject().put("downloadType", 1).put("bookType", 1)).toString();
        // the server's detail answer for the book the user opens: a pack book under its server id
        new BookDetailListener(book, new Handler(Looper.getMainLooper()), null, null)
                .onHttpEvent(null, 5, new JSONObject().put("res", new JSONObject().put("bookInfo", info)).toString());
        List<CloudShelfBook> rows = BookShelfManager.getInstance().searchBooks("Pack Tales");
        assertEquals(1, rows.size()); // the old row is gone, the new one is there
        assertEquals(222, rows.get(0).bookId);
    }

    @Test
    public void listedEpubWhoseFileIsAlreadyInTheBookFolderIsThatFile() throws Exception {
        File epub = new File(PATH.getBookDir() + "Fables.epub");
        epub.getParentFile().mkdirs();
        Files.write(epub.toPath(), "an epub".getBytes("UTF-8"));
        try {
            CloudShelfBook book = CloudUtil.parseBookList(new org.json.JSONArray().put(new JSONObject().put("bookid", 333)
                    .put("name", "Fables").put("suffix", "epub").put("type", 1).put("ctime", "2026-01-02 03:04:05"))).get(0);
            assertEquals(epub.getPath(), book.getFilePath()); // not a serialized copy under zyepub/333/
        } finally {
            epub.delete();
        }
    }

    @Test
    public void listeningRecordsOfTheAccountAreListed() throws Exception {
        server.addRecord("pupil", 7, "Sea Songs", "Ann Lee");
        server.addRecord("someone", 8, "Other", "B");
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        CloudSyncManager.getInstance().fetchAlbumList(callback(got), 0);
        List<?> albums = (List<?>) await(got);
        assertEquals(1, albums.size());
        assertEquals("Sea Songs", ((CloudAlbum) albums.get(0)).getBookName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the toolbar's Search measures as on the phone
    public void cloudShelfOpensWithItsSearchClosedAndOneBackLeaves() throws Exception {
        SignedInPupil.signIn(server, "13900000003", "pw3", "pupil3", "Yu");
        SignedInPupil.session("s1");
        try {
            addMark("p1"); // another phone read the store EPUB and backed it up; this phone holds neither
            new File(dir.getRoot(), "books").mkdirs();
            Files.write(new File(dir.getRoot(), "books/12345.epub").toPath(), new byte[] {'P', 'K', 3, 4});
            backUp();
            DBAdapter.getInstance().deleteBook(bookRow);
            Ebk3DownloadManager.getInstance().initTaskMap(); // as the start-up does
            Activity me = Robolectric.buildActivity(Activity.class).setup().get();
            CloudLauncher.openCloudShelf(me); // Me, Cloud shelf
            Activity shelf = Robolectric.buildActivity(ActivityContainer.class, shadowOf(me).getNextStartedActivity()).setup().get();
            assertFalse(shelf.findViewById(R.id.search_layout).isShown());
            CloudShelfBook notShelved = new CloudShelfBook(); // a cloud book not on the phone's shelf: its row offers "Add to bookshelf"
            notShelved.bookId = 777;
            notShelved.updateTime = System.currentTimeMillis();
            CloudDownloadAdapter rows = new CloudDownloadAdapter(shelf); // the shelf's book rows
            rows.setData(new ArrayList<CloudShelfBook>(Collections.singletonList(notShelved)));
            View row = rows.getView(0, null, new FrameLayout(shelf));
            row.measure(View.MeasureSpec.makeMeasureSpec(shelf.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY), 0);
            assertEquals(1, ((TextView) row.findViewById(R.id.cloudBookTime)).getLineCount()); // the date reads on one line
            start.ProgramStart.touch(shelf.findViewById(R.id.menu_cloud_search_id)); // the user opens the search
            assertTrue(shelf.findViewById(R.id.search_layout).isShown());
            shelf.onBackPressed(); // closes the search the user opened
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(shelf.findViewById(R.id.search_layout).isShown());
            assertFalse(shelf.isFinishing());
            drawUntil(shelf, () -> shelf.findViewById(R.id.cloudBookStatus) != null && shelf.findViewById(R.id.cloudBookStatus).isShown())
                    .performClick(); // the listed book's row: "Add to bookshelf"
            drawUntil(shelf, () -> DBAdapter.getInstance().queryBookID(12345) != null && DBAdapter.getInstance().queryBookID(12345).mDownStatus == 0);
            assertEquals(PATH.getBookDir() + "Tales.epub", DBAdapter.getInstance().queryBookID(12345).mFile); // read as an EPUB (type 5), its notes kept under its book id
            shelf.onBackPressed();
            assertTrue(shelf.isFinishing());
        } finally {
            SignedInPupil.session(null);
        }
    }

    /** Lets the shelf run and draw its frames (the loading arc hands the list on when full) until done; returns its action button. */
    private static TextView drawUntil(Activity shelf, java.util.function.BooleanSupplier done) throws InterruptedException {
        View screen = shelf.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            screen.draw(new Canvas(frame));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return shelf.findViewById(R.id.cloudBookStatus);
    }

    /** Backs up the shelf's book and waits until the server holds it. */
    private void backUp() throws Exception {
        ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud = true;
        // the app's own device sign-in (start-up, answered by the server) may replace the test's user
        // while the test runs: the backup is looked for under the user the app holds now
        File stored = null;
        for (int i = 0; i < 1500 && (stored == null || !stored.exists()); i++) {
            if (i % 100 == 0) {
                CloudSyncManager.getInstance().backupBook(bookRow, "phone");
            }
            ShadowLooper.idleMainLooper(); // the version answer is handed on through the main thread
            Thread.sleep(20);
            stored = new File(dir.getRoot(), "store/cloud/" + Account.getInstance().getUserName() + "/12345.json");
        }
        assertTrue("backed up " + java.util.Arrays.toString(new File(dir.getRoot(), "store/cloud").list()), stored.exists());
    }

    private Object cloudBooks() throws Exception {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        CloudSyncManager.getInstance().fetchBookList(callback(got), 0);
        Object list = await(got);
        return list == NOTHING ? null : list;
    }

    private static <T> T await(BlockingQueue<T> got) throws InterruptedException {
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return got.poll();
    }

    private static final Object NOTHING = new Object();

    private static ListCallback callback(final BlockingQueue<Object> got) {
        return new ListCallback() {
            public void onError(String errorMsg) {
                got.add("error " + errorMsg);
            }

            public void onSuccess(int category, List data, int minseq, int total) {
                got.add(data == null ? NOTHING : data);
            }
        };
    }

    private long addMark(String position) {
        BookMark mark = new BookMark();
        mark.mBookID = bookRow;
        mark.mPositon = position;
        mark.mSummary = "a line";
        mark.mDate = System.currentTimeMillis();
        return DBAdapter.getInstance().insertBookMark(mark);
    }

    private Object restore() throws Exception {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        CloudSyncManager.getInstance().restoreBook(null, bookRow, new DeleteCallback() {
            public void onSuccess(ArrayList list) {
                got.add(list);
            }

            public void onError(int errorCode) {
                got.add(errorCode);
            }
        });
        return got.poll(10, TimeUnit.SECONDS);
    }
}
