package com.torbedor.iReader.cartoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torbedor.iReader.account.SignedInPupil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonGridView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.read.edu.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.DrmPaths;
import server.LoopbackServer;

/** Comics: a chapter file opens in the comic reader, its pages show, and the reader turns to the next and back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class CartoonReadingTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static void writeChapter(String bookId, int chap, int pages) throws Exception {
        writeChapter(bookId, chap, pages, "");
    }

    /** drm: "" for an unprotected chapter, ",\"drm\":1" for a protected one. */
    static void writeChapter(String bookId, int chap, int pages, String drm) throws Exception {
        writeChapter(bookId, chap, pages, drm, 80);
    }

    static void writeChapter(String bookId, int chap, int pages, String drm, int height) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= pages; i++) {
            list.append(i > 1 ? "," : "").append("{\"index\":").append(i)
                    .append(",\"type\":\"png\",\"url\":\"p").append(i).append("\",\"width\":60,\"height\":" + height + "}");
        }
        String header = "{\"bookID\":\"" + bookId + "\",\"bookName\":\"Cats\",\"chapID\":" + chap
                + ",\"chapName\":\"Chapter " + chap + "\",\"readType\":0" + drm + ",\"pageList\":[" + list + "]}";
        File file = new File(PATH.getPaintPath(bookId, String.valueOf(chap)));
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("header.json"));
            zip.write(header.getBytes("UTF-8"));
            for (int i = 1; i <= pages; i++) {
                Bitmap bm = Bitmap.createBitmap(60, height, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < height; y++) // red: chapter, green: the picture's 1000-px band, blue: page
                    for (int x = 0; x < 60; x++) bm.setPixel(x, y, 0xff000000 | (chap << 16) | (y / 1000 * 0x40 << 8) | i);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, png);
                zip.putNextEntry(new ZipEntry(String.valueOf(i)));
                zip.write(png.toByteArray());
            }
        }
        File token = new File(DrmPaths.getDrmPartPath(Integer.parseInt(bookId), chap));
        token.delete();
        if (!drm.isEmpty()) { // a made-up token: the stand-in cannot check it and refuses it
            token.getParentFile().mkdirs();
            token.createNewFile();
        }
    }

    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits while the reader's own threads load, until the pager (once it has pages) shows a picture on its current page. */
    static Bitmap shown(CartoonViewPager pager) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle(1);
            CartoonPageView view = pager.getAdapter() == null ? null : ((CartoonPagerAdaper) pager.getAdapter()).getCurrentPageView(pager);
            if (view != null && view.getPageBitmap() != null) {
                idle(20);
                return view.getPageBitmap();
            }
        }
        return null;
    }

    @Test
    public void chapterOpensPagesShowAndTurn() throws Exception {
        writeChapter("1001", 1, 2);
        writeChapter("1001", 2, 2);
        Application app = RuntimeEnvironment.getApplication();
        // a server that holds no chapter of this book: the reader's asks for chapter 3 are answered at once
        LoopbackServer server = LoopbackServer.start(dir.getRoot());
        app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        com.vellelor.iReader.ui.activity.WelcomeDialogHelper.recordNetWarnAllowed(); // the agreement was answered at an earlier start: online
        // the phone reports the reader as the top activity of the app's task
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ActivityCartoon.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        // the shelf (any screen) asks the comic reader to open the book at chapter 1, page 1
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(shelf);
        CartoonUtil.openCartoonDefault(1001, 1, 1);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        ActivityController<ActivityCartoon> c = Robolectric.buildActivity(ActivityCartoon.class, intent).setup();
        CartoonViewPager pager = c.get().findViewById(R.id.cartoon_content_vp);

        assertEquals(0x010001, shown(pager).getPixel(5, 5) & 0xffffff);
        // online, a chapter read from its downloaded file: the info bar says so and claims no lost network
        String tip = String.valueOf(((android.widget.TextView) c.get().findViewById(R.id.cartoon_bottom_info_network_tv)).getText());
        assertTrue(CartoonUtil.getNetworkType() + "/" + tip, !app.getString(R.string.cartoon_net_invalid).equals(CartoonUtil.getNetworkType()) && tip.equals(app.getString(R.string.chapter_read_offline)));
        assertTrue(tip, !tip.toLowerCase().contains(app.getString(R.string.cartoon_net_invalid)));
        // the page's image fills the page (gestures on: the view draws the bitmap itself)
        assertEquals(pager.getHeight(), ((CartoonPagerAdaper) pager.getAdapter()).getCurrentPageView(pager).getCartoonImageView().getHeight());
        pager.nextPage();
        assertEquals(0x010002, shown(pager).getPixel(5, 5) & 0xffffff);
        // past the chapter's last page the next chapter is read from its own file
        pager.nextPage();
        assertEquals(0x020001, shown(pager).getPixel(5, 5) & 0xffffff);
        pager.prevPage();
        assertEquals(0x010002, shown(pager).getPixel(5, 5) & 0xffffff);

        pager.nextPage();
        shown(pager);
        // a protected chapter 3, not loaded yet: the menu's Next chapter opens it, and its page is
        // refused with the reader's page load error (not a jump back to chapter 1)
        writeChapter("1001", 3, 1, ",\"drm\":1");
        ShadowToast.reset();
        APP.sendMessage(910021, 910023); // the page's tap in the middle: the menu opens
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ArrayList<View> next = new ArrayList<>();
        c.get().getWindow().getDecorView().findViewsWithText(next, "next_chapter_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        next.get(0).performClick();
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            idle(1);
        }
        android.widget.Toast toast = ShadowToast.getLatestToast(); // the app's toast view holds its text first
        assertEquals(app.getString(R.string.chapter_page_load_error),
                String.valueOf(((android.widget.TextView) ((android.view.ViewGroup) toast.getView()).getChildAt(0)).getText()));
        assertEquals(3, ((CartoonPagerAdaper) pager.getAdapter()).get(pager.getCurrentItem()).chapter.chapterId);

        c.pause();
        BookItem book = DBAdapter.getInstance().queryBookID(1001);
        int[] position = CartoonUtil.parsePageSize(book.mReadPosition);
        assertEquals(3, position[0]);
        c.stop().destroy();
        server.stop();
        ServerEnvConfig.customHost = "";
    }

    @Test
    public void catalogueListsTheChaptersOnceAndOpensOne() throws Exception {
        for (int chap = 1; chap <= 2; chap++) { // read before, and held by the server
            writeChapter("1001", chap, 2);
            File held = new File(dir.getRoot(), "books/1001/" + chap + ".zip");
            held.getParentFile().mkdirs();
            java.nio.file.Files.copy(new File(PATH.getPaintPath("1001", String.valueOf(chap))).toPath(), held.toPath());
        }
        java.nio.file.Files.write(new File(PATH.getPaintListPath("1001")).toPath(), ("{\"attr\":{\"bookId\":\"1001\",\"bookName\":\"Cats\","
                + "\"totalcp\":2,\"author\":\"\",\"cs\":\"0\",\"version\":2},\"freecp\":[1],\"chapters\":[{\"id\":1,\"chapterName\":\"Chapter 1\"},"
                + "{\"id\":2,\"chapterName\":\"Chapter 2\"}]}").getBytes("UTF-8"));
        LoopbackServer server = LoopbackServer.start(dir.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            com.torbedor.iReader.DB.SPHelper.getInstance().setBoolean("key_danmu_switch", true); // the menu then holds the danmu edit row too
            CartoonUtil.openCartoonDefault(1001, 1, 1);
            ActivityController<ActivityCartoon> c = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup();
            ActivityCartoon reader = c.get();
            CartoonViewPager pager = reader.findViewById(R.id.cartoon_content_vp);
            shown(pager);
            // a tap opens the menu; its catalogue entry (laid out in the bottom row) opens the chapter
            // list, which lists each chapter once, and a chapter there opens the reader on it
            long t = android.os.SystemClock.uptimeMillis();
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ArrayList<View> found = new ArrayList<>();
            reader.getWindow().getDecorView().findViewsWithText(found, "catalogue_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertTrue(found.get(0).getWidth() > 0);
            View back = reader.findViewById(R.id.read_back); // the menu's back arrow, in its title bar, has room for a finger
            assertTrue(back.isShown() && back.getWidth() > 0 && back.getHeight() > 0);
            // the menu's lower part stands over the page: a finger on Night shades the page, a finger on the catalogue opens it
            ArrayList<View> night = new ArrayList<>();
            reader.getWindow().getDecorView().findViewsWithText(night, "night_mode_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            start.ProgramStart.touch(night.get(0));
            assertEquals(pager.getHeight(), reader.findViewById(R.id.layout_cartoon_browser).getHeight());
            start.ProgramStart.touch(found.get(0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            c.pause(); // the reader goes under the list, which the phone reports on top
            top.topActivity = new ComponentName(app, ActivityCartoonChapters.class);
            Activity chapters = Robolectric.buildActivity(ActivityCartoonChapters.class, shadowOf(reader).getNextStartedActivity()).setup().get();
            for (int i = 0; i < 300 && found.size() != 2; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                found.clear();
                chapters.getWindow().getDecorView().findViewsWithText(found, "Chapter ", View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals(2, found.size());
            ListView list = (ListView) found.get(1).getParent().getParent();
            // the free chapter 1 (freecp) shows the free mark, chapter 2 none
            assertEquals(R.drawable.chapter_free_onitem, shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.cartoon_chapter_id_image)).getDrawable()).getCreatedFromResId());
            assertTrue(R.drawable.chapter_free_onitem != shadowOf(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.cartoon_chapter_id_image)).getDrawable()).getCreatedFromResId());
            list.performItemClick(list.getChildAt(1), 1, 1);
            Intent opened = shadowOf(chapters).getNextStartedActivity();
            assertEquals(2, opened.getIntExtra("paintId", 0));
            // it goes to the reader under the list (CLEAR_TOP | SINGLE_TOP), not to a second one stacked on it
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            c.newIntent(opened).resume();
            assertEquals(0x020001, shown(pager).getPixel(5, 5) & 0xffffff);
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
            com.torbedor.iReader.DB.SPHelper.getInstance().setBoolean("key_danmu_switch", false);
        }
    }

    @Test
    public void settingsOpensItsPanelWhoseUpDownTurningShowsTheList() throws Exception {
        writeChapter("1001", 1, 2);
        LoopbackServer server = LoopbackServer.start(dir.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            CartoonUtil.openCartoonDefault(1001, 1, 1);
            ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            CartoonViewPager pager = reader.findViewById(R.id.cartoon_content_vp);
            shown(pager);
            long t = android.os.SystemClock.uptimeMillis(); // a tap in the middle opens the menu, a finger on its Settings the settings panel
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ArrayList<View> found = new ArrayList<>();
            reader.getWindow().getDecorView().findViewsWithText(found, "settings_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            start.ProgramStart.touch(found.get(0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // the panel's up-down turning is in reach of a finger, which reads the chapter as a list
            reader.getWindow().getDecorView().findViewsWithText(found, "up_down_paging/off", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertTrue(found.get(1).isShown() && found.get(1).getHeight() > 0);
            start.ProgramStart.touch(found.get(1));
            assertTrue(reader.findViewById(R.id.cartoon_content_lv).isShown() && !pager.isShown());
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    @Test
    public void fingerDragToTheSecondPageSaysNothingOfTheFirstChapter() throws Exception {
        writeChapter("1001", 1, 2);
        LoopbackServer server = LoopbackServer.start(dir.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            CartoonUtil.openCartoonDefault(1001, 1, 1);
            ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            CartoonViewPager pager = reader.findViewById(R.id.cartoon_content_vp);
            shown(pager);
            ShadowToast.reset();
            // a finger drags the first page from right to left: the second page, and no note that this is the first chapter
            drag(reader, pager);
            assertEquals(0x010002, shown(pager).getPixel(5, 5) & 0xffffff);
            assertNull(ShadowToast.getLatestToast());
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    /** The server alone holds the book's chapters 1 to chapters, those in free (a number a line) free and the rest charged; the app asks it, on Wi-Fi. */
    private LoopbackServer serverHolding(String book, int chapters, String free) throws Exception {
        for (int chap = 1; chap <= chapters; chap++) {
            writeChapter(book, chap, 1);
            File held = new File(dir.getRoot(), "books/" + book + "/" + chap + ".zip");
            held.getParentFile().mkdirs();
            java.nio.file.Files.move(new File(PATH.getPaintPath(book, String.valueOf(chap))).toPath(), held.toPath());
        }
        java.nio.file.Files.write(new File(dir.getRoot(), "books/" + book + "/free").toPath(), free.getBytes("UTF-8"));
        LoopbackServer server = LoopbackServer.start(dir.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo
                .newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        return server;
    }

    /** A finger drags the page from right to left. */
    static void drag(Activity reader, CartoonViewPager pager) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10f, y, 0));
        for (int i = 1; i <= 12; i++) {
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, pager.getWidth() - 10f - i * (pager.getWidth() - 50f) / 12, y, 0));
        }
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 40f, y, 0));
    }

    @Test
    public void fingerDragIntoAChargedChapterShowsItsBuyPageWithNoRing() throws Exception {
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("key_disable_start", "");
        LoopbackServer server = serverHolding("1005", 2, "1\n"); // held by the server only; 1 free, 2 charged (unpaid)
        Application app = RuntimeEnvironment.getApplication();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            CartoonUtil.openCartoonDefault(1005, 1, 1);
            ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            CartoonViewPager pager = reader.findViewById(R.id.cartoon_content_vp);
            shown(pager);
            drag(reader, pager); // from chapter 1's last page into chapter 2: its buy page, and no loading ring over it
            android.graphics.Canvas frame = new android.graphics.Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
            CartoonPageView slot = null;
            for (int i = 0; i < 300 && (i < 20 || !slot.isSaleVisible()); i++) { // frames drawn as the screen does: the pager settles
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                pager.getRootView().draw(frame);
                slot = ((CartoonPagerAdaper) pager.getAdapter()).getCurrentPageView(pager);
            }
            assertTrue(slot.isSaleVisible());
            assertTrue(!CartoonPageView.getProgressBar(slot).isShown());
            assertEquals("Cats", ((android.widget.TextView) reader.findViewById(R.id.cartoon_bottom_info_chapter_tv)).getText().toString()); // the info bar names the book there
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // Send and the danmu switch measure as on the phone
    public void afterADanmuIsSentTheFloatingEditorSitsAtThePageFoot() throws Exception {
        writeChapter("1001", 1, 2);
        LoopbackServer server = LoopbackServer.start(dir.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo
                .newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        com.torbedor.iReader.account.SignedInPupil.signIn(server, "13900000060", "pw60", "pupil60", "Mo");
        com.torbedor.iReader.account.SignedInPupil.session("s60");
        com.torbedor.iReader.DB.SPHelper.getInstance().setBoolean("key_danmu_switch", true);
        for (String guide : new String[]{"cartoonDanMuDrag", "cartoonDanMuInput", "cartoonDanMuSwitch", "cartoonDanMuCountView"}) {
            com.torbedor.iReader.DB.SPHelperTemp.getInstance().setBoolean(guide, true); // the danmu guides were seen before
        }
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            CartoonUtil.openCartoonDefault(1001, 1, 1);
            ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            CartoonViewPager pager = reader.findViewById(R.id.cartoon_content_vp);
            shown(pager);
            View root = reader.getWindow().getDecorView(); // drawn once, as the screen does: the page's picture takes its place
            root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            // a tap opens the menu; a line typed in its danmu edit, Send, and the drag view's confirm post it
            long t = android.os.SystemClock.uptimeMillis();
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ArrayList<View> send = new ArrayList<>();
            root.findViewsWithText(send, "Send", View.FIND_VIEWS_WITH_TEXT);
            ((android.widget.EditText) ((View) send.get(0).getParent()).findViewById(R.id.cartoon_danmu_edit)).setText("Nice cat");
            start.ProgramStart.touch(send.get(0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(600); // past the drag view's quick-click guard
            // the sent line plays on the page: frames come with the clock only, so one idle cannot go on with them for ever
            org.robolectric.shadows.ShadowChoreographer.setPaused(true);
            View drag = reader.findViewById(R.id.layout_danmu_publish_content);
            ((com.torbedor.iReader.cartoon.danmu.ui.DanmuDragView) drag).notifyConfirm();
            for (int i = 0; i < 300 && drag.getVisibility() == View.VISIBLE; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // a touch on the page, then 5 s without one: the floating danmu editor comes up, the menu closed,
            // as one row (edit, Send, style button) at the foot of the page, not over the page's top
            t = android.os.SystemClock.uptimeMillis();
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, pager.getHeight() / 2f, 0));
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5f, pager.getHeight() / 2f, 0));
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            View editor = reader.findViewById(R.id.cartoon_page_editor);
            assertTrue(editor.isShown() && reader.findViewById(R.id.read_back) == null);
            assertEquals(reader.findViewById(R.id.layout_cartoon_browser).getHeight(), editor.getBottom());
            View sendButton = editor.findViewById(R.id.cartoon_danmu_edit_commit), style = editor.findViewById(R.id.danmu_style_btn);
            assertTrue(sendButton.getWidth() > 0 && style.getLeft() >= sendButton.getRight());
            assertEquals(sendButton.getTop() + sendButton.getBottom(), style.getTop() + style.getBottom()); // one row
            // a line typed in (the menu carries it into the editor), a finger on Send: it goes to the drag view, danmu stay on
            ((com.torbedor.iReader.cartoon.danmu.ui.DanmuEditView) editor).setInputText("Second cat");
            start.ProgramStart.touch(sendButton);
            assertTrue(drag.isShown() && !editor.isShown() && com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
            assertEquals("Second cat", ((com.torbedor.iReader.cartoon.danmu.ui.DanmuDragView) drag).getContent());
        } finally {
            com.torbedor.iReader.account.SignedInPupil.session(null);
            server.stop();
            ServerEnvConfig.customHost = "";
            com.torbedor.iReader.DB.SPHelper.getInstance().setBoolean("key_danmu_switch", false);
        }
    }

    @Test
    public void downloadChoiceOffersTheFreeChaptersAndDownloadsTwo() throws Exception {
        LoopbackServer server = serverHolding("1002", 3, "1\n2\n"); // held by the server; 1 and 2 free, 3 charged
        Application app = RuntimeEnvironment.getApplication();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the reader on top
            top.topActivity = new ComponentName(app, Activity.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(reader);
            CartoonUtil.showSelectionsFragment("1002", "", 0); // the reader's menu head -> download
            top.topActivity = new ComponentName(app, com.torbedor.iReader.ui.activity.ActivityContainer.class);
            org.robolectric.android.controller.ActivityController<?> choiceShown = Robolectric.buildActivity(com.torbedor.iReader.ui.activity.ActivityContainer.class, shadowOf(reader).getNextStartedActivity()).setup();
            Activity choice = (Activity) choiceShown.get();
            ArrayList<View> found = new ArrayList<>();
            for (int i = 0; i < 300 && found.size() != 1; i++) { // the free chapters are offered, the charged one needs buying
                idle(1);
                found.clear();
                choice.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.selections_need_to_buy), View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals(1, found.size());
            for (String chap : new String[]{"Chapter 1", "Chapter 2"}) {
                choice.getWindow().getDecorView().findViewsWithText(found, chap, View.FIND_VIEWS_WITH_TEXT);
                start.ProgramStart.touch(found.get(found.size() - 1));
            }
            choice.getWindow().getDecorView().findViewsWithText(found, "chapters", View.FIND_VIEWS_WITH_TEXT);
            assertTrue(String.valueOf(((android.widget.TextView) found.get(found.size() - 1)).getText()).startsWith("2 chapters  "));
            choice.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.download), View.FIND_VIEWS_WITH_TEXT);
            start.ProgramStart.touch(found.get(found.size() - 1));
            // the order page of the two: free, it hands the app their download (its script's call into the bridge)
            com.torbedor.iReader.online.ui.ActivityFee order = Robolectric.buildActivity(com.torbedor.iReader.online.ui.ActivityReFee.class, shadowOf(app).getNextStartedActivity()).setup().get();
            String page = new String(new java.net.URL(shadowOf(order.webView).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
            Object bridge = shadowOf(order.webView).getJavascriptInterface("TorbeDorJS");
            bridge.getClass().getMethod("do_command", String.class).invoke(bridge, page.replaceAll("(?s).*do_command\\(JSON.stringify\\((.*?)\\)\\).*", "$1"));
            for (int i = 0; i < 500 && !(new File(PATH.getPaintPath("1002", "1")).isFile() && new File(PATH.getPaintPath("1002", "2")).isFile()); i++) {
                idle(1); // both download into the comic download folder
            }
            assertTrue(new File(PATH.getPaintPath("1002", "2")).isFile() && new File(PATH.getPaintPath("1002", "1")).isFile());
            choiceShown.pause().resume(); // back on the choice
            for (int i = 0; i < 300 && (i == 0 || found.size() != 2); i++) { // it shows them as downloaded
                idle(1);
                found.clear();
                choice.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.download_text_downloaded), View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals(2, found.size());
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    @Test
    public void downloadChoiceKeepsItsCountWhenShownAgainWithAChapterAlreadyDownloaded() throws Exception {
        LoopbackServer server = serverHolding("1007", 3, "1\n2\n3\n"); // all free
        writeChapter("1007", 1, 1); // chapter 1 is already downloaded
        Application app = RuntimeEnvironment.getApplication();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, Activity.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(reader);
            CartoonUtil.showSelectionsFragment("1007", "", 0);
            top.topActivity = new ComponentName(app, com.torbedor.iReader.ui.activity.ActivityContainer.class);
            org.robolectric.android.controller.ActivityController<?> choiceShown = Robolectric.buildActivity(com.torbedor.iReader.ui.activity.ActivityContainer.class, shadowOf(reader).getNextStartedActivity()).setup();
            Activity choice = (Activity) choiceShown.get();
            ArrayList<View> found = new ArrayList<>();
            for (int i = 0; i < 300 && found.isEmpty(); i++) {
                idle(1);
                choice.getWindow().getDecorView().findViewsWithText(found, "Chapter 2", View.FIND_VIEWS_WITH_TEXT);
            }
            start.ProgramStart.touch(found.get(found.size() - 1));
            found.clear();
            choice.getWindow().getDecorView().findViewsWithText(found, "chapters", View.FIND_VIEWS_WITH_TEXT);
            android.widget.TextView count = (android.widget.TextView) found.get(found.size() - 1);
            assertTrue(String.valueOf(count.getText()).startsWith("1 chapters  "));
            choiceShown.pause().resume(); // back on the choice: the downloaded chapter 1 was never chosen
            idle(5);
            assertTrue(String.valueOf(count.getText()), String.valueOf(count.getText()).startsWith("1 chapters  "));
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    @Test
    public void freeChapterFromTheListOpensAfterAnUnpaidChapter() throws Exception {
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("key_disable_start", "");
        LoopbackServer server = serverHolding("1004", 2, "1\n"); // held by the server only; 1 free, 2 charged (unpaid)
        Application app = RuntimeEnvironment.getApplication();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            CartoonUtil.openCartoonDefault(1004, 2, 1);
            ActivityController<ActivityCartoon> c = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup();
            ArrayList<View> found = new ArrayList<>();
            for (int i = 0; i < 300 && found.isEmpty(); i++) { // chapter 2 asks to be bought
                idle(1);
                c.get().getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.cartoon_fee_page), View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals(1, found.size());
            // the list's Chapter 1 (free) goes to this reader: its page shows
            APP.setCurrActivity(c.get());
            CartoonUtil.openCartoonDefault(1004, 1, 1);
            c.newIntent(shadowOf(c.get()).getNextStartedActivity()).resume();
            Bitmap page = shown((CartoonViewPager) c.get().findViewById(R.id.cartoon_content_vp));
            assertEquals(0x010001, page == null ? 0 : page.getPixel(5, 5) & 0xffffff);
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    @Test
    public void buyPageShowsAgainAfterTheVipPageIsLeftUnpaid() throws Exception {
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("key_disable_start", "");
        LoopbackServer server = serverHolding("1006", 2, "1\n"); // held by the server only; 1 free, 2 charged (unpaid)
        Application app = RuntimeEnvironment.getApplication();
        try {
            SignedInPupil.signIn(server, "13800000006", "pw6", "pupil6", "Bo");
            SignedInPupil.session("s6");
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            CartoonUtil.openCartoonDefault(1006, 2, 1);
            ActivityController<ActivityCartoon> c = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup();
            ArrayList<View> vip = new ArrayList<>();
            for (int i = 0; i < 300 && vip.isEmpty(); i++) { // chapter 2's buy page
                idle(1);
                c.get().getWindow().getDecorView().findViewsWithText(vip, app.getString(R.string.cartoon_fee_vip), View.FIND_VIEWS_WITH_TEXT);
            }
            vip.get(0).performClick(); // Read free with VIP: the VIP page; back from it unpaid
            Intent page = shadowOf(c.get()).getNextStartedActivity();
            c.pause();
            shadowOf(c.get()).receiveResult(page, Activity.RESULT_CANCELED, null);
            synchronized (HeadTaskManager.getHeadLocker()) { // the head worker, let go, gets no turn before the reader's own reload (as on a busy phone)
                c.resume();
            }
            ArrayList<View> found = new ArrayList<>();
            for (int i = 0; i < 300 && found.isEmpty(); i++) { // the buy page again, not a blank slot
                idle(1);
                c.get().getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.cartoon_fee_page), View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals(1, found.size());
        } finally {
            SignedInPupil.session(null);
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    /** A chapter whose page is too tall for one screen is read page by page in slices: each shows its own band of the picture, full width. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a region decode draws its pixels
    public void tallPageChapterOpensInThePager() throws Exception {
        writeChapter("1003", 1, 1, "", 2500);
        LoopbackServer server = LoopbackServer.start(dir.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        try {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivityCartoon.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            APP.setCurrActivity(shelf);
            CartoonUtil.openCartoonDefault(1003, 1, 1);
            ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            CartoonViewPager pager = reader.findViewById(R.id.cartoon_content_vp);
            for (int band = 0; band < 3; band++) { // slices of 1000, 1000 and 500
                Bitmap slice = shown(pager);
                assertEquals(60, slice.getWidth());
                assertEquals(0x010001 | band * 0x4000, slice.getPixel(59, 5) & 0xffffff);
                pager.nextPage();
            }
        } finally {
            server.stop();
            ServerEnvConfig.customHost = "";
        }
    }

    /** A comic grid given a new width (the phone turned) lays its cells out across the new width. */
    @Test
    public void gridCellsFollowANewWidth() {
        CartoonGridView grid = new CartoonGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<String>(grid.getContext(), android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        for (int width : new int[] {200, 400}) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, width, 300);
        }
        assertEquals(200, grid.getChildAt(0).getWidth());
    }

    @Test
    public void pagingIsAllowedWhenTheChapterAllowsOnlyItsPagingStyle() {
        // read mode 0 pages with the single-page style upright and the scroll style on its side (getModeStyle)
        assertTrue(CartoonHelper.isPageMode(0, CartoonHelper.MODE_SINGLE_PAGE, true));
        assertTrue(CartoonHelper.isPageMode(0, CartoonHelper.MODE_SCROLL, false));
    }

    @Test
    public void tallPagesAreSlicedAndPositionsRoundTrip() {
        CartoonChapter chapter = CartoonUtil.parseHeader2("{\"bookID\":\"7\",\"bookName\":\"B\",\"chapID\":3,\"chapName\":\"C\","
                + "\"pageList\":[{\"index\":1,\"type\":\"png\",\"url\":\"a\",\"width\":60,\"height\":80},"
                + "{\"index\":2,\"type\":\"png\",\"url\":\"b\",\"width\":60,\"height\":2500}]}");
        // the tall image becomes slices 2..4, each read from image entry 2, numbered like pages
        assertEquals(4, chapter.getPageSize());
        assertTrue(chapter.isLoaded());
        for (int i = 1; i < 4; i++) {
            CartoonChapter.Page slice = chapter.getPage(i);
            assertEquals(i + 1, slice.index);
            assertEquals(i + 1, slice.pageIndex);
            assertEquals(2, slice.lineIndex);
            assertEquals((i - 1) * 1000, slice.offsetY);
        }
        assertEquals(500, chapter.getPage(3).height);
        // a header without its page list is no chapter
        assertNull(CartoonUtil.parseHeader2("{\"bookID\":\"7\",\"bookName\":\"B\",\"chapID\":3,\"chapName\":\"C\"}"));

        BookItem book = new BookItem("/x");
        CartoonUtil.setReadPosition(book, 12, 3);
        assertArrayEquals(new int[]{12, 3}, CartoonUtil.parsePageSize(book.mReadPosition));
        assertArrayEquals(new int[]{1, 1}, CartoonUtil.parsePageSize("broken"));
    }
}
