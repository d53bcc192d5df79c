/*
 * Keeps the parsed slide configuration in a lazily created singleton and drives plugin downloads
 * from it. Construction loads the config from the remote requester and falls back to the bundled
 * asset file. updateConfig later replaces it with a new string and then checks plugins.
 * getCurrentSlide picks the first slide flagged as a plugin slide. checkAndDownloadPlugins then
 * compares each of that slide's plugin items with the download manager's task, the file on disk
 * and the installed plugin, and decides whether to install, download or download again.
 */
package slide;

import android.text.TextUtils;

import app.core.StringUtil;

import com.torbedor.iReader.core.download.DownloadTask;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import com.torbedor.iReader.plugin.PluginInstaller;

import remote.ConfigRequester;

public class SlideManager {
    public static SlideManager instance = null;
    public static final String CONFIG_FILE_NAME = "slide_config.xml";
    /**
     * Null until a parse succeeds. It stays null when both remote and asset parsing fail, and
     * getCurrentSlide then returns null.
     */
    public ArrayList<SlideLine> slides;

    public SlideManager() {
        loadConfig();
    }

    public static SlideManager getInstance() {
        if (instance == null) {
            synchronized (SlideManager.class) {
                if (instance == null) {
                    instance = new SlideManager();
                }
            }
        }
        return instance;
    }

