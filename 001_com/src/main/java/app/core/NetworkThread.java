package app.core;

import android.os.SystemClock;

import java.util.ArrayList;

import com.torbedor.net.CacheHttpClient;

public abstract class NetworkThread extends Thread implements Dismissable {
    public String savePath;
    public String url;
    public String tag;
    public CacheHttpClient client;
    public DeleteCallback listener;
    private long startedAt;
    private boolean cancelled;
    public ArrayList<Long> idList;
    private static long lastStartMillis;

    public void setListener(DeleteCallback listener) {
        this.listener = listener;
    }

    public abstract void execute();

    public NetworkThread(ArrayList<Long> idList, String savePath, String tag, String url) {

        this.idList = idList;
        this.url = url;
        this.savePath = savePath;
        this.tag = tag;
    }

    /**
     * Stamps a start that no thread owns, so every launched thread's isActive turns false.
     */
    public static void markStart() {
        synchronized (NetworkThread.class) {
            // Each start takes a stamp above the previous one, so two starts in the same
            // millisecond never share a stamp.
            lastStartMillis = Math.max(SystemClock.uptimeMillis(), lastStartMillis + 1);
        }
    }

    public void cancel() {
        synchronized (NetworkThread.class) {
            cancelled = true;
            if (client != null) {
                client.cancel();
            }
            client = null;
        }
    }

    /** Makes this thread the latest one; every earlier one stops being current. */
    @Override
    public void markActive() {
        synchronized (NetworkThread.class) {
            // Both stamps are set under the class lock that isActive also takes, so a newer
            // launch is always seen.
            lastStartMillis = startedAt = Math.max(SystemClock.uptimeMillis(), lastStartMillis + 1);
        }
    }

    /** Marks this thread the latest one and starts it. */
    public void launch() {
        synchronized (NetworkThread.class) {
            markActive();
            // Thread.start throws IllegalThreadStateException if launch is called twice on one
            // instance.
            start();
        }
    }

    @Override
    public void run() {
        synchronized (NetworkThread.class) {
            if (cancelled) {
                return;
            }
            client = new CacheHttpClient();
        }
        // An empty save path reports error 0 and skips execute.
        if (StringUtil.isEmpty(this.savePath)) {
            if (listener != null) {
                listener.onError(0);
            }
            return;
        }
        execute();

    }

    // True while no other thread has been launched since this one
    @Override
    public boolean isActive() {
        synchronized (NetworkThread.class) {
            return lastStartMillis == startedAt;
        }
    }
}
