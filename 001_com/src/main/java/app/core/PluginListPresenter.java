/*
 * Builds PluginConfig lists for the plugin info fragment and maps plugin identifiers to display
 * labels. Each list method copies the values of a PluginManager map into a new list, then calls
 * appendInstalledPluginMeta. That helper adds the metadata of every plugin in the slide
 * configuration whose instance reports itself installed. The two sources are not de-duplicated
 * against each other, so a plugin present in both can appear twice.
 */
package app.core;

import slide.PluginItem;

import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.DgPluginInfoFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 插件列表功能支持类：只包含逻辑代码，与UI无关
 */

public class PluginListPresenter extends FragmentPresenter<DgPluginInfoFragment> {

    public PluginListPresenter(DgPluginInfoFragment fragment) {
        super(fragment);
    }

    /**
     * 将配置的插件列表中已安装的插件附加到插件显示列表
     */
    private void appendInstalledPluginMeta(List<PluginConfig> configList){
        // A null or empty slide plugin list adds nothing, leaving configList as the caller built
        // it.
        ArrayList<PluginItem> list = SlideConfigManager.getInstance().getPluginList().plugins;
        if(list!=null && list.size()>0){
            for (PluginItem info : list) {
               // Each entry is instantiated by name through PluginFactory and cast to BasePlugin
               // so that its install state and metadata can be read.
               BasePlugin basePlugin = (BasePlugin) PluginFactory.createPlugin(info.name);
               if (basePlugin.isInstall(0, false)) {
                    configList.add(basePlugin.getPluginMeta());
                }
            }
        }
    }

    /**
     * 读取已安装插件列表
     */
    public List<PluginConfig> getInstalledPluginList(){
        List<PluginConfig> configList = new ArrayList<>();
        // Entries follow the map's iteration order, not installation order.
        ConcurrentHashMap<String, PluginConfig> pluginMap = PluginManager.getInstalledPlugin();
        for (String key : pluginMap.keySet()) {
            PluginConfig config = pluginMap.get(key);
            configList.add(config);
        }
        //附加配置列表中已安装的插件
        appendInstalledPluginMeta(configList);
        return configList;
    }

    public List<PluginConfig> getLoadedPluginList(){
        List<PluginConfig> configList = new ArrayList<>();
        ConcurrentHashMap<String, PluginConfig> pluginMap =  PluginManager.getLoadedDiffPlugin();
        // A null map is treated as empty by iterating an empty list instead of its keys; the
        // slide-config plugins are still appended afterward.
        for (String key : pluginMap != null ? pluginMap.keySet() : new ArrayList<String>()) {
            PluginConfig config = pluginMap.get(key);
            configList.add(config);
        }
        appendInstalledPluginMeta(configList);
        return configList;
    }

    /**
     * Returns an empty string for null, empty or unrecognized identifiers; each known identifier
     * maps to a fixed label, for example plugin_tts gives TTS插件.
     */
    public String getPluginDisplayName(String plugin) {
        if(TextUtils.isEmpty(plugin)){
            return "";
        }
        switch (plugin){
            case "plugin_pdf":
                return "PDF插件";
            case "plugin_dict2":
                return "词典插件";
            case "plugin_tts":
                return "TTS插件";
            case "pluginwebdiff_k12bookstore":
                return "书城插件";
            case "pluginwebdiff_k12bookstore2":
                return "班级插件";
            case "pluginwebdiff_k12bookstore3":
                return "书城3插件";
            case "pluginwebdiff_k12spare1":
                return "视频课插件";
            case "pluginwebdiff_k12spare2":
                return "漫创工具插件";
            case "pluginwebdiff_k12mine":
                return "我的插件";
            case "pluginwebdiff_k12bookdetail":
                return "详情页插件";
            case "pluginwebdiff_k12group":
                return "群组插件";
            case "pluginwebdiff_k12evaluate":
                return "测评插件";
            case "pluginwebdiff_k12common":
                return "common插件";
            case "pluginwebdiff_k12config":
                return "config插件";
        }
        return "";
    }
}
