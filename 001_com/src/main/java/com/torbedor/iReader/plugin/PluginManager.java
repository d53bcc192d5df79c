/*
 * Tracks process-wide plugin state in static fields: the installed plugins (kept as a JSON list
 * file), the loaded diff plugins with their path info, and a table of default versions bundled in
 * assets. Loading a plugin adds its APK to a PluginPathClassLoader. That loader is then placed
 * into the LoadedApk, the thread context and the application's customClassLoader. Resources are
 * rebuilt from the app's asset paths, the system WebView paths and each loaded plugin except the
 * config plugin. init must run first, because it captures mPackageInfo, the base class loader and
 * the asset cookie names that later swaps and rebuilds depend on. installLock guards
 * installed-list writes, pluginLock guards loads and unloads, and diffLock guards the loaded maps.
 */
package com.torbedor.iReader.plugin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.dync.DynamicPluginManager;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.PluginConfig;
import app.core.PluginPaths;
import app.core.PluginSupport;

/**
 * 用于管理插件。包括添加、移除已安装的插件，加载、卸载插件。另外，获取当前已载入的插件和已安装的插件也在这里。
 */
public class PluginManager {
    public static final String PLUGIN_TYPE = "type";
    public static final String PLUGIN_VERSION = "version";
    public static final String PLUGIN_ID = "id";
    /**
     * The application's original class loader, captured in init. Unloading the last diff plugin
     * restores it everywhere, and addSystemAssetPaths loads WebViewFactory through it.
     */
    public static ClassLoader mBaseClassLoader;
    @SuppressLint("StaticFieldLeak")
    public static Context mBaseContext;
    /**
     * The base context's mPackageInfo object, read by reflection in init; its mClassLoader and
     * mResources fields are overwritten whenever plugins are loaded or resources are rebuilt.
     */
    public static Object mPackageInfo;
    /**
     * pluginLock serializes every load, unload and class loader swap, so two threads never build
     * or replace the global PluginPathClassLoader at the same time.
     */
    private static final Object pluginLock = new Object();
    private static final Object installLock = new Object();
    private static Object diffLock = new Object();
    /**
     * Stays null until cacheLoadedPlugin first runs, which is why every reader checks it for null
     * before use.
     */
    private static ConcurrentHashMap<String, PluginConfig> loadedDiffPlugins;
    /** 存放应用的默认加载的版本 **/
    private static HashMap<String, Double> defaultPlugins = new HashMap<String, Double>();
    /** 存放已加载插件的路径信息 **/
    private static ConcurrentHashMap<String, String> pluginPaths;
    /**
     * Filled lazily by getInstalledPlugin from the list file; the rest of the class reaches it
     * only after calling that getter.
     */
    private static ConcurrentHashMap<String, PluginConfig> installedPlugins;
    /**
     * Asset paths of the base context's AssetManager, captured in init; rebuildResources re-adds
     * them first so the app's own resources stay ahead of plugin paths.
     */
    private static ArrayList<String> assetCookieNames = new ArrayList<String>();
    /**
     * Guarded by the PluginManager class monitor in initHotFixPlugins, so hot-fix installation
     * happens at most once per process.
     */
    private static boolean hotFixInitialized = false;
    /**
     * Set only at the end of a successful loadInstalledPlugins, so a run that found nothing to
     * load can be retried later.
     */
    private static boolean installedPluginsLoaded = false;

    static {
        // Bundled version for each default plugin id. Installers reinstall from assets when this
        // value is higher than the installed one, and readInstalledPlugins drops records older
        // than it.
        defaultPlugins.put("pluginwebdiff_k12bookdetail", 37d);
        defaultPlugins.put("pluginwebdiff_k12config", 25d);
        defaultPlugins.put("pluginwebdiff_k12bookstore", 72d);
        defaultPlugins.put("pluginwebdiff_k12bookstore3", 34d);
        defaultPlugins.put("pluginwebdiff_k12mine", 41d);
        defaultPlugins.put("pluginwebdiff_k12bookstore2", 25d);
        defaultPlugins.put("pluginwebdiff_k12common", 32d);
        defaultPlugins.put("pluginwebdiff_k12evaluate", 10d);
        defaultPlugins.put("pluginwebdiff_k12spare1", 24d);
        defaultPlugins.put("pluginwebdiff_k12group", 65d);
        defaultPlugins.put("pluginwebdiff_k12spare2", 10d);
    }


