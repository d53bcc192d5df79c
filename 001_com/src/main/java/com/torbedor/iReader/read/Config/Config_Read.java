/*
 * Loads the reader's settings from the "ReadSetting" SharedPreferences file into public fields,
 * with fallbacks chosen from the screen size, and turns them into RenderConfig values for the
 * renderer. The private constructor sets the static screen-size defaults and opens the
 * preferences. load() then reads every key, falling back to those defaults, and validates the
 * theme, style and layout names before loading the ThemeSettings, ReadStyleConfig and LayoutConfig
 * objects that buildRenderConfig and the change methods read. Most setters assign a field and then
 * persist it under the same key that load() reads. Some setters also update a caller's
 * RenderConfig in place. isNightMode, and getEnableFlag through it, also change HighLighter's
 * light percent.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ColorUtils;
import app.core.LanguageUtil;
import app.core.ThemeSettings;

/**
 * Instances come only from load(), because the constructor is private and fills the static
 * defaults that load() needs as fallbacks.
 */
public class Config_Read {
    /**
     * Name of the SharedPreferences file behind every key read in load() and written by the
     * setters. reset() clears this whole file.
     */
    public static final String DEFAULT_FILE = "ReadSetting";
    public static final String USER_LAST_SAVE = "theme_user_last";

    /**
     * Preferences file used as the style and layout fallback when the saved style or layout file
     * does not exist on disk. reset() clears it and seeds it with custom StyleName and LayoutName
     * entries.
     */
    public static final String DEFAULT_USER_FILE_THEME = "theme_user";
    /**
     * Theme name that load() accepts even when ConfigMgr does not list it as valid. load() also
     * always assigns it to mReadNightStyleFile.
     */
    public static final String THEME_NIGHT = "theme_bg_yejian7";


    /**
     * These defaults are static but are assigned by every constructor call from the screen-inch
     * class. load() reads them as fallbacks only after constructing, so they always match the
     * current device.
     */
    public static String mDefaultThemeFile = "";
    public static String mDefaultStyleFile = "";
    public static String mDefaultLayoutFile = "";

    /**
     * Fallback for the EnableTwoPage key. The constructor sets it to false only for the THREE and
     * FOUR screen classes and to true for every other class, including unknown ones.
     */
    public static boolean mDefaultEnableTwoPage;//true 支持 双页

    public static int mSystemWindowInsetBottom;
    public static int mSystemWindowInsetLeft;
    public static int mSystemWindowInsetRight;

    public static final String DEFAULE_FONT_NAME_CN = "方正悠黑";
    public static final String DEFAULE_FONT_NAME_EN = "Noto Serif";
    public static final int DEFAULT_PROTECT_EYES_COLOR = 1500;
    /**
     * Integer arithmetic: 0xFF * 10 = 2550, and 2550 / 100 = 25, so the default intensity is 25
     * out of 255.
     */
    public static final int DEFAULT_PROTECT_EYES_INTENSITY = 0XFF * 10 / 100;
    /**
     * 0xFF * 2 = 510, and 510 / 100 = 5 after truncation, so the default dim is 5 out of 255.
     */
    public static final int DEFAULT_PROTECT_EYES_DIM = 0XFF * 2 / 100;

    /**
     * Font sizes here are in the unit that Util.inToPixel converts from. The constructor copies
     * one of the defaults into defaultFontSize based on screen class.
     */
    public static final float FONTSIZE_DEF_PAD_100 = 0.2f;
    public static final float FONTSIZE_DEF_PAD_70 = 0.17f;
    public static final float FONTSIZE_DEF_PHONE_50 = 0.145f;
    public static final float FONTSIZE_DEF_PHONE_35 = 0.12f;

    public static final float FONTSIZE_MAX_PAD_10 = 0.8f;
    public static final float FONTSIZE_MAX_PAD_70 = 0.6f;

    public static final float FONTSIZE_MAX_PHONE_50 = 0.5f;
    public static final float FONTSIZE_MAX_PHONE_35 = 0.42f;

    public static final float FONTSIZE_MIN_PAD_10 = 0.08f;
    public static final float FONTSIZE_MIN_PAD_70 = 0.08f;
    public static final float FONTSIZE_MIN_PHONE_50 = 0.1f;
    public static final float FONTSIZE_MIN_PHONE_35 = 0.08f;

    public static final float FONTSIZE_DRAWABLE_TEXT = 0.07f;
    /**
     * Size of the information bar text, converted to pixels in buildRenderConfig. It does not
     * depend on the user's font size.
     */
    public static final float FONTSIZE_INFORBAR_TEXT = 0.08f;
    /**
     * The constructor copies one of these widths into mMiddleRidgeWidth based on screen class,
     * using the same grouping as the default font sizes.
     */
    public static final int RIDGE_WIDTH_PAD_100 = 40;
    public static final int RIDGE_WIDTH_PAD_70 = 25;
    public static final int RIDGE_WIDTH_PHONE_50 = 25;
    public static final int RIDGE_WIDTH_PHONE_35 = 20;

    public static final float NIGHT_PERCENT_DIM = 0.6f;
    /**
     * Single-bit flags that getEnableFlag ORs together, so every constant must stay a distinct
     * power of two.
     */
    public static final int FLAG_ENABLE_OPENGL = 0x00000001;
    public static final int FLAG_ENABLE_REALBOOK = 0x00000002;
    public static final int FLAG_ENABLE_TWO_PAGE = 0x00000004;
    public static final int FLAG_ENABLE_SHOW_SYSBAR = 0x00000008;
    public static final int FLAG_ENABLE_SHOW_TOPINFOBAR = 0x00000010;
    public static final int FLAG_ENABLE_SHOW_BOTTOMINFOBAR = 0x00000020;
    public static final int FLAG_ENABLE_TURN_PAGE_VOLUMEKEY = 0x00000040;
    public static final int FLAG_ENABLE_TURN_PAGE_FULLSCREEN = 0x00000080;
    public static final int FLAG_ENABLE_INDENT = 0x00000100;
    public static final int FLAG_ENABLE_NIGHTMODE = 0x00000200;
    public static final int FLAG_ENABLE_IMMERSIVE = 0x00000400;

