package app.core;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Guard class to prevent the crash command marker from being written more than once
 */
public class CrashCommandGuard {

    /**
     * Lock flag to prevent multiple execution
     */
    private static AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Creates a marker file under apminsight/crashCommand
     * 
     * @return true if marker file is created successfully, false otherwise
     */
    public static boolean tryCreateMarker() {
        // Each success adds a new empty file named "0_" plus the current millis. A disabled
        // feature or any failure returns false.
        if (!FeatureSwitch.isEnabled())
            return false;
        try {
            File dirFile = new File(AppContext.getContext().getFilesDir(), "apminsight/crashCommand");
            dirFile.mkdirs();
            String fileName = "0_" + System.currentTimeMillis();
            new File(dirFile, fileName).createNewFile();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Attempts to acquire the lock and write the marker
     * Prevents multiple executions by using atomic boolean flag
     * 
     * @return result of writing the marker, false if already running
     */
    public static boolean tryAcquire() {
        // running is never reset, so only the first call per process reaches tryCreateMarker.
        // Later calls return false even if that first attempt failed.
        synchronized (running) {
            if (running.get()) {
                return false;
            }
            running.set(true);
        }
        return tryCreateMarker();
    }
}
