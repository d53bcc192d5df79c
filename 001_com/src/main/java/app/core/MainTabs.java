/*
 * Defines the four bottom tabs of the main screen and tracks which one is selected.
 * getBookStoreTabs lazily builds and caches a list of TabInfo entries whose order and tabIndex
 * match TAB_BOOKSHELF through TAB_MINE, and TAB_COUNT takes that list's size during class
 * initialization. currentTab is process-wide static state read by the is*Tab checks.
 * createTabFragment maps a tab constant to a fragment by asking PageRouter for a registered page,
 * falling back to WebFragment, then routing once more by the fragment's class name.
 */
package app.core;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 主Tabs
 */

public class MainTabs {
    public static final int TAB_BOOKSHELF = 0;
    public static final int TAB_BOOKSTORE = 1;
    public static final int TAB_LIBRARY = 2;
    public static final int TAB_MINE = 3;
    public static final int TAB_UNSET = -1;
    public static final String TITLE_BAR_TYPE = "titleBarType";
    /**
     * Only the static block assigns it in this class; the is*Tab methods compare it with the TAB_
     * constants, so a value outside them makes all four tab checks false.
     */
    public static int currentTab;
    /**
     * Cache filled by the first getBookStoreTabs call; later calls return the same list instance.
     */
    private static List<TabInfo> bookStoreTabs;
    public static final int TAB_HOME = 0;
    /**
     * Computed during class initialization while bookStoreTabs is still null, so the call builds
     * the list and TAB_COUNT becomes 4.
     */
    public static final int TAB_COUNT = getBookStoreTabs().size();

    static {
        // Runs after the field initializers above, so currentTab starts at TAB_UNSET and isActive
        // reports false until something assigns it.
        currentTab = TAB_UNSET;
    }

   public static List<TabInfo> getBookStoreTabs() {
        if (bookStoreTabs != null) {
            return bookStoreTabs;
        }
        // Entries are appended in tab order, so list position equals tabIndex.
        bookStoreTabs = new ArrayList<TabInfo>();
        final String homePageUrl = URL.URL_ONLINE_HOMEPAGE;

        TabInfo bookShelfTab = new TabInfo();
        bookShelfTab.iconNormal = R.drawable.main_tab_icon_shelf_n_new;
        bookShelfTab.iconPressed = R.drawable.main_tab_icon_shelf_p_new;
        bookShelfTab.titleRes = R.string.tab_bookshelf;
        // Only the shelf and store entries get a url, both the online homepage; the library and
        // mine entries leave it null.
        bookShelfTab.url = homePageUrl;
        bookShelfTab.tabIndex = 0;
        bookShelfTab.tag = "bookshelf_button";
        bookStoreTabs.add(bookShelfTab);

        TabInfo bookStoreTab = new TabInfo();
        bookStoreTab.iconNormal = R.drawable.main_tab_icon_store_n_new;
        bookStoreTab.iconPressed = R.drawable.main_tab_icon_store_p_new;
        bookStoreTab.titleRes = R.string.tab_bookstore;
        bookStoreTab.url = homePageUrl;
        bookStoreTab.tabIndex = 1;
        bookStoreTab.tag = "bookstore_button";
        bookStoreTabs.add(bookStoreTab);

        TabInfo tab = new TabInfo();
        tab.iconNormal = R.drawable.main_tab_icon_discover_n_new;
        tab.iconPressed = R.drawable.main_tab_icon_discover_p_new;
        tab.titleRes = R.string.tab_library;
        tab.tabIndex= 2;
        tab.tag = "discovery_button";
        bookStoreTabs.add(tab);

        TabInfo tab2 = new TabInfo();
        tab2.iconNormal = R.drawable.main_tab_icon_mine_n_new;
        tab2.iconPressed = R.drawable.main_tab_icon_mine_p_new;
        tab2.titleRes = R.string.tab_mine;
        tab2.tabIndex = 3;
        bookStoreTabs.add(tab2);

        // Assigned after add, but the list holds this same object, so the stored entry still gets
        // the tag.
        tab2.tag = "mine_button";
        return bookStoreTabs;
    }

    public static boolean isBookShelfTab() {
        return currentTab == TAB_BOOKSHELF;
    }

    /** The shelf tab is on screen. */
    public static boolean isBookShelfShown() {
        return isBookShelfTab();
    }

