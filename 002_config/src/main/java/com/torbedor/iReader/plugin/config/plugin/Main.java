package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * Handler for the host app itself, using plugin id "main".
 */
public class Main extends Plugin {

    private static final String HOME_PATH_PREFIX = "com.torbedor.iReader.ui.fragment.";
    private static final String HOME_FRAGMENT_DISCOVERY = "DiscoverFragment";

    @Override
    public String getName() {
        return "main";
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        String path = uri.getPath();
        // Drops the leading '/' so the path compares against a class name, e.g.
        // "/com.torbedor.iReader.ui.fragment.DiscoverFragment".
        if (path.length() > 0) {
            path = path.substring(1, path.length());
        }
        if (path.equals(HOME_PATH_PREFIX + HOME_FRAGMENT_DISCOVERY)) {
            // the discover page is not routed to a plugin
        }
        // Returns 0 for every URL, the discover page included.
        return 0;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int code) {
        String[] args = null;
        switch (code) {
            // Code 1 opens WebFragment; any other code gives null args.
            case 1: {
                String name = "com.torbedor.iReader.ui.fragment.WebFragment";
                args = new String[]{getName(), getVersion(), name, ""};
                break;
            }
            default: {
                break;
            }
        }
        return args;
    }


    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int code) {
        // Creates a bundle when none is passed. Codes other than 1 return null rather than the
        // passed bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        switch (code) {
            case 1: {
                bundle.putString("url", "https://www.baidu.com");
                // Code 1 hides the title bar.
                bundle.putBoolean("isShowTitle", false);
                return bundle;
            }
            default: {
                return null;
            }
        }
    }

}
