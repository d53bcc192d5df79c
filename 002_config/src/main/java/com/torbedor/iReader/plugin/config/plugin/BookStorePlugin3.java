package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * Claims no http url; found by name for plugin: urls.
 */
public class BookStorePlugin3 extends Plugin {
    public static final String PLUGIN_BOOKSTORE3 = "pluginwebdiff_k12bookstore3";

    @Override
    public String getName() {
        return PLUGIN_BOOKSTORE3;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        return 0;
    }
}
