package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;

/**
 * Routes group pages to CircleDetailFragment. Disabled through isEnabled.
 */
public class GroupPlugin extends Plugin {

    public static final String PLUGIN_ID = "pluginwebdiff_group";

    @Override
    public String getName() {
        return PLUGIN_ID;
    }

    @Override
    public boolean isEnabled() {
        return false ;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        // Requires version code 650 or more and a Group.Show or Sns_Group.Show URL. Association
        // ids (either case of "id") and URLs from dtopic stay on the web.
        if (PluginConfig.getAPIVersionCode() >= 650
                && (url.contains("ca=Group.Show") || url.contains("ca=Sns_Group.Show"))
                && !url.contains("id=assn_") && !url.contains("Id=assn_") && !url.contains("from=dtopic")) {
            return 1;
        }
        return 0;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int code) {
        return new String[]{getName(), getVersion(), "CircleDetailFragment", ""};
    }

}
