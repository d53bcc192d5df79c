/*
 * Loads a plugin's main class through the platform's class loader and reports the result to a
 * listener. This happens after checking that the plugin's meta declares a version range containing
 * the host version "4.9.19". load and loadAsync each start a new thread running LoadRunnable,
 * which calls back into startLoad; the loading flag links that runnable to the posted callbacks.
 * install replaces any existing files with a fresh copy unpacked from the plugin's zip under a
 * timestamp version.
 */
package com.torbedor.iReader.plugin;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

import app.core.BasePlugin;
import app.core.PluginConfig;
import app.core.PluginLoadListener;

public class PluginLoader extends BasePlugin {
    /**
     * Set while onPluginIsLoading is outstanding; read later on the handler thread to decide
     * whether to post onPluginLoadFinish.
     */
    private boolean loading = false;

    public PluginLoader(String name) {
        super(name);
    }

    private String getPlatFormVersion() {
        try {
            PackageInfo info = APP.getAppContext().getPackageManager().getPackageInfo(APP.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static boolean getLoading(PluginLoader loader) {
        return loader.loading;
    }

    public static boolean setLoading(PluginLoader loader, boolean loading) {
        loader.loading = loading;
        return loading;
    }

    public static boolean startLoad(PluginLoader loader, PluginPlatform pluginPlatform, PluginLoadListener listener) {
        return loader.loadClassAndNotify(pluginPlatform, listener);
    }

    public boolean checkCompatible() {
        return isCompatible(getPluginMeta());
    }

    public boolean isCompatible(PluginConfig meta) {
        if (meta == null) return false;
        try {
            String[] minVersion = meta.minVersion.split("\\.");
            String[] maxVersion = meta.maxVersion.split("\\.");
            String[] apkVersion = "4.9.19".split("\\.");
            boolean isEqual = false;
            if (!isZeroVersion(minVersion)) {
                int tag = minVersion.length < apkVersion.length ? minVersion.length : apkVersion.length;
                for (int i = 0; i < tag; i++) {
                    // First "not above the host", then "strictly below it"; a strictly lower part
                    // settles the min bound and ends the scan.
                    isEqual = (Integer.valueOf(minVersion[i]).intValue() > Integer.valueOf(apkVersion[i]).intValue()) ? false : true;
                    if (!isEqual) return false;
                    isEqual = Integer.valueOf(minVersion[i]).intValue() < Integer.valueOf(apkVersion[i]).intValue();
                    if (isEqual) break;
                }
                // Reached only when all shared parts are equal; a longer min bound then counts as
                // higher than the host.
                if (!isEqual) {
                    if (minVersion.length > apkVersion.length) {
                        return false;
                    }
                }
            }
            if (!isZeroVersion(maxVersion)) {
                int tag = maxVersion.length < apkVersion.length ? maxVersion.length : apkVersion.length;
                for (int i = 0; i < tag; i++) {
                    isEqual = (Integer.valueOf(maxVersion[i]).intValue() < Integer.valueOf(apkVersion[i]).intValue()) ? false : true;
                    if (!isEqual) return false;
                    isEqual = Integer.valueOf(maxVersion[i]).intValue() > Integer.valueOf(apkVersion[i]).intValue();
                    if (isEqual) break;
                }
                if (!isEqual) {
                    if (maxVersion.length < apkVersion.length) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * An empty array, or one whose parts are all empty or "0" (as from splitting "" or "0.0"),
     * means no bound.
     */
    private boolean isZeroVersion(String[] version) {
        if (version == null || version.length == 0) {
            return true;
        }
        for (String v : version) {
            if (!TextUtils.isEmpty(v) && Integer.valueOf(v).intValue() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts onSuccess with the loaded class, or onPluginFailed if mainClass cannot be found;
     * onPluginLoadFinish goes first only while loading is set.
     */
    private boolean loadClassAndNotify(final com.torbedor.iReader.plugin.PluginPlatform pluginPlatform, final PluginLoadListener listener) {
        try {
            final Class pluginClass = pluginPlatform.getAPPContext().getClassLoader()
                    .loadClass(getPluginMeta().mainClass);
            if (listener != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getLoading(PluginLoader.this)) {
                            listener.onPluginLoadFinish();
                        }
                        listener.onSuccess(pluginClass);
                    }
                });
            }
            return true;
        } catch (ClassNotFoundException e) {
            LOG.e(e);
            if (listener != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getLoading(PluginLoader.this)) {
                            listener.onPluginLoadFinish();
                        }
                        listener.onPluginFailed();
                    }
                });
            }
            return false;
        }
    }

    public void load(final PluginPlatform pluginPlatform, final PluginLoadListener listener) {
        loadAsync(pluginPlatform, listener, false);
    }

    /**
     * Each call starts its own thread; ignoreWifi becomes skipWifiCheck.
     */
    public void loadAsync(final PluginPlatform pluginPlatform, final PluginLoadListener listener, final boolean ignoreWifi) {
        new Thread(new LoadRunnable(this, listener, pluginPlatform, ignoreWifi)).start();
    }

    @Override
    public boolean install() {
        super.install();
        try {
            // Both the inside plugin path and the plugin directory are deleted, file or directory,
            // before any zip check; the cached plugin is dropped from PluginPlatform even if
            // deleting throws.
            File f = new File(PATH.getInsidePluginPath() + pluginName + File.separator);
            if (!f.isDirectory()) {
                PluginUtil.deleteFile(f);
            } else {
                PluginUtil.deleteDirectory(f);
            }

            File ff = new File(PluginUtil.getPlugDir(pluginName));
            if (!ff.isDirectory()) {
                PluginUtil.deleteFile(ff);
            } else {
                PluginUtil.deleteDirectory(ff);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            PluginPlatform.removeCachedPlugin(this.pluginName);
        }

        PluginUtil.createDir(PluginUtil.getPlugDir(pluginName));
        // A new millisecond timestamp names the version that writePathInfo records.
        installVersion = String.valueOf(System.currentTimeMillis());
        if (FILE.isExist(PluginUtil.getZipPath(pluginName))) {
            if (!PluginUtil.unZipPlugin(pluginName, installVersion)) return false;
            if (!unzipPlugin(installVersion, PluginUtil.getCpuArchitecture())) return false;
            PluginUtil.writePathInfo(pluginName, installVersion);
            // The result comes from a final installed check with meta checking. Without a zip,
            // false is returned after the old files are already deleted.
            return isInstall(0, true);
        }
        return false;
    }
}
