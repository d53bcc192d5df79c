/*
 * Runs plugin installs and uninstalls on background threads and reports each outcome through
 * ThemeItem status updates, toasts and an action_plugin_install broadcast. A shared operations
 * map, guarded by the class lock, holds one marker per plugin name and action, keyed as the name
 * plus "install" or "uninstall". A second request for the same plugin and action is ignored until
 * the running one ends, because the marker is removed only in a finally block. Install failures
 * all go through notifyInstallFailed.
 */
package com.torbedor.iReader.plugin;

import android.content.Intent;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.read.edu.R;

import app.core.DefaultDownloadListener;
import app.core.PdfUpdateHelper;
import app.core.ThemeItem;

/**
 * 插件安装/卸载操作 单例类
 */
public class PluginInstaller {

    private static PluginInstaller instance;
    // 标识安装/卸载的操作
    private ArrayMap<String, Object> operations = new ArrayMap<>();

    private PluginInstaller() {
    }

    public static PluginInstaller getInstance() {
        if (instance == null) {
            synchronized (PluginInstaller.class) {
                if (instance == null) {
                    instance = new PluginInstaller();
                }
            }
        }
        return instance;
    }

    /**
     * 判断插件是否正在安装
     *
     * @param plugin
     * @return 是安装，true；否则，false
     */
    public boolean isInstalling(AbsPlugin plugin) {
        boolean isInstalling = false;
        // Takes the same class lock as the writers, so it sees markers added or removed by the
        // worker threads.
        synchronized (PluginInstaller.class) {
            if (operations.get(plugin.pluginName + "install") != null) {
                isInstalling = true;
            }
        }
        return isInstalling;
    }

    public void uninstallAsync(AbsPlugin plugin, final ThemeItem item) {
        // Defaults to showing the progress dialog.
        uninstallAsync(plugin, item, true);
    }

    public void installAsync(final AbsPlugin plugin, final ThemeItem item) {
        if(plugin == null || item == null){
            return;
        }
        synchronized (PluginInstaller.class) {
            // A repeat request while the same plugin is installing returns without any
            // notification.
            if (operations.get(plugin.pluginName + "install") != null) {
                return;
            }
            // The marker is a fresh Object; only its presence in the map matters.
            operations.put(plugin.pluginName + "install", new Object());
        }
        // 安装中
        item.downloadInfo.downloadStatus = 4;
        DefaultDownloadListener.notifyStatusChanged(item);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The zip is looked up by item.fileName while the marker uses
                    // plugin.pluginName. Without a zip, a non-web plugin fails at once; for a web
                    // plugin the download at the item's path is cancelled and no status change or
                    // broadcast follows.
                    if (!FILE.isExist(PluginUtil.getZipPath(item.fileName))) {
                        if (!PluginUtil.isWebPlugin(item.fileName)) {
                            notifyInstallFailed(plugin, item);
                            return;
                        }
                        String path = item.getFilePath();
                        FileDownloadManager.getInstance().cancel(path, true);
                    } else if (!plugin.install()) {
                        notifyInstallFailed(plugin, item);
                    } else {
                        item.downloadInfo.downloadStatus = 4;
                        // Types 4 and 5 skip the toast and the PDF steps; the toast shows only for
                        // an item not yet enabled that is not a hot-fix plugin.
                        if (plugin.getType() != 4 && plugin.getType() != 5) {
                            if (!item.enabled && !PluginUtil.isHotFix(plugin.pluginName)) {
                                String msg = APP.getResources().getString(R.string.install_success);
                                APP.showToast(item.name + msg);
                            }
                            if (plugin.getType() == 1) {
                                // For type 1 the new version is stored as a float and the PDF
                                // update info is refreshed.
                                SPHelperTemp.getInstance().seFloat("pdf_new_plug_version", (float) plugin.getCurrVersion());
                                PdfUpdateHelper.getPDFUpdateInfo();
                            }
                        }
                        DefaultDownloadListener.notifyStatusChanged(item);

                        // The broadcast carries the plugin id, its current version and
                        // actionSuccess true; notifyInstallFailed sends the same extras with
                        // false.
                        Intent intent = new Intent("action_plugin_install");
                        intent.putExtra("pluginId", plugin.pluginName);
                        intent.putExtra("pluginVersion", plugin.getCurrVersion());
                        intent.putExtra("actionSuccess", true);
                        ActionManager.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    // Any exception from the checks or from install is reported as an install
                    // failure.
                    notifyInstallFailed(plugin, item);
                } finally {
                    synchronized (PluginInstaller.class) {
                        operations.remove(plugin.pluginName + "install");
                    }
                }
            }
        }.start();
    }

    public void uninstallAsync(final AbsPlugin plugin, final ThemeItem item, final boolean showProgress) {
        if(plugin == null || item == null){
            return;
        }
        synchronized (PluginInstaller.class) {
            if (operations.get(plugin.pluginName + "uninstall") != null) {
                return;
            }
            operations.put(plugin.pluginName + "uninstall", new Object());
        }

        if (showProgress) {
            // The dialog is posted to the application handler; the matching hide in finally is
            // posted whether or not the dialog was shown.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    APP.showProgressDialog(APP.getString(R.string.plugin_uninstalling));
                }
            });
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    boolean isSuccess = plugin.uninstall();
                    if (isSuccess) {
                        // On success any pending download for the plugin's download path is
                        // cancelled.
                        String path = FileDownloadConfig.getDownloadFullPath(plugin.pluginName);
                        FileDownloadManager.getInstance().cancel(path, true);
                    } else {
                        APP.showToast(APP.getString(R.string.uninstall_failed));
                    }
                } catch (Exception e) {
                    APP.showToast(APP.getString(R.string.uninstall_failed));
                } finally {
                    synchronized (PluginInstaller.class) {
                        operations.remove(plugin.pluginName + "uninstall");
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            APP.hideProgressDialog();
                            DefaultDownloadListener.notifyStatusChanged(item);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 安装失败通知
     *
     * @param plugin
     */
    private void notifyInstallFailed(AbsPlugin plugin, ThemeItem item) {
        // Status is reset to 0, then set to 7 when hasUpdate is true for the newest version known
        // to PluginUtil; web plugins fail without a toast but still get the status update and the
        // broadcast.
        item.downloadInfo.downloadStatus = 0;
        // 有新版本时标记为可更新
        if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(plugin.pluginName))) {
            item.downloadInfo.downloadStatus = 7;
        }

        if (!PluginUtil.isWebPlugin(item.fileName)) {
            APP.showToast(R.string.install_fail);
        }

        DefaultDownloadListener.notifyStatusChanged(item);

        Intent intent = new Intent("action_plugin_install");
        intent.putExtra("pluginId", plugin.pluginName);
        intent.putExtra("pluginVersion", plugin.getCurrVersion());
        intent.putExtra("actionSuccess", false);
        ActionManager.sendBroadcast(intent);
    }
}
