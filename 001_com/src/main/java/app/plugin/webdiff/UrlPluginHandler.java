package app.plugin.webdiff;

import android.net.Uri;
import android.os.Bundle;

import app.version.AppVersion;

import com.torbedor.iReader.plugin.dync.PluginHolder;

/**
 * Base for URL-to-plugin routing. matchUrl returns 0 for no match. A nonzero code is passed back
 * to buildPluginArgs and attachBundle.
 */
public abstract class UrlPluginHandler {

    public abstract String getPluginId();

    public abstract int matchUrl(String url, Uri uri);

    /**
     * Returns {pluginId, minVersion, pageName, extra}, or null when the URL should not open a
     * plugin.
     */
    public abstract String[] buildPluginArgs(String url, Uri uri, int code);

    public PluginHolder createPluginHolder(String url, Uri uri, Bundle bundle, int code) {
        PluginHolder holder = null;
        String[] args = buildPluginArgs(url, uri, code);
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
            // attachBundle runs only after args pass these checks.
            holder.bundle = attachBundle(url, uri, bundle, code);
        }
        return holder;
    }

    public String getMinVersion() {
        // "0" below version code 700, "2147483647" from then on.
        return String.valueOf(AppVersion.getVersionCode() < 700 ? 0 : Integer.MAX_VALUE);
    }

    public boolean isEnabled() {
        return true;
    }

    public Bundle attachBundle(String url, Uri uri, Bundle bundle, int code) {
        return bundle;
    }

}
