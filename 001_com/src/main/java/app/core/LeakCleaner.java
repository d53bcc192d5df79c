/*
 * Runnable pass that prunes a LeakTracker's tracked weak references. It first drains the tracker's
 * reference queue and removes the key of each reference found there. It then walks the shared refs
 * collection and, for each entry, drops it, reports it through removeLeak, or keeps waiting. When
 * ApiConfig is enabled, each of these decisions is logged. Any exception ends the pass and is only
 * printed.
 */
package app.core;

public class LeakCleaner implements Runnable {
    public final LeakTracker tracker;

    public LeakCleaner(LeakTracker leakTracker) {
        this.tracker = leakTracker;
    }

    public void run() {
        try {
            while (true) {
                NamedWeakRef wrr = (NamedWeakRef) this.tracker.queue.poll();
                if (wrr == null) {
                    break;
                }
                this.tracker.keys.remove(wrr.key);
            }
            for (NamedWeakRef ref : LeakTracker.refs) {
                if (!this.tracker.keys.contains(ref.key)) {
                    if (ApiConfig.isEnabled()) {
                        StatLogger.logStrings(new String[]{"No Leak:" + ref.name});
                    }
                    LeakTracker.refs.remove(ref);
                } else if (ref.holder.get() == null) {
                    // Only entries created more than 30000 ms ago are reported. One created 45000
                    // ms ago qualifies, while one created 10000 ms ago keeps waiting.
                    if (System.currentTimeMillis() - ref.createdTime > 30000) {
                        this.tracker.keys.remove(ref.key);
                        LeakTracker.refs.remove(ref);
                        LeakTracker leakTracker = this.tracker;
                        LeakTracker.removeLeak(leakTracker, ref);
                    } else if (ApiConfig.isEnabled()) {
                        StatLogger.logStrings(new String[]{"Wait timeout:" + ref.name});
                    }
                } else if (ApiConfig.isEnabled()) {
                    StatLogger.logStrings(new String[]{"Wait gc:" + ref.name});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
