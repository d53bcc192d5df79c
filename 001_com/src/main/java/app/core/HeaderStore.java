package app.core;

import java.io.File;

public class HeaderStore {

    public File dir;
    public volatile boolean initialized;

    public static class Holder {
        public static final HeaderStore INSTANCE = new HeaderStore();
    }

    /**
     * Runs once; initialized is set even if directory creation throws or mkdirs fails, so init is
     * not retried.
     */
    public final synchronized void init() {
        if (initialized) {
            return;
        }
        try {
            dir = new File(ApmDirs.getRootDir(), "header");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Throwable e) {
            ApmLog.log("APM", "header store init error " + e.toString());
        }
        initialized = true;
    }
}
