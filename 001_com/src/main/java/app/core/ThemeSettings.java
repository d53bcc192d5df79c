/*
 * Reads a theme's day colors, fonts, background-image settings and night-mode flag from a named
 * SharedPreferences file. Each change is written back through Util.setSetting. load() is the only
 * way to build an instance, and it keeps the preferences handle, so every setter updates both the
 * field and its stored key. load never reads themeId or themeExtra, and nightMode is loaded but
 * has no setter here.
 */
package app.core;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ThemeSettings {

    public int infoFontColor;// 局部文字颜色
    public int infoBgColor;// 局部背景色
    public String infoFontFamily;// 局部字体

    public int themeId;
    public String themeName;
    public String themeExtra;
    public String themeThumb;   // 缩略图文件
    public int fontColor;       // 字体颜色
    public int bgColor;         // 背景色
    public String fontFamily;
    public String imgPath;      // 背景图片路径
    public boolean useBgImg;    // 是否使用背景图片
    public boolean nightMode;
    /**
     * load sets this through setSharedPreference, and every setter writes through it, so it must
     * be set before any setter runs.
     */
    private SharedPreferences preferences;

    private ThemeSettings() {
    }

    public final static ThemeSettings load(String preferences_path) {
        ThemeSettings ps = new ThemeSettings();
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences(preferences_path, APP.getPreferenceMode());
        ps.setSharedPreference(preferences);
        // The raw stored name, defaulting to "@string/custom", is passed to APP.getString as both
        // arguments. themeName holds the result, not the stored key.
        String key = preferences.getString("DayThemeName", "@string/custom");
        ps.themeName = APP.getString(key, key);
        ps.themeThumb = preferences.getString("DayThumb", null);

        // Each read falls back to a default when its key is absent, so a fresh preferences file
        // gives black text and no background image.
        ps.fontColor = preferences.getInt("DayFontColor", Color.BLACK);
        ps.bgColor = preferences.getInt("DayBgColor", 0xfffffafa);

        ps.useBgImg = preferences.getBoolean("DayUseBgImg", false);
        ps.nightMode = preferences.getBoolean("NightMode", false);

        ps.imgPath = preferences.getString("DayBgImgPath", null);
        ps.fontFamily = preferences.getString("DayFontFamily", null);
        ps.infoFontColor = preferences.getInt("DayInfoFontColor", Color.BLACK);// 局部文字颜色
        ps.infoBgColor = preferences.getInt("DayInfoBgColor", Color.TRANSPARENT);// 局部背景色
        ps.infoFontFamily = preferences.getString("DayInfoFontFamily", null);// 局部字体

        return ps;
    }

    /**
     * Any setter called after this writes to the newly given preferences file.
     */
    public void setSharedPreference(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        Util.setSetting(preferences, "DayBgColor", bgColor);

    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
        Util.setSetting(preferences, "DayFontColor", fontColor);
    }

    public void setFontFAmily(String fontFAmily) {
        this.fontFamily = fontFAmily;
        Util.setSetting(preferences, "DayFontFamily", fontFAmily);
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
        Util.setSetting(preferences, "DayBgImgPath", imgPath);
    }

    /**
     * The value passed in is stored as-is, and a later load runs it through APP.getString again.
     */
    public void setThemeName(String themeName) {
        this.themeName = themeName;
        Util.setSetting(preferences, "DayThemeName", themeName);
    }

    public void setThemeThumb(String themeThumb) {
        this.themeThumb = themeThumb;
        Util.setSetting(preferences, "DayThumb", themeThumb);
    }

    public void setUseBgImg(boolean useBgImg) {
        this.useBgImg = useBgImg;
        Util.setSetting(preferences, "DayUseBgImg", useBgImg);
    }

    public void setInfoFontColor(int infoFontColor) {
        this.infoFontColor = infoFontColor;
        Util.setSetting(preferences, "DayInfoFontColor", infoFontColor);
    }

    public void setInfoBgColor(int infoBgColor) {
        this.infoBgColor = infoBgColor;
        Util.setSetting(preferences, "DayInfoBgColor", infoBgColor);
    }

    public void setInfoFontFamily(String infoFontFamily) {
        this.infoFontFamily = infoFontFamily;
        Util.setSetting(preferences, "DayInfoFontFamily", infoFontFamily);
    }

}
