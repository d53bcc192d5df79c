package com.torbedor.iReader.fileDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.core.download.DownloadTask;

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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.core.FontFileUtil;
import app.core.ThemeItem;
import server.LoopbackServer;

/** Downloads: the font list comes from the server, and a chosen font is fetched into the font folder. */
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
    public void listedSkinIsDownloadedIntoTheSkinFolder() throws Exception {
        new File(dir.getRoot(), "res/2").mkdirs();
        Files.write(new File(dir.getRoot(), "res/2/Ocean.skin").toPath(), new byte[] {7, 8, 9});
        FileDownload task = FileDownloadManager.getInstance().start(load(2).get(0).getFilePath());
        waitWhileRunning(task);
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(new File(PATH.getSkinDir() + "Ocean/zy.skin").toPath()));
        assertEquals(DownloadTask.STATUS_FINISH, load(2).get(0).downloadInfo.downloadStatus);
        assertTrue(APP.getCurrHandler().hasMessages(99999)); // the shown screen hears it (ThemeDetailFragment applies it)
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
