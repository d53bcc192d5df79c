/*
 * Base class for plugins identified by a name string. Subclasses supply the version, install,
 * uninstall and update checks, while this base looks up and caches a path from the name and maps
 * the name to a numeric type.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

public abstract class AbsPlugin {

	public String pluginName = "";
	public String pathInfo = "";
	public static final double NO_CHECK_VERSION = 0.0;
	public abstract double getCurrVersion();
	public abstract boolean hasUpdate(double nowVersion);
	public abstract boolean uninstall();
	public abstract boolean isInstall(double checkVersion, boolean startUpdate);
	public abstract String getPluginName();
	public abstract boolean isEnabled();
	public abstract boolean install();
	public AbsPlugin(String key) {
		pluginName = key;
	}
	public String getPathInfo() {
		// Only a non-empty path is cached, so an empty lookup result is looked up again on the
		// next call.
		if (!TextUtils.isEmpty(pathInfo)) {
			return pathInfo;
		}
		pathInfo = PluginUtil.getPathInfo(pluginName);
		return pathInfo;
	}
	
	/**
	 * 获取插件类型
	 * @return
	 */
	public int getType(){
		// Exact names are tested before the prefix rule, so pluginwebdiff_k12pdf gives 1 rather
		// than 5, and any name matching no rule gives -1.
		if("pluginwebdiff_k12pdf".equals(pluginName)){
			return 1;
		}else if("plugin_tts".equals(pluginName)){
			return 2;
		}else if("plugin_dict2".equals(pluginName)){
			return 3;
		}else if("plugin_office".equals(pluginName)){
			return 4;
		}else if(!TextUtils.isEmpty(pluginName) && pluginName.startsWith("pluginweb")){
			return 5;
		}
		return -1;
	}
}
