/*
 * Splices a class loader into an existing loader chain and lets it search a growing list of plugin
 * dex loaders for classes its own lookup cannot resolve. The constructor re-links parents,
 * addLoader appends dex loaders, and findClass and loadClass try them in the order they were
 * added, returning the first hit.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

public class PluginClassLoader extends ClassLoader {

    private PluginDexLoader[] dexLoaders;

    public PluginClassLoader(ClassLoader parent) {
        super();
        // Through Util.setField on the field named parent, this loader takes over the given
        // loader's parent and then becomes that loader's parent, so lookups starting at the given
        // loader pass through here.
        Util.setField(this, "parent", parent.getParent());
        Util.setField(parent, "parent", this);
    }

    @Override
    public Class<?> findClass(String className) throws ClassNotFoundException {
        Class<?> clazz = null;
        try {
            clazz = super.findClass(className);
        } catch (ClassNotFoundException e) {
            if (dexLoaders == null) {
                throw e;
            }
        }
        if (clazz != null) {
            return clazz;
        }
        // Dex loaders are asked in insertion order; the first non-null result wins, and null comes
        // back if none of them finds the class.
        for (int index = 0; index < dexLoaders.length; index++) {
            clazz = dexLoaders[index].findClass(className);
            if (clazz != null) {
                return clazz;
            }
        }
        return clazz;
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        Class<?> clazz = super.loadClass(className);
        if (clazz != null) {
            return clazz;
        }
        for (int index = 0; index < dexLoaders.length; index++) {
            clazz = dexLoaders[index].loadClass(className);
            if (clazz != null) {
                return clazz;
            }
        }
        return clazz;
    }

    public void addLoader(String mPlugin, String apkPath, String soDirPath, String pluginConfig, HashMap<String, Double> pluginsMetas) {
        int orginLength = -1;
        if (dexLoaders == null) {
            dexLoaders = new PluginDexLoader[1];
        } else {
            orginLength = dexLoaders.length;
            // The array grows by exactly one: with 2 loaders a length-3 copy is made and the new
            // loader lands at index 2.
            PluginDexLoader[] arrayLoaders = new PluginDexLoader[orginLength + 1];
            System.arraycopy(dexLoaders, 0, arrayLoaders, 0, orginLength);
            dexLoaders = arrayLoaders;
        }

        PluginDexLoader loader = new PluginDexLoader(mPlugin, apkPath, PluginUtil.getDexCacheParentDirectPath(mPlugin), soDirPath, pluginConfig, getParent());
        dexLoaders[dexLoaders.length - 1] = loader;
    }
}
