package com.torbedor.iReader.duration;

import app.duration.DurationCache;

/**
 * The reading-duration store as readers call it: closing a reader writes the held sessions.
 */
public class DurationTracker {

    public static void flush() {
        DurationCache.flushRecords();
    }
}
