package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * Claims no http url; found by name for plugin: urls.
 */
public class EvaluatePlugin extends Plugin {
    public static final String PLUGIN_EVALUATE = "pluginwebdiff_k12evaluate";

    @Override
    public String getName() {
        return PLUGIN_EVALUATE;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        return 0;
    }
}
