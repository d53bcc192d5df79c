package com.torbedor.iReader.plugin.dync;

import android.os.Bundle;

/** The plugin page a url resolves to: plugin id, least version, page name, extra and arguments. */
public class PluginHolder {
    public String mPluginId;
    public double mPluginVersion;
    public String mPageName;
    public String mExtra;
    public Bundle bundle;
}
