package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWebNoTitle;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.MessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Web pages: the page loads in the app's web screen and its script calls the app through TorbeDorJS. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private static final String PAGE = "http://127.0.0.1:1/page.html";

    @Test
    public void pageLoadsAndScriptDrivesTheApp() throws Exception {
        ActivityOnline screen = open();
        CustomWebView web = webView(screen.getWindow().getDecorView());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        JavascriptAction js = (JavascriptAction) shadowOf(web).getJavascriptInterface("TorbeDorJS");
        js.init(); // the app answers the page's init with its parameters
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:getParam('"));

        js.goOnline("{\"WindowType\":1,\"Data\":{\"ActionURL\":\"http://127.0.0.1:1/next.html\"}}");
        ShadowLooper.idleMainLooper(); // the page's call arrives off the main thread, so the load is posted to it
        assertEquals("http://127.0.0.1:1/next.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(js.SetData("grade", "3"));
        assertEquals("3", js.GetData("grade"));
        js.do_command("{\"Action\":\"Client\",\"Data\":{\"Enable\":\"MessageCenter\"}}");
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getCoverFragmentManager().getTopFragment() instanceof MessageFragment);
    }

    @Test
    public void linksAndNewWindowsLeaveThePageOrStay() throws Exception {
        ActivityOnline screen = open();
        CustomWebView web = webView(screen.getWindow().getDecorView());
        JavascriptAction js = (JavascriptAction) shadowOf(web).getJavascriptInterface("TorbeDorJS");

        // a link to an app page opens that page; a plain web link loads in the page itself
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "page://main/ClubPlayerActivity"));
        assertEquals(ClubPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:1/other.html"));
        assertNull(nextStarted());

        // window type 2 opens a new web screen; type 1 without an address loads nothing
        js.goOnline("{\"WindowType\":2,\"Data\":{\"ActionURL\":\"http://127.0.0.1:1/new.html\"}}");
        Intent started = nextStarted();
        assertEquals("http://127.0.0.1:1/new.html", started.getStringExtra("url"));
        js.goOnline("{\"WindowType\":1,\"Data\":{}}");
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageOpensTheBookListsOfATag() throws Exception {
        ActivityOnline screen = open();
        JavascriptAction js = (JavascriptAction) shadowOf(webView(screen.getWindow().getDecorView())).getJavascriptInterface("TorbeDorJS");
        js.do_command("{\"Action\":\"Client\",\"Data\":{\"Enable\":\"booklist\",\"Action\":\"BookListSearchFruit\",\"Data\":{\"bookListTag\":\"Sea\"}}}");
        ShadowLooper.idleMainLooper();
        Intent started = nextStarted();
        assertEquals(ActivityBookListChannelMore.class.getName(), started.getComponent().getClassName());
        ActivityBookListChannelMore lists = Robolectric.buildActivity(ActivityBookListChannelMore.class, started).setup().get();
        assertEquals("Sea", lists.mToolbar.getTitle().toString()); // the tag names the screen
    }

    @Test
    public void pageWithoutTitleBarSendsItsShareData() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebNoTitle.class);
        intent.putExtra("url", PAGE);
        ActivityOnline screen = Robolectric.buildActivity(ActivityWebNoTitle.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        JavascriptAction js = (JavascriptAction) shadowOf(webView(screen.getWindow().getDecorView())).getJavascriptInterface("TorbeDorJS");
        js.do_command("{\"Action\":\"common\",\"Data\":{\"share\":\"s\"}}");
        ShadowLooper.idleMainLooper(); // the share icon is set up on the main thread, with no title bar to hold it
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pageDeletesAStoredNote() throws Exception {
        ActivityOnline screen = open();
        JavascriptAction js = (JavascriptAction) shadowOf(webView(screen.getWindow().getDecorView())).getJavascriptInterface("TorbeDorJS");
        com.torbedor.iReader.idea.bean.PercentIdea idea = new com.torbedor.iReader.idea.bean.PercentIdea();
        app.core.IdeaManager.getInstance().createTable(); // as the app's start-up task does
        idea.unique = "n1";
        idea.remark = "a note";
        app.core.IdeaManager.getInstance().saveIdea(idea);
        js.do_command("{\"Action\":\"deleteIdea\",\"Data\":{\"type\":false,\"bookid\":7,\"uniquechek\":\"n1\"}}");
        assertNull(app.core.IdeaManager.getInstance().queryByUnique("n1"));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the web screen on top, as Android reports it to the app. */
    static ActivityOnline open() {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityOnline.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOnline.class);
        intent.putExtra("url", PAGE);
        ActivityOnline screen = Robolectric.buildActivity(ActivityOnline.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return screen;
    }

    static CustomWebView webView(View v) {
        if (v instanceof CustomWebView) return (CustomWebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CustomWebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
