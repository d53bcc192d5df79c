package app.core;

import com.torbedor.iReader.plugin.PluginManager;

/**
 * Plugins can run only where PluginManager.init found the app's LoadedApk (mPackageInfo), whose
 * class loader and resources the plugin loader swaps.
 */
public class PluginSupport {

    public static boolean isSupported() {
        return PluginManager.mPackageInfo != null;
    }
}
