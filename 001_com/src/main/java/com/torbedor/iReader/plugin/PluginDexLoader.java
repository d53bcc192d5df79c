package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * Loads the classes of one installed plugin apk. The dex is opened on first use (or by loadDex);
 * a class the plugin lacks gives null, so callers can go on to the next loader.
 */
public class PluginDexLoader extends ClassLoader {

    private final String pluginId;
    private final String apkPath;
    private final String dexOutputDir;
    private final String libraryPath;
    private DexClassLoader dexLoader;

    public PluginDexLoader(String pluginId, String apkPath, String dexCacheParentDir, String libraryPath,
                           String pathInfo, ClassLoader parent) {
        super(parent);
        this.pluginId = pluginId;
        this.apkPath = apkPath;
        this.dexOutputDir = TextUtils.isEmpty(pathInfo) ? dexCacheParentDir : new File(dexCacheParentDir, pathInfo).getPath();
        this.libraryPath = libraryPath;
    }

    public String getPluginId() {
        return pluginId;
    }

    public synchronized void loadDex() {
        if (dexLoader == null) {
            new File(dexOutputDir).mkdirs();
            dexLoader = new DexClassLoader(apkPath, dexOutputDir, libraryPath, getParent());
        }
    }

    /** Like loadClass, but a class the plugin lacks throws. */
    public Class<?> loadPluginClass(String className) throws ClassNotFoundException {
        loadDex();
        return dexLoader.loadClass(className);
    }

    @Override
    public Class<?> findClass(String className) {
        return loadClass(className);
    }

    @Override
    public Class<?> loadClass(String className) {
        loadDex();
        try {
            return dexLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
