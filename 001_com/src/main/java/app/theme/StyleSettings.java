/*
 * Loads and saves the text style (indent, line spacing and section spacing) in a SharedPreferences
 * file named by the key. Constructing an instance runs the initializer that picks one of three
 * size groups from DeviceInfor.getScreenInch and copies it into the shared static defaults.
 * loadStyle constructs first, so its fallbacks for LineSpace and SectSpace come from that group.
 * Each setter changes its field and writes its key back through Util.setSetting.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class StyleSettings {
	/* 3 to 6 inch screens and the fallback */
	public static final float SMALL_A = 0.10f;
	public static final float SMALL_LINE_SPACE = 0.22f;
	public static final float SMALL_B = 1.00f;
	public static final float SMALL_C = 0.30f;
	public static final float SMALL_SECT_SPACE = 0.50f;
	public static final float SMALL_D = 1.20f;

	/* 7 inch screens */
	public static final float MEDIUM_A = 0.10f;
	public static final float MEDIUM_LINE_SPACE = 0.22f;
	public static final float MEDIUM_B = 0.80f;
	public static final float MEDIUM_C = 0.30f;
	public static final float MEDIUM_SECT_SPACE = 0.50f;
	public static final float MEDIUM_D = 1.20f;

	/* 10 inch screens */
	public static final float LARGE_A = 0.10f;
	public static final float LARGE_LINE_SPACE = 0.40f;
	public static final float LARGE_B = 1.00f;
	public static final float LARGE_C = 0.30f;
	public static final float LARGE_SECT_SPACE = 1.00f;
	public static final float LARGE_D = 1.20f;

	/**
	 * Static and overwritten on every construction. Before any instance exists they hold these
	 * declared values, which equal the SMALL group.
	 */
	public static float defaultParagraphA = 0.10f;
	public static float defaultParagraphB = 1.00f;
	public static float defaultParagraphC = 0.30f;
	public static float defaultParagraphD = 1.20f;
	public static float defaultLineSpace = 0.22f;
	public static float defaultSectSpace = 0.50f;

	public SharedPreferences prefs;

	public String styleName ;
	
	public String styleThumb ;

	public float indentChar;
	public float lineSpace;
	public float sectSpace;

	public static StyleSettings loadStyle(String key) {
		StyleSettings s = new StyleSettings();
		Context context = APP.getAppContext();
		SharedPreferences prefs = context.getSharedPreferences(key, APP.getPreferenceMode());
		s.setPreferences(prefs);

		String name = prefs.getString("StyleName", "@string/custom");
		s.styleName = APP.getString(name, name);

		s.styleThumb = prefs.getString("StyleThumb", null);

		s.lineSpace = prefs.getFloat("LineSpace", defaultLineSpace);
		s.sectSpace = prefs.getFloat("SectSpace", defaultSectSpace);
		// IndentChar does not depend on screen size; its fallback is always 2.
		s.indentChar = prefs.getFloat("IndentChar", 2);
		return s;
	}

	{
		// Example: on a TEN screen the fallbacks become 0.40 line space and 1.00 section space.
		// SEVEN keeps the small spacing and only changes B to 0.80, and unlisted sizes use SMALL.
		switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
			defaultLineSpace = SMALL_LINE_SPACE;
			defaultSectSpace = SMALL_SECT_SPACE;
			defaultParagraphA = SMALL_A;
			defaultParagraphB = SMALL_B;
			defaultParagraphC = SMALL_C;
			defaultParagraphD = SMALL_D;
			break;
            case SEVEN:
			defaultLineSpace = MEDIUM_LINE_SPACE;
			defaultSectSpace = MEDIUM_SECT_SPACE;
			defaultParagraphA = MEDIUM_A;
			defaultParagraphB = MEDIUM_B;
			defaultParagraphC = MEDIUM_C;
			defaultParagraphD = MEDIUM_D;
			break;
            case TEN:
			defaultLineSpace = LARGE_LINE_SPACE;
			defaultSectSpace = LARGE_SECT_SPACE;
			defaultParagraphA = LARGE_A;
			defaultParagraphB = LARGE_B;
			defaultParagraphC = LARGE_C;
			defaultParagraphD = LARGE_D;
			break;
            default:
			defaultLineSpace = SMALL_LINE_SPACE;
			defaultSectSpace = SMALL_SECT_SPACE;
			defaultParagraphA = SMALL_A;
			defaultParagraphB = SMALL_B;
			defaultParagraphC = SMALL_C;
			defaultParagraphD = SMALL_D;
			break;
		}
	}

	public StyleSettings() {
	}

	/**
	 * Private, so only loadStyle binds prefs; setters on an instance from the public constructor
	 * run with prefs null.
	 */
	private void setPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public void setIndentChar(float val) {
		indentChar = val;

		Util.setSetting(prefs, "IndentChar", indentChar);
	}

	public void setLineSpace(float val) {
		lineSpace = val;

		Util.setSetting(prefs, "LineSpace", lineSpace);
	}

	public void setSectSpace(float val) {
		sectSpace = val;

		Util.setSetting(prefs, "SectSpace", sectSpace);
	}
}
