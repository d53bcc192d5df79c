/*
 * Holds one reading style's line, section and indent spacing, stored in a SharedPreferences file
 * named after the style. Building an instance first resets the class-wide static defaults
 * according to the device's screen size class. load() then reads each spacing value, falling back
 * to those defaults. The setters update a field and persist it to the same file load() opened.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class ReadStyleConfig {
    /**
     * Several constants repeat the same value under different names. Each screen size branch of
     * the constructor picks its own set.
     */
    private static final float ratioDefaultAlt = 1.2f;
    private static final float lineSpaceAlt = 0.22f;
    private static final float sectSpaceHalf = 0.5f;
    private static final float indentScaleAlt = 0.1f;
    private static final float fontScaleFull = 1.0f;
    private static final float paraSpaceAlt = 0.3f;
    private static final float ratioLarge = 1.2f;
    private static final float lineSpaceTen = 0.4f;
    private static final float sectSpaceFull = 1.0f;
    private static final float indentScaleMin = 0.1f;
    private static final float fontScaleLarge = 0.8f;
    private static final float fontScaleUnit = 1.0f;
    private static final float ratioTen = 1.2f;
    private static final float lineSpaceSmall = 0.22f;
    private static final float sectSpaceMid = 0.5f;
    private static final float indentScaleSmall = 0.1f;
    private static final float paraSpaceShort = 0.3f;
    private static final float paraSpaceMin = 0.3f;
    /**
     * Static and shared by every instance. Each constructor call overwrites them, so once any
     * instance has been built they reflect the device's size class.
     */
    public static float defaultLineSpace = lineSpaceAlt;
    public static float defaultSectSpace = sectSpaceHalf;
    public static float lineSpaceStep = indentScaleAlt;
    public static float fontSizeScale = fontScaleFull;
    public static float paraSpaceScale = paraSpaceAlt;
    public static float defaultLineRatio = ratioDefaultAlt;
    public float indentChar;
    public float lineSpace;
    public float sectSpace;
    public String styleName;
    public String styleThumb;
    private SharedPreferences sharedPreference;

    private ReadStyleConfig() {
        // THREE to SIX and any unlisted size share the default branch. SEVEN differs from it only
        // in fontSizeScale, 0.8 instead of 1.0. TEN uses a line space of 0.4 and a section space
        // of 1.0 instead of 0.22 and 0.5.
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
            default:
                defaultLineSpace = lineSpaceAlt;
                defaultSectSpace = sectSpaceHalf;
                lineSpaceStep = indentScaleAlt;
                fontSizeScale = fontScaleFull;
                paraSpaceScale = paraSpaceAlt;
                defaultLineRatio = ratioDefaultAlt;
                break;
            case SEVEN:
                defaultLineSpace = lineSpaceSmall;
                defaultSectSpace = sectSpaceMid;
                lineSpaceStep = indentScaleSmall;
                fontSizeScale = fontScaleLarge;
                paraSpaceScale = paraSpaceMin;
                defaultLineRatio = ratioTen;
                break;
            case TEN:
                defaultLineSpace = lineSpaceTen;
                defaultSectSpace = sectSpaceFull;
                lineSpaceStep = indentScaleMin;
                fontSizeScale = fontScaleUnit;
                paraSpaceScale = paraSpaceShort;
                defaultLineRatio = ratioLarge;
                break;
        }
    }

    /**
     * The preferences handle is attached before any value is read, so the setters later write to
     * the same file. Defaults come from the statics set by the constructor call just above. On a
     * TEN device a style without a LineSpace key gets 0.4, and on others 0.22. A missing
     * IndentChar gives 2.0, and a missing thumb gives null.
     */
    public static ReadStyleConfig load(String name) {
        ReadStyleConfig cfg = new ReadStyleConfig();
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences(name, APP.getPreferenceMode());
        cfg.setSharedPreference(preferences);
        String styleName = preferences.getString("StyleName", "@string/custom");
        // The stored name is passed to APP.getString as both the lookup key and the fallback.
        cfg.styleName = APP.getString(styleName, styleName);
        cfg.styleThumb = preferences.getString("StyleThumb", null);
        cfg.lineSpace = preferences.getFloat("LineSpace", defaultLineSpace);
        cfg.sectSpace = preferences.getFloat("SectSpace", defaultSectSpace);
        cfg.indentChar = preferences.getFloat("IndentChar", 2.0f);
        return cfg;
    }

    private void setSharedPreference(SharedPreferences sharedPreference) {
        this.sharedPreference = sharedPreference;
    }

    /**
     * These setters work only on instances from load(), the one place that sets sharedPreference.
     */
    public void setIndentChar(float value) {
        this.indentChar = value;
        Util.setSetting(this.sharedPreference, "IndentChar", value);
    }

    public void setLineSpace(float value) {
        this.lineSpace = value;
        Util.setSetting(this.sharedPreference, "LineSpace", value);
    }

    public void setSectSpace(float value) {
        this.sectSpace = value;
        Util.setSetting(this.sharedPreference, "SectSpace", value);
    }
}
