/*
 * Names a plugin that never claims a URL through match, yet still describes itself by name,
 * inherited version and DigestFragment.
 */
package app.plugin.webdiff;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.plugin.Plugin;

/**
 * match returns 0 for every URL. getPlugin ignores the code.
 */
public class BookshelfCardHandler extends Plugin {
    public static final String PLUGIN_ID = "pluginwebdiff_k12bookshelfcard";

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
        // Array order is name, version, DigestFragment, then an empty string.
        return new String[]{getName(), getVersion(), "DigestFragment", ""};
    }

}
