package app.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

/**
 * Resolves http(s), plugin://id:ver/Page and page://main/Class urls into an ActivityLauncher and
 * starts it.
 */
public class PageRouter {

    private static final String TAG = "PageRouter";
    private static final String SCHEME_PAGE = "page";
    private static final String PLUGIN_MAIN = "main";
    /** Where pages named only by their simple class name live in the app itself. */
    private static final String[] PAGE_PACKAGES = {
            "com.torbedor.iReader.ui.fragment.",
            "com.torbedor.iReader.ui.activity.",
            "com.torbedor.iReader.cloud3.ui.",
            "com.torbedor.iReader.local.filelocal.",
            "com.torbedor.iReader.family.ui.",
    };

    public static String pageUrl(String page) {
        return "page://" + PLUGIN_MAIN + "/" + page;
    }

    public static String buildPath(String page) {
        return pageUrl(page);
    }

    public static String getFragmentPath(String page) {
        return pageUrl(page);
    }

    public static String getFragmentUri(String page) {
        return pageUrl(page);
    }

    public static String pluginUrl(String pluginId) {
        return "plugin://" + pluginId;
    }

    public static String getPluginPath(String pluginId) {
        return pluginUrl(pluginId);
    }

    public static ActivityLauncher route(String url, Bundle bundle) {
        return resolveTarget(url, bundle);
    }

