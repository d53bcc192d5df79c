package com.torbedor.analytics;

/** Options of the analytics client (under the SDK's shrunk names): server, batch size, flush interval, cache size. */
public class e {
    final String serverUrl;
    int autoTrackType;
    boolean logEnabled;
    boolean crashTrack;
    int flushBulkSize = 100;
    int flushInterval = 15000;
    long maxCacheSize = 32 * 1024 * 1024;
    boolean pushTrack;

    public e(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public e t(int autoTrackType) {
        this.autoTrackType = autoTrackType;
        return this;
    }

    public e g(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    public e f(boolean crashTrack) {
        this.crashTrack = crashTrack;
        return this;
    }

    public e u(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
        return this;
    }

    public e v(int flushInterval) {
        this.flushInterval = flushInterval;
        return this;
    }

    public e w(long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
        return this;
    }

    public e o(boolean pushTrack) {
        this.pushTrack = pushTrack;
        return this;
    }
}