    public static final int FANJIAN_MODE_DEFAULT = 0;
    public static final int FANJIAN_MODE_FAN = 1;
    public static final int FANJIAN_MODE_JIAN = 2;

    /**
     * Opened by the constructor on the DEFAULT_FILE preferences. Every persisting setter writes
     * through it with Util.setSetting.
     */
    private SharedPreferences sharedPreference;

    public int mRestMindTime;
    public int mCustomLightUpTime;
    public float mBrightness;
    public float mBrightnessForNight;

    public String mReadNightStyleFile;
    /**
     * Loaded by load() from mUseTheme. changeBgImage, changeBgColor and changeFontColor mutate
     * this object directly without saving, while changeThemeTo replaces it.
     */
    public ThemeSettings mRead_Theme;
    /**
     * Loaded with mode 0 by load(). changeLayoutTo and changeLayoutModeTo reload it with a
     * caller-given mode.
     */
    public LayoutConfig mRead_Layout;
    public int mMiddleRidgeWidth;
    public String mReadMode;
    public float mFontSize;
    /**
     * Starts as the smallest phone default, but the constructor always overwrites it. load() uses
     * it as the FontSize fallback and buildRenderConfig passes it as the default font size.
     */
    private float defaultFontSize = FONTSIZE_DEF_PHONE_35;
    public String mUseTheme;
    public String mUseStyle;
    public String mUseLayout;
    public boolean mEnableOpenGL;
    public boolean mEnableRealBook;//翻书特效
    public boolean mEnableTwoPage;//双页
    public boolean mEnableRestMind;
    public boolean mEnableShowSysBar;
    public boolean mEnableShowImmersive;
    public int mScreenDirection;
    public boolean mEnableAutoBrightness;
    public boolean mEnableAutoBrightnessForNight;

    /**
     * Read through Util.getIntValue instead of getInt, with 5 as the fallback.
     */
    public int mEbk3CacheChapLen;


    public boolean mEnableShowLastLine;
    public boolean mEnableVolumeKey;
    public boolean mEnableCustomLightUp;
    public boolean mEnableChmZoom; // true 可以挤屏放大
    public boolean mEnableIndent;
    public boolean mEnableDanmu;

    /**
     * 自定义阅读设置
     */
    public com.torbedor.iReader.read.Config.ReadStyleConfig mRead_Style;

    public boolean mEnableAutoScroll;
    public boolean mEnableShowTopInfobar;
    public boolean mEnableShowBottomInfobar;
    public boolean mEnableShowBatteryNumber;
    public boolean mEnableFullScreenNextPage;
    public boolean mEnableShowPositionByPage;
    /**
     * changeReadProgStyleTo ties this to mEnableShowPositionByPage: index 1 turns page positions
     * on and any other index turns them off.
     */
    public int mCustomReadProgStyle;

    public int mBookEffectMode;
    public int mAutoScrollMode;
    public int mAutoScrollSpeed;
    public int mTTSMode;
    public int mTTSSpeed;
    public String mTTSVoiceL;
    public String mTTSVoiceO;

    public String mTTSNameL;
    public String mTTSNameO;

    public int mTTSExitTimeout;
    public int mTTSRestMindTime;

    public boolean mEnableShowAnnotation; // 注释开关（笔记显示的设置）
    public boolean mProtectEyes; // 保护眼睛 模式
    public boolean mProtectEyesPop;// 是否弹出提示
    public int mProtectEyesColor; // 护眼颜色 值 代表:色温
    public int mProtectEyesIntensity; // 护眼颜色 浓度  值 代表:透明度
    public int mProtectEyesDim; // 是否调暗效果  值 代表:透明度

    /**语言*/
    public boolean mLanguage; // true 代表繁体,false代表简体

    public boolean mIsVLayout;

    public boolean mEnableAutoCloud;

    /**漫画双击放大*/
    public boolean mCartoonDoubleClickZoomable;
    /**漫画提示流量使用*/
    public boolean mCartoonNetAlertEnable;
    /**漫画下阅读模式*/
    public boolean mCartoonSensorEnable;
    /**卡通阅读模式*/
    public int mCartoonReadMode;
    /**漫画阅读模式*/
    public int mComicReadMode;

    public String mFontFamily;
    public String mFontEnFamily;

    public int mBookShelfSortMode;

    public boolean mEnableBitmapEdger; // 是否 杀白边

    public boolean mEnableSendIdeaOnlyForself;
    public boolean mEnableEpubChangeFont;

    /**
     * Saves the choice, but load() always resets the field to true and rewrites the key to true. A
     * false value therefore lasts only for this instance.
     */
    public void changeSendIdeaOnlyForself(boolean b) {
        mEnableSendIdeaOnlyForself = b;
        Util.setSetting(sharedPreference, "setting_sendidea_onlyforself", mEnableSendIdeaOnlyForself);
    }

    public boolean isCartoonDanmuOpened() {
        return mEnableDanmu;
    }

