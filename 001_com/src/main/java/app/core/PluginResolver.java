/*
 * Base for resolvers that turn a request and URI into a PluginHolder: subclasses supply the name,
 * plugin type and a four-part info array, and createHolder copies that array into a new holder
 * together with the bundle returned by prepareBundle.
 */
package app.core;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.dync.PluginHolder;

public abstract class PluginResolver {

    public abstract String getName();

    public String getVersion() {
        // Returns "0" when AppInfo.getVersionCode() is below 700 and the text of Integer.MAX_VALUE
        // otherwise.
        int methodVer = AppInfo.getVersionCode() < 700 ? 0 : Integer.MAX_VALUE;
        return String.valueOf(methodVer);
    }

    public boolean isEnabled() {
        return true;
    }

    public PluginHolder createHolder(String request, Uri uri, Bundle bundle, int params) {
        String[] infos = parsePluginInfo(request, uri, params);
        if (infos == null || infos.length != 4) {
            return null;
        } else {
            PluginHolder holder = new PluginHolder();
            holder.mPluginId = infos[0];
            // The second entry must parse as a double or NumberFormatException escapes; a null or
            // wrong-length array returns null instead.
            holder.mPluginVersion = Double.parseDouble(infos[1]);
            holder.mPageName = infos[2];
            holder.mExtra = infos[3];
            holder.bundle = prepareBundle(request, uri, bundle, params);
            return holder;
        }
    }

    public abstract int getPluginType(String request, Uri uri);

    public Bundle prepareBundle(String request, Uri uri, Bundle bundle, int params) {
        return bundle;
    }

    @Deprecated
    public abstract String[] parsePluginInfo(String request, Uri uri, int params);
}