    /** The closing-book animation lands on the shelf only while its tab is showing. */
    public static boolean canShowOpenAnim() {
        return isBookShelfTab();
    }

    /** A tab has been chosen since the main tabs were created. */
    public static boolean isActive() {
        return currentTab != TAB_UNSET;
    }

    public static boolean isBookStoreTab() {
        return currentTab == TAB_BOOKSTORE;
    }

    public static boolean isLibraryTab() {
        return currentTab == TAB_LIBRARY;
    }

    public static boolean isMineTab() {
        return currentTab == TAB_MINE;
    }

    public static class TabInfo implements Serializable {
        public int iconNormal;
        public int iconPressed;
        public String url;
        public String tag;
        public int titleRes;
        public int tabIndex;
    }

    /**
     * 创建Tab对应的Fragment
     */
    public static BaseFragment createTabFragment(BaseFragment fragment, int tab) {
        // Each tab case builds a Bundle and first asks PageRouter for a registered fragment,
        // falling back to WebFragment; the passed fragment is read only for its immersive flag in
        // the bookstore case.
        BaseFragment baseFragment = null;
        switch (tab) {
            case TAB_BOOKSHELF:
                baseFragment = new BookShelfFragment();
                break;

            case TAB_BOOKSTORE:
                String url = URL.URL_HOME_BOOKSTORE;
                Bundle args = new Bundle();
                args.putBoolean("isShowTitle", false);
                args.putBoolean("isHomePage", true);
                // The bookstore loads data on becoming visible only when the last login did not
                // succeed.
                args.putBoolean("loadDataOnVisible", !Account.getInstance().isLastLoginOk());
                args.putBoolean("isShowBackground", true);
                // Content is pushed below the status bar only when the host fragment is immersive,
                // otherwise padding is 0.
                args.putInt("contentTopPadding", fragment.getIsImmersive() ?
                        Util.getStatusBarHeight() :
                        0);
                // PageRouter is keyed by the bare URL, while the fragment's url argument carries
                // the appended parameters plus the channel-visit marker.
                final String url3 = URL.appendURLParam(url) + "&pca=channel-visit";
                args.putString("url", url3);
                args.putString("channelName", APP.getString(R.string.tab_bookstore));
                baseFragment = PageRouter.createFragment(url, args);
                if (baseFragment == null) {
                    baseFragment = WebFragment.newInstance(args);
                }
                break;
            case TAB_LIBRARY: {
                String homeURL = URL.URL_HOME_CATEGORY;
                Bundle args1 = new Bundle();
                args1.putBoolean("isShowTitle", true);
                args1.putBoolean("loadDataOnVisible", false);
                args1.putBoolean("mIsHomeLibrary", true);
                args1.putBoolean("isShowBackground", true);
                final String url2 = URL.appendURLParam(homeURL) + "&pca=channel-visit";
                args1.putString("url", url2);
                args1.putString("channelName", APP.getString(R.string.tab_library));
                baseFragment = PageRouter.createFragment(homeURL, args1);
                if (baseFragment == null) {
                    baseFragment = WebFragment.newInstance(args1);
                }
            }
                break;

            case TAB_MINE: {
                // The mine tab is routed by plugin url plus "/MineFragment" and gets no url
                // argument.
                String homeURL = "pluginwebdiff_k12mine";
                String mineNative = Util.makePluginUrl(homeURL);
                String mineURL;
                boolean showTitle = false;
                mineURL = mineNative+"/MineFragment";
                Bundle args1 = new Bundle();
                args1.putBoolean("isShowTitle", showTitle);
                args1.putBoolean("loadDataOnVisible", false);
                args1.putBoolean("isShowBackground", true);
                baseFragment = PageRouter.createFragment(mineURL, args1);
                if (baseFragment == null) {
                    baseFragment = WebFragment.newInstance(args1);
                }
            }
            break;

            default:
                break;
        }

        // A second routing pass looks up a page by the chosen fragment's class name, so a page
        // registered for that class replaces it with the same arguments; otherwise the first
        // result is returned.
        BaseFragment result = PageRouter.createFragment(PageRouter.pageUrl(baseFragment.getClass().getName()),
                baseFragment.getArguments());
        return result != null ? result : baseFragment;
    }

}
