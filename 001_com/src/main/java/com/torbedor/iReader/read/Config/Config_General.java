/*
 * Holds the app's general settings as public fields mirrored in the "GeneralSetting" preferences
 * file. load() builds an instance and fills each field from its key, using a fixed default when
 * the key is absent. After that, each change, enable or disable method sets one field and writes
 * the same value back at once through the preferences handle the constructor opened. changeNight
 * and changeReaderSkinTo also notify other parts of the app. saveAllSetting writes a set of fields
 * as key/value pairs to a stream, and reset wipes the stored file.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.io.OutputStream;

public class Config_General {
    /**
     * Matches the preferences name used by the constructor and load(). All three must stay equal,
     * or reads and writes would go to different files.
     */
    public static final String DEFAULT_FILE = "GeneralSetting";
    public String mAppLockPassword;
    public String mBackupPath;
    public String mBookShlefClassList;
    public String mBookShlefCurrClass;
    public String mLastBrowseDir;
    public String mReadCurrStyle;
    public String mReaderSkin;
    public int mFileBrowserFilterType;
    public int mFileBrowserSortType;
    public int mRecentListFilterType;
    public int mRecentListSortType;
    public int mRestInterval;
    public int mScreenBrightnessStep;
    public int mScreenOrientation;
    public boolean mAutoDownloadFont;
    public boolean mAutoNightSwitch;
    public boolean mDisableAnimation;
    public boolean mDisableBookShelfCoverFlow;
    public boolean mDisableCover;
    public boolean mDisableOnlineCover;
    public boolean mEnableAppLock;
    public boolean mEnableDebugDrawLineArea;
    public boolean mEnableDebugDrawMarginArea;
    public boolean mEnableDebugDrawRenderArea;
    public boolean mEnableDebugDrawSectArea;
    public boolean mEnableMsgBanner;
    public boolean mEnableNight;
    public boolean mEnablePush;
    public boolean mEnableRecommend;
    public boolean mEnableShowOptionMenu;
    public boolean mIsShowUpdateInfo;
    public boolean mMaxReadMode;
    /**
     * Opened by the constructor and used by every setter and by reset. load() reads through its
     * own handle on the same file.
     */
    public SharedPreferences preferences;

    /**
     * Private, so instances come only from load(), which fills the fields before returning.
     */
    private Config_General() {
        this.preferences = APP.getAppContext().getSharedPreferences("GeneralSetting", APP.getPreferenceMode());
    }

    /**
     * Each key string here must match the one used by its setter and by saveAllSetting. A value
     * stored under a differently spelled key would be ignored and the default returned. load()
     * never sets mRestInterval, mScreenBrightnessStep, mEnableShowOptionMenu or mIsShowUpdateInfo,
     * so they hold 0 or false after load.
     */
    public static final Config_General load() {
        Config_General cfg = new Config_General();
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences("GeneralSetting", APP.getPreferenceMode());
        cfg.mRecentListSortType = Util.getIntValue(preferences, "RecentListSortType", 0);
        cfg.mRecentListFilterType = Util.getIntValue(preferences, "RecentListFilterType", 0);
        cfg.mFileBrowserSortType = Util.getIntValue(preferences, "FileBrowserSortType", 0);
        // The file browser filter defaults to 8 and screen orientation to 2. The list sort and
        // filter types default to 0.
        cfg.mFileBrowserFilterType = Util.getIntValue(preferences, "FileBrowserFilterType", 8);
        cfg.mScreenOrientation = Util.getIntValue(preferences, "ScreenOrientation", 2);
        cfg.mBackupPath = Util.getStrValue(preferences, "BackupPath", SDCARD.getStorageDir());
        cfg.mLastBrowseDir = Util.getStrValue(preferences, "LastBrowseDir", "/");
        // The four debug drawing flags default to off. Each has its own enable method, but
        // saveAllSetting does not write them.
        cfg.mEnableDebugDrawRenderArea = preferences.getBoolean("EnableDrawRenderArea", false);
        cfg.mEnableDebugDrawMarginArea = preferences.getBoolean("EnableDrawMarginArea", false);
        cfg.mEnableDebugDrawSectArea = preferences.getBoolean("EnableDrawSectArea", false);
        cfg.mEnableDebugDrawLineArea = preferences.getBoolean("EnableDrawLineArea", false);
        cfg.mDisableAnimation = preferences.getBoolean("DisableAntimation", false);
        cfg.mDisableCover = preferences.getBoolean("DisableShelfCover", false);
        cfg.mDisableBookShelfCoverFlow = preferences.getBoolean("DisableCoverFlow", false);
        cfg.mDisableOnlineCover = preferences.getBoolean("DisableOnlineCover", false);
        cfg.mReaderSkin = Util.getStrValue(preferences, "ReaderTheme", ITheme.DEFAULT_SKIN_NAME);
        // The default class list holds one entry whose className is the same text as the default
        // current class name. A fresh install therefore starts with that one class selected.
        cfg.mBookShlefClassList = Util.getStrValue(preferences, "BookShlefClassList", "[{className:全部图书,classType:0}]");
        cfg.mBookShlefCurrClass = Util.getStrValue(preferences, "BookShlefClassName", "全部图书");
        cfg.mAutoNightSwitch = preferences.getBoolean("AutoNightMode", false);
        cfg.mEnableNight = preferences.getBoolean("EnableNight", false);
        // Recommend, push and message banner default to on. Auto font download, stored under
        // "atuo_download_font", also defaults to on.
        cfg.mEnableRecommend = preferences.getBoolean("EnableRecommend", true);
        // A stored style that is not one of the six preset theme names is replaced with
        // "theme_bg2"; for example, a stored "theme_user" loads as "theme_bg2". Only the field
        // changes here. The stored value stays until changeReadStyleRec writes a new one.
        cfg.mReadCurrStyle = Util.getStrValue(preferences, "ReadStyleRec", "theme_bg2");
        if (!ConfigMgr.isValidedThemes(cfg.mReadCurrStyle)) {
            cfg.mReadCurrStyle = "theme_bg2";
        }
        cfg.mEnablePush = preferences.getBoolean("EnablePush", true);
        cfg.mEnableMsgBanner = preferences.getBoolean("EnableMsgBanner", true);
        cfg.mEnableAppLock = preferences.getBoolean("EnableAppLock", false);
        // Null when no password has been stored.
        cfg.mAppLockPassword = preferences.getString("AppLockPassword", null);
        cfg.mAutoDownloadFont = preferences.getBoolean("atuo_download_font", true);
        return cfg;
    }

    /**
     * Like every setter below, this updates the field first and then persists it under the same
     * key load() reads.
     */
    public void changeAppLockPassword(String appLockPassword) {
        this.mAppLockPassword = appLockPassword;
        Util.setSetting(this.preferences, "AppLockPassword", this.mAppLockPassword);
    }

    public void changeAppLockSwitch(boolean enable) {
        this.mEnableAppLock = enable;
        Util.setSetting(this.preferences, "EnableAppLock", this.mEnableAppLock);
    }

    public void changeAutoDownloadFontSwitch(boolean enable) {
        this.mAutoDownloadFont = enable;
        Util.setSetting(this.preferences, "atuo_download_font", this.mAutoDownloadFont);
    }

    public void changeBookShelfClassList(String json) {
        this.mBookShlefClassList = json;
        Util.setSetting(this.preferences, "BookShlefClassList", this.mBookShlefClassList);
    }

    public void changeBookShelfCurrClass(String name) {
        this.mBookShlefCurrClass = name;
        Util.setSetting(this.preferences, "BookShlefClassName", this.mBookShlefCurrClass);
    }

    public void changeMsgBanner(boolean enable) {
        this.mEnableMsgBanner = enable;
        Util.setSetting(this.preferences, "EnableMsgBanner", this.mEnableMsgBanner);
    }

    public void changeNight(boolean enable) {
        // The old value is compared before the field is overwritten; comparing afterwards would
        // always see equal values and never notify. Example: false to true persists and notifies,
        // while true to true persists but sends no notification.
        boolean change = this.mEnableNight != enable;
        this.mEnableNight = enable;
        Util.setSetting(this.preferences, "EnableNight", this.mEnableNight);
        if (change) {
            GlobalObserver.getInstance().notifyNightChange();
        }
    }

    public void changePush(boolean enable) {
        this.mEnablePush = enable;
        Util.setSetting(this.preferences, "EnablePush", this.mEnablePush);
    }

    /**
     * Unlike load(), this stores the style without checking it against the preset names. A
     * non-preset value is written as given and replaced with "theme_bg2" on the next load().
     */
    public void changeReadStyleRec(String style) {
        this.mReadCurrStyle = style;
        Util.setSetting(this.preferences, "ReadStyleRec", this.mReadCurrStyle);
    }

    /**
     * The image loader is switched to the new skin before the name is persisted.
     */
    public void changeReaderSkinTo(String themeName) {
        this.mReaderSkin = themeName;
        VolleyLoader.getInstance().switchSkinName(this.mReaderSkin);
        Util.setSetting(this.preferences, "ReaderTheme", this.mReaderSkin);
    }

    public void changeRecentListFilterTypeTo(int id) {
        this.mRecentListFilterType = id;
        Util.setSetting(this.preferences, "RecentListFilterType", this.mRecentListFilterType);
    }

    public void changeRecentListSortTypeTo(int id) {
        this.mRecentListSortType = id;
        Util.setSetting(this.preferences, "RecentListSortType", this.mRecentListSortType);
    }

    public void changeRecommend(boolean enable) {
        this.mEnableRecommend = enable;
        Util.setSetting(this.preferences, "EnableRecommend", this.mEnableRecommend);
    }

    public void disableAnimation(boolean disable) {
        this.mDisableAnimation = disable;
        Util.setSetting(this.preferences, "DisableAntimation", this.mDisableAnimation);
    }

    public void disableBookShelfCoverFlow(boolean disable) {
        this.mDisableBookShelfCoverFlow = disable;
        Util.setSetting(this.preferences, "DisableCoverFlow", this.mDisableBookShelfCoverFlow);
    }

    public void disableOnlineCover(boolean disable) {
        this.mDisableOnlineCover = disable;
        Util.setSetting(this.preferences, "DisableOnlineCover", this.mDisableOnlineCover);
    }

    public void enableAutoNightMode(boolean enable) {
        this.mAutoNightSwitch = enable;
        Util.setSetting(this.preferences, "AutoNightMode", this.mAutoNightSwitch);
    }

    public void enableDebugDrawLineArea(boolean enable) {
        this.mEnableDebugDrawLineArea = enable;
        Util.setSetting(this.preferences, "EnableDrawLineArea", this.mEnableDebugDrawLineArea);
    }

    public void enableDebugDrawMarginArea(boolean enable) {
        this.mEnableDebugDrawMarginArea = enable;
        Util.setSetting(this.preferences, "EnableDrawMarginArea", this.mEnableDebugDrawMarginArea);
    }

    public void enableDebugDrawRenderArea(boolean enable) {
        this.mEnableDebugDrawRenderArea = enable;
        Util.setSetting(this.preferences, "EnableDrawRenderArea", this.mEnableDebugDrawRenderArea);
    }

    public void enableDebugDrawSectArea(boolean enable) {
        this.mEnableDebugDrawSectArea = enable;
        Util.setSetting(this.preferences, "EnableDrawSectArea", this.mEnableDebugDrawSectArea);
    }

    /**
     * commit() writes synchronously, which the lint suppression permits. Only the stored file is
     * cleared; this object's fields keep their values. A later setter call rewrites just its own
     * key, and the next load() sees defaults for the rest.
     */
    @SuppressLint({"ApplySharedPref"})
    public void reset() {
        this.preferences.edit().clear().commit();
    }

    /**
     * Writes the settings one key per call, in a fixed order, and does not catch any IOException.
     * ScreenOrientation and ScreenBrightnessStep are passed as strings while the other ints go as
     * ints, so they reach a different Util.saveSetting overload.
     */
    public void saveAllSetting(OutputStream os) throws IOException {
        Util.saveSetting(os, "BackupPath", this.mBackupPath);
        Util.saveSetting(os, "LastBrowseDir", this.mLastBrowseDir);
        Util.saveSetting(os, "RecentListSortType", this.mRecentListSortType);
        Util.saveSetting(os, "RecentListFilterType", this.mRecentListFilterType);
        Util.saveSetting(os, "ScreenOrientation", String.valueOf(this.mScreenOrientation));
        Util.saveSetting(os, "FileBrowserSortType", this.mFileBrowserSortType);
        Util.saveSetting(os, "FileBrowserFilterType", this.mFileBrowserFilterType);
        Util.saveSetting(os, "ShowOptionMenu", this.mEnableShowOptionMenu);
        Util.saveSetting(os, "IsShowUpdateInfo", this.mIsShowUpdateInfo);
        Util.saveSetting(os, "ScreenBrightnessStep", String.valueOf(this.mScreenBrightnessStep));
        Util.saveSetting(os, "DisableShelfCover", this.mDisableCover);
        Util.saveSetting(os, "DisableAntimation", this.mDisableAnimation);
        Util.saveSetting(os, "DisableOnlineCover", this.mDisableOnlineCover);
        Util.saveSetting(os, "ReaderTheme", this.mReaderSkin);
        Util.saveSetting(os, "RestInterval", this.mRestInterval);
        Util.saveSetting(os, "DisableCoverFlow", this.mDisableBookShelfCoverFlow);
        Util.saveSetting(os, "BookShlefClassName", this.mBookShlefCurrClass);
        Util.saveSetting(os, "BookShlefClassList", this.mBookShlefClassList);
        Util.saveSetting(os, "EnableNight", this.mEnableNight);
        Util.saveSetting(os, "EnableRecommend", this.mEnableRecommend);
        Util.saveSetting(os, "ReadStyleRec", this.mReadCurrStyle);
        Util.saveSetting(os, "EnablePush", this.mEnablePush);
        Util.saveSetting(os, "EnableMsgBanner", this.mEnableMsgBanner);
    }
}
