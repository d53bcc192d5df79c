/*
 * Runs tasks on one background thread through a lazily created singleton. Posting a task first
 * drops every task still queued, so only the most recent one ever waits to run.
 */
package com.torbedor.analytics.visual.util;

import android.os.Handler;
import android.os.HandlerThread;

public class VisualTaskRunner {
    private static String THREAD_NAME = "search";

    public static class Holder {
        private static final VisualTaskRunner INSTANCE = new VisualTaskRunner();

        private Holder() {}

        public static VisualTaskRunner get() {
            return INSTANCE;
        }
    }

    public static VisualTaskRunner getInstance() {
        return Holder.get();
    }

    private Handler handler;

    public void clearCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Clearing first makes each post replace pending work, e.g. post(a) then postDelayed(b, 500)
     * before a starts means only b runs, 500 ms later; a task already running is not stopped.
     */
    public void postDelayed(Runnable r, long delay) {
        clearCallbacks();
        handler.postDelayed(r, delay);
    }

    public void post(Runnable r) {
        postDelayed(r, 0);
    }

    /**
     * The thread is started before its looper is read, because getLooper on a HandlerThread that
     * has not started returns null.
     */
    private VisualTaskRunner() {
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
