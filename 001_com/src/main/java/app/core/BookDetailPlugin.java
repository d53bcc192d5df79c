/*
 * Routes web URLs to a plugin page. getPluginType classifies a URL as a book detail link (1), a
 * user space link (2) or no match (0), and parsePluginInfo turns that type into an array of plugin
 * name, plugin version, fragment name and JSON extras.
 */
package app.core;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class BookDetailPlugin extends PluginResolver {
	public static final String PLUGIN_NAME = "pluginwebdiff_k12bookdetail";
	private boolean matchesBookDetail(String url, Uri uri) {
		return url.contains("book.php")  &&
				url.contains("key=17B");
	}
	private boolean matchesUserSpace(String url, Uri uri) {
		String un = uri.getQueryParameter("un");
		return url.contains("ca=User_Space.Index") && !TextUtils.isEmpty(un) && AppInfo.getVersionCode() >= 630;
	}

	@Override
	public String[] parsePluginInfo(String url, Uri uri, int matchType) {
		switch (matchType) {
		case 1: {
			String key = uri.getQueryParameter("key");
			// The id is whatever follows the first "17B" in the key parameter, so key=17B12345
			// gives "12345". An empty or "NULL" id yields null.
			int positionIndex = key.indexOf("17B");
			String result = key.substring(positionIndex + 3);
			if (TextUtils.isEmpty(result) || "NULL".equalsIgnoreCase(result)) {
				return null;
			}
			return new String[]{PLUGIN_NAME, getVersion(), "BookDetailFragment", ""};
		}
		case 2: {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("userName", uri.getQueryParameter("un"));
			} catch (Exception e) {
				LOG.e(e);
			}
			return new String[]{PLUGIN_NAME, getVersion(), "PersonalFragment", jsonObject.toString()};
		}
		}
		return null;
	}

	@Override
	public int getPluginType(String url, Uri uri) {
		// Book detail is tested first, so a URL matching both patterns is type 1.
		if (matchesBookDetail(url, uri)) {
			return 1;
		}
		if (matchesUserSpace(url, uri)) {
			return 2;
		}
		return 0;
	}

	@Override
	public String getName() {
		return PLUGIN_NAME;
	}

}
