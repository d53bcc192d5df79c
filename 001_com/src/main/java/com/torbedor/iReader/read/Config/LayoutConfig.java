/*
 * Loads one reading layout's padding, margin, info-bar and page-style settings from a named
 * SharedPreferences file, and writes padding changes back to that file. load is the only way to
 * get an instance. It runs the private constructor, which first stores screen-size padding
 * defaults in static fields. It then opens the preference file, reads the keys shared by all
 * layouts, and reads one set of per-layout keys chosen by the layout type. The two padding setters
 * store one value under the keys of all three layout types, so each layout of that file picks it
 * up the next time it is loaded.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;

public class LayoutConfig
{
	/**
	 * Preference file that the setters write through. It is assigned in load right after
	 * construction, and load is the only place instances are created.
	 */
	private SharedPreferences preferences;
	public String layoutName;
	public String layoutThumb;
	public float paddingLeft;
	public float paddingRight;
	public float paddingTop;
	public float paddingBottom;
	public float marginLeft;
	public float marginRight;
	public float marginTop;
	public float marginBottom;
	/**
	 * Read from a different key per layout type. It defaults to true for layouts one and two and
	 * to false for scroll.
	 */
	public boolean realBook;

	/**
	 * Read from InfoBarHEIGHT with a default of 0.15. This key is shared by every layout type of
	 * one preference file.
	 */
	public float infoBarHeight;
	public boolean showInfoBar;

	// ////////////////////////////////////////////////////////////////////////////////////
	public int layoutType;
	public boolean showSysBar;
	/**
	 * These six statics are not final. Every construction overwrites all of them with values for
	 * the current screen size, so read them only after load has run. Until then they hold the
	 * phone values given here.
	 */
	public static float DEFAULT_PADDING_LR = 0.1f;
	public static float DEFAULT_PADDING_TB = 0.1f;
	public static float PADDING_LR_SMALL = 0.04f;
	public static float PADDING_LR_LARGE = 0.15f;
	public static float PADDING_TB_SMALL = 0.04f;
	public static float PADDING_TB_LARGE = 0.15f;
	public static final float SEVEN_PADDING_DEFAULT = 0.15f;
	public static final float TEN_PADDING_DEFAULT = 0.2f;
	public static final float TABLET_PADDING_LR_SMALL = 0.04f;
	public static final float TABLET_PADDING_LR_LARGE = 0.2f;
    public static final float TABLET_PADDING_TB_DEFAULT = 0.2f;
	public static final float TABLET_PADDING_TB_SMALL = 0.03f;
    public static final float TABLET_PADDING_TB_LARGE = 0.2f;
    public static final float TABLET_PADDING_XLARGE = 0.2f;

	/**
	 * Phones of three to six inches, and any size not listed, get a default of 0.1, small 0.04 and
	 * large 0.15. Seven-inch screens widen the default to 0.15 and ten-inch screens to 0.2.
	 */
	private LayoutConfig()
	{
		// 判断屏幕类型，手机，平板
		// 设置不同的边距
		switch (DeviceInfor.getScreenInch())
		{
		case THREE:
		case FOUR:
		case FIVE:
		case SIX:
			DEFAULT_PADDING_LR = 0.1f;
			DEFAULT_PADDING_TB = 0.1f;
			PADDING_LR_SMALL = 0.04f;
			PADDING_LR_LARGE = 0.15f;
			PADDING_TB_SMALL = 0.04f;
			PADDING_TB_LARGE = 0.15f;
			break;
		case SEVEN:
			DEFAULT_PADDING_LR = 0.15f;
			DEFAULT_PADDING_TB = 0.15f;
			PADDING_LR_SMALL = 0.04f;
			PADDING_LR_LARGE = 0.2f;
			PADDING_TB_SMALL = 0.03f;
			PADDING_TB_LARGE = 0.2f;
			break;
		case TEN:
			DEFAULT_PADDING_LR = 0.2f;
			DEFAULT_PADDING_TB = 0.2f;
			PADDING_LR_SMALL = 0.04f;
			PADDING_LR_LARGE = 0.2f;
			PADDING_TB_SMALL = 0.03f;
			PADDING_TB_LARGE = 0.2f;
			break;
		default: // 平板适用手机版面
			DEFAULT_PADDING_LR = 0.1f;
			DEFAULT_PADDING_TB = 0.1f;
			PADDING_LR_SMALL = 0.04f;
			PADDING_LR_LARGE = 0.15f;
			PADDING_TB_SMALL = 0.04f;
			PADDING_TB_LARGE = 0.15f;
			break;
		}
	}

	/**
	 * Fixed padding values. Unlike the non-final statics above, they do not change with screen
	 * size.
	 */
	public static final float PADDING_SMALL_A = 0.04f;
	public static final float PADDING_MEDIUM_A = 0.1f;
	public static final float PADDING_LARGE_A = 0.15f;
	public static final float PADDING_SMALL_B = 0.04f;
	public static final float PADDING_MEDIUM_B = 0.1f;
	public static final float PADDING_LARGE_B = 0.15f;
	public static final float PADDING_SMALL_C = 0.04f;
	public static final float PADDING_LARGE_C = 0.15f;
	public static final float PADDING_XLARGE = 0.2f;
	public static final float PADDING_TINY = 0.03f;

	/**
	 * Layout type codes accepted by load. Any other value, such as 2, skips every branch and
	 * leaves realBook false and every padding and margin at 0.
	 */
	public static final int LAYOUT_ONE = 0;
	public static final int LAYOUT_TWO = 1;
	public static final int LAYOUT_SCROLL = 3;

	// ////////////////////////////////////////////////////////////////////////////////////

	public void setPaddingLeftRight(float f)
	{
		// Only this instance's left and right fields change. The value is also saved under the
		// One, Two and Scroll keys, so instances already loaded for the other layout types keep
		// their old padding until they are loaded again.
		paddingLeft = f;
		paddingRight = f;
		Util.setSetting(preferences, "PaddingLOne", f);
		Util.setSetting(preferences, "PaddingROne", f);

		Util.setSetting(preferences, "PaddingLTwo", f);
		Util.setSetting(preferences, "PaddingRTwo", f);

		Util.setSetting(preferences, "PaddingLScroll", f);
		Util.setSetting(preferences, "PaddingRScroll", f);

	}

	/**
	 * Same pattern for top and bottom. When load reads PaddingTOne for the phone35 file on a
	 * flagged screen it scales the value by 4/3, so the stored value and the loaded top can
	 * differ.
	 */
	public void setPaddingTopBottom(float f)
	{
		paddingTop = f;
		paddingBottom = f;
		Util.setSetting(preferences, "PaddingTOne", f);
		Util.setSetting(preferences, "PaddingBOne", f);

		Util.setSetting(preferences, "PaddingTTwo", f);
		Util.setSetting(preferences, "PaddingBTwo", f);

		Util.setSetting(preferences, "PaddingTScroll", f);
		Util.setSetting(preferences, "PaddingBScroll", f);
	}

	private void setSharedPreference(SharedPreferences sp)
	{
		this.preferences = sp;
	}

	/**
	 * t names the preference file. layoutType chooses which key suffix, One, Two or Scroll,
	 * supplies the per-layout values.
	 */
	public static LayoutConfig load(String t, int layoutType)
	{
		float factor;

		// Constructing first is required: the constructor refreshes DEFAULT_PADDING_LR and
		// DEFAULT_PADDING_TB, which the LAYOUT_ONE branch below uses as its fallbacks.
		LayoutConfig layoutConfig = new LayoutConfig();
		SharedPreferences sp = APP.getAppContext().getSharedPreferences(t, APP.getPreferenceMode());
		layoutConfig.setSharedPreference(sp);

		{
			String layoutNameKey = sp.getString("LayoutName", "@string/custom");
			// The stored value, defaulting to @string/custom, is passed to APP.getString as both
			// arguments, and the result becomes the display name.
			layoutConfig.layoutName = APP.getString(layoutNameKey, layoutNameKey);
			layoutConfig.layoutThumb = sp.getString("LayoutThumb", null);
		}

		layoutConfig.showSysBar = sp.getBoolean("ShowSysBar", false);
		layoutConfig.showInfoBar = sp.getBoolean("ShowInfoBar", true);
		layoutConfig.infoBarHeight = sp.getFloat("InfoBarHEIGHT", 0.15f);

		if (layoutType == LAYOUT_ONE)
		{
			// layout 1
			layoutConfig.realBook = sp.getBoolean("RealBookOne", true);
			// Only this layout's padding fallbacks follow the screen size. The Two and Scroll
			// branches fall back to a fixed 0.1.
			layoutConfig.paddingLeft = sp.getFloat("PaddingLOne", DEFAULT_PADDING_LR);
			layoutConfig.paddingRight = sp.getFloat("PaddingROne", DEFAULT_PADDING_LR);

			factor = sp.getFloat("PaddingTOne", DEFAULT_PADDING_TB);
			// 异形屏加大顶部边距
			if ("theme_layout_phone35".equals(t))
			{
				// Example: a stored top of 0.12 on a screen flagged by DiffShapeScreenUtil gives
				// 0.12 * 4 / 3 = 0.16. Other preference files, or unflagged screens, use 0.12
				// unchanged.
				layoutConfig.paddingTop = DiffShapeScreenUtil.mIsDiffScreen ? factor * 4 / 3 : factor;
			} else
			{
				layoutConfig.paddingTop = factor;
			}
			layoutConfig.paddingBottom = sp.getFloat("PaddingBOne", DEFAULT_PADDING_TB);

			// In every branch margins default to 0.1 left and right and 0 top and bottom. No
			// method in this class writes the Margin keys.
			layoutConfig.marginLeft = sp.getFloat("MarginLOne", 0.1f);
			layoutConfig.marginRight = sp.getFloat("MarginROne", 0.1f);
			layoutConfig.marginTop = sp.getFloat("MarginTOne", 0);
			layoutConfig.marginBottom = sp.getFloat("MarginBOne", 0);
		} else if (layoutType == LAYOUT_TWO)
		{
			// layout 2
			layoutConfig.realBook = sp.getBoolean("RealBookTwo", true);
			layoutConfig.paddingLeft = sp.getFloat("PaddingLTwo", 0.1f);
			layoutConfig.paddingRight = sp.getFloat("PaddingRTwo", 0.1f);
			layoutConfig.paddingTop = sp.getFloat("PaddingTTwo", 0.1f);
			layoutConfig.paddingBottom = sp.getFloat("PaddingBTwo", 0.1f);

			layoutConfig.marginLeft = sp.getFloat("MarginLTwo", 0.1f);
			layoutConfig.marginRight = sp.getFloat("MarginRTwo", 0.1f);
			layoutConfig.marginTop = sp.getFloat("MarginTTwo", 0);
			layoutConfig.marginBottom = sp.getFloat("MarginBTwo", 0);
		} else if (layoutType == LAYOUT_SCROLL)
		{
			// layout Scroll
			layoutConfig.realBook = sp.getBoolean("RealBookScroll", false);
			layoutConfig.paddingLeft = sp.getFloat("PaddingLScroll", 0.1f);
			layoutConfig.paddingRight = sp.getFloat("PaddingRScroll", 0.1f);
			layoutConfig.paddingTop = sp.getFloat("PaddingTScroll", 0.1f);
			layoutConfig.paddingBottom = sp.getFloat("PaddingBScroll", 0.1f);

			layoutConfig.marginLeft = sp.getFloat("MarginLScroll", 0.1f);
			layoutConfig.marginRight = sp.getFloat("MarginRScroll", 0.1f);
			layoutConfig.marginTop = sp.getFloat("MarginTScroll", 0);
			layoutConfig.marginBottom = sp.getFloat("MarginBScroll", 0);
		}

		return layoutConfig;
	}

}
