/*
 * Appends timestamped log lines to one file on external storage while logging is enabled; error
 * also echoes each line to logcat. The first write of the process opens the file, deleting any
 * earlier copy, and every later write seeks to the end before appending. The three writers are
 * synchronized on the class, so on these paths openLogFile and the shared file handle are used by
 * one writer at a time.
 */
package app.logger;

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
     * Stays null when opening failed; writers then skip the file.
     */
    public static RandomAccessFile logFile;
    /**
     * Set before the open attempt, so a failed open is not retried for the life of the class.
     */
    public static boolean fileOpened;

    public static boolean enabled;

    /**
     * Null or empty messages are written as "Null"; an IOException is printed and swallowed, so
     * logging does not throw to the caller.
     */
    public static synchronized void error(String key, String message) {
        if (!enabled)
            return;

        if (TextUtils.isEmpty(message))
            message = "Null";
        openLogFile();
        Log.e(key, message);
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((formatTime() + "/err:" + key + "\t" + message + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setEnabled(boolean isEnable) {
        enabled = isEnable;
    }

    /**
     * hh is the 12-hour clock with no AM/PM marker, so morning and afternoon times give the same
     * text; a new formatter is built on each call.
     */
    public static String formatTime() {
        SimpleDateFormat format = new SimpleDateFormat("MMdd hh:mm:ss");
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Mode "rws" makes each write reach the storage device, content and metadata, before the call
     * returns.
     */
    public static void openLogFile() {
        if (fileOpened)
            return;
        fileOpened = true;
        File log = new File("/mnt/sdcard/vlog.txt");
        if (log.exists())
            log.delete();

        try {
            logFile = new RandomAccessFile(log.getAbsolutePath(), "rws");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void info(String key, String message) {
        if (!enabled)
            return;

        if (TextUtils.isEmpty(message))
            message = "Null";
        openLogFile();
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((formatTime() + "/info:" + key + "\t" + message + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void warn(String key, String message) {
        if (!enabled)
            return;

        if (TextUtils.isEmpty(message))
            message = "Null";
        openLogFile();
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((formatTime() + "/warn:" + key + "\t" + message + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
