package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * Claims no http url; found by name for plugin: urls.
 */
public class MinePlugin extends Plugin {
    public static final String PLUGIN_MINE = "pluginwebdiff_k12mine";

    @Override
    public String getName() {
        return PLUGIN_MINE;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        return 0;
    }
}
