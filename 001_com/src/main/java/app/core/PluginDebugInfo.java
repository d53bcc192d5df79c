/*
 * Builds readable debug text about plugins. format renders any map, and describeLoadedPlugins
 * lists each loaded plugin's name and version from PluginManager, noting the installed version
 * when it differs. Both return an empty string for a null or empty map and end with a newline.
 */
package app.core;

import com.torbedor.iReader.plugin.PluginManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginDebugInfo {

	public static String format(Map<String, ? extends Object> map) {
		if (map == null || map.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ? extends Object> e : map.entrySet()) {
			if (e != null && e.getValue() != null) {
				if (e.getValue() instanceof Double) {
					sb.append("\n" + e.getKey() + " : " + (Double) e.getValue());
				} else if (e.getValue() instanceof PluginConfig) {
					PluginConfig config = (PluginConfig) e.getValue();
					sb.append("\n" + config.name + ", " + config.getVersion());
				} else {
					// Unlike Double and PluginConfig values, other values get no leading newline,
					// only a trailing space, so they run together on one line.
					sb.append(e.getKey() + " : " + e.getValue() + " ");
				}
			}
		}

		return sb.toString() + "\n";
	}

	public static String describeLoadedPlugins() {
		ConcurrentHashMap<String, PluginConfig> map = PluginManager.getLoadedDiffPlugin();
		if (map == null || map.isEmpty())
			return "";

		ConcurrentHashMap<String, PluginConfig> installedMap = PluginManager.getInstalledPlugin();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, PluginConfig> e : map.entrySet()) {
			if (e != null && e.getValue() != null) {
				PluginConfig config = e.getValue();
				sb.append("\n");
				sb.append(config.name);
				sb.append(", ");
				sb.append(config.getVersion());

				if (installedMap != null) {
					PluginConfig installedConfig = installedMap.get(e.getKey());
					if (installedConfig != null) {
						// A plugin with no installed entry or with matching versions gets no
						// suffix; for example, loaded 2.1 against installed 2.0 prints "name,
						// 2.1(installed: 2.0)".
						if (!config.getVersion().equals(installedConfig.getVersion())) { // 版本号不一致
							sb.append("(installed: ");
							sb.append(installedConfig.getVersion());
							sb.append(")");
						}
					}
				}
			}
		}

		return sb.toString() + "\n";
	}
}
