package com.torbedor.ad.net;

import com.torbedor.net.HttpChannel;

import com.torbedor.iReader.tools.LOG;
import app.core.LogHandler;
import app.core.NetworkTypeProvider;

/**
 * HTTP channel of the ad service: the network type comes from the service, the log goes to LOG.
 */
public class AdHttpChannel extends HttpChannel {

    public AdHttpChannel(NetworkTypeProvider networkTypeProvider) {
        super(networkTypeProvider);
    }

    @Override
    public LogHandler getLogHandler() {
        return new LogHandler() {
            @Override
            public void info(String tag, String message) {
                LOG.I(tag, message);
            }

            @Override
            public void error(String tag, String message) {
                LOG.E(tag, message);
            }
        };
    }

    @Override
    public NetworkTypeProvider getNetWorkHandler() {
        return networkHandler;
    }
}
