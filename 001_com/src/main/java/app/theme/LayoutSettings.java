/*
 * Loads and saves the page layout for one screen-size profile, kept in a SharedPreferences file
 * named by the key. It covers paddings and margins as fractions, the info bar and the system bar.
 * loadLayout first constructs an instance, which runs the instance initializer; that resets the
 * shared static defaults from DeviceInfor.getScreenInch, and only then are the stored values read
 * with those defaults as fallbacks. The turn mode picks one of three key sets (One, Two, Scroll),
 * while setHorizontalPadding and setVerticalPadding write all three sets at once.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;

public class LayoutSettings {
	/**
	 * loadLayout falls back to scrollMarginE for modeTwo and for the modeOne side margins, and to
	 * scrollMarginB for modeScroll.
	 */
	public static final float scrollMarginA = 0.04f;
	public static final float scrollMarginB = 0.10f;
	public static final float scrollMarginC = 0.15f;

	public static final float scrollMarginD = 0.04f;
	public static final float scrollMarginE = 0.10f;
	public static final float scrollMarginF = 0.15f;

	public static final float scrollMarginG = 0.04f;
	public static final float scrollPaddingTopA = 0.15f;
	public static final float scrollPaddingTopB = 0.20f;

	public static final float scrollPaddingTopC = 0.03f;
	public static final float scrollPaddingTopD = 0.15f;
	public static final float scrollPaddingTopE = 0.20f;

	public static final float scrollPaddingTopF = 0.04f;
	public static final float scrollPaddingTopG = 0.20f;
	public static final float scrollPaddingTopH = 0.20f;

	public static final float scrollPaddingTopI = 0.03f;
	public static final float scrollPaddingTopJ = 0.20f;
	public static final float scrollPaddingTopK = 0.20f;

	/**
	 * Static and shared by every instance. The instance initializer overwrites them on each
	 * construction, so once any LayoutSettings exists their values depend on the screen size.
	 */
	public static float defaultHorizontalPadding = 0.10f;
	public static float defaultVerticalPadding = 0.10f;

	public static float defaultHorizontalMargin = 0.04f;

	public static float defaultInfoPadding = 0.15f;
	public static float defaultInfoMargin = 0.04f;
	public static float defaultInfoSpacing = 0.15f;

	/**
	 * Turn modes accepted by loadLayout. modeScroll is 3, so a type of 2 matches no case.
	 */
	public static final int modeOne = 0;
	public static final int modeTwo = 1;
	public static final int modeScroll = 3;

	public SharedPreferences prefs;

	public String layoutName ;
	public String layoutThumb ;

	public int layoutType;

	public boolean realBook;
	public boolean showSysBar;
	public boolean showInfoBar;

	public float paddingLeft;
	public float paddingRight;
	public float paddingTop;
	public float paddingBottom;

	public float marginLeft;
	public float marginRight;
	public float marginTop;
	public float marginBottom;

	public float infoBarHeight;

	public static LayoutSettings loadLayout(String key, int type) {
		LayoutSettings l = new LayoutSettings();
		Context context = APP.getAppContext();
		SharedPreferences prefs = context.getSharedPreferences(key, APP.getPreferenceMode());
		l.setPreferences(prefs);

		// layout name
		String name = prefs.getString("LayoutName", "@string/custom");
		l.layoutName = APP.getString(name, name);

		// layout thumb
		l.layoutThumb = prefs.getString("LayoutThumb", null);

		// When their keys are missing, the system bar is hidden, the info bar is shown, and the
		// info bar height falls back to 0.15.
		l.showSysBar = prefs.getBoolean("ShowSysBar", false);

		l.showInfoBar = prefs.getBoolean("ShowInfoBar", true);
		l.infoBarHeight = prefs.getFloat("InfoBarHEIGHT", 0.15f);

		// A type matching no case leaves realBook false and every padding and margin at 0.0f.
		switch (type) {
		case LayoutSettings.modeOne:
			l.realBook = prefs.getBoolean("RealBookOne", true);

			l.paddingLeft = prefs.getFloat("PaddingLOne", defaultHorizontalPadding);
			l.paddingRight = prefs.getFloat("PaddingROne", defaultHorizontalPadding);

			// On irregularly shaped screens the phone layout gets a larger top padding
			float paddingTop = prefs.getFloat("PaddingTOne", defaultVerticalPadding);
			// The check compares string values, so phone35LayoutKey2, which holds the same text,
			// also matches.
			if (ThemeKeys.phone35LayoutKey.equals(key)) {
				// Example: a stored or default 0.10 becomes about 0.1333 when
				// DiffShapeScreenUtil.mIsDiffScreen is set. The scaled value is not written back,
				// so the stored key keeps 0.10.
				l.paddingTop = DiffShapeScreenUtil.mIsDiffScreen ? (paddingTop * 4 / 3) : paddingTop;
			} else {
				l.paddingTop = paddingTop;
			}

			l.paddingBottom = prefs.getFloat("PaddingBOne", defaultVerticalPadding);

			// Side margins fall back to scrollMarginE (0.10), and top and bottom fall back to 0.
			l.marginLeft = prefs.getFloat("MarginLOne", scrollMarginE);
			l.marginRight = prefs.getFloat("MarginROne", scrollMarginE);
			l.marginTop = prefs.getFloat("MarginTOne", 0.0f);
			l.marginBottom = prefs.getFloat("MarginBOne", 0.0f);
			break;
		case LayoutSettings.modeTwo:
			l.realBook = prefs.getBoolean("RealBookTwo", true);

			// modeTwo does not use the screen-size defaults and falls back to 0.10 on all four
			// sides.
			l.paddingLeft = prefs.getFloat("PaddingLTwo", scrollMarginE);
			l.paddingRight = prefs.getFloat("PaddingRTwo", scrollMarginE);
			l.paddingTop = prefs.getFloat("PaddingTTwo", scrollMarginE);
			l.paddingBottom = prefs.getFloat("PaddingBTwo", scrollMarginE);

			l.marginLeft = prefs.getFloat("MarginLTwo", scrollMarginE);
			l.marginRight = prefs.getFloat("MarginRTwo", scrollMarginE);
			l.marginTop = prefs.getFloat("MarginTTwo", 0.0f);
			l.marginBottom = prefs.getFloat("MarginBTwo", 0.0f);
			break;
		case LayoutSettings.modeScroll:
			l.realBook = prefs.getBoolean("RealBookScroll", false);

			// modeScroll defaults all four paddings and the side margins to scrollMarginB (0.10).
			// Its realBook default is false, unlike the two page modes.
			l.paddingLeft = prefs.getFloat("PaddingLScroll", scrollMarginB);
			l.paddingRight = prefs.getFloat("PaddingRScroll", scrollMarginB);
			l.paddingTop = prefs.getFloat("PaddingTScroll", scrollMarginB);
			l.paddingBottom = prefs.getFloat("PaddingBScroll", scrollMarginB);

			l.marginLeft = prefs.getFloat("MarginLScroll", scrollMarginB);
			l.marginRight = prefs.getFloat("MarginRScroll", scrollMarginB);
			l.marginTop = prefs.getFloat("MarginTScroll", 0.0f);
			l.marginBottom = prefs.getFloat("MarginBScroll", 0.0f);
			break;
		}

		return l;
	}

	{
		// Runs before the constructor body on every new instance. Sizes THREE through SIX and any
		// unlisted size share one set of values. SEVEN raises the paddings to 0.15, the info
		// padding and spacing to 0.2, and lowers the info margin to 0.03; TEN does the same but
		// raises the paddings to 0.2.
		switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
			defaultHorizontalPadding = 0.10f;
			defaultVerticalPadding = 0.10f;

			defaultHorizontalMargin = 0.04f;

			defaultInfoPadding = 0.15f;
			defaultInfoMargin = 0.04f;
			defaultInfoSpacing = 0.15f;
			break;
		case SEVEN:
			defaultHorizontalPadding = 0.15f;
			defaultVerticalPadding = 0.15f;

			defaultHorizontalMargin = 0.04f;

			defaultInfoPadding = 0.2f;
			defaultInfoMargin = 0.03f;
			defaultInfoSpacing = 0.2f;
			break;
		case TEN:
			defaultHorizontalPadding = 0.2f;
			defaultVerticalPadding = 0.2f;

			defaultHorizontalMargin = 0.04f;

			defaultInfoPadding = 0.2f;
			defaultInfoMargin = 0.03f;
			defaultInfoSpacing = 0.2f;
			break;
		default:
			defaultHorizontalPadding = 0.10f;
			defaultVerticalPadding = 0.10f;

			defaultHorizontalMargin = 0.04f;

			defaultInfoPadding = 0.15f;
			defaultInfoMargin = 0.04f;
			defaultInfoSpacing = 0.15f;
			break;
		}
	}

	public LayoutSettings() {
	}

	/**
	 * Private, so only loadLayout binds a file; an instance from the public constructor has prefs
	 * null when a setter runs.
	 */
	private void setPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Updates left and right on this instance only, but stores the value under the One, Two and
	 * Scroll keys, so every turn mode loads it next time.
	 */
	public void setHorizontalPadding(float percent) {
		paddingLeft = paddingRight = percent;

		Util.setSetting(prefs, "PaddingLOne", percent);
		Util.setSetting(prefs, "PaddingROne", percent);
		Util.setSetting(prefs, "PaddingLTwo", percent);
		Util.setSetting(prefs, "PaddingRTwo", percent);
		Util.setSetting(prefs, "PaddingLScroll", percent);
		Util.setSetting(prefs, "PaddingRScroll", percent);
	}

	/**
	 * Follows the same pattern as setHorizontalPadding for top and bottom. The 4/3 scaling in
	 * loadLayout is applied again on the next load rather than stored.
	 */
	public void setVerticalPadding(float percent) {
		paddingTop = paddingBottom = percent;

		Util.setSetting(prefs, "PaddingTOne", percent);
		Util.setSetting(prefs, "PaddingBOne", percent);
		Util.setSetting(prefs, "PaddingTTwo", percent);
		Util.setSetting(prefs, "PaddingBTwo", percent);
		Util.setSetting(prefs, "PaddingTScroll", percent);
		Util.setSetting(prefs, "PaddingBScroll", percent);
	}
}
