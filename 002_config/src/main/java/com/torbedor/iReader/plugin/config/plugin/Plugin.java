package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;

import com.torbedor.iReader.plugin.dync.PluginHolder;

/**
 * Base for URL-to-plugin routing. match returns 0 for no match. A nonzero code is passed back
 * to getPlugin and getBundle.
 */
public abstract class Plugin {

    public abstract String getName();

    public abstract int match(String url, Uri uri, Bundle extra);

    /**
     * Returns {pluginId, minVersion, pageName, extra}, or null when the URL should not open a
     * plugin. By default the page and extra come from getEntryName and getExtra.
     */
    public String[] getPlugin(String url, Uri uri, int code) {
        return new String[]{getName(), getVersion(), getEntryName(url, uri, code), getExtra(url, uri, code)};
    }

    /** The page a match code opens; "" is the plugin's own start page. */
    protected String getEntryName(String url, Uri uri, int matchResult) {
        return "";
    }

    protected String getExtra(String url, Uri uri, int matchResult) {
        return null;
    }

    /** Whether the plugin is fetched as soon as a newer version is known. */
    public boolean autoDownload() {
        return false;
    }

    public PluginHolder getHolder(String url, Uri uri, Bundle bundle, int code) {
        PluginHolder holder = null;
        String[] args = getPlugin(url, uri, code);
        if (args != null) {
            // Any other length gives no holder.
            if (!(args.length == 4)) {
                return null;
            }
            holder = new PluginHolder();
            holder.mPluginId = args[0];
            // Throws if the version string is not numeric.
            holder.mPluginVersion = Double.parseDouble(args[1]);
            holder.mPageName = args[2];
            holder.mExtra = args[3];
            // getBundle runs only after args pass these checks.
            holder.bundle = getBundle(url, uri, bundle, code);
        }
        return holder;
    }

    public String getVersion() {
        // "0" below version code 700, "2147483647" from then on.
        return String.valueOf(PluginConfig.getAPIVersionCode() < 700 ? 0 : Integer.MAX_VALUE);
    }

    public boolean isEnabled() {
        return true;
    }

    public Bundle getBundle(String url, Uri uri, Bundle bundle, int code) {
        return bundle;
    }

}
