package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.OebBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.read.edu.R;

import app.core.HttpProxyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Reading TXT, EPUB and HTML books opened from the bookshelf: the first page is laid out and drawn, a reopened book resumes where it was left, an unreadable one closes the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfOpenReadingTest {

    /** The device's storage is mounted and has room (the reader checks both before opening). */
    private static File bookDir() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDCARD.hasSdcard(false);
        ShadowStatFs.registerStats(SDCARD.getStorageDir(), 100000, 100000, 100000);
        return new File(PATH.getBookDir());
    }

    static File writeBook(String name) throws Exception {
        File book = new File(bookDir(), name);
        if (name.endsWith(".epub")) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(put(book, new byte[0])))) {
                zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
                zip.write("<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>".getBytes("UTF-8"));
                zip.putNextEntry(new ZipEntry("OEBPS/book.opf"));
                zip.write(("<package><metadata><dc:title>Sea Tales</dc:title><dc:creator>Ann Lee</dc:creator></metadata><manifest>"
                        + "<item id=\"c1\" href=\"c1.xhtml\"/><item id=\"c2\" href=\"c2.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>").getBytes("UTF-8"));
                for (int c = 1; c <= 2; c++) {
                    zip.putNextEntry(new ZipEntry("OEBPS/c" + c + ".xhtml"));
                    zip.write(("<html><body><h1>Voyage " + c + "</h1><p>The ship sailed on day " + c + ".</p></body></html>").getBytes("UTF-8"));
                }
            }
            return shelve(book, 5);
        }
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("第").append(c).append("章 开始\n");
            for (int p = 0; p < 40; p++) {
                text.append("Chapter ").append(c).append(" paragraph ").append(p).append(" with enough words to fill a line.\n");
            }
        }
        return shelve(put(book, text.toString().getBytes(Charset.forName("GBK"))), 1);
    }

    private static File put(File book, byte[] data) throws Exception {
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), data);
        return book;
    }

    /** The shelf's import puts the file in the database this way (LocalBookImporter). */
    private static File shelve(File book, int type) {
        BookItem item = new BookItem(book.getPath());
        item.mType = type;
        item.mBookSrc = 4;
        item.mReadTime = System.currentTimeMillis();
        item.mClass = "书架";
        DBAdapter.getInstance().open();
        BookItem left = DBAdapter.getInstance().queryBook(book.getPath()); // a row (and its place) an earlier test left
        if (left != null) {
            DBAdapter.getInstance().deleteBook(left.mID);
        }
        DBAdapter.getInstance().insertBook(item);
        return book;
    }

    /** The intent BookShelfFragment.openBookByType sends for a TXT book. */
    static ActivityController<Activity_BookBrowser_TXT> openFromShelf(File book) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", book.getPath());
        // The started reader is the top of the app's task, as Android reports it (APP.isTopActivity).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityController<Activity_BookBrowser_TXT> controller = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup();
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
        return controller;
    }

    @Test
    public void txtFromShelfShowsItsFirstPage() throws Exception {
        File book = writeBook("shelf.txt");
        Activity_BookBrowser_TXT activity = openFromShelf(book).get();
        assertFalse(activity.isFinishing());
        BookBrowserFragment reader = activity.bookBrowserFragment;
        assertNotNull(reader.layoutCore);
        assertTrue(reader.layoutCore.isBookOpened());
        assertEquals(3, reader.layoutCore.getCatalogCount());
        assertEquals(0, reader.layoutCore.getChapIndexCur());
        assertTrue(reader.layoutCore.getPositionContent(), reader.layoutCore.getPositionContent().startsWith("第1章"));

        Bitmap page = Bitmap.createBitmap(reader.layoutCore.getSurfaceWidth(), reader.layoutCore.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
        reader.layoutCore.drawPage(new Canvas(page));
        int background = page.getPixel(0, 0), drawn = 0;
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                drawn += page.getPixel(x, y) != background ? 1 : 0;
            }
        }
        assertTrue("text pixels: " + drawn, drawn > 100);
    }

    @Test
    public void reopenedBookResumesAtThePageLeft() throws Exception {
        File book = writeBook("resume.txt");
        ActivityController<Activity_BookBrowser_TXT> first = openFromShelf(book);
        BookBrowserFragment reader = first.get().bookBrowserFragment;
        reader.book.nextPage(reader.layoutCore.getSurfaceWidth(), reader.layoutCore.getSurfaceHeight());
        reader.book.nextPage(reader.layoutCore.getSurfaceWidth(), reader.layoutCore.getSurfaceHeight());
        String left = reader.layoutCore.getPosition();
        first.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        assertEquals(left, DBAdapter.getInstance().queryBook(book.getPath()).mReadPosition);
        BookBrowserFragment again = openFromShelf(book).get().bookBrowserFragment;
        assertTrue(again.layoutCore.getPageIndexCur() > 0);
        assertTrue(again.layoutCore.isPositionInCurPage(left));
    }

    /** A reading place kept in the cloud further on than the book's own: the reopened reader offers it, and OK goes there. */
    @Test
    @Config(instrumentedPackages = "server")
    public void cloudPlaceFurtherOnIsOfferedAndOkGoesThere() throws Exception {
        File data = Files.createTempDirectory("srv").toFile();
        server.LoopbackServer srv = server.LoopbackServer.start(data);
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, srv.host()).commit();
        ServerEnvConfig.applyConfig();
        ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud = true;
        Account.getInstance().updateUser("pupil7", "1");
        File book = writeBook("cloud.epub");
        BookItem item = DBAdapter.getInstance().queryBook(book.getPath());
        item.mBookID = 4712;
        DBAdapter.getInstance().updateBook(item);
        File stored = new File(data, "store/cloud/pupil7/4712.json"); // as the app's backup left it: chapter 2 on a tablet
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), ("{\"bookbase\":{\"name\":\"Sea Tales\",\"type\":5,\"readpostion\":\"1,0\",\"readpercent\":0.5,"
                + "\"bookid\":\"4712\",\"updatetime\":" + System.currentTimeMillis() + ",\"deviceName\":\"tablet\"}}").getBytes("UTF-8"));

        BookBrowserFragment reader = openFromShelf(book).get().bookBrowserFragment;
        android.app.Dialog asked = null;
        for (int i = 0; i < 300 && asked == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        srv.stop();
        assertTrue(asked instanceof androidx.appcompat.app.AlertDialog && asked.isShowing());
        ((androidx.appcompat.app.AlertDialog) asked).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, reader.layoutCore.getChapIndexCur());
    }

    @Test
    public void epubFromShelfOpensWithItsTitleAndChapters() throws Exception {
        File book = writeBook("sea.epub");
        BookItem row = DBAdapter.getInstance().queryBook(book.getPath());
        row.mBookID = 4321; // a server book downloaded onto the shelf keeps its id (the engine reports none)
        DBAdapter.getInstance().updateBook(row);
        BookBrowserFragment reader = openFromShelf(book).get().bookBrowserFragment;
        assertTrue(reader.book instanceof OebBook);
        assertTrue(reader.layoutCore.isBookOpened());
        assertEquals(2, reader.book.getChapterList(true).size());
        assertEquals("Voyage 2", reader.book.getChapterList(true).get(1).mName);
        assertTrue(reader.layoutCore.getPositionContent().startsWith("Voyage 1\nThe ship sailed on day 1."));
        assertEquals("Sea Tales", DBAdapter.getInstance().queryBook(book.getPath()).mName);
        assertEquals(4321, DBAdapter.getInstance().queryBook(book.getPath()).mBookID);
    }

    @Test
    public void htmlFromShelfShowsItsPageInTheHtmlReader() throws Exception {
        File page = shelve(put(new File(bookDir(), "garden.html"), "<html><body><p>Tomatoes need sun.</p></body></html>".getBytes("UTF-8")), 4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_HTML.class);
        intent.putExtra("FilePath", page.getPath());
        Activity_BookBrowser_HTML activity = Robolectric.buildActivity(Activity_BookBrowser_HTML.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // The page loads from the local proxy, which serves the file's text.
        String url = shadowOf((WebView) activity.findViewById(R.id.bookview)).getLastLoadedUrl();
        assertEquals(HttpProxyManager.getInstance().getHttpAddr() + "/garden.html", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Tomatoes need sun."));
        }
        // A page followed by a link is where the book reopens after Back.
        WebView web = activity.findViewById(R.id.bookview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HttpProxyManager.getInstance().getHttpAddr() + "/beans.html");
        // Back ends the reader with finish (the reader here is its task's root, which Back would only move back).
        activity.finish();
        activity = Robolectric.buildActivity(Activity_BookBrowser_HTML.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(HttpProxyManager.getInstance().getHttpAddr() + "/beans.html",
                shadowOf((WebView) activity.findViewById(R.id.bookview)).getLastLoadedUrl());
    }

    /** The HTML reader's menu night button turns night on; the page lies under the night shadow layer. */
    @Test
    public void htmlNightButtonTurnsNightOn() throws Exception {
        Activity_BookBrowser_HTML activity = openHtmlMenu("night.html");
        ArrayList<View> night = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(night, "night_mode_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        boolean wasNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        night.get(0).performClick();
        assertEquals(!wasNight, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        night.get(0).performClick();
    }

    /**
     * The HTML menu's brightness item opens the reader's brightness window, whose bar ends show their pictures;
     * its System button switches system brightness.
     */
    @Test
    public void htmlBrightnessItemOpensTheBrightnessWindow() throws Exception {
        Activity_BookBrowser_HTML activity = openHtmlMenu("bright.html");
        clickMenuItem(activity, "亮度");
        Line_SeekBar bar = activity.findViewById(R.id.read_bright_adjust_group_id);
        assertNotNull(bar.getLeftView().getBackground());
        assertEquals(activity.getDrawable(R.drawable.icon_adjust_bright_small).getConstantState(), bar.getLeftView().getBackground().getConstantState());
        assertEquals(activity.getDrawable(R.drawable.icon_adjust_bright_large).getConstantState(), bar.getRightView().getBackground().getConstantState());
        boolean wasAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
        activity.findViewById(R.id.system_tv).performClick();
        assertEquals(!wasAuto, ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
    }

    /** Dragging the brightness bar's thumb holds page swiping only while the finger is down. */
    @Test
    public void brightnessBarDragLetsPagesSwipeAgain() throws Exception {
        Activity_BookBrowser_HTML activity = openHtmlMenu("drag.html");
        clickMenuItem(activity, "亮度");
        View thumbBar = ((Line_SeekBar) activity.findViewById(R.id.read_bright_adjust_group_id)).findViewById(R.id.ID__plugin_ctrl_skbProgress);
        int[] at = new int[2];
        thumbBar.getLocationInWindow(at);
        float y = at[1] + thumbBar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = thumbBar.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + thumbBar.getWidth() / 4f, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + thumbBar.getWidth() / 2f, y, 0));
        assertFalse(APP.getEnableScrollToLeft()); // held while the thumb is dragged
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + thumbBar.getWidth() / 2f, y, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(APP.getEnableScrollToLeft() && APP.getEnableScrollToRigh());
    }

    /** The HTML menu's zoom item opens a zoom row whose two-finger switch is in reach and turns page zoom on or off. */
    @Test
    public void htmlZoomItemOpensAZoomRowInReach() throws Exception {
        Activity_BookBrowser_HTML activity = openHtmlMenu("zoom.html");
        clickMenuItem(activity, "缩放");
        View twoFinger = activity.findViewById(R.id.zoom_two_finger);
        assertTrue(twoFinger.getHeight() > 0 && activity.findViewById(R.id.zoom_out).getHeight() < 100);
        boolean wasZoom = ConfigMgr.getInstance().getReadConfig().mEnableChmZoom;
        twoFinger.performClick();
        assertEquals(!wasZoom, ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
        twoFinger.performClick();
    }

    private Activity_BookBrowser_HTML openHtmlMenu(String name) throws Exception {
        DeviceInfor.DisplayWidth(); // the screen metrics the app's start reads
        File page = shelve(put(new File(bookDir(), name), "<html><body><p>Owls hunt.</p></body></html>".getBytes("UTF-8")), 4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_HTML.class).putExtra("FilePath", page.getPath());
        Activity_BookBrowser_HTML activity = Robolectric.buildActivity(Activity_BookBrowser_HTML.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = activity.findViewById(R.id.bookview);
        assertEquals(R.id.brower_html_id, ((View) web.getParent()).getId());
        // A phone's WebView fills its frame; Robolectric leaves out the engine that sizes it.
        for (String edge : new String[]{"mRight", "mBottom"}) {
            Field f = View.class.getDeclaredField(edge);
            f.setAccessible(true);
            f.setInt(web, 300);
        }
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 150, 0)); // the page's centre opens the menu
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static void clickMenuItem(Activity_BookBrowser_HTML activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void unreadableBookClosesTheReader() throws Exception {
        File broken = shelve(put(new File(bookDir(), "broken.epub"), "not a zip".getBytes("UTF-8")), 5);
        Activity_BookBrowser_TXT activity = openFromShelf(broken).get();
        assertTrue(activity.isFinishing());
        assertFalse(activity.bookBrowserFragment.layoutCore.isBookOpened());
    }
}
