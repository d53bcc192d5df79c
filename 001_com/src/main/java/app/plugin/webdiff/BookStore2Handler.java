package app.plugin.webdiff;

import android.net.Uri;

/**
 * matchUrl returns 0 and buildPluginArgs returns null, so this handler never yields a holder.
 */
public class BookStore2Handler extends UrlPluginHandler {
    public static final String PLUGIN_ID = "pluginwebdiff_k12bookstore2";

    @Override
    public boolean isEnabled() {
        return true;
    }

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
        return null;
    }

}
