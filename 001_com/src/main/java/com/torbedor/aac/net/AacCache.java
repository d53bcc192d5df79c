package com.torbedor.aac.net;

import java.io.File;

/**
 * Folder of downloaded audio chunks (under the configured work dir), set up once at start.
 */
public class AacCache {

    private static final AacCache sInstance = new AacCache();

    private Config config;
    private File cacheDir;

    public static AacCache instance() {
        return sInstance;
    }

    public synchronized void init(Config config) {
        this.config = config;
        this.cacheDir = new File(config.cacheDir, "aac_" + config.packageName);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /** Drops every cached file; called when the user changes, since the files belong to the old one. */
    public synchronized void clearNoToken() {
        if (cacheDir == null) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    public static class Config {
        public String cacheDir;
        public int cacheSize;
        public int cacheMode;
        public String packageName;

        public static class Builder {
            private final Config config = new Config();

            public Builder setCacheDir(String dir) {
                config.cacheDir = dir;
                return this;
            }

            public Builder setCacheSize(int size) {
                config.cacheSize = size;
                return this;
            }

            public Builder setCacheMode(int mode) {
                config.cacheMode = mode;
                return this;
            }

            public Builder setPackageName(String packageName) {
                config.packageName = packageName;
                return this;
            }

            public Config build() {
                return config;
            }
        }
    }
}
