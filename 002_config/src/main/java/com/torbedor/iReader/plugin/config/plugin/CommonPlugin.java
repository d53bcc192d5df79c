/*
 * Registers the common plugin under its name with version 0, but it never claims a url, because
 * match always returns 0, and it supplies no entry name or extra.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

public class CommonPlugin extends Plugin {
    public static final String PLUGIN_COMMON = "pluginwebdiff_k12common";

    @Override
    public String getName() {
        return PLUGIN_COMMON;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int matchResult) {
        return null;
    }

    @Override
    protected String getExtra(String url, Uri uri, int matchResult) {
        return null;
    }

    /**
     * PluginConfig uses this value when a plugin url for this id has no port.
     */
    @Override
    public String getVersion() {
        return String.valueOf(0);
    }

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        return 0;
    }
}
