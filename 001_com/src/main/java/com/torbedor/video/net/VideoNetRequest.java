package com.torbedor.video.net;

import android.util.Log;

import com.torbedor.net.HttpChannel;

import app.core.LogHandler;
import app.core.NetworkTypeProvider;

/**
 * Hands the same provider to the superclass and keeps its own reference, so getNetWorkHandler
 * returns exactly what was passed in.
 */
public class VideoNetRequest extends HttpChannel {

    private NetworkTypeProvider networkHandler;

    public VideoNetRequest(NetworkTypeProvider networkHandler) {
        super(networkHandler);
        this.networkHandler = networkHandler;
    }

    @Override
    public LogHandler getLogHandler() {
        // Builds a new handler on every call. Errors go to the Android log and info messages are
        // dropped.
        return new LogHandler() {
            @Override
            public void error(String category, String message) {
                Log.e(category, message);
            }

            @Override
            public void info(String category, String message) {
            }
        };
    }

    @Override
    public NetworkTypeProvider getNetWorkHandler() {
        return networkHandler;
    }
}
