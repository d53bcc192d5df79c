/*
 * Loads log output as a JSONArray of text lines, one entry per line. When a path provider is set
 * and the requested package is this app's own, the provider's file is read first. If that fails,
 * or no provider applies, LogDumper writes a logcat dump using the configured count and level, and
 * that dump is read, optionally after a pause. Failures are reported to LogHolder under NPTH_CATCH
 * and yield null.
 */
package app.core;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;

public class LogReader {
    private static Named pathProvider;

    public static JSONArray readLogFile(String packageName) {
        return readLogWithDelay(packageName, 0L);
    }

    public static void setPathProvider(Named provider) {
        pathProvider = provider;
    }

    public static JSONArray readLogWithDelay(String packageName, long delayMs) {
        // Prefer the provider's file when a provider is set and the name matches
        if (pathProvider != null && AppContext.getPackageName().equals(packageName)) {
            try {
                return readLines(pathProvider.getName());
            } catch (Throwable report) {
                LogHolder.getInstance().report("NPTH_CATCH", report);
            }
        }
        int dumpCount = AppContext.getConfig().getLogcatDumpCount();
        int level = AppContext.getConfig().getLogcatLevel();
        try {
            String path = LogDumper.dump(packageName, dumpCount, level).getAbsolutePath();
            // A positive delay pauses between writing the dump and reading it; zero, which
            // readLogFile passes, skips the pause.
            if (delayMs > 0L) {
                SystemClock.sleep(delayMs);
            }
            return readLines(path);
        } catch (Throwable report) {
            LogHolder.getInstance().report("NPTH_CATCH", report);
            return null;
        }
    }

    /**
     * Returns null for a null or empty path or on any IOException.
     */
    public static JSONArray readLines(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BufferedReader reader = null;
        try {
            JSONArray array = new JSONArray();
            reader = new BufferedReader(new FileReader(path));

            // Only the last 500 KB of a larger file are read
            File file = new File(path);
            // For a 600 KB file, 614400 − 512000 = 102400 characters are skipped. Because skip
            // counts characters rather than bytes, the cut is approximate for multibyte text, and
            // the first line read may be partial.
            if (file.length() > 500 * 1024) {
                reader.skip(file.length() - 500 * 1024);
            }

            String line;
            while ((line = reader.readLine()) != null) {
                array.put(line);
            }
            return array;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
