package app.core;

import android.os.Handler;

import com.torbedor.iReader.tools.FILE;

import java.io.File;

/** Empties the cache folder on a worker thread, then sends message 900 to the handler. */
public class CacheClearTask {
    public static final int MSG_CACHE_CLEARED = 900;

    private final Handler handler;
    private final String cacheDir;

    public CacheClearTask(Handler handler, String cacheDir) {
        this.handler = handler;
        this.cacheDir = cacheDir;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] files = cacheDir == null ? null : new File(cacheDir).listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            FILE.deleteDirectorySafe(f);
                        } else {
                            FILE.deleteFileSafe(f);
                        }
                    }
                }
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_CACHE_CLEARED);
                }
            }
        }, "CacheClearTask").start();
    }
}
