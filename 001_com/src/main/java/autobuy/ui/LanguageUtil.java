/*
 * Maps the locale in the app's current configuration to one of three language codes; isTraditional
 * reduces that to true only for TRADITIONAL.
 */
package autobuy.ui;

import android.content.res.Configuration;

import com.torbedor.iReader.app.APP;

import java.util.Locale;

public class LanguageUtil {

    public static final int SIMPLIFIED = 1;
    public static final int TRADITIONAL = 2;
    public static final int OTHER = 3;

    public static int getLanguageType() {
        Configuration config = APP.getResources().getConfiguration();
        // Matches are exact on language and country: zh_CN gives SIMPLIFIED and zh_TW gives
        // TRADITIONAL, while plain zh or zh_HK fall through to OTHER.
        if (config.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            return SIMPLIFIED;
        }

        if (config.locale.equals(Locale.TRADITIONAL_CHINESE) || config.locale.equals(Locale.TAIWAN)) {
            return TRADITIONAL;
        }

        return OTHER;
    }

    public static boolean isTraditional() {
        int type = getLanguageType();
        if (type == OTHER) {
            return false;
        } else {
            return type == TRADITIONAL;
        }
    }
}
