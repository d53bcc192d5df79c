package com.torbedor.iReader.cloud3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.read.edu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.core.DeleteCallback;
import server.LoopbackServer;

/** Cloud backup and restore of a book's bookmarks: the app's own backup task uploads them, the cloud notes screen lists the book with its cover, its restore task brings them back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class CloudBackupOverServerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(dir.newFolder("server"));
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void cloudNotesScreenShowsTheBackedUpBookWithItsCoverFromTheServer() throws Exception {
        backedUpBook();
        File covers = new File(dir.getRoot(), "server/covers");
        covers.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(covers, "4711.jpg"))) {
            android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        ActivityMyCloudNoteList screen = Robolectric.buildActivity(ActivityMyCloudNoteList.class).setup().get(); // as CloudLauncher starts it
        ListView list = (ListView) screen.findViewById(R.id.cloudNoteBookList);
        RoundedView cover = null;
        for (int i = 0; i < 250 && (cover == null || cover.getCoverBitmap() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the screen asks 800 ms after it opens
            Thread.sleep(20);
            cover = list.getChildCount() == 0 ? null : (RoundedView) list.getChildAt(0).findViewById(R.id.cloudNoteBookCover);
        }
        assertEquals("Story", ((TextView) list.getChildAt(0).findViewById(R.id.cloudNoteName)).getText().toString());
        assertEquals(30, cover.getCoverBitmap().getWidth()); // the server's cover, in the book's row
    }

    @Test
    public void bookmarkBackedUpIsRestoredAfterItWasLostLocally() throws Exception {
        long id = backedUpBook();
        DBAdapter db = DBAdapter.getInstance();
        db.deleteBookMarkByBookId(id);
        assertTrue(db.queryBookMarksA(id).isEmpty());

        final AtomicReference<Object> got = new AtomicReference<>();
        CloudSyncManager.getInstance().restoreBook(null, id, new DeleteCallback() {
            @Override
            public void onSuccess(ArrayList list) {
                got.set(list);
            }

            @Override
            public void onError(int errorCode) {
                got.set(errorCode);
            }
        });
        for (int i = 0; i < 500 && got.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("restore answered " + got.get(), got.get() instanceof ArrayList);
        ArrayList<BookMark> back = db.queryBookMarksA(id);
        assertEquals(1, back.size());
        assertEquals("the old mill", back.get(0).mSummary);
        assertEquals("chap2-para5", back.get(0).mPositon);
    }

    @Test
    public void bookmarkDeletedInTheFirstOfTwoBooksIsDeletedInTheCloudByTheirBackup() throws Exception {
        long story = backedUpBook();
        DBAdapter db = DBAdapter.getInstance();
        File file = dir.newFile("tale.epub");
        Files.write(file.toPath(), "another book".getBytes("UTF-8"));
        BookItem book = new BookItem(file.getPath());
        book.mType = 9;
        book.mBookID = 4712;
        book.mName = "Tale";
        long tale = db.insertBook(book);
        BookMark mark = new BookMark();
        mark.mBookID = tale;
        mark.mPositon = "chap1-para1";
        mark.mDate = 2000L;
        db.insertBookMark(mark);
        // Story's bookmark is deleted on the phone; its deletion waits in the cache for the next backup
        db.deleteBookMarkByBookId(story);
        CloudSyncManager.getInstance().addToCache("4711", new ArrayList<>(Collections.singletonList("4711_chap2-para5")));

        new CloudBackupTask(new ArrayList<>(Arrays.asList(story, tale)), URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getUserType(), "phone").start();
        File taleStored = new File(dir.getRoot(), "server/store/cloud/pupil7/4712.json");
        for (int i = 0; i < 500 && !taleStored.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(taleStored.exists());
        String stored = new String(Files.readAllBytes(new File(dir.getRoot(), "server/store/cloud/pupil7/4711.json").toPath()), "UTF-8");
        assertTrue(stored, !stored.contains("chap2-para5"));
    }

    /** A book with one bookmark, backed up by the app's own backup task; answers its row id. */
    private long backedUpBook() throws Exception {
        File file = dir.newFile("story.epub");
        Files.write(file.toPath(), "a book".getBytes("UTF-8"));
        DBAdapter db = DBAdapter.getInstance();
        db.open();
        BookItem book = new BookItem(file.getPath());
        book.mType = 9;
        book.mBookID = 4711;
        book.mName = "Story";
        long id = db.insertBook(book);
        BookMark mark = new BookMark();
        mark.mBookID = id;
        mark.mPositon = "chap2-para5";
        mark.mSummary = "the old mill";
        mark.mPercent = 0.4f;
        mark.mDate = 1000L;
        db.insertBookMark(mark);
        ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud = true;
        Account.getInstance().updateUser("pupil7", "1");

        CloudSyncManager.getInstance().backupBook(id, "phone");
        File stored = new File(dir.getRoot(), "server/store/cloud");
        for (int i = 0; i < 500 && !stored.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return id;
    }
}
