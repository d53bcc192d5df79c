/*
 * Holds the state of one download: its request, listener, timing and byte counters, plus an active
 * flag and a started flag. All fields are public and are read and changed directly.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadTaskBase extends ActivityLifecycleAdapter {
    public Request2 request;
    public Listener listener;
    public PeriodicTask cacheEntry;
    public boolean active = true;
    /**
     * Held in an AtomicBoolean, so threads can test and set it in one atomic step.
     */
    public AtomicBoolean started = new AtomicBoolean(false);
    public CpuConfig callback;
    public long startTime;
    public long bytesTransferred;
    public long endTime;
    public long elapsedTime;

    /**
     * Returns the value it stored, so a caller can set the flag and use the result in one
     * expression.
     */
    public static boolean setActive(DownloadTaskBase taskBase, boolean active) {
        taskBase.active = active;
        return active;
    }

    public DownloadTaskBase(Request2 request, Listener listener) {
        this.request = request;
        this.listener = listener;
    }

}
