/*
 * Base for caches of ThrowableInfo records. onCleanupTick runs cleanExpired only when entries
 * exist and ten minutes have passed since the stored time. cleanExpired drops records with
 * inconsistent or stale end times and passes each started record to the subclass's onClean. The
 * foreground flag is read once from ActivityLifeObserver at construction.
 */
package app.core;

import com.bytedance.apm.core.ActivityLifeObserver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries are keyed by int. Cleanup piggybacks on onCleanupTick calls.
 */
public abstract class ExpirableCache <T extends ThrowableInfo> implements ForegroundStateCallback {
    public long lastCleanTime;
    public String name;
    public ConcurrentHashMap<Integer, T> entries = new ConcurrentHashMap<>();
    public boolean foreground;

    public ExpirableCache(String name) {
        this.name = name;
        ActivityLifeObserver appStateMonitor = ActivityLifeObserver.getInstance();
        foreground = appStateMonitor.isForeground();
    }

    @Override
    public void onCleanupTick() {
        long now = System.currentTimeMillis();
        long lastClean = this.lastCleanTime;
        // 600000 ms is ten minutes. lastCleanTime starts at 0, so the first tick with entries
        // always cleans. It is updated on every tick, so the gap is measured from the previous
        // tick, not from the previous cleanup.
        if (entries.size() != 0 && now - lastClean >= 600000L) {
            cleanExpired(lastClean,now);
        }
        this.lastCleanTime = now;
    }

    public void cleanExpired(long last, long now) {

        Iterator<Map.Entry<Integer, T>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer,T> entry = iterator.next();
            T throwableInfo = entry.getValue();
            long logTime = throwableInfo.endTime;
            // An end time of 0 or less counts as unset. A positive end before the start is
            // inconsistent, so the record is removed.
            if (0 < logTime && logTime < throwableInfo.startTime) {
                iterator.remove();
                continue;
            }
            // Records that ended before the previous tick are removed. With last at 0 on the first
            // cleanup, none match.
            if (0 < logTime && logTime < last) {
                iterator.remove();
                continue;
            }
            // Records starting after now are kept but not passed to onClean.
            if (now < throwableInfo.startTime) {
                continue;
            }
            onClean(throwableInfo, last, now);
        }
    }

    public abstract void onClean(T throwableInfo, long last, long now);
}
