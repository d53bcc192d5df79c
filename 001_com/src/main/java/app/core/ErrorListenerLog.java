/*
 * Routes error messages and throwables to one static listener; with no listener set, every log
 * call does nothing. init reads the debug flag from the application's debuggable bit and registers
 * the listener.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ErrorListenerLog {
    public static boolean debug;
    public static ErrorListener errorListener;

    public static void logThrowable(Throwable e) {
        log("U SHALL NOT PASS!", e);
    }

    public static void log(String message, Throwable throwable) {
        // A null listener means the message and throwable are silently dropped.
        if (errorListener != null)
            errorListener.onError(message, throwable);
    }

    public static void logMessage(String s) {
        log(s, null);
    }


    public static int version;

    static {
        int X = 20590;
        // The first digit of 20590 is '2', below '4', so version ends up as 20590.
        if (String.valueOf(X).charAt(0) >= '4') {
            version = 10020189;
        } else {
            version = X;
        }
    }

    public static void init(Context context, ErrorListener errorListener2) {
        try {
            debug = (0 != (context.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Throwable e) {
            // If the flags can't be read, debug defaults to true.
            debug = true;
        }
        // Replaces any listener registered before.
        ErrorListenerLog.errorListener = errorListener2;
    }
}
