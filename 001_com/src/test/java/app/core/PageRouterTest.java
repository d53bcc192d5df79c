package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The URL router: a page:, plugin: or web address opens the screen that serves it. */
@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {

    @Test
    public void linksOpenTheirScreens() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PageRouter.openUrl(host, "page://main/ActivityAbout", null));
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), next.getComponent().getClassName());

        // a page that is a fragment is hosted by a container, which builds it back from "url"
        String web = "https://k12.example/notice.html";
        assertTrue(PageRouter.openUrl(host, web, null));
        next = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityContainer.class.getName(), next.getComponent().getClassName());
        BaseFragment page = PageRouter.createFragment(next.getStringExtra("url"), next.getExtras());
        assertTrue(page instanceof WebFragment);
        assertEquals(web, page.getArguments().getString("url"));

        // a plain web link inside a web page is left to that page
        assertFalse(PageRouter.openUrlWithWebFlag(true, host, web, null, true));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void pluginPagesNotInstalledOpenThePluginLoader() {
        ActivityLauncher l = PageRouter.resolveTarget("plugin://pluginwebdiff_k12mine:12/SettingFragment", null);
        assertEquals(LoadPluginFragment.class, l.target);
        assertEquals("pluginwebdiff_k12mine", l.extras.getString(LoadPluginPresenter.KEY_PLUGIN_ID));
        assertEquals(12.0, l.extras.getDouble(LoadPluginPresenter.KEY_PLUGIN_VERSION), 0);
        // no version: whatever is installed serves
        l = PageRouter.resolveTarget("plugin://pluginwebdiff_k12mine/SettingFragment", null);
        assertEquals(0.0, l.extras.getDouble(LoadPluginPresenter.KEY_PLUGIN_VERSION), 0);
        // a web address the plugin table claims goes to its plugin, not to the web page
        l = PageRouter.resolveTarget("https://host.example/zybook/u/p/book.php?key=17B12345", null);
        assertEquals(LoadPluginFragment.class, l.target);
        assertEquals("pluginwebdiff_k12bookdetail", l.extras.getString(LoadPluginPresenter.KEY_PLUGIN_ID));
    }

    @Test
    public void pagesAreFoundByFullOrSimpleNameAndOthersResolveToNothing() {
        assertEquals(WebFragment.class,
                PageRouter.resolveTarget("page://main/com.torbedor.iReader.ui.fragment.WebFragment", null).target);
        assertEquals(ActivityLauncher.TYPE_ACTIVITY, PageRouter.resolveTarget("page://main/ActivityAbout", null).type);
        assertNull(PageRouter.resolveTarget("page://main/NoSuchFragment", null));
        assertNull(PageRouter.resolveTarget("page://main/java.lang.String", null));
        assertNull(PageRouter.resolveTarget("ftp://host.example/a", null));
        assertNull(PageRouter.resolveTarget("", null));
    }
}
