/*
 * Holds the slide configuration as a lazily created singleton and keeps its plugin entries
 * downloaded and installed. Construction and reset load the config from the TaskFileCache entry
 * "8". When that entry is unusable, they load the bundled slide_config.xml instead. refreshConfig
 * parses server text the same way. After each successful load, the first plugin slide gains any
 * plugins the bundled file lists but it lacks. syncPlugins then walks that slide's plugins and
 * uses each download record, the file on disk and the plugin's installed state to start a download
 * or an install.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.msg.channel.TaskFileCache;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import slide.PluginItem;
import slide.Slide;
import slide.SlideConfigParser;
import slide.SlideLine;

public class SlideConfigManager {
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile SlideConfigManager instance;
    public static final String SLIDE_CONFIG_FILE = "slide_config.xml";
    /**
     * Set only by a successful parse: null until then, and null again when reset begins.
     */
    private ArrayList<SlideLine> itemLists;

    private SlideConfigManager() {
        loadConfig();
    }

    /**
     * Returns the first Slide whose isPlugin is true, scanning lines and then slides in order and
     * skipping nulls; it is used on the bundled lines.
     */
    private static Slide findActiveGroup(ArrayList<SlideLine> itemListHolders) {
        if (itemListHolders == null) {
            return null;
        }
        for (SlideLine s : itemListHolders) {
            if (s != null && s.slides != null) {
                ArrayList<Slide> items = s.slides;
                for (Slide listItem : items) {
                    if (listItem != null && listItem.isPlugin()) {
                        return listItem;
                    }
                }
            }
        }
        return null;
    }

    private void loadConfig() {
        InputStream in = null;
        try {
            String data = TaskFileCache.getInstance().getData(String.valueOf(8));
            if (!StringUtil.isEmpty(data)) {
                // Empty text or "ok" means there is no stored config; in then stays null when
                // parse2 is called.
                if (!data.equalsIgnoreCase("ok")) {
                    in = new ByteArrayInputStream(data.getBytes("UTF-8"));
                }
            }
            SlideConfigParser parser = new SlideConfigParser();
            // The second argument is false for stored text and true for the bundled asset; when
            // parse2 returns false, the asset is tried.
            if (parser.parse2(in, false)) {
                itemLists = parser.getSlideLines();
            } else {
                in = APP.getAppContext().getAssets().open(SLIDE_CONFIG_FILE);
                if (parser.parse2(in, true)) {
                    itemLists = parser.getSlideLines();
                }
            }
        } catch (Throwable e) {
            // Any failure, including a missing asset, leaves itemLists as it was; the merge below
            // is skipped while it is null.
            LOG.e(e);
        } finally {
            FILE.close(in);
        }
        if (itemLists != null) {
            addMissingPlugins();
        }
    }

    // Adds plugins listed in the bundled config that the active config lacks.
    private void addMissingPlugins() {
        // The target is the live plugin slide, so plugins are added in place to the current lists.
        Slide target = getPluginList();
        if (target == null || target.plugins == null) {
            return;
        }
        InputStream in = null;
        try {
            in = APP.getAppContext().getAssets().open(SLIDE_CONFIG_FILE);
            SlideConfigParser parser = new SlideConfigParser();
            if (parser.parse2(in, true)) {
                Slide asset = findActiveGroup(parser.getSlideLines());
                if (asset != null) {
                    // This return still runs the finally block, which closes the asset stream.
                    if (asset.plugins == null) {
                        return;
                    }
                    ArrayList<PluginItem> plugins = asset.plugins;
                    for (PluginItem pluginInfo : plugins) {
                        if (pluginInfo != null && !StringUtil.isEmpty(pluginInfo.name) && !containsPlugin(target, pluginInfo.name)) {
                            // Adds a copy so the live list does not share PluginItem objects with
                            // the short-lived parser's lines.
                            target.addPlugin(copyPluginInfo(pluginInfo));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            FILE.close(in);
        }
    }

    private static PluginItem copyPluginInfo(PluginItem source) {
        if (source == null) {
            return null;
        }
        PluginItem pluginInfo = new PluginItem();
        pluginInfo.version = source.version;
        pluginInfo.showName = source.showName;
        pluginInfo.url = source.url;
        pluginInfo.name = source.name;
        pluginInfo.crc = source.crc;
        pluginInfo.iconUrl = source.iconUrl;
        pluginInfo.applyVersion = source.applyVersion;
        pluginInfo.hide = source.hide;
        pluginInfo.id = source.id;
        return pluginInfo;
    }

    /**
     * Matches names ignoring case; returns false when the list, its plugins or the name is null.
     */
    private static boolean containsPlugin(Slide list, String str) {
        if (list != null && list.plugins != null) {
            if (str != null) {
                ArrayList<PluginItem> plugins = list.plugins;
                for (PluginItem plugin : plugins) {
                    if (plugin != null && str.equalsIgnoreCase(plugin.name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Synchronized with reset so that replacing itemLists and merging cannot interleave with a
     * reload.
     */
    private synchronized void parseRemoteConfig(String responseData) {
        InputStream responseStream = null;
        try {
            if (StringUtil.isEmpty(responseData)) {
                return;
            }
            if (responseData.equalsIgnoreCase("ok")) {
                return;
            }
            responseStream = new ByteArrayInputStream(responseData.getBytes("UTF-8"));
            SlideConfigParser parser = new SlideConfigParser();
            // When the parse fails, the previous itemLists stay in use.
            if (parser.parse2(responseStream, false)) {
                itemLists = parser.getSlideLines();
                addMissingPlugins();
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(responseStream);
        }
    }

    public static SlideConfigManager getInstance() {
        if (instance == null) {
            synchronized (SlideConfigManager.class) {
                if (instance == null) {
                    instance = new SlideConfigManager();
                }
            }
        }
        return instance;
    }

    private ThemeItem createTask(PluginItem pluginInfo) {
        try {
            // A non-numeric version throws here and is caught below, so that plugin gets no task.
            double version = Double.parseDouble(pluginInfo.version);
            ThemeItem fileTheme = new ThemeItem(17, FileDownloadConfig.getDownloadFullPath(pluginInfo.name), 0, pluginInfo.url,
                    pluginInfo.iconUrl, pluginInfo.name, "", pluginInfo.applyVersion, pluginInfo.crc, "", version, pluginInfo.showName, true, null);
            fileTheme.crc = pluginInfo.crc;
            FileDownload task = FileDownloadManager.getInstance().add(fileTheme);
            // Returns the download task's mFileProperty rather than fileTheme, so callers act on
            // the manager's record; returns null when add returns null.
            return task != null ? task.mFileProperty : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** Reads the slide configuration again (stored copy, else the bundled one). */
    public synchronized void reset() {
        // Cleared first, so a failed reload leaves no config rather than the old one.
        itemLists = null;
        loadConfig();
    }

    public void refreshConfig(String responseData) {
        if (TextUtils.isEmpty(responseData)) {
            return;
        }
        parseRemoteConfig(responseData);
        // Runs even when the response did not parse, using whichever lists are current.
        syncPlugins();
    }

    /**
     * Same selection as findActiveGroup, but over the live lists.
     */
    public Slide getPluginList() {
        int itemSize = itemLists == null ? 0 : itemLists.size();
        for (int i = 0; i < itemSize; i++) {
            SlideLine itemListHolder = itemLists.get(i);
            int subListSize = itemListHolder == null ? 0 : itemListHolder.slides.size();
            for (int j = 0; j < subListSize; j++) {
                Slide listItem = itemListHolder.slides.get(j);
                if (listItem.isPlugin()) {
                    return listItem;
                }
            }
        }
        return null;
    }

    public void syncPlugins() {
        Slide item = getPluginList();
        if (item != null && item.plugins != null) {
            if (item.plugins.size() == 0) {
                return;
            }
            for (PluginItem pluginInfo : item.plugins) {
                if (PluginUtil.shouldSkipAutoDownloadPlugin(pluginInfo.name)) {
                    continue;
                }
                String filePath = FileDownloadConfig.getDownloadFullPath(pluginInfo.name);
                ThemeItem themeItem = FileDownloadManager.getInstance().getProperty(filePath);
                AbsPlugin plugin = PluginFactory.createPlugin(pluginInfo.name);
                double version;
                // version stays -1.0 when it cannot be parsed; createTask also fails for such
                // entries, so no task is created for them.
                version = -1.0;
                try {
                    version = Double.parseDouble(pluginInfo.version);
                } catch (Throwable ignored) {

                }
                // No download record. If the file exists, it is registered with status 4 and then
                // updated or installed. If it does not exist, it is downloaded, unless no plugin
                // object exists or the plugin is installed and current.
                if (themeItem == null) {
                    if (FILE.isExist(filePath)) {
                        themeItem = createTask(pluginInfo);
                        if (themeItem != null) {
                            themeItem.enabled = true;
                            themeItem.downloadInfo.downloadStatus = 4;
                            FileDownloadManager.getInstance().add(themeItem, 4);

                            // An update takes priority over an install: the record is reset and
                            // the file is downloaded again.
                            if (plugin != null && plugin.hasUpdate(version)) {
                                themeItem.downloadInfo.reset();
                                FileDownloadManager.getInstance().start(themeItem.getFilePath());
                            } else if (plugin != null && !plugin.isInstall(0, false)) {
                                PluginInstaller.getInstance().installAsync(plugin, themeItem);
                            }
                        }
                    } else if (plugin == null || (plugin.isInstall(0.0, false) && !plugin.hasUpdate(version))) {
                        continue;
                    } else {
                        // The plugin is not installed or is outdated, and there is no file, so a
                        // fresh download starts.
                        themeItem = createTask(pluginInfo);
                        if (themeItem != null) {
                            // For plugin_dict2, the new version is also stored as a float under
                            // "dict2_plug_version"; the two branches below do the same.
                            if ("plugin_dict2".equals(themeItem.fileName)) {
                                SPHelperTemp.getInstance().seFloat("dict2_plug_version", (float) themeItem.version);
                            }
                            themeItem.enabled = true;
                            FileDownloadManager.getInstance().start(themeItem.getFilePath());
                        }
                    }
                } else if (themeItem.downloadInfo.downloadStatus == 4 && plugin != null && !plugin.isInstall(0, false)) {
                    // The record has status 4 but the plugin is not installed: install from the
                    // file if it exists, otherwise drop the record and download again. The
                    // status-4 update check in the last branch is reached only when the plugin is
                    // installed.
                    if (FILE.isExist(filePath)) {
                        themeItem.enabled = true;
                        PluginInstaller.getInstance().installAsync(plugin, themeItem);
                    } else {
                        FileDownloadManager.getInstance().cancel(filePath, true);
                        themeItem = createTask(pluginInfo);
                        if (themeItem != null) {
                            if ("plugin_dict2".equals(themeItem.fileName)) {
                                SPHelperTemp.getInstance().seFloat("dict2_plug_version", (float) themeItem.version);
                            }
                            themeItem.enabled = true;
                            FileDownloadManager.getInstance().start(themeItem.getFilePath());
                        }
                    }
                } else if (themeItem.downloadInfo.downloadStatus == 0 || (themeItem.downloadInfo.downloadStatus == 4 && plugin != null && plugin.hasUpdate(version))) {
                    // Status 0, or status 4 with a newer version: cancel the old record and
                    // download again. Records with other statuses are left as they are.
                    FileDownloadManager.getInstance().cancel(filePath, true);
                    themeItem = createTask(pluginInfo);
                    if (themeItem != null) {
                        if ("plugin_dict2".equals(themeItem.fileName)) {
                            SPHelperTemp.getInstance().seFloat("dict2_plug_version", (float) themeItem.version);
                        }
                        themeItem.enabled = true;
                        FileDownloadManager.getInstance().start(themeItem.getFilePath());

                    }
                }
            }
        }
    }

}