    /**
     * Returns true only when the theme's name equals the night1 string resource, whatever its
     * colors are. Every call also sets HighLighter's light percent as a side effect. The percent
     * is half the lightness (hsl[2]), with a floor of 0.1.
     */
    public boolean isNightMode() {
        // Night theme: the percent follows the font lightness. For example, lightness 0.9 gives
        // 0.45, and lightness 0.1 gives 0.05, which is raised to 0.1.
        if (mRead_Theme.themeName.equals(APP.getResources().getString(R.string.night1))) {
            float[] hsl = new float[3];
            Util.rgb2hsl(mRead_Theme.fontColor, hsl);
            float percent = hsl[2] / 2;
            if (percent < 0.1) percent = 0.1f;
            HighLighter.setColorLightPercent(percent);

            return true;
        }


        // With a background image the colors are not inspected and the highlight percent is 0.
        // Dark solid backgrounds are handled here but still return false.
        if (!mRead_Theme.useBgImg) {
            float[] hsl = new float[3];
            Util.rgb2hsl(mRead_Theme.bgColor, hsl);
            float bright = hsl[2];

            // A background lightness under 0.4 counts as dark. The percent is half of whichever
            // lightness is larger, font or background. For example, bg 0.1 and font 0.8 give 0.4.
            // Bg 0.15 and font 0.05 give 0.075, which is raised to 0.1.
            if (bright < 0.4) {
                hsl = new float[3];
                Util.rgb2hsl(mRead_Theme.fontColor, hsl);
                float percent;
                if (hsl[2] > bright) {
                    percent = hsl[2] / 2;
                    if (percent < 0.1) percent = 0.1f;
                } else {
                    percent = bright / 2;
                    if (percent < 0.1) percent = 0.1f;
                }
                HighLighter.setColorLightPercent(percent);
            } else {
                HighLighter.setColorLightPercent(0);
            }
        } else {
            HighLighter.setColorLightPercent(0);
        }
        return false;
    }

