/*
 * Static logger that writes under a settable tag, "Nocket" by default, and only once
 * setDebugable(true) has been called. The level methods all pass through logChunked, which splits
 * long messages into 2048-character pieces before handing each one to logErrorLine.
 * logErrorWithMessage and logError skip chunking and write directly at error level with the
 * throwable attached.
 */
package app.core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    private static final int MAX_CHUNK_LENGTH = 2048;
    private static String tag = "Nocket";
    private static boolean debugEnabled;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setTag(String newTag) {
        tag = newTag;
    }

    /**
     * The switch writes only for Log.ERROR; every other level reaches a bare break, so the chunks
     * it receives are dropped.
     */
    private static void logErrorLine(int level, String message) {
        switch (level) {
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ASSERT:
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
        }

    }

    private static void logChunked(int level, String message) {
        if (!debugEnabled) {
            return;
        }

        // Null is checked before length() is called, and a null or empty message is passed on as a
        // single line without any substring calls.
        if (message == null || message.length() <= 0) {
            logErrorLine(level, message);
            return;
        }

        int start = 0;
        int messageLength = message.length();

        // For a 5000-character message: slices 0–2048 and 2048–4096 are logged in the loop, then
        // 6144 >= 5000 breaks it, and the final call logs 4096–5000. A message of exactly 2048
        // characters breaks at once and is logged in one piece.
        while (true) {
            if (start + MAX_CHUNK_LENGTH >= messageLength) {
                break;
            }

            logErrorLine(level, message.substring(start, start + MAX_CHUNK_LENGTH));
            start += MAX_CHUNK_LENGTH;
        }
        logErrorLine(level, message.substring(start, messageLength));
    }

    /**
     * Returns "" for null; otherwise it renders the full printStackTrace output, including causes,
     * into a string.
     */
    public static String getStackTraceString(Throwable error) {
        if (error == null) {
            return "";
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        error.printStackTrace(printWriter);
        return writer.toString();
    }

    public static void verbose(String message) {
        // Only the error level produces output.
        logChunked(Log.VERBOSE, message);
    }

    public static void debug(String message) {
        logChunked(Log.DEBUG, message);
    }

    public static void info(String message) {
        logChunked(Log.INFO, message);
    }

    public static void warn(String message) {
        logChunked(Log.WARN, message);
    }

    public static void warnWithThrowable(String errStr, Throwable th) {
    }

    public static void warnThrowable(Throwable th) {
    }

    public static void error(String message) {
        logChunked(Log.ERROR, message);
    }

    public static void setDebugable(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Passing the throwable to Log.e appends its stack trace; this path uses no chunking and no
     * level switch.
     */
    public static void logErrorWithMessage(String message, Throwable th) {
        if (debugEnabled) {
            Log.e(tag, message, th);
        }
    }

    public static void logError(Throwable th) {
        if (debugEnabled) {
            Log.e(tag, "", th);
        }
    }
}
