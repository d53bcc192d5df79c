package app.plugin.webdiff;

import android.net.Uri;

/**
 * matchUrl returns 0 for every URL. buildPluginArgs ignores the code.
 */
public class BookshelfCardHandler extends UrlPluginHandler {
    public static final String PLUGIN_ID = "pluginwebdiff_k12bookshelfcard";

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public int matchUrl(String url, Uri uri) {
        return 0;
    }

    @Override
    public String[] buildPluginArgs(String url, Uri uri, int code) {
        return new String[]{getPluginId(), getMinVersion(), "DigestFragment", ""};
    }

}