    /**
     * The plugin table is asked first, whatever the scheme; a plugin page not installed yet opens
     * the plugin loader, an unclaimed http(s) url the web page. Null when nothing fits.
     */
    public static ActivityLauncher resolveTarget(String url, Bundle bundle) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bundle extras = bundle == null ? new Bundle() : bundle;
        PluginHolder holder = com.torbedor.iReader.plugin.config.PluginConfig.queryPluginFromUrl(url, extras);
        if (holder != null) {
            if (holder.bundle != null) {
                extras = holder.bundle;
            }
            if (PLUGIN_MAIN.equals(holder.mPluginId)) {
                return createLauncher(findPageClass(holder.mPageName), null, url, extras);
            }
            return resolvePluginPage(holder.mPluginId, holder.mPluginVersion, holder.mPageName, url, extras);
        }
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            LOG.E(TAG, "bad url " + url);
            return null;
        }
        String scheme = uri.getScheme();
        if (SCHEME_PAGE.equalsIgnoreCase(scheme)) {
            String page = uri.getPath();
            page = (page != null && page.length() > 0) ? page.substring(1) : "";
            Class cls = findPageClass(page);
            if (cls == null) {
                // a page no longer in the app may come from a loaded plugin
                return findInPlugins(page, url, extras);
            }
            // an activity named by its class (the explicit intent ActivityBase offers) is left to start as asked,
            // its flags kept (the comic reader is reused through CLEAR_TOP | SINGLE_TOP)
            if (page.indexOf('.') > 0 && Activity.class.isAssignableFrom(cls)) {
                return null;
            }
            return createLauncher(cls, null, url, extras);
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return createLauncher(WebFragment.class, null, url, extras);
        }
        return null;
    }

    private static ActivityLauncher resolvePluginPage(String pluginId, double version, String page, String url,
                                                      Bundle extras) {
        // the newest version asks for no version in particular: whatever is installed serves
        double minVersion = version >= Integer.MAX_VALUE ? 0 : version;
        if (PluginManager.loadDiffPlugin(pluginId, minVersion)) {
            PluginConfig meta = PluginManager.getLoadedDiffPlugin().get(pluginId);
            Class cls = meta == null ? null : loadPluginClass(meta.getEnterValue(page));
            if (cls != null) {
                return createLauncher(cls, pluginId, url, extras);
            }
        }
        // a page the app itself holds serves while its plugin is not installed, as page://main pages do
        Class own = findPageClass(page);
        if (own != null) {
            return createLauncher(own, null, url, extras);
        }
        extras.putString(LoadPluginPresenter.KEY_PLUGIN_ID, pluginId);
        extras.putDouble(LoadPluginPresenter.KEY_PLUGIN_VERSION, minVersion);
        return createLauncher(LoadPluginFragment.class, pluginId, url, extras);
    }

    private static ActivityLauncher findInPlugins(String page, String url, Bundle extras) {
        if (TextUtils.isEmpty(page) || PluginManager.getLoadedDiffPlugin() == null) {
            return null;
        }
        for (String pluginId : PluginManager.getLoadedDiffPlugin().keySet()) {
            PluginConfig meta = PluginManager.getLoadedDiffPlugin().get(pluginId);
            if (meta != null && meta.enterList != null && meta.enterList.containsKey(page)) {
                return createLauncher(loadPluginClass(meta.enterList.get(page)), pluginId, url, extras);
            }
        }
        return null;
    }

    private static Class loadPluginClass(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            ClassLoader loader = IreaderApplication.getInstance().customClassLoader;
            if (loader == null) {
                loader = PageRouter.class.getClassLoader();
            }
            return loader.loadClass(className);
        } catch (Throwable e) {
            LOG.E(TAG, "plugin class not found: " + className);
            return null;
        }
    }

    private static Class findPageClass(String page) {
        if (TextUtils.isEmpty(page)) {
            return null;
        }
        if (page.indexOf('.') > 0) {
            return loadPluginClass(page);
        }
        for (String pkg : PAGE_PACKAGES) {
            try {
                return Class.forName(pkg + page);
            } catch (Throwable e) {
                // not in this package
            }
        }
        return null;
    }

    private static ActivityLauncher createLauncher(Class cls, String pluginId, String url, Bundle extras) {
        if (cls == null) {
            return null;
        }
        ActivityLauncher launcher = new ActivityLauncher();
        launcher.target = cls;
        launcher.pluginName = pluginId;
        if (Activity.class.isAssignableFrom(cls)) {
            launcher.type = ActivityLauncher.TYPE_ACTIVITY;
        } else if (BaseFragment.class.isAssignableFrom(cls)) {
            launcher.type = ActivityLauncher.TYPE_FRAGMENT;
        } else {
            return null;
        }
        // the container activity and the web page read the address back from "url"
        if (!extras.containsKey("url")) {
            extras.putString("url", url);
        }
        launcher.extras = extras;
        return launcher;
    }

    public static BaseFragment createFragment(String url, Bundle bundle) {
        ActivityLauncher launcher = resolveTarget(url, bundle);
        if (launcher == null || launcher.type != ActivityLauncher.TYPE_FRAGMENT) {
            return null;
        }
        return launcher.createFragment();
    }

    public static BaseFragment getFragment(String url, Bundle bundle) {
        return createFragment(url, bundle);
    }

    public static boolean openUrlCore(boolean fragmentNeedRequestCode, Activity activity, String url, Bundle bundle,
                                      int requestCode, boolean anim) {
        ActivityLauncher launcher = resolveTarget(url, bundle);
        if (launcher == null) {
            return false;
        }
        if (!anim) {
            launcher.extras.putBoolean("isShowFinishAnim", false);
        }
        return launcher.launch(fragmentNeedRequestCode, activity, requestCode);
    }

    public static boolean openUrl(Activity activity, String url, Bundle bundle) {
        return openUrlCore(false, activity, url, bundle, -1, true);
    }

    public static boolean openUrl(Activity activity, String url, Bundle bundle, int requestCode, boolean anim) {
        return openUrlCore(false, activity, url, bundle, requestCode, anim);
    }

    public static boolean open(Activity activity, String url, Bundle bundle) {
        return openUrl(activity, url, bundle);
    }

    public static boolean open(Activity activity, String url, Bundle bundle, int requestCode, boolean anim) {
        return openUrl(activity, url, bundle, requestCode, anim);
    }

    public static boolean open(boolean fragmentNeedRequestCode, Activity activity, String url, Bundle bundle,
                               int requestCode, boolean anim) {
        return openUrlCore(fragmentNeedRequestCode, activity, url, bundle, requestCode, anim);
    }

    public static boolean openPage(Activity activity, String url, Bundle bundle) {
        return openUrl(activity, url, bundle);
    }

    public static boolean openDetail(Activity activity, String url, Bundle bundle) {
        return openUrl(activity, url, bundle);
    }

    public static boolean openPluginPage(boolean fragmentNeedRequestCode, Activity activity, String url, Bundle bundle,
                                         int requestCode, boolean anim) {
        return openUrlCore(fragmentNeedRequestCode, activity, url, bundle, requestCode, anim);
    }

    public static boolean startFragment(boolean fragmentNeedRequestCode, Activity activity, String url, Bundle bundle,
                                        int requestCode, boolean anim) {
        return openUrlCore(fragmentNeedRequestCode, activity, url, bundle, requestCode, anim);
    }

    public static boolean startActivityOrFragment(Activity activity, String url, Bundle bundle) {
        return openUrl(activity, url, bundle);
    }

    public static boolean startActivityOrFragmentForResult(Activity activity, String url, Bundle bundle,
                                                           int requestCode, boolean anim) {
        return openUrlCore(true, activity, url, bundle, requestCode, anim);
    }

    /** A fragment target is hosted in a new container activity, never shown in place. */
    public static boolean openUrlWithNewActivity(Activity activity, String url, Bundle bundle, int requestCode,
                                                 boolean anim) {
        Bundle extras = bundle == null ? new Bundle() : bundle;
        extras.putBoolean("newActivity", true);
        return openUrlCore(false, activity, url, extras, requestCode, anim);
    }

    /** Opens url through the web page, which hands it to a native page where one claims it. */
    public static boolean openWebPage(Activity activity, String url, Bundle bundle, int requestCode, boolean anim) {
        Bundle extras = bundle == null ? new Bundle() : bundle;
        extras.putString("url", url);
        return openUrlCore(false, activity, pageUrl(WebFragment.class.getName()), extras, requestCode, anim);
    }

    /**
     * Called by a web page for each link. A plain web url the page loads itself (false); a native
     * or plugin page is opened, in a new activity when the web page shows real content.
     */
    public static boolean openUrlWithWebFlag(boolean isWebPage, Activity activity, String url, Bundle bundle,
                                             boolean anim) {
        ActivityLauncher launcher = resolveTarget(url, bundle);
        if (launcher == null || launcher.target == WebFragment.class) {
            return false;
        }
        if (isWebPage) {
            launcher.extras.putBoolean("newActivity", true);
        }
        if (!anim) {
            launcher.extras.putBoolean("isShowFinishAnim", false);
        }
        return launcher.launch(false, activity, -1);
    }
}
