/*
 * Wraps a host Context so that assets, resources, theme and class loading come from one plugin's
 * APK instead of the host. setmPluginName fills the APK, library and config paths and the plugin
 * meta, so it has to run before the getters, which read those fields. getAssets, getResources and
 * getTheme build on one another lazily and fall back to the host's objects when building fails.
 * getClassLoader pairs a PluginDexLoader with a wrapper loader that asks it first.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;

import app.core.BasePlugin;
import app.core.PluginConfig;

public class PluginContext extends ContextWrapper {

    public String pluginName;
    public String pluginPath;
    public PluginConfig pluginMeta;

    private AssetManager assetManager = null;
    private Resources resources = null;
    private String apkPath;
    private String libPath; //在...setmPluginName()时改值
    private Context baseContext;
    private Resources.Theme theme = null;
    private PluginDexLoader pluginClassLoader = null;
    private ClassLoader classLoader = null;

    public PluginContext(Context base) {
        super(base);
        this.baseContext = base;
    }

    /**
     * The wrapper loaders call this on every lookup, so they use whichever dex loader the field
     * holds at that moment, including one replaced later by getClassLoaderNoCache.
     */
    public static PluginDexLoader getPluginClassLoader(PluginContext mContext) {
        return mContext.pluginClassLoader;
    }

    @Override
    public AssetManager getAssets() {
        if (assetManager == null) {
            try {
                // The AssetManager is created by reflection and given the plugin APK path; on any
                // failure the host assets are returned and nothing is cached, so the next call
                // tries again.
                AssetManager asset = AssetManager.class.newInstance();
                Method addAssetPath = asset.getClass().getMethod("addAssetPath", String.class);
                addAssetPath.invoke(asset, apkPath);
                assetManager = asset;
            } catch (Exception e) {
                LOG.e(e);

                return baseContext.getAssets();
            }
        }
        return assetManager;
    }

    @Override
    public ClassLoader getClassLoader() {
        if (classLoader == null) {
            try {
                String separator = System.getProperty("path.separator", ":");
                // Native library search path is the plugin lib path first, then the host's private
                // lib directory, joined by the platform path separator, e.g. pluginLib + ":" +
                // hostLib.
                String dir = libPath + separator + baseContext.getDir("lib", MODE_PRIVATE);
                pluginClassLoader = new PluginDexLoader(pluginName, apkPath, PluginUtil.getDexCacheParentDirectPath(pluginName),
                        dir, pluginPath, baseContext.getClassLoader());
                classLoader = new ClassLoader(baseContext.getClassLoader()) {
                    @Override
                    public Class<?> loadClass(String className) throws ClassNotFoundException {
                        // Plugin classes are looked up first, then the host loader; a null from
                        // both becomes ClassNotFoundException.
                        Class<?> clazz = PluginContext.getPluginClassLoader(PluginContext.this).loadClass(className);
                        if (clazz == null) {
                            clazz = super.getParent().loadClass(className);
                        }
                        if (clazz == null) {
                            throw new ClassNotFoundException(className);
                        }

                        return clazz;
                    }
                };
            } catch (Exception e) {
                // On failure null is returned and classLoader stays null, so a later call rebuilds
                // it.
                LOG.e(e);
                return null;
            }
        }

        return classLoader;
    }

    /*
     *  每次调用都重新创建插件类加载器，并覆盖已缓存的实例
     */
    public ClassLoader getClassLoaderNoCache() {
        try {
            String separator = System.getProperty("path.separator", ":");
            String dir = libPath + separator + baseContext.getDir("lib", MODE_PRIVATE);
            // Unlike getClassLoader this replaces both fields every time, and wrappers handed out
            // earlier also switch to the new dex loader because they read it through
            // getPluginClassLoader.
            pluginClassLoader = new PluginDexLoader(pluginName, apkPath, PluginUtil.getDexCacheParentDirectPath(pluginName),
                    dir, pluginPath, baseContext.getClassLoader());
            classLoader = new ClassLoader(baseContext.getClassLoader()) {
                @Override
                public Class<?> loadClass(String className) throws ClassNotFoundException {
                    Class<?> clazz = PluginContext.getPluginClassLoader(PluginContext.this).loadClass(className);
                    if (clazz == null) {
                        clazz = super.getParent().loadClass(className);
                    }
                    if (clazz == null) {
                        throw new ClassNotFoundException(className);
                    }

                    return clazz;
                }
            };
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }

        return classLoader;
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            try {
                // Plugin assets are combined with the host's current display metrics and
                // configuration; if creation fails the host resources are returned and nothing is
                // cached.
                resources = new Resources(getAssets(), baseContext.getResources().getDisplayMetrics(), baseContext.getResources().getConfiguration());
            } catch (Exception e) {
                LOG.e(e);
                return baseContext.getResources();
            }

        } else {
            // 宿主的 Configuration 变化时，同步更新插件 Resources 的 Configuration
            if (baseContext.getResources().getConfiguration() != null && !baseContext.getResources().getConfiguration().equals(resources.getConfiguration())) {
                try {
                    resources.updateConfiguration(baseContext.getResources().getConfiguration(), baseContext.getResources().getDisplayMetrics());
                } catch (Exception e) {
                    LOG.e(e);
                    return baseContext.getResources();
                }
            }
        }
        return resources;
    }

    @Override
    public Resources.Theme getTheme() {
        if (theme == null) {
            // Built from getResources(), so the plugin resources are created here if needed. The
            // host theme is copied once, and later changes to it are not picked up.
            theme = getResources().newTheme();
            theme.setTo(baseContext.getTheme());
        }

        return theme;
    }

    public void setmPluginName(String mPluginName) {
        this.pluginName = mPluginName;
        // All paths are derived from the plugin name alone; the created plugin instance is used
        // only to read its meta.
        this.apkPath = PluginUtil.getAPKPath(mPluginName);
        this.libPath = PluginUtil.getLibFileInside(mPluginName);
        this.pluginPath = PluginUtil.getPathInfo(mPluginName);
        BasePlugin mPlugin = (BasePlugin) PluginFactory.createPlugin(mPluginName);
        pluginMeta = mPlugin.getPluginMeta();
    }
}
