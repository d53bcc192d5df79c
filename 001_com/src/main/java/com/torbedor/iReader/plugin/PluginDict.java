/*
 * Manages the dictionary plugin: loading its engine class through the plugin_dict2 platform,
 * caching that engine, reporting the installed version, and installing, uninstalling or
 * force-reinstalling the plugin files. loadDictEngine falls back to an engine backed by the app's
 * DictWrapper when the plugin class cannot be loaded. install clears old files, extracts assets
 * and then runs initDictEngine, which answers a missing native library with one guarded reinstall:
 * release, uninstall, install from assets. getSearchUrl separately builds a dictionary lookup link
 * for a word.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.PluginConfig;

/**
 * Dictionary plugin. Only loads with isMap true store the engine in dictEngine; every other
 * load returns an uncached instance.
 */
public class PluginDict extends WebPluginLoader {
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public static final int DICT_TYPE = 1;

    private PluginRely.IDict dictEngine;
    /**
     * True while reinstall runs, so neither initDictEngine nor reinstall starts a second
     * reinstall.
     */
    private final AtomicBoolean reinstalling = new AtomicBoolean(false);

    public PluginDict(String path) {
        super(path);
    }

    public PluginRely.IDict getDictEngine() {
        return loadDictEngine(true);
    }

    @Override
    public boolean isInstall(double version, boolean isOldVersion) {
        // 能加载到字典引擎即视为已安装
        PluginRely.IDict engine = loadDictEngine(false);
        // The false argument leaves dictEngine unset, though an engine already cached is returned
        // as is.
        return engine != null;
    }

    @Override
    public double getCurrVersion() {
        // 只有字典引擎能加载时，才返回版本号
        boolean isInstalled = isInstall(0, false);
        if (!isInstalled) {
            return 0;
        }
        
        PluginConfig oldConfig = getPluginMeta();
        if (oldConfig == null) {
            oldConfig = (PluginConfig) PluginManager.getInstalledPlugin().get(pluginName);
        }
        double currVersion;
        try {
            // The version string is parsed as a double, e.g. "2.5" gives 2.5; a missing config or
            // an unparsable string is caught and gives 0.
            currVersion = Double.valueOf(oldConfig.version);
        } catch (Throwable e) {
            LOG.e(e);
            currVersion = 0;
        }
        return currVersion;
    }

    @Override
    public boolean renameZipTo(String name) {
        String zip = PluginUtil.getZipPath(pluginName);
        // The zip is copied, not moved, to the path for the given name; a -1 from FILE.copy counts
        // as failure.
        String old = buildPluginFilePath(pluginName, name);
        if (FILE.copy(zip, old) == -1) {
            return false;
        }

        return true;
    }

    @Override
    public boolean install() {
        try {
            // Both plugin directories are cleared before super.install so no old files
            // remain. Errors here are only printed and the install still goes ahead. clearCache
            // always runs.
            String dir = PATH.getInsidePluginPath() + pluginName + "/";
            File file = new File(dir);
            if (!file.isDirectory()) {
                PluginUtil.deleteFile(file);
            } else {
                PluginUtil.deleteDirectory(file);
            }


            file = new File(PluginUtil.getPlugDir(pluginName));
            if (!file.isDirectory()) {
                PluginUtil.deleteFile(file);
            } else {
                PluginUtil.deleteDirectory(file);
            }


        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            PluginPlatform.removeCachedPlugin(pluginName);
        }


        boolean result = super.install();
        if (!result) {
            return false;
        }

        // Assets are extracted for installVersion after the base install; the cached engine is
        // then dropped so getDictEngine inside initDictEngine loads the new version instead of
        // returning the old one. install reports true even when that initialisation yields null.
        if (!extractAssets(pluginName, installVersion)) {
            return false;
        }

        // 清理旧的字典引擎实例
        dictEngine = null;

        // 初始化新版本字典引擎
        initDictEngine();

        return true;
    }

