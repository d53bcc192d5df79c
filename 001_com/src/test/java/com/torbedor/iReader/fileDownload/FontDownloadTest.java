package com.torbedor.iReader.fileDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.read.edu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.core.FontFileUtil;
import app.core.ThemeItem;
import server.LoopbackServer;

/** Downloads: the font list comes from the server, and a chosen font is fetched into the font folder; a skin downloaded on the theme page is put in use. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class FontDownloadTest {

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
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listedFontIsDownloadedIntoTheFontFolder() throws Exception {
        byte[] font = new byte[200000];
        for (int i = 0; i < font.length; i++) {
            font[i] = (byte) (i * 31);
        }
        new File(dir.getRoot(), "res/1").mkdirs();
        Files.write(new File(dir.getRoot(), "res/1/Kai.ttf").toPath(), font);

        ArrayList<ThemeItem> list = load(1);
        assertEquals(1, list.size());
        ThemeItem kai = list.get(0);
        assertEquals(FontFileUtil.getFontPath("Kai.ttf"), kai.getFilePath());

        FileDownload task = FileDownloadManager.getInstance().start(kai.getFilePath());
        waitWhileRunning(task);
        assertEquals(task.errorMessage, DownloadTask.STATUS_FINISH, task.mDownloadInfo.downloadStatus);
        assertArrayEquals(font, Files.readAllBytes(new File(kai.getFilePath()).toPath()));
        assertEquals(DownloadTask.STATUS_FINISH, load(1).get(0).downloadInfo.downloadStatus); // listed as there
    }

    @Test
    public void skinDownloadedOnTheThemePageIsPutInUse() throws Exception {
        File pkg = dir.newFolder("skin", "res", "values"); // a skin is a resource package holding the theme colour
        Files.write(new File(pkg, "colors.xml").toPath(), "<resources><color name=\"theme_color\">#ff336699</color></resources>".getBytes("UTF-8"));
        Files.write(new File(dir.getRoot(), "skin/AndroidManifest.xml").toPath(), "<manifest package=\"com.torbedor.theme\"/>".getBytes("UTF-8"));
        new File(dir.getRoot(), "res/2").mkdirs();
        File served = new File(dir.getRoot(), "res/2/Ocean.skin");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", dir.getRoot() + "/skin/AndroidManifest.xml", "-S", dir.getRoot() + "/skin/res",
                "-F", served.getPath()).inheritIO().start().waitFor()); // the build's own aapt
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the host reports the shown screen on top
        top.topActivity = new ComponentName(IreaderApplication.getInstance(), ActivitySkin.class);
        Shadows.shadowOf((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ActivitySkin page = Robolectric.buildActivity(ActivitySkin.class, new Intent(IreaderApplication.getInstance(), ActivitySkin.class).putExtra("skin_pos", 2)).setup().get(); // as the settings' theme row starts it
        View title = null;
        for (int i = 0; i < 100 && title == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            title = shown(page.getWindow().getDecorView(), "Ocean"); // listed from the server
        }
        start.ProgramStart.touch(((View) title.getParent()).findViewById(R.id.iv_theme)); // the skin's picture opens its page
        start.ProgramStart.touch(page.findViewById(R.id.tv_download_item_Status)); // its button downloads it
        for (int i = 0; i < 200 && !"Ocean".equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the page hears the download end and applies the skin
            Thread.sleep(20);
        }
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(PATH.getSkinDir() + "Ocean/zy.skin").toPath()));
        assertEquals(DownloadTask.STATUS_FINISH, load(2).get(0).downloadInfo.downloadStatus);
        page.onBackPressed();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(((View) shown(page.getWindow().getDecorView(), "Ocean").getParent()).findViewById(R.id.iv_select).isShown()); // the list marks it in use
    }

    @Test
    public void appOfferedByAPageIsListedInTheDownloadManager() throws Exception {
        new File(dir.getRoot(), "apk").mkdirs();
        Files.write(new File(dir.getRoot(), "apk/demo.apk").toPath(), new byte[5000]);
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        com.torbedor.iReader.protocol.ProtocolHandler.downloadHandler.switchAppDownload(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                "download", "{\"ApkUrl\":\"" + server.host() + "/apk/demo.apk\",\"ApkName\":\"demo.apk\",\"ShowName\":\"Demo\",\"Is2Manager\":\"1\"}"); // as a page's bridge call does
        Intent opened = Shadows.shadowOf(IreaderApplication.getInstance()).getNextStartedActivity(); // the download manager opens
        ActivityDownload page = Robolectric.buildActivity(ActivityDownload.class, opened).setup().get();
        View row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            row = shown(page.getWindow().getDecorView(), "Demo");
        }
        assertTrue(row != null && row.isShown()); // the download manager lists it
    }

    private static View shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void fontGoneFromTheServerPausesAndAFailedListReportsFailure() throws Exception {
        new File(dir.getRoot(), "res/7").mkdirs();
        File gone = new File(dir.getRoot(), "res/7/Serif.ttf");
        Files.write(gone.toPath(), new byte[] {1, 2, 3});
        ThemeItem serif = load(7).get(0);
        gone.delete();

        FileDownload task = FileDownloadManager.getInstance().start(serif.getFilePath());
        waitWhileRunning(task);
        assertEquals(DownloadTask.STATUS_PAUSE, task.mDownloadInfo.downloadStatus);
        assertFalse(new File(serif.getFilePath()).exists());

        server.stop();
        assertNull(load(1));
    }

    private static ArrayList<ThemeItem> load(int type) throws Exception {
        final BlockingQueue<Object[]> got = new ArrayBlockingQueue<Object[]>(1);
        new DownloadListLoader(new DownloadListLoader.OnLoadListener() {
            public void onLoaded(int state, ArrayList<ThemeItem> result) {
                got.add(new Object[] {result});
            }
        }).loadDownloadList(type);
        @SuppressWarnings("unchecked")
        ArrayList<ThemeItem> list = (ArrayList<ThemeItem>) got.poll(10, TimeUnit.SECONDS)[0];
        return list;
    }

    private static void waitWhileRunning(FileDownload task) throws Exception {
        for (int i = 0; i < 200 && task.mDownloadInfo.downloadStatus == DownloadTask.STATUS_RUN; i++) {
            Thread.sleep(50);
        }
    }
}
