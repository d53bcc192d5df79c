/*
 * Singleton that buffers log records and schedules their upload. Before the APM delegate has
 * started, recordLog keeps records in the bounded queue of sessionTracker. Each tick posts a
 * QueueDrainTask for that queue until it is marked drained. After start, accepted records go into
 * pendingLogs under lock. An EventUploadTask is posted when a record arrives while 20 or more are
 * already buffered. A tick also posts one when more than 20 are pending, or when some are pending
 * and the last flush was over 20 minutes ago.
 */
package app.core;

import android.text.TextUtils;

import com.bytedance.apm.config.SlardarConfigManagerImpl;
import com.bytedance.apm.internal.ApmDelegate;

import java.util.LinkedList;

import org.json.JSONObject;

public class ApmLogger implements Analytics.TickListener {
    /**
     * Read once on the fast path of getInstance and written only inside the lock, so the
     * double-checked creation yields a single instance.
     */
    public static volatile ApmLogger instance;
    public static final Object lock = new Object();
    public static String tag = ApmConstants.TAG;

    /**
     * Appended only while holding the static lock, together with the update of pendingCount.
     */
    public final LinkedList<StringPair> pendingLogs = new LinkedList<>();
    public volatile long lastFlushTime = 0L;
    public volatile JSONObject pendingJson;
    /**
     * Size of pendingLogs right after the last append; onTick reads it without the lock to decide
     * whether to flush.
     */
    public volatile int pendingCount;
    public volatile boolean isBlocked;
    public volatile TaskQueueHolder sessionTracker;
    public volatile long lastTickTime;

    public ApmLogger() {
        Analytics.getInstance().addListener(this);
        sessionTracker = new TaskQueueHolder();
    }

    public static ApmLogger getInstance() {
        ApmLogger current;
        if ((current = instance) == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ApmLogger();
                }
                return instance;
            }
        }
        return current;
    }

    @Override
    public void onTick(long time) {
        try {
            if (sessionTracker != null) {
                TaskQueueHolder tracker = sessionTracker;
                // Once the delegate reports started, drained is set and this is the last drain
                // posted. Before that, every tick posts another drain of the early queue.
                if (!tracker.drained) {
                    if (ApmDelegate.d.search.b) {
                        tracker.drained = true;
                    }
                    Analytics.Holder.INSTANCE.post(new QueueDrainTask(tracker));
                }
            }

            long currentTime = System.currentTimeMillis();

            boolean shouldFlush;
            // 1200000 ms is 20 minutes. With 3 pending records and 21 minutes since the last
            // flush, this flushes; 21 pending records flush whatever the time. Because
            // lastFlushTime starts at 0, the first tick with any pending record flushes.
            shouldFlush = (currentTime - this.lastFlushTime > 1200000 && pendingCount > 0) || pendingCount > 20;
            if (shouldFlush) {
                this.lastFlushTime = System.currentTimeMillis();
                Analytics.Holder.INSTANCE.post(new EventUploadTask(this));
            }

            // 1800000 ms is 30 minutes since lastTickTime, after which records are accepted again.
            if (this.isBlocked && currentTime - this.lastTickTime > 1800000) {
                this.isBlocked = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void recordLog(String uuid, String json, String tag, boolean isException) {
        try {
            // Records without an id or a body are dropped without any error.
            if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(json)) {
                return;
            }

            boolean flushNow = false;
            if (isException) {
                // Exception records are re-parsed so that log_type and extraMessage can be added;
                // a body that is not valid JSON throws here and the record is lost in the catch
                // below. The extra message is cut to its first 10240 chars.
                JSONObject exceptionJson = new JSONObject(json);
                exceptionJson.put("log_type", "log_exception");
                if (tag != null) {
                    if (tag.length() > 10240) {
                        exceptionJson.put("extraMessage", tag.substring(0, 10240));
                    } else {
                        exceptionJson.put("extraMessage", tag);
                    }
                }
                json = exceptionJson.toString();
            }

            ApmDelegate delegate = ApmDelegate.d.search;
            if (!delegate.b) {
                // Until the APM delegate has started, logs go into a bounded queue
                if (this.sessionTracker != null) {
                    TaskQueueHolder tracker = this.sessionTracker;
                    if (!tracker.drained) {
                        synchronized (tracker.queue) {
                            // Removing the oldest entry when size exceeds 40 and then adding keeps
                            // the queue at no more than 41 entries; a queue of 41 goes to 40 and
                            // then back to 41.
                            if (tracker.queue.size() > 40) {
                                tracker.queue.poll();
                            }
                            tracker.queue.add(new StringPair(uuid, json));
                        }
                    }
                }
                return;
            }

            // A record is kept if either the delegate accepts its id or the config switch for the
            // tag is on; while isBlocked is set, every record is dropped.
            boolean enabled = delegate.a(uuid);

            SlardarConfigManagerImpl slardarConfigManagerImpl;
            boolean serviceSwitch;
            if (delegate.b && (slardarConfigManagerImpl = delegate.a_4) != null) {
                serviceSwitch = slardarConfigManagerImpl.getServiceSwitch(tag);
            } else {
                serviceSwitch = false;
            }

            if (!enabled && !serviceSwitch || isBlocked) {
                return;
            }

            synchronized (lock) {
                int count = this.pendingLogs.size();
                // count is taken before the append, so the 21st record (count 20) triggers a flush
                // and pendingCount becomes 21.
                if (count >= 20) {
                    flushNow = true;
                }
                this.pendingLogs.add(new StringPair(uuid, json));
                this.pendingCount = count + 1;
            }

            // The upload is posted after the lock is released, so the lock is held only for the
            // list update.
            if (flushNow) {
                this.lastFlushTime = System.currentTimeMillis();
                Analytics.Holder.INSTANCE.post(new EventUploadTask(this));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
