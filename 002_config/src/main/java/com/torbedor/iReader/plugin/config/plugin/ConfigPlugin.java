package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * match returns 0 and getPlugin returns null.
 */
public class ConfigPlugin extends Plugin {
    public static final String PLUGIN_ID = "pluginwebdiff_k12config";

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
