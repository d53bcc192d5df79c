/*
 * Creates plugin objects by tag and keeps one instance per tag in a static map. It also opens the
 * global search page through PageRouter with a Bundle of search options. createPlugin reads the
 * cache under a lock and checks again under the lock before building, so concurrent callers asking
 * for one tag get the same instance. Each launchSearchPlugin overload ends in PageRouter.openUrl
 * for "GlobalSearchFragment" on the current activity; the overloads differ in the extras they set.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;

import app.core.WpsPlugin;

import app.core.PageRouter;

public class PluginFactory {
    /**
     * Guarded by synchronizing on the map itself; this class never removes entries.
     */
    private static HashMap<String, AbsPlugin> pluginCache = new HashMap<>();

    public static AbsPlugin createPlugin(String strTag) {
        AbsPlugin plugin = null;
        try {
            synchronized (pluginCache) {
                plugin = pluginCache.get(strTag);
            }
            if (plugin == null) {
                synchronized (pluginCache) {
                    // Second lookup inside the lock: another thread may have built this tag's
                    // plugin after the first unlocked miss.
                    plugin = pluginCache.get(strTag);
                    if (plugin == null) {
                        // pdf and tts both map to PluginLoader. The k12 tag and any unlisted tag
                        // get WebPluginLoader, so any string yields a plugin unless a constructor
                        // throws.
                        if ("plugin_pdf".equals(strTag)) {
                            plugin = new PluginLoader(strTag);
                        } else if ("plugin_tts".equals(strTag)) {
                            plugin = new PluginLoader(strTag);
                        } else if ("plugin_dict2".equals(strTag)) {
                            plugin = new PluginDict(strTag);
                        } else if ("plugin_office".equals(strTag)) {
                            plugin = new WpsPlugin(strTag);
                        } else if ("pluginwebdiff_k12common".equals(strTag)) {
                            plugin = new WebPluginLoader(strTag);
                        } else {
                            plugin = new WebPluginLoader(strTag);
                        }
                        pluginCache.put(strTag, plugin);
                    }
                }
            }
        } catch (Throwable e) {
            // When a constructor throws, null is returned and nothing is cached, so the next call
            // for that tag tries again.
            LOG.e(e);
        }
        return plugin;
    }

    public static void launchSearchPlugin(Context context, int jumpSource) {
        // Passes an empty search key, so newActivity is set to true as in the string overload.
        launchSearchPlugin(context, "", jumpSource);
    }

    private static void launchWithBundle(Context context, Bundle extra, int jumpSource) {
        // A null extra is replaced. A caller's Bundle is changed in place by adding jumpSource,
        // and unlike the string overload no newActivity flag is set.
        if (extra == null) {
            extra = new Bundle();
        }
        extra.putInt("jumpSource", jumpSource);
        // Opens from APP.getCurrActivity() rather than the context argument.
        PageRouter.openUrl(APP.getCurrActivity(), "GlobalSearchFragment", extra);
    }

    public static void launchSearchPlugin(Context context, String book, int jumpSource) {
        Bundle extra = new Bundle();
        extra.putInt("jumpSource", jumpSource);
        extra.putString("search_key", book);
        extra.putBoolean("newActivity", true);
        PageRouter.openUrl(APP.getCurrActivity(), "GlobalSearchFragment", extra);
    }

    public static void launchSearchPlugin(Context context, Bundle extra, int jumpSource) {
        launchWithBundle(context, extra, jumpSource);
    }
}
