/*
 * Central, process-wide access point to the reader's configuration. It hands out Config_Read,
 * Config_General and UserThemeStore objects, each built on its first getter call if load() has not
 * already built it. It also keeps three ordered, name-keyed catalogues of themes, text styles and
 * layouts. Only load() fills the catalogues, by scanning the shared-preferences directory for
 * files whose names start with "theme" and sorting the entries before storing them. saveToZipFile
 * packs three of those preference files into one archive.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Zip;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.CustomStyle;
import app.core.ThemeSettings;
import app.core.UserThemeStore;

public class ConfigMgr {
    private static ConfigMgr instance;
    /**
     * Only these six preference names count as selectable themes. isValidedThemes checks against
     * this list, and Config_General falls back to "theme_bg2" when its stored style is not in it.
     */
    private static final String[] presetThemeNames = new String[]{"theme_bg1", "theme_pager", "theme_bg3", "theme_bg4", "theme_bg_huyan", "theme_bg2"};
    private Config_General generalConfig;
    private Config_Read readConfig;
    private Map<String, CustomStyle> themes = new LinkedHashMap();
    private Map<String, CustomStyle> styles = new LinkedHashMap();
    private Map<String, CustomStyle> layouts = new LinkedHashMap();
    private UserThemeStore userStore;
    public boolean mBakDBBookOpening;

    private ConfigMgr() {
    }

    /**
     * Builds the three catalogues from every preference file whose name starts with "theme". One
     * file can land in more than one catalogue: it becomes a theme if it has a DayThemeName key
     * and its name is a preset, a style if it has StyleName, and a layout if it has LayoutName.
     * The maps are not cleared first, so a repeat call replaces values under existing keys while
     * those keys keep their first LinkedHashMap insertion position.
     */
    private synchronized void loadThemes() {
        List<CustomStyle> themeList = new ArrayList<>();
        List<CustomStyle> styleList = new ArrayList<>();
        List<CustomStyle> layoutList = new ArrayList<>();
        // The filter only collects entries as a side effect; no file is accepted.
        new File(PATH.getSharePrefsDir()).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                SharedPreferences s;
                CustomStyle userItem;
                if (fileName.startsWith("theme")) {
                    CustomStyle temp;
                    // The user file is handled without opening its preferences. It always joins
                    // the style and layout catalogues with a fixed display name and weight -1000.
                    // Since "theme_user" is not among the preset names, it is not added to the
                    // theme catalogue.
                    if ("theme_user".equals(FILE.getNameNoPostfix(fileName))) {
                        userItem = new CustomStyle();
                        fileName = FILE.getNameNoPostfix(fileName);
                        userItem.name = fileName;
                        userItem.name = fileName;
                        userItem.displayName = "@string/custom";
                        userItem.thumb = "";
                        userItem.weight = -1000;
                        if (ConfigMgr.isValidedThemes(fileName)) {
                            themeList.add(userItem);
                        }
                        styleList.add(userItem);
                        layoutList.add(userItem);
                    } else {
                        // The reduced file name doubles as the SharedPreferences name, so the keys
                        // read below come from that file. Missing weights default to 0.
                        s = APP.getAppContext().getSharedPreferences(FILE.getNameNoPostfix(fileName), APP.getPreferenceMode());
                        if (s.contains("DayThemeName")) {
                            CustomStyle themeItem = new CustomStyle();
                            themeItem.name = FILE.getNameNoPostfix(fileName);
                            themeItem.displayName = s.getString("DayThemeName", "@string/custom");
                            themeItem.thumb = s.getString("DayThumb", "");
                            themeItem.weight = s.getInt("ThemeWeight", 0);
                            if (ConfigMgr.isValidedThemes(themeItem.name)) {
                                themeList.add(themeItem);
                            }
                        }
                        if (s.contains("StyleName")) {
                            temp = new CustomStyle();
                            temp.name = FILE.getNameNoPostfix(fileName);
                            temp.displayName = s.getString("StyleName", "@string/custom");
                            temp.thumb = s.getString("StyleThumb", "");
                            temp.weight = s.getInt("StyleWeight", 0);
                            styleList.add(temp);
                        }
                        if (s.contains("LayoutName")) {
                            temp = new CustomStyle();
                            temp.name = FILE.getNameNoPostfix(fileName);
                            temp.displayName = s.getString("LayoutName", "@string/custom");
                            temp.weight = s.getInt("LayoutWeight", 0);
                            layoutList.add(temp);
                        }
                    }
                }
                return false;
            }
        });
        // Each list is sorted by CustomStyle's own ordering before insertion into its
        // LinkedHashMap. That sort, not the directory listing order, fixes the order callers see
        // when iterating the maps.
        Collections.sort(themeList);
        int size = themeList.size();
        for (int i = 0; i < size; i++) {
            CustomStyle item = themeList.get(i);
            if (item != null) {
                this.themes.put(item.name, item);
            }
        }
        Collections.sort(styleList);
        int count = styleList.size();
        for (int i = 0; i < count; i++) {
            CustomStyle item = styleList.get(i);
            if (item != null) {
                this.styles.put(item.name, item);
            }
        }
        Collections.sort(layoutList);
        int n = layoutList.size();
        for (int i = 0; i < n; i++) {
            CustomStyle item = layoutList.get(i);
            if (item != null) {
                this.layouts.put(item.name, item);
            }
        }
    }

    private void loadReadConfig() {
        this.readConfig = Config_Read.load();
    }

    /**
     * Creates the single instance on first call. The constructor does no loading, so callers still
     * need load() or the lazy getters to get any data.
     */
    public static ConfigMgr getInstance() {
        if (instance == null) {
            instance = new ConfigMgr();
        }
        return instance;
    }

    /**
     * Exact, case-sensitive membership test against the six preset names. A null name returns
     * false.
     */
    public static boolean isValidedThemes(String name) {
        return Arrays.asList(presetThemeNames).contains(name);
    }

    private void loadGeneralConfig() {
        this.generalConfig = Config_General.load();
    }

    private void loadUserStore() {
        this.userStore = UserThemeStore.load();
    }

    /**
     * This and the next two getters build Config_Read on first use, then pass the skin name on to
     * it.
     */
    public LayoutConfig getConfigReadLayout(String skinName) {
        if (this.readConfig == null) {
            loadReadConfig();
        }
        return this.readConfig.getConfigReadLayout(skinName);
    }

    public ReadStyleConfig getConfigReadStyle(String skinName) {
        if (this.readConfig == null) {
            loadReadConfig();
        }
        return this.readConfig.getConfigReadStyle(skinName);
    }

    public ThemeSettings getConfigReadTheme(String skinName) {
        if (this.readConfig == null) {
            loadReadConfig();
        }
        return this.readConfig.getConfigReadTheme(skinName);
    }

    /**
     * The user theme store is loaded only here, never by load().
     */
    public UserThemeStore getConfig_UserStore() {
        if (this.userStore == null) {
            loadUserStore();
        }
        return this.userStore;
    }

    public Config_General getGeneralConfig() {
        if (this.generalConfig == null) {
            loadGeneralConfig();
        }
        return this.generalConfig;
    }

    /**
     * These three getters return the live maps, not copies. The maps stay empty until load() has
     * run, and changes made through them are seen by every caller.
     */
    public Map<String, CustomStyle> getLayouts() {
        return this.layouts;
    }

    public Config_Read getReadConfig() {
        if (this.readConfig == null) {
            loadReadConfig();
        }
        return this.readConfig;
    }

    public Map<String, CustomStyle> getStyles() {
        return this.styles;
    }

    public Map<String, CustomStyle> getThemes() {
        return this.themes;
    }

    /**
     * Fills the catalogues and eagerly loads the read and general settings. The user theme store
     * is left for getConfig_UserStore to load.
     */
    public void load() {
        loadThemes();
        loadReadConfig();
        loadGeneralConfig();
    }

    /**
     * Zips the read settings, user theme and general settings files. Their paths are built by
     * appending each file name directly to the preferences directory string. Any exception from
     * zipping is caught and reported as false; true means Zip.ZipFiles returned without throwing.
     */
    public boolean saveToZipFile(String zipFilePath) {
        List<String> files = new ArrayList<>();
        files.add(PATH.getSharePrefsDir() + "ReadSetting.xml");
        files.add(PATH.getSharePrefsDir() + "theme_user.xml");
        files.add(PATH.getSharePrefsDir() + "GeneralSetting.xml");
        try {
            Zip.ZipFiles(files, zipFilePath);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
