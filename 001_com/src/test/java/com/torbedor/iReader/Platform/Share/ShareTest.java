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

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.grade.ActivitySelectGrade;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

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

    /** A note shared from the reader's highlight bar opens the share editor; its Share button goes on to the channels. */
    @Test
    public void noteSharedOpensTheEditor() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        MessageReq note = new MessageReq("书名", "一段好文字", "摘要", "", "");
        note.isHideEdit = false; // as the reader's highlight bar sends a note
        Share.getInstance().onShare(activity, ShareEnum.NOTE, note, new ShareStatus());
        ShadowLooper.idleMainLooper();

        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof UIShareEdit);
        java.util.ArrayList<android.view.View> share = new java.util.ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(share, "Share", android.view.View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog2); // the channels to share to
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
