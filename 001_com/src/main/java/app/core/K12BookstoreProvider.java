/*
 * PluginResolver for one fixed plugin name that always reports itself available, returns null
 * plugin info and type 0 for every input.
 */
package app.core;

import android.net.Uri;

public class K12BookstoreProvider extends PluginResolver {
    public static final String PLUGIN_NAME = "pluginwebdiff_k12bookstore2";

    @Override
    public String[] parsePluginInfo(String args, Uri uri, int type) {
        // Callers receive null here for any arguments and must handle it.
        return null;
    }

    @Override
    public int getPluginType(String args, Uri uri) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }
    @Override
    public boolean isAvailable() {
        return true;
    }
}