    /**
     * Builds a fresh RenderConfig from the current fields. Sizes in the settings unit are
     * converted to pixels, and theme colors, style spacing and layout padding and margins are
     * copied. load() must have set mRead_Theme, mRead_Style and mRead_Layout first.
     */
    public RenderConfig buildRenderConfig() {
        RenderConfig renderConfig = new RenderConfig();
        renderConfig.setInfobarFontSize(Util.inToPixel(APP.getAppContext(), FONTSIZE_INFORBAR_TEXT));
        renderConfig.setFontSize(Util.inToPixel(APP.getAppContext(), mFontSize));
        renderConfig.setDefFontSize(Util.inToPixel(APP.getAppContext(), defaultFontSize));
        renderConfig.setFontColor(mRead_Theme.fontColor);
        renderConfig.setBgColor(mRead_Theme.bgColor);
        renderConfig.setBgImgPath(mRead_Theme.imgPath);
        renderConfig.isUseBgImgPath(mRead_Theme.useBgImg);
        // A theme that carries its own font family overrides both the Chinese and the Latin family
        // with that one value. Only themes without one use the user's DayFontFamily and
        // DayFontEnFamily.
        if (mRead_Theme.fontFamily != null) {
            renderConfig.setFontFamily(mRead_Theme.fontFamily);
            renderConfig.setFontEnFamily(mRead_Theme.fontFamily);
        }else{
            renderConfig.setFontFamily(mFontFamily);
            renderConfig.setFontEnFamily(mFontEnFamily);
        }

        renderConfig.setLineSpace(mRead_Style.lineSpace);
        renderConfig.setSectSapce(mRead_Style.sectSpace);
        renderConfig.setIndentWidth(mRead_Style.indentChar);

        renderConfig.setIsShowLastLine(mEnableShowLastLine);
        renderConfig.setEnableIndent(mEnableIndent);

        renderConfig.setEnableShowTopInfoBar(mEnableShowTopInfobar);
        renderConfig.setEnableShowBottomInfoBar(mEnableShowBottomInfobar);

        // Element 3 of the padding array is already in pixels. It is added after the infoBarHeight
        // conversion to leave extra room on odd-shaped screens.
        int additionalInfoBarSpace = DiffShapeScreenUtil.getPaddingArray()[3];
        renderConfig.setInfoBarHeight(Util.inToPixel(APP.getAppContext(), mRead_Layout.infoBarHeight) + additionalInfoBarSpace);

        renderConfig.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        renderConfig.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        renderConfig.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        renderConfig.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));

        renderConfig.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        renderConfig.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        renderConfig.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        renderConfig.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        // The non-short-circuit & on booleans gives true only when both the user setting and the
        // layout allow real-book page turning.
        boolean realmode = mEnableRealBook & mRead_Layout.realBook;
        renderConfig.IsRealBookMode(realmode);
        return renderConfig;
    }

    /**
     * Picks the device-class defaults from the screen inch class. Unlisted classes get the
     * smallest phone layout and font but keep two-page mode enabled.
     */
    private Config_Read() {
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
                mDefaultThemeFile = "theme_bg2";
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = FONTSIZE_DEF_PHONE_35;
                mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_35;
                mDefaultEnableTwoPage = false;
                break;
            case FIVE:
            case SIX:
                mDefaultThemeFile = "theme_bg2";
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = FONTSIZE_DEF_PHONE_50;
                mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_50;
                mDefaultEnableTwoPage = true;
                break;
            case SEVEN:
                mDefaultThemeFile = "theme_bg2";
                mDefaultStyleFile = "theme_layout_pad70";
                mDefaultLayoutFile = "theme_layout_pad70";
                defaultFontSize = FONTSIZE_DEF_PAD_70;
                mMiddleRidgeWidth = RIDGE_WIDTH_PAD_70;
                mDefaultEnableTwoPage = true;
                break;
            case TEN:
                mDefaultThemeFile = "theme_bg2";
                mDefaultStyleFile = "theme_layout_pad100";
                mDefaultLayoutFile = "theme_layout_pad100";
                defaultFontSize = FONTSIZE_DEF_PAD_100;
                mMiddleRidgeWidth = RIDGE_WIDTH_PAD_100;
                mDefaultEnableTwoPage = true;
                break;
            default:
                mDefaultThemeFile = "theme_bg2";
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = FONTSIZE_DEF_PHONE_35;
                mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_35;
                mDefaultEnableTwoPage = true;
                break;
        }

        // Opens the same file and mode that load() uses, so setters write where load() reads.
        sharedPreference = APP.getAppContext().getSharedPreferences(DEFAULT_FILE, APP.getPreferenceMode());
    }

    /**
     * Order matters here. The constructor runs first so the static defaults exist. The raw names
     * are read next, then validated, and only then are the theme, style and layout objects loaded
     * from the validated names.
     */
    public static final Config_Read load() {
        Config_Read config = new Config_Read();
        SharedPreferences preference = APP.getAppContext().getSharedPreferences(DEFAULT_FILE, APP.getPreferenceMode());
        config.mReadMode = preference.getString("ReadMode", ReadMode.Read.name());
        config.mFontSize = preference.getFloat("FontSize", config.defaultFontSize);
        config.mBrightness = preference.getFloat("Brightness", 0.5f);
        config.mEnableAutoBrightness = preference.getBoolean("AutoBrightness", true);
        config.mBrightnessForNight = preference.getFloat("NeightBrightness", 0.2f);
        config.mEnableAutoBrightnessForNight = preference.getBoolean("NeightAutoBrightness", false);

        // These raw names may point at files that no longer exist. The checks further down replace
        // them before anything is loaded.
        config.mUseTheme = preference.getString("UseThemeFile", mDefaultThemeFile);
        config.mUseStyle = preference.getString("UseStyleFile", mDefaultStyleFile);
        config.mUseLayout = preference.getString("UseLayoutFile", mDefaultLayoutFile);

        if (DeviceInfor.mBrand != null && DeviceInfor.mModelNumber != null
                && DeviceInfor.mBrand.equalsIgnoreCase("meizu") && DeviceInfor.mModelNumber.equalsIgnoreCase("m040")) {
            config.mEnableOpenGL = preference.getBoolean("EnableOpenGL", true);
        } else {
            config.mEnableOpenGL = preference.getBoolean("EnableOpenGL", true);
        }

        config.mEnableChmZoom = preference.getBoolean("EnableChmZoom", false); // true 可以挤屏放大
        // With no stored value, the screen class decides two-page mode through the default set in
        // the constructor.
        config.mEnableTwoPage = preference.getBoolean("EnableTwoPage", mDefaultEnableTwoPage);
        config.mEnableRestMind = preference.getBoolean("EnableRestMind", true);
        config.mEnableShowSysBar = preference.getBoolean("EnableShowSysBar", false);
        config.mEnableShowImmersive = preference.getBoolean("EnableShowImmersive", true);
        config.mEnableShowLastLine = preference.getBoolean("ShowLastLine", false);
        config.mEnableVolumeKey = preference.getBoolean("VolumeKey", false);
        config.mEnableCustomLightUp = preference.getBoolean("EnableCustomLightUp", false);

        config.mEnableRealBook = preference.getBoolean("EnableRealBook", false);//默认为false
        config.mEnableIndent = preference.getBoolean("EnableIndent", true);

        config.mEnableAutoScroll = preference.getBoolean("EnableAutoScroll", false);
        config.mEnableShowTopInfobar = preference.getBoolean("EnableShowTopInfoBar", true);
        config.mEnableShowBottomInfobar = preference.getBoolean("EnableShowBottomInfoBar", true);
        config.mEnableShowBatteryNumber = preference.getBoolean("EnableShowBatteryNumber", false);

        config.mEnableFullScreenNextPage = preference.getBoolean("EnableFullScreenNextPage", false);
        config.mEnableShowPositionByPage = preference.getBoolean("EnableShowPositionByPage", false);

        config.mCustomLightUpTime = preference.getInt("CustomLightUpTime", 5);
        // The mapped value is not written back. For example, a stored 20 reads as 30 and a stored
        // 45 reads as 90 on every load, until changeRestMindTimeTo saves a new value.
        config.mRestMindTime = preference.getInt("RestMindTime", 90);
        // 将旧的休息提醒时长映射为新值
        if (config.mRestMindTime == 20) config.mRestMindTime = 30;
        else if (config.mRestMindTime == 45) config.mRestMindTime = 90;
        config.mCustomReadProgStyle = preference.getInt("CustomReadProgStyle", 0);

        config.mBookEffectMode = preference.getInt("BookEffectMode", 1);
        config.mAutoScrollMode = preference.getInt("AutoScrollMode", 0);
        config.mAutoScrollSpeed = preference.getInt("AutoScrollSpeed", 26);

        config.mTTSMode = preference.getInt("TTSMode", 1);
        config.mTTSSpeed = preference.getInt("TTSSpeed", 45);
        config.mTTSVoiceL = preference.getString("TTSVoiceL", "##_##_##");
        config.mTTSVoiceO = preference.getString("TTSVoiceO", "##_##_##");

        config.mTTSNameL = preference.getString("TTSVoiceNameL", "");
        config.mTTSNameO = preference.getString("TTSVoiceNameO", "");

        config.mTTSRestMindTime = preference.getInt("TTSRestMindTime", 60);
        config.mTTSExitTimeout = preference.getInt("TTSExitTimeout", -1);
        config.mScreenDirection = preference.getInt("ScreenDirection", 0);

        // Number of cached chapters for the Ebk3 format, defaulting to 5 when absent.
        config.mEbk3CacheChapLen = Util.getIntValue(preference, "Ebk3CacheChapLen", 5);

        config.mFontFamily = preference.getString("DayFontFamily", DEFAULE_FONT_NAME_CN);
        config.mFontEnFamily = preference.getString("DayFontEnFamily", DEFAULE_FONT_NAME_EN);

        // An invalid theme falls back to the device default. A style or layout whose preferences
        // file is missing falls back to DEFAULT_USER_FILE_THEME. The corrected names are kept only
        // in memory and are not saved back.
        config.mUseTheme = ConfigMgr.isValidedThemes(config.mUseTheme) || THEME_NIGHT.equals(config.mUseTheme) ? config.mUseTheme : mDefaultThemeFile;//非法value
        config.mUseStyle = (FILE.isExist(PATH.getSharePrefsPathName(config.mUseStyle))) ? config.mUseStyle : DEFAULT_USER_FILE_THEME;
        config.mUseLayout = (FILE.isExist(PATH.getSharePrefsPathName(config.mUseLayout))) ? config.mUseLayout : DEFAULT_USER_FILE_THEME;

        // These loads must come after validation, or a deleted file name would be passed to the
        // loaders.
        config.mRead_Theme = ThemeSettings.load(config.mUseTheme);
        config.mRead_Style = com.torbedor.iReader.read.Config.ReadStyleConfig.load(config.mUseStyle);
        // Always loads layout mode 0. Another mode is applied only later through
        // changeLayoutModeTo.
        config.mRead_Layout = LayoutConfig.load(config.mUseLayout, 0);

        config.mEnableShowAnnotation = preference.getBoolean("KEY_READ_ENABLE_ANNOTATION", true);
        // Always THEME_NIGHT after loading, whatever changeReadNight saved earlier.
        config.mReadNightStyleFile = THEME_NIGHT;

        config.mProtectEyes = preference.getBoolean("KEY_PROTECT_EYES_MODE", false);
        config.mProtectEyesPop = preference.getBoolean("KEY_PROTECT_EYES_POP", true);
        config.mProtectEyesColor = preference.getInt("KEY_PROTECT_EYES_COLOR", DEFAULT_PROTECT_EYES_COLOR);
        config.mProtectEyesIntensity = preference.getInt("KEY_PROTECT_EYES_INTENSITY", DEFAULT_PROTECT_EYES_INTENSITY);
        config.mProtectEyesDim = preference.getInt("KEY_PROTECT_EYES_DIM", DEFAULT_PROTECT_EYES_DIM);

        // With no stored choice, the language follows LanguageUtil.getReadLanguage().
        config.mLanguage = preference.getBoolean("KEY_LANGUAGE", LanguageUtil.getReadLanguage());

        config.mIsVLayout = preference.getBoolean("KEY_HVLAYOUT", false);

        //云同步
        config.mEnableAutoCloud = preference.getBoolean("AutoCloudSysch", true);

        //漫画双击放大
        config.mCartoonDoubleClickZoomable = preference.getBoolean("DclickZoomable", true);
        //漫画网络提示
        config.mCartoonNetAlertEnable = preference.getBoolean("cartoon_net_alert", true);
        config.mCartoonSensorEnable = preference.getBoolean("SensorEnable", true);
        //漫画弹幕开关
        config.mEnableDanmu = preference.getBoolean("bookCartoon_danmu", true);
        //卡通阅读模式
        config.mCartoonReadMode = preference.getInt("CartoonReadMode", 0);

        config.mComicReadMode = preference.getInt("ComicReadMode", 0);

        //书架排序模式
        config.mBookShelfSortMode = preference.getInt("BookShelfSortMode", 3);

        config.mEnableBitmapEdger = preference.getBoolean("BitmapEdger", false);
        config.mEnableEpubChangeFont = preference.getBoolean("EpubChangeFont", true);


        // Forced to true on every load. A stored false is also overwritten with true so the
        // preference agrees with the field.
        config.mEnableSendIdeaOnlyForself = true;
        boolean is = preference.getBoolean("setting_sendidea_onlyforself", true);
        if (!is) {
            Util.setSetting(preference, "setting_sendidea_onlyforself", true);
        }

        return config;
    }


    /**
     * Takes a pixel size, sets it on the RenderConfig as given, and stores the size converted back
     * with pixelToIn. buildRenderConfig can then convert it again with inToPixel for the current
     * screen.
     */
    public void changeFontSizeTo(int fontSize, RenderConfig mRenderConfig) {
        mFontSize = Util.pixelToIn(APP.getAppContext(), fontSize);
        mRenderConfig.setFontSize(fontSize);
        Util.setSetting(sharedPreference, "FontSize", mFontSize);
    }

    /**
     * Only the user family changes here. buildRenderConfig still uses the theme's family instead
     * whenever the theme defines one.
     */
    public void changeFontFamilyTo(String familyName, RenderConfig mRenderConfig) {
        mFontFamily = familyName;
        mRenderConfig.setFontFamily(mFontFamily);
        Util.setSetting(sharedPreference, "DayFontFamily", mFontFamily);
    }

    public void changeFontEnFamilyTo(String familyName, RenderConfig mRenderConfig) {
        mFontEnFamily = familyName;
        mRenderConfig.setFontEnFamily(mFontEnFamily);
        Util.setSetting(sharedPreference, "DayFontEnFamily", mFontEnFamily);
    }

    /**
     * Replaces the theme object and pushes its colors and background onto the given RenderConfig.
     * The theme's family is applied only to the Chinese family and only when present. The name is
     * saved before ColorUtils.notifyThemeChanged() runs.
     */
    public void changeThemeTo(String themeName, RenderConfig mRenderConfig) {
        mRead_Theme = ThemeSettings.load(themeName);
        mRenderConfig.setFontColor(mRead_Theme.fontColor);
        mRenderConfig.setBgColor(mRead_Theme.bgColor);
        mRenderConfig.setBgImgPath(mRead_Theme.imgPath);
        if (mRead_Theme.fontFamily != null)
            mRenderConfig.setFontFamily(mRead_Theme.fontFamily);

        mRenderConfig.isUseBgImgPath(mRead_Theme.useBgImg);

        mUseTheme = themeName;
        Util.setSetting(sharedPreference, "UseThemeFile", mUseTheme);
        ColorUtils.notifyThemeChanged();
    }


    /**
     * Only saves the choice. getEnableFlag sets FLAG_ENABLE_OPENGL no matter what this field
     * holds.
     */
    public void enableOpenGL(boolean enable) {
        mEnableOpenGL = enable;
        Util.setSetting(sharedPreference, "EnableOpenGL", enable);
    }


    public void enableChmZoom(boolean enable) {
        mEnableChmZoom = enable;
        Util.setSetting(sharedPreference, "EnableChmZoom", mEnableChmZoom);
    }

    /**
     * Saves the setting without touching any RenderConfig. It takes effect the next time
     * buildRenderConfig, changeLayoutTo or changeLayoutModeTo combines it with the layout's
     * realBook flag.
     */
    public void enableRealBook(boolean enable) {
        mEnableRealBook = enable;
        Util.setSetting(sharedPreference, "EnableRealBook", enable);
    }

    public void enableFullScreenNextPage(boolean enable) {
        mEnableFullScreenNextPage = enable;
        Util.setSetting(sharedPreference, "EnableFullScreenNextPage", enable);
    }

    public void enableIndent(boolean enable) {
        mEnableIndent = enable;
        Util.setSetting(sharedPreference, "EnableIndent", enable);
    }

    /**
     * Stores the enum constant's name, so renaming a ReadMode constant would leave older saved
     * values unmatched.
     */
    public void changeReadModeTo(ReadMode readMode) {
        mReadMode = readMode.name();
        Util.setSetting(sharedPreference, "ReadMode", mReadMode);
    }

    public void enableTwoPage(boolean enable) {
        mEnableTwoPage = enable;
        Util.setSetting(sharedPreference, "EnableTwoPage", mEnableTwoPage);
    }

    public void enableRestMind(boolean enable) {
        mEnableRestMind = enable;
        Util.setSetting(sharedPreference, "EnableRestMind", mEnableRestMind);
    }

    public void enableShowSysBar(boolean enable) {
        mEnableShowSysBar = enable;
        Util.setSetting(sharedPreference, "EnableShowSysBar", mEnableShowSysBar);
    }

    public void enableShowImmersive(boolean enable) {
        mEnableShowImmersive = enable;
        Util.setSetting(sharedPreference, "EnableShowImmersive", mEnableShowImmersive);
    }

    /**
     * Immersive mode needs three things: the app is not in multi-window mode, the device supports
     * it, and the user has it enabled.
     */
    public boolean isImmersive() {
        return !APP.isInMultiWindowMode && DeviceInfor.isCanImmersive(APP.getAppContext()) && mEnableShowImmersive;
    }

    public void changeScreenDirctionTo(int screenDirection) {
        mScreenDirection = screenDirection;
        Util.setSetting(sharedPreference, "ScreenDirection", mScreenDirection);
    }

    public void enableAutoBrightness(boolean enable) {
        mEnableAutoBrightness = enable;
        Util.setSetting(sharedPreference, "AutoBrightness", mEnableAutoBrightness);
    }

    public void changeBrightnessTo(float value) {
        mBrightness = value;
        Util.setSetting(sharedPreference, "Brightness", mBrightness);
    }

    public void enableNeightAutoBrightness(boolean enable) {
        mEnableAutoBrightnessForNight = enable;
        Util.setSetting(sharedPreference, "NeightAutoBrightness", mEnableAutoBrightnessForNight);
    }

    public void changeNeightBrightnessTo(float value) {
        mBrightnessForNight = value;
        Util.setSetting(sharedPreference, "NeightBrightness", mBrightnessForNight);
    }

    /**
     * Saves the path under KEY_READ_NIGHT_PATH. load() sets mReadNightStyleFile to THEME_NIGHT
     * instead of reading this key.
     */
    public void changeReadNight(String path) {
        mReadNightStyleFile = path;
        Util.setSetting(sharedPreference, "KEY_READ_NIGHT_PATH", mReadNightStyleFile);
    }

    /**
     * Edits the loaded theme in memory only. A null path turns the background image off, and any
     * non-null path turns it on.
     */
    public void changeBgImage(String imgPath) {
        mRead_Theme.imgPath = imgPath;
        mRead_Theme.useBgImg = imgPath != null;
    }

    /**
     * A solid color always turns the background image off, which also makes isNightMode inspect
     * the colors. The change is not saved.
     */
    public void changeBgColor(int color) {
        mRead_Theme.bgColor = color;
        mRead_Theme.useBgImg = false;
    }

    public void changeFontColor(int color) {
        mRead_Theme.fontColor = color;
    }

    /**
     * Reloads the style from the given file name, copies its spacing and indent onto the
     * RenderConfig, then saves the name as UseStyleFile.
     */
    public void changeStyleTo(String path, RenderConfig mRenderConfig) {
        mRead_Style = com.torbedor.iReader.read.Config.ReadStyleConfig.load(path);
        mRenderConfig.setLineSpace(mRead_Style.lineSpace);
        mRenderConfig.setSectSapce(mRead_Style.sectSpace);
        mRenderConfig.setIndentWidth(mRead_Style.indentChar);

        mUseStyle = path;
        Util.setSetting(sharedPreference, "UseStyleFile", mUseStyle);
    }

    /**
     * Reloads the layout with the given mode and copies padding, margins and real-book mode onto
     * the RenderConfig. The info bar height is not changed here; only buildRenderConfig sets it.
     * The layout name is saved, but the mode is not.
     */
    public void changeLayoutTo(String layString, int cust, RenderConfig mRenderConfig) {
        mRead_Layout = LayoutConfig.load(layString, cust);
        mRenderConfig.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        mRenderConfig.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        mRenderConfig.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        mRenderConfig.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));

        mRenderConfig.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        mRenderConfig.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        mRenderConfig.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        mRenderConfig.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        mRenderConfig.IsRealBookMode(mEnableRealBook & mRead_Layout.realBook);
        mUseLayout = layString;
        Util.setSetting(sharedPreference, "UseLayoutFile", mUseLayout);

    }

    /**
     * Same as changeLayoutTo but keeps the current layout name and saves nothing. load() will
     * bring back mode 0 next time.
     */
    public void changeLayoutModeTo(int cust, RenderConfig mRenderConfig) {
        mRead_Layout = LayoutConfig.load(mUseLayout, cust);
        mRenderConfig.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        mRenderConfig.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        mRenderConfig.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        mRenderConfig.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));

        mRenderConfig.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        mRenderConfig.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        mRenderConfig.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        mRenderConfig.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        mRenderConfig.IsRealBookMode(mEnableRealBook & mRead_Layout.realBook);
    }

    /**
     * Loads from the argument only when no theme is held. Once load() has run, the argument is
     * ignored and the current theme is returned.
     */
    public ThemeSettings getConfigReadTheme(String json) {
        if (mRead_Theme == null)
            mRead_Theme = ThemeSettings.load(json);
        return mRead_Theme;
    }

    /**
     * Lazy loading like getConfigReadTheme, always using layout mode 0 when it loads.
     */
    public LayoutConfig getConfigReadLayout(String json) {
        if (mRead_Layout == null)
            mRead_Layout = LayoutConfig.load(json, 0);
        return mRead_Layout;
    }

    /**
     * The argument is used only if no style has been loaded yet.
     */
    public com.torbedor.iReader.read.Config.ReadStyleConfig getConfigReadStyle(String json) {
        if (mRead_Style == null)
            mRead_Style = com.torbedor.iReader.read.Config.ReadStyleConfig.load(json);
        return mRead_Style;
    }

    /**
     * Clears both preference files with synchronous commit(). The fields of this instance keep
     * their current values until load() is called again.
     */
    @SuppressLint("ApplySharedPref")
    public void reset() {
        sharedPreference.edit().clear().commit();

        SharedPreferences sp = APP.getAppContext().getSharedPreferences(Config_Read.DEFAULT_USER_FILE_THEME, APP.getPreferenceMode());
        sp.edit().clear().commit();

        // The seeds are written after the clear so the user-theme file is not left empty. Both
        // entries use the custom label with weight 100.
        sp.edit()
                .putString("StyleName", "@string/custom")
                .putInt("StyleWeight", 100)
                .commit();

        sp.edit()
                .putString("LayoutName", "@string/custom")
                .putInt("LayoutWeight", 100)
                .commit();
    }

    public void enableShowBottomInfoBar(boolean enable) {
        mEnableShowBottomInfobar = enable;
        Util.setSetting(sharedPreference, "EnableShowBottomInfoBar", mEnableShowBottomInfobar);
    }

    public void enableShowTopInfoBar(boolean enable) {
        mEnableShowTopInfobar = enable;
        Util.setSetting(sharedPreference, "EnableShowTopInfoBar", mEnableShowTopInfobar);
    }

    public void enableShowPositionByPage(boolean enable) {
        mEnableShowPositionByPage = enable;
        Util.setSetting(sharedPreference, "EnableShowPositionByPage", mEnableShowPositionByPage);
    }

    /**
     * Saves both the style index and the derived page-position flag, so the two keys stay
     * consistent. For example, index 1 stores true and index 0 or 2 stores false.
     */
    public void changeReadProgStyleTo(int index) {
        mCustomReadProgStyle = index;
        mEnableShowPositionByPage = (mCustomReadProgStyle == 1);
        Util.setSetting(sharedPreference, "CustomReadProgStyle", mCustomReadProgStyle);
        Util.setSetting(sharedPreference, "EnableShowPositionByPage", mEnableShowPositionByPage);
    }

    public void enableCartoonNetworkAlert(boolean enable) {
        mCartoonNetAlertEnable = enable;
        Util.setSetting(sharedPreference, "cartoon_net_alert", mCartoonNetAlertEnable);
    }

    public void enableCartoonDoubleClickZoom(boolean enable) {
        mCartoonDoubleClickZoomable = enable;
        Util.setSetting(sharedPreference, "DclickZoomable", mCartoonDoubleClickZoomable);
    }

    public void enableCartoonSensorEnable(boolean enable) {
        mCartoonSensorEnable = enable;
        Util.setSetting(sharedPreference, "SensorEnable", mCartoonSensorEnable);
    }


    public void changeTurnBookEffectTo(int mode) {
        mBookEffectMode = mode;
        Util.setSetting(sharedPreference, "BookEffectMode", mBookEffectMode);
    }

    public void changeAutoScrollEffectTo(int effect) {
        mAutoScrollMode = effect;
        Util.setSetting(sharedPreference, "AutoScrollMode", mAutoScrollMode);
    }

    public void changeAutoScrollSpeedTo(int speed) {
        mAutoScrollSpeed = speed;
        Util.setSetting(sharedPreference, "AutoScrollSpeed", mAutoScrollSpeed);
    }

    public void changeTTSModeTo(int mode) {
        mTTSMode = mode;
        Util.setSetting(sharedPreference, "TTSMode", mTTSMode);
    }

    public void changeTTSSpeedTo(int speed) {
        mTTSSpeed = speed;
        Util.setSetting(sharedPreference, "TTSSpeed", mTTSSpeed);
    }

    public void changeTTSVoiceLocalTo(String name) {
        mTTSVoiceL = name;
        Util.setSetting(sharedPreference, "TTSVoiceL", mTTSVoiceL);
    }

    public void changeTTSVoiceOnlineTo(String name) {
        mTTSVoiceO = name;
        Util.setSetting(sharedPreference, "TTSVoiceO", mTTSVoiceO);
    }

    public void changeTTSVoiceNameLocalTo(String name) {
        mTTSNameL = name;
        Util.setSetting(sharedPreference, "TTSVoiceNameL", mTTSNameL);
    }

    public void changeTTSVoiceNameOnlineTo(String name) {
        mTTSNameO = name;
        Util.setSetting(sharedPreference, "TTSVoiceNameO", mTTSNameO);
    }

    public void changeTTSRestMindTime(int minutes) {
        mTTSRestMindTime = minutes;
        Util.setSetting(sharedPreference, "TTSRestMindTime", mTTSRestMindTime);
    }

    public void changeTTSExitTimeout(int seconds) {
        mTTSExitTimeout = seconds;
        Util.setSetting(sharedPreference, "TTSExitTimeout", mTTSExitTimeout);
    }

    public void changeEbk3CacheChapLen(int len) {
        mEbk3CacheChapLen = len;
        Util.setSetting(sharedPreference, "Ebk3CacheChapLen", mEbk3CacheChapLen);
    }

    public void enableCustomLightUp(boolean enable) {
        mEnableCustomLightUp = enable;
        Util.setSetting(sharedPreference, "EnableCustomLightUp", mEnableCustomLightUp);

    }

    public void changeCustomLightUpTimeTo(int time) {
        mCustomLightUpTime = time;
        Util.setSetting(sharedPreference, "CustomLightUpTime", mCustomLightUpTime);
    }

    public void enableVolumeKey(boolean enable) {
        mEnableVolumeKey = enable;
        Util.setSetting(sharedPreference, "VolumeKey", mEnableVolumeKey);
    }

    /**
     * Saves the new interval before asking RestMindManager to reschedule, so the schedule runs
     * with the stored minutes.
     */
    public void changeRestMindTimeTo(int minutes) {
        mRestMindTime = minutes;
        Util.setSetting(sharedPreference, "RestMindTime", mRestMindTime);
        com.torbedor.iReader.manager.RestMindManager.getInstance().scheduleRestMind();
    }

    public void enableShowLastLine(boolean enable) {
        mEnableShowLastLine = enable;
        Util.setSetting(sharedPreference, "ShowLastLine", mEnableShowLastLine);
    }

    public void enableAnnotation(boolean enable) {//是否开启标注
        mEnableShowAnnotation = enable;
        Util.setSetting(sharedPreference, "KEY_READ_ENABLE_ANNOTATION", enable);
    }

    public void enableShowBatteryNumber(boolean enable) {//是否显示电量数值
        mEnableShowBatteryNumber = enable;
        Util.setSetting(sharedPreference, "EnableShowBatteryNumber", mEnableShowBatteryNumber);
    }
    
    public void changeProtectEyes(boolean eyes) {//是否开启护眼
        mProtectEyes = eyes;
        Util.setSetting(sharedPreference, "KEY_PROTECT_EYES_MODE", eyes);
    }

    public void changeProtectEyesPop(boolean eyes) {//是否开启弹窗
        mProtectEyesPop = eyes;
        Util.setSetting(sharedPreference, "KEY_PROTECT_EYES_POP", eyes);
    }

    public void changeProtectEyesColor(int color) {//护眼色温
        mProtectEyesColor = color;
        Util.setSetting(sharedPreference, "KEY_PROTECT_EYES_COLOR", color);
    }

    public void changeProtectEyesIntensity(int intensity) {//护眼浓度
        mProtectEyesIntensity = intensity;
        Util.setSetting(sharedPreference, "KEY_PROTECT_EYES_INTENSITY", intensity);
    }

    public void changeProtectEyesDim(int dim) {//护眼调暗
        mProtectEyesDim = dim;
        Util.setSetting(sharedPreference, "KEY_PROTECT_EYES_DIM", dim);
    }

    /**
     * Restores color, intensity and dim through their setters, so the defaults are also saved. The
     * protect-eyes on/off state and the popup flag are left unchanged.
     */
    public void recoveryProtectEyesSetting() {
        changeProtectEyesColor(DEFAULT_PROTECT_EYES_COLOR);
        changeProtectEyesIntensity(DEFAULT_PROTECT_EYES_INTENSITY);
        changeProtectEyesDim(DEFAULT_PROTECT_EYES_DIM);
    }

    public void changeLanguage(boolean language) {
        mLanguage = language;
        Util.setSetting(sharedPreference, "KEY_LANGUAGE", mLanguage);
    }

    public void changeHVLayout(boolean isVertical) {
        mIsVLayout = isVertical;
        Util.setSetting(sharedPreference, "KEY_HVLAYOUT", mIsVLayout);
    }

    public void changeAutoCloud(boolean enable) {
        mEnableAutoCloud = enable;
        Util.setSetting(sharedPreference, "AutoCloudSysch", mEnableAutoCloud);
    }

    public void setBookShelfSortMode(int mode) {
        mBookShelfSortMode = mode;
        Util.setSetting(sharedPreference, "BookShelfSortMode", mBookShelfSortMode);
    }

    public void setCartoonReadMode(int mode) {
        mCartoonReadMode = mode;
        Util.setSetting(sharedPreference, "CartoonReadMode", mCartoonReadMode);
    }

    public void setComicReadMode(int mode) {
        mComicReadMode = mode;
        Util.setSetting(sharedPreference, "ComicReadMode", mComicReadMode);
    }

    public void changeCartoonDanmu(boolean enable) {
        mEnableDanmu = enable;
        Util.setSetting(sharedPreference, "bookCartoon_danmu", enable);
    }

    public void changeBitmapEdger(boolean enable) {
        mEnableBitmapEdger = enable;
        Util.setSetting(sharedPreference, "BitmapEdger", mEnableBitmapEdger);
    }

    public void changeEpubFont(boolean enable) {
        mEnableEpubChangeFont = enable;
        Util.setSetting(sharedPreference, "EpubChangeFont", mEnableEpubChangeFont);
    }

    /**
     * Packs the switches into one int. For example, two-page, both info bars and indent (with
     * indentChar 2) on, everything else off and not night or immersive, gives 0x1 | 0x4 | 0x10 |
     * 0x20 | 0x100 = 0x135. The OpenGL bit is always set. Indent also requires a positive
     * indentChar. Calling isNightMode here updates HighLighter as well.
     */
    public int getEnableFlag() {
        return (mEnableRealBook ? FLAG_ENABLE_REALBOOK : 0)
                | FLAG_ENABLE_OPENGL
                | (mEnableTwoPage ? FLAG_ENABLE_TWO_PAGE : 0)
                | (mEnableShowSysBar ? FLAG_ENABLE_SHOW_SYSBAR : 0)
                | (mEnableShowTopInfobar ? FLAG_ENABLE_SHOW_TOPINFOBAR : 0)
                | (mEnableShowBottomInfobar ? FLAG_ENABLE_SHOW_BOTTOMINFOBAR : 0)
                | (mEnableVolumeKey ? FLAG_ENABLE_TURN_PAGE_VOLUMEKEY : 0)
                | (mEnableFullScreenNextPage ? FLAG_ENABLE_TURN_PAGE_FULLSCREEN : 0)
                | (mEnableIndent && mRead_Style.indentChar > 0 ? FLAG_ENABLE_INDENT : 0)
                | (isNightMode() ? FLAG_ENABLE_NIGHTMODE : 0)
                | (isImmersive() ? FLAG_ENABLE_IMMERSIVE : 0);
    }

    /**
     * The constant names are what changeReadModeTo stores under "ReadMode". load() falls back to
     * Read's name when the key is missing.
     */
    public enum ReadMode {
        Read, Scroll, Select, Edit, AutoScroll
    }
}
