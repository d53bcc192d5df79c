package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

import server.LoopbackServer;

/**
 * The main screen's bookstore tab: its plugin page, and without that plugin its web page with the
 * app's bridge, inside the tab; a screen whose only page is the plugin loader keeps its web page;
 * a plugin page that cannot load shows its message and retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class StoreTabsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(tmp.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void bookstoreTabShowsTheStorePage() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityBookShelf.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        for (int i = 0; i < 5; i++) pause();
        // a second on, the other tabs are built (the library's page asks for the same plugin); the tap then
        // shows the store once that answer came, so no request is left open for the next test
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ArrayList<View> tab = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(tab, "bookstore_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tab.get(0).performClick();

        // the server holds no store plugin, so the store opens as its web page, bridge attached
        CustomWebView web = null;
        for (int i = 0; i < 100 && web == null; i++) {
            pause();
            web = shownWebView(main.getWindow().getDecorView());
        }
        assertNotNull(web);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(server.host() + "/zybk/channel/index?") && loaded.contains("key=k12_selection"));
        assertNotNull(shadowOf(web).getJavascriptInterface("TorbeDorJS"));
        // the web page took the loader's place inside the tab: no cover, the tab bar still shows
        assertEquals(1, main.getCoverFragmentManager().getFragmentCount());
        assertTrue(tab.get(0).isShown());
    }

    @Test
    public void onlyPageReplacedByItsWebPageKeepsTheScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityContainer.class)
                .putExtra("url", server.host() + "/zybk/category/index?key=cat1");
        ActivityContainer screen = Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
        for (int i = 0; i < 100 && !(screen.getCoverFragmentManager().getTopFragment() instanceof WebFragment); i++) pause();
        // the store plugin's loader gave its place to the web page, and the screen stays
        BaseFragment page = screen.getCoverFragmentManager().getTopFragment();
        assertTrue(page instanceof WebFragment);
        assertEquals("pluginwebdiff_k12bookstore", page.getArguments().getString(LoadPluginPresenter.KEY_PLUGIN_ID));
        assertEquals(1, screen.getCoverFragmentManager().getFragmentCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pluginPageThatCannotLoadShowsItsMessageAndRetry() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityContainer.class)
                .putExtra("url", "plugin://pluginwebdiff_k12group/SelectShareGroupFragment");
        ActivityContainer screen = Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
        View error = screen.findViewById(R.id.error);
        for (int i = 0; i < 100 && !error.isShown(); i++) pause();
        assertTrue(error.isShown());
        assertEquals(screen.getString(R.string.tip_net_error), ((TextView) screen.findViewById(R.id.detail_fail_tip)).getText().toString());
        error.performClick();
        assertFalse(error.isShown());
        assertTrue(screen.findViewById(R.id.loading_progressBar).isShown());
    }

    private static void pause() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }

    private static CustomWebView shownWebView(View v) {
        if (v instanceof CustomWebView && v.isShown() && shadowOf((CustomWebView) v).getLastLoadedUrl() != null) {
            return (CustomWebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CustomWebView w = shownWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }
}
