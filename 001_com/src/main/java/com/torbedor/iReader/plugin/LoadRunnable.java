/*
 * Runs one plugin load attempt on a background thread started by PluginLoader.loadAsync, and
 * reports each outcome to a PluginLoadListener by posting to the application's handler. It first
 * stops if a download task for the plugin has any status other than 4, 0 or 3. Then, only when the
 * platform is not ready, it checks that the plugin is installed and compatible. Finally it either
 * shows a network dialog or hands off to PluginLoader.startLoad, whose onPluginLoadFinish depends
 * on the loading flag set here.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.Plug.Tts.SystemTtsPlay;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.PluginConfig;
import app.core.PluginLoadListener;

class LoadRunnable implements Runnable {
    public final PluginLoader loader;
    public final PluginLoadListener listener;
    public final PluginPlatform platform;
    /**
     * When true the network dialog is skipped; PluginLoader.load passes false.
     */
    public final boolean skipWifiCheck;

    public LoadRunnable(PluginLoader loader, PluginLoadListener listener, PluginPlatform platform, final boolean skipWifiCheck) {
        this.loader = loader;
        this.listener = listener;
        this.platform = platform;
        this.skipWifiCheck = skipWifiCheck;
    }

    @Override
    public void run() {
        // Reset first, so a run that skips the readiness branch leaves loading false and startLoad
        // posts only onSuccess or onPluginFailed, without onPluginLoadFinish.
        PluginLoader.setLoading(loader, false);
        PluginConfig pluginMeta = loader.getPluginMeta();
        if (pluginMeta != null && loader.pluginName != null) {
            FileDownload d = FileDownloadManager.getInstance().getTask(
                    FileDownloadConfig.getDownloadFullPath(loader.pluginName));
            if (d != null && d.mFileProperty.downloadInfo != null) {
                int status = d.mFileProperty.downloadInfo.downloadStatus;
                // Any other status ends the attempt with onPlugingNotInstalled; with no task, or a
                // task without download info, the check passes.
                if (status != 4 && status != 0 && status != 3) {
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPlugingNotInstalled();
                            }
                        });
                    }
                    return;
                }
            }
        }
        if (!platform.isPluginReady()) {
            // Set just before onPluginIsLoading is posted, so startLoad later posts the matching
            // onPluginLoadFinish.
            PluginLoader.setLoading(loader, true);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPluginIsLoading();
                    }
                }
            });

            // isInstall is asked with version 0 and meta checking on; on failure
            // onPluginLoadFinish is posted before the result callback.
            if (!loader.isInstall(0, true)) {
                if (listener != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPluginLoadFinish();
                            // Without the TTS plugin the app's own player speaks through the
                            // device's text-to-speech engine.
                            if (PluginUtil.EXP_TTS.equals(loader.pluginName)) {
                                listener.onSuccess(SystemTtsPlay.class);
                                return;
                            }
                            listener.onPlugingNotInstalled();
                        }
                    });
                }
                return;
            }
            if (!loader.checkCompatible()) {
                if (listener != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPluginLoadFinish();
                            listener.onPluginNotSupport();
                        }
                    });
                }
                return;
            }
        }

        // The dialog appears only when getNetType is neither -1 nor 3, no earlier answer has set
        // APP.mIsWifiPlay, and the caller did not ask to skip the check.
        if (Device.getNetType() != -1 && Device.getNetType() != 3 && !APP.mIsWifiPlay && !skipWifiCheck) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tts_tip), new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int type, Object object) {
                            // Types 1 and 12 end the attempt with only onPluginLoadFinish. Type 11
                            // stores the choice in APP.mIsWifiPlay so later runs skip the dialog,
                            // then loads. Any other type does nothing.
                            if (type == 1 || type == 12) {
                                if (listener != null) {
                                    listener.onPluginLoadFinish();
                                }
                            } else if (type == 11) {
                                APP.mIsWifiPlay = true;

                                // This load runs on the handler's thread, not on the background
                                // thread that started the run.
                                PluginLoader.startLoad(loader, platform, listener);
                            }
                        }
                    }, null);
                }
            });
        } else {
            PluginLoader.startLoad(loader, platform, listener);
        }
    }
}
