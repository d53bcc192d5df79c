/*
 * Plugin wrapper around the WPS app, where installed and enabled both come from
 * ApkUtil.isInstalled for the WPS package name. install clears and recreates the plugin directory,
 * records a timestamp as the install version, and hands the zip path to ApkUtil.installApk.
 * uninstall removes the package, that zip and the directory. It never reports a version or an
 * update, since getCurrVersion returns 0 and hasUpdate returns false.
 */
package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginPlatform;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/**
 * WPS插件
 */
public class WpsPlugin extends AbsPlugin {

    private String installVersion;

    public WpsPlugin(String name) {
        super(name);
    }

    @Override
    public double getCurrVersion() {
        return 0;
    }

    @Override
    public boolean hasUpdate(double serverVersion) {
        return false;
    }

    @Override
    public boolean isInstall(double serverVersion, boolean grayAll) {
        // Both arguments are ignored; only the package check counts.
        return ApkUtil.isInstalled(APP.getAppContext(), WpsConstants.getWpsPackageName());
    }

    /** The WPS app is there to open office files. */
    @Override
    public boolean isEnabled() {
        return isInstall(0, false);
    }

    @Override
    public String getPluginName() {
        return null;
    }

    public boolean isApkExists() {
        // The apk is looked for under the plugin directory, named after the plugin.
        String apkPath = PluginUtil.getPlugDir(pluginName) + pluginName + ".apk";
        File apkFile = new File(apkPath);
        return apkFile.exists();
    }

    @Override
    public boolean install() {
        // Clears whatever sits at the plugin dir, whether a file or a directory. removeCachedPlugin runs
        // in finally, so the plugin entry is cleared even if deletion throws.
        try {
            File file = new File(PluginUtil.getPlugDir(pluginName));
            if (!file.isDirectory()) {
                PluginUtil.deleteFile(file);
            } else {
                PluginUtil.deleteDirectory(file);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            PluginPlatform.removeCachedPlugin(pluginName);
        }
        // The directory is recreated even when no zip exists; install then returns false and
        // leaves it empty.
        PluginUtil.createDir(PluginUtil.getPlugDir(pluginName));
        // 当前时间戳
        installVersion = String.valueOf(System.currentTimeMillis());
        String zipPath = PluginUtil.getZipPath(pluginName);
        if (FILE.isExist(zipPath)) {
            // The path info is written only when the zip exists, just before the installer is
            // started.
            PluginUtil.writePathInfo(pluginName, installVersion);
            ApkUtil.installApk(APP.getAppContext(), zipPath);
            return true;
        }
        return false;
    }

    @Override
    public boolean uninstall() {
        // Any exception skips the remaining steps and returns false; removeCachedPlugin still runs from
        // finally.
        try {
            ApkUtil.uninstall(APP.getAppContext(), WpsConstants.getWpsPackageName());
            FILE.delete(PluginUtil.getZipPath(pluginName));
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginName)));
            PluginPlatform.removeCachedPlugin(pluginName);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            PluginPlatform.removeCachedPlugin(pluginName);
        }
        return true;
    }
}
