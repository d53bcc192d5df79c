package com.torbedor.iReader.plugin;

import android.text.TextUtils;

public abstract class AbsPlugin {

	public String pluginKey = "";
	public String pathInfo = "";
	public static final double NO_CHECK_VERSION = 0.0;
	public abstract double getCurrVersion();
	public abstract boolean hasUpdate(double nowVersion);
	public abstract boolean uninstall();
	public abstract boolean isInstall(double checkVersion, boolean startUpdate);
	public abstract String getPluginName();
	public abstract boolean isEnabled();
	public AbsPlugin(String key) {
		pluginKey = key;
	}
	public String getPathInfo() {
		if (!TextUtils.isEmpty(pathInfo)) {
			return pathInfo;
		}
		pathInfo = PluginUtil.getPathInfo(pluginKey);
		return pathInfo;
	}
	
	/**
	 * 获取插件类型
	 * @return
	 */
	public int getType(){
		if("pluginwebdiff_k12pdf".equals(pluginKey)){
			return 1;
		}else if("plugin_tts".equals(pluginKey)){
			return 2;
		}else if("plugin_dict2".equals(pluginKey)){
			return 3;
		}else if("plugin_office".equals(pluginKey)){
			return 4;
		}else if(!TextUtils.isEmpty(pluginKey) && pluginKey.startsWith("pluginweb")){
			return 5;
		}
		return -1;
	}
}
