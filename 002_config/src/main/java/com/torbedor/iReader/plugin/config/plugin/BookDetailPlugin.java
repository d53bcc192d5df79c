package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * Routes book detail and user space URLs to the web diff plugin. The match code is 1 for book
 * detail and 2 for user space.
 */
public class BookDetailPlugin extends Plugin {
    public static final String PLUGIN_ID = "pluginwebdiff_k12bookdetail";

    @Override
    public String getName() {
        return PLUGIN_ID;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        if (isBookDetailUrl(url, uri)) {
            return 1;
        } else if (isUserSpaceUrl(url, uri)) {
            return 2;
        }
        return 0;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int code) {
        String[] args = null;
        switch (code) {
            case 1: {
                String key = uri.getQueryParameter("key");
                // Takes what follows the first "17B" in the key, e.g. "17B12345" gives "12345".
                // Matching already required "key=17B" in the URL.
                String id = key.substring(key.indexOf("17B") + 3);
                // An empty or "NULL" id leaves args null, so no plugin holder is built.
                if (!TextUtils.isEmpty(id) && !"NULL".equalsIgnoreCase(id)) {
                    args = new String[]{getName(), getVersion(), "BookDetailFragment", ""};
                }
                break;
            }
            case 2: {
                JSONObject jsonobj = new JSONObject();
                try {
                    String un = uri.getQueryParameter("un");
                    jsonobj.put("userName", un);
                } catch (Exception e) {
                    LOG.e(e);
                }
                // The extra is a JSON object such as {"userName":"abc"}; if the put fails, it goes
                // out as "{}".
                args = new String[]{getName(), getVersion(), "PersonalFragment", jsonobj.toString()};
                break;
            }
        }
        return args;
    }

    private boolean isBookDetailUrl(String url, Uri uri) {
        return url.contains("book.php") && url.contains("key=17B");
    }

    private boolean isUserSpaceUrl(String url, Uri uri) {
        String userName = uri.getQueryParameter("un");
        // Needs a non-empty "un" and a version code of at least 630.
        return url.contains("ca=User_Space.Index") && !TextUtils.isEmpty(userName) && PluginConfig.getAPIVersionCode() >= 630;
    }
}
