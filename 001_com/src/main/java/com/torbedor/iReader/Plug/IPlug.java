package com.torbedor.iReader.Plug;

/** A plugin class the host loads: it gets the host's platform first. */
public interface IPlug {
    boolean setPlatform(IPlatform platform);

    String getPlugInfo();

    int getVer();
}
