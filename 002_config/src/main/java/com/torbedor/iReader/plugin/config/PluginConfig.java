package com.torbedor.iReader.plugin.config;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.plugin.BookDetailPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin2;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin3;
import com.torbedor.iReader.plugin.config.plugin.CommonPlugin;
import com.torbedor.iReader.plugin.config.plugin.ConfigPlugin;
import com.torbedor.iReader.plugin.config.plugin.EvaluatePlugin;
import com.torbedor.iReader.plugin.config.plugin.GroupPlugin;
import com.torbedor.iReader.plugin.config.plugin.Main;
import com.torbedor.iReader.plugin.config.plugin.MinePlugin;
import com.torbedor.iReader.plugin.config.plugin.Plugin;
import com.torbedor.iReader.plugin.config.plugin.VideoLessonPlugin;
import com.torbedor.iReader.plugin.dync.PluginHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class PluginConfig {
    @Deprecated
    public static final int VERSION_LOCAL_INSTALL = 0;
    /**
     * No int version can be larger, so this value compares at or above every real version number.
     */
    public static final int VERSION_NEWEST = Integer.MAX_VALUE;
    private static final String SCHEME_PLUGIN = "plugin";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_PAGE = "page";

    /**
     * Registry order is lookup order: both queryHttpSchme variants stop at the first plugin whose
     * match is positive, so a url that BookDetailPlugin claims never reaches BookStorePlugin.
     */
    private static final ArrayList<Plugin> PLUGINS = new ArrayList<Plugin>();

    static {
        PLUGINS.add(new BookDetailPlugin());
        PLUGINS.add(new BookStorePlugin());
        PLUGINS.add(new ConfigPlugin());
        PLUGINS.add(new BookStorePlugin3());
        PLUGINS.add(new BookStorePlugin2());
        PLUGINS.add(new GroupPlugin());
        PLUGINS.add(new EvaluatePlugin());
        PLUGINS.add(new CommonPlugin());
        PLUGINS.add(new MinePlugin());
        PLUGINS.add(new VideoLessonPlugin());
        PLUGINS.add(new Main());
    }
    // plugin scheme: plugin://pluginId:version/pageName?key=...


    public static PluginHolder queryPluginFromUrl(String url, Bundle extra) {
        PluginHolder holder = null;
        // A null or empty url returns null without any parsing.
        if (!TextUtils.isEmpty(url)) {
            Uri uri;
            String scheme;
            try {
                uri = Uri.parse(url);
                scheme = uri.getScheme();
            } catch (Exception e) {
                e.printStackTrace();
                return holder;
            }
            // This runs for every scheme, not only http and https, so any plugin that claims the
            // url wins before the plugin scheme is considered.
            holder = queryHttpSchme(url, uri, extra);
            if (holder == null) {
                if (SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
                    holder = queryPluginSchme(url, uri, extra);
                }
            }
        }
        return holder;
    }

    public static String[] queryPluginFromUrl(String url) {
        String[] plugin = null;
        if (!TextUtils.isEmpty(url)) {
            Uri uri;
            String scheme;
            try {
                uri = Uri.parse(url);
                scheme = uri.getScheme();
            } catch (Exception e) {
                e.printStackTrace();
                return plugin;
            }
            // Unlike the Bundle overload, plugin matching here is tried only for http and https.
            // Page urls go to queryPageSchme, and any other scheme leaves the result null.
            if (SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
                plugin = queryHttpSchme(url, uri);
            } else if (SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
                plugin = queryPluginSchme(url, uri);
            } else if (SCHEME_PAGE.equalsIgnoreCase(scheme)) {
                plugin = queryPageSchme(url, uri);
            }
        }
        return plugin;
    }

    private static PluginHolder queryHttpSchme(String url, Uri uri, Bundle extra) {
        PluginHolder plugin = null;
        if (!TextUtils.isEmpty(url) && uri != null) {
            for (Plugin item : PLUGINS) {
                // A match code of 0 means the plugin does not claim the url; a positive code is
                // passed to getHolder so the plugin knows which of its cases matched.
                int match = item.match(url, uri, extra);
                if (match > 0) {
                    plugin = item.getHolder(url, uri, extra, match);
                    break;
                }
            }
        }
        return plugin;
    }

    private static String[] queryHttpSchme(String url, Uri uri) {
        String[] plugin = null;
        for (Plugin item : PLUGINS) {
            // No Bundle exists on this path, so match receives null as its extra.
            int match = item.match(url, uri, null);
            if (match > 0) {
                plugin = item.getPlugin(url, uri, match);
                break;
            }
        }
        return plugin;
    }

    private static PluginHolder queryPluginSchme(String url, Uri uri, Bundle extra) {
        PluginHolder plugin = null;
        try {
            String pluginId = uri.getHost();
            int pluginVersion = uri.getPort();
            String pageName = uri.getPath();
            String key = uri.getQueryParameter("key");
            // Drops the leading slash, so /BookStoreFragment becomes BookStoreFragment and an
            // empty path stays empty.
            pageName = (pageName.length() > 0) ? pageName.substring(1, pageName.length()) : "";
            String version = null;
            Plugin matchPlugin = null;
            for (Plugin mPlugin : PLUGINS) {
                if (mPlugin.getName().equals(pluginId)) {
                    matchPlugin = mPlugin;
                    break;
                }
            }
            // An explicit positive port wins. Otherwise the registered plugin's getVersion is
            // used, and an id that no plugin registers gets version 0.
            if (pluginVersion <= 0) {
                if (matchPlugin == null) {
                    version = String.valueOf(0);
                } else {
                    version = matchPlugin.getVersion();
                }
            } else {
                version = String.valueOf(pluginVersion);
            }
            // The version string must be numeric: 3 becomes 3.0, and a non-numeric getVersion
            // throws, which the catch below turns into a null result.
            Double result = Double.parseDouble(version);
            // The key ch_readClub_detail overrides the path, so the page is ClubDetailFragment
            // whatever page name the url carries.
            if ("ch_readClub_detail".equals(key)) {
                plugin = new PluginHolder();
                plugin.mPluginId = pluginId;
                plugin.mPluginVersion = result;
                plugin.mPageName = "ClubDetailFragment";
                plugin.bundle = extra;
            } else if (matchPlugin != null && matchPlugin.getName().equals(BookStorePlugin.PLUGIN_BOOKSTORE)
                    && "BookStoreFragment".equals(pageName)) {
                // Only the bookstore plugin's BookStoreFragment page is built by the plugin
                // itself, using its own match code for this url and the caller's extra.
                plugin = matchPlugin.getHolder(url, uri, extra, matchPlugin.match(url, uri, extra));
            } else {
                plugin = new PluginHolder();
                plugin.mPluginId = pluginId;
                plugin.mPluginVersion = result;
                plugin.mPageName = pageName;
                plugin.bundle = extra;
            }
        } catch (Exception e) {
            // Any failure, such as a null path or a non-numeric version, gives null rather than a
            // partly filled holder.
            plugin = null;
            e.printStackTrace();
        }
        return plugin;
    }

    private static String[] queryPluginSchme(String url, Uri uri) {
        String[] plugin = null;
        try {
            String pluginId = uri.getHost();
            int pluginVersion = uri.getPort();
            String pageName = uri.getPath();
            String key = uri.getQueryParameter("key");
            pageName = (pageName.length() > 0) ? pageName.substring(1, pageName.length()) : "";
            String version = null;
            Plugin matchPlugin = null;
            for (Plugin mPlugin : PLUGINS) {
                if (mPlugin.getName().equals(pluginId)) {
                    matchPlugin = mPlugin;
                    break;
                }
            }
            if (pluginVersion <= 0) {
                if (matchPlugin == null) {
                    version = String.valueOf(0);
                } else {
                    version = matchPlugin.getVersion();
                }
            } else {
                version = String.valueOf(pluginVersion);
            }
            if ("ch_readClub_detail".equals(key)) {
                // Arrays always hold id, version, page and extra in that order; the club detail
                // case uses an empty extra, and the generic case below uses null.
                plugin = new String[]{pluginId, version, "ClubDetailFragment", ""};
            } else if (matchPlugin != null && matchPlugin.getName().equals(BookStorePlugin.PLUGIN_BOOKSTORE)
                    && "BookStoreFragment".equals(pageName)) {
                plugin = matchPlugin.getPlugin(url, uri, matchPlugin.match(url, uri, null));
            } else {
                plugin = new String[]{pluginId, version, pageName, null};
            }
        } catch (Exception e) {
            plugin = null;
            e.printStackTrace();
        }
        return plugin;
    }

    private static String[] queryPageSchme(String url, Uri uri) {
        String[] plugin = null;
        String pageName = uri.getPath();
        pageName = (pageName.length() > 0) ? pageName.substring(1, pageName.length()) : "";
        return plugin;
    }

    public static int getAPIVersionCode() {
        return 752;
    }

    public static ArrayList<String> getForceUpdatePlugins() {
        // Builds a new list on every call, holding plugin names in registry order; it is empty
        // when no plugin asks for automatic download.
        ArrayList<String> forceUpdate = new ArrayList<String>();
        for (Plugin plugin : PLUGINS) {
            if (plugin.autoDownload()) {
                forceUpdate.add(plugin.getName());
            }
        }
        return forceUpdate;
    }

    public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method findMethod = null;
        // getDeclaredMethod sees private methods but only on the class itself, so the loop climbs
        // superclasses until it finds the method or getSuperclass runs out. Parameter types must
        // match exactly.
        while (findMethod == null && clazz != null) {
            try {
                findMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
                if (findMethod != null) {
                    // Making the method accessible lets callers invoke private or protected
                    // methods found this way.
                    findMethod.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (findMethod == null) {
                clazz = clazz.getSuperclass();
            }
        }
        return findMethod;
    }
}
