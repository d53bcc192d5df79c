package com.torbedor.video;

import app.core.NetworkTypeProvider;

/**
 * The network type the video proxy asks before it fetches chunks, read from the page's provider.
 */
public class NetworkTypeMonitor implements NetworkTypeProvider {

    private final NetworkTypeProvider source;

    public NetworkTypeMonitor(NetworkTypeProvider source) {
        this.source = source;
    }

    @Override
    public int getNetWorkType() {
        return source.getNetWorkType();
    }
}
