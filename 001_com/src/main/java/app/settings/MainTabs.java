/*
 * Defines the main screen's five bottom tabs and builds the fragment shown for each one. getTabs
 * builds the TabItem descriptors once, caching them in a static list, and TAB_COUNT is taken from
 * that list when the class is initialised. currentTab is shared static state that the is*Selected
 * checks read. createTabFragment builds a Bundle of display flags and a URL for each tab index. It
 * first asks PluginFragmentFactory for a fragment, falls back to a WebFragment, and finally lets
 * the factory swap in a plugin replacement keyed by the chosen fragment's class name.
 */
package app.settings;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import plugin.PluginFragmentFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainTabs {
    /**
     * Evaluated during class initialisation by building the tab list, so it equals the five items
     * added in getTabs.
     */
    public static final int TAB_COUNT = getTabs().size();

    public static final int TAB_SHELF = 0;
    public static final int TAB_STORE = 1;
    public static final int TAB_LIBRARY = 2;
    public static final int TAB_CLASS = 3;
    public static final int TAB_MINE = 4;

    public static final int TAB_DEFAULT = TAB_SHELF;

    public static final int TAB_NONE = -1;

    public static final String TITLE_BAR_TYPE_KEY = "titleBarType";

    /**
     * Cached descriptor list. It stays null until the first getTabs call, which happens during
     * class initialisation through TAB_COUNT.
     */
    public static List<TabItem> tabs;

    /**
     * Starts at TAB_NONE (-1), so every is*Selected check returns false until a tab index is
     * stored here.
     */
    public static int currentTab = TAB_NONE;

    /**
     * Describes one tab: its title and icon resources, an optional URL, its position constant, and
     * a tag string.
     */
    public static class TabItem implements Serializable {
        public int titleRes;
        public int iconNormalRes;
        public int iconPressedRes;
        public String url;

        public int tabIndex;
        public String tag;
    }

    /**
     * Builds the list only on the first call; later calls return the same list object, so any edit
     * to an item is seen by every caller.
     */
    public static List<TabItem> getTabs() {
        if (tabs != null) {
            return tabs;
        }
        tabs = new ArrayList<>();
        TabItem item = new TabItem();
        item.iconNormalRes = R.drawable.main_tab_icon_shelf_n_new;
        item.iconPressedRes = R.drawable.main_tab_icon_shelf_p_new;
        item.titleRes = R.string.tab_bookshelf;
        item.url = URL.URL_ONLINE_HOMEPAGE;
        item.tabIndex = TAB_SHELF;
        item.tag = "bookshelf_button";
        tabs.add(item);

        item = new TabItem();
        item.iconNormalRes = R.drawable.main_tab_icon_store_n_new;
        item.iconPressedRes = R.drawable.main_tab_icon_store_p_new;
        item.titleRes = R.string.tab_bookstore;
        item.url = URL.URL_ONLINE_HOMEPAGE;
        item.tabIndex = TAB_STORE;
        item.tag = "bookstore_button";
        tabs.add(item);

        item = new TabItem();
        item.iconNormalRes = R.drawable.main_tab_icon_discover_n_new;
        item.iconPressedRes = R.drawable.main_tab_icon_discover_p_new;
        item.titleRes = R.string.tab_library;
        // The library, class and mine tabs leave url null; their URLs are built in
        // createTabFragment instead.
        item.tabIndex = TAB_LIBRARY;
        item.tag = "discovery_button";
        tabs.add(item);

        item = new TabItem();
        item.iconNormalRes = R.drawable.main_tab_icon_class_n_new;
        item.iconPressedRes = R.drawable.main_tab_icon_class_p_new;
        item.titleRes = R.string.tab_class;
        item.tabIndex = TAB_CLASS;
        tabs.add(item);
        // Setting the tag after add still affects the listed item, because the list holds this
        // same object.
        item.tag = "group_button";

        item = new TabItem();
        item.iconNormalRes = R.drawable.main_tab_icon_mine_n_new;
        item.iconPressedRes = R.drawable.main_tab_icon_mine_p_new;
        item.titleRes = R.string.tab_mine;
        item.tabIndex = TAB_MINE;
        tabs.add(item);
        item.tag = "mine_button";

        return tabs;
    }

    public static boolean isShelfSelected() {
        return currentTab == TAB_SHELF;
    }

    public static boolean isStoreSelected() {
        return currentTab == TAB_STORE;
    }

    public static boolean isLibrarySelected() {
        return currentTab == TAB_LIBRARY;
    }

    public static boolean isClassSelected() {
        return currentTab == TAB_CLASS;
    }

    /**
     * The index should be one of the five TAB_ constants. The shelf tab is always a native
     * BookShelfFragment, while the other four try a plugin fragment for their URL before falling
     * back to a WebFragment with the same arguments.
     */
    public static BaseFragment createTabFragment(BaseFragment parent, int index) {
        String url;
        Bundle arguments;
        BaseFragment fragment = null;
        switch (index) {
            case TAB_SHELF:
                fragment = new BookShelfFragment();
                break;
            case TAB_STORE:
                url = URL.URL_HOME_BOOKSTORE;
                arguments = new Bundle();
                arguments.putBoolean("isShowTitle", false);
                arguments.putBoolean("isHomePage", true);
                // Logged-out users get lazy loading, so the page loads when it becomes visible;
                // logged-in users load immediately.
                arguments.putBoolean("loadDataOnVisible", !Account.getInstance().isLoggedIn());
                arguments.putBoolean("isShowBackground", true);

                // In immersive mode the content is pushed down by the status bar height so it is
                // not drawn under the bar; otherwise no padding is added.
                int topPadding = parent.getIsImmersive() ? Util.getStatusBarHeight() : 0;
                arguments.putInt("contentTopPadding", topPadding);
                // The stored URL carries the common parameters appended by appendURLParam, plus a
                // channel-visit marker, while the plugin lookup below still uses the bare url.
                arguments.putString("url", URL.appendURLParam(url) + "&pca=channel-visit");
                arguments.putString("channelName", APP.getString(R.string.tab_bookstore));
                fragment = PluginFragmentFactory.create(url, arguments);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(arguments);
                }
                break;

            case TAB_LIBRARY:
                url = URL.URL_HOME_CATEGORY;
                arguments = new Bundle();
                arguments.putBoolean("isShowTitle", true);
                arguments.putBoolean("loadDataOnVisible", false);
                arguments.putBoolean("mIsHomeLibrary", true);
                arguments.putBoolean("isShowBackground", true);
                arguments.putString("url", URL.appendURLParam(url) + "&pca=channel-visit");
                arguments.putString("channelName", APP.getString(R.string.tab_library));
                fragment = PluginFragmentFactory.create(url, arguments);
                if (fragment == null) {
                    fragment = WebFragment.newInstance(arguments);
                }
                break;

            case TAB_CLASS:
            	String classPlugin = "pluginwebdiff_k12bookstore2";
            	String classModule = "/ClassHomeFragment";
                // The plugin URL is made from the plugin name, with the module path appended to
                // pick the page inside that plugin.
                url = Util.makePluginUrl(classPlugin) + classModule;
                    arguments = new Bundle();
                    arguments.putBoolean("isShowTitle", false);
                    arguments.putBoolean("loadDataOnVisible", false);
                    arguments.putBoolean("isShowBackground", true);
                        fragment = PluginFragmentFactory.create(url, arguments);
                        if (fragment == null) {
                        fragment = WebFragment.newInstance(arguments);
                        }
                break;
            case TAB_MINE:
            	String minePlugin = "pluginwebdiff_k12mine";
            	String mineModule = "/MineFragment";
                url = Util.makePluginUrl(minePlugin) + mineModule;
                    arguments = new Bundle();
                    arguments.putBoolean("isShowTitle", false);
                    arguments.putBoolean("loadDataOnVisible", false);
                    arguments.putBoolean("isShowBackground", true);
                        fragment = PluginFragmentFactory.create(url, arguments);
                        if (fragment == null) {
                        	fragment = WebFragment.newInstance(arguments);
                        }
                break;

        }

        // A second lookup, keyed by the chosen fragment's class name and reusing its arguments,
        // lets a plugin override even the native or web fragment picked above; if none is found,
        // the chosen fragment is returned.
        BaseFragment pluginFragment = PluginFragmentFactory.create(
                PluginFragmentFactory.urlForClass(fragment.getClass().getName()), fragment.getArguments());


        return pluginFragment != null ? pluginFragment : fragment;
    }

}
