/*
 * Preference file names for themes and layouts, plus default counts and sizes. The three *Key2
 * constants hold the same strings as their unsuffixed pairs, so both name the same
 * SharedPreferences file. The equals check in LayoutSettings against phone35LayoutKey therefore
 * matches either one.
 */
package app.theme;

public class ThemeKeys {
	/*---------- Theme Keys ----------*/

	public static final String pagerKey = "theme_pager";

	public static final String bg1Key = "theme_bg1";
	public static final String bg2Key = "theme_bg2";
	public static final String bg3Key = "theme_bg3";
	public static final String bg4Key = "theme_bg4";
	public static final String huyanKey = "theme_bg_huyan";

	public static final String phone35LayoutKey = "theme_layout_phone35";
	public static final String pad70LayoutKey = "theme_layout_pad70";
	public static final String pad100LayoutKey = "theme_layout_pad100";

	public static final String phone35LayoutKey2 = "theme_layout_phone35";
	public static final String pad70LayoutKey2 = "theme_layout_pad70";
	public static final String pad100LayoutKey2 = "theme_layout_pad100";

	/*---------- Default Values ----------*/

	public static final int defaultPageSize = 10;
	public static final int defaultRowCount = 3;

	public final static int maxCacheSize = 10;
	public final static int defaultColumnCount = 12;
	public final static int maxRecentCount = 100;

	public static final int defaultTurnMode = 1;
	public static final int defaultFontScale = 4;

	public static final int defaultSpacing = 15;
}