    @Override
    public boolean uninstall() {
        boolean isSuccess = true;
        try {
            // Steps run in order; the first exception skips the rest and makes the result false,
            // while the cached platform entry is removed in every case.
            FILE.delete(PluginUtil.getZipPath(pluginName));

            PluginManager.unInstalledPlugin(pluginName);

            String dir = PATH.getInsidePluginPath() + pluginName + "/";

            PluginUtil.deleteDirectory(new File(dir));

            setMeta(null);

            // 卸载时清理字典引擎实例
            dictEngine = null;

            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginName)));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            isSuccess = false;

        } finally {
            PluginPlatform.removeCachedPlugin(pluginName);
        }

        return isSuccess;
    }

    public PluginRely.IDict loadDictEngine(boolean isMap) {
        // A cached engine is returned whatever isMap is. The method never returns null, since a
        // failed load is replaced by the DictWrapper-backed engine below.
        if (dictEngine != null) {
            return dictEngine;
        }

        PluginRely.IDict dicts = null;

        try {

            // The engine always comes from the plugin_dict2 platform, using the main class named
            // in this plugin's meta; any Throwable, such as a null meta or a linkage error, leads
            // to the fallback.
            PluginPlatform plugin = new PluginPlatform("plugin_dict2");
            Class<?> clazz = plugin.getAPPContext().getClassLoader().loadClass(getPluginMeta().mainClass);
            Object engine = clazz.newInstance();
            dicts = (PluginRely.IDict) engine;

            if (isMap) {
                dictEngine = dicts;
            }

        } catch (Throwable e) {

            LOG.e(e);
        }
        if (dicts == null) {
            // Without the dictionary plugin the app's own dictionary looks the words up.
            dicts = new PluginRely.IDict() {
                @Override
                public void initDict(Context context, String dictDbPath) {
                    DictWrapper.initDict(dictDbPath, true);
                }

                @Override
                public void release() {
                }

                @Override
                public void translateWord(String word, TranslateWordListener listener) {
                    DictWrapper.translateWord(word, listener);
                }

                @Override
                public String generateBaikeSearchUrl(String word) {
                    return DictWrapper.generateBaikeSearchUrl(word);
                }

                @Override
                public String translateSupportBy() {
                    return "";
                }
            };
            if (isMap) {
                dictEngine = dicts;
            }
        }

        return dicts;
    }

    public PluginRely.IDict initDictEngine() {
        PluginRely.IDict dicts = null;

        try {
            // getDictEngine caches the engine it returns; initDict raising UnsatisfiedLinkError
            // means the engine's native library could not be linked.
            dicts = getDictEngine();
            if (dicts != null) {

                dicts.initDict(APP.getAppContext(), PluginUtil.getPlugDir("plugin_dict2"));
            }

            return dicts;
        } catch (UnsatisfiedLinkError e) {
            LOG.E("PluginDict", "词典初始化失败，找不到 so 文件: " + e.getMessage());

            // Only one repair is tried: if reinstall is already running, for example a nested call
            // reached while it installs, the error is just logged and the engine dropped.
            if (!reinstalling.get()) {
                LOG.E("PluginDict", "尝试强制重新安装词典插件...");

                // reinstall's uninstall clears dictEngine, so the load below builds a fresh engine
                // from the reinstalled files.
                boolean reinstallSuccess = reinstall();
                if (reinstallSuccess) {
                    try {
                        // Loaded with true, so the retried engine is returned and stored in
                        // dictEngine.
                        PluginRely.IDict rds = loadDictEngine(true);
                        if (rds != null) {
                            rds.initDict(APP.getAppContext(), PluginUtil.getPlugDir("plugin_dict2"));
                            return rds;
                        }
                    } catch (UnsatisfiedLinkError e2) {
                        LOG.E("PluginDict", "重新安装后仍然找不到 so 文件，放弃修复: " + e2.getMessage());
                        LOG.e(e2);
                    } catch (Exception e2) {
                        LOG.E("PluginDict", "重新安装后仍然初始化失败: " + e2.getMessage());
                        LOG.e(e2);
                    }
                } else {
                    LOG.E("PluginDict", "词典插件重新安装失败");
                }
            } else {
                LOG.E("PluginDict", "已在重新安装中，跳过修复逻辑");
            }
            // Every failed path ends here or in the next catch with the cache cleared and null
            // returned, so the next getDictEngine loads again.
            dictEngine = null;
        } catch (Exception e) {
            LOG.E("PluginDict", "词典初始化异常: " + e.getMessage());
            LOG.e(e);
            dictEngine = null;
        }

        return null;
    }

    public boolean reinstall() {
        // compareAndSet lets one caller through at a time; the finally block clears the flag on
        // every exit, failures included.
        if (!reinstalling.compareAndSet(false, true)) {
            LOG.E("PluginDict", "正在重新安装中，避免递归调用");
            return false;
        }

        LOG.D("PluginDict", "开始强制重新安装词典插件");

        try {
            // The engine is released before uninstall, because uninstall only drops the reference
            // without releasing it.
            releaseDictEngine();

            boolean uninstallSuccess = uninstall();
            if (!uninstallSuccess) {
                LOG.E("PluginDict", "词典插件卸载失败");
                return false;
            }

            boolean installSuccess = installFromAssets();
            if (!installSuccess) {
                LOG.E("PluginDict", "词典插件重新安装失败");
                return false;
            }

            LOG.D("PluginDict", "词典插件强制重新安装成功");
            return true;

        } catch (Exception e) {
            LOG.E("PluginDict", "强制重新安装过程出现异常: " + e.getMessage());
            LOG.e(e);
            return false;
        } finally {

            reinstalling.set(false);
        }
    }

    public static String getSearchUrl(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return "https://m.youdao.com/";
        }
        String ty;
        try {
            // Any character in the CJK range U+4E00 to U+9FA5 selects the Chinese lookup, else the
            // English one; e.g. "苹果" gives le=chn, while " apple " gives le=eng with q=apple after
            // trimming and encoding. Empty or null input gets the home page.
            Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
            Matcher matcher = pattern.matcher(keyword);
            if (matcher.find()) {
                ty = "https://m.youdao.com/dict?le=chn&q=%s";
            } else
                ty = "https://m.youdao.com/dict?le=eng&q=%s";
        } catch (NullPointerException e) {
            ty = "https://m.youdao.com/";
        }
        return String.format(ty, Uri.encode(keyword.trim()));
    }

    public void releaseDictEngine() {
        if (dictEngine != null) {
            try {

                // Called by reflection so engines lacking a release method are tolerated; the
                // reference is dropped whether or not release succeeds.
                Method releaseMethod = dictEngine.getClass().getMethod("release");
                releaseMethod.invoke(dictEngine);

            } catch (NoSuchMethodException e) {

                LOG.D("PluginDict", "release() method not found, plugin may be old version");
            } catch (Exception e) {
                LOG.E("PluginDict", "Failed to release dict engine", e);
            }

            dictEngine = null;
        }
    }
}