    private void loadConfig() {
        InputStream is = null;
        try {
            String xmlConfig = ConfigRequester.getInstance().getConfig(String.valueOf(8));
            // An empty reply or a literal "ok" leaves the stream null, so the first parse2 returns
            // false and the asset path is used.
            if (StringUtil.isEmpty(xmlConfig) || xmlConfig.equalsIgnoreCase("ok")) {
            } else {
                ByteArrayInputStream stringIs = new ByteArrayInputStream(xmlConfig.getBytes("UTF-8"));
                is = stringIs;
            }
            SlideConfigParser slidConfigData = new SlideConfigParser();
            boolean analyze = slidConfigData.parse2(is, false);
            if (analyze) {
                slides = slidConfigData.getSlideLines();
            } else {
                is = APP.getAppContext().getAssets().open(CONFIG_FILE_NAME);
                analyze = slidConfigData.parse2(is, true);
                if (analyze) {
                    slides = slidConfigData.getSlideLines();
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            FILE.close(is);
        }
    }

    /**
     * Synchronized so concurrent updates do not interleave. The previous slides are kept whenever
     * the new string is empty, is "ok" or fails to parse.
     */
    private synchronized void parseConfigString(String str) {
        InputStream is = null;
        try {
            if (StringUtil.isEmpty(str) || str.equalsIgnoreCase("ok")) {
                return;
            }
            ByteArrayInputStream stringIs = new ByteArrayInputStream(str.getBytes("UTF-8"));
            is = stringIs;
            SlideConfigParser slidConfigData = new SlideConfigParser();
            if (slidConfigData.parse2(is, false)) {
                slides = slidConfigData.getSlideLines();
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(is);
        }
    }

    public void checkAndDownloadPlugins() {
        Slide slide = getCurrentSlide();
        if (slide == null) return;
        ArrayList<PluginItem> plugins = slide.plugins;
        if (plugins == null || plugins.size() == 0) {
            return;
        }
        // For each item, the branch depends on four things: whether the manager already tracks a
        // task for its path, that task's state value, whether the file exists, and what the plugin
        // reports about installation and updates.
        for (PluginItem item : slide.plugins) {
            String pluginPath = FileDownloadConfig.getDownloadFullPath(item.name);
            DownloadTask downloadTask = FileDownloadManager.getInstance().getProperty(pluginPath);
            AbsPlugin plugin = PluginFactory.createPlugin(item.name);
            // Stays -1 when the version is null or not a number, so hasUpdate is asked about -1.
            double applyVersion = -1;
            try {
                applyVersion = Double.parseDouble(item.version);
            } catch (Throwable throwable) {
                // empty
            }
            // With no tracked task and an existing file, the file is registered as a task in state
            // 4. It is then either downloaded again if an update is reported, or installed if the
            // plugin is not installed. With no file, a download starts only when the plugin is
            // missing or outdated.
            if (downloadTask == null) {
                boolean isPluginExist = FILE.isExist(pluginPath);
                if (isPluginExist) {
                    DownloadTask pluginTask = createDownloadTask(item);
                    if (pluginTask != null) {
                        pluginTask.autoInstall = true;
                        pluginTask.downloadStatus.state = 4;
                        FileDownloadManager.getInstance().add(pluginTask, 4);
                        if (plugin != null && plugin.hasUpdate(applyVersion)) {
                            // Clears the state 4 set just above before the download is started.
                            pluginTask.downloadStatus.reset();
                            FileDownloadManager.getInstance().start(pluginTask.getFilePath());
                        } else if (plugin != null && !plugin.isInstall(0, false)) {
                            PluginInstaller.getInstance().install(plugin, pluginTask);
                        }
                    }
                } else {
                    if (plugin != null && (!plugin.isInstall(0, false) || (plugin.hasUpdate(applyVersion)))) {
                        DownloadTask pluginTask = createDownloadTask(item);
                        if (pluginTask != null) {
                            // Only the plugin named plugin_dict2 records its task version in
                            // SPHelperTemp before downloading.
                            if ("plugin_dict2".equals(pluginTask.pluginName)) {
                                SPHelperTemp.getInstance().seFloat(
                                        "dict2_plug_version", (float) pluginTask.pluginVersion);
                            }
                            pluginTask.autoInstall = true;
                            FileDownloadManager.getInstance().start(pluginTask.getFilePath());
                        }
                    }
                }
            } else if (downloadTask.downloadStatus.state == 4 && plugin != null && !plugin.isInstall(0, false)) {
                boolean isPluginExist = FILE.isExist(pluginPath);
                if (isPluginExist) {
                    downloadTask.autoInstall = true;
                    PluginInstaller.getInstance().install(plugin, downloadTask);
                } else {
                    FileDownloadManager.getInstance().cancel(pluginPath, true);
                    DownloadTask pluginTask = createDownloadTask(item);

                    if (pluginTask != null) {

                        if ("plugin_dict2".equals(pluginTask.pluginName)) {
                            SPHelperTemp.getInstance().seFloat(
                                    "dict2_plug_version", (float) pluginTask.pluginVersion);
                        }
                        pluginTask.autoInstall = true;
                        FileDownloadManager.getInstance().start(pluginTask.getFilePath());
                    }
                }
            } else if (downloadTask.downloadStatus.state == 0
                    || (downloadTask.downloadStatus.state == 4 && (plugin != null && (plugin.hasUpdate(applyVersion))))) {
                FileDownloadManager.getInstance().cancel(pluginPath, true);
                DownloadTask pluginTask = createDownloadTask(item);
                if (pluginTask != null) {
                    if ("plugin_dict2".equals(pluginTask.pluginName)) {
                        SPHelperTemp.getInstance().seFloat(
                                "dict2_plug_version", (float) pluginTask.pluginVersion);
                    }
                    pluginTask.autoInstall = true;
                    FileDownloadManager.getInstance().start(pluginTask.getFilePath());
                }
            }
        }
    }

    private DownloadTask createDownloadTask(PluginItem item) {
        try {
            // A null or non-numeric version throws, is logged and yields null, so callers skip
            // that item.
            double applyVersion = Double.parseDouble(item.version);
            DownloadTask task = new DownloadTask(
                    17,
                    FileDownloadConfig.getDownloadFullPath(item.name),
                    0,
                    item.url,
                    item.iconUrl,
                    item.name,
                    "",
                    item.applyVersion,
                    item.crc,
                    "",
                    applyVersion,
                    item.showName,
                    true,
                    null);
            task.crc = item.crc;

            // The returned task is the mFileProperty of the FileDownload that add hands back, or
            // null when add returns null.
            FileDownload fileDownload = FileDownloadManager.getInstance().add(task);
            if (fileDownload != null) {
                task = fileDownload.mFileProperty;
            } else {
                task = null;
            }
            return task;
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    public Slide getCurrentSlide() {
        // Scans lines and their slides in order and returns the first slide with pluginFlag 1, so
        // later plugin slides are never returned.
        int lineSize = this.slides == null ? 0 : this.slides.size();

        for (int l = 0; l < lineSize; l++) {
            SlideLine slideLine = this.slides.get(l);

            int slideSize = slideLine == null ? 0 : slideLine.size();
            for (int i = 0; i < slideSize; i++) {
                Slide slide = slideLine.slides.get(i);
                if (slide.isPlugin()) {
                    return slide;
                }
            }
        }

        return null;
    }

    public void updateConfig(String config) {
        if(TextUtils.isEmpty(config)){
            return;
        }
        // Plugin checking runs even when this parse fails, and then it works on the previous
        // slides.
        parseConfigString(config);
        checkAndDownloadPlugins();
    }
}
