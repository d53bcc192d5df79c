/*
 * Plugin that claims group-show links for a web-diff plugin; the plugin reports itself disabled.
 */
package app.core;

import android.net.Uri;

public class GroupWebDiffPlugin extends PluginResolver {

    public static final String PLUGIN_NAME = "pluginwebdiff_group";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String[] parsePluginInfo(String path, Uri uri, int type) {
        // Result order is name, version, fragment name, then an empty string.
        return new String[]{PLUGIN_NAME, getVersion(), "CircleDetailFragment", ""};
    }

    @Override
    public int getPluginType(String path, Uri uri) {
        // For example, a path with "ca=Group.Show&gid=5" gives 1 on version 650 or later, while
        // adding "from=dtopic" gives 0; a null path throws.
        if (AppInfo.getVersionCode() >= 650
                // 排除含 id=assn_ 、Id=assn_ 或 from=dtopic 的链接
                && (path.contains("ca=Group.Show") || path.contains("ca=Sns_Group.Show"))
                && !path.contains("id=assn_")
                && !path.contains("Id=assn_")
                && !path.contains("from=dtopic")) {
            return 1;
        }
        return 0;
    }
}
