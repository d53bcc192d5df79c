package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Locale;

import app.core.SpanInfo;

/**
 * The items of the app's menus, with the ids their handlers switch on, and the menu bar sizes.
 */
public class IMenu {

    /** Height of the status bar above a menu head. */
    public static int MENU_HEAD_HEI = Util.getStatusBarHeight();
    /** Height of the navigation bar below a menu foot; measured by the first activity. */
    public static int MENU_FOOT_HEI;

    /** Rest-reminder minutes in the order of the reading settings' choices. */
    private static final int[] REST_MINUTES = {90, 60, 30, 0};

    /** The format with the count filled in, e.g. a "%d" in the text. */
    public static String file2ShelfHTML(String format, int count) {
        return format == null ? null : String.format(Locale.getDefault(), format, count);
    }

    /** How far the content of the current window starts below the top of the screen. */
    public static int getDetaStatusBar() {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return 0;
        }
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content == null) {
            return 0;
        }
        int[] location = new int[2];
        content.getLocationOnScreen(location);
        return location[1];
    }

    /** The reading settings' index of the current page-turn effect (index 0 is effect 1). */
    public static int initEffectModeIndex() {
        return (ConfigMgr.getInstance().getReadConfig().mBookEffectMode + 3) % 4;
    }

    /** The reading settings' index of the current rest-reminder time. */
    public static int initSetSleepIndex() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        int minutes = config.mEnableRestMind ? config.mRestMindTime : 0;
        for (int i = 0; i < REST_MINUTES.length; i++) {
            if (REST_MINUTES[i] == minutes) {
                return i;
            }
        }
        return REST_MINUTES.length - 1;
    }

    /** Bottom bar of the TXT/EPUB reader. */
    public static ArrayList<MenuItem> initReadMenu() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem("目录", 0, 5));
        items.add(new MenuItem("亮度", R.drawable.menu_light_icon1, 3));
        items.add(new MenuItem("设置", R.drawable.icon_item_setting, 1));
        items.add(new MenuItem(APP.getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, 14));
        return items;
    }

    /** Bottom bar of the HTML/CHM reader. */
    public static ArrayList<MenuItem> initReadHTMLMenu() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem("上一页", 0, 11));
        items.add(new MenuItem("首页", 0, 10));
        items.add(new MenuItem("下一篇", 0, 12));
        items.add(new MenuItem("目录", 0, 5));
        items.add(new MenuItem("亮度", R.drawable.menu_light_icon1, 3));
        items.add(new MenuItem("缩放", 0, 13));
        items.add(new MenuItem("方向", R.drawable.menu_screen_icon_h, 9));
        items.add(new MenuItem("设置", R.drawable.icon_item_setting, 7));
        return items;
    }

    /** Bottom bar of the comic reader. */
    public static ArrayList<MenuItem> initCartoonReadMenu() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem("目录", 0, 1));
        items.add(new MenuItem(APP.getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, 14));
        items.add(new MenuItem("设置", R.drawable.icon_item_setting, 4));
        return items;
    }

    /**
     * The reader's "more" list: a bookmark to add or remove, search in the book, ideas to show or hide where the
     * book has them, and for an online book sharing and adding to a book list. The readers pass the page's
     * bookmark state last (ReadMoreMenuHelper's tenth argument).
     */
    public static ArrayList<MenuItem> initReadMoreMenu(boolean isBookmark, boolean isOnlineBook, boolean isNote,
                                                       boolean isBookshelf, boolean hasBookmark) {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(hasBookmark ? new MenuItem("删除书签", 0, 28) : new MenuItem("添加书签", 0, 21));
        items.add(new MenuItem("搜索", 0, 20));
        if (isNote) {
            items.add(SPHelper.getInstance().isIdeaSwitchOn() ? new MenuItem("隐藏想法", 0, 26)
                    : new MenuItem("显示想法", 0, 27));
        }
        if (isOnlineBook) {
            items.add(new MenuItem("加入书单", 0, 23));
            items.add(new MenuItem("分享", R.drawable.icon_share, 19));
        }
        return items;
    }

    /** Sort choices of the bookshelf, by index: time, name, folder, local books first. */
    public static ArrayList<MenuItem> initBookShelSortfMenu() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_time), 0, 4));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_name), 0, 1));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_folder), 0, 2));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_local), 0, 3));
        return items;
    }

    /** Sort orders of the local file list: name, time, size. */
    public static ArrayList<MenuItem> initLoaclMenu() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem("按名称", 0, 1));
        items.add(new MenuItem("按时间", 0, 2));
        items.add(new MenuItem("按大小", 0, 3));
        return items;
    }

    /** Popup of one local book or file; adding to the shelf is hidden when it is already there. */
    public static ArrayList<MenuItem> initLocalBookMenu(boolean onShelf) {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        if (!onShelf) {
            items.add(new MenuItem("加入书架", 0, 1));
        }
        items.add(new MenuItem("详情", 0, 2));
        items.add(new MenuItem("删除", 0, 3));
        return items;
    }

    /** Bottom bar of the bookshelf edit mode: move to a folder (1), select all (3). */
    public static ArrayList<SpanInfo> initModuleBookShelfEidt() {
        ArrayList<SpanInfo> items = new ArrayList<SpanInfo>();
        items.add(span(APP.getString(R.string.Classification_move), 1));
        items.add(span(APP.getString(R.string.public_select_all), 3));
        return items;
    }

    /** Button of the avatar editor that crops and uses the picture. */
    public static ArrayList<SpanInfo> initIconEditEnter() {
        ArrayList<SpanInfo> items = new ArrayList<SpanInfo>();
        items.add(span(APP.getString(R.string.icon_edit_use), 1));
        return items;
    }

    /** Button of the avatar editor that leaves or picks another picture. */
    public static ArrayList<SpanInfo> initIconEditReelect() {
        ArrayList<SpanInfo> items = new ArrayList<SpanInfo>();
        items.add(span(APP.getString(R.string.icon_edit_reselect), 0));
        return items;
    }

    private static SpanInfo span(CharSequence text, int id) {
        SpanInfo info = new SpanInfo();
        info.text = text;
        info.startOffset = id;
        info.visible = true;
        return info;
    }
}
