/*
 * Describes one fixed plugin: parsePluginInfo ignores its arguments and returns the name, the
 * inherited getVersion(), "DigestFragment" and an empty string, and getPluginType always returns
 * 0.
 */
package app.core;

import android.net.Uri;

public class BookshelfCardPlugin extends PluginResolver {

    public static final String PLUGIN_NAME = "pluginwebdiff_k12bookshelfcard";

    @Override
    public String[] parsePluginInfo(String defaultCode, Uri u, int pluginType) {
        return new String[]{PLUGIN_NAME, getVersion(), "DigestFragment", ""};
    }

    @Override
    public int getPluginType(String name, Uri u) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }
}
