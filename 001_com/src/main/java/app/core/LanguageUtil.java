/*
 * Maps the device locale to three language codes, reading the configuration from the APP
 * resources.
 */
package app.core;

import android.content.res.Configuration;

import com.torbedor.iReader.app.APP;

import java.util.Locale;

public class LanguageUtil {
    public static final int LANG_OTHER = 3;
    public static final int LANG_SIMPLIFIED = 1;
    public static final int LANG_TRADITIONAL = 2;

    /**
     * Returns true only when getLanguage reports LANG_TRADITIONAL.
     */
    public static boolean getReadLanguage() {
        return getLanguage() == LANG_TRADITIONAL;
    }

    public static int getLanguage() {
        Configuration configuration = APP.getResources().getConfiguration();
        // Uses exact Locale equality. zh_CN gives 1 and zh_TW gives 2. Any other locale, including
        // zh_HK or a locale with a script tag, falls through to 3.
        return configuration.locale.equals(Locale.SIMPLIFIED_CHINESE) ? LANG_SIMPLIFIED : (configuration.locale.equals(Locale.TRADITIONAL_CHINESE) || configuration.locale.equals(Locale.TAIWAN)) ? LANG_TRADITIONAL : LANG_OTHER;
    }

}
