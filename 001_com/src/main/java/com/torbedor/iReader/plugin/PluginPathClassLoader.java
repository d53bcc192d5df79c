/*
 * A class loader that asks its parent first and then searches a growable array of per-plugin dex
 * loaders in load order. loadPlugin appends a loader and grows the array when it is full.
 * unloadPlugin removes one matching loader and shifts later ones down, so live entries stay
 * contiguous below classLoaderCount. While APP.mCalledOnCreate is false, R classes under the
 * listed prefixes are refused.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import dalvik.system.PathClassLoader;

public class PluginPathClassLoader extends PathClassLoader {

    private static final int INITIAL_CAPACITY = 20;

    private static final int GROW_STEP = 6;

    private PluginDexLoader[] classLoaders = null;

    private int classLoaderCount = 0;

    public PluginPathClassLoader(ClassLoader parent) {
        super("", parent);
    }

    public int getClassLoaderCount() {
        return classLoaderCount;
    }

    public PluginDexLoader[] getClassLoaders() {
        // Returns the backing array itself, which is null before the first load and has null slots
        // from the count onward.
        return classLoaders;
    }

    public void unloadPlugin(String pluginId) {
        if (classLoaders == null || TextUtils.isEmpty(pluginId)) {
            return;
        }

        for (int i = 0; i < classLoaderCount; i++) {
            if (pluginId.equals(classLoaders[i].getPluginId())) {
                if (i != classLoaderCount - 1) {
                    // Example: count 4 and a match at i=1 copy indexes 2 and 3 down to 1 and 2,
                    // then slot 3 is cleared and the count becomes 3.
                    System.arraycopy(classLoaders, i + 1, classLoaders, i, classLoaderCount - 1 - i);
                }
                classLoaders[--classLoaderCount] = null;
                break;
            }
        }
    }

    @Override
    public Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {

        if (!APP.mCalledOnCreate) {
            if (className.endsWith(".R") && (className.startsWith("com.torbedor") || className.startsWith("com.vellelor"))) {
                throw new ClassNotFoundException(className + " in loader ");
            }
        }

        Class<?> clazz = null;

        try {
            clazz = getParent().loadClass(className);
        } catch (ClassNotFoundException e) {
        }
        if (clazz != null) {
            return clazz;
        }

        if (className.startsWith("android.webkit.")
                || className.startsWith("android.widget.")
                || className.startsWith("android.app.")) {
            // Rejected only after the parent fails, so plugins can never supply classes in these
            // packages.
            throw new ClassNotFoundException(className + " in loader ");
        }

        if (classLoaders != null) {
            // The first plugin loader returning a non-null class wins; a ClassNotFoundException
            // from one just moves on to the next.
            for (int i = 0; i < classLoaderCount; i++) {
                PluginDexLoader loader = classLoaders[i];
                if (loader == null) {
                    continue;
                }
                try {
                    clazz = loader.loadPluginClass(className);
                    if (clazz != null) {
                        return clazz;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        }

        throw new ClassNotFoundException(className + " in loader " + (this));
    }

    public void loadPlugin(String pluginId, String packageName, String dex, String pluginPackageName) {
        if (classLoaders == null) {
            classLoaders = new PluginDexLoader[INITIAL_CAPACITY];
        } else {
            int oldCapacity = classLoaders.length;
            // Grows only when full: 20 slots, then 26, 32 and so on.
            if (classLoaderCount == oldCapacity) {
                PluginDexLoader[] temp = new PluginDexLoader[oldCapacity + GROW_STEP];
                System.arraycopy(classLoaders, 0, temp, 0, oldCapacity);
                classLoaders = temp;
            }
        }
        PluginDexLoader classLoader = new PluginDexLoader(pluginId, packageName, PluginUtil.getDexCacheParentDirectPath(pluginId), dex, pluginPackageName, getParent());
        // Ids are not checked for duplicates, so loading one id twice adds a second loader, and
        // unloadPlugin removes only the first match.
        classLoaders[classLoaderCount++] = classLoader;
    }
}
