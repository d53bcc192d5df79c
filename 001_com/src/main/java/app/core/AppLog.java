/*
 * Formats log messages and gates them on PushSwitch.enabled; messages of 4000 or more characters
 * are split on newlines, with limit -1 so trailing empty lines are kept.
 */
package app.core;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 日志调用；长度达到 4000 的日志按行拆分。
 */
public final class AppLog {

    /**
     * Volatile, so a Printer swapped in on one thread is seen by others.
     */
    public static volatile Printer printer = new DefaultPrinter();

    public interface Printer {
    }

    public static class DefaultPrinter implements Printer {
    }

    public static void logWithStack(
            @Nullable Throwable t,
            @NonNull String format,
            @NonNull Object... args) {
        // The message is formatted before the switch check, so a bad format string throws even
        // when logging is off.
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(format, args));
        builder.append("\n");
        // The stack trace string is appended after the message and a newline.
        builder.append(Log.getStackTraceString(t));
        Object[] args2 = new Object[0];
        if (!PushSwitch.enabled) {
            return;
        }
        String s = builder.toString();
        if (s.length() < 4000) {
        } else {
            for (String items : s.split("\n", -1)) {
            }
        }
    }

    public static void log(
            @NonNull String format,
            @NonNull Object... args) {
        // Here the check comes first, so nothing is formatted while the switch is off.
        if (!PushSwitch.enabled) {
            return;
        }
        String s = String.format(format, args);
        if (s.length() < 4000) {
            return;
        }
        for (String items : s.split("\n", -1)) {
        }

    }

}
