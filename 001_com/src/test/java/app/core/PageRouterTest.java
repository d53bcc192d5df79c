package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL router's rules (LinkRouterTest opens the screens): which page a link resolves to. */
@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {

    @Test
    public void pluginPagesNotInstalledAskTheLoaderForTheirVersion() {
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
        // the container screen builds a web page back from its "url"
        BaseFragment page = PageRouter.createFragment("https://k12.example/notice.html", null);
        assertTrue(page instanceof WebFragment);
        assertEquals("https://k12.example/notice.html", page.getArguments().getString("url"));
        assertNull(PageRouter.createFragment("page://main/ActivityAbout", null));
        assertNull(PageRouter.resolveTarget("page://main/java.lang.String", null));
        assertNull(PageRouter.resolveTarget("ftp://host.example/a", null));
        assertNull(PageRouter.resolveTarget("", null));
    }
}
