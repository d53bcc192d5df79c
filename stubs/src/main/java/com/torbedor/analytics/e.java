// Stand-in for the analytics SDK's options (shrunk name e): keeps what it is given; nothing is sent.
package com.torbedor.analytics;

public class e {
    final String serverUrl;

    public e(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public e t(int autoTrackType) {
        return this;
    }

    public e g(boolean logEnabled) {
        return this;
    }

    public e f(boolean crashTrack) {
        return this;
    }

    public e u(int flushBulkSize) {
        return this;
    }

    public e v(int flushInterval) {
        return this;
    }

    public e w(long maxCacheSize) {
        return this;
    }

    public e o(boolean pushTrack) {
        return this;
    }
}
