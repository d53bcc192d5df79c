/*
 * Appends tagged, timestamped lines to one log file on external storage, and does nothing until
 * setEnabled(true) is called. Each level method replaces an empty message with "Null", opens the
 * file on first use, seeks to its end and writes the time, "/level:", the tag, a tab, the message
 * and a newline. The error method also sends the message to Log.e. The level methods are static
 * synchronized and share one class lock, so their lines do not interleave. I/O failures are
 * printed and swallowed.
 */
package app.core;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileLogger {

    /**
     * Set before the open attempt, so a failed open is never retried and logFile stays null, which
     * makes every later write a no-op.
     */
    private static boolean initialized = false;

    public static RandomAccessFile logFile = null;

    /**
     * Defaults to false, so nothing is written or opened until setEnabled(true) is called.
     */
    private static boolean enabled = false;

    synchronized public static void info(final String arg1, final String arg2) {
        if (!enabled) {
            return;
        }
        String msg = arg2;
        if (TextUtils.isEmpty(arg2)) {
            msg = "Null";
        }
        ensureOpen();
        try {
            if (logFile != null) {
                // Seeking to the current length makes each line append rather than overwrite
                // earlier lines.
                logFile.seek(logFile.length());
                logFile.write((getFormatTime() + "/info:" + arg1 + "\t" + msg + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    synchronized public static void debug(final String arg1, final String arg2) {
        if (!enabled) {
            return;
        }
        String msg = arg2;
        if (TextUtils.isEmpty(arg2)) {
            msg = "Null";
        }
        ensureOpen();
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((getFormatTime() + "/debug:" + arg1 + "\t" + msg + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    synchronized public static void warn(final String arg1, final String arg2) {
        if (!enabled) {
            return;
        }
        String msg = arg2;
        if (TextUtils.isEmpty(arg2)) {
            msg = "Null";
        }
        ensureOpen();
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((getFormatTime() + "/warn:" + arg1 + "\t" + msg + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void ensureOpen() {
        if (!initialized) {
            initialized = true;
            // Any file left from an earlier run is deleted, so the log starts empty once per class
            // load.
            File root = new File("/mnt/sdcard/vlog.txt");
            if (root.exists()) {
                root.delete();
            }

            try {
                // In "rws" mode, content and metadata are written to storage synchronously on
                // every write.
                logFile = new RandomAccessFile(root.getAbsolutePath(), "rws");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static String getFormatTime() {
        // Builds a new formatter on every call: month and day, then time on a 12-hour clock, with
        // no year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd hh:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    synchronized public static void error(final String arg1, final String arg2) {
        if (!enabled) {
            return;
        }
        String msg = arg2;
        if (TextUtils.isEmpty(arg2)) {
            msg = "Null";
        }
        ensureOpen();
        Log.e(arg1, msg);
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((getFormatTime() + "/err:" + arg1 + "\t" + msg + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
