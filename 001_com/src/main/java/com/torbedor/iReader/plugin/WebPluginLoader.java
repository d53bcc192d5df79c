/*
 * Installs, loads and prunes versions of a plugin whose files sit under timestamp-named versions
 * in its plugin directory, with the active version recorded as path info. install turns a
 * downloaded zip into a new version: it reads and checks its plugin.meta, unpacks it and commits
 * the version. installFromAssets does the same from a bundled <name>.apk for plugins that have a
 * default version. Both register the meta with PluginManager and cache it in meta, which
 * getPluginMeta prefers. cleanOldVersions deletes older versions, but returns early while an
 * install flag is set and keeps the active and loaded diff versions.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.Zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.core.PluginConfig;
import app.core.PluginLoadListener;
import app.core.StringUtil;

public class WebPluginLoader extends PluginLoader {
    /**
     * Set during install and installFromAssets respectively; cleanOldVersions returns early while
     * either is true.
     */
    private  boolean installing = false;
    private  boolean defaultInstalling = false;
    /**
     * Written by setMeta; when non-null, getPluginMeta returns it instead of the base class's
     * lookup.
     */
    public volatile PluginConfig meta;
    /**
     * Keeps loadIfNeeded from starting a second check thread while one runs; each exit path of
     * that thread clears it.
     */
    private boolean loadRequested = false;

    public WebPluginLoader(String name) {
        super(name);
    }

    //============ Private helper methods ============

    /**
     * 将插件文件重命名到新版本目录。
     * @return true if plugin file is ready at newVersion path
     */
    public boolean renameZipTo(String newVersion) {
        // The downloaded zip is moved to the newVersion file name, so a later install finds no zip
        // until another is downloaded.
        String src = PluginUtil.getZipPath(pluginName);
        String dst = buildPluginFilePath(pluginName, newVersion);
        return FILE.rename(src, dst);
    }

    /**
     * 从插件 zip 中读取 plugin.meta 并解析为 PluginConfig。
     * @return PluginConfig，读取失败返回 null
     */
    private PluginConfig readMetaFromZip(String fileName, String version) {
        String path = buildPluginFilePath(fileName, version);
        String metaJson = Zip.unzipFileStringByRegForPlug(path, "assets/plugin.meta");
        // An empty or missing plugin.meta gives null, and callers then delete the package.
        return TextUtils.isEmpty(metaJson) ? null : parsePluginMeta(metaJson);
    }

    /**
     * 校验插件配置：词典插件跳过校验，pluginweb 插件做版本兼容性检查。
     * @return true 配置合法，false 不合法（已删除插件文件）
     */
    private boolean verifyPluginConfig(PluginConfig config, String version) {
        // The dictionary plugin skips the check. A config whose name does not start with
        // "pluginweb" also passes without a version check.
        if ("plugin_dict2".equals(pluginName)) {
            LOG.D("PluginWeb", "词典插件，跳过兼容性校验");
        } else if (config.name.startsWith("pluginweb") && !isCompatible(config)) {
            FILE.deleteFileSafe(new File(buildPluginFilePath(pluginName, version)));
            // The package file is removed and the mismatch sent through the crash handler before
            // returning false.
            CrashHandler.getInstance().throwCustomCrash(new Throwable("Plugin configuration error, the plugin does not belong to this project!!!"));
            return false;
        }
        return true;
    }

    private synchronized boolean commitPathInfo(String version) {
        // False if the plugin name or version is empty or the write fails; both install paths then
        // return without setting installVersion.
        return !StringUtil.isEmpty(pluginName) && !StringUtil.isEmpty(version) && PluginUtil.writePathInfo(pluginName, version);
    }

    private static long parseLongSafe(String s) {
        // Null or non-numeric text gives 0, which cleanOldVersions treats as no reference version.
        try { return Long.parseLong(s); } catch (Throwable e) { LOG.E("log", e.getMessage()); return 0; }
    }

    @Override
    public String readPluginMeta(String newVersionPluginPath) {
        String fullPath = getPluginFilePath(newVersionPluginPath);
        return Zip.unzipFileStringByRegForPlug(fullPath, "assets/plugin.meta");
    }

    public PluginConfig getMeta() {
        return meta;
    }
    /**
     * 同步读取PathInfo信息
     */
    public synchronized String getPathInfoNoCache() {
        return PluginUtil.getPathInfo(pluginName);
    }

    @Override
    public synchronized PluginConfig getPluginMeta() {
        if (meta != null)
            return meta;
        return super.getPluginMeta();
    }

    @Override
    public boolean isInstall(double defaultPluginVersion, boolean needMetaCheck) {
        // Both PluginManager's installed registry and the base check must agree, so removing the
        // registry entry alone makes the plugin read as not installed.
        return (PluginManager.getInstalledPlugin().get(pluginName) != null && super.isInstall(
                defaultPluginVersion, needMetaCheck));
    }

    /**
     * Unlike the base load there is no download-status check or network dialog, and
     * onPluginIsLoading is always posted. A plugin with a default version is installed from assets
     * when it is missing at that version, and the flow goes on to the compatibility check whatever
     * that returns. A plugin without a default version must already be installed. Failures post
     * onPluginLoadFinish and then the failure; success posts only onSuccess.
     */
    @Override
    public void load(final PluginPlatform pluginPlatform,final PluginLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        public void run() {
                            listener.onPluginIsLoading();
                        }
                    });
                }
                Double version = PluginManager.getDefaultPlugin().get(pluginName);
                if (version != null) {
                    if (!isInstall(version, false)) {
                        installFromAssets();
                    }
                } else if (!isInstall(0, false)) {
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                listener.onPluginLoadFinish();
                                listener.onPlugingNotInstalled();
                            }
                        });
                    }
                    return;
                }

                if (!checkCompatible()) {
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                listener.onPluginLoadFinish();
                                listener.onPluginNotSupport();
                            }
                        });
                    }
                    return;
                }
                try {
                    final Class cls = pluginPlatform.getAPPContext().getClassLoader()
                            .loadClass(getPluginMeta().mainClass);
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                listener.onSuccess(cls);
                            }
                        });
                    }
                } catch (ClassNotFoundException e) {
                    LOG.E("log", e.getMessage());
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                listener.onPluginLoadFinish();
                                listener.onPluginFailed();
                            }
                        });
                    }
                    return;
                }
            }
        }).start();
    }

    /**
     * Synchronized on this, the lock also held by cleanOldVersions, commitPathInfo, setMeta and
     * the body of installFromAssets, so these never overlap for one loader.
     */
    @Override
    public synchronized boolean install() {
        installing = true;
        // 确保插件目录存在
        PluginUtil.createDir(PluginUtil.getPlugDir(pluginName));
        String version = String.valueOf(System.currentTimeMillis());
        // The new version must differ from the loaded diff version, so "1" is appended, for
        // example "12345" becomes "123451", and the clash is reported.
        if (version.equals(PluginManager.getLoadedDiffPluginPathinfo(pluginName))) {
            version = version + "1";
            CrashHandler.throwCustomCrash(new Exception("pathInfo equals LoadedDiffPluginPathinfo" + pluginName));
        }

        if (!FILE.isExist(PluginUtil.getZipPath(pluginName)))
        {// 如果不存在timemillis插件，则从assets中进行拷贝
            // Pending downloads of the zip and diff zip are cancelled. Web plugins then fail,
            // while others hand over to installFromAssets with installing already cleared.
            FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginName), true);
            FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginName), true);
            if (PluginUtil.isWebPlugin(pluginName)) {
                installing = false;
                return false;
            } else {
                installing = false;
                return installFromAssets();
            }
        }
        // 处理plugin zip
        boolean renamed = renameZipTo(version);
        // Downloads are cancelled after the rename whether or not it succeeded.
        FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginName), true, false);
        FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginName), true, false);
        if (!renamed) {
            installing = false;
            return false;
        }

        // A package without readable plugin.meta is deleted and the install fails.
        PluginConfig config = readMetaFromZip(pluginName, version);
        if (config == null) {
            FILE.deleteFileSafe(new File(buildPluginFilePath(pluginName, version)));
            installing = false;
            return false;
        }

        if (!verifyPluginConfig(config, version)) {
            FILE.deleteFileSafe(new File(buildPluginFilePath(pluginName, version)));
            installing = false;
            return false;
        }

        // An unpack failure ends the install only for the dictionary plugin; other plugins still
        // commit the version.
        if (!unzipPlugin(version, PluginUtil.getCpuArchitecture())) {
            if ("plugin_dict2".equals(pluginName)) {
                LOG.E("PluginWeb", "词典插件 so 文件拷贝失败，安装失败");
                installing = false;
                return false;
            }
        }
        if (!commitPathInfo(version)) {
            installing = false;
            return false;
        }
        // installVersion, the registry and the cached meta change only after the path info is
        // written; every earlier failure leaves the recorded path info unchanged.
        installVersion = version;
        PluginManager.addInstalledPlugin(pluginName, config);
        installing = false;
        setMeta(config);
        return true;
    }

    public synchronized void setMeta(PluginConfig config) {
        meta = config;
        // The base class's cachedMeta is updated too, so both lookups agree; null clears both.
        cachedMeta = config;
    }

    /**
     * 安装内置的默认插件
     */
    public boolean installFromAssets() {
        // Only plugins in PluginManager's default map have a bundled copy; others return false at
        // once.
        Double d = PluginManager.getDefaultPlugin().get(pluginName);
        if (d == null)
            return false;
        PluginConfig config;
        synchronized (this) {
            defaultInstalling = true;

            // Checked again under the lock, without meta checking, so a default version that
            // another thread has already installed is not copied twice.
            if (isInstall(PluginManager.getDefaultPlugin().get(pluginName), false)) {
                defaultInstalling = false;
                return true;// 已经安装直接返回即可。
            }

            PluginUtil.createDir(PluginUtil.getPlugDir(pluginName));
            String version = String.valueOf(System.currentTimeMillis());
            if (version.equals(PluginManager.getLoadedDiffPluginPathinfo(pluginName))) {
                version = version + "1";
                CrashHandler.throwCustomCrash(new Exception("pathInfo equals LoadedDiffPluginPathinfo" + pluginName));
            }
            InputStream in = null;
            FileOutputStream fos = null;
            // The bundled <name>.apk is copied in 2048-byte chunks, overwriting any file at the
            // version path. Any exception, including a missing asset, fails the install, and both
            // streams are closed in finally.
            try {
                in = IreaderApplication.getInstance().getAssets().open(pluginName + ".apk");
                FILE.createDirWithFile(buildPluginFilePath(pluginName, version));
                fos = new FileOutputStream(buildPluginFilePath(pluginName, version), false);
                int BUFFER_SIZE = 2048;
                int length;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((length = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
                defaultInstalling = false;
                return false;
            } finally {
                Util.close(in);
                Util.close(fos);
            }
            // These two plugins are not unpacked; every other one must unpack successfully.
            if (!"pluginwebdiff_k12bookdetail".equals(pluginName)
                    && !"pluginwebdiff_k12config".equals(pluginName)) {
                if (!unzipPlugin(version, PluginUtil.getCpuArchitecture())) {
                    defaultInstalling = false;
                    return false;
                }
            }
            // Meta is read from the copied file after unpacking; null deletes the copy.
            config = readMetaFromZip(pluginName, version);

            if (config == null) {
                FILE.deleteFileSafe(new File(buildPluginFilePath(pluginName, version)));
                defaultInstalling = false;
                return false;
            }
            if (!commitPathInfo(version)) {
                defaultInstalling = false;
                return false;
            }
            installVersion = version;
            defaultInstalling = false;
        }
        // Registration and setMeta happen after the lock is released; setMeta takes it again.
        PluginManager.addInstalledPlugin(pluginName, config);
        setMeta(config);
        return true;
    }
    // 后台检查并安装插件，保证插件可用
    public void loadIfNeeded(final PluginLoadListener listener) {
        // Callbacks here run on the new thread, not on the handler, and success passes null
        // instead of a class. If PluginPlatform already reports the plugin available, the install
        // and compatibility checks are skipped. A call made while a check is running returns with
        // no callback at all.
        if (this.loadRequested) {
            return;
        }
        this.loadRequested = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!PluginPlatform.isPluginAvailable(pluginName)) {
                    Double version = PluginManager.getDefaultPlugin().get(pluginName);
                    if (version != null) {
                        if (!isInstall(version, false)) {
                            installFromAssets();
                        }
                    } else if (!isInstall(0, false)) {
                        if (listener != null) {
                            listener.onPluginFailed();
                        }
                        WebPluginLoader.this.loadRequested = false;
                        return;
                    }
                    if (!checkCompatible()) {
                        if (listener != null) {
                            listener.onPluginNotSupport();
                        }
                        WebPluginLoader.this.loadRequested = false;
                        return;
                    }
                }
                if (listener != null) {
                    listener.onSuccess(null);
                }
                WebPluginLoader.this.loadRequested = false;
            }
        }).start();
    }

    @Override
    public boolean uninstall() {
        try {
            // The registry entry goes first, so isInstall reads false even if deleting the
            // directory throws; the cached plugin is dropped in every case.
            PluginManager.unInstalledPlugin(pluginName);
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginName)));
            setMeta(null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        } finally {
            PluginPlatform.removeCachedPlugin(this.pluginName);
        }
        return true;
    }

    /**
     * 清理所有老的版本
     * <br>主要用来清理激活版本的version之前的所有的老的插件版本
     */
    public synchronized void cleanOldVersions() {
        // Nothing is deleted without recorded path info or while an install flag is set.
        if (getPathInfo() == null || defaultInstalling || installing) {
            return;
        }
        File pluginDir = new File(PluginUtil.getPlugDir(pluginName));
        // Files are judged against the committed path info, read without the cache.
        String pathInfoNoCache = getPathInfoNoCache();
        if (TextUtils.isEmpty(pathInfoNoCache)) {
            return;
        }
        if (!pluginDir.exists() || !pluginDir.isDirectory())
            return; // 不存在插件目录，直接退出
        File[] file = pluginDir.listFiles();
        if (file == null)
            return; // 空插件目录，直接退出
        long pathInfoNumeric = parseLongSafe(pathInfoNoCache);
        for (File f : file) {
            String filePath = f.getName();
            if (!filePath.endsWith(".jar") && !filePath.endsWith(".apk")) {
                continue;
            }
            // Only .jar and .apk files count. The name without its extension is the version, which
            // also names the unpacked directory and the dex cache deleted below.
            String version = filePath.substring(0, filePath.lastIndexOf("."));
            // 加载中的插件，包括版本和插件路径，都不能删除
            String loadedDiffPluginPathinfo = PluginManager.getLoadedDiffPluginPathinfo(pluginName);
            boolean isLoadedVersion = version.equalsIgnoreCase(pathInfoNoCache) || version.equals(loadedDiffPluginPathinfo);
            if (isLoadedVersion) {
                continue;
            }
            // 小于pathinfo、loadedDiffPluginPathinfo的全部删除
            long versionNumeric = parseLongSafe(version);
            long loadedDiffNumeric = parseLongSafe(loadedDiffPluginPathinfo);
            // A file is kept if its version is at or above either positive reference. With path
            // info "200" and loaded diff "150", files 100, 150, 180 and 250 work out so: 100 is
            // deleted, 150 is kept by name, and 180 and 250 are kept by number. A non-numeric
            // version counts as 0 and is deleted whenever a reference is positive.
            if ((loadedDiffNumeric > 0 && versionNumeric >= loadedDiffNumeric) || (pathInfoNumeric > 0 && versionNumeric >= pathInfoNumeric)) {
                continue;
            }

            // Deletes the package, its unpacked directory and both dex cache files, with and
            // without the plugin name in the cache path.
            f.delete();
            FILE.deleteDirectory(new File(f.getParent() + "/" + version));
            File dexCache = new File(PluginUtil.getDexCacheFilePath(pluginName, version));
            if (dexCache.exists()) {
                dexCache.delete();
            }
            File dexCacheNoPlugin = new File(PluginUtil.getDexCacheFilePath("", version));
            if (dexCacheNoPlugin.exists()) {
                dexCacheNoPlugin.delete();
            }
        }
    }

}
