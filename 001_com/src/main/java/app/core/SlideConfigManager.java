package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.msg.channel.TaskFileCache;
import com.torbedor.iReader.Slide.SlideConfigParser;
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

public class SlideConfigManager {
    private static SlideConfigManager instance;
    public static final String SLIDE_CONFIG_FILE = "slide_config.xml";
    private ArrayList<ItemListHolder> itemLists;

    private SlideConfigManager() {
        loadConfig();
    }

    private static ListItem findActiveGroup(ArrayList<ItemListHolder> itemListHolders) {
        if (itemListHolders == null) {
            return null;
        }
        for (ItemListHolder s : itemListHolders) {
            if (s != null && s.items != null) {
                ArrayList<ListItem> items = s.items;
                for (ListItem listItem : items) {
                    if (listItem != null && listItem.isValid()) {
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
                if (!data.equalsIgnoreCase("ok")) {
                    in = new ByteArrayInputStream(data.getBytes("UTF-8"));
                }
            }
            SlideConfigParser parser = new SlideConfigParser();
            if (parser.parse(in, false)) {
                itemLists = parser.getArrayList();
            } else {
                in = APP.getAppContext().getAssets().open(SLIDE_CONFIG_FILE);
                if (parser.parse(in, true)) {
                    itemLists = parser.getArrayList();
                }
            }
        } catch (Throwable e) {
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
        ListItem target = getPluginList();
        if (target == null || target.plugins == null) {
            return;
        }
        InputStream in = null;
        try {
            in = APP.getAppContext().getAssets().open(SLIDE_CONFIG_FILE);
            SlideConfigParser parser = new SlideConfigParser();
            if (parser.parse(in, true)) {
                ListItem asset = findActiveGroup(parser.getArrayList());
                if (asset != null) {
                    if (asset.plugins == null) {
                        return;
                    }
                    ArrayList<PluginInfo> plugins = asset.plugins;
                    for (PluginInfo pluginInfo : plugins) {
                        if (pluginInfo != null && !StringUtil.isEmpty(pluginInfo.pluginName) && !containsPlugin(target, pluginInfo.pluginName)) {
                            target.add(copyPluginInfo(pluginInfo));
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

    private static PluginInfo copyPluginInfo(PluginInfo source) {
        if (source == null) {
            return null;
        }
        PluginInfo pluginInfo = new PluginInfo();
        pluginInfo.version = source.version;
        pluginInfo.category = source.category;
        pluginInfo.url = source.url;
        pluginInfo.pluginName = source.pluginName;
        pluginInfo.crc = source.crc;
        pluginInfo.size = source.size;
        pluginInfo.extra = source.extra;
        pluginInfo.flag = source.flag;
        pluginInfo.remark = source.remark;
        return pluginInfo;
    }

    private static boolean containsPlugin(ListItem list, String str) {
        if (list != null && list.plugins != null) {
            if (str != null) {
                ArrayList<PluginInfo> plugins = list.plugins;
                for (PluginInfo plugin : plugins) {
                    if (plugin != null && str.equalsIgnoreCase(plugin.pluginName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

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
            if (parser.parse(responseStream, false)) {
                itemLists = parser.getArrayList();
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

    private ThemeItem createTask(PluginInfo pluginInfo) {
        try {
            double version = Double.parseDouble(pluginInfo.version);
            ThemeItem fileTheme = new ThemeItem(17, FileDownloadConfig.getDownloadFullPath(pluginInfo.pluginName), 0, pluginInfo.url,
                    pluginInfo.size, pluginInfo.pluginName, "", pluginInfo.extra, pluginInfo.crc, "", version, pluginInfo.category, true, null);
            fileTheme.crc = pluginInfo.crc;
            FileDownload task = FileDownloadManager.getInstance().add(fileTheme);
            return task != null ? task.mFileProperty : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public void refreshConfig(String responseData) {
        if (TextUtils.isEmpty(responseData)) {
            return;
        }
        parseRemoteConfig(responseData);
        syncPlugins();
    }

    public ListItem getPluginList() {
        int itemSize = itemLists == null ? 0 : itemLists.size();
        for (int i = 0; i < itemSize; i++) {
            ItemListHolder itemListHolder = itemLists.get(i);
            int subListSize = itemListHolder == null ? 0 : itemListHolder.items.size();
            for (int j = 0; j < subListSize; j++) {
                ListItem listItem = itemListHolder.items.get(j);
                if (listItem.isValid()) {
                    return listItem;
                }
            }
        }
        return null;
    }

    public void syncPlugins() {
        ListItem item = getPluginList();
        if (item != null && item.plugins != null) {
            if (item.plugins.size() == 0) {
                return;
            }
            for (PluginInfo pluginInfo : item.plugins) {
                if (PluginUtil.shouldSkipAutoDownloadPlugin(pluginInfo.pluginName)) {
                    continue;
                }
                String filePath = FileDownloadConfig.getDownloadFullPath(pluginInfo.pluginName);
                ThemeItem themeItem = FileDownloadManager.getInstance().getProperty(filePath);
                AbsPlugin plugin = PluginFactory.createPlugin(pluginInfo.pluginName);
                double version;
                version = -1.0;
                try {
                    version = Double.parseDouble(pluginInfo.version);
                } catch (Throwable ignored) {

                }
                if (themeItem == null) {
                    if (FILE.isExist(filePath)) {
                        themeItem = createTask(pluginInfo);
                        if (themeItem != null) {
                            themeItem.enabled = true;
                            themeItem.downloadInfo.status = 4;
                            FileDownloadManager.getInstance().add(themeItem, 4);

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
                        themeItem = createTask(pluginInfo);
                        if (themeItem != null) {
                            if ("plugin_dict2".equals(themeItem.fileName)) {
                                SPHelperTemp.getInstance().seFloat("dict2_plug_version", (float) themeItem.version);
                            }
                            themeItem.enabled = true;
                            FileDownloadManager.getInstance().start(themeItem.getFilePath());
                        }
                    }
                } else if (themeItem.downloadInfo.status == 4 && plugin != null && !plugin.isInstall(0, false)) {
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
                } else if (themeItem.downloadInfo.status == 0 || (themeItem.downloadInfo.status == 4 && plugin != null && plugin.hasUpdate(version))) {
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
