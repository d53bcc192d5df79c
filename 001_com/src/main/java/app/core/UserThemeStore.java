/*
 * Holds the user's reading theme values, backed by the theme_user_last preferences file. load
 * builds an instance whose fields start at -1, false or null and overwrites each with its stored
 * value when one exists. Each setter updates its field and writes the same key that load reads,
 * and the -1 sentinels let callers tell unset values from chosen ones.
 */
package app.core;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class UserThemeStore {
    public String dayBgImgPath;
    private SharedPreferences prefs;
    public float paddingTop;
    public float paddingLeft;

    /**
     * Private, so instances come only from load, which uses these sentinels as defaults for keys
     * never written.
     */
    private UserThemeStore() {
        this.paddingTop = -1.0f;
        this.paddingLeft = -1.0f;
        this.lineSpace = -1.0f;
        this.sectSpace = -1.0f;
        this.fontColor = -1;
        this.dayUseBgImg = false;
        this.dayBgColor = -1;
        this.prefs = APP.getAppContext()
                .getSharedPreferences("theme_user_last",
                        APP.getPreferenceMode());
    }

    public float lineSpace;
    public float sectSpace;
    public int fontColor;
    public boolean dayUseBgImg;
    public int dayBgColor;
    private static final float UNSET_FLOAT = -1.0f;
    private static final int UNSET_INT = -1;

    /**
     * Reading each key with the fresh instance's value as default keeps missing keys at -1, false,
     * or null for DayBgImgPath.
     */
    public static UserThemeStore load() {
        UserThemeStore settings = new UserThemeStore();
        SharedPreferences prefs = APP.getAppContext()
                .getSharedPreferences("theme_user_last",
                        APP.getPreferenceMode());
        settings.paddingTop = prefs.getFloat("PaddingTop", settings.paddingTop);
        settings.paddingLeft = prefs.getFloat("PaddingLeft",
                settings.paddingLeft);
        settings.lineSpace = prefs.getFloat("LineSpace", settings.lineSpace);
        settings.sectSpace = prefs.getFloat("SectSpace", settings.sectSpace);
        settings.fontColor = prefs.getInt("FontColor", settings.fontColor);
        settings.dayBgColor = prefs.getInt("DayBgColor", settings.dayBgColor);
        settings.dayUseBgImg = prefs.getBoolean("DayUseBgImg",
                settings.dayUseBgImg);
        settings.dayBgImgPath = prefs.getString("DayBgImgPath",
                settings.dayBgImgPath);
        return settings;
    }

    /**
     * True if a font or background color was stored or the background image flag is on; paddings
     * and spacing are ignored. A stored color of -1, which is opaque white as an ARGB int, reads
     * as unset.
     */
    public boolean hasDayTheme() {
        return fontColor != UNSET_INT || dayBgColor != UNSET_INT || dayUseBgImg;
    }

    /**
     * Exact comparison: only a stored -1.0 counts as unset; any other value, even a negative one,
     * counts as set.
     */
    public boolean isPaddingTopSet() {
        return paddingTop != UNSET_FLOAT;
    }

    /**
     * Each setter keeps field and file in step; the key must match the one load reads, or the
     * value is lost on the next load.
     */
    public void setBgColor(int color) {
        this.dayBgColor = color;
        Util.setSetting(this.prefs, "DayBgColor", color);
    }

    public void setBgImgPath(String path) {
        this.dayBgImgPath = path;
        Util.setSetting(this.prefs, "DayBgImgPath", path);
    }

    public void setFontColor(int color) {
        this.fontColor = color;
        Util.setSetting(this.prefs, "FontColor", color);
    }

    public void setLineSpace(float space) {
        this.lineSpace = space;
        Util.setSetting(this.prefs, "LineSpace", space);
    }

    public void setPaddingLeft(float padding) {
        this.paddingLeft = padding;
        Util.setSetting(this.prefs, "PaddingLeft", padding);
    }

    public void setPaddingTop(float padding) {
        this.paddingTop = padding;
        Util.setSetting(this.prefs, "PaddingTop", padding);
    }

    public void setSectSapce(float space) {
        this.sectSpace = space;
        Util.setSetting(this.prefs, "SectSpace", space);
    }

    public void setUseBgImg(boolean useBgImg) {
        this.dayUseBgImg = useBgImg;
        Util.setSetting(this.prefs, "DayUseBgImg", useBgImg);
    }
}
