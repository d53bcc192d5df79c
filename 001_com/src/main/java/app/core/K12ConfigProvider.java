package app.core;

import android.net.Uri;

/**
 * Plugin resolver named pluginwebdiff_k12config. It returns null plugin info for any query and
 * plugin type 0 for any book.
 */
public class K12ConfigProvider extends PluginResolver {

	public static final String PLUGIN_NAME = "pluginwebdiff_k12config";

	@Override
	public String[] parsePluginInfo(String query, Uri uri, int flag) {
		return null;
	}
	
	@Override
	public int getPluginType(String bookPath, Uri orgUri) {
		return 0;
	}

	@Override
	public String getName() {
		return PLUGIN_NAME;
	}
}