    /**
     * Calls clear() reflectively on the object and on its mThemedEntries child, if either exists;
     * missing methods or fields and invocation failures are ignored, so this is best effort.
     */
    private static void clearObjectCaches(Object obj) {
        if (obj == null) {
            return;
        }
        Method methodClear = Util.getMethod(obj.getClass(), "clear");
        if (methodClear != null) {
            try {
                methodClear.invoke(obj);
            } catch (Exception e) {
            }
        }
        Object objChild = Util.getField(obj, "mThemedEntries");
        if (objChild != null) {
            methodClear = Util.getMethod(objChild.getClass(), "clear");
            if (methodClear != null) {
                try {
                    methodClear.invoke(objChild);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Replaces any existing record with the same id, then rewrites the whole list file.
     * saveInstalledPlugins takes installLock itself, so it is called after this block has released
     * the lock.
     */
    public static boolean addInstalledPlugin(String pluginId, PluginConfig meta) {
        if (getInstalledPlugin() != null) {
            synchronized (installLock) {
                installedPlugins.put(pluginId, meta);
            }
            saveInstalledPlugins();
            return true;
        }
        return false;
    }

    /**
     * Runs after every class loader swap. LayoutInflater's static constructor cache would
     * otherwise keep constructors of view classes resolved through the previous loader.
     * FragmentClient's cache and appcompat's TintContextWrapper cache are cleared for the same
     * reason. Any failure in the appcompat part is swallowed.
     */
    private static void clearViewCaches() {
        try {

            Field field = LayoutInflater.class.getDeclaredField("sConstructorMap");
            field.setAccessible(true);
            Map map = (Map) field.get(null);
            map.clear();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        FragmentClient.clearCache();
        // 清理 appcompat TintContextWrapper 的缓存
        try {
            Class<?> clazz = IreaderApplication.getInstance().getClassLoader().loadClass("androidx.appcompat.widget.TintContextWrapper");
            Field cacheField = clazz.getDeclaredField("sCache");
            Field lockField = clazz.getDeclaredField("CACHE_LOCK");
            if (lockField != null) {
                lockField.setAccessible(true);
                // Holding appcompat's own CACHE_LOCK while clearing keeps this from racing with
                // appcompat code that reads or fills sCache.
                synchronized (lockField.get(null)) {
                    cacheField.setAccessible(true);
                    List cache = (List) cacheField.get(null);
                    cache.clear();
                }
            } else {
                cacheField.setAccessible(true);
                List cache = (List) cacheField.get(null);
                cache.clear();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * AssetManager cookies are 1-based, so the loop runs from 1 to the block count inclusive,
     * skipping duplicates. If reflection fails, the list may be left partial or empty; an empty
     * list makes rebuildResources fall back to the package resource path.
     */
    private static void loadAssetCookieNames(Context context) {
        try {
            assetCookieNames.clear();
            AssetManager am = context.getAssets();
            Method getStringBlockCount = Util.getMethod(am.getClass(), "getStringBlockCount");
            Method getCookieName = Util.getMethod(am.getClass(), "getCookieName", int.class);
            int stringBlockCount = (Integer) getStringBlockCount.invoke(am);
            for (int i = 1; i <= stringBlockCount; i++) {
                String cookieName = (String) getCookieName.invoke(am, i);
                if (!assetCookieNames.contains(cookieName)) {
                    assetCookieNames.add(cookieName);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 清除本地资源文件缓存
     *
     * @param instance ResourcesImpl
     */
    public static void clearResoucesDrawableCache(Object instance) {
        if (instance == null) {
            return;
        }
        Method methodFlush = Util.getMethod(instance.getClass(), "flushLayoutCache");
        if (methodFlush != null) {
            try {
                methodFlush.invoke(instance);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        Object mDrawableCacheFiled = Util.getField(instance, "mDrawableCache");
        clearObjectCaches(mDrawableCacheFiled);

        Object mColorDrawableCacheFiled = Util.getField(instance, "mColorDrawableCache");
        clearObjectCaches(mColorDrawableCacheFiled);

        Object mColorStateListCacheFiled = Util.getField(instance, "mColorStateListCache");
        clearObjectCaches(mColorStateListCacheFiled);

        Object mAnimatorCacheFiled = Util.getField(instance, "mAnimatorCache");
        clearObjectCaches(mAnimatorCacheFiled);

        Object mStateListAnimatorCacheFiled = Util.getField(instance, "mStateListAnimatorCache");
        clearObjectCaches(mStateListAnimatorCacheFiled);
        // acquire() is called until it returns null, which drains every pooled TypedArray so none
        // bound to older asset data is reused.
        Object mTypedArrayPoolField = Util.getField(instance, "mTypedArrayPool");
        if (mTypedArrayPoolField != null) {
            Method methodPool = Util.getMethod(mTypedArrayPoolField.getClass(), "acquire");
            try {
                while (methodPool.invoke(mTypedArrayPoolField) != null) {
                }
            } catch (IllegalAccessException e) {
                LOG.e(e);
            } catch (InvocationTargetException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * The config plugin is installed and loaded first in this group; it is the only one here whose
     * dex is not preloaded.
     */
    private static void installCorePlugins() {
        installAssetPlugin("pluginwebdiff_k12config");
        loadDiffPlugin("pluginwebdiff_k12config");
        installAssetPlugin("pluginwebdiff_k12bookstore");
        loadDiffPlugin("pluginwebdiff_k12bookstore");
        preLoadDexFile("pluginwebdiff_k12bookstore");
        installAssetPlugin("pluginwebdiff_k12common");
        loadDiffPlugin("pluginwebdiff_k12common");
        preLoadDexFile("pluginwebdiff_k12common");
    }

    private static void installBookDetailAndMinePlugins() {
        installAssetPlugin("pluginwebdiff_k12bookdetail");
        loadDiffPlugin("pluginwebdiff_k12bookdetail");
        preLoadDexFile("pluginwebdiff_k12bookdetail");
        installAssetPlugin("pluginwebdiff_k12mine");
        loadDiffPlugin("pluginwebdiff_k12mine");
        preLoadDexFile("pluginwebdiff_k12mine");
    }

    /**
     * These six plugins are installed and loaded, but none has its dex preloaded here, unlike the
     * other two groups.
     */
    private static void installStorePlugins() {
        installAssetPlugin("pluginwebdiff_k12bookstore2");
        loadDiffPlugin("pluginwebdiff_k12bookstore2");
        installAssetPlugin("pluginwebdiff_k12bookstore3");
        loadDiffPlugin("pluginwebdiff_k12bookstore3");
        installAssetPlugin("pluginwebdiff_k12evaluate");
        loadDiffPlugin("pluginwebdiff_k12evaluate");
        installAssetPlugin("pluginwebdiff_k12spare1");
        loadDiffPlugin("pluginwebdiff_k12spare1");
        installAssetPlugin("pluginwebdiff_k12group");
        loadDiffPlugin("pluginwebdiff_k12group");
        installAssetPlugin("pluginwebdiff_k12spare2");
        loadDiffPlugin("pluginwebdiff_k12spare2");
    }

    /**
     * Both maps are created on first use under diffLock. Path info is stored only when both the id
     * and apkName are non-null, so getLoadedDiffPluginPathinfo can return null for a plugin that
     * is loaded.
     */
    private static void cacheLoadedPlugin(String pluginId, PluginConfig meta, String apkName) {
        synchronized (diffLock) {
            if (loadedDiffPlugins == null) {
                loadedDiffPlugins = new ConcurrentHashMap<String, PluginConfig>();
            }
            if (pluginPaths == null) {
                pluginPaths = new ConcurrentHashMap<String, String>();
            }
            loadedDiffPlugins.put(pluginId, meta);
            if (pluginId != null && apkName != null) {
                pluginPaths.put(pluginId, apkName);
            }
        }
    }

    /**
     * Reads the bundled default for the bookstore plugin, not the installed or loaded version.
     */
    public static Double getBookStoreVersion() {
        return defaultPlugins.get("pluginwebdiff_k12bookstore");
    }

    /**
     * Returns the live static map rather than a copy, so any change by a caller affects every
     * later version comparison in this class.
     */
    public static HashMap<String, Double> getDefaultPlugin() {
        return defaultPlugins;
    }

    /**
     * Copies the defaults so that removing force-update ids leaves the static table intact. For
     * example, if k12mine is marked for force update, the array holds at most 9 of the 11 ids:
     * k12mine and the always-skipped config plugin are dropped, and PluginUtil may skip more. An
     * empty array yields an empty object with no key.
     */
    public static JSONObject getDefaultPluginJson() {
        ConcurrentHashMap<String, Double> pluginMaps = new ConcurrentHashMap(defaultPlugins);
        // 移除需要强制更新的插件
        HashMap<String, Double> forceUpdatePlugins = DynamicPluginManager.getInstance().getForceUpdatePlugins();
        if (forceUpdatePlugins != null) {
            for (String key : forceUpdatePlugins.keySet()) {
                if (pluginMaps.containsKey(key)) {
                    pluginMaps.remove(key);
                }
            }
        }
        JSONObject jsonDiff = new JSONObject();
        JSONArray arryDiff = new JSONArray();
        for (String pluginId : pluginMaps.keySet()) {
            if ("pluginwebdiff_k12config".equals(pluginId) || PluginUtil.shouldSkipAutoDownloadPlugin(pluginId)) {
                continue;
            }
            JSONObject objDiff = new JSONObject();
            try {
                objDiff.put(PLUGIN_ID, pluginId);
                objDiff.put("version", pluginMaps.get(pluginId));
            } catch (JSONException e) {
                LOG.e(e);
            }
            arryDiff.put(objDiff);
        }
        if (arryDiff.length() > 0) {
            try {
                jsonDiff.put(String.valueOf(23), arryDiff);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return jsonDiff;
    }

    /**
     * The lazy fill is not synchronized, so two first callers may each read the file; the last
     * assignment wins. readInstalledPlugins returns a non-null map even when the file is missing.
     */
    public static ConcurrentHashMap<String, PluginConfig> getInstalledPlugin() {
        return installedPlugins != null ? installedPlugins : (installedPlugins = readInstalledPlugins());
    }

    /**
     * Appends the file name directly to the directory string; no separator is inserted here.
     */
    private static String getInstalledPluginListFilePath() {
        String dirPath = PluginPaths.getInsidePluginPath();
        StringBuilder builder = new StringBuilder();
        return builder.append(dirPath).append("installedlist.plugin").toString();
    }

    /**
     * Returns 0 when nothing is loaded yet, when the id is not loaded, or when its config has no
     * version.
     */
    public static double getLoadPluginVersion(String pluginId) {
        if (getLoadedDiffPlugin() == null) {
            return 0;
        }
        PluginConfig pluginInfo = getLoadedDiffPlugin().get(pluginId);
        return (pluginInfo != null && pluginInfo.getVersion() != null) ? pluginInfo.getVersion() : 0;
    }

    public static ConcurrentHashMap<String, PluginConfig> getLoadedDiffPlugin() {
        return loadedDiffPlugins;
    }

    /**
     * The lookup key is the plugin id that cacheLoadedPlugin stored. This returns null before any
     * plugin has been cached.
     */
    public static String getLoadedDiffPluginPathinfo(String pathName) {
        if (pluginPaths == null) {
            return null;
        }
        return pluginPaths.get(pathName);
    }

    /**
     * getInstalledPlugin is called only to force the lazy read. Unknown ids and records without a
     * version both give 0.
     */
    public static double getPluginVersion(String pluginId) {
        getInstalledPlugin();
        return installedPlugins.get(pluginId) == null ? 0 : (installedPlugins.get(pluginId).getVersion() != null ? installedPlugins.get(pluginId).getVersion() : 0);
    }

    /**
     * Reads the whole list file in 512-byte chunks, decodes it as UTF-8 and parses it as a JSON
     * array of {id, meta} records, the format saveInstalledPlugins writes. A bad record is logged
     * and skipped. A missing file, or a read or top-level parse failure, yields an empty or
     * partial map.
     */
    private static ConcurrentHashMap<String, PluginConfig> readInstalledPlugins() {
        ConcurrentHashMap<String, PluginConfig> plugins = new ConcurrentHashMap<String, PluginConfig>();
        String filePath = getInstalledPluginListFilePath();
        File file = new File(filePath);
        if (file.exists()) {
            try {
                FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int count = 0;
                int size = 0;
                while ((count = input.read(buffer, 0, buffer.length)) > 0) {
                    output.write(buffer, 0, count);
                    size += count;
                }
                input.close();
                output.close();
                // An empty file produces an empty map without any JSON parsing.
                if (size > 0) {
                    byte[] result = output.toByteArray();
                    String resultString = new String(result, "UTF-8");
                    JSONArray array = new JSONArray(resultString);
                    int size2 = array.length();
                    for (int i = 0; i < size2; i++) {
                        try {
                        JSONObject obj = array.getJSONObject(i);
                        String pluginId = obj.optString(PluginManager.PLUGIN_ID, "");
                        String meta = obj.optString("meta");
                        PluginConfig config = null;
                        // If a record has no meta string, the plugin's own meta is used instead;
                        // otherwise the parsed config is pushed into the plugin object.
                        if (!TextUtils.isEmpty(meta)) {
                            config = new PluginConfig(meta);
                        }
                        WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(pluginId);
                        if (config == null) {
                            config = plugin.getPluginMeta();
                        } else {
                            plugin.setMeta(config);
                        }
                        if (!TextUtils.isEmpty(pluginId)) {
                            // Only for this id, the config's minVersion is overwritten with "1.0"
                            // before the record is kept.
                            if (pluginId.equals("plugin_dict2")) {
                                config.minVersion = "1.0";
                            }

                            if (!plugin.isEnabled()) {
                                continue;
                            }
                            // Ids without a default are always kept. For example, an installed
                            // k12bookstore at 70 against a default of 72 is dropped, so installers
                            // treat it as not installed and reinstall version 72 from assets.
                            if ((getDefaultPlugin().get(pluginId) == null || (getDefaultPlugin().get(pluginId) <= config.getVersion()))) {
                                plugins.put(pluginId, config);
                            }
                        }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return plugins;
    }

    /**
     * Rebuilds on the app's current AssetManager, which only appends paths. This is fine after a
     * load; unloadDiffPlugin uses rebuildResources(true) instead.
     */
    private static void reloadResources() {
        rebuildResources(false);
    }

    /**
     * Must run before any other method here: later swaps write into mPackageInfo, restore
     * mBaseClassLoader and rebuild from assetCookieNames.
     */
    public static void init(Application application) {
        Object objLoadedApk = Util.getField(application.getBaseContext(), "mPackageInfo");
        mPackageInfo = objLoadedApk;
        mBaseContext = application.getBaseContext();
        // 保持当前全局classloader
        IreaderApplication.getInstance().customClassLoader = mBaseContext.getClassLoader();
        mBaseClassLoader = mBaseContext.getClassLoader();
        IreaderApplication.getInstance().setNowResources(mBaseContext.getResources());
        IreaderApplication.getInstance().baseResources = mBaseContext.getResources();
        // Captured before loadInstalledPlugins adds plugin paths, so the list holds only the paths
        // the base context had at start-up.
        loadAssetCookieNames(mBaseContext);
        // 插件启动
        if (PluginSupport.isSupported()) {
            loadInstalledPlugins();
        }
    }

    /**
     * Only ids PluginUtil marks as hot-fix are handled. A missing installed record counts as -1,
     * so for example a bundled version of 10 that is not installed yet is installed from assets.
     */
    public static void initHotFixPlugins() {
        synchronized (PluginManager.class) {
            if (hotFixInitialized) {
                return;
            }
            hotFixInitialized = true;
        }
        ConcurrentHashMap<String, PluginConfig> installed = getInstalledPlugin();
        HashMap<String, Double> defaultPlugin = getDefaultPlugin();
        for (String id : defaultPlugin.keySet()) {
            if (!PluginUtil.isHotFix(id)) {
                continue;
            }
            double localVersion = -1.0;
            Double local = defaultPlugin.get(id);
            if (installed.containsKey(id)) {
                localVersion = installed.get(id).getVersion();
            }
            WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(id);
            if (local > localVersion) {
                plugin.installFromAssets();
            }
        }
    }

    /**
     * If the plugin is not installed (-1), it is installed whenever a plugin object exists. If it
     * is installed, it is reinstalled only when a bundled version exists and is higher. For
     * example, installed 30 with bundled 32 installs; installed 32 returns early.
     */
    public static void installAssetPlugin(String id) {
        ConcurrentHashMap<String, PluginConfig> installed = getInstalledPlugin();
        double localVersion = -1.0;
        Double local = getDefaultPlugin().get(id);
        if (installed.get(id) != null) {
            localVersion = installed.get(id).getVersion();
        }

        WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(id);
        if (plugin != null) {
            if (localVersion != -1.0) {
                if (local == null || local <= localVersion) {
                    return;
                }
            }
            plugin.installFromAssets();
        }
    }

    public static void installAssetPluginOnThread() {
        // The three groups run in parallel. Within a group each plugin is installed, loaded and
        // then has its dex preloaded in that order, since preloading only finds plugins already in
        // the PluginPathClassLoader.
        SharedThreadPool.execute3(() -> installCorePlugins());
        SharedThreadPool.execute3(() -> installBookDetailAndMinePlugins());
        SharedThreadPool.execute3(() -> installStorePlugins());
    }

    /**
     * Covers the non-hot-fix defaults that initHotFixPlugins leaves out. Ids whose bundled version
     * is not higher than the installed one are skipped.
     */
    public static void installInitPlugins() {
        ConcurrentHashMap<String, PluginConfig> installed = getInstalledPlugin();
        HashMap<String, Double> defaultPlugin = getDefaultPlugin();
        for (String id : defaultPlugin.keySet()) {
            // 在initHotFixPlugins已经处理
            if (PluginUtil.isHotFix(id)) {
                continue;
            }
            double localVersion = -1.0;
            Double local = defaultPlugin.get(id);
            if (installed.get(id) != null) {
                localVersion = installed.get(id).getVersion();
            }
            WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(id);
            if (plugin != null) {
                if (local <= localVersion) {
                    continue;
                }
                // 如果本地没有版本，默认插件只安装配置插件
                if (localVersion == -1) {
                    if (!"pluginwebdiff_k12config".equals(plugin.pluginName)) {
                        continue;
                    }
                }

                plugin.installFromAssets();

            }
        }

    }

    /**
     * Forces the lazy read, so this works even before anything else has touched the installed
     * list.
     */
    public static boolean isInstall(String id) {
        getInstalledPlugin();
        return installedPlugins != null && installedPlugins.containsKey(id);
    }

    /**
     * Checks only whether the id is in the loaded map, whatever its version; the two-argument
     * overload also compares versions.
     */
    public static boolean isLoaded(String pluginId) {
        return loadedDiffPlugins != null && loadedDiffPlugins.containsKey(pluginId);
    }

    // isChanging 为 true 时使用新建的 AssetManager
    private static void rebuildResources(boolean isChanging) {
        try {
            AssetManager assetManager;
            // A fresh manager starts with no paths, so an unloaded plugin's APK is not carried
            // over. Reusing the current manager only appends to the paths it already has.
            if (isChanging) {
                assetManager = (AssetManager) AssetManager.class.newInstance();
            } else {
                assetManager = IreaderApplication.getInstance().getResources().getAssets();
                if (assetManager == null) {
                    assetManager = (AssetManager) AssetManager.class.newInstance();
                }
            }
            Method setArasscMethod = AssetManager.class.getMethod("addAssetPath", new Class[]{String.class});
            if (assetCookieNames.size() != 0) {
                for (String assetCookieName : assetCookieNames) {
                    setArasscMethod.invoke(assetManager, new Object[]{assetCookieName});
                }
            } else {
                setArasscMethod.invoke(assetManager, new Object[]{IreaderApplication.getInstance().getPackageResourcePath()});
            }
            // 添加系统资源，避免webview无法加载
            addSystemAssetPaths(IreaderApplication.getInstance().getResources(), assetManager);
            // 加载动态插件资源。
            if (loadedDiffPlugins != null && loadedDiffPlugins.size() != 0) {
                for (String name : loadedDiffPlugins.keySet()) {
                    // The config plugin stays in loadedDiffPlugins, but its APK is never added as
                    // an asset path.
                    if (name.equalsIgnoreCase("pluginwebdiff_k12config"))
                        continue;
                    setArasscMethod.invoke(assetManager, new Object[]{PluginUtil.getAPKPath(name, pluginPaths.get(name))});
                }
            }
            // 用新的 AssetManager 创建 Resources 并替换
            PluginResources hr = new PluginResources(assetManager, IreaderApplication.getInstance().getResources().getDisplayMetrics(), IreaderApplication.getInstance().getResources().getConfiguration());
            Util.setFieldAllClass(IreaderApplication.getInstance().getBaseContext(), "mResources", hr);
            Util.setField(mPackageInfo, "mResources", hr);
            IreaderApplication.getInstance().setNowResources(hr);
            // Clearing mTheme makes the context build a new theme against the replaced Resources
            // instead of keeping one tied to the old assets.
            Util.setField(IreaderApplication.getInstance().getBaseContext(), "mTheme", null);
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
        }
    }

    /**
     * Every unload goes through pluginLock and this method. View caches are cleared right after
     * the id is removed, so nothing keeps constructors from the plugin's classes.
     */
    private static void unloadDiffPlugin(String id) {
        synchronized (pluginLock) {
            // 在此判断，所有卸载走的都是这里
            if (!isLoaded(id)) {
                return;
            }
            if (loadedDiffPlugins == null) {
                return;
            }
            loadedDiffPlugins.remove(id);
            clearViewCaches();
            // When the last plugin is gone, the base loader is restored in the LoadedApk, the
            // thread context and customClassLoader, so the PluginPathClassLoader is dropped
            // entirely.
            if (loadedDiffPlugins.size() == 0) {
                Util.setField(mPackageInfo, "mClassLoader", mBaseClassLoader);
                Thread.currentThread().setContextClassLoader(mBaseClassLoader);
                IreaderApplication.getInstance().customClassLoader = mBaseClassLoader;
                Thread.currentThread().setContextClassLoader(mBaseClassLoader);
            } else {
                ClassLoader pluginClassLoader = IreaderApplication.getInstance().customClassLoader;
                // If the current loader is not a PluginPathClassLoader there is nothing to unload
                // from, so this returns before rebuilding resources.
                if (!(pluginClassLoader instanceof PluginPathClassLoader))
                    return;
                PluginPathClassLoader classLoader = (PluginPathClassLoader) pluginClassLoader;
                classLoader.unloadPlugin(id);
            }
            // Rebuilds with a fresh AssetManager so the unloaded plugin's APK no longer appears
            // among the asset paths.
            rebuildResources(true);
        }
    }

    /**
     * Writes each record as {id, meta: config.toString()}, which readInstalledPlugins parses back
     * into PluginConfig, replacing the whole file. Returns true after a write, false on any error,
     * and true when the map was never read, since there is nothing to save.
     */
    private static boolean saveInstalledPlugins() {
        synchronized (installLock) {
            if (installedPlugins != null) {
                try {
                    JSONObject objDiff = null;
                    JSONArray data = new JSONArray();
                    for (String id : installedPlugins.keySet()) {
                        PluginConfig config = installedPlugins.get(id);
                        objDiff = new JSONObject();
                        objDiff.put(PluginManager.PLUGIN_ID, id);
                        objDiff.put("meta", config.toString());
                        data.put(objDiff);
                    }
                    String string = data.toString();
                    String filePath = getInstalledPluginListFilePath();
                    File file = new File(filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        outputStream.write(string.getBytes());
                        return true;
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.E("log", e.getMessage());
                }
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * A minimum version of 0 accepts whatever version is already loaded.
     */
    public static boolean loadDiffPlugin(String pluginId) {

        return loadDiffPlugin(pluginId, 0);
    }

    /**
     * Builds one PluginPathClassLoader, whose parent is the base context's loader, and adds every
     * installed web plugin to it. If nothing is installed, or no web plugin is found, it returns
     * without setting installedPluginsLoaded, so a later call tries again.
     */
    public static void loadInstalledPlugins() {
        synchronized (pluginLock) {
            if (installedPluginsLoaded) {
                return;
            }

            ClassLoader pluginCLassLoader = null;
            ConcurrentHashMap<String, PluginConfig> installedPlugins = getInstalledPlugin();
            if (installedPlugins.isEmpty()) {
                return;
            }
            boolean anyPluginLoaded = false;
            for (String id : installedPlugins.keySet()) {
                if (!PluginUtil.isWebPlugin(id)) {
                    continue;
                }
                anyPluginLoaded = true;
                if (pluginCLassLoader == null) {
                    pluginCLassLoader = new PluginPathClassLoader(IreaderApplication.getInstance().getBaseContext().getClassLoader());
                }
                PluginConfig meta = installedPlugins.get(id);

                String pathInfo = PluginUtil.getPathInfo(id);
                String libPath = PluginUtil.getLibFileInside(id, pathInfo);
                ((PluginPathClassLoader) pluginCLassLoader).loadPlugin(id, PluginUtil.getAPKPath(id), libPath, pathInfo);
                cacheLoadedPlugin(id, meta, pathInfo);
            }
            // Runs even when no web plugin was loaded, before the early return below.
            clearViewCaches();
            if (!anyPluginLoaded) {
                return;
            }
            // The new loader replaces the old one in the LoadedApk, the thread context and
            // customClassLoader before resources are rebuilt, so later class lookups and inflation
            // see plugin classes.
            if (pluginCLassLoader != null) {
                // 替换全局 ClassLoader
                Util.setField(mPackageInfo, "mClassLoader", pluginCLassLoader);
                Thread.currentThread().setContextClassLoader(pluginCLassLoader);
                IreaderApplication.getInstance().customClassLoader = pluginCLassLoader;
            }
            reloadResources();
            installedPluginsLoaded = true;
        }
    }

    /**
     * 加载最新插件版本。
     * 最新插件版本是指当前应用默认版本与已安装版本中较新的版本。
     *
     * @param pluginId 插件id
     * @return 是否加载成功
     */
    public static boolean loadLastVersionDiffPlugin(String pluginId) {
        // The minimum version is the larger of the installed and bundled versions. For example,
        // installed 30 with bundled 32 gives 32, and loadDiffPlugin then reinstalls from assets
        // before loading. With neither a meta nor a default, the value is -1 and any version
        // passes.
        WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(pluginId);
        double localVersion = -1;
        PluginConfig config = plugin.getPluginMeta();
        if (config != null) {
            localVersion = config.getVersion();
        }

        double defaultVersion = getDefaultPlugin().get(pluginId) != null ? (double) getDefaultPlugin().get(pluginId) : localVersion;

        return loadDiffPlugin(pluginId, Math.max(localVersion, defaultVersion));
    }


    /**
     * 添加系统资源，避免webview无法加载
     *
     * @param sysResource 系统
     * @param hotFixAsset 热修复AssetAManager
     */
    private static void addSystemAssetPaths(Resources sysResource, AssetManager hotFixAsset) {


        int api = Build.VERSION.SDK_INT;

        if (api >= 21 && api < 28) {
            try {
                ArrayList<String> webViewCookie = new ArrayList<>();
                AssetManager assetManage = sysResource.getAssets();
                Method getStringBlockCount = Util.getMethod(assetManage.getClass(), "getStringBlockCount");
                Method getCookieName = Util.getMethod(assetManage.getClass(), "getCookieName", int.class);
                Method setAsrsMethod = Util.getMethod(assetManage.getClass(), "addAssetPathAsSharedLibrary", String.class);
                int stringBlockCount = (Integer) getStringBlockCount.invoke(assetManage);
                // 已经存在的 AssetPath 以及插件、hotfix 的路径不重新加载

                for (int i = 1; i <= stringBlockCount; i++) {
                    String cookieName = (String) getCookieName.invoke(assetManage, i);
                    if (TextUtils.isEmpty(cookieName)) {
                        continue;
                    }
                    // Paths already in assetCookieNames were added by rebuildResources, and paths
                    // naming plugins or hot-fix APKs are managed separately, so only the remaining
                    // paths are copied.
                    if (!assetCookieNames.contains(cookieName) && !cookieName.contains("pluginweb")
                            && !cookieName.contains("hotfix")
                    ) {
                        webViewCookie.add(cookieName);
                    }
                }

                if (webViewCookie.size() > 0) {
                    if (setAsrsMethod != null) {
                        for (String pathName : webViewCookie) {
                            setAsrsMethod.invoke(hotFixAsset, pathName);
                        }
                    } else {
                        Method setArasscMethod = Util.getMethod(assetManage.getClass(), "addAssetPath", String.class);
                        for (String pathName : webViewCookie) {
                            setArasscMethod.invoke(hotFixAsset, pathName);
                        }
                    }
                }
            } catch (Throwable e) {
                LOG.e(e);
            }

        } else if (api >= 28) {
            try {
                Class<?> webViewClass = mBaseClassLoader.loadClass("android.webkit.WebViewFactory");
                Method m = webViewClass.getDeclaredMethod("getLoadedPackageInfo");
                PackageInfo webViewApp = (PackageInfo) m.invoke(null);
                if (webViewApp != null && webViewApp.applicationInfo != null) {
                    String appPath = webViewApp.applicationInfo.sourceDir;
                    AssetManager assetManage = sysResource.getAssets();
                    Method setAsrsMethod = Util.getMethod(assetManage.getClass(), "addAssetPathAsSharedLibrary", String.class);
                    if (setAsrsMethod != null) {
                        setAsrsMethod.invoke(hotFixAsset, appPath);
                    } else {
                        Method setArasscMethod = Util.getMethod(assetManage.getClass(), "addAssetPath", String.class);
                        setArasscMethod.invoke(hotFixAsset, appPath);
                    }
                }
            } catch (Throwable e) {
                // WebViewFactory.getLoadedPackageInfo 失败时，按已分配的包标识查找系统 WebView 的 apk
                try {
                    AssetManager assetManage = sysResource.getAssets();
                    Method setAsrsMethod = Util.getMethod(assetManage.getClass(), "addAssetPathAsSharedLibrary", String.class);
                    Method methodIndentIFier = Util.getMethod(assetManage.getClass(), "getAssignedPackageIdentifiers");
                    if (methodIndentIFier != null) {
                        // The SparseArray maps assigned package ids to package names; its values
                        // are matched against the keys of pathMap.
                        SparseArray identiFierArr = (SparseArray) methodIndentIFier.invoke(assetManage);
                        if (identiFierArr != null) {
                            HashMap<String, String> pathMap = new HashMap<>();
                            pathMap.put("com.google.android.webview", "/system/app/WebViewGoogle/WebViewGoogle.apk");
                            pathMap.put("com.android.webview", "/system/app/webview/webview.apk");
                            if (pathMap.size() > 0) {
                                for (int i = 0; i < identiFierArr.size(); i++) {
                                    if (pathMap.containsKey(identiFierArr.valueAt(i))) {
                                        String webViewPkgFile = pathMap.get(identiFierArr.valueAt(i));
                                        if (FILE.isExist(webViewPkgFile)) {
                                            if (setAsrsMethod != null) {
                                                setAsrsMethod.invoke(hotFixAsset, webViewPkgFile);
                                            } else {
                                                Method setArasscMethod = Util.getMethod(assetManage.getClass(), "addAssetPath", String.class);
                                                setArasscMethod.invoke(hotFixAsset, webViewPkgFile);
                                            }
                                        }

                                    }

                                }
                            }
                        }
                    }
                } catch (Throwable e1) {
                    LOG.e(e1);
                }
            }
        }
    }


    /**
     * 已安装 hotfix 插件时，两分钟内再次崩溃则卸载该插件，否则记录本次崩溃时间
     */
    public static void onCrash(Context context) {
        if (getInstalledPlugin().get("hotfix_class") != null) {
            long currentTime = System.currentTimeMillis();
            String time = Util.readString(PluginUtil.getCrashTimeFilePath(context));
            if (!TextUtils.isEmpty(time)) {
                long timePeriod = currentTime - Long.valueOf(time);
                if (timePeriod > 0 && timePeriod < 120 * 1000) {
                    PluginFactory.createPlugin("hotfix_class").uninstall();
                } else {
                    Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(currentTime));
                }
            } else {
                Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(currentTime));
            }
        }
    }

    /**
     * Does nothing unless customClassLoader is a PluginPathClassLoader. Loaders are scanned from
     * the highest index down, and only the first one with a matching id loads its dex, so the most
     * recently added entry for that id wins. The index is also checked against the array length,
     * because the count may exceed it.
     */
    public static void preLoadDexFile(String pluginId) {
        if ((IreaderApplication.getInstance().customClassLoader == null) || (!(IreaderApplication.getInstance().customClassLoader instanceof PluginPathClassLoader))) {
            return;
        }
        PluginPathClassLoader classLoader = (PluginPathClassLoader) IreaderApplication.getInstance().customClassLoader;
        PluginDexLoader[] dexLoaders = classLoader.getClassLoaders();
        if (dexLoaders == null) {
            return;
        }
        for (int i = classLoader.getClassLoaderCount() - 1; i >= 0; i--) {
            if ((i < dexLoaders.length) && (dexLoaders[i] != null) && pluginId.equals(dexLoaders[i].getPluginId())) {
                dexLoaders[i].loadDex();
                return;
            }
        }
    }

    /**
     * The plugin is unloaded before its record is removed, so the class loader and resources stop
     * using its APK before the list file forgets it.
     */
    public static boolean unInstalledPlugin(String id) {
        unloadDiffPlugin(id);
        if (getInstalledPlugin() != null) {
            synchronized (installLock) {
                installedPlugins.remove(id);
            }
            saveInstalledPlugins();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unboxes version, so the loaded plugin counts only if its version is at least the given
     * value.
     */
    public static boolean isLoaded(String id, Double version) {
        return loadedDiffPlugins != null && loadedDiffPlugins.containsKey(id) && loadedDiffPlugins.get(id).getVersion() >= version;
    }

    /**
     * Returns true at once if the plugin is already loaded at minVer or higher. If its APK is
     * missing, only plugins with a bundled default can be recovered from assets; any other id
     * fails here.
     */
    public static boolean loadDiffPlugin(String pluginId, double minVer) {
        synchronized (pluginLock) {
            if (getLoadedDiffPlugin() != null && getLoadedDiffPlugin().containsKey(pluginId) && getLoadedDiffPlugin().get(pluginId).getVersion() >= minVer) {
                return true;
            }
            WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(pluginId);
            if (!FILE.isExist(PluginUtil.getAPKPath(pluginId))) {
                if (!(getDefaultPlugin().containsKey(pluginId))) {
                    return false;
                }
                if (!plugin.installFromAssets()) {
                    return false;
                }
            }
            PluginConfig config = plugin.getPluginMeta();
            // Reinstalls from assets when there is no meta, or when the bundled version is newer
            // than the installed one and meets minVer. For example, installed 30 with bundled 32
            // and minVer 0 reinstalls. With minVer 40 there is no reinstall, and the 30 < 40 check
            // below returns false.
            if (config == null || ((getDefaultPlugin().get(pluginId) != null) && ((getDefaultPlugin().get(pluginId) > config.getVersion()) && (getDefaultPlugin().get(pluginId) >= minVer)))) {
                plugin.installFromAssets();
                config = plugin.getPluginMeta();
            }
            String zipPath = PluginUtil.getPathInfo(pluginId);
            String apkPath = PluginUtil.getAPKPath(pluginId, zipPath);
            String libPath = PluginUtil.getLibFileInside(pluginId, zipPath);
            if (config == null) {
                return false;
            }
            if (config.getVersion() < minVer) {
                return false;
            }
            ClassLoader classLoader = IreaderApplication.getInstance().customClassLoader;
            // A plugin that is already loaded is unloaded and loaded again inside the same
            // PluginPathClassLoader, so no duplicate entry is left for the same id.
            if (getLoadedDiffPlugin() != null && getLoadedDiffPlugin().containsKey(pluginId)) {
                if ((classLoader instanceof PluginPathClassLoader)) {
                    PluginPathClassLoader preClassLoader = (PluginPathClassLoader) classLoader;
                    preClassLoader.unloadPlugin(pluginId);
                    preClassLoader.loadPlugin(pluginId, apkPath, libPath, zipPath);
                }
            } else {
                if ((classLoader instanceof PluginPathClassLoader)) {
                    PluginPathClassLoader loader = (PluginPathClassLoader) classLoader;
                    loader.loadPlugin(pluginId, apkPath, libPath, zipPath);
                } else {
                    // The new PluginPathClassLoader uses the current loader as its parent, then
                    // replaces it in LoadedApk, in the thread context and in customClassLoader.
                    PluginPathClassLoader pluginCLassLoader = new PluginPathClassLoader(classLoader);
                    pluginCLassLoader.loadPlugin(pluginId, apkPath, libPath, zipPath);
                    // 替换全局 ClassLoader
                    Util.setField(mPackageInfo, "mClassLoader", pluginCLassLoader);
                    Thread.currentThread().setContextClassLoader(pluginCLassLoader);
                    IreaderApplication.getInstance().customClassLoader = pluginCLassLoader;
                }
            }
            // View caches are cleared before the new config is recorded and resources are rebuilt,
            // so the rebuild sees this plugin in loadedDiffPlugins and adds its APK path.
            clearViewCaches();
            cacheLoadedPlugin(pluginId, config, zipPath);
            reloadResources();
            return true;
        }
    }

    /**
     * Loads the dex of every non-null loader, from the highest index down; indices at or beyond
     * the array length are skipped.
     */
    public static void preLoadDexFile() {
        if ((IreaderApplication.getInstance().customClassLoader == null) || (!(IreaderApplication.getInstance().customClassLoader instanceof PluginPathClassLoader))) {
            return;
        }
        PluginPathClassLoader classLoader = (PluginPathClassLoader) IreaderApplication.getInstance().customClassLoader;
        PluginDexLoader[] dexLoaders = classLoader.getClassLoaders();
        if (dexLoaders == null) {
            return;
        }
        for (int i = classLoader.getClassLoaderCount() - 1; i >= 0; i--) {
            if ((i >= dexLoaders.length) || (dexLoaders[i] == null)) {
                continue;
            }
            dexLoaders[i].loadDex();
        }
    }
}
