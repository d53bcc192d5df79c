package app.plugin.webdiff;

import android.net.Uri;

import app.version.AppVersion;

/**
 * Routes group pages to CircleDetailFragment. Disabled through isEnabled.
 */
public class GroupHandler extends UrlPluginHandler {

    public static final String PLUGIN_ID = "pluginwebdiff_group";

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public boolean isEnabled() {
        return false ;
    }

    @Override
    public int matchUrl(String url, Uri uri) {
        // Requires version code 650 or more and a Group.Show or Sns_Group.Show URL. Association
        // ids (either case of "id") and URLs from dtopic stay on the web.
        if (AppVersion.getVersionCode() >= 650
                && (url.contains("ca=Group.Show") || url.contains("ca=Sns_Group.Show"))
                && !url.contains("id=assn_") && !url.contains("Id=assn_") && !url.contains("from=dtopic")) {
            return 1;
        }
        return 0;
    }

    @Override
    public String[] buildPluginArgs(String url, Uri uri, int code) {
        return new String[]{getPluginId(), getMinVersion(), "CircleDetailFragment", ""};
    }

}
