package com.torbedor.iReader.Platform.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.app.Dialog;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.grade.ActivitySelectGrade;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import server.LoopbackServer;
import start.ProgramStart;

/** Share: the share sheet hands the message to the chosen platform, which reports that its app is not installed. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void weChatChosenInTheShareSheetReportsNotInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the screen on top
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get(); // any screen of the app
        Share.getInstance().onShare(activity, ShareEnum.NONE, new MessageReq("书名", "一段好文字", "摘要", "", ""), new ShareStatus());
        ShadowLooper.idleMainLooper();

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareGridDialog);
        sheet.getWindow().getDecorView().findViewWithTag("weixin").performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(11, Share.getInstance().getSharedStatus()); // WeChat: app not installed
        assertTrue(ShadowDialog.getLatestDialog() instanceof PosterShareDialog); // a poster to save instead
    }

    /** A page's share with a picture but no link (a plain message) reaches the chosen platform (it stopped on a cast). */
    @Test
    public void pageShareWithAPictureButNoLinkReachesThePlatform() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        Share.getInstance().setSharedStatus(Share.SHARE_STATUS_INIT);
        org.json.JSONObject page = new org.json.JSONObject(); // as a web page's share call sends it
        page.put("title", "书名");
        page.put("content", "一段好文字");
        page.put("picUrl", "http://127.0.0.1:1/cover/4242");
        page.put("shareType", "weixin");
        Share.getInstance().shareWeb(activity, page, new ShareStatus());
        ShadowLooper.idleMainLooper();
        assertEquals(11, Share.getInstance().getSharedStatus()); // WeChat: app not installed
    }

    /**
     * A passage shared from the reader's highlight bar opens the share editor showing it and its book; a finger's
     * Share goes on to the cards, whose WeChat button a finger reaches: the app is not installed.
     */
    @Test
    public void noteSharedOpensTheEditor() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        Share.getInstance().onShare(activity, ShareEnum.NOTE, fromTheBar("一段好文字", ""), new ShareStatus());
        ShadowLooper.idleMainLooper();

        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof UIShareEdit);
        shown(editor, "一段好文字");
        shown(editor, "书名");
        ProgramStart.touch(shown(editor, "Share"));
        Dialog cards = ShadowDialog.getLatestDialog();
        assertTrue(cards instanceof ShareCardDialog); // the channels to share to
        ProgramStart.touch(cards.findViewById(com.torbedor.read.edu.R.id.btn_share_wechat));
        ShadowLooper.idleMainLooper();
        assertEquals(11, Share.getInstance().getSharedStatus()); // WeChat: app not installed
    }

    /** A note shared to the cards is checked by the server: one holding a word its data lists is refused. */
    @Test
    @Config(instrumentedPackages = "server")
    public void noteHoldingAListedWordIsRefused() throws Exception {
        File dir = Files.createTempDirectory("censor").toFile();
        Files.write(new File(dir, "censor").toPath(), "boats\n".getBytes("UTF-8"));
        LoopbackServer server = LoopbackServer.start(dir);
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                    .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
            ServerEnvConfig.applyConfig();
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
            Share.getInstance().onShare(activity, ShareEnum.NOTE, fromTheBar("一段好文字", "Mia counts boats"), new ShareStatus());
            ShadowLooper.idleMainLooper();
            Dialog editor = ShadowDialog.getLatestDialog();
            shown(editor, "Mia counts boats");
            ProgramStart.touch(shown(editor, "Share"));
            String refused = app.getString(com.torbedor.read.edu.R.string.share_note_check_not_pass);
            for (int i = 0; i < 250 && !refused.equals(lastToast()); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            assertEquals(refused, lastToast()); // the app's answer to the server's refusal
        } finally {
            server.stop();
        }
    }

    /** The message the reader's highlight bar sends for a passage and its note (BookBrowserFragment.shareNote). */
    private static MessageReqNote fromTheBar(String passage, String note) {
        MessageReqNote message = new MessageReqNote("Note", passage, note, "", "", "");
        message.mShareType = ShareType.SHARE_TYPE_IDEA;
        message.mBookName = "书名";
        message.mNoteType = note.isEmpty() ? 1 : 2;
        message.isHideEdit = false;
        return message;
    }

    /** The text of the app's last toast (its own toast view holds a TextView first). */
    private static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : String.valueOf(((android.widget.TextView) ((android.view.ViewGroup) t.getView()).getChildAt(0)).getText());
    }

    /** The dialog's view that shows the text, laid out on the screen. */
    private static View shown(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, !found.isEmpty() && found.get(0).isShown() && found.get(0).getHeight() > 0);
        return found.get(0);
    }

    /** A book shared from a reader's menu whose cover cannot be fetched: the loading closes, a poster is offered and the app says why. */
    @Test
    public void bookSharedFromAReaderWithoutItsCoverSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        APP.setCurrActivity(Robolectric.buildActivity(ActivitySelectGrade.class).setup().get());
        // as the readers' menus call it: share type, book name, text, title, link, cover, extras
        PluginRely.share("none_group", "Shared Harbour", "这本书很不错", "课外书推荐-《Shared Harbour》",
                "http://127.0.0.1:1/share", "http://127.0.0.1:1/cover/4242", "{}");
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof PosterShareDialog); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof PosterShareDialog);
        assertEquals(app.getString(com.torbedor.read.edu.R.string.tip_share_no_net), lastToast());
    }

    @Test
    public void bookSharedFromTheShelfReachesTheShareSheet() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        DBAdapter.getInstance().open();
        BookItem book = new BookItem(PATH.getBookDir() + "Shared Harbour.epub");
        book.mName = "Shared Harbour";
        book.mBookID = 4242;
        book.mType = 24; // a book from the store
        DBAdapter.getInstance().deleteBook(book.mFile);
        DBAdapter.getInstance().insertBook(book);

        Share.getInstance().shareBook(activity, "4242", null); // as the shelf's edit bar and the reader menu call it
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareGridDialog);
    }
}
