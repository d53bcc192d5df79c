package com.torbedor.iReader.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.read.edu.R;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

import app.core.PageRouter;
import server.LoopbackServer;

/** Audiobooks: a downloaded album's chapters play one after another through the player, and the chapter reached is kept; the player page plays and pauses the album it opens, and plays an album the server holds; the album's download choice. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class AlbumPlayTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    /** As at the program's start with a saved custom host: set before URL builds its addresses, whichever test loads it first. */
    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
    }

    @After
    public void stop() {
        server.stop();
    }

    static final int ALBUM = 2001, TYPE = 26;

    static ChapterBean downloadChapter(int chapterId) throws Exception {
        return downloadChapter(chapterId, "ID3\u0004\0\0\0\0\0\0"); // a plain audio stream
    }

    /** A stored chapter with its data and a token (the key of protected data). */
    static ChapterBean downloadChapter(int chapterId, String data) throws Exception {
        Thread.sleep(chapterId == 1 ? 600 : 0); // the first tap of a test is no double tap of the one before
        String path = VoiceDownloadManager.getInstance().getPaths(TYPE).getBookFilePath("" + ALBUM, chapterId);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), data.getBytes("ISO-8859-1"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AlbumAssetBean asset = new AlbumAssetBean();
        asset.mAlbumId = ALBUM;
        asset.mAudioId = chapterId;
        asset.mType = TYPE;
        asset.mToken = Base64.getEncoder().encodeToString(("token" + chapterId).getBytes("UTF-8"));
        VoiceDownloadManager.getInstance().getOperations(TYPE).saveAlbumAsset(asset);
        ChapterBean bean = new ChapterBean();
        bean.mBookId = ALBUM;
        bean.mChapterId = chapterId;
        bean.mType = TYPE;
        bean.mBookName = "Songs";
        return bean;
    }

    /** Hands the intents the program sent to its player service to the service, as Android does. */
    static void runService(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (VoiceService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(VoiceService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The chapter's play state once it is the one waited for, or after a while (the key is checked off the main thread). */
    static int playState(int chapterId, int awaited) throws InterruptedException {
        for (int i = 0; i < 100 && VoicePlayManager.getInstance().getPlayStateForChapter(ALBUM, chapterId) != awaited; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return VoicePlayManager.getInstance().getPlayStateForChapter(ALBUM, chapterId);
    }

    @Test
    public void protectedChapterIsRefused() throws Exception {
        ArrayList<ChapterBean> album = new ArrayList<ChapterBean>();
        album.add(downloadChapter(1, "\u0093\u0011encrypted data"));
        PluginRely.setPlaylist(album, "Songs");
        PluginRely.play(ALBUM, 1, false, 0f);
        runService(RuntimeEnvironment.getApplication());
        assertEquals(0, playState(1, 3));
    }

    @Test
    public void serverAlbumOpensInThePlayerAndItsChapterPlays() throws Exception {
        File audio = dir.newFolder("audio", "2002");
        Files.write(new File(audio, "1.mp3").toPath(), "ID3\u0004\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        Files.write(new File(audio, "free").toPath(), "1\n".getBytes("UTF-8"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        new File(VoiceDownloadManager.getInstance().getPaths(TYPE).getBookFilePath("2002", 1)).delete();
        AlbumAssetBean none = new AlbumAssetBean(); // no key kept from an earlier run
        none.mAlbumId = 2002;
        none.mAudioId = 1;
        none.mType = TYPE;
        VoiceDownloadManager.getInstance().getOperations(TYPE).saveAlbumAsset(none);
        Thread.sleep(600); // no double tap of an earlier test's
        Application app = RuntimeEnvironment.getApplication();
        ClubPlayerActivity player = openPlayer(app, new Intent(app, ClubPlayerActivity.class)
                .putExtra("albumId", 2002).putExtra("reqType", TYPE)); // lists the server's chapters and plays the first
        assertEquals(3, serverPlayState(app, 2002, 1));
        assertEquals("Album 2002", ((TextView) player.findViewById(R.id.player_title)).getText().toString()); // named by its details
    }

    /** An album once listed in the player is listed again with no network: its chapters come from what was kept. */
    @Test
    public void playerListsAKeptAlbumWithoutNetwork() throws Exception {
        Files.write(new File(dir.newFolder("audio", "2006"), "1.Sunrise.mp3").toPath(), "ID3\u0004\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, ClubPlayerActivity.class).putExtra("albumId", 2006).putExtra("reqType", TYPE).putExtra("isPlay", false);
        android.widget.ListView list = openPlayer(app, open).findViewById(R.id.player_chapters);
        for (int i = 0; i < 100 && (list.getCount() == 0 || !new File(VoiceDownloadManager.getInstance().getPaths(TYPE).getChapterListPath("2006")).exists()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ArrayList<ChapterBean> other = new ArrayList<ChapterBean>(); // another album is listened to meanwhile
        other.add(downloadChapter(1));
        PluginRely.setPlaylist(other, "Songs");
        server.stop(); // no network
        list = openPlayer(app, open).findViewById(R.id.player_chapters);
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, list.getCount());
        assertEquals("Sunrise", list.getItemAtPosition(0));
    }

    /** Opens the player as the phone shows it, on top. */
    static ClubPlayerActivity openPlayer(Application app, Intent open) {
        android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo(); // the phone reports the player on top
        top.topActivity = new android.content.ComponentName(app, ClubPlayerActivity.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(top));
        return Robolectric.buildActivity(ClubPlayerActivity.class, open).setup().get();
    }

    /** The chapter's play state once it plays from the server, or after a while. */
    static int serverPlayState(Application app, int album, int chapterId) throws InterruptedException {
        int state = 0;
        for (int i = 0; i < 300 && state != 3; i++) {
            runService(app);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            android.app.Dialog noWifi = ShadowDialog.getLatestDialog(); // the user plays on without Wi-Fi
            if (noWifi instanceof androidx.appcompat.app.AlertDialog && noWifi.isShowing()) {
                ((androidx.appcompat.app.AlertDialog) noWifi).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            state = VoicePlayManager.getInstance().getPlayStateForChapter(album, chapterId);
        }
        return state;
    }

    /** While chapter 2 plays, a page's startVoicePlayer names chapter 3, which only the server holds: chapter 3 plays. */
    @Test
    public void pageCallForAnotherChapterWhileOnePlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File audio = dir.newFolder("audio", "" + ALBUM);
        Files.write(new File(audio, "2.mp3").toPath(), "ID3\u0004\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        Files.write(new File(audio, "3.mp3").toPath(), "ID3\u0004\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        Files.write(new File(audio, "free").toPath(), "2\n3\n".getBytes("UTF-8"));
        new File(VoiceDownloadManager.getInstance().getPaths(TYPE).getBookFilePath("" + ALBUM, 3)).delete();
        ArrayList<ChapterBean> album = new ArrayList<ChapterBean>();
        album.add(downloadChapter(1));
        album.add(downloadChapter(2));
        PluginRely.setPlaylist(album, "Songs");
        PluginRely.play(ALBUM, 2, false, 0f);
        runService(app);
        assertEquals(3, playState(2, 3));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Thread.sleep(600); // the page's call comes later than a double tap
        openPlayer(app, new Intent(app, ClubPlayerActivity.class) // as JavascriptAction's startVoicePlayer opens it
                .putExtra("albumId", ALBUM).putExtra("audioId", 3).putExtra("reqType", TYPE).putExtra("isPlay", true));
        assertEquals(3, serverPlayState(app, ALBUM, 3)); // asked of the server: only it holds chapter 3
    }

    @Test
    public void albumPlaysThroughAndKeepsTheChapter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ChapterBean> album = new ArrayList<ChapterBean>();
        album.add(downloadChapter(1));
        album.add(downloadChapter(2));
        PluginRely.setPlaylist(album, "Songs");
        PluginRely.play(ALBUM, 1, false, 0f);
        runService(app);
        VoicePlayManager manager = VoicePlayManager.getInstance();
        assertEquals(3, playState(1, 3));

        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        runService(app);
        assertEquals(3, playState(2, 3));
        ChapterBean kept = manager.findLastPlayedChapter(ALBUM);
        assertNotNull(kept);
        assertEquals(2, kept.mChapterId);
    }

    @Test
    public void albumOpensThePlayerThatPlaysAndPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ChapterBean> album = new ArrayList<ChapterBean>();
        album.add(downloadChapter(1));
        PluginRely.setPlaylist(album, "Songs");
        Intent open = new Intent(app, ClubPlayerActivity.class).putExtra("albumId", ALBUM).putExtra("reqType", TYPE);
        ClubPlayerActivity player = Robolectric.buildActivity(ClubPlayerActivity.class, open).setup().get();
        runService(app);
        ShadowLooper.idleMainLooper();
        assertEquals(3, VoicePlayManager.getInstance().getPlayStateForChapter(ALBUM, 1));
        assertEquals("Songs", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        TextView play = (TextView) player.findViewById(R.id.player_play);
        assertEquals(player.getString(R.string.voice_pause), play.getText().toString());

        play.performClick();
        runService(app);
        ShadowLooper.idleMainLooper();
        assertNotEquals(3, VoicePlayManager.getInstance().getPlayStateForChapter(ALBUM, 1));
        assertEquals(player.getString(R.string.voice_play), play.getText().toString());
    }

    /** A web page's startVoicePlayer names the chapter "audioId": the player plays that one. */
    @Test
    public void playerPlaysTheChapterThePageNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ChapterBean> album = new ArrayList<ChapterBean>();
        album.add(downloadChapter(1));
        album.add(downloadChapter(2));
        PluginRely.setPlaylist(album, "Songs");
        Robolectric.buildActivity(ClubPlayerActivity.class, new Intent(app, ClubPlayerActivity.class)
                .putExtra("albumId", ALBUM).putExtra("audioId", 2).putExtra("reqType", TYPE).putExtra("isPlay", true)).setup();
        runService(app);
        assertEquals(3, playState(2, 3));
    }

    @Test
    public void lastChapterEndsThePlayAndStopsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ChapterBean> album = new ArrayList<ChapterBean>();
        album.add(downloadChapter(1));
        PluginRely.setPlaylist(album, "Songs");
        PluginRely.play(ALBUM, 1, false, 0f);
        runService(app);
        assertEquals(3, playState(1, 3));

        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(0, VoicePlayManager.getInstance().getPlayStateForChapter(ALBUM, 1));
        // the player service is told to leave the foreground: nothing plays after the album
        ArrayList<String> actions = new ArrayList<String>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(i.getAction());
        }
        assertTrue(actions.toString(), actions.contains(VoiceService.ACTION_STOP_FOREGROUND));
    }

    /** A page's link opens the album's download choice: the free chapters are offered, and the two chosen are counted. */
    @Test
    public void downloadChoiceOffersTheFreeChaptersAndListsThoseChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.view.View choice = openDownloadChoice(app, "2003");
        ArrayList<android.view.View> found = new ArrayList<>();
        choice.findViewsWithText(found, app.getString(R.string.selections_need_to_buy), android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        touch(choice, "Sunrise");
        touch(choice, "Sunset");
        found.clear();
        choice.findViewsWithText(found, app.getString(R.string.download_chapter_count, 2), android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /** A chosen chapter found downloaded on return to the choice leaves the chosen count and bytes. */
    @Test
    public void chosenChapterDownloadedMeanwhileLeavesTheCount() throws Exception {
        ChapterBean bean = downloadChapter(1);
        bean.mSize = "10";
        bean.mCheckStatus = 1;
        com.torbedor.iReader.batch.model.DownloadDataManager<ChapterBean> data =
                new com.torbedor.iReader.batch.model.DownloadDataManager<>(new ArrayList<>(java.util.Collections.singletonList(bean)));
        data.check();
        data.updateDownloadStatusOnResume();
        assertEquals(0, data.getSelectCount());
        assertEquals(0, data.getSelectStorageSpace());
    }

    /** A queued chapter taken off the download list leaves the chapter chosen since counted. */
    @Test
    public void queuedChapterRemovedLeavesTheChosenCount() throws Exception {
        ChapterBean chosen = new ChapterBean(), queued = new ChapterBean();
        chosen.mBookId = queued.mBookId = ALBUM;
        chosen.mChapterId = 1;
        queued.mChapterId = 2;
        chosen.mCheckStatus = 1;
        queued.mCheckStatus = 2;
        com.torbedor.iReader.batch.model.DownloadDataManager<ChapterBean> data =
                new com.torbedor.iReader.batch.model.DownloadDataManager<>(new ArrayList<>(java.util.Arrays.asList(chosen, queued)));
        data.check();
        data.updateSelectionStatus(ALBUM, 2); // as the download list's removal reports it
        assertEquals(1, data.getSelectCount());
    }

    /** A free chapter chosen and downloaded from the choice is kept: the download list's downloaded tab shows its album. */
    @Test
    public void chosenFreeChapterIsDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.view.View choice = openDownloadChoice(app, "2004");
        touch(choice, "Sunrise");
        touch(choice, app.getString(R.string.download));
        com.torbedor.iReader.core.download.logic.BatchDownloaderManager downloads = com.torbedor.iReader.core.download.logic.BatchDownloaderManager.instance();
        for (int i = 0; i < 300 && !downloads.isDownloaded(2004, 1, TYPE); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(downloads.isDownloaded(2004, 1, TYPE)); // not left waiting
        touch(choice, app.getString(R.string.download_text_downloading)); // the download list, its downloaded tab first
        ArrayList<android.view.View> found = new ArrayList<>();
        choice.findViewsWithText(found, "Album 2004", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /** A finger on the downloaded album's row opens its page: the chapter downloaded is listed with its size; a finger on it opens the player, which names the album. */
    @Test
    public void downloadedAlbumsPageListsItsChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.view.View choice = openDownloadChoice(app, "2005");
        touch(choice, "Sunrise");
        touch(choice, app.getString(R.string.download));
        for (int i = 0; i < 300 && !com.torbedor.iReader.core.download.logic.BatchDownloaderManager.instance().isDownloaded(2005, 1, TYPE); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        touch(choice, app.getString(R.string.download_text_downloading));
        touch(choice, "Album 2005");
        android.view.View page = choice.findViewById(R.id.recycler_view_album_detail); // the album's list, not the choice below it
        ArrayList<android.view.View> found = new ArrayList<>();
        page.findViewsWithText(found, "Sunrise", android.view.View.FIND_VIEWS_WITH_TEXT);
        page.findViewsWithText(found, " 10 B", android.view.View.FIND_VIEWS_WITH_TEXT); // its size
        assertEquals(2, found.size());
        Thread.sleep(600); // no double tap
        touch(page, "Sunrise");
        ClubPlayerActivity player = openPlayer(app, shadowOf(app).getNextStartedActivity());
        TextView title = (TextView) player.findViewById(R.id.player_title);
        TextView chapter = (TextView) player.findViewById(R.id.player_chapter);
        for (int i = 0; i < 100 && (title.length() == 0 || chapter.length() == 0); i++) { // the album's details and chapters come from the server
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Album 2005", title.getText().toString()); // named as from a page
        assertEquals("Sunrise", chapter.getText().toString()); // at rest, the chapter tapped
    }

    /** The delete of a downloaded comic's menu asks to delete it; a finger on its row opens it and asks nothing. */
    @Test
    public void downloadedComicRowOpensAndItsMenuAsksToDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.Activity page = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        APP.setCurrActivity(page);
        PageRouter.openUrl(page, "page://main/com.torbedor.iReader.batch.ui.DownloadFragment?reqType=28", null);
        ShadowLooper.idleMainLooper();
        android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo(); // the phone reports the list on top
        top.topActivity = new android.content.ComponentName(app, com.torbedor.iReader.ui.activity.ActivityContainer.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(top));
        com.torbedor.iReader.ui.activity.ActivityContainer list = Robolectric.buildActivity(com.torbedor.iReader.ui.activity.ActivityContainer.class, shadowOf(page).getNextStartedActivity()).setup().get();
        app.core.BookDownloadTask comic = new app.core.BookDownloadTask();
        comic.bookId = "3005";
        comic.bookName = "Comic 3005";
        ((com.torbedor.iReader.batch.ui.DownloadFragment) list.getCoverFragmentManager().getTopFragment())
                .showDownloadedList(new ArrayList<>(java.util.Collections.singletonList(comic)), "1M"); // as the comic downloads page lists it
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.iv_download_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_delete).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked != null && asked.isShowing()); // asks to delete
        asked.dismiss();
        touch(list.getWindow().getDecorView(), "Comic 3005");
        assertTrue(ShadowDialog.getLatestDialog() == asked); // asks nothing
        assertTrue(list.getCoverFragmentManager().getTopFragment() instanceof com.torbedor.iReader.batch.ui.DownloadDetailFragment); // opens it
    }

    /** An older version's download list naming two chapters of one album is taken over whole: both chapters stay listed. */
    @Test
    public void olderDownloadListWithTwoChaptersOfAnAlbumKeepsBoth() throws Exception {
        app.core.PathProvider paths = VoiceDownloadManager.getInstance().getPaths(27);
        new File(paths.getLegacyBookPath(3001)).getParentFile().mkdirs();
        Files.write(new File(paths.getLegacyBookPath(3001)).toPath(), "{\"mAlbumId\":3001,\"mAlbumName\":\"Old Songs\"}".getBytes("UTF-8"));
        Files.write(new File(paths.getLegacyChapterPath(3001)).toPath(),
                "{\"code\":0,\"msg\":\"\",\"body\":[{\"mAudioId\":1,\"mAudioName\":\"One\"},{\"mAudioId\":2,\"mAudioName\":\"Two\"}]}".getBytes("UTF-8")); // as the server sent it
        Files.write(new File(paths.getLegacyDownloadListPath()).toPath(), ("<DownList><DownTasker book_id=\"3001\" chapter_id=\"1\" file_size=\"10\"/>"
                + "<DownTasker book_id=\"3001\" chapter_id=\"2\" file_size=\"10\"/></DownList>").getBytes("UTF-8"));
        VoiceDownloadManager.getInstance().getOperations(26).prepare(); // as the download manager's start does
        VoiceDownloadManager.getInstance().getOperations(27).prepare();
        VoiceDownloadManager.getInstance().migrateLegacyDownloads();
        int kept = 0;
        for (app.core.DownloadTask task : app.core.BatchDownloadDao.getInstance().queryAll()) {
            kept += task.bookId == 3001 ? 1 : 0;
        }
        assertEquals(2, kept);
    }

    /** The view showing exactly this text, touched as a finger does. */
    static void touch(android.view.View screen, String text) {
        ArrayList<android.view.View> found = new ArrayList<>();
        screen.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
        start.ProgramStart.touch(found.get(0));
        ShadowLooper.idleMainLooper();
    }

    /** The server holds the album's chapters Sunrise and Sunset (free) and Midnight (charged); a page's link opens its download choice, shown once the charged chapter alone needs buying. */
    private android.view.View openDownloadChoice(Application app, String album) throws Exception {
        File audio = dir.newFolder("audio", album);
        for (String name : new String[]{"1.Sunrise.mp3", "2.Sunset.mp3", "3.Midnight.mp3"}) {
            Files.write(new File(audio, name).toPath(), "ID3\u0004\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        }
        Files.write(new File(audio, "free").toPath(), "1\n2\n".getBytes("UTF-8")); // 3 is charged
        org.robolectric.shadows.ShadowStatFs.registerStats(com.torbedor.iReader.tools.SDCARD.getCacheSDCardDir(), 1000, 1000, 1000);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo
                .newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.app.Activity page = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        APP.setCurrActivity(page);
        PageRouter.openUrl(page, "page://main/com.torbedor.iReader.batch.ui.SelectionsFragment?id=" + album + "&reqType=26", null); // a page's link
        ShadowLooper.idleMainLooper();
        android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo(); // the phone reports the choice on top
        top.topActivity = new android.content.ComponentName(app, com.torbedor.iReader.ui.activity.ActivityContainer.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(top));
        android.view.View choice = Robolectric.buildActivity(com.torbedor.iReader.ui.activity.ActivityContainer.class, shadowOf(page).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        ArrayList<android.view.View> found = new ArrayList<>();
        for (int i = 0; i < 300 && (found.isEmpty() || found.size() == 3); i++) { // the charged chapter needs buying, the free ones not
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            found.clear();
            choice.findViewsWithText(found, app.getString(R.string.selections_need_to_buy), android.view.View.FIND_VIEWS_WITH_TEXT);
        }
        return choice;
    }

}
