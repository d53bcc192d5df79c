/*
 * Holds shared theme resource keys and fixed layout numbers, such as page sizes, grid columns,
 * item and line limits, and a text size, as static constants.
 */
package app.core;

/**
 * 主题样式常量
 */
public class ThemeConstants {

    public static final int DEFAULT_PAGE_COUNT = 10;
    public static final int DEFAULT_FLAG = 1;
    public static final int DEFAULT_PAGE_SIZE = 10;

    public static final int GRID_COLUMNS = 4;
    public static final int MAX_ITEMS = 100;
    public static final int MAX_LINES = 15;

    public static final String THEME_BG1 = "theme_bg1";

    public static final String THEME_BG2 = "theme_bg2";

    public static final String THEME_BG3 = "theme_bg3";

    /** 护眼模式背景 */
    public static final String THEME_BG_HUYAN = "theme_bg_huyan";

    public static final int MAX_COLUMNS = 3;

    public static final int TEXT_SIZE = 12;

    public static final String THEME_LAYOUT_PAD70 = "theme_layout_pad70";
    /**
     * Each _ALT key holds the same string as its partner, so either name resolves to the same
     * resource key.
     */
    public static final String THEME_LAYOUT_PAD70_ALT = "theme_layout_pad70";

    public static final String THEME_LAYOUT_PAD100 = "theme_layout_pad100";
    public static final String THEME_LAYOUT_PAD100_ALT = "theme_layout_pad100";

    public static final String THEME_LAYOUT_PHONE35 = "theme_layout_phone35";
    public static final String THEME_LAYOUT_PHONE35_ALT = "theme_layout_phone35";

    public static final String THEME_BG4= "theme_bg4";


    public static final String THEME_PAGER = "theme_pager";

}
