package com.torbedor.iReader.cloud3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.core.DeleteCallback;
import server.LoopbackServer;

/** Cloud backup and restore of a book's bookmarks: the app's own backup task uploads them, its restore task brings them back. */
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
    public void cloudBookCoverIsFetchedFromTheServer() throws Exception { // as the cloud shelf's rows load it
        File covers = new File(dir.getRoot(), "server/covers");
        covers.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(covers, "4242.jpg"))) {
            android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicReference<android.graphics.Bitmap> got = new AtomicReference<>();
        com.torbedor.iReader.cache.VolleyLoader.getInstance().get(com.torbedor.iReader.app.URL.appendURLParam(com.torbedor.iReader.app.URL.URL_COVER_DOWNLOAD + 4242),
                com.torbedor.iReader.app.PATH.getCoverDir() + "Cover test.jpg", new com.torbedor.iReader.cache.ImageListener() {
                    public void onErrorResponse(com.torbedor.iReader.cache.base.ErrorVolley error) {
                    }

                    public void onResponse(com.torbedor.iReader.cache.ImageContainer response, boolean isImmediate) {
                        got.set(response.mBitmap);
                    }
                });
        for (int i = 0; i < 100 && got.get() == null; i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals(30, got.get().getWidth());
    }

    @Test
    public void bookmarkBackedUpIsRestoredAfterItWasLostLocally() throws Exception {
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
}
