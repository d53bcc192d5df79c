/*
 * Route resolver named "main". Only type 1 gets results: parsePluginInfo returns the name, current
 * version, a WebFragment class name and an empty string, and createHolder fills the arguments with
 * a fixed URL and isShowTitle set to false. Any other type gets null. getPluginType returns 0 for
 * every URI.
 */
package app.core;

import android.net.Uri;
import android.os.Bundle;

public class MainRouteProvider extends PluginResolver {
    @Override
    public String getName() {
        return "main";
    }

    @Override
    public String[] parsePluginInfo(String host, Uri uri, int type) {
        switch (type) {
            case 1:
                String[] ary = new String[]{
                        "main", getVersion(), "com.torbedor.iReader.ui.fragment.WebFragment", ""
                };
                return ary;
        }
        return null;
    }

    @Override
    public int getPluginType(String host, Uri uri) {
        String key = uri.getPath();
        String path = key.length() > 0 ? key.substring(1, key.length()) : key;
        if (path.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")) {
        }

        return 0;
    }

    @Override
    public Bundle createHolder(String host, Uri uri, Bundle args, int type) {
        if (args == null) {
            args = new Bundle();
        }
        switch (type) {
            case 1:
                args.putString("url", "https://www.baidu.com");
                args.putBoolean("isShowTitle", false);
                return args;
        }
        return null;
    }
}
