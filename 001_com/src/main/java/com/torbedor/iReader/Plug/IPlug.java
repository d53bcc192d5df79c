package com.torbedor.iReader.Plug;

import com.torbedor.iReader.plugin.PluginPlatform;

/** A plugin class the host loads: it gets the host's platform first. */
public interface IPlug {
    void setPlatform(PluginPlatform platform);
}
