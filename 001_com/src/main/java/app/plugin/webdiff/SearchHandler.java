/*
 * Declares the search plugin by name only: it claims no URL, and any caller of getPlugin receives
 * null instead of an array.
 */
package app.plugin.webdiff;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.plugin.Plugin;

/**
 * match returns 0 and getPlugin returns null.
 */
public class SearchHandler extends Plugin {
    public static final String PLUGIN_ID = "pluginweb_search";

    @Override
    public String getName() {
        return PLUGIN_ID;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        return 0;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int code) {
        return null;
    }
}
