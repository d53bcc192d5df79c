// Stand-in for the APM log SDK (com.apm.insight.log.VLog): named loggers that write to the Android log.
package com.apm.insight.log;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public final class VLog {
    private static final ConcurrentHashMap<String, ILog> loggers = new ConcurrentHashMap<>();

    private VLog() {
    }

    public static ILog getInstance(final String name) {
        ILog logger = loggers.get(name);
        if (logger == null) {
            logger = new ILog() {
                @Override
                public void i(String tag, String message) {
                    Log.i(name + "/" + tag, message);
                }
            };
            ILog previous = loggers.putIfAbsent(name, logger);
            if (previous != null) {
                logger = previous;
            }
        }
        return logger;
    }
}
