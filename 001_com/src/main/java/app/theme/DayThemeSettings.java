/*
 * Reads and writes the day reading theme kept in the SharedPreferences file named by the key given
 * to load. load builds an instance, binds it to that file, and fills each field from its key,
 * using a default when the key is missing. Every setter then changes its field and writes the same
 * key back through Util.setSetting. An instance made with the bare constructor has no prefs until
 * setPreferences is called, so the setters need load or setPreferences first.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class DayThemeSettings {
	public SharedPreferences prefs;

	public int id;

	public String themeName ;
	public String thumb ;

	public int fontColor;
	public int bgColor;
	public boolean useBgImage;
	public boolean nightMode ;
	public String bgImagePath ;
	public String fontFamily ;

	public int infoFontColor;
	public int infoBgColor;
	public String infoFontFamily ;
	public String infoThemeName ;

	public static final DayThemeSettings load(String key) {
		DayThemeSettings d = new DayThemeSettings();
		Context context = APP.getAppContext();
		SharedPreferences prefs = context.getSharedPreferences(key, APP.getPreferenceMode());
		d.setPreferences(prefs);

		// The stored name, "@string/custom" by default, goes through APP.getString with itself as
		// the fallback before use, while setThemeName stores its argument unchanged.
		String name = prefs.getString("DayThemeName", "@string/custom");
		d.themeName = APP.getString(name, name);
		d.thumb = prefs.getString("DayThumb", null);

		d.fontColor = prefs.getInt("DayFontColor", 0xFF000000);
		d.bgColor = prefs.getInt("DayBgColor", 0xFFFFFAFA);
		d.useBgImage = prefs.getBoolean("DayUseBgImg", false);
		// Unlike the other keys, this one has no "Day" prefix, and no setter writes it here.
		d.nightMode = prefs.getBoolean("NightMode", false);
		d.bgImagePath = prefs.getString("DayBgImgPath", null);
		d.fontFamily = prefs.getString("DayFontFamily", null);

		d.infoFontColor = prefs.getInt("DayInfoFontColor", 0xFF000000);
		// Defaults to 0, while the info font color falls back to the same value as the main font
		// color.
		d.infoBgColor = prefs.getInt("DayInfoBgColor", 0);
		d.infoFontFamily = prefs.getString("DayInfoFontFamily", null);
		return d;
	}

	public DayThemeSettings() {
	}

	public void setPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public void setThemeName(String name) {
		themeName = name;

		Util.setSetting(prefs, "DayThemeName", name);
	}

	public void setThumb(String path) {
		thumb = path;

		Util.setSetting(prefs, "DayThumb", thumb);
	}

	public void setFontColor(int val) {
		fontColor = val;

		Util.setSetting(prefs, "DayFontColor", fontColor);
	}

	public void setBgColor(int val) {
		bgColor = val;

		Util.setSetting(prefs, "DayBgColor", bgColor);
	}

	public void setUseBgImage(boolean val) {
		useBgImage = val;

		Util.setSetting(prefs, "DayUseBgImg", useBgImage);
	}

	public void setFontFamily(String path) {
		fontFamily = path;

		Util.setSetting(prefs, "DayFontFamily", fontFamily);
	}

	public void setBgImagePath(String path) {
		bgImagePath = path;

		Util.setSetting(prefs, "DayBgImgPath", bgImagePath);

	}

	public void setInfoFontColor(int val) {
		infoFontColor = val;

		Util.setSetting(prefs, "DayInfoFontColor", infoFontColor);
	}

	public void setInfoBgColor(int val) {
		infoBgColor = val;

		Util.setSetting(prefs, "DayInfoBgColor", infoBgColor);
	}

	public void setInfoFontFamily(String path) {
		infoFontFamily = path;

		Util.setSetting(prefs, "DayInfoFontFamily", infoFontFamily);
	}
}
