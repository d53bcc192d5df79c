package com.torbedor.iReader.theme;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

/**
 * Description: load themes
 */
public interface ITheme
{
    /**
     * theme
     */
    static final String DEFAULT_SKIN_NAME = APP.getString(R.string.theme_default_title);
    /**
     * Both names come from the same string resource, so they compare equal.
     */
    static final String WHITE_SKIN_NAME = APP.getString(R.string.theme_default_title);

    /**
     * flag
     */
    String FLAG_APPLY_SKIN = "apply_skin_flag";

    /**
     * Whether the given key is the default skin
     */
    boolean isCurrDefaultSkin(String key);

    /**
     * theme resource
     */
    void doSkin(String key);

    /**
     * AbsTheme implements these three as no-ops.
     */
    void addThemeByThemeName(String themeName);

    void updateThemeByThemeName(String themeName);

    void deleteThemeByThemeName(String themeName);

    /**
     * Check whether a complete theme
     */
    boolean loadThemeCheckXML(int drawableId);

}
