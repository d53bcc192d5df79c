package com.torbedor.iReader.tools;

import android.util.Log;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.monitor.LineLogStream;

import java.io.PrintStream;

/**
 * The app's log: debug/info lines only while debuggable, warnings and errors always.
 */
public class LOG {

    private static final String TAG = "iReader";
    private static final int TYPE_ERR_STREAM = 0;
    private static volatile boolean sDebuggable = true;
    private static volatile boolean sErrMonitor;

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    /** Sends System.err, and with it every logged exception, line by line to the monitor queue. */
    public static synchronized void enableErrMonitor() {
        if (!sErrMonitor) {
            sErrMonitor = true;
            System.setErr(new PrintStream(new LineLogStream(TYPE_ERR_STREAM), true));
        }
    }

    public static void e(Throwable e) {
        if (e == null) {
            return;
        }
        Log.e(TAG, e.toString(), e);
        if (sErrMonitor) {
            e.printStackTrace();
        }
    }

    public static void e(String msg) {
        E(TAG, msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
        if (sErrMonitor && e != null) {
            System.err.println(msg);
            e.printStackTrace();
        }
    }

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        if (sErrMonitor) {
            System.err.println(tag + ": " + msg);
        }
    }

    public static void E(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
        if (sErrMonitor && e != null) {
            System.err.println(tag + ": " + msg);
            e.printStackTrace();
        }
    }

    public static void eOnlyDebug(String tag, String msg) {
        if (sDebuggable) {
            E(tag, msg);
        }
    }

    public static void W(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        W(TAG, msg);
    }

    public static void I(String tag, String msg) {
        if (sDebuggable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        I(TAG, msg);
    }

    public static void D(String tag, String msg) {
        if (sDebuggable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        D(TAG, msg);
    }

    public static void v(String msg) {
        if (sDebuggable) {
            Log.v(TAG, String.valueOf(msg));
        }
    }

    /** Debug line of a real-time upload, tagged with the scene of its event config. */
    public static void dRealtime(EventConfig config, String msg) {
        D(config == null ? "realtime" : "realtime_" + config.getScene(), msg);
    }
}
